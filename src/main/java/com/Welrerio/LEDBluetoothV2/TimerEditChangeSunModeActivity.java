package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;

/**
 * Editor of a sun-mode timer: "SunMode" 0 is a sunrise (the light comes on slowly, in the chosen
 * mode) and 1 a sunset (the light goes off slowly), over the chosen minutes. Time, repeat days
 * and mode are edited, and the list saved, as in the normal editor.
 */
public class TimerEditChangeSunModeActivity extends TimerEditActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent may finish inside its own onCreate, so stop before changing any views.
        if (isFinishing()) {
            return;
        }
        int sunMode = getIntent().getIntExtra("SunMode", 0);
        // Any SunMode other than 0 is taken as a sunset.
        editItem.timerMode = sunMode == 0 ? TimerDetailItem.SUNRISE : TimerDetailItem.SUNSET;
        if (isNewItem) {
            // A new timer starts at 30 minutes. An edited timer keeps its stored duration.
            editItem.sunDuration = 30;
        }
        titleText.setText(sunMode == 0 ? R.string.TIMER_SUN_Title_Sunrise : R.string.TIMER_SUN_Title_Sunset);
        // The switch is hidden but still set: on for a sunrise and off for a sunset, so the saved
        // timer's power follows the sun mode.
        powerSwitch.setChecked(sunMode == 0);
        powerSwitch.setVisibility(View.GONE);

        final TextView durationText = new TextView(this);
        durationText.setPadding(24, 24, 24, 0);
        durationText.setText(getString(R.string.TIMER_SUN_Duration, editItem.sunDuration));
        SeekBar durationBar = new SeekBar(this);
        // The slider covers 0 to 255 minutes, and its progress is stored as it is.
        durationBar.setMax(255);
        durationBar.setProgress(editItem.sunDuration);
        durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                editItem.sunDuration = progress;
                durationText.setText(getString(R.string.TIMER_SUN_Duration, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        rootLayout.addView(durationText);
        rootLayout.addView(durationBar);
    }
}
