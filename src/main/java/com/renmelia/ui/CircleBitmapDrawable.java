/*
 * Draws a bitmap clipped to a circle that fills the smaller side of the drawable's bounds, with an
 * optional stroked ring on top. When the size changes, onBoundsChange crops the bitmap's centre
 * square, scales it to the bounds and wraps it in a shader paint. draw fills a centred circle with
 * that paint. The paint exists only after the first bounds change, so draw, setAlpha and
 * setColorFilter rely on bounds having been set.
 */
package com.renmelia.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmapDrawable extends Drawable {

    private Bitmap bitmap;

    private RectF bounds = new RectF();

    private BitmapShader shader;

    private Paint paint;
    private int borderColor;
    private int borderWidth;
    /**
     * Starting at -1 guarantees the first bounds change rebuilds the shader, because a real width
     * is never -1.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    public CircleBitmapDrawable(Bitmap bitmap, int borderColor, int borderWidth) {
        this.bitmap = bitmap;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The rectangle is kept with its origin at 0,0, so the circles are drawn in local
        // coordinates and are not offset by the bounds' left and top.
        this.bounds.set(0, 0, bounds.width(), bounds.height());

        // Rebuild the shader only when the size actually changed
        if (lastWidth != bounds.width() || lastHeight != bounds.height()) {
            lastWidth = bounds.width();
            lastHeight = bounds.height();

            this.shader = new BitmapShader(cropToSquare(bitmap, bounds.width(), bounds.height()),
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);

        }
    }

    /**
     * Example: a 200x100 bitmap has minDimension 100 and cropX 50, so the square from x=50 is
     * taken and scaled by width/100 and height/100. Non-square bounds stretch it. If anything
     * throws, the uncropped bitmap is used.
     */
    private Bitmap cropToSquare(Bitmap bitmap, int width, int height) {

        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            int minDimension = Math.min(w, h);

            int cropX = Math.abs((w - h)) / 2;
            int cropY = Math.abs((h - w)) / 2;
            Matrix matrix = new Matrix();
            matrix.postScale((float) width / (float) minDimension, (float) height / (float) minDimension);

            return Bitmap.createBitmap(bitmap, w > h ? cropX : 0, w > h ? 0 : cropY, minDimension, minDimension,
                    matrix, false);
        } catch (Throwable exc) {
            return bitmap;
        }

    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is half the smaller side, truncated to an int. For example, 100x80 bounds
        // give radius 40 centred at (50,40).
        int radius = (int) Math.min(bounds.width() / 2f, bounds.height() / 2f);
        canvas.drawCircle(bounds.width() / 2f, bounds.height() / 2f, radius, paint);

        // A border colour of 0 disables the ring.
        if (borderColor != 0) {
            Paint paint = new Paint();
            paint.setColor(borderColor);
            paint.setStrokeWidth(borderWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setFlags(paint.getFlags() | Paint.ANTI_ALIAS_FLAG);
            // The stroke is centred on radius minus half the width (integer division), so the ring
            // stays inside the filled circle.
            canvas.drawCircle(bounds.width() / 2f, bounds.height() / 2f, radius - borderWidth / 2, paint);
        }
    }

    @Override
    public int getOpacity() {
        // The result is translucent because the corners outside the circle are transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

}
