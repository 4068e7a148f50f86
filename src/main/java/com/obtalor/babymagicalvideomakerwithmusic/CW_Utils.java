package com.obtalor.babymagicalvideomakerwithmusic;

import android.graphics.Bitmap;

/**
 * Values the screens hand on to each other: the asset folder of the theme pictures, the picked
 * photo and the file of the chosen theme's video.
 */
public class CW_Utils {
    public static String assets_frame = "frame";
    public static Bitmap bitmap;
    public static String Video_path;
}
