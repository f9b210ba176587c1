/*
 * Integration tests for PdfWorkspace. Each test builds small PDFs with PDFBox in a temporary
 * directory and drives open, append, movePage, removePage and saveAs. It then reloads the output
 * to check page order by media box heights, annotations by reopening, and flattened output by
 * sampling pixels of a 150 DPI render. Display coordinates are PDF points with y pointing up, so
 * the pixel helpers scale by 150/72 and flip y. Each test gets its own workspace, which is closed
 * after it, and workspaces made by reopen are closed by the test's try block.
 */
package pl.obnevio.pdfeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfWorkspaceTest {
    /**
     * Used as both fill and border, so the interior of a shape can be sampled.
     */
    private static final RgbColor GREEN = new RgbColor(0, 160, 0);

    /**
     * JUnit gives each test a fresh directory, so file names can repeat across tests.
     */
    @TempDir
    Path dir;

    /**
     * JUnit creates a new test instance for each test, so every test starts with an empty
     * workspace.
     */
    private final PdfWorkspace workspace = new PdfWorkspace();

    @AfterEach
    void closeWorkspace() throws IOException {
        // Releases the documents the workspace loaded, even when an assertion failed.
        workspace.close();
    }

    /**
     * One Letter page per rotation; page i is 612 x (792 - i), so the heights tell the order.
     */
    static Path pdf(Path dir, String name, int... rotations) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < rotations.length; i++) {
                PDPage page = new PDPage(new PDRectangle(612, 792 - i));
                page.setRotation(rotations[i]);
                document.addPage(page);
            }
            Path path = dir.resolve(name);
            // The document is closed on leaving the try block; only the path is returned.
            document.save(path.toFile());
            return path;
        }
    }

    /**
     * Reads the saved file back and lists media box heights in page order; these heights identify
     * pages made by pdf.
     */
    private static List<Float> heights(Path path) throws IOException {
        try (PDDocument document = Loader.loadPDF(path.toFile())) {
            List<Float> heights = new ArrayList<>();
            document.getPages().forEach(page -> heights.add(page.getMediaBox().getHeight()));
            return heights;
        }
    }

    private PdfWorkspace reopen(Path path) throws IOException {
        // The caller owns the returned workspace and must close it.
        PdfWorkspace reopened = new PdfWorkspace();
        reopened.open(path);
        return reopened;
    }

    @Test
    void openReadsForeignAnnotationsIntoDisplaySpaceOfRotatedPage() throws IOException {
        Path path = dir.resolve("foreign.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            // Rotated 90, so the display width is the raw height of 792.
            page.setRotation(90);
            document.addPage(page);
            document.addPage(new PDPage(PDRectangle.LETTER));
            PDAnnotationLine line = new PDAnnotationLine();
            line.setRectangle(new PDRectangle(100, 200, 200, 1));
            line.setLine(new float[]{100, 200, 300, 200});
            page.getAnnotations().add(line);
            document.save(path.toFile());
        }
        workspace.open(path);

        assertEquals(2, workspace.pages().size());
        assertEquals(path, workspace.primaryDocumentPath());
        // Traced through the mapping below: raw (100, 200) shows at (200, 612 - 100 = 512), and
        // raw (300, 200) at (200, 312).
        PageEntry rotated = workspace.pages().get(0);
        assertEquals(792, rotated.displayWidth());
        // Raw (x, y) shows at (y, 612 - x); a line with no colour is blue.
        assertEquals(List.of(new PdfAnnotation.LineAnnotation(200, 512, 200, 312, 0, 102, 204)), rotated.annotations());
        // Annotations stay on their own page; the unrotated page gets none.
        assertTrue(workspace.pages().get(1).annotations().isEmpty());
    }

    @Test
    void appendAddsPagesAfterTheOpenOnesAndOpenDiscardsThem() throws IOException {
        Path first = pdf(dir, "a.pdf", 0);
        Path second = pdf(dir, "b.pdf", 0, 0);
        workspace.open(first);
        workspace.append(second);
        // Labels are the file name plus "strona n", numbered within each source file, with
        // appended pages after the opened ones.
        assertEquals(List.of("a.pdf / strona 1", "b.pdf / strona 1", "b.pdf / strona 2"),
                workspace.pages().stream().map(PageEntry::toString).toList());

        // Opening replaces the whole list and the primary path, dropping a.pdf and the appended
        // pages.
        workspace.open(second);
        assertEquals(2, workspace.pages().size());
        assertEquals(second, workspace.primaryDocumentPath());
    }

    @Test
    void movePageInsertsAtTheSlotInBothDirectionsAndIgnoresNoOpSlots() throws IOException {
        workspace.open(pdf(dir, "five.pdf", 0, 0, 0, 0, 0));
        List<PageEntry> original = List.copyOf(workspace.pages());

        // movePage(from, slot) takes an insertion slot between pages (0 to size) and returns the
        // page's new index. Slots 1 and 2 both sit next to index 1, so nothing moves; slot 6 lies
        // past the five pages and -1 is no page, and both calls return the from index unchanged.
        assertEquals(1, workspace.movePage(1, 1));
        assertEquals(1, workspace.movePage(1, 2));
        assertEquals(1, workspace.movePage(1, 6));
        assertEquals(-1, workspace.movePage(-1, 0));
        assertEquals(original, workspace.pages());

        // Slot 4 is before original index 4; once page 1 is taken out, the page lands at index 3,
        // giving the order 0, 2, 3, 1, 4.
        assertEquals(3, workspace.movePage(1, 4));
        assertEquals(List.of(original.get(0), original.get(2), original.get(3), original.get(1), original.get(4)), workspace.pages());
        // Slot 0 moves the page to the front.
        assertEquals(0, workspace.movePage(3, 0));
        assertEquals(original.subList(1, 2), workspace.pages().subList(0, 1));
        // From the front, slot 2 falls after the page now at index 1; the page returns to index 1
        // and the original order is restored.
        assertEquals(1, workspace.movePage(0, 2));
        assertEquals(original, workspace.pages());
    }

    @Test
    void removedPageIsLeftOutOfTheSave() throws IOException {
        workspace.open(pdf(dir, "three.pdf", 0, 0, 0));
        // Pages start at heights 792, 791 and 790; removing the middle one must leave 792 and 790.
        workspace.removePage(workspace.pages().get(1));
        Path out = dir.resolve("out.pdf");
        workspace.saveAs(out, SaveMode.EDITABLE, PageNumberSettings.disabled());
        assertEquals(List.of(792f, 790f), heights(out));
    }

    @Test
    void pageNumbersAreStampedInListOrderWithPrefixSuffixAndTotal() throws IOException {
        PageNumberSettings plain = new PageNumberSettings(true, 5, 12, "", "", false);
        // The number is the first number 5 plus the zero-based index 2.
        assertEquals("7", plain.textForIndex(2, 10));
        PageNumberSettings withTotal = new PageNumberSettings(true, 5, 12, "Str. ", " -", true);
        // The label is the prefix, the number, "/total" and then the suffix; the total is the
        // count passed in and is not shifted by the start.
        assertEquals("Str. 7/10 -", withTotal.textForIndex(2, 10));

        workspace.open(pdf(dir, "two.pdf", 0, 0));
        Path out = dir.resolve("numbered.pdf");
        // Starting at 1 with the total shown, page 2 of 2 must read "Str. 2/2" as extractable text
        // in EDITABLE mode.
        workspace.saveAs(out, SaveMode.EDITABLE, new PageNumberSettings(true, 1, 12, "Str. ", "", true));
        try (PDDocument saved = Loader.loadPDF(out.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(2);
            stripper.setEndPage(2);
            assertEquals("Str. 2/2", stripper.getText(saved).trim());
        }
    }

    @Test
    void editableSaveKeepsListOrderAndEveryAnnotationKindOnStraightAndRotatedPages() throws IOException {
        // Heights are 792, 791 and 790, with the middle page rotated 90.
        workspace.open(pdf(dir, "pages.pdf", 0, 90, 0));
        // Moving index 2 to slot 0 makes the order 790, 792, 791.
        workspace.movePage(2, 0);
        List<PdfAnnotation> annotations = List.of(
                new PdfAnnotation.NoteAnnotation(40, 700, 220, 58, "", "Dopisek\nna dwie linie", new RgbColor(250, 240, 160), new RgbColor(120, 90, 10)),
                new PdfAnnotation.HighlightAnnotation(50, 400, 120, 30, RgbColor.YELLOW, 0.5),
                new PdfAnnotation.OutlineAnnotation(300, 100, 80, 60, RgbColor.WHITE, RgbColor.RED),
                new PdfAnnotation.ArrowAnnotation(100, 300, 250, 360, 10, 20, 30),
                new PdfAnnotation.LineAnnotation(60, 200, 400, 200, 0, 102, 204),
                new PdfAnnotation.FreeDrawAnnotation(List.of(10.0, 20.0, 30.0, 45.0, 60.0, 25.0), 217, 4, 41));
        // After the move, index 1 is the straight 792 page and index 2 is the rotated 791 page;
        // both get the same list so their round trips can be compared.
        PageEntry straight = workspace.pages().get(1);
        PageEntry rotated = workspace.pages().get(2);
        straight.annotations().addAll(annotations);
        rotated.annotations().addAll(annotations);

        Path out = dir.resolve("editable.pdf");
        workspace.saveAs(out, SaveMode.EDITABLE, PageNumberSettings.disabled());

        // The saved file follows list order, not source order.
        assertEquals(List.of(790f, 792f, 791f), heights(out));
        try (PdfWorkspace reopened = reopen(out)) {
            // The page that got no annotations must read back with none.
            assertTrue(reopened.pages().get(0).annotations().isEmpty());
            assertEquals(annotations, reopened.pages().get(1).annotations());
            // Rotation is kept, and the display-space annotations come back equal on the rotated
            // page too.
            assertEquals(90, reopened.pages().get(2).rotation());
            assertEquals(annotations, reopened.pages().get(2).annotations());
        }
    }

    @Test
    void flattenedSaveDrawsEveryToolsAnnotationAndTheNumberIntoOneImagePerPage() throws IOException {
        workspace.open(pdf(dir, "flat.pdf", 0));
        workspace.pages().get(0).annotations().addAll(List.of(
                PdfAnnotation.NoteAnnotation.create(350, 750, "Dopisek", RgbColor.NOTE_FILL, RgbColor.NOTE_BORDER),
                new PdfAnnotation.HighlightAnnotation(50, 400, 120, 30, RgbColor.YELLOW, 0.5),
                new PdfAnnotation.OutlineAnnotation(100, 500, 200, 100, GREEN, GREEN),
                new PdfAnnotation.ArrowAnnotation(100, 300, 250, 300, 10, 20, 30),
                new PdfAnnotation.LineAnnotation(60, 200, 400, 200, 0, 102, 204),
                new PdfAnnotation.FreeDrawAnnotation(List.of(10.0, 100.0, 50.0, 100.0), 217, 4, 41)));
        Path out = dir.resolve("flattened.pdf");
        // FLATTENED, with numbering from 1 and no total.
        workspace.saveAs(out, SaveMode.FLATTENED, new PageNumberSettings(true, 1, 12, "", "", false));

        try (PDDocument saved = Loader.loadPDF(out.toFile())) {
            // Flattened output has no annotation objects and no extractable text, so the note text
            // and the number exist only as pixels.
            assertTrue(saved.getPage(0).getAnnotations().isEmpty());
            assertEquals("", new PDFTextStripper().getText(saved).trim());
            BufferedImage image = new PDFRenderer(saved).renderImageWithDPI(0, 150);
            // The note created at (350, 750) is 220 wide and 58 high, spanning x 350 to 570 and y
            // 692 to 750, so (500, 700) lies inside its fill.
            assertColour(RgbColor.NOTE_FILL, image, 500, 700);
            // Yellow at 0.5 opacity over the white page gives this blended colour, not pure
            // yellow.
            assertColour(new RgbColor(255, 245, 157), image, 110, 415);
            // The centre of the outline shows its green fill.
            assertColour(GREEN, image, 200, 550);
            // (175, 300) is the midpoint of the arrow's shaft from x 100 to 250.
            assertColour(new RgbColor(10, 20, 30), image, 175, 300);
            assertColour(RgbColor.BLUE, image, 300, 200);
            // (30, 100) is the middle of the free-draw stroke from (10, 100) to (50, 100).
            assertColour(new RgbColor(217, 4, 41), image, 30, 100);
            // An empty part of the page stays white.
            assertColour(RgbColor.WHITE, image, 50, 700);
            // The box from 286 to 326 reaches 20 either side of 306, the centre of the 612-wide
            // page.
            assertTrue(hasInk(image, 286, 4, 326, 24), "page number at the bottom centre");
        }
    }

    /**
     * Compares the pixel at a display point of a 150 DPI render.
     */
    static void assertColour(RgbColor expected, BufferedImage image, double x, double y) {
        // Example: x 300 becomes pixel column 625. y is measured up from the bottom while image
        // rows run down, so the scaled y is subtracted from the image height.
        int rgb = image.getRGB((int) (x * 150 / 72), (int) (image.getHeight() - y * 150 / 72));
        RgbColor actual = new RgbColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        // Each channel may differ by up to 24, so small rendering differences still pass.
        assertTrue(Math.abs(actual.red() - expected.red()) <= 24 && Math.abs(actual.green() - expected.green()) <= 24
                && Math.abs(actual.blue() - expected.blue()) <= 24, "expected " + expected + " at " + x + "," + y + " but was " + actual);
    }

    /**
     * Whether a display-space box, given by its lower left and upper right corners, holds a pixel
     * that is not white.
     */
    private static boolean hasInk(BufferedImage image, double x1, double y1, double x2, double y2) {
        // x bounds are scaled to pixel columns; y bounds are flipped, so the top edge y2 gives the
        // first row and the bottom edge y1 the last.
        for (int x = (int) (x1 * 150 / 72); x < x2 * 150 / 72; x++) {
            for (int y = image.getHeight() - (int) (y2 * 150 / 72); y < image.getHeight() - y1 * 150 / 72; y++) {
                // 0xFFFFFFFF is opaque white as an ARGB value; any other pixel counts as ink.
                if (image.getRGB(x, y) != 0xFFFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void flattenedSaveShowsOnlyTheSessionsAnnotationsAlsoAfterAnEditableSave() throws IOException {
        workspace.open(pdf(dir, "source.pdf", 0));
        workspace.pages().get(0).annotations().addAll(List.of(
                PdfAnnotation.NoteAnnotation.create(350, 750, "Dopisek", RgbColor.NOTE_FILL, RgbColor.NOTE_BORDER),
                new PdfAnnotation.HighlightAnnotation(100, 500, 200, 100, GREEN, 1.0)));
        Path stored = dir.resolve("stored.pdf");
        // The first save writes the note and the opaque green highlight into stored.pdf as
        // editable annotations.
        workspace.saveAs(stored, SaveMode.EDITABLE, PageNumberSettings.disabled());

        // Reopening reads those two annotations back into the page list.
        workspace.open(stored);
        List<PdfAnnotation> annotations = workspace.pages().get(0).annotations();
        // Drops the note and moves the highlight from y 500 to y 200.
        annotations.remove(0);
        annotations.set(0, annotations.get(0).translate(0, -300));
        // This save runs while the workspace still reads stored.pdf, and the flattened save after
        // it must draw only the current list.
        workspace.saveAs(dir.resolve("again.pdf"), SaveMode.EDITABLE, PageNumberSettings.disabled());
        Path out = dir.resolve("flattened.pdf");
        workspace.saveAs(out, SaveMode.FLATTENED, PageNumberSettings.disabled());

        try (PDDocument saved = Loader.loadPDF(out.toFile())) {
            BufferedImage image = new PDFRenderer(saved).renderImageWithDPI(0, 150);
            // The removed note and the highlight's old place show white, so the annotations stored
            // in the source file are not drawn in addition to the list.
            assertColour(RgbColor.WHITE, image, 500, 700);
            assertColour(RgbColor.WHITE, image, 200, 550);
            assertColour(GREEN, image, 200, 250);
        }
    }

    @Test
    void flattenedRotatedPageIsUprightAtItsDisplaySize() throws IOException {
        // A single 612 x 792 page rotated 90, shown 792 wide and 612 high.
        workspace.open(pdf(dir, "rotated.pdf", 90));
        // Given in display coordinates: x 600 to 750 and y 400 to 500.
        workspace.pages().get(0).annotations().add(new PdfAnnotation.OutlineAnnotation(600, 400, 150, 100, GREEN, GREEN));
        Path out = dir.resolve("flattened.pdf");
        workspace.saveAs(out, SaveMode.FLATTENED, new PageNumberSettings(true, 1, 12, "", "", false));

        try (PDDocument saved = Loader.loadPDF(out.toFile())) {
            PDPage page = saved.getPage(0);
            // Flattening bakes the rotation in: the page has no rotation and a media box of the
            // display size.
            assertEquals(0, page.getRotation());
            assertEquals(792, page.getMediaBox().getWidth());
            assertEquals(612, page.getMediaBox().getHeight());
            BufferedImage image = new PDFRenderer(saved).renderImageWithDPI(0, 150);
            // (675, 450) is the outline's centre, and (675, 300) lies below it.
            assertColour(GREEN, image, 675, 450);
            assertColour(RgbColor.WHITE, image, 675, 300);
            // Bottom centre of the 792-wide display: 396 plus or minus 20.
            assertTrue(hasInk(image, 376, 4, 416, 24), "page number at the bottom centre");
        }
    }

    @Test
    void editableNumberOnARotatedPageIsUprightAtTheBottomCentre() throws IOException {
        workspace.open(pdf(dir, "rotated.pdf", 90));
        Path out = dir.resolve("numbered.pdf");
        workspace.saveAs(out, SaveMode.EDITABLE, new PageNumberSettings(true, 5, 12, "Str. ", "", true));

        try (PDDocument saved = Loader.loadPDF(out.toFile())) {
            BufferedImage image = new PDFRenderer(saved).renderImageWithDPI(0, 150);
            assertTrue(hasInk(image, 376, 4, 416, 24), "page number at the bottom centre");
            // By the mapping in the first test, a raw bottom-centre point (306, y) would show near
            // display (y, 306), on the left edge; this box covers that place.
            assertTrue(!hasInk(image, 0, 250, 40, 360), "no page number on the left edge");
        }
    }

    @Test
    void editableSaveKeepsAPolishNote() throws IOException {
        workspace.open(pdf(dir, "note.pdf", 0));
        // Polish letters outside ASCII, written as escapes.
        String text = "Za\u017c\u00f3\u0142\u0107 g\u0119\u015bl\u0105 ja\u017a\u0144";
        workspace.pages().get(0).annotations().add(PdfAnnotation.NoteAnnotation.create(50, 700, text, RgbColor.NOTE_FILL, RgbColor.NOTE_BORDER));
        Path out = dir.resolve("polish.pdf");
        workspace.saveAs(out, SaveMode.EDITABLE, PageNumberSettings.disabled());

        try (PdfWorkspace reopened = reopen(out)) {
            // The note text must come back unchanged after the editable save and reopen.
            assertEquals(text, ((PdfAnnotation.NoteAnnotation) reopened.pages().get(0).annotations().get(0)).text());
        }
    }

    @Test
    void closeClosesEveryOpenDocument() throws IOException {
        workspace.open(pdf(dir, "a.pdf", 0));
        workspace.append(pdf(dir, "b.pdf", 0));
        // Collected before closing, since close empties the page list.
        List<PDDocument> documents = workspace.pages().stream().map(PageEntry::sourceDocument).toList();
        workspace.close();
        assertTrue(workspace.pages().isEmpty());
        // Every page's source document must be closed, including the appended file's.
        assertTrue(documents.stream().allMatch(document -> document.getDocument().isClosed()));
    }
}
