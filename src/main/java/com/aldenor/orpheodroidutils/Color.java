package com.aldenor.orpheodroidutils;

/**
 * Colour helpers.
 */
public final class Color {

    private Color() {
    }

    /**
     * Scales the red, green and blue of an ARGB colour by factor (0.8 darkens by a fifth), each
     * kept within 0..255; alpha is kept.
     */
    public static int alterColor(int color, float factor) {
        int red = Math.min(255, (int) (android.graphics.Color.red(color) * factor));
        int green = Math.min(255, (int) (android.graphics.Color.green(color) * factor));
        int blue = Math.min(255, (int) (android.graphics.Color.blue(color) * factor));
        return android.graphics.Color.argb(android.graphics.Color.alpha(color), red, green, blue);
    }
}
