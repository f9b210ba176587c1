/*
 * Starts the program by passing the command-line arguments to PdfEditorApp.launch.
 */
package pl.obnevio.pdfeditor;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        PdfEditorApp.launch(PdfEditorApp.class, args);
    }
}
