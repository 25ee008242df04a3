package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.view.View;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * Editor of a sound bulb's FM radio timer (invokeWay 1): its time, repeat days and whether it
 * turns the radio on or off. It has no light mode; saving sends the speaker timer list.
 */
public class TimerEditActivityFM extends TimerEditActivityPhilips {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent may finish inside its own onCreate. Returning here keeps the FM views from
        // being changed on a closing screen.
        if (isFinishing()) {
            return;
        }
        tvTitle.setText(R.string.TIMER_FM);
        // An FM timer has no light mode, so the mode row is hidden.
        findViewById(R.id.activity_timer_edit_ll_ModeChange).setVisibility(View.GONE);
    }
}
