/*
 * Static helpers: one hands background setting to ViewCompat, the other compares the running SDK
 * level with a given one.
 */
package com.midavel.android.utils;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Calls whose form depends on the Android version.
 */
public class AndroidCompatibility {

    /**
     * A null drawable removes the background.
     */
    public static void setViewBackground(View view, Drawable background) {
        ViewCompat.setBackground(view, background);
    }

    public static boolean isApiLevelCompatibleWith(int apiLevel) {
        // True for the given level and every later one.
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
