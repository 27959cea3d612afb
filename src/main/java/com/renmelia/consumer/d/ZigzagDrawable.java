/*
 * Draws a solid rectangle whose bottom edge is a row of triangular teeth, with the slanted tooth
 * edges drawn in a second colour. draw fills the bounds minus toothSize at the bottom, then stamps
 * one triangle path again and again while shifting the canvas to the right. applyColor folds the
 * drawable alpha from setAlpha into each colour just before use. getPadding reports the teeth
 * height so content stays above them.
 */
package com.renmelia.consumer.d;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Simple Drawable for zigzag bottom edges
 */
public class ZigzagDrawable extends Drawable {

    private Paint paint;

    private int color;
    private int lineColor;
    private int toothSize;
    private int alpha = 255;

    private Rect clipBounds;

    private Path zigzagPath;
    private Point startPoint;
    private Point peakPoint;
    private Point endPoint;

    public ZigzagDrawable(int color, int lineColor, int toothSize, float borderWidth) {
        this.color = color;
        this.lineColor = lineColor;
        // Negative sizes clamp to zero, which later skips the tooth loop entirely.
        this.toothSize = Math.max(0, toothSize);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // The stroke width only affects the drawLine outlines; the rectangle and triangles are
        // drawn with the FILL style.
        paint.setStrokeWidth(borderWidth);

        clipBounds = new Rect();

        zigzagPath = new Path();
        startPoint = new Point();
        peakPoint = new Point();
        endPoint = new Point();
    }

    @Override
    public void draw(Canvas canvas) {
        applyColor(color);
        paint.setXfermode(null);

        clipBounds.set(getBounds());
        // The body stops toothSize above the bottom so the teeth can fill the remaining strip.
        clipBounds.bottom -= toothSize;

        canvas.drawRect(clipBounds, paint);

        // One tooth is a downward triangle in local coordinates: with toothSize 8 it spans (0,0),
        // (8,8) and (16,0).
        startPoint.set(0, 0);
        peakPoint.set(toothSize, toothSize);
        endPoint.set(toothSize * 2, 0);

        zigzagPath.reset();
        zigzagPath.lineTo(startPoint.x, startPoint.y);
        zigzagPath.lineTo(peakPoint.x, peakPoint.y);
        zigzagPath.lineTo(endPoint.x, endPoint.y);
        zigzagPath.lineTo(startPoint.x, startPoint.y);
        zigzagPath.close();

        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Moves the origin to the top of the teeth strip; each loop pass then shifts right by one
        // tooth width.
        canvas.translate(0, getBounds().bottom - toothSize);

        // The tooth count is ceil(canvas width / (2 * toothSize)): width 100 and size 8 give 6.25,
        // so 7 teeth, the last one overhanging the edge. The toothSize > 0 test comes first, so a
        // zero size never reaches the division.
        for (int i = 0; toothSize > 0 && i < Math.ceil(canvas.getWidth() / ((float)toothSize * 2)); ++i) {

            applyColor(color);
            canvas.drawPath(zigzagPath, paint);

            applyColor(lineColor);
            canvas.drawLine(startPoint.x, startPoint.y, peakPoint.x, peakPoint.y, paint);
            canvas.drawLine(peakPoint.x, peakPoint.y, endPoint.x, endPoint.y, paint);

            canvas.translate(toothSize * 2, 0);
        }

        canvas.restore();
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.bottom = toothSize;
        return true;
    }

    @Override
    public void setAlpha(int a) {
        alpha = a;
        paint.setAlpha(a);
    }

    private void applyColor(int c) {
        paint.setColor(c);
        // Scales the colour's own alpha by the drawable alpha: colour alpha 128 with setAlpha(128)
        // gives 64.
        paint.setAlpha(Color.alpha(c) * alpha / 255);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
