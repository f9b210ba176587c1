/*
 * Represents one page of a loaded PDF by its source document and page index, together with the
 * editor's own annotation list and a thumbnail image. Annotations in the list live in display
 * space. Display space is the page as seen after its rotation is applied, with the origin at the
 * bottom-left and y growing upward. fromPdfAnnotation turns PDFBox annotations read from the file
 * into that space, and toPdfSpace maps them back to unrotated page coordinates before they are
 * written. Size and rotation are read from the source document on each call, so that document must
 * stay open while the entry is in use.
 */
package pl.obnevio.pdfeditor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;

public final class PageEntry {
    /**
     * Not owned here: the workspace that loaded the document is the one that closes it.
     */
    private final PDDocument sourceDocument;
    private final Path sourcePath;
    private final int sourcePageIndex;
    private final String sourceName;
    /**
     * Kept in display coordinates. The list itself is returned, so callers add and remove
     * annotations on it directly.
     */
    private final List<PdfAnnotation> annotations = new ArrayList<>();
    /**
     * Null until setThumbnail is called.
     */
    private Image thumbnail;

    public PageEntry(PDDocument sourceDocument, Path sourcePath, int sourcePageIndex) {
        this.sourceDocument = sourceDocument;
        this.sourcePath = sourcePath;
        this.sourcePageIndex = sourcePageIndex;
        // A null path gives the fixed name "Dokument". Otherwise only the file name, without its
        // directories, is used in labels.
        this.sourceName = sourcePath == null ? "Dokument" : sourcePath.getFileName().toString();
    }

    public PDDocument sourceDocument() {
        return sourceDocument;
    }

    public Path sourcePath() {
        return sourcePath;
    }

    public int sourcePageIndex() {
        return sourcePageIndex;
    }

    public PDRectangle pageSize() {
        return sourceDocument.getPage(sourcePageIndex).getMediaBox();
    }

    /**
     * Normalizes into 0 to 359, so 450 becomes 90 and -90 becomes 270. Values other than 0, 90,
     * 180 and 270 are treated like 0 by the size and mapping methods.
     */
    public int rotation() {
        int rotation = sourceDocument.getPage(sourcePageIndex).getRotation();
        rotation %= 360;
        return rotation < 0 ? rotation + 360 : rotation;
    }

    public double rawWidth() {
        return pageSize().getWidth();
    }

    public double rawHeight() {
        return pageSize().getHeight();
    }

    /**
     * A quarter turn swaps the sides: a 612 x 792 media box at rotation 90 shows as 792 wide and
     * 612 high.
     */
    public double displayWidth() {
        return rotation() == 90 || rotation() == 270 ? rawHeight() : rawWidth();
    }

    public double displayHeight() {
        return rotation() == 90 || rotation() == 270 ? rawWidth() : rawHeight();
    }

    public List<PdfAnnotation> annotations() {
        return annotations;
    }

