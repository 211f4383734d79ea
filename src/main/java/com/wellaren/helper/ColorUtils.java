/*
 * Colour helpers: a black-or-white choice that reads on a colour, and a darkening that keeps
 * alpha.
 */
package com.wellaren.helper;

import android.graphics.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Color.WHITE for a dark colour, Color.BLACK for a light one, by the colour's perceived
     * brightness.
     */
    public static int getContrastColor(int color) {
        // The weights sum to 1, so brightness runs 0 to 255. Red (255,0,0) gives 76.2, under 128,
        // so WHITE; yellow (255,255,0) gives 225.9, so BLACK.
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }

    /** The colour darkened by the given fraction (0 keeps it, 1 makes it black), alpha kept. */
    public static int shade(int color, double fraction) {
        // Each channel is scaled then truncated. For example (200,100,50) at 0.25 becomes
        // (150,75,37).
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * (1 - fraction)),
                (int) (Color.green(color) * (1 - fraction)), (int) (Color.blue(color) * (1 - fraction)));
    }
}
