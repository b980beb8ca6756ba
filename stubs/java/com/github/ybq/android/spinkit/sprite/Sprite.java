// Stand-in for the SpinKit spinner library, which no registry here serves:
// a still drawable that paints one solid shape in one colour.
package com.github.ybq.android.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class Sprite extends Drawable {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected Sprite(int color) {
        paint.setColor(color);
    }

    /** Draws the shape inside the given bounds. */
    protected abstract void drawShape(Canvas canvas, Rect bounds, Paint paint);

    @Override
    public void draw(Canvas canvas) {
        drawShape(canvas, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
