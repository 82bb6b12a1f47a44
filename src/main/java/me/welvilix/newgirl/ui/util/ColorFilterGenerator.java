/*
 * Builds a ColorFilter that turns colours round the hue circle by a given angle, using a 5x4
 * ColorMatrix.
 */
package me.welvilix.newgirl.ui.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Hue rotation that keeps luminance (weights 0.213, 0.715, 0.072).
 */
public class ColorFilterGenerator {
    private static final float LUM_R = 0.213f;
    private static final float LUM_G = 0.715f;
    private static final float LUM_B = 0.072f;

    /**
     * degrees in -180..180; 0 leaves the colours as they are.
     */
    public static ColorFilter adjustHue(float degrees) {
        // Angles outside -180..180 are clamped, so 270 acts as 180 rather than wrapping to -90.
        double a = Math.toRadians(Math.max(-180f, Math.min(180f, degrees)));
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        // At 0 degrees cos is 1 and sin 0, so each colour row reduces to the identity. The alpha
        // row passes alpha through, and no row adds an offset.
        ColorMatrix cm = new ColorMatrix(new float[] {
                LUM_R + cos * (1 - LUM_R) - sin * LUM_R, LUM_G - cos * LUM_G - sin * LUM_G,
                LUM_B - cos * LUM_B + sin * (1 - LUM_B), 0, 0,
                LUM_R - cos * LUM_R + sin * 0.143f, LUM_G + cos * (1 - LUM_G) + sin * 0.140f,
                LUM_B - cos * LUM_B - sin * 0.283f, 0, 0,
                LUM_R - cos * LUM_R - sin * (1 - LUM_R), LUM_G - cos * LUM_G + sin * LUM_G,
                LUM_B + cos * (1 - LUM_B) + sin * LUM_B, 0, 0,
                0, 0, 0, 1, 0 });
        return new ColorMatrixColorFilter(cm);
    }
}
