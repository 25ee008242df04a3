/*
 * A vertical brightness slider for values 0..100. It draws a bar bitmap fitted to the view, with a
 * round thumb bitmap on it. onSizeChanged scales the bitmaps and computes the track bounds minY
 * and maxY and the pixels per step, then re-places the thumb with setProgress. Touches turn the
 * finger's Y into a progress value and notify the listener. setProgress moves the thumb without
 * notifying, so callers that set it must apply the value themselves. setStyle swaps in the other
 * theme's bitmaps.
 */
package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.Westwingx.LEDBluetoothFlux.R;

public class StartWarBrightnessBar extends View implements View.OnTouchListener {
    private Paint paint = new Paint();

    private Bitmap barBitmap = null;
    private Bitmap thumbBitmap = null;

    private float maxProgress = 100;
    /**
     * Starts at full brightness, so before any touch getCurrentProgress reports 100.
     */
    private int progress = 100;

    private float barX, barY;

    /**
     * Kept across gestures, so a new touch at exactly the last Y is ignored until setProgress
     * moves the thumb.
     */
    private float lastTouchY = -1;

    private ProgressListener progressListener;

    private int barResId = R.drawable.tz_brightness_bar;
    private int thumbResId = R.drawable.tz_color_cursor;

    private int barResId2 = R.drawable.tz_brightness_bar_2;
    private int thumbResId2 = R.drawable.tz_color_cursor_2;
    /** The theme's bitmaps, fitted again to each new size. */
    private int themeBarResId = barResId, themeThumbResId = thumbResId;

    private boolean touching = false;

    /**
     * pixelsPerStep is the track length in pixels divided by maxProgress. thumbY is the top edge
     * of the thumb bitmap.
     */
    private float pixelsPerStep, thumbY;
    private float minY, maxY;
    /**
     * The thumb's radius: the thumb bitmap is scaled to a square with sides of twice this value.
     */
    private int thumbSize;

