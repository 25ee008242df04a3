/*
 * A vertical hue slider: a bar image and a round cursor are scaled to fit the view, and the
 * cursor's height stands for a hue from 0 at the bottom to 359 at the top. onSizeChanged scales
 * both bitmaps through loadBitmaps and fitSize, then works out the track limits minY and maxY and
 * how many pixels one hue step takes. onTouch and setProgress both use these values to convert
 * between a y position and progress. A touch moves the cursor and reports a fully saturated,
 * full-value HSV color to the listener, while setProgress and setColor only move the cursor.
 * setTheme picks one of two bitmap pairs.
 */
package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.Westwingx.LEDBluetoothFlux.R;

public class StartWarColorBar extends View implements View.OnTouchListener {

    public interface OnColorChangeListener {
        public void onColorChanged(int color);
    }

    private Paint paint = new Paint();
    private Bitmap barBitmap = null;
    private Bitmap cursorBitmap = null;

    private float cursorOffset;
    /**
     * Highest hue: progress runs from 0 to 359 and starts at the top of the track.
     */
    private float maxProgress = 359;
    private int progress = (int) maxProgress;
    /**
     * The y of the last handled touch; an event with the same y is skipped, and setProgress resets
     * this to -1.
     */
    private float lastTouchY = -1;
    private float stepPerHue;
    /**
     * The top edge where the cursor bitmap is drawn; the cursor's centre sits cursorOffset below
     * it.
     */
    private float cursorY;
    private float barX;
    private float barY;
    /**
     * minY and maxY bound the cursor centre: minY is hue 359 and maxY is hue 0.
     */
    private float minY;
    private float maxY;
    private int barRes = R.drawable.tz_color_bar;
    private int cursorRes = R.drawable.tz_color_cursor;
    private int barRes2 = R.drawable.tz_color_bar_2;
    private int cursorRes2 = R.drawable.tz_color_cursor_2;
    /** The theme's bitmaps, fitted again to each new size. */
    private int themeBarRes = barRes, themeCursorRes = cursorRes;
    private OnColorChangeListener colorChangeListener;
    private boolean touching = false;

