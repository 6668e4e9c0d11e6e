/*
 * Decodes drawable resources into bitmaps, either at their stored pixel size or scaled for screen
 * density.
 */
package com.zalmeno.speedysnowboarding;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageLoading {
    /**
     * Shared options with inScaled false, so loadImage keeps the resource's pixel dimensions
     * instead of scaling by density.
     */
    private static BitmapFactory.Options options = new BitmapFactory.Options();
    public static Bitmap loadImage(Resources res, int image) {
        options.inScaled = false;
        return BitmapFactory.decodeResource(res, image, options);
    }
    public static Bitmap loadScaledImage(Resources res, int image) {
        // Null options use the decoder defaults, which scale the bitmap to the device density.
        return BitmapFactory.decodeResource(res, image, null);
    }
}
