/*
 * Drives two seek bars, temperature and brightness, whose labels follow every change; only moves
 * made by the user send a frame. sendCct turns both values into warm and cool levels and builds
 * either a five-channel frame or a two-channel brightness frame, depending on the device type.
 * setLevels maps levels read from a bulb back onto the bars.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;

/**
 * The colour temperature tab: a temperature 0 (warm) .. 100 (cool) and a brightness 0..100, sent
 * as the warm and cool white levels.
 */
public class CctTab extends BaseFragment {

    private SeekBar sbCct;
    private SeekBar sbBrightness;
    private TextView tvCct;
    private TextView tvBrightness;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cct_tab, container, false);
        sbCct = (SeekBar) view.findViewById(R.id.fragment_cct_tab_seekBarCct);
        sbBrightness = (SeekBar) view.findViewById(R.id.fragment_cct_tab_seekBarBrightness);
        tvCct = (TextView) view.findViewById(R.id.fragment_cct_tab_tvCct);
        tvBrightness = (TextView) view.findViewById(R.id.fragment_cct_tab_tvBrightness);
        // Labels start from the bars' layout values, before any listener is set.
        tvCct.setText(String.valueOf(sbCct.getProgress()));
        tvBrightness.setText(String.valueOf(sbBrightness.getProgress()));

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One listener serves both bars, so both labels are refreshed whichever bar moved.
                tvCct.setText(String.valueOf(sbCct.getProgress()));
                tvBrightness.setText(String.valueOf(sbBrightness.getProgress()));
                // setLevels also moves the bars, but then fromUser is false, so levels read from a
                // bulb are never sent back.
                if (fromUser) {
                    sendCct(sbCct.getProgress(), sbBrightness.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sbCct.setOnSeekBarChangeListener(listener);
        sbBrightness.setOnSeekBarChangeListener(listener);
        return view;
    }

    /** Sets the bars from the bulb's warm and cool levels (0..255) as sendCct gives them; sends nothing. */
    public void setLevels(int warm, int cool) {
        if (warm + cool > 0) {
            // Inverse of sendCct: warm 178 and cool 76 give 76*100/254 ≈ 29.9, rounded to 30, and
            // brightness 254*100/255 ≈ 99.6, rounded to 100. With both at 0 the temperature bar
            // keeps its place and no division by zero happens.
            sbCct.setProgress(Math.round(cool * 100f / (warm + cool)));
        }
        sbBrightness.setProgress(Math.round((warm + cool) * 100 / 255f));
    }

    // The brightness is split between the channels, each level 0..255: temperature 30 at
    // brightness 100 gives warm 178 and cool 76.
    private void sendCct(int cct, int brightness) {
        int warm = brightness * (100 - cct) * 255 / 10000;
        int cool = brightness * cct * 255 / 10000;
        byte[] data;
        // Device types 245 and 247 get the five-channel frame with red, green and blue at 0.
        if (getDeviceType() == 245 || getDeviceType() == 247) {
            data = CommHelper.buildRgbwwCommand(0, 0, 0, warm, cool, (byte) 0x0F);
        } else {
            data = CommandBuilder.brightnessTwoChannel(warm, cool);
        }
        sendToDevices(data);
    }
}
