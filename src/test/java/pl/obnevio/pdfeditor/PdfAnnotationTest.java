/*
 * Unit tests for the PdfAnnotation records: note sizing, hit testing per kind, immutable
 * translation, writing through apply in both save modes, and reading PDFBox annotations back.
 * Reading goes two ways, the static PdfAnnotation.fromPdfAnnotation and
 * PageEntry.fromPdfAnnotation, and they differ in the colour they give an uncoloured arrow. The
 * readback test changes one square and one free-text annotation step by step, so each of its
 * assertions depends on the setters called before it.
 */
package pl.obnevio.pdfeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

class PdfAnnotationTest {
    /**
     * DeviceRGB components run from 0 to 1; fromPdfAnnotation reads this colour back as
     * RgbColor(255, 0, 0), so components scale by 255.
     */
    private static final PDColor RED = new PDColor(new float[]{1, 0, 0}, PDDeviceRGB.INSTANCE);

    @Test
    void noteHeightFollowsItsWrappedLinesWithAMinimum() {
        PdfAnnotation.NoteAnnotation single = PdfAnnotation.NoteAnnotation.create(10, 700, "Krotko", RgbColor.NOTE_FILL, RgbColor.NOTE_BORDER);
        assertEquals(220, single.width());
        // One line would give 1 * 16 + 20 = 36 by the rule checked below, so 58 here is the
        // minimum taking over.
        assertEquals(58, single.height());
        // 32 characters fit a 220-wide line; the second paragraph wraps once and a blank line counts.
        String text = "To jest dosc dlugi dopisek, ktory zawija sie na dwie linie\n\nkoniec";
        // Height is lines * 16 + 20: two wrapped lines, one blank and one for "koniec" make 4
        // lines, so 84.
        assertEquals(4 * 16 + 20, PdfAnnotation.NoteAnnotation.create(10, 700, text, RgbColor.NOTE_FILL, RgbColor.NOTE_BORDER).height());
        // create keeps the given x and y and fills in the default width and height, so it equals
        // the explicit constructor call.
        assertEquals(new PdfAnnotation.NoteAnnotation(10, 700, 220, 58, "", "Krotko", RgbColor.NOTE_FILL, RgbColor.NOTE_BORDER), single);
    }

    @Test
    void hitTestCoversTheShapeEachToolDraws() {
        PdfAnnotation outline = new PdfAnnotation.OutlineAnnotation(0, 0, 100, 50, RgbColor.WHITE, RgbColor.RED);
        // The outline spans x 0 to 100 and y 0 to 50; a point near its left edge and one 7 above
        // its top edge both hit.
        assertTrue(outline.hitTest(3, 25));
        assertTrue(outline.hitTest(50, 57));
        // The centre and a point 9 above the top both miss, so only a band around the border
        // counts, wider than 7 but narrower than 9.
        assertFalse(outline.hitTest(50, 25));
        assertFalse(outline.hitTest(50, 59));
        // A highlight hits over its whole filled area, centre included.
        assertTrue(new PdfAnnotation.HighlightAnnotation(0, 0, 100, 50, RgbColor.YELLOW, 0.35).hitTest(50, 25));

        // For a note, y is the top edge: this box runs from y 100 down to 42, so y 50 hits and y
        // 40 misses.
        PdfAnnotation note = new PdfAnnotation.NoteAnnotation(0, 100, 220, 58, "", "x", RgbColor.NOTE_FILL, RgbColor.NOTE_BORDER);
        assertTrue(note.hitTest(10, 50));
        assertFalse(note.hitTest(10, 40));

        PdfAnnotation arrow = new PdfAnnotation.ArrowAnnotation(0, 0, 100, 0, 0, 0, 0);
        PdfAnnotation line = new PdfAnnotation.LineAnnotation(0, 0, 100, 0, 0, 0, 0);
        // A point 8 off the shaft still hits; 10 past the end point hits only for the arrow, not
        // for the plain line, and 10 before the start misses.
        assertTrue(arrow.hitTest(50, 8));
        assertTrue(arrow.hitTest(110, 5));
        assertFalse(arrow.hitTest(-10, 5));
        assertFalse(line.hitTest(110, 5));

        PdfAnnotation stroke = new PdfAnnotation.FreeDrawAnnotation(List.of(0.0, 0.0, 100.0, 0.0, 100.0, 100.0), 0, 0, 0);
        // Points are flat x, y pairs forming the path (0,0) to (100,0) to (100,100); 5 away from
        // the second segment hits, while the open area between the segments does not.
        assertTrue(stroke.hitTest(95, 50));
        assertFalse(stroke.hitTest(50, 50));
    }

    @Test
    void translateMovesACopyOnBothAxes() {
        PdfAnnotation stroke = new PdfAnnotation.FreeDrawAnnotation(List.of(1.0, 2.0, 3.0, 4.0), 0, 0, 0);
        // translate returns a moved copy and leaves the original's points untouched.
        assertEquals(new PdfAnnotation.FreeDrawAnnotation(List.of(11.0, -3.0, 13.0, -1.0), 0, 0, 0), stroke.translate(10, -5));
        assertEquals(List.of(1.0, 2.0, 3.0, 4.0), ((PdfAnnotation.FreeDrawAnnotation) stroke).points());
        PdfAnnotation note = new PdfAnnotation.NoteAnnotation(0, 100, 220, 58, "", "x", RgbColor.NOTE_FILL, RgbColor.NOTE_BORDER);
        assertEquals(new PdfAnnotation.NoteAnnotation(10, 95, 220, 58, "", "x", RgbColor.NOTE_FILL, RgbColor.NOTE_BORDER), note.translate(10, -5));
    }

