package com.a.b;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Stands in for the view-query library's image callback (obfuscated as com.a.b.c): gets the
 * loaded image, on the main thread.
 */
public abstract class c {

    /** bitmap is null when the image could not be loaded. */
    public abstract void a(String url, ImageView imageView, Bitmap bitmap, b_2 status);
}