    public Image thumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Image thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Returns a new annotation in raw page coordinates for writing, and leaves the display-space
     * input unchanged. Rectangles map all four corners and take their bounding box, because a
     * quarter turn changes which corner is lower-left. Types not handled here come back as the
     * same object.
     */
    public PdfAnnotation toPdfSpace(PdfAnnotation annotation) {
        if (annotation instanceof PdfAnnotation.NoteAnnotation note) {
            // A note's y is its top edge, so its box reaches down to y - height. The result keeps
            // that convention by anchoring at maxY.
            double[][] corners = new double[][]{
                    displayToRaw(note.x(), note.y()),
                    displayToRaw(note.x() + note.width(), note.y()),
                    displayToRaw(note.x(), note.y() - note.height()),
                    displayToRaw(note.x() + note.width(), note.y() - note.height())
            };
            double minX = minX(corners);
            double maxX = maxX(corners);
            double minY = minY(corners);
            double maxY = maxY(corners);
            return new PdfAnnotation.NoteAnnotation(minX, maxY, maxX - minX, maxY - minY, "", note.text(), note.fillColor(), note.borderColor());
        }
        if (annotation instanceof PdfAnnotation.HighlightAnnotation highlight) {
            // Highlights keep their opacity. The fill colour is also passed as the border
            // argument, which the highlight branch of mapRectBottomSpace does not read.
            return mapRectBottomSpace(highlight.x(), highlight.y(), highlight.width(), highlight.height(), true, highlight.fillColor(), highlight.opacity(), highlight.fillColor());
        }
        if (annotation instanceof PdfAnnotation.OutlineAnnotation outline) {
            // Outlines are written fully opaque.
            return mapRectBottomSpace(outline.x(), outline.y(), outline.width(), outline.height(), false, outline.fillColor(), 1.0, outline.borderColor());
        }
        if (annotation instanceof PdfAnnotation.ArrowAnnotation arrow) {
            // Line endpoints are mapped one by one, so direction is preserved and no bounding box
            // is needed.
            double[] start = displayToRaw(arrow.startX(), arrow.startY());
            double[] end = displayToRaw(arrow.endX(), arrow.endY());
            return new PdfAnnotation.ArrowAnnotation(start[0], start[1], end[0], end[1], arrow.red(), arrow.green(), arrow.blue());
        }
        if (annotation instanceof PdfAnnotation.LineAnnotation line) {
            double[] start = displayToRaw(line.startX(), line.startY());
            double[] end = displayToRaw(line.endX(), line.endY());
            return new PdfAnnotation.LineAnnotation(start[0], start[1], end[0], end[1], line.red(), line.green(), line.blue());
        }
        if (annotation instanceof PdfAnnotation.FreeDrawAnnotation freeDraw) {
            // The list holds flat x, y pairs, so it must have even length: an odd last value would
            // make get(i + 1) throw.
            List<Double> points = new ArrayList<>(freeDraw.points().size());
            for (int i = 0; i < freeDraw.points().size(); i += 2) {
                double[] raw = displayToRaw(freeDraw.points().get(i), freeDraw.points().get(i + 1));
                points.add(raw[0]);
                points.add(raw[1]);
            }
            return new PdfAnnotation.FreeDrawAnnotation(points, freeDraw.red(), freeDraw.green(), freeDraw.blue());
        }
        return annotation;
    }

