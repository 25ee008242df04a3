/*
 * Shows the shared timer mode popup with its White button visible and turns OK or White into a
 * six-level onModeSelected call. OK sends 0x41 with the red, green, blue and warm seek bars and a
 * cool level of 0. White sends 0x42 with zero colour levels and the warm and cool bars.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.view.View;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * Popup to pick the light of a sound-bulb timer: OK gives a colour with warm white (0x41),
 * White gives the warm and cool white levels alone (0x42).
 */
public abstract class RgbwModeDialog extends TimerModePopup {

    public RgbwModeDialog(Context context, int deviceType) {
        super(context);
        view.findViewById(R.id.dialog_timer_mode_btnWhite).setVisibility(View.VISIBLE);

        view.findViewById(R.id.dialog_timer_mode_btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The cool white bar is not read here; its level goes out as 0.
                onModeSelected((byte) 0x41, level(R.id.dialog_timer_mode_sbRed), level(R.id.dialog_timer_mode_sbGreen),
                        level(R.id.dialog_timer_mode_sbBlue), level(R.id.dialog_timer_mode_sbWarm), (byte) 0);
            }
        });
        view.findViewById(R.id.dialog_timer_mode_btnWhite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Red, green and blue go out as 0, so only the two white channels carry levels.
                onModeSelected((byte) 0x42, (byte) 0, (byte) 0, (byte) 0,
                        level(R.id.dialog_timer_mode_sbWarm), level(R.id.dialog_timer_mode_sbCool));
            }
        });
    }

    public abstract void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite, byte coolWhite);
}