    public StartWarColorBar(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public StartWarColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public StartWarColorBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    /**
     * Loads only once the view has a size, because the bar is fitted to getWidth() and
     * getHeight(); before that onSizeChanged loads the theme's bitmaps. It also resets
     * cursorOffset, which the layout fields in onSizeChanged depend on.
     */
    private void loadBitmaps(int barRes, int cursorRes) {
        themeBarRes = barRes;
        themeCursorRes = cursorRes;
        if (getWidth() == 0 || getHeight() == 0)
            return;
        Bitmap tempBar = BitmapFactory.decodeResource(getResources(), barRes);
        Bitmap tempCursor = BitmapFactory.decodeResource(getResources(), cursorRes);

        // scale bar
        int rawBarWidth = tempBar.getWidth();
        int rawBarHeight = tempBar.getHeight();
        float[] barDstSize = fitSize(tempBar, getWidth(), getHeight());
        float barDstWidth = barDstSize[0];
        float barDstHeight = barDstSize[1];
        Matrix barMatrix = new Matrix();
        barMatrix.postScale(barDstWidth / rawBarWidth, barDstHeight / rawBarHeight);
        barBitmap = Bitmap.createBitmap(tempBar, 0, 0, rawBarWidth, rawBarHeight, barMatrix, true);
        // This is a quarter of the scaled bar width. The cursor is scaled to a square twice this
        // size, and the same value pads both track ends so the cursor stays on the bar. With a bar
        // 100 px wide, cursorOffset is 25 and the cursor is 50 by 50.
        cursorOffset = barBitmap.getWidth() * 25 / 100;

        // scale cursor
        int rawCursorWidth = tempCursor.getWidth();
        int rawCursorHeight = tempCursor.getHeight();
        float cursorDstWidth = cursorOffset * 2;
        float cursorDstHeight = cursorOffset * 2;
        Matrix cursorMatrix = new Matrix();
        cursorMatrix.postScale(cursorDstWidth / rawCursorWidth, cursorDstHeight / rawCursorHeight);
        cursorBitmap = Bitmap.createBitmap(tempCursor, 0, 0, rawCursorWidth, rawCursorHeight, cursorMatrix, true);
    }

    /**
     * Scales src to fit inside dstWidth by dstHeight while keeping its aspect ratio, pinning the
     * side with the larger source-to-target ratio. For a 50 by 300 source in 200 by 600, the
     * ratios are 0.25 and 0.5, so the height becomes 600 and the width 100.
     */
    private float[] fitSize(Bitmap src, int dstWidth, int dstHeight) {
        float srcWidth = src.getWidth();
        float srcHeight = src.getHeight();
        float widthRatio = srcWidth / dstWidth;
        float heightRatio = srcHeight / dstHeight;
        float fitWidth;
        float fitHeight;
        if (widthRatio > heightRatio) {
            fitWidth = dstWidth;
            fitHeight = srcHeight * fitWidth / srcWidth;
        } else {
            fitHeight = dstHeight;
            fitWidth = srcWidth * fitHeight / srcHeight;
        }
        return new float[]{fitWidth, fitHeight};
    }

    /**
     * Only themes 1 and 2 are accepted; any other value leaves the bitmaps and the display
     * unchanged. Before the view has a size, this only records the resources.
     */
    public void setTheme(int theme) {
        switch (theme) {
            case 1:
                loadBitmaps(barRes, cursorRes);
                break;
            case 2:
                loadBitmaps(barRes2, cursorRes2);
                break;
            default:
                return;
        }
        invalidate();
    }

    /**
     * The hue is progress, with saturation and value both 1, so progress 120 gives pure green.
     */
    public int getCurrentColor() {
        float hsv[] = new float[]{progress, 1, 1};
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (barBitmap != null) {
            int barWidth = barBitmap.getWidth();
            // draw bar
            canvas.drawBitmap(barBitmap, barX, barY, paint);

            // draw cursor
            if (cursorBitmap != null) {
                // The cursor's left edge starts 5% of the bar width to the left of the bar.
                canvas.drawBitmap(cursorBitmap, barX - barWidth * 0.05f, cursorY, paint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-fits the bitmaps to the new size; the layout lines below read barBitmap, so it has to
        // be loaded here first.
        loadBitmaps(themeBarRes, themeCursorRes);
        float validHeight = barBitmap.getHeight() - cursorOffset - barBitmap.getHeight() * 5 / 300.0f - cursorOffset;
        stepPerHue = validHeight / maxProgress;

        barX = (getWidth() - barBitmap.getWidth()) / 2.0f;
        barY = (getHeight() - barBitmap.getHeight()) / 2.0f;
        float dY = (getHeight() - barBitmap.getHeight()) / 2.0f;
        // Each end of the track is inset by cursorOffset plus 2/300 of the bar height. For a bar
        // 600 px tall with cursorOffset 25, each inset is 29, the usable height is 542, and
        // stepPerHue is 542 / 359, about 1.51 px per hue.
        float paddingTop = cursorOffset + barBitmap.getHeight() * 2 / 300.0f;
        float paddingBottom = cursorOffset + barBitmap.getHeight() * 2 / 300.0f;
        minY = paddingTop + dY;
        maxY = getHeight() - paddingBottom - dY;
        validHeight = barBitmap.getHeight() - paddingTop - paddingBottom;
        stepPerHue = validHeight / maxProgress;
        // Places the cursor for the current hue within the new layout.
        setProgress(progress);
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
            default:
                break;
        }
        float y = event.getY();
        // Repeated events at the same y, such as a press held still, are not applied or reported
        // again.
        if (y == lastTouchY)
            return true;
        lastTouchY = y;

        // A touch below the track clamps to hue 0 and one above it to 359. In between, the hue is
        // the distance up from maxY divided by stepPerHue, so with a step of 1.51 a touch 151 px
        // above maxY gives 100.
        if (y > maxY) {
            y = maxY;
            progress = 0;
        } else if (y < minY) {
            y = minY;
            progress = (int) maxProgress;
        } else {
            progress = (int) ((maxY - y) / stepPerHue);
            if (progress > maxProgress)
                progress = (int) maxProgress;
            if (progress < 0)
                progress = 0;
        }
        Log.e("colorBar", "progress = " + progress);
        // Centres the cursor on the touch, or on the clamped end of the track.
        cursorY = y - cursorOffset;
        invalidate();
        // Only touches notify the listener; setProgress and setColor do not.
        if (colorChangeListener != null) {
            float hsb[] = {0, 1, 1};
            hsb[0] = progress;
            colorChangeListener.onColorChanged(Color.HSVToColor(hsb));
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * colorToHSV gives a hue in [0, 360), which is truncated here, so 200.7 becomes 200.
     */
    public void setColor(int color) {
        float[] hsb = new float[3];
        Color.colorToHSV(color, hsb);
        setProgress((int) hsb[0]);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        colorChangeListener = listener;
    }

    /**
     * Values outside 0 to 359 are ignored without any change. The cursor top is maxY minus
     * stepPerHue times progress minus cursorOffset, so progress 0 puts the cursor's centre on
     * maxY. Before the first layout, stepPerHue and maxY are still 0, and onSizeChanged places the
     * cursor later.
     */
    public void setProgress(int progress) {
        if (progress > maxProgress)
            return;
        if (progress < 0)
            return;
        this.progress = progress;
        // The cursor moved away from the last touch, so a touch there counts again.
        lastTouchY = -1;
        float offset = stepPerHue * progress;
        cursorY = maxY - offset - cursorOffset;
        invalidate();
    }
}
