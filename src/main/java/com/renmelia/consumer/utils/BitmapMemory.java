/*
 * Reports how many bytes a bitmap occupies, or 0 for null.
 */
package com.renmelia.consumer.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

public class BitmapMemory {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(Bitmap bitmap) {
        if (bitmap == null) return 0;

        final int sdk = Build.VERSION.SDK_INT;
        // From KitKat, getAllocationByteCount counts the whole backing allocation, which can
        // exceed getByteCount when a bitmap is reused.
        if (sdk >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }

        return bitmap.getByteCount();
    }
}
