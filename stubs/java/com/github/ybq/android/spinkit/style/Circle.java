// Stand-in for the SpinKit spinner library, which no registry here serves: a green circle.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Circle extends Sprite {
    public Circle() {
        super(0xFF43A047);
    }

    @Override
    protected void drawShape(Canvas canvas, Rect b, Paint paint) {
        canvas.drawCircle(b.centerX(), b.centerY(), Math.min(b.width(), b.height()) / 2f, paint);
    }
}
