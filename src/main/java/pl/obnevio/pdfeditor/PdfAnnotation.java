/*
 * Models the editor's page annotations as a closed set of immutable records: sticky note,
 * translucent highlight, outlined box, arrow, straight line and freehand stroke. Each record keeps
 * its geometry in PDF user space, with the origin at the page's bottom left, and converts to
 * top-down screen space only when it paints onto a JavaFX canvas or an AWT Graphics2D. Saving goes
 * through apply, which either burns the shape into the page content stream or adds a real PDF
 * annotation with its own appearance stream. Editable saves write a "pdf-editor:" key=value
 * subject string, which fromPdfAnnotation parses back so that reopened files keep each shape's
 * kind and colors.
 */
package pl.obnevio.pdfeditor;

import java.awt.Graphics2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

/**
 * The interface is sealed, so pattern matches over it can be exhaustive across the six permitted
 * records. Adding a kind means listing it here and giving it all six abstract methods.
 */
public sealed interface PdfAnnotation
        permits PdfAnnotation.NoteAnnotation,
        PdfAnnotation.HighlightAnnotation,
        PdfAnnotation.OutlineAnnotation,
        PdfAnnotation.ArrowAnnotation,
        PdfAnnotation.LineAnnotation,
        PdfAnnotation.FreeDrawAnnotation {

    /**
     * Draws onto a JavaFX canvas. scaleX and scaleY map PDF points to pixels, and pageHeight (in
     * PDF points) flips the y axis, so a PDF y equal to pageHeight lands on pixel row 0.
     */
    void paint(GraphicsContext gc, double scaleX, double scaleY, double pageHeight);

    /**
     * Mirrors paint for an AWT Graphics2D. Implementations truncate coordinates to int pixels and
     * use slightly different stroke widths, so the two outputs are close but not pixel-identical.
     */
    void paintAwt(Graphics2D g2, double scaleX, double scaleY, double pageHeight);

    /**
     * EDITABLE writes a separate annotation object that a viewer can still select. Every other
     * SaveMode value takes the flattened branch, which draws permanently into the page content.
     */
    default void apply(PDDocument document, PDPage page, SaveMode saveMode) throws IOException {
        if (saveMode == SaveMode.EDITABLE) {
            applyEditable(document, page);
        } else {
            applyFlattened(document, page);
        }
    }

    /**
     * Draws straight into the page content stream, so the result can no longer be picked out as an
     * annotation.
     */
    void applyFlattened(PDDocument document, PDPage page) throws IOException;

    /**
     * Adds a PDF annotation to the page's annotation list, with a subject in the editor's format
     * so fromPdfAnnotation can restore it.
     */
    void applyEditable(PDDocument document, PDPage page) throws IOException;

    /**
     * Takes a point in PDF user space (bottom-left origin), not canvas pixels, so callers must
     * undo the scaling and the y flip before calling.
     */
    boolean hitTest(double pdfX, double pdfY);

    /**
     * Records are immutable, so moving returns a new instance shifted by the deltas in PDF units.
     * A positive deltaY moves the shape up the page.
     */
    PdfAnnotation translate(double deltaX, double deltaY);

    /**
     * Rebuilds an editor annotation from a PDFBox annotation read from a file. Only free text,
     * square, line and ink annotations are recognised, and null is returned for any type or layout
     * that cannot be represented, so callers must skip nulls.
     */
    static PdfAnnotation fromPdfAnnotation(PDAnnotation annotation) {
        if (annotation instanceof PDAnnotationFreeText freeText) {
            PDRectangle rect = freeText.getRectangle();
            if (rect == null) {
                return null;
            }
            // Contents may be null; sanitize turns that into an empty note.
            String text = sanitize(freeText.getContents());
            NoteStyle style = noteStyle(freeText.getSubject(), freeText.getColor());
            // NoteAnnotation stores its top-left corner, so the rectangle's upper-right y becomes
            // y. The author is not read back and is set to the empty string.
            return new NoteAnnotation(rect.getLowerLeftX(), rect.getUpperRightY(), rect.getWidth(), rect.getHeight(), "", text,
                    style.fillColor(), style.borderColor());
        }
        if (annotation instanceof PDAnnotationSquare square) {
            PDRectangle rect = square.getRectangle();
            if (rect == null) {
                return null;
            }
            String kind = annotationKind(square.getSubject());
            // The interior defaults to white, and the border defaults to the interior color when
            // the square has no color of its own.
            RgbColor fill = extractColor(square.getInteriorColor(), RgbColor.WHITE);
            RgbColor border = extractColor(square.getColor(), fill);
            // A stored opacity of zero or less is replaced by 0.35, so such a square does not come
            // back as an invisible highlight.
            double opacity = square.getConstantOpacity() > 0 ? square.getConstantOpacity() : 0.35;
            if ("highlight".equals(kind)) {
                return new HighlightAnnotation(rect.getLowerLeftX(), rect.getLowerLeftY(), rect.getWidth(), rect.getHeight(),
                        fill, opacity);
            }
            // Squares without an editor subject give a blank kind and are treated as outlines. A
            // square whose kind is any other non-blank value yields null.
            if ("outline".equals(kind) || kind.isBlank()) {
                return new OutlineAnnotation(rect.getLowerLeftX(), rect.getLowerLeftY(), rect.getWidth(), rect.getHeight(),
                        fill, border);
            }
            return null;
        }
        if (annotation instanceof PDAnnotationLine line) {
            float[] linePoints = line.getLine();
            if (linePoints == null || linePoints.length < 4) {
                return null;
            }
            // When the line has no color or conversion fails, the fallback is 0x0066CC. The shifts
            // split the packed int into channels, so 0x0066CC gives red 0, green 102 and blue 204.
            int rgb = safeToRgb(line.getColor(), 0x0066CC);
            // Either arrow style at the end point marks an arrow, so lines saved by
            // ArrowAnnotation with ClosedArrow come back as arrows. Any other ending, including an
            // arrow only at the start point, gives a plain LineAnnotation.
            boolean arrow = "ClosedArrow".equals(line.getEndPointEndingStyle()) || "OpenArrow".equals(line.getEndPointEndingStyle());
            if (arrow) {
                return new ArrowAnnotation(linePoints[0], linePoints[1], linePoints[2], linePoints[3],
                        (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
            }
            return new LineAnnotation(linePoints[0], linePoints[1], linePoints[2], linePoints[3],
                    (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        }
        if (annotation instanceof PDAnnotationInk ink) {
            float[][] inkList = ink.getInkList();
            // Only the first stroke of the ink list is read, and it needs at least four values
            // (two x,y points). Later strokes are dropped.
            if (inkList == null || inkList.length == 0 || inkList[0].length < 4) {
                return null;
            }
            // Converts the float stroke into the boxed list layout that FreeDrawAnnotation uses.
            List<Double> points = new ArrayList<>();
            for (float value : inkList[0]) {
                points.add((double) value);
            }
            int rgb = safeToRgb(ink.getColor(), 0xD90429);
            return new FreeDrawAnnotation(points, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        }
        return null;
    }

    /**
     * Sticky note whose (x, y) is the top-left corner in PDF space, unlike the rectangle records,
     * where y is the bottom edge. Height extends downward from y.
     */
    record NoteAnnotation(
            double x,
            double y,
            double width,
            double height,
            String author,
            String text,
            RgbColor fillColor,
            RgbColor borderColor) implements PdfAnnotation {

        /**
         * Layout constants are in PDF points. DEFAULT_BOX_WIDTH is the width that create uses and
         * MIN_BOX_HEIGHT its smallest height. LINE_HEIGHT also sets the line capacity in
         * visibleLines.
         */
        private static final double DEFAULT_BOX_WIDTH = 220;
        private static final double MIN_BOX_HEIGHT = 58;
        private static final double PADDING = 10;
        private static final double FONT_SIZE = 11;
        private static final double LINE_HEIGHT = 16;

        @Override
        public void paint(GraphicsContext gc, double scaleX, double scaleY, double pageHeight) {
            double drawX = x * scaleX;
            // Since y is already the top edge, flipping it gives the box's top pixel row directly.
            // For example, pageHeight 792, y 700 and scaleY 1.5 give row 138.
            double drawY = (pageHeight - y) * scaleY;

            // Text is wrapped and truncated in PDF units before scaling, so the number of visible
            // lines does not change with zoom.
            List<String> lines = visibleLines(text, width, height);
            double boxWidth = width * scaleX;
            double lineHeight = LINE_HEIGHT * scaleY;
            double boxHeight = height * scaleY;

            gc.setFont(Font.font("Arial", FONT_SIZE * scaleY));
            gc.setFill(fillColor.fx());
            gc.fillRoundRect(drawX, drawY, boxWidth, boxHeight, 10, 10);
            gc.setStroke(borderColor.fx());
            gc.setLineWidth(1.5);
            gc.strokeRoundRect(drawX, drawY, boxWidth, boxHeight, 10, 10);

            gc.setFill(RgbColor.NOTE_TEXT.fx());
            // The clip is pushed inside save/restore, so overflowing text is cut off at the box
            // without affecting later drawing on the same context.
            gc.save();
            gc.beginPath();
            gc.rect(drawX, drawY, boxWidth, boxHeight);
            gc.closePath();
            gc.clip();

            // The first baseline sits 18 scaled points below the top edge, and each following line
            // moves down by the scaled LINE_HEIGHT.
            double textY = drawY + 18 * scaleY;
            for (String line : lines) {
                gc.fillText(line, drawX + PADDING * scaleX, textY);
                textY += lineHeight;
            }
            gc.restore();
        }

        @Override
        public void paintAwt(Graphics2D g2, double scaleX, double scaleY, double pageHeight) {
            double drawX = x * scaleX;
            double drawY = (pageHeight - y) * scaleY;
            List<String> lines = visibleLines(text, width, height);
            double boxWidth = width * scaleX;
            double boxHeight = height * scaleY;

            g2.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                    java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(fillColor.awt());
            g2.fillRoundRect((int) drawX, (int) drawY, (int) boxWidth, (int) boxHeight, 10, 10);
            g2.setColor(borderColor.awt());
            g2.setStroke(new java.awt.BasicStroke(2f));
            g2.drawRoundRect((int) drawX, (int) drawY, (int) boxWidth, (int) boxHeight, 10, 10);
            g2.setColor(RgbColor.NOTE_TEXT.awt());
            // Font size is floored at 10 pixels and the line step at 14 pixels. At small scales
            // the text stays legible but may run past the box, where the clip cuts it off.
            g2.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, Math.max(10, (int) (FONT_SIZE * scaleY))));
            // The previous clip is saved and restored so this note's clip does not leak into later
            // painting. Math.max keeps the clip at least one pixel in each direction.
            java.awt.Shape oldClip = g2.getClip();
            g2.setClip((int) drawX, (int) drawY, (int) Math.max(1, boxWidth), (int) Math.max(1, boxHeight));
            int textY = (int) (drawY + 18 * scaleY);
            for (String line : lines) {
                g2.drawString(line, (int) (drawX + PADDING * scaleX), textY);
                textY += (int) Math.max(14, LINE_HEIGHT * scaleY);
            }
            g2.setClip(oldClip);
        }

        @Override
        public void applyFlattened(PDDocument document, PDPage page) throws IOException {
            List<String> lines = visibleLines(text, width, height);
            // Flattened text uses a 14-point line step, tighter than the 16-point LINE_HEIGHT used
            // on screen.
            float boxWidth = (float) width;
            float lineHeight = 14f;
            float boxHeight = (float) height;
            PDFont bodyFont = loadUnicodeFont(document);

            // APPEND adds drawing after the existing page content. The two true flags compress the
            // new stream and reset the graphics state, so transforms or colors left by the page
            // content do not shift or tint the note.
            try (PDPageContentStream stream = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                stream.setNonStrokingColor(
                        fillColor.red() / 255f,
                        fillColor.green() / 255f,
                        fillColor.blue() / 255f);
                // y is the top edge, so the rectangle's bottom-left corner is at y - boxHeight.
                stream.addRect((float) x, (float) y - boxHeight, boxWidth, boxHeight);
                stream.fill();

                stream.setStrokingColor(
                        borderColor.red() / 255f,
                        borderColor.green() / 255f,
                        borderColor.blue() / 255f);
                stream.setLineWidth(1.2f);
                stream.addRect((float) x, (float) y - boxHeight, boxWidth, boxHeight);
                stream.stroke();

                stream.beginText();
                stream.setFont(bodyFont, (float) FONT_SIZE);
                stream.setNonStrokingColor(
                        RgbColor.NOTE_TEXT.red() / 255f,
                        RgbColor.NOTE_TEXT.green() / 255f,
                        RgbColor.NOTE_TEXT.blue() / 255f);
                // Text starts PADDING in from the left edge and 18 points below the top, matching
                // the canvas baseline. Later lines step down with relative newLineAtOffset calls.
                stream.newLineAtOffset((float) (x + PADDING), (float) y - 18);
                for (int i = 0; i < lines.size(); i++) {
                    if (i > 0) {
                        stream.newLineAtOffset(0, -lineHeight);
                    }
                    stream.showText(sanitize(lines.get(i)));
                }
                stream.endText();
            }
        }

        @Override
        public void applyEditable(PDDocument document, PDPage page) throws IOException {
            PDAnnotationFreeText annotation = new PDAnnotationFreeText();
            // A PDF rectangle needs its lower-left corner, hence y - height.
            annotation.setRectangle(new PDRectangle((float) x, (float) (y - height), (float) width, (float) height));
            annotation.setContents(text);
            annotation.setTitlePopup("");
            // The subject carries the note's fill and border colors in the editor's key=value
            // format, and fromPdfAnnotation reads them back through noteStyle.
            annotation.setSubject(noteSubject(fillColor, borderColor));
            annotation.setPage(page);
            annotation.setPrinted(true);
            annotation.setReadOnly(false);
            annotation.setCreationDate(java.util.Calendar.getInstance());
            annotation.setModifiedDate(java.util.Calendar.getInstance());
            // nanoTime supplies a name suffix that changes from one call to the next.
            annotation.setAnnotationName("note-" + System.nanoTime());
            annotation.setColor(rgb(borderColor.red(), borderColor.green(), borderColor.blue()));
            // The default appearance string selects font resource Helv at size 10, with the note
            // text color as fill, normalized to 0 to 1 with three decimals.
            annotation.setDefaultAppearance(String.format("/Helv 10 Tf %.3f %.3f %.3f rg",
                    RgbColor.NOTE_TEXT.normalized()[0],
                    RgbColor.NOTE_TEXT.normalized()[1],
                    RgbColor.NOTE_TEXT.normalized()[2]));
            annotation.setDefaultStyleString(String.format(
                    "font: Helvetica,sans-serif 10pt; text-align:left; color:#%02X%02X%02X; background-color:#%02X%02X%02X; border-color:#%02X%02X%02X;",
                    RgbColor.NOTE_TEXT.red(), RgbColor.NOTE_TEXT.green(), RgbColor.NOTE_TEXT.blue(),
                    fillColor.red(), fillColor.green(), fillColor.blue(),
                    borderColor.red(), borderColor.green(), borderColor.blue()));
            // Q 0 left-aligns the text, RD insets it 4 points from each side of the rectangle, and
            // the typewriter intent marks a plain text box rather than a callout.
            annotation.setQ(0);
            annotation.setRectDifferences(4, 4, 4, 4);
            annotation.setIntent("FreeTextTypeWriter");
            // The appearance stream is built before the annotation joins the page, so viewers show
            // the same box and text as the flattened output.
            applyNoteAppearance(document, annotation, width, height, fillColor, borderColor, text);
            page.getAnnotations().add(annotation);
        }

        @Override
        public boolean hitTest(double pdfX, double pdfY) {
            // An inclusive bounds test with y as the top edge. For x 100, y 700, width 220 and
            // height 58, it accepts pdfY from 642 to 700.
            return pdfX >= x && pdfX <= x + width && pdfY <= y && pdfY >= y - height;
        }

        @Override
        public PdfAnnotation translate(double deltaX, double deltaY) {
            return new NoteAnnotation(x + deltaX, y + deltaY, width, height, author, text, fillColor, borderColor);
        }

        /**
         * Box height grows with the wrapped line count at the default width. Three lines give
         * max(58, 3 * 16 + 20) = 68 points, and visibleLines then fits floor((68 - 18) / 16) = 3
         * lines. A single line stays at the 58-point minimum.
         */
        public static NoteAnnotation create(double x, double y, String text, RgbColor fillColor, RgbColor borderColor) {
            int lineCount = linesForDisplay(text, DEFAULT_BOX_WIDTH).size();
            double computedHeight = Math.max(MIN_BOX_HEIGHT, lineCount * LINE_HEIGHT + 20);
            return new NoteAnnotation(x, y, DEFAULT_BOX_WIDTH, computedHeight, "", text, fillColor, borderColor);
        }
    }

    /**
     * Translucent filled rectangle whose (x, y) is the bottom-left corner in PDF space. Opacity
     * runs from 0 to 1.
     */
    record HighlightAnnotation(
            double x,
            double y,
            double width,
            double height,
            RgbColor fillColor,
            double opacity) implements PdfAnnotation {

        @Override
        public void paint(GraphicsContext gc, double scaleX, double scaleY, double pageHeight) {
            double drawX = x * scaleX;
            // y is the bottom edge, so the top is y + height before flipping. With pageHeight 792,
            // y 100, height 20 and scale 1, the top lands on row 672.
            double drawY = (pageHeight - (y + height)) * scaleY;
            // Rebuilds the fill color from its JavaFX components with opacity as alpha. The
            // outline drawn after it uses the opaque color.
            gc.setFill(Color.color(fillColor.fx().getRed(), fillColor.fx().getGreen(), fillColor.fx().getBlue(), opacity));
            gc.fillRect(drawX, drawY, width * scaleX, height * scaleY);
            gc.setStroke(fillColor.fx());
            gc.strokeRect(drawX, drawY, width * scaleX, height * scaleY);
        }

        @Override
        public void paintAwt(Graphics2D g2, double scaleX, double scaleY, double pageHeight) {
            double drawX = x * scaleX;
            double drawY = (pageHeight - (y + height)) * scaleY;
            // Opacity becomes a 0 to 255 alpha, so 0.35 rounds to 89.
            g2.setColor(new java.awt.Color(fillColor.red(), fillColor.green(), fillColor.blue(), (int) Math.round(opacity * 255)));
            g2.fillRect((int) drawX, (int) drawY, (int) (width * scaleX), (int) (height * scaleY));
            g2.setColor(fillColor.awt());
            g2.setStroke(new java.awt.BasicStroke(2f));
            g2.drawRect((int) drawX, (int) drawY, (int) (width * scaleX), (int) (height * scaleY));
        }

        @Override
        public void applyFlattened(PDDocument document, PDPage page) throws IOException {
            // A constant non-stroking alpha makes the fill translucent. The save/restore pair
            // around it keeps that alpha from reaching anything drawn later in this stream. Unlike
            // canvas painting, the flattened highlight has no border.
            PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
            graphicsState.setNonStrokingAlphaConstant((float) opacity);
            try (PDPageContentStream stream = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                stream.saveGraphicsState();
                stream.setGraphicsStateParameters(graphicsState);
                stream.setNonStrokingColor(
                        fillColor.red() / 255f,
                        fillColor.green() / 255f,
                        fillColor.blue() / 255f);
                stream.addRect((float) x, (float) y, (float) width, (float) height);
                stream.fill();
                stream.restoreGraphicsState();
            }
        }

        @Override
        public void applyEditable(PDDocument document, PDPage page) throws IOException {
            PDAnnotationSquare annotation = new PDAnnotationSquare();
            annotation.setRectangle(new PDRectangle((float) x, (float) y, (float) width, (float) height));
            annotation.setPage(page);
            // Border and interior both take the fill color. The constant-opacity entry set below
            // is what fromPdfAnnotation reads back as the opacity.
            annotation.setSubject(highlightSubject(fillColor, opacity));
            annotation.setColor(rgb(fillColor.red(), fillColor.green(), fillColor.blue()));
            annotation.setInteriorColor(rgb(fillColor.red(), fillColor.green(), fillColor.blue()));
            annotation.setConstantOpacity((float) opacity);
            annotation.setPrinted(true);
            annotation.setAnnotationName("highlight-" + System.nanoTime());
            annotation.setCreationDate(java.util.Calendar.getInstance());
            PDBorderStyleDictionary border = new PDBorderStyleDictionary();
            border.setWidth(0.5f);
            annotation.setBorderStyle(border);
            // The appearance uses the fill color for the border too, with a thin 0.5-point line
            // that matches the border style dictionary.
            applySquareAppearance(document, annotation, width, height, fillColor, fillColor, opacity, 0.5f);
            page.getAnnotations().add(annotation);
        }

        @Override
        public boolean hitTest(double pdfX, double pdfY) {
            // Hits anywhere in the filled area, edges included, in bottom-left-origin coordinates.
            return pdfX >= x && pdfX <= x + width && pdfY >= y && pdfY <= y + height;
        }

        @Override
        public PdfAnnotation translate(double deltaX, double deltaY) {
            return new HighlightAnnotation(x + deltaX, y + deltaY, width, height, fillColor, opacity);
        }
    }

    /**
     * Filled rectangle with a separate border color, with (x, y) as the bottom-left corner. Only
     * the border is selectable (see hitTest).
     */
    record OutlineAnnotation(
            double x,
            double y,
            double width,
            double height,
            RgbColor fillColor,
            RgbColor borderColor) implements PdfAnnotation {

        @Override
        public void paint(GraphicsContext gc, double scaleX, double scaleY, double pageHeight) {
            double drawX = x * scaleX;
            double drawY = (pageHeight - (y + height)) * scaleY;
            gc.setFill(fillColor.fx());
            gc.fillRect(drawX, drawY, width * scaleX, height * scaleY);
            gc.setStroke(borderColor.fx());
            gc.setLineWidth(2);
            gc.strokeRect(drawX, drawY, width * scaleX, height * scaleY);
        }

        @Override
        public void paintAwt(Graphics2D g2, double scaleX, double scaleY, double pageHeight) {
            double drawX = x * scaleX;
            double drawY = (pageHeight - (y + height)) * scaleY;
            g2.setColor(fillColor.awt());
            g2.fillRect((int) drawX, (int) drawY, (int) (width * scaleX), (int) (height * scaleY));
            g2.setColor(borderColor.awt());
            g2.setStroke(new java.awt.BasicStroke(2.5f));
            g2.drawRect((int) drawX, (int) drawY, (int) (width * scaleX), (int) (height * scaleY));
        }

        @Override
        public void applyFlattened(PDDocument document, PDPage page) throws IOException {
            try (PDPageContentStream stream = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                stream.setNonStrokingColor(
                        fillColor.red() / 255f,
                        fillColor.green() / 255f,
                        fillColor.blue() / 255f);
                // The same rectangle is filled and then stroked, so the 2-point border sits on top
                // of the fill.
                stream.addRect((float) x, (float) y, (float) width, (float) height);
                stream.fill();
                stream.setStrokingColor(
                        borderColor.red() / 255f,
                        borderColor.green() / 255f,
                        borderColor.blue() / 255f);
                stream.setLineWidth(2f);
                stream.addRect((float) x, (float) y, (float) width, (float) height);
                stream.stroke();
            }
        }

        @Override
        public void applyEditable(PDDocument document, PDPage page) throws IOException {
            PDAnnotationSquare annotation = new PDAnnotationSquare();
            annotation.setRectangle(new PDRectangle((float) x, (float) y, (float) width, (float) height));
            annotation.setPage(page);
            annotation.setSubject(outlineSubject(fillColor, borderColor));
            annotation.setColor(rgb(borderColor.red(), borderColor.green(), borderColor.blue()));
            annotation.setInteriorColor(rgb(fillColor.red(), fillColor.green(), fillColor.blue()));
            annotation.setPrinted(true);
            annotation.setAnnotationName("square-" + System.nanoTime());
            annotation.setCreationDate(java.util.Calendar.getInstance());
            PDBorderStyleDictionary border = new PDBorderStyleDictionary();
            border.setWidth(2f);
            annotation.setBorderStyle(border);
            // Opacity 1.0 keeps the fill opaque in the shared square appearance builder, and 2
            // points matches the border style width.
            applySquareAppearance(document, annotation, width, height, fillColor, borderColor, 1.0, 2f);
            page.getAnnotations().add(annotation);
        }

        @Override
        public boolean hitTest(double pdfX, double pdfY) {
            // Selection counts only near the four edges. A point must lie within 8 points of an
            // edge line and inside that edge's span, widened by the same tolerance. For a 100 by
            // 50 box at (0, 0), (3, 25) hits the left edge but the centre (50, 25) misses.
            double tolerance = 8;
            boolean nearLeft = Math.abs(pdfX - x) <= tolerance && pdfY >= y - tolerance && pdfY <= y + height + tolerance;
            boolean nearRight = Math.abs(pdfX - (x + width)) <= tolerance && pdfY >= y - tolerance && pdfY <= y + height + tolerance;
            boolean nearBottom = Math.abs(pdfY - y) <= tolerance && pdfX >= x - tolerance && pdfX <= x + width + tolerance;
            boolean nearTop = Math.abs(pdfY - (y + height)) <= tolerance && pdfX >= x - tolerance && pdfX <= x + width + tolerance;
            return nearLeft || nearRight || nearBottom || nearTop;
        }

        @Override
        public PdfAnnotation translate(double deltaX, double deltaY) {
            return new OutlineAnnotation(x + deltaX, y + deltaY, width, height, fillColor, borderColor);
        }
    }

    /**
     * Straight arrow in PDF coordinates pointing from start to end, with color channels stored as
     * 0 to 255 ints.
     */
    record ArrowAnnotation(
            double startX,
            double startY,
            double endX,
            double endY,
            int red,
            int green,
            int blue) implements PdfAnnotation {

        @Override
        public void paint(GraphicsContext gc, double scaleX, double scaleY, double pageHeight) {
            double x1 = startX * scaleX;
            double y1 = (pageHeight - startY) * scaleY;
            double x2 = endX * scaleX;
            double y2 = (pageHeight - endY) * scaleY;
            drawArrow(gc, x1, y1, x2, y2, Color.rgb(red, green, blue));
        }

        @Override
        public void paintAwt(Graphics2D g2, double scaleX, double scaleY, double pageHeight) {
            double x1 = startX * scaleX;
            double y1 = (pageHeight - startY) * scaleY;
            double x2 = endX * scaleX;
            double y2 = (pageHeight - endY) * scaleY;
            g2.setColor(new java.awt.Color(red, green, blue));
            g2.setStroke(new java.awt.BasicStroke(3f));
            g2.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
            // The head is two 14-pixel strokes at plus and minus 30 degrees (PI / 6) back from the
            // tip. They are measured in screen space after the flip, so they open backwards along
            // the shaft in any direction.
            double angle = Math.atan2(y2 - y1, x2 - x1);
            double headLength = 14;
            java.awt.geom.Path2D.Double head = new java.awt.geom.Path2D.Double();
            head.moveTo(x2, y2);
            head.lineTo(x2 - headLength * Math.cos(angle - Math.PI / 6), y2 - headLength * Math.sin(angle - Math.PI / 6));
            head.moveTo(x2, y2);
            head.lineTo(x2 - headLength * Math.cos(angle + Math.PI / 6), y2 - headLength * Math.sin(angle + Math.PI / 6));
            g2.draw(head);
        }

        @Override
        public void applyFlattened(PDDocument document, PDPage page) throws IOException {
            try (PDPageContentStream stream = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                stream.setStrokingColor(red / 255f, green / 255f, blue / 255f);
                stream.setLineWidth(2.4f);
                stream.moveTo((float) startX, (float) startY);
                stream.lineTo((float) endX, (float) endY);
                stream.stroke();
                // Same head geometry in PDF space with 12-point strokes. An arrow from (0, 0) to
                // (100, 0) has angle 0, which puts the head ends near (89.6, 6) and (89.6, -6).
                double angle = Math.atan2(endY - startY, endX - startX);
                double headLength = 12;
                double leftX = endX - headLength * Math.cos(angle - Math.PI / 6);
                double leftY = endY - headLength * Math.sin(angle - Math.PI / 6);
                double rightX = endX - headLength * Math.cos(angle + Math.PI / 6);
                double rightY = endY - headLength * Math.sin(angle + Math.PI / 6);
                stream.moveTo((float) endX, (float) endY);
                stream.lineTo((float) leftX, (float) leftY);
                stream.moveTo((float) endX, (float) endY);
                stream.lineTo((float) rightX, (float) rightY);
                stream.stroke();
            }
        }

        @Override
        public void applyEditable(PDDocument document, PDPage page) throws IOException {
            PDAnnotationLine annotation = new PDAnnotationLine();
            // The annotation rectangle is the bounding box of both points. Width and height are
            // clamped to at least 1, so horizontal or vertical arrows do not get a zero-size
            // rectangle.
            annotation.setRectangle(new PDRectangle(
                    (float) Math.min(startX, endX),
                    (float) Math.min(startY, endY),
                    Math.max(1f, (float) Math.abs(endX - startX)),
                    Math.max(1f, (float) Math.abs(endY - startY))));
            annotation.setLine(new float[]{(float) startX, (float) startY, (float) endX, (float) endY});
            annotation.setPage(page);
            annotation.setColor(rgb(red, green, blue));
            annotation.setPrinted(true);
            annotation.setAnnotationName("arrow-" + System.nanoTime());
            annotation.setSubject(lineSubject("arrow", red, green, blue));
            annotation.setCreationDate(java.util.Calendar.getInstance());
            annotation.setStartPointEndingStyle("None");
            // fromPdfAnnotation checks for ClosedArrow at the end point to restore this as an
            // arrow rather than a line.
            annotation.setEndPointEndingStyle("ClosedArrow");
            PDBorderStyleDictionary border = new PDBorderStyleDictionary();
            border.setWidth(2f);
            annotation.setBorderStyle(border);
            // PDFBox generates this appearance from the line, color and border width, whereas
            // notes and squares get hand-built appearances.
            annotation.constructAppearances(document);
            page.getAnnotations().add(annotation);
        }

        @Override
        public boolean hitTest(double pdfX, double pdfY) {
            // The shaft counts within 8 points and the tip within 12, which gives the arrowhead a
            // slightly larger target.
            return distanceToSegment(pdfX, pdfY, startX, startY, endX, endY) <= 8
                    || distance(pdfX, pdfY, endX, endY) <= 12;
        }

        @Override
        public PdfAnnotation translate(double deltaX, double deltaY) {
            return new ArrowAnnotation(startX + deltaX, startY + deltaY, endX + deltaX, endY + deltaY, red, green, blue);
        }

        private static void drawArrow(GraphicsContext gc, double x1, double y1, double x2, double y2, Color color) {
            gc.setStroke(color);
            gc.setLineWidth(3);
            gc.strokeLine(x1, y1, x2, y2);
            double angle = Math.atan2(y2 - y1, x2 - x1);
            double headLength = 14;
            double leftX = x2 - headLength * Math.cos(angle - Math.PI / 6);
            double leftY = y2 - headLength * Math.sin(angle - Math.PI / 6);
            double rightX = x2 - headLength * Math.cos(angle + Math.PI / 6);
            double rightY = y2 - headLength * Math.sin(angle + Math.PI / 6);
            gc.strokeLine(x2, y2, leftX, leftY);
            gc.strokeLine(x2, y2, rightX, rightY);
        }

        /**
         * Shortest distance from a point to a segment. The point is projected onto the line and
         * the parameter t is clamped to 0..1, so points past either end measure to the nearest
         * endpoint. For segment (0,0)-(10,0), point (5, 4) gives t 0.5 and distance 4. Point (15,
         * 3) gives t 1.5, clamped to 1, and distance about 5.83. LineAnnotation and
         * FreeDrawAnnotation use it too.
         */
        static double distanceToSegment(double px, double py, double x1, double y1, double x2, double y2) {
            double dx = x2 - x1;
            double dy = y2 - y1;
            // A zero-length segment would divide by zero when computing t, so it falls back to
            // plain point distance.
            if (dx == 0 && dy == 0) {
                return distance(px, py, x1, y1);
            }
            double t = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy);
            t = Math.max(0, Math.min(1, t));
            double projX = x1 + t * dx;
            double projY = y1 + t * dy;
            return distance(px, py, projX, projY);
        }

        private static double distance(double x1, double y1, double x2, double y2) {
            return Math.hypot(x2 - x1, y2 - y1);
        }
    }

    /**
     * Plain straight line with the same fields as ArrowAnnotation and no head.
     */
    record LineAnnotation(
            double startX,
            double startY,
            double endX,
            double endY,
            int red,
            int green,
            int blue) implements PdfAnnotation {

        @Override
        public void paint(GraphicsContext gc, double scaleX, double scaleY, double pageHeight) {
            gc.setStroke(Color.rgb(red, green, blue));
            gc.setLineWidth(3);
            gc.strokeLine(startX * scaleX, (pageHeight - startY) * scaleY, endX * scaleX, (pageHeight - endY) * scaleY);
        }

        @Override
        public void paintAwt(Graphics2D g2, double scaleX, double scaleY, double pageHeight) {
            g2.setColor(new java.awt.Color(red, green, blue));
            g2.setStroke(new java.awt.BasicStroke(3f));
            g2.drawLine((int) (startX * scaleX), (int) ((pageHeight - startY) * scaleY), (int) (endX * scaleX), (int) ((pageHeight - endY) * scaleY));
        }

        @Override
        public void applyFlattened(PDDocument document, PDPage page) throws IOException {
            try (PDPageContentStream stream = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                stream.setStrokingColor(red / 255f, green / 255f, blue / 255f);
                stream.setLineWidth(2.4f);
                stream.moveTo((float) startX, (float) startY);
                stream.lineTo((float) endX, (float) endY);
                stream.stroke();
            }
        }

        @Override
        public void applyEditable(PDDocument document, PDPage page) throws IOException {
            PDAnnotationLine annotation = new PDAnnotationLine();
            annotation.setRectangle(new PDRectangle(
                    (float) Math.min(startX, endX),
                    (float) Math.min(startY, endY),
                    Math.max(1f, (float) Math.abs(endX - startX)),
                    Math.max(1f, (float) Math.abs(endY - startY))));
            annotation.setLine(new float[]{(float) startX, (float) startY, (float) endX, (float) endY});
            annotation.setPage(page);
            annotation.setColor(rgb(red, green, blue));
            annotation.setPrinted(true);
            annotation.setAnnotationName("line-" + System.nanoTime());
            annotation.setSubject(lineSubject("line", red, green, blue));
            annotation.setCreationDate(java.util.Calendar.getInstance());
            annotation.setStartPointEndingStyle("None");
            // With no ending style at either end, fromPdfAnnotation restores this as a
            // LineAnnotation.
            annotation.setEndPointEndingStyle("None");
            PDBorderStyleDictionary border = new PDBorderStyleDictionary();
            border.setWidth(2f);
            annotation.setBorderStyle(border);
            annotation.constructAppearances(document);
            page.getAnnotations().add(annotation);
        }

        @Override
        public boolean hitTest(double pdfX, double pdfY) {
            // Uses the arrow's segment distance with the same 8-point tolerance, but gives no
            // extra target at the end point.
            return ArrowAnnotation.distanceToSegment(pdfX, pdfY, startX, startY, endX, endY) <= 8;
        }

        @Override
        public PdfAnnotation translate(double deltaX, double deltaY) {
            return new LineAnnotation(startX + deltaX, startY + deltaY, endX + deltaX, endY + deltaY, red, green, blue);
        }
    }

    /**
     * Freehand stroke stored as a flat list of alternating x and y values in PDF space, such as
     * [x0, y0, x1, y1]. At least four values (two points) are needed to draw or save anything.
     */
    record FreeDrawAnnotation(
            List<Double> points,
            int red,
            int green,
            int blue) implements PdfAnnotation {

        @Override
        public void paint(GraphicsContext gc, double scaleX, double scaleY, double pageHeight) {
            // Fewer than two points form no segment, so nothing is drawn.
            if (points.size() < 4) {
                return;
            }
            gc.setStroke(Color.rgb(red, green, blue));
            gc.setLineWidth(3);
            gc.beginPath();
            gc.moveTo(points.get(0) * scaleX, (pageHeight - points.get(1)) * scaleY);
            // Steps by two to walk the x,y pairs, flipping each y into canvas space.
            for (int i = 2; i < points.size(); i += 2) {
                gc.lineTo(points.get(i) * scaleX, (pageHeight - points.get(i + 1)) * scaleY);
            }
            gc.stroke();
        }

        @Override
        public void paintAwt(Graphics2D g2, double scaleX, double scaleY, double pageHeight) {
            if (points.size() < 4) {
                return;
            }
            g2.setColor(new java.awt.Color(red, green, blue));
            // Round caps and joins smooth the polyline corners in the AWT output.
            g2.setStroke(new java.awt.BasicStroke(3f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
            java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
            path.moveTo(points.get(0) * scaleX, (pageHeight - points.get(1)) * scaleY);
            for (int i = 2; i < points.size(); i += 2) {
                path.lineTo(points.get(i) * scaleX, (pageHeight - points.get(i + 1)) * scaleY);
            }
            g2.draw(path);
        }

        @Override
        public void applyFlattened(PDDocument document, PDPage page) throws IOException {
            if (points.size() < 4) {
                return;
            }
            try (PDPageContentStream stream = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                stream.setStrokingColor(red / 255f, green / 255f, blue / 255f);
                stream.setLineWidth(2.4f);
                stream.moveTo(points.get(0).floatValue(), points.get(1).floatValue());
                for (int i = 2; i < points.size(); i += 2) {
                    stream.lineTo(points.get(i).floatValue(), points.get(i + 1).floatValue());
                }
                stream.stroke();
            }
        }

        @Override
        public void applyEditable(PDDocument document, PDPage page) throws IOException {
            // Without two points nothing is added to the page, so a one-point stroke is not saved.
            if (points.size() < 4) {
                return;
            }
            PDAnnotationInk annotation = new PDAnnotationInk();
            annotation.setPage(page);
            annotation.setPrinted(true);
            annotation.setColor(rgb(red, green, blue));
            annotation.setAnnotationName("ink-" + System.nanoTime());
            annotation.setSubject(lineSubject("ink", red, green, blue));
            annotation.setCreationDate(java.util.Calendar.getInstance());
            // A single ink stroke holds every value in x, y order, and fromPdfAnnotation reads
            // back only this first stroke.
            float[][] inkList = new float[1][points.size()];
            for (int i = 0; i < points.size(); i++) {
                inkList[0][i] = points.get(i).floatValue();
            }
            annotation.setInkList(inkList);
            PDBorderStyleDictionary border = new PDBorderStyleDictionary();
            border.setWidth(2f);
            annotation.setBorderStyle(border);
            // The rectangle is the stroke's bounding box from bounds, set before the appearance is
            // constructed.
            annotation.setRectangle(bounds(points));
            annotation.constructAppearances(document);
            page.getAnnotations().add(annotation);
        }

        @Override
        public boolean hitTest(double pdfX, double pdfY) {
            // Treats each pair of consecutive points as a segment with an 8-point tolerance. The
            // loop bound stops at the last full segment.
            for (int i = 0; i < points.size() - 2; i += 2) {
                if (ArrowAnnotation.distanceToSegment(pdfX, pdfY,
                        points.get(i), points.get(i + 1), points.get(i + 2), points.get(i + 3)) <= 8) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public PdfAnnotation translate(double deltaX, double deltaY) {
            List<Double> moved = new ArrayList<>(points.size());
            // Shifts every pair into a new list and leaves the original list unchanged.
            for (int i = 0; i < points.size(); i += 2) {
                moved.add(points.get(i) + deltaX);
                moved.add(points.get(i + 1) + deltaY);
            }
            return new FreeDrawAnnotation(moved, red, green, blue);
        }

        /**
         * Axis-aligned bounding box of all points, with width and height clamped to at least 1. A
         * vertical stroke from (10, 5) to (10, 40) gives width 1 and height 35.
         */
        private static PDRectangle bounds(List<Double> points) {
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < points.size(); i += 2) {
                minX = Math.min(minX, points.get(i));
                maxX = Math.max(maxX, points.get(i));
                minY = Math.min(minY, points.get(i + 1));
                maxY = Math.max(maxY, points.get(i + 1));
            }
            return new PDRectangle((float) minX, (float) minY, Math.max(1f, (float) (maxX - minX)), Math.max(1f, (float) (maxY - minY)));
        }
    }

    /**
     * Greedy word wrap: words split on runs of whitespace are joined with single spaces while the
     * line stays within maxLength characters. With maxLength 10, "aa bbb cccc dd" becomes "aa bbb"
     * and "cccc dd". A word longer than maxLength goes on its own line unbroken.
     */
    private static List<String> wrapText(String value, int maxLength) {
        ArrayList<String> lines = new ArrayList<>();
        String[] words = sanitize(value).split("\\s+");
        StringBuilder current = new StringBuilder();
        for (String word : words) {
            // An empty leading token from leading whitespace leaves current empty, so the next
            // word still starts the line without a space.
            if (current.isEmpty()) {
                current.append(word);
            } else if (current.length() + 1 + word.length() <= maxLength) {
                current.append(' ').append(word);
            } else {
                lines.add(current.toString());
                current = new StringBuilder(word);
            }
        }
        if (!current.isEmpty()) {
            lines.add(current.toString());
        }
        // Guarantees at least one line, so empty input gives a single empty line and callers
        // always get a non-empty list.
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    /**
     * Splits on newlines first so explicit breaks are kept, then wraps each paragraph. The -1
     * limit keeps trailing empty paragraphs, so "a\n" gives "a" and a blank line, and "a\n\nb"
     * gives "a", "", "b".
     */
    private static List<String> linesForDisplay(String value, double boxWidth) {
        int maxLength = maxLineLength(boxWidth);
        ArrayList<String> lines = new ArrayList<>();
        String normalized = sanitize(value);
        String[] paragraphs = normalized.split("\\n", -1);
        for (String paragraph : paragraphs) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            lines.addAll(wrapText(paragraph, maxLength));
        }
        return lines;
    }

    /**
     * Caps the wrapped lines at what fits in the box. The limit is (height - 18) divided by
     * LINE_HEIGHT and floored, with at least 10 points of usable height and at least one line. A
     * 68-point box holds floor(50 / 16) = 3 lines, and extra lines are dropped.
     */
    private static List<String> visibleLines(String value, double boxWidth, double boxHeight) {
        List<String> allLines = linesForDisplay(value, boxWidth);
        int maxLines = Math.max(1, (int) Math.floor(Math.max(10, boxHeight - 18) / NoteAnnotation.LINE_HEIGHT));
        if (allLines.size() <= maxLines) {
            return allLines;
        }
        // Copies the sublist so the result is not a view backed by the full list.
        return new ArrayList<>(allLines.subList(0, maxLines));
    }

    /**
     * Estimates characters per line at 6.1 points per character after 20 points of padding. Usable
     * width is at least 32 points and the result at least 4 characters. The default 220-point
     * width gives floor(200 / 6.1) = 32 characters.
     */
    private static int maxLineLength(double boxWidth) {
        double usableWidth = Math.max(32, boxWidth - 20);
        return Math.max(4, (int) Math.floor(usableWidth / 6.1));
    }

    /**
     * Maps null to the empty string and strips carriage returns, so CRLF text splits on "\n" and
     * no carriage return reaches showText.
     */
    private static String sanitize(String value) {
        return value == null ? "" : value.replace("\r", "");
    }

    private static void applyNoteAppearance(PDDocument document,
                                            PDAnnotationFreeText annotation,
                                            double width,
                                            double height,
                                            RgbColor fillColor,
                                            RgbColor borderColor,
                                            String text) throws IOException {
        // The appearance stream uses the annotation's own coordinates. Its bounding box starts at
        // (0, 0) and spans width by height, so drawing needs no page offset.
        PDAppearanceStream appearance = new PDAppearanceStream(document);
        appearance.setResources(new PDResources());
        appearance.setBBox(new PDRectangle((float) width, (float) height));
        List<String> lines = visibleLines(text, width, height);
        PDFont font = loadUnicodeFont(document);
        try (PDPageContentStream stream = new PDPageContentStream(document, appearance)) {
            stream.setNonStrokingColor(fillColor.red() / 255f, fillColor.green() / 255f, fillColor.blue() / 255f);
            stream.addRect(0, 0, (float) width, (float) height);
            stream.fill();
            stream.setStrokingColor(borderColor.red() / 255f, borderColor.green() / 255f, borderColor.blue() / 255f);
            stream.setLineWidth(1.2f);
            // The border path is inset 0.5 on each side so most of the 1.2-point line stays inside
            // the bounding box.
            stream.addRect(0.5f, 0.5f, (float) width - 1f, (float) height - 1f);
            stream.stroke();
            // Clipping to the box after the border is drawn keeps overflowing text inside the
            // note.
            stream.addRect(0, 0, (float) width, (float) height);
            stream.clip();
            stream.moveTo(0, 0);
            stream.beginText();
            stream.setFont(font, (float) NoteAnnotation.FONT_SIZE);
            stream.setNonStrokingColor(RgbColor.NOTE_TEXT.red() / 255f, RgbColor.NOTE_TEXT.green() / 255f, RgbColor.NOTE_TEXT.blue() / 255f);
            // Text starts PADDING in and 18 points below the top and steps down 14 per line,
            // matching applyFlattened.
            stream.newLineAtOffset((float) NoteAnnotation.PADDING, (float) height - 18f);
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) {
                    stream.newLineAtOffset(0, -14);
                }
                stream.showText(sanitize(lines.get(i)));
            }
            stream.endText();
        }
        PDAppearanceDictionary dictionary = new PDAppearanceDictionary();
        dictionary.setNormalAppearance(appearance);
        annotation.setAppearance(dictionary);
    }

    private static void applySquareAppearance(PDDocument document,
                                              PDAnnotationSquare annotation,
                                              double width,
                                              double height,
                                              RgbColor fillColor,
                                              RgbColor borderColor,
                                              double opacity,
                                              float borderWidth) throws IOException {
        // Shared by highlight and outline squares. The fill is drawn inside save/restore with the
        // given opacity, so the transparency state does not carry over to the border stroke.
        PDAppearanceStream appearance = new PDAppearanceStream(document);
        appearance.setResources(new PDResources());
        appearance.setBBox(new PDRectangle((float) width, (float) height));
        try (PDPageContentStream stream = new PDPageContentStream(document, appearance)) {
            PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
            graphicsState.setNonStrokingAlphaConstant((float) opacity);
            graphicsState.setStrokingAlphaConstant((float) Math.max(opacity, 0.85));
            stream.saveGraphicsState();
            stream.setGraphicsStateParameters(graphicsState);
            stream.setNonStrokingColor(fillColor.red() / 255f, fillColor.green() / 255f, fillColor.blue() / 255f);
            stream.addRect(0, 0, (float) width, (float) height);
            stream.fill();
            stream.restoreGraphicsState();
            stream.setStrokingColor(borderColor.red() / 255f, borderColor.green() / 255f, borderColor.blue() / 255f);
            stream.setLineWidth(borderWidth);
            // The stroke is inset by half the border width and shrunk by the full width so it lies
            // wholly inside the bounding box. A 2-point border on a 100 by 50 square strokes a 98
            // by 48 rectangle starting at (1, 1).
            stream.addRect(borderWidth / 2f, borderWidth / 2f, (float) width - borderWidth, (float) height - borderWidth);
            stream.stroke();
        }
        PDAppearanceDictionary dictionary = new PDAppearanceDictionary();
        dictionary.setNormalAppearance(appearance);
        annotation.setAppearance(dictionary);
    }

    /**
     * Subject strings are "pdf-editor:" followed by ;-separated key=value pairs with colors as
     * r,g,b. For example, fill 1,2,3 and border 4,5,6 give
     * "pdf-editor:kind=note;fill=1,2,3;border=4,5,6".
     */
    private static String noteSubject(RgbColor fill, RgbColor border) {
        return "pdf-editor:kind=note;fill=" + colorToken(fill) + ";border=" + colorToken(border);
    }

    /**
     * Opacity is written with three decimals here, but fromPdfAnnotation takes opacity from the
     * constant-opacity entry instead.
     */
    private static String highlightSubject(RgbColor fill, double opacity) {
        return "pdf-editor:kind=highlight;fill=" + colorToken(fill) + ";opacity=" + String.format("%.3f", opacity);
    }

    private static String outlineSubject(RgbColor fill, RgbColor border) {
        return "pdf-editor:kind=outline;fill=" + colorToken(fill) + ";border=" + colorToken(border);
    }

    /**
     * lineSubject("arrow", 0, 102, 204) gives "pdf-editor:kind=arrow;color=0,102,204". The color
     * key is not read back; fromPdfAnnotation takes the color from the annotation's color entry.
     */
    private static String lineSubject(String kind, int red, int green, int blue) {
        return "pdf-editor:kind=" + kind + ";color=" + red + "," + green + "," + blue;
    }

    private static String colorToken(RgbColor color) {
        return color.red() + "," + color.green() + "," + color.blue();
    }

    /**
     * Returns "" for subjects without the editor prefix, and fromPdfAnnotation treats such squares
     * as outlines.
     */
    private static String annotationKind(String subject) {
        return extractMetadataValue(subject, "kind");
    }

    /**
     * Fill falls back to NOTE_FILL. Border prefers the subject, then the annotation's own color,
     * then NOTE_BORDER.
     */
    private static NoteStyle noteStyle(String subject, PDColor color) {
        RgbColor fill = parseColor(extractMetadataValue(subject, "fill"), RgbColor.NOTE_FILL);
        RgbColor border = parseColor(extractMetadataValue(subject, "border"), extractColor(color, RgbColor.NOTE_BORDER));
        return new NoteStyle(fill, border);
    }

    /**
     * Returns the value of the first ;-separated token that starts with key=, or "" when the
     * prefix or key is absent. For "pdf-editor:kind=highlight;fill=1,2,3" and key "fill", it
     * returns "1,2,3".
     */
    private static String extractMetadataValue(String subject, String key) {
        if (subject == null || !subject.startsWith("pdf-editor:")) {
            return "";
        }
        String[] tokens = subject.substring("pdf-editor:".length()).split(";");
        for (String token : tokens) {
            String prefix = key + "=";
            if (token.startsWith(prefix)) {
                return token.substring(prefix.length());
            }
        }
        return "";
    }

    /**
     * Needs exactly three comma-separated integers, so "1,2" or "a,b,c" return the fallback. The
     * values are not range-checked here.
     */
    private static RgbColor parseColor(String value, RgbColor fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String[] parts = value.split(",");
        if (parts.length != 3) {
            return fallback;
        }
        try {
            return new RgbColor(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Packs the fallback into 0xRRGGBB so safeToRgb can return it, then splits the result back
     * into channels. A fallback of (255, 128, 0) packs to 0xFF8000.
     */
    private static RgbColor extractColor(PDColor color, RgbColor fallback) {
        int rgb = safeToRgb(color, (fallback.red() << 16) | (fallback.green() << 8) | fallback.blue());
        return new RgbColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    /**
     * Tries a fixed list of system TrueType font paths in order and embeds the first one found as
     * a subset Type0 font, which covers characters beyond the standard 14 fonts. If none is
     * present, it falls back to standard Helvetica. Each call loads the font file again.
     */
    private static PDFont loadUnicodeFont(PDDocument document) throws IOException {
        for (Path path : List.of(
                Path.of("C:\\Windows\\Fonts\\segoeui.ttf"),
                Path.of("C:\\Windows\\Fonts\\arial.ttf"),
                Path.of("C:\\Windows\\Fonts\\calibri.ttf"),
                Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))) {
            if (Files.exists(path)) {
                try (java.io.InputStream inputStream = Files.newInputStream(path)) {
                    return PDType0Font.load(document, inputStream, true);
                }
            }
        }
        return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    }

    /**
     * Converts 0 to 255 channels to 0 to 1 floats in DeviceRGB, so 128 becomes about 0.502.
     */
    private static PDColor rgb(int red, int green, int blue) {
        return new PDColor(new float[]{red / 255f, green / 255f, blue / 255f}, PDDeviceRGB.INSTANCE);
    }

    /**
     * Returns the fallback for a missing color or any exception from toRGB, so one unconvertible
     * color does not abort reading the annotation.
     */
    private static int safeToRgb(PDColor color, int fallback) {
        if (color == null) {
            return fallback;
        }
        try {
            return color.toRGB();
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Pairs the note's fill and border colors returned by noteStyle.
     */
    record NoteStyle(RgbColor fillColor, RgbColor borderColor) {
    }
}
