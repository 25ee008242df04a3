package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;

/**
 * The warm white tab: one level 0..100 % for the warm (or only) white channel.
 */
public class WarmTab extends BaseFragment {

    private TextView tvValue;
    private SeekBar seekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_warm_tab, container, false);
        tvValue = (TextView) view.findViewById(R.id.fragment_warm_tab_tvValue);
        seekBar = (SeekBar) view.findViewById(R.id.fragment_warm_tab_seekBar);
        // Shows the starting progress, because the listener is not set yet and will not report it.
        tvValue.setText(String.valueOf(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvValue.setText(String.valueOf(progress));
                // Only user moves are sent, so setLevel updates the bar and text without sending
                // anything back to the device.
                if (fromUser) {
                    // Percent to 0..255 with integer division: 50 gives 12750 / 100 = 127, and 100
                    // gives 255.
                    sendToDevices(buildLevel(progress * 255 / 100));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return view;
    }

    /** Sets the bar from the bulb's level (0..255) as the tab's own send gives it; sends nothing. */
    public void setLevel(int level) {
        // Rounding makes the round trip hold: 127 gives 49.8, which rounds to 50, where truncation
        // would give 49. setProgress still calls onProgressChanged, which updates the text.
        seekBar.setProgress(Math.round(level * 100 / 255f));
    }

    // The frame for the device type (level 0..255), as the scene tab sends a brightness;
    // two-channel white devices get the level on the warm channel.
    protected byte[] buildLevel(int level) {
        int deviceType = getDeviceType();
        // These types take a two-channel brightness frame; the level goes on the first channel and
        // the second gets 0.
        if (deviceType == 2 || deviceType == 18 || deviceType == 34 || deviceType == 50 || deviceType == 66) {
            return CommandBuilder.brightnessTwoChannel(level, 0);
        } else if (deviceType == 68) {
            return CommandBuilder.buildRgbwCommand(0, 0, 0, level, (byte) 15);
        } else if (deviceType == 84) {
            return CommandBuilder.rgbwForType84(0, 0, 0, level);
        }
        // Every other type gets a plain brightness frame.
        return CommandBuilder.brightness(level);
    }
}
