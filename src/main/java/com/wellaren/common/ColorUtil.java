/*
 * Chooses black or white text for a given background colour.
 */
package com.wellaren.common;

import android.graphics.Color;

public final class ColorUtil {
    private ColorUtil() {}

    /** White on dark colours, black on light ones, by perceived brightness. */
    public static int getContrastColor(int color) {
        // The weights are per thousand: pure red gives 76245/1000 = 76, so white; a mid grey of
        // 128 gives exactly 128, so black.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
