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
 * The cool white tab: one level 0..100 % for the cool (or only) white channel.
 */
public class CoolWhiteTab extends BaseFragment {

    private TextView tvValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cool_white_tab, container, false);
        tvValue = (TextView) view.findViewById(R.id.fragment_cool_white_tab_tvValue);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.fragment_cool_white_tab_seekBar);
        tvValue.setText(String.valueOf(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvValue.setText(String.valueOf(progress));
                if (fromUser) {
                    sendToDevices(buildCool(progress * 255 / 100));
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

    // Level 0..255. Two-channel white devices get it on the cool channel; single-channel dimmers
    // on their one white channel.
    private byte[] buildCool(int level) {
        int deviceType = getDeviceType();
        if (deviceType == 2 || deviceType == 18 || deviceType == 34 || deviceType == 50 || deviceType == 66) {
            return CommandBuilder.brightnessTwoChannel(0, level);
        }
        return CommandBuilder.brightness(level);
    }
}
