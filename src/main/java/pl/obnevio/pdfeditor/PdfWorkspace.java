/*
 * Keeps the ordered, observable list of pages being edited, which may come from several PDFs, and
 * owns every PDDocument those pages read from. open replaces the whole workspace, append adds a
 * file's pages at the end, and movePage and removePage change only the list. saveAs builds a new
 * document in list order, either copying each page and rewriting its annotations or rendering it
 * to an image with annotations and page number painted in. The source documents stay open until
 * close, since each page entry reads its size, rotation and content from them up to the save.
 */
package pl.obnevio.pdfeditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

public final class PdfWorkspace implements Closeable {
    /**
     * Observable so that list views follow adds, moves and removals. The order here is the saved
     * page order.
     */
    private final ObservableList<PageEntry> pages = FXCollections.observableArrayList();
    /**
     * Holds every document loaded, including ones whose pages were all removed. Each is closed
     * only by close.
     */
    private final List<PDDocument> openDocuments = new ArrayList<>();
    private Path primaryDocumentPath;

    public ObservableList<PageEntry> pages() {
        return pages;
    }

    public Path primaryDocumentPath() {
        return primaryDocumentPath;
    }

    public void open(Path path) throws IOException {
        // Closes earlier documents first, so if loading then fails the workspace has no pages.
        close();
        primaryDocumentPath = path;
        append(path);
    }

    public void append(Path path) throws IOException {
        // If loading throws, nothing has been added to either list.
        PDDocument document = Loader.loadPDF(path.toFile());
        openDocuments.add(document);
        for (int i = 0; i < document.getNumberOfPages(); i++) {
            PageEntry entry = new PageEntry(document, path, i);
            // Annotations are read before the entry joins the observable list, so listeners see
            // the entry complete.
            importPageAnnotations(entry);
            pages.add(entry);
        }
    }

    /**
     * toIndex is an insertion slot from 0 to size, meaning before the page now at toIndex; the
     * method returns the page's new index. With A B C D, moving 0 to 3 removes A, inserts it at 2
     * and gives B C A D, returning 2. Out-of-range indexes, and the slots directly before or after
     * the page itself, change nothing and return fromIndex.
     */
    public int movePage(int fromIndex, int toIndex) {
        if (fromIndex < 0 || toIndex < 0 || fromIndex >= pages.size() || toIndex > pages.size()) {
            return fromIndex;
        }
        if (fromIndex == toIndex || fromIndex + 1 == toIndex) {
            return fromIndex;
        }
        PageEntry item = pages.remove(fromIndex);
        // Removing the page shifts every later slot down by one, so a slot after it moves back by
        // one.
        int targetIndex = fromIndex < toIndex ? toIndex - 1 : toIndex;
        if (targetIndex < 0) {
            targetIndex = 0;
        }
        if (targetIndex > pages.size()) {
            targetIndex = pages.size();
        }
        pages.add(targetIndex, item);
        return targetIndex;
    }

    /**
     * Only drops the entry; its document stays open until close.
     */
    public void removePage(PageEntry page) {
        pages.remove(page);
    }

    public void saveAs(Path path, SaveMode saveMode, PageNumberSettings pageNumberSettings) throws IOException {
        // The new document is closed by the try even on failure, and the file is written only
        // after every page has succeeded.
        try (PDDocument result = new PDDocument()) {
            for (int index = 0; index < pages.size(); index++) {
                PageEntry entry = pages.get(index);
                if (saveMode == SaveMode.FLATTENED) {
                    saveFlattenedPage(result, entry, pageNumberSettings, index);
                } else {
                    saveEditablePage(result, entry, pageNumberSettings, index);
                }
            }
            result.save(path.toFile());
        }
    }

    /**
     * Copies the source page into result and sets its rotation explicitly, so the saved page shows
     * as it does in the editor.
     */
    private void saveEditablePage(PDDocument result, PageEntry entry, PageNumberSettings pageNumberSettings, int pageIndex) throws IOException {
        PDPage importedPage = result.importPage(entry.sourceDocument().getPage(entry.sourcePageIndex()));
        importedPage.setRotation(entry.sourceDocument().getPage(entry.sourcePageIndex()).getRotation());
        // The file's annotations were already read into the entry on load, so keeping them here
        // would write each one twice. Kinds that were not read are not written either.
        importedPage.getAnnotations().clear();
        for (PdfAnnotation annotation : entry.annotations()) {
            // Each annotation is converted to raw page space before apply writes it.
            entry.toPdfSpace(annotation).apply(result, importedPage, SaveMode.EDITABLE);
        }
        drawPageNumber(result, importedPage, entry, pageNumberSettings, pageIndex);
    }

