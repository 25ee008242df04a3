/*
 * Shows the theme's logo with the red, green and blue components of a color written on it as
 * decimal numbers in a font loaded from the app's assets. Each constructor calls init, which loads
 * the logo, sets up the text paint and renders white. setTheme swaps the logo and redraws the last
 * color. setColorNumber rebuilds the shown bitmap from the untouched logo each time, so earlier
 * numbers are not carried over.
 */
package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.Westwingx.LEDBluetoothFlux.R;

public class StartWarRGBView extends AppCompatImageView {

    private Paint paint = new Paint();
    private Bitmap logoBitmap;
    private int colorNumber = Color.WHITE;
    private int logoRes = R.drawable.tz_rgb_logo;
    private int logoRes2 = R.drawable.tz_rgb_logo_2;

    public StartWarRGBView(Context context) {
        super(context);
        init();
    }

    public StartWarRGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartWarRGBView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Rounds half up: at density 1.5, 21 dp is 31.5 + 0.5 = 32 px.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private void init() {
        logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), logoRes);
        paint.setTextSize(dpToPx(21));
        // Centre alignment makes each drawText x coordinate below the middle of its number.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/ncc1701a.ttf");
        paint.setTypeface(typeface);
        setColorNumber(Color.WHITE);
    }

    /**
     * Themes other than 1 and 2 are ignored.
     */
    public void setTheme(int theme) {
        switch (theme) {
            case 1:
                logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), logoRes);
                break;
            case 2:
                logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), logoRes2);
                break;
            default:
                return;
        }
        setColorNumber(colorNumber);
    }

    public void setColorNumber(int number) {
        colorNumber = number;
        int red = Color.red(number);
        int green = Color.green(number);
        int blue = Color.blue(number);

        String red_s = red + "";
        String green_s = green + "";
        String blue_s = blue + "";

        // Text is drawn on a mutable ARGB_8888 copy, so logoBitmap itself gets no text and can be
        // reused; Color.WHITE writes 255 in all three places.
        Bitmap bitmap = logoBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(blue_s, dpToPx(26), dpToPx(42), paint);
        canvas.drawText(green_s, dpToPx(238), dpToPx(38), paint);
        canvas.drawText(red_s, dpToPx(135), dpToPx(200), paint);
        canvas.save();
        setImageBitmap(bitmap);
    }
}
