/*
 * Reads the display metrics of the context's resources on each call and returns the pixel height
 * or width as a float.
 */
package com.gallarex.skinbts.skins.utils;

import android.content.Context;

/**
 * The display's size in pixels.
 */
public class ScreenSize {

    public static float getHeightPX(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getWidthPX(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