    @Test
    void applyAddsAnEditableAnnotationOrDrawsIntoThePage() throws IOException {
        List<PdfAnnotation> annotations = List.of(
                new PdfAnnotation.NoteAnnotation(40, 700, 220, 58, "", "Tekst dopisku", RgbColor.NOTE_FILL, RgbColor.BLUE),
                new PdfAnnotation.HighlightAnnotation(50, 400, 120, 30, RgbColor.YELLOW, 0.5),
                new PdfAnnotation.ArrowAnnotation(100, 300, 250, 360, 10, 20, 30),
                new PdfAnnotation.FreeDrawAnnotation(List.of(10.0, 20.0, 30.0, 45.0), 217, 4, 41));
        try (PDDocument document = new PDDocument()) {
            PDPage editable = new PDPage(PDRectangle.LETTER);
            PDPage flattened = new PDPage(PDRectangle.LETTER);
            document.addPage(editable);
            document.addPage(flattened);
            for (PdfAnnotation annotation : annotations) {
                // Each annotation goes onto both pages so the two save modes can be compared
                // within one document.
                annotation.apply(document, editable, SaveMode.EDITABLE);
                annotation.apply(document, flattened, SaveMode.FLATTENED);
            }
            // EDITABLE must round-trip exactly, and in order, through fromPdfAnnotation.
            assertEquals(annotations, editable.getAnnotations().stream().map(PdfAnnotation::fromPdfAnnotation).toList());
            // FLATTENED leaves no annotation objects but writes the note text into the page
            // content, which the stripper reads from page 2 onward.
            assertTrue(flattened.getAnnotations().isEmpty());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(2);
            assertEquals("Tekst dopisku", stripper.getText(document).trim());
        }
    }

    @Test
    void readBackFallsBackToDefaultColoursAndSkipsOtherKinds() throws IOException {
        PDAnnotationFreeText note = new PDAnnotationFreeText();
        note.setRectangle(new PDRectangle(10, 20, 100, 50));
        // Free text with no kind in its subject reads as a note; the fill parses, and the
        // malformed border falls back to NOTE_BORDER. The rectangle's lower edge 20 plus its
        // height 50 gives the note's top y of 70.
        note.setSubject("pdf-editor:fill=1,2,3;border=x,5,6");
        assertEquals(new PdfAnnotation.NoteAnnotation(10, 70, 100, 50, "", "", new RgbColor(1, 2, 3), RgbColor.NOTE_BORDER),
                PdfAnnotation.fromPdfAnnotation(note));
        note.setColor(RED);
        // A fill with only two components falls back to NOTE_FILL; with no border in the subject,
        // the annotation's colour supplies the border.
        note.setSubject("pdf-editor:kind=note;fill=1,2");
        assertEquals(new PdfAnnotation.NoteAnnotation(10, 70, 100, 50, "", "", RgbColor.NOTE_FILL, new RgbColor(255, 0, 0)),
                PdfAnnotation.fromPdfAnnotation(note));

        PDAnnotationSquare square = new PDAnnotationSquare();
        square.setRectangle(new PDRectangle(0, 0, 10, 10));
        // A square with no colours and no subject reads as an outline with white fill and white
        // border.
        assertEquals(new PdfAnnotation.OutlineAnnotation(0, 0, 10, 10, RgbColor.WHITE, RgbColor.WHITE), PdfAnnotation.fromPdfAnnotation(square));
        square.setInteriorColor(RED);
        // A subject without the pdf-editor: prefix is ignored; with only the interior colour set,
        // both fill and border come back red.
        square.setSubject("another tool");
        assertEquals(new PdfAnnotation.OutlineAnnotation(0, 0, 10, 10, new RgbColor(255, 0, 0), new RgbColor(255, 0, 0)), PdfAnnotation.fromPdfAnnotation(square));
        square.setSubject("pdf-editor:kind=highlight");
        // A constant opacity of zero reads back as 0.35.
        square.setConstantOpacity(0);
        assertEquals(new PdfAnnotation.HighlightAnnotation(0, 0, 10, 10, new RgbColor(255, 0, 0), 0.35), PdfAnnotation.fromPdfAnnotation(square));
        square.setSubject("pdf-editor:kind=ink");
        // A kind that does not match the annotation type is skipped, and null is returned.
        assertNull(PdfAnnotation.fromPdfAnnotation(square));

        // Read through a page, an arrow with no colour is red; read alone, it is blue like a line.
        PDAnnotationLine arrow = new PDAnnotationLine();
        arrow.setLine(new float[]{1, 2, 3, 4});
        arrow.setEndPointEndingStyle("OpenArrow");
        assertEquals(new PdfAnnotation.ArrowAnnotation(1, 2, 3, 4, 0, 102, 204), PdfAnnotation.fromPdfAnnotation(arrow));
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.LETTER));
            // Entry for page 0 of the document.
            PageEntry entry = new PageEntry(document, null, 0);
            assertEquals(new PdfAnnotation.ArrowAnnotation(1, 2, 3, 4, 217, 4, 41), entry.fromPdfAnnotation(arrow));
            // The square still carries kind=ink from above, yet read through the page entry it
            // comes back as an outline instead of null.
            assertEquals(new PdfAnnotation.OutlineAnnotation(0, 0, 10, 10, new RgbColor(255, 0, 0), new RgbColor(255, 0, 0)), entry.fromPdfAnnotation(square));
            note.setSubject("pdf-editor:fill=1,2,x;border=4,5,6");
            // The note keeps its red colour from above, but the border from the subject wins; the
            // bad fill component gives NOTE_FILL.
            assertEquals(new PdfAnnotation.NoteAnnotation(10, 70, 100, 50, "", null, RgbColor.NOTE_FILL, new RgbColor(4, 5, 6)), entry.fromPdfAnnotation(note));
        }
    }
}
