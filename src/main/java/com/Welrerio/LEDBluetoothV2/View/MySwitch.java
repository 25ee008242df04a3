/*
 * Adds nothing to SwitchCompat; its two constructors let it be created in code or inflated from a
 * layout.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The on/off switch of the timer screens.
 */
public class MySwitch extends SwitchCompat {

    public MySwitch(Context context) {
        super(context);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
