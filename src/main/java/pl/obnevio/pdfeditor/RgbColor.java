/*
 * Holds an immutable 0 to 255 RGB colour together with the editor's preset colours, and converts
 * it for JavaFX, AWT and PDF content, where components run from 0 to 1. Channels are not
 * range-checked here; Color.rgb and java.awt.Color throw IllegalArgumentException for values
 * outside 0 to 255.
 */
package pl.obnevio.pdfeditor;

import javafx.scene.paint.Color;

public record RgbColor(int red, int green, int blue) {
    public static final RgbColor BLUE = new RgbColor(0, 102, 204);
    public static final RgbColor RED = new RgbColor(217, 4, 41);
    public static final RgbColor YELLOW = new RgbColor(255, 235, 59);
    public static final RgbColor NOTE_FILL = new RgbColor(255, 242, 168);
    public static final RgbColor NOTE_BORDER = new RgbColor(122, 97, 19);
    public static final RgbColor NOTE_TEXT = new RgbColor(60, 52, 27);
    public static final RgbColor WHITE = new RgbColor(255, 255, 255);

    public Color fx() {
        return Color.rgb(red, green, blue);
    }

    public java.awt.Color awt() {
        return new java.awt.Color(red, green, blue);
    }

    /**
     * Divides each channel by 255, so 102 becomes 0.4.
     */
    public float[] normalized() {
        return new float[]{red / 255f, green / 255f, blue / 255f};
    }

    /**
     * Rounds each 0 to 1 channel to 0 to 255, so 0.4 gives 102 again. The opacity is dropped.
     */
    public static RgbColor fromFx(Color color) {
        return new RgbColor(
                (int) Math.round(color.getRed() * 255),
                (int) Math.round(color.getGreen() * 255),
                (int) Math.round(color.getBlue() * 255));
    }
}
