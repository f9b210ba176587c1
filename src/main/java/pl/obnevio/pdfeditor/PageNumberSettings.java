/*
 * Holds the page-number options for saving and builds the text for each number. The shown number
 * is startNumber plus the zero-based page index, so start 1 at index 2 of 5 pages with
 * includeTotal gives prefix + "3/5" + suffix.
 */
package pl.obnevio.pdfeditor;

public record PageNumberSettings(
        boolean enabled,
        int startNumber,
        int fontSize,
        String prefix,
        String suffix,
        boolean includeTotal
) {
    public static PageNumberSettings disabled() {
        return new PageNumberSettings(false, 1, 12, "", "", false);
    }

    public String textForIndex(int index, int totalPages) {
        int current = startNumber + index;
        if (includeTotal) {
            return prefix + current + "/" + totalPages + suffix;
        }
        return prefix + current + suffix;
    }
}
