/*
 * Clamping helpers for int and float values.
 */
package com.midavel.android.utils;

public class MathUtils {

    /**
     * Returns value limited to the range [min, max].
     */
    public static int constrain(int value, int min, int max) {
        // Expects min <= max; otherwise min wins, so constrain(5, 10, 0) gives 10.
        return Math.max(min, Math.min(max, value));
    }

    public static float constrain(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