    public StartWarBrightnessBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    public StartWarBrightnessBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public StartWarBrightnessBar(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    /**
     * The ids are recorded before the size check, so a theme chosen before layout is still the one
     * onSizeChanged loads. The bar keeps its aspect ratio, while the thumb is stretched to a
     * square whatever its own shape.
     */
    private void loadBitmaps(int barId, int thumbId) {
        themeBarResId = barId;
        themeThumbResId = thumbId;
        // Before layout there is no size to fit the bar to; onSizeChanged loads it then.
        if (getWidth() == 0 || getHeight() == 0)
            return;
        Bitmap originBar, originCircle;
        originBar = BitmapFactory.decodeResource(getResources(), barId);
        originCircle = BitmapFactory.decodeResource(getResources(), thumbId);

        int originWidth = originBar.getWidth();
        int originHeight = originBar.getHeight();

        float targetWidth = getWidth();
        float targetHeight = getHeight();

        float[] newSize = fitSize(originBar, (int)targetWidth, (int)targetHeight);
        targetWidth = newSize[0];
        targetHeight = newSize[1];

        float barScaleW =  (targetWidth/(float)originWidth);
        float barScaleH = (targetHeight/(float)originHeight);

        Matrix barMatrix = new Matrix();
        barMatrix.postScale(barScaleW, barScaleH);

        barBitmap = Bitmap.createBitmap(originBar, 0, 0, originWidth, originHeight, barMatrix, true);
        // 四分之一范围
        thumbSize = barBitmap.getWidth()*25/100;
        originWidth = originCircle.getWidth();
        originHeight = originCircle.getHeight();
        float circleScaleW = thumbSize * 2 / (float) originWidth;
        float circleScaleH = thumbSize * 2 / (float) originHeight;
        Matrix circleMatrix = new Matrix();
        circleMatrix.postScale(circleScaleW, circleScaleH);

        thumbBitmap = Bitmap.createBitmap(originCircle, 0, 0, originWidth, originHeight, circleMatrix, true);
    }

    /**
     * Shrinks the target along the looser side so the bitmap's aspect ratio is kept. For example,
     * a 100x400 bitmap in a 200x400 view gives ratios 0.5 and 1.0, so the width becomes
     * 100*400/400 = 100 and the result is 100x400.
     */
    private float[] fitSize(Bitmap bitmap, int targetWidth, int targetHeight) {
        float originWidth = bitmap.getWidth();
        float originHeight = bitmap.getHeight();
        float width = targetWidth;
        float height = targetHeight;
        float widthRatio = originWidth/width;
        float heightRatio = originHeight/height;
        if(widthRatio <= heightRatio) {
            width = originWidth * height / originHeight;
        }else {
            height = originHeight * width / originWidth;
        }
        return new float[] {width, height};
    }


    /**
     * Only themes 1 and 2 are accepted; any other value is ignored. Only the bitmaps change: minY,
     * maxY and pixelsPerStep keep the values from the last onSizeChanged.
     */
    public void setStyle(int theme) {
        int barId = -1, circleId = -1;
        if(theme == 1) {
            barId = barResId;
            circleId = thumbResId;
        }else if(theme == 2) {
            barId = barResId2;
            circleId = thumbResId2;
        }else
            return;

        loadBitmaps(barId, circleId);
        invalidate();
    }

    public int getCurrentProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(barBitmap != null) {
            int barWidth = barBitmap.getWidth();
            canvas.drawBitmap(barBitmap, barX, barY, paint);
            if(thumbBitmap != null)
                canvas.drawBitmap(thumbBitmap, barX + barWidth - thumbSize * 2 + barWidth*15/400, thumbY, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadBitmaps(themeBarResId, themeThumbResId);

        // 减去头部和尾部的透明部分
        float height = barBitmap.getHeight() - thumbSize - barBitmap.getHeight() * 5 / 300f - thumbSize;

        pixelsPerStep = height / maxProgress;
        barX = (getWidth() - barBitmap.getWidth())/2f;
        barY = (getHeight() - barBitmap.getHeight())/2f;

        float circleStartY = (getHeight() - barBitmap.getHeight())/2f;
        // 上下各留出游标的半径
        minY = circleStartY + thumbSize;
        // circleStartY equals barY, so maxY - minY equals the track height above. In a 400 px view
        // with a 300 px bar, barY is 50, minY is 70 and maxY is 400 - 50 - 20 - 5 = 325, which
        // spans 255 px.
        maxY = getHeight() - circleStartY - thumbSize - barBitmap.getHeight() * 5 / 300f;

        // Re-places the thumb for the new geometry at the current value without notifying the
        // listener.
        setProgress(progress);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
               touching = true;
               break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
        }
        float y = event.getY();
        // An event at the same Y as the previous one is consumed but changes nothing, so the
        // listener is not called again.
        if(y != lastTouchY) {
            lastTouchY = y;
        }else
            return true;

        // Screen Y grows downward: a point below maxY clamps to 0 and a point above minY clamps to
        // 100. In between, the value is truncated; with maxY 325 and 2.55 px per step, y = 197.5
        // gives 127.5 / 2.55 = 50.
        if(y > maxY) {
            y = maxY;
            progress = 0;
        } else if(y < minY) {
            y = minY;
            progress = (int) maxProgress;
        }else {
            // 在maxY和y之间的一段都需要显示当前progress
            progress = (int) ((maxY - y) / pixelsPerStep);
            if (progress > maxProgress)
                progress = (int) maxProgress;
            if (progress < 0)
                progress = 0;
        }

        // Subtracting the radius centres the thumb on the finger.
        thumbY = y - thumbSize;

        invalidate();

        // Fires for every accepted event, including ACTION_UP, so listeners can be called
        // repeatedly with the same value.
        if(progressListener != null) progressListener.onProgressChanged(progress);

        return true;
    }

    public void setOnProgressChangeListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Values outside 0..100 are ignored. The thumb is placed by the inverse of the touch mapping:
     * 100 puts its top at maxY - 255 - 20 = 50, which is minY minus the radius. Resetting
     * lastTouchY lets the next touch take effect even if it lands at the old Y.
     */
    public void setProgress(int progress) {
        if (progress > maxProgress)
            return;
        if (progress < 0)
            return;

        this.progress = progress;
        lastTouchY = -1;
        float y = pixelsPerStep * this.progress;
        thumbY = maxY - y - thumbSize;

        invalidate();
    }

    public interface ProgressListener {
        void onProgressChanged(int progress);
    }
}
