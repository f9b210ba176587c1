/*
 * Chooses whether saveAs keeps annotations editable or flattens pages into images; each constant
 * carries its display label.
 */
package pl.obnevio.pdfeditor;

public enum SaveMode {
    EDITABLE("Edytowalne adnotacje"),
    FLATTENED("Splaszczone do druku");

    private final String label;

    SaveMode(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
