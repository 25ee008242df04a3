/*
 * A TextView whose setRgb writes the three numbers as text; setRgb(255, 128, 0) shows R:255  G:128
 * B:0.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a colour's red, green and blue values.
 */
public class RGBView extends TextView {

    public RGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRgb(int red, int green, int blue) {
        setText("R:" + red + "  G:" + green + "  B:" + blue);
    }
}
