package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * DIY slot button: a tinted colour bitmap, a border bitmap drawn over it, and the slot's
 * brightness or "DIY" written in the centre.
 */
public class StartWarBorderColorView extends View{
    // 星球大战, DIY按钮
    private int borderResId = R.drawable.tz_btn_diy_border;
    private int colorResId = R.drawable.tz_btn_diy_color;

    private int colorResId2 = R.drawable.tz_btn_diy_color_2;
    private int borderResId2 = R.drawable.tz_btn_diy_border_2;

    private Bitmap colorBitmap = null;
    private Bitmap borderBitmap = null;

    private Paint colorPaint = new Paint();
    private Paint borderPaint = new Paint();

    private Paint textPaint;

    private int color = Color.WHITE;
    private PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    /**
     * -1 means an empty slot. setColorAndBrightness stores only 1..100, while setBrightness also
     * accepts 0.
     */
    private int brightness = -1;

    private float offsetX, offsetY;

    private boolean isDefaultStyle = true;

    public StartWarBorderColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    public StartWarBorderColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public StartWarBorderColorView(Context context) {
        super(context);
        initPaint(context);
    }

    /**
     * Typeface.createFromAsset throws when the font asset is missing, so construction fails.
     */
    private void initPaint(Context context) {
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/ncc1701a.ttf");
        textPaint.setTypeface(font);
    }

    /**
     * Fits inside the target while keeping the aspect ratio. For example, 200x400 into 100x100: 2
     * <= 4, so width = 200*100/400 = 50 and the result is 50x100. Integer division truncates.
     */
    private int[] fitSize(Bitmap bitmap, int targetWidth, int targetHeight) {
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        if((float)originWidth/targetWidth <= (float)originHeight/ targetHeight) {
            targetWidth = originWidth * targetHeight / originHeight;
        }else {
            targetHeight = originHeight * targetWidth / originWidth;
        }
        return new int[] {targetWidth, targetHeight};
    }

    /**
     * Scale factors come from the view size, so before layout nothing is loaded and onSizeChanged
     * loads the style's bitmaps. The border drawable is cropped to the colour drawable's size and
     * must be at least that large.
     */
    private void loadBitmaps(int colorId, int borderId) {
        if (getWidth() == 0 || getHeight() == 0)
            return;
        Bitmap originColor, originBorder;
        originColor = BitmapFactory.decodeResource(getResources(), colorId);
        originBorder = BitmapFactory.decodeResource(getResources(), borderId);

        int originWidth = originColor.getWidth();
        int originHeight = originColor.getHeight();

        int targetWidth = getWidth();
        int targetHeight = getHeight();

        int[] fitSize = fitSize(originColor, targetWidth, targetHeight);
        targetWidth = fitSize[0];
        targetHeight = fitSize[1];

        float scaleW = (targetWidth/(float)originWidth);
        float scaleH = (targetHeight/(float)originHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW, scaleH);

        borderBitmap = Bitmap.createBitmap(originBorder, 0, 0, originWidth, originHeight, matrix, true);
        colorBitmap = Bitmap.createBitmap(originColor, 0, 0, originWidth, originHeight, matrix, true);

        // Text size is 1/8 of the scaled width; for example, 160px gives 20px.
        textPaint.setTextSize(targetWidth * 0.125f);
    }

    /**
     * Only themes 1 and 2 are handled; other values leave the style unchanged.
     */
    public void setStyle(int theme) {
        int borderId = -1, colorId = -1;
        if(theme == 1) {
            isDefaultStyle = true;
            borderId = borderResId;
            colorId = colorResId;
        }else if(theme == 2) {
            isDefaultStyle = false;
            borderId = borderResId2;
            colorId = colorResId2;
        }else
            return;

        loadBitmaps(colorId, borderId);
        invalidate();
    }

    /**
     *
     * @param color color to show; reset to white when brightness is out of range
     * @param brightness 1..100, otherwise stored as -1
     */
    public void setColorAndBrightness(int color, int brightness) {
        // 当亮度为-1时, 色环全为白色
        if(brightness > 100 || brightness <= 0) {
            // Zero counts as empty here, so a slot saved at brightness 0 reads back as -1 and
            // white.
            this.brightness = -1;
            color = Color.WHITE;
        }else
            this.brightness = brightness;

        this.color = color;
        colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        invalidate();
    }

    public int getBrightness() {
        return brightness;
    }

    public int getCurrentColor() {
        return color;
    }

    /**
     * The colour bitmap is tinted with the slot colour; SRC_ATOP keeps the bitmap's alpha shape. The
     * border bitmap is drawn over it untinted. In theme 1 the text is black on a white slot and
     * white otherwise; in theme 2 it takes the slot colour.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(colorBitmap != null) {
            colorPaint.setColorFilter(colorFilter);
            canvas.drawBitmap(colorBitmap, offsetX, offsetY, colorPaint);
        }
        if (borderBitmap != null)
            canvas.drawBitmap(borderBitmap, offsetX, offsetY, borderPaint);

        String text;
        // 亮度无效时显示DIY
        if(brightness < 0 || brightness > 100)
            text = "DIY";
        else
            text = brightness + "%";
        if(isDefaultStyle) {
            textPaint.setColor(color == Color.WHITE ? Color.BLACK : Color.WHITE);
        }else {
            textPaint.setColor(color);
        }
        // getHeight()/2 is integer division before the 1.05 factor. For example, height 101 gives
        // 50*1.05 = 52.5 for the baseline.
        canvas.drawText(text, getWidth()/2, getHeight()/2* 1.05f, textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmaps are rebuilt on every size change because they are scaled to the view, in the
        // style last set.
        loadBitmaps(isDefaultStyle ? colorResId : colorResId2, isDefaultStyle ? borderResId : borderResId2);
        offsetX = offsetY = (getWidth() - colorBitmap.getWidth())/2f;
    }

    /**
     * Brightness is kept; only the tint and the text colour change.
     */
    public void setColor(int color) {
        this.color = color;
        colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        invalidate();
    }

    /**
     *
     * @param brightness 0..100, other values are ignored
     */
    public void setBrightness(int brightness) {
        // Unlike setColorAndBrightness, this accepts 0; the colour is left as is.
        if(brightness > 100 || brightness < 0)
            return;
        this.brightness = brightness;
        invalidate();
    }
}
