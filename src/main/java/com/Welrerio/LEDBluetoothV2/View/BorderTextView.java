package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with a thin border around it, so a preview colour stays visible on any background.
 */
public class BorderTextView extends TextView {

    private final Paint borderPaint = new Paint();

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);
        borderPaint.setColor(Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half of the 2 px stroke so the whole border lies inside the view. It is drawn
        // after the text, so it sits on top.
        canvas.drawRect(1f, 1f, getWidth() - 1f, getHeight() - 1f, borderPaint);
    }
}
