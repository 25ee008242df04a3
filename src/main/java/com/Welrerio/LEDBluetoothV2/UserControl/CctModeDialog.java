package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * Popup to pick the white levels of a CCT timer (0x41): warm white goes in the red byte and cool
 * white in the green byte. Type 65 has one level, its brightness, in the red byte.
 */
public abstract class CctModeDialog extends TimerModePopup {

    public CctModeDialog(Context context, int deviceType, float warmWhite, float coolWhite) {
        super(context);
        // The red, green and blue rows are hidden, so only the warm and cool rows remain.
        view.findViewById(R.id.dialog_timer_mode_rowRed).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_timer_mode_rowGreen).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_timer_mode_rowBlue).setVisibility(View.GONE);
        // Type 65 has one level: its cool row is hidden and the warm row is relabelled as
        // brightness.
        if (deviceType == 65) {
            view.findViewById(R.id.dialog_timer_mode_rowCool).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.dialog_timer_mode_tvWarm)).setText(R.string.txt_brightness);
        }
        final SeekBar sbWarm = (SeekBar) view.findViewById(R.id.dialog_timer_mode_sbWarm);
        final SeekBar sbCool = (SeekBar) view.findViewById(R.id.dialog_timer_mode_sbCool);
        // Levels from 0 to 1 become slider steps from 0 to 255. For example, 0.5 rounds to 128.
        sbWarm.setProgress(Math.round(warmWhite * 255));
        sbCool.setProgress(Math.round(coolWhite * 255));

        view.findViewById(R.id.dialog_timer_mode_btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The byte cast keeps the low eight bits, so a level above 127 becomes negative.
                // For example, 200 becomes -56 with the same bit pattern.
                onModeSelected((byte) 0x41, (byte) sbWarm.getProgress(), (byte) sbCool.getProgress(), (byte) 0, (byte) 0);
            }
        });
    }

    public abstract void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite);
}
