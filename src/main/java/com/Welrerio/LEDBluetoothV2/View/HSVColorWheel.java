/*
 * Draws a hue/saturation disc with a black ring marker and maps touches back to colours.
 * onSizeChanged builds the shader for each new size: a sweep of hues around the centre, overlaid
 * by a radial fade from white to transparent. The centre is therefore white and the rim fully
 * saturated. The hsv array is shared state: setColor and touches write it, and onDraw reads its
 * hue and saturation to place the marker. A touch also reports Color.HSVToColor of it to the
 * listener.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue/saturation wheel at full value: the angle is the hue, the distance from the centre the
 * saturation. A touch picks the colour under the finger and reports it to the listener.
 */
public class HSVColorWheel extends View {

    public interface OnColorSelectedListener {
        void onColorSelected(Integer color);
    }

    private OnColorSelectedListener listener;
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hue 0..360, saturation 0..1, value; it starts as white, so the marker first sits at the
     * centre.
     */
    private final float[] hsv = new float[]{0f, 0f, 1f};

    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4f);
        markerPaint.setColor(Color.BLACK);
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /** Moves the marker to the colour's hue and saturation. */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // At least 1, so a view of zero size still gets a positive gradient radius.
        float r = Math.max(radius(), 1f);
        // Thirteen stops at 30° steps; the last is 360 % 360 = 0, which repeats red so the sweep
        // meets its start without a seam.
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        }
        Shader sweep = new SweepGradient(w / 2f, h / 2f, hues, null);
        // White at the centre fades to fully transparent white at radius r and is drawn over the
        // hues, so saturation falls to 0 toward the centre.
        Shader radial = new RadialGradient(w / 2f, h / 2f, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        canvas.drawCircle(cx, cy, r, wheelPaint);
        // Uses the same angle rule as onTouchEvent, degrees from the positive x axis growing
        // clockwise on screen because y grows downward; the marker sits at saturation times radius
        // from the centre.
        double angle = Math.toRadians(hsv[0]);
        float mx = cx + (float) (Math.cos(angle) * hsv[1] * r);
        float my = cy + (float) (Math.sin(angle) * hsv[1] * r);
        canvas.drawCircle(mx, my, 10f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Other actions, such as cancel, go to the base View handling.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // atan2 gives -180..180; a touch straight above the centre (dx 0, dy negative) gives -90,
        // which becomes 270.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) {
            hue += 360f;
        }
        hsv[0] = hue;
        // Distance over radius, capped at 1, so a touch outside the disc picks the rim; with r 100
        // a touch 50 px from the centre gives saturation 0.5. Taking the max with 1 avoids a
        // division by zero.
        hsv[1] = Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy) / Math.max(radius(), 1f));
        // Value is reset to 1, dropping any value setColor stored, since the disc shows only
        // full-value colours.
        hsv[2] = 1f;
        invalidate();
        if (listener != null) {
            listener.onColorSelected(Color.HSVToColor(hsv));
        }
        // Returning true keeps the move and up events of this gesture coming to this view.
        return true;
    }
}
