// Stand-in for the SpinKit spinner library, which no registry here serves: a blue dot.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class ChasingDots extends Sprite {
    public ChasingDots() {
        super(0xFF1E88E5);
    }

    @Override
    protected void drawShape(Canvas canvas, Rect b, Paint paint) {
        float r = Math.min(b.width(), b.height()) / 4f;
        canvas.drawCircle(b.centerX(), b.top + r, r, paint);
    }
}