    private void importPageAnnotations(PageEntry entry) throws IOException {
        PDPage page = entry.sourceDocument().getPage(entry.sourcePageIndex());
        for (PDAnnotation annotation : page.getAnnotations()) {
            PdfAnnotation imported = entry.fromPdfAnnotation(annotation);
            if (imported != null) {
                entry.annotations().add(imported);
            }
        }
    }

    private void saveFlattenedPage(PDDocument result, PageEntry entry, PageNumberSettings pageNumberSettings, int pageIndex) throws IOException {
        float renderDpi = 150;
        PDFRenderer renderer = new PDFRenderer(entry.sourceDocument());
        // The entry's annotation list is the source of truth, so the file's own annotations are
        // left out of the render, as in the preview.
        renderer.setAnnotationsFilter(annotation -> false);
        BufferedImage baseImage = renderer.renderImageWithDPI(entry.sourcePageIndex(), renderDpi, ImageType.RGB);
        Graphics2D graphics = baseImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Gives pixels per display unit: a 612-unit-wide page renders 1275 pixels wide at 150 DPI,
        // about 2.08 pixels per unit.
        double scaleX = baseImage.getWidth() / entry.displayWidth();
        double scaleY = baseImage.getHeight() / entry.displayHeight();
        for (PdfAnnotation annotation : entry.annotations()) {
            // Annotations are stored in display space, which matches the upright render, so they
            // need only scaling and not the rotation mapping.
            annotation.paintAwt(graphics, scaleX, scaleY, entry.displayHeight());
        }
        if (pageNumberSettings.enabled()) {
            // Doubling the font size roughly matches the 150/72 pixel scale. The baseline sits 18
            // pixels above the image bottom.
            graphics.setFont(new Font("Segoe UI", Font.BOLD, pageNumberSettings.fontSize() * 2));
            graphics.setColor(Color.DARK_GRAY);
            String text = pageNumberSettings.textForIndex(pageIndex, pages.size());
            int width = graphics.getFontMetrics().stringWidth(text);
            graphics.drawString(text, (baseImage.getWidth() - width) / 2, baseImage.getHeight() - 18);
        }
        graphics.dispose();

        // The render is already upright, so the new page takes the display size and no rotation.
        PDRectangle displayBox = new PDRectangle((float) entry.displayWidth(), (float) entry.displayHeight());
        PDPage newPage = new PDPage(displayBox);
        result.addPage(newPage);
        // LosslessFactory stores the pixels without lossy compression, and the image is then drawn
        // to fill the whole page.
        PDImageXObject pageImage = LosslessFactory.createFromImage(result, baseImage);
        try (PDPageContentStream stream = new PDPageContentStream(result, newPage)) {
            stream.drawImage(pageImage, 0, 0, displayBox.getWidth(), displayBox.getHeight());
        }
    }

    /**
     * Draws nothing when disabled. The total is the number of pages in the list being saved.
     */
    private void drawPageNumber(PDDocument result, PDPage page, PageEntry entry, PageNumberSettings settings, int pageIndex) throws IOException {
        if (!settings.enabled()) {
            return;
        }
        String text = settings.textForIndex(pageIndex, pages.size());
        float fontSize = settings.fontSize();
        // Glyph widths are in 1/1000 em: 2000 units at 12 pt is 24 pt. The text is centred on the
        // display width, 18 pt above the display bottom, and turned with the page so it stands
        // upright as seen.
        float textWidth = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD).getStringWidth(text) / 1000 * fontSize;
        double[] start = entry.displayToRaw((entry.displayWidth() - textWidth) / 2, 18);
        // Appends after the page's existing content, with compression on and the graphics state
        // reset, so earlier content cannot move or recolour the text.
        try (PDPageContentStream stream = new PDPageContentStream(result, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            stream.beginText();
            stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), fontSize);
            stream.setNonStrokingColor(0.25f, 0.25f, 0.25f);
            stream.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(entry.rotation()), (float) start[0], (float) start[1]));
            stream.showText(text);
            stream.endText();
        }
    }

    @Override
    public void close() throws IOException {
        pages.clear();
        primaryDocumentPath = null;
        IOException failure = null;
        for (PDDocument document : openDocuments) {
            try {
                document.close();
            } catch (IOException ex) {
                failure = ex;
            }
        }
        openDocuments.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
