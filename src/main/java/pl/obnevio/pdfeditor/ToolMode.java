package pl.obnevio.pdfeditor;

/**
 * Preview tools in toolbar order; NONE selects and moves annotations.
 */
public enum ToolMode {
    NONE("Zaznacz"),
    NOTE("Dopisek"),
    HIGHLIGHT("Marker"),
    OUTLINE("Obrys"),
    ARROW("Strzalka"),
    LINE("Linia"),
    FREE_DRAW("Rysowanie");

    private final String label;

    ToolMode(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