    /**
     * Reads a PDFBox annotation into display space. Returns null for kinds the editor does not
     * model, and for annotations lacking a rectangle or enough points; the workspace drops these
     * nulls.
     */
    public PdfAnnotation fromPdfAnnotation(PDAnnotation annotation) {
        if (annotation instanceof PDAnnotationFreeText freeText) {
            PDRectangle rect = freeText.getRectangle();
            if (rect == null) {
                return null;
            }
            double[][] corners = new double[][]{
                    rawToDisplay(rect.getLowerLeftX(), rect.getLowerLeftY()),
                    rawToDisplay(rect.getUpperRightX(), rect.getLowerLeftY()),
                    rawToDisplay(rect.getLowerLeftX(), rect.getUpperRightY()),
                    rawToDisplay(rect.getUpperRightX(), rect.getUpperRightY())
            };
            double minX = minX(corners);
            double maxX = maxX(corners);
            double minY = minY(corners);
            double maxY = maxY(corners);
            // Colours written by this editor are kept in the subject as
            // pdf-editor:fill=r,g,b;border=r,g,b. The fill falls back to NOTE_FILL. The border
            // falls back to the annotation's own colour, and then to NOTE_BORDER.
            String subject = freeText.getSubject();
            RgbColor fill = parseMetadataColor(subject, "fill", RgbColor.NOTE_FILL);
            RgbColor border = parseMetadataColor(subject, "border", extractRgbColor(freeText.getColor(), RgbColor.NOTE_BORDER));
            return new PdfAnnotation.NoteAnnotation(minX, maxY, maxX - minX, maxY - minY, "", freeText.getContents(), fill, border);
        }
        if (annotation instanceof PDAnnotationSquare square) {
            PDRectangle rect = square.getRectangle();
            // A square without a rectangle falls through the later checks and ends as null.
            if (rect != null) {
                String subject = square.getSubject();
                RgbColor fill = extractRgbColor(square.getInteriorColor(), RgbColor.WHITE);
                // Without its own colour, the border takes the fill colour.
                RgbColor border = extractRgbColor(square.getColor(), fill);
                if (subject != null && subject.contains("kind=highlight")) {
                    // An opacity of zero or less counts as unset and becomes 0.35.
                    return rectFromRawRect(rect, true, fill, square.getConstantOpacity() > 0 ? square.getConstantOpacity() : 0.35, border);
                }
                return rectFromRawRect(rect, false, fill, 1.0, border);
            }
        }
        if (annotation instanceof PDAnnotationLine line) {
            float[] linePoints = line.getLine();
            if (linePoints != null && linePoints.length >= 4) {
                double[] start = rawToDisplay(linePoints[0], linePoints[1]);
                double[] end = rawToDisplay(linePoints[2], linePoints[3]);
                String endStyle = line.getEndPointEndingStyle();
                // Either arrow ending makes an arrow. Any other ending, including none, makes a
                // plain line.
                if ("ClosedArrow".equals(endStyle) || "OpenArrow".equals(endStyle)) {
                    // The fallback 0xD90429 equals RgbColor.RED, and 0x0066CC below equals
                    // RgbColor.BLUE. The packed value is split into its three bytes, so 0x0066CC
                    // gives 0, 102, 204.
                    int rgb = extractRgb(line.getColor(), 0xD90429);
                    return new PdfAnnotation.ArrowAnnotation(start[0], start[1], end[0], end[1], (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
                }
                int rgb = extractRgb(line.getColor(), 0x0066CC);
                return new PdfAnnotation.LineAnnotation(start[0], start[1], end[0], end[1], (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
            }
        }
        if (annotation instanceof PDAnnotationInk ink) {
            float[][] inkList = ink.getInkList();
            // Only the first ink stroke is kept, and it needs at least two points (4 coordinates).
            // A lone coordinate left at the end is no point and is skipped.
            if (inkList != null && inkList.length > 0 && inkList[0].length >= 4) {
                List<Double> points = new ArrayList<>();
                for (int i = 0; i + 1 < inkList[0].length; i += 2) {
                    double[] display = rawToDisplay(inkList[0][i], inkList[0][i + 1]);
                    points.add(display[0]);
                    points.add(display[1]);
                }
                int rgb = extractRgb(ink.getColor(), 0xD90429);
                return new PdfAnnotation.FreeDrawAnnotation(points, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
            }
        }
        return null;
    }

    /**
     * Maps a display rectangle anchored at its bottom-left corner to raw space. Example at
     * rotation 90 on a 612-wide media box: x 50, y 500, width 100, height 20 gives corners (112,
     * 50), (112, 150), (92, 50) and (92, 150). The raw box is therefore x 92, y 50, width 20,
     * height 100.
     */
    private PdfAnnotation mapRectBottomSpace(double x, double y, double width, double height, boolean highlight, RgbColor fillColor, double opacity, RgbColor borderColor) {
        double[][] corners = new double[][]{
                displayToRaw(x, y),
                displayToRaw(x + width, y),
                displayToRaw(x, y + height),
                displayToRaw(x + width, y + height)
        };
        double minX = minX(corners);
        double maxX = maxX(corners);
        double minY = minY(corners);
        double maxY = maxY(corners);
        if (highlight) {
            return new PdfAnnotation.HighlightAnnotation(minX, minY, maxX - minX, maxY - minY, fillColor, opacity);
        }
        return new PdfAnnotation.OutlineAnnotation(minX, minY, maxX - minX, maxY - minY, fillColor, borderColor);
    }

    /**
     * Works in the opposite direction to mapRectBottomSpace: it takes a raw PDF rectangle to a
     * display rectangle anchored at its bottom-left corner.
     */
    private PdfAnnotation rectFromRawRect(PDRectangle rect, boolean highlight, RgbColor fillColor, double opacity, RgbColor borderColor) {
        double[][] corners = new double[][]{
                rawToDisplay(rect.getLowerLeftX(), rect.getLowerLeftY()),
                rawToDisplay(rect.getUpperRightX(), rect.getLowerLeftY()),
                rawToDisplay(rect.getLowerLeftX(), rect.getUpperRightY()),
                rawToDisplay(rect.getUpperRightX(), rect.getUpperRightY())
        };
        return rectFromDisplayCorners(corners, highlight, fillColor, opacity, borderColor);
    }

    /**
     * Width and height are max minus min, so they never come out negative whatever the rotation.
     */
    private PdfAnnotation rectFromDisplayCorners(double[][] corners, boolean highlight, RgbColor fillColor, double opacity, RgbColor borderColor) {
        double minX = minX(corners);
        double maxX = maxX(corners);
        double minY = minY(corners);
        double maxY = maxY(corners);
        if (highlight) {
            return new PdfAnnotation.HighlightAnnotation(minX, minY, maxX - minX, maxY - minY, fillColor, opacity);
        }
        return new PdfAnnotation.OutlineAnnotation(minX, minY, maxX - minX, maxY - minY, fillColor, borderColor);
    }

    /**
     * Package-visible because the workspace also places page numbers with it. This is the inverse
     * of rawToDisplay for each rotation. With W as the raw width, rotation 90 sends display (x, y)
     * to (W - y, x), so (50, 512) on a 612-wide page becomes (100, 50).
     */
    double[] displayToRaw(double x, double y) {
        return switch (rotation()) {
            case 90 -> new double[]{rawWidth() - y, x};
            case 180 -> new double[]{rawWidth() - x, rawHeight() - y};
            case 270 -> new double[]{y, rawHeight() - x};
            default -> new double[]{x, y};
        };
    }

    /**
     * Rotation 90 sends raw (x, y) to (y, W - x): raw (100, 50) with W = 612 becomes (50, 512),
     * and the raw bottom-left corner lands at the display top-left.
     */
    private double[] rawToDisplay(double x, double y) {
        return switch (rotation()) {
            case 90 -> new double[]{y, rawWidth() - x};
            case 180 -> new double[]{rawWidth() - x, rawHeight() - y};
            case 270 -> new double[]{rawHeight() - y, x};
            default -> new double[]{x, y};
        };
    }

    /**
     * On an empty array these min and max helpers return the infinity they start from. Every
     * caller here passes four corners.
     */
    private double minX(double[][] points) {
        double value = Double.POSITIVE_INFINITY;
        for (double[] point : points) {
            value = Math.min(value, point[0]);
        }
        return value;
    }

    private double maxX(double[][] points) {
        double value = Double.NEGATIVE_INFINITY;
        for (double[] point : points) {
            value = Math.max(value, point[0]);
        }
        return value;
    }

    private double minY(double[][] points) {
        double value = Double.POSITIVE_INFINITY;
        for (double[] point : points) {
            value = Math.min(value, point[1]);
        }
        return value;
    }

    private double maxY(double[][] points) {
        double value = Double.NEGATIVE_INFINITY;
        for (double[] point : points) {
            value = Math.max(value, point[1]);
        }
        return value;
    }

    /**
     * Returns the colour packed as 0xRRGGBB. A missing colour, or any exception thrown by the
     * conversion, yields the fallback.
     */
    private int extractRgb(PDColor color, int fallback) {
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
     * The fallback is packed the same way, so both paths end in a single unpacking step.
     */
    private RgbColor extractRgbColor(PDColor color, RgbColor fallback) {
        int rgb = extractRgb(color, (fallback.red() << 16) | (fallback.green() << 8) | fallback.blue());
        return new RgbColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    /**
     * Looks only at subjects that start with pdf-editor:. The first key= token with exactly three
     * comma parts decides the result: border=122,97,19 gives (122, 97, 19), while a non-number in
     * it gives the fallback at once. A token with a different part count is skipped. Values are
     * not range-checked.
     */
    private RgbColor parseMetadataColor(String subject, String key, RgbColor fallback) {
        if (subject == null || !subject.startsWith("pdf-editor:")) {
            return fallback;
        }
        String payload = subject.substring("pdf-editor:".length());
        for (String token : payload.split(";")) {
            String prefix = key + "=";
            if (token.startsWith(prefix)) {
                String[] parts = token.substring(prefix.length()).split(",");
                if (parts.length == 3) {
                    try {
                        return new RgbColor(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                    } catch (NumberFormatException ignored) {
                        return fallback;
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Both numbers are shown 1-based: position 0 for page index 2 of a.pdf gives "1. a.pdf /
     * strona 3".
     */
    public String label(int position) {
        return "%d. %s / strona %d".formatted(position + 1, sourceName, sourcePageIndex + 1);
    }

    @Override
    public String toString() {
        return sourceName + " / strona " + (sourcePageIndex + 1);
    }
}
