package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers.
 */
public final class Image {

    private Image() {
    }

    /**
     * Decodes the image file at path (a downloaded asset's file). Returns null when the file is
     * missing or is no image.
     */
    public static Bitmap createBitmapFromAssetPath(Context context, String path) {
        if (path == null || !new java.io.File(path).isFile()) return null;
        return BitmapFactory.decodeFile(path);
    }
}
