// Stand-in for the SpinKit spinner library, which no registry here serves: a red square.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class RotatingPlane extends Sprite {
    public RotatingPlane() {
        super(0xFFE53935);
    }

    @Override
    protected void drawShape(Canvas canvas, Rect b, Paint paint) {
        int s = Math.min(b.width(), b.height()) / 2;
        canvas.drawRect(b.centerX() - s, b.centerY() - s, b.centerX() + s, b.centerY() + s, paint);
    }
}
