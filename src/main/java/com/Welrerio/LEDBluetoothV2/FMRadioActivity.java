/*
 * Holds the frequency as an int in tenths of a MHz and maps it onto a seek bar whose progress runs
 * from 0 to 205. Dragging only updates the label, and the command goes out when the drag ends. The
 * arrow buttons move by one tenth and send at once. Each send also writes the new frequency into
 * the state passed in and sets that state as the activity result.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;

import smb.android.controls.SMBActivityBase;

/**
 * The sound bulb's FM radio: picks the frequency (87.5 .. 108.0 MHz in 0.1 MHz steps) and sends it.
 * The state it was given comes back, with the new frequency, under "DeviceUniIDs" with result 1.
 */
public class FMRadioActivity extends SMBActivityBase {

    /**
     * The limits are in tenths of a MHz: 875 is 87.5 MHz and 1080 is 108.0 MHz.
     */
    private static final int MIN_FREQUENCY = 875;
    private static final int MAX_FREQUENCY = 1080;

    String[] deviceUniIds;
    RGBCWSpeakerBulbStateInfo stateInfo;
    /**
     * This default is used when no state is given or its frequency is out of range.
     */
    int frequency = MIN_FREQUENCY;
    TextView tvFrequency;
    SeekBar seekBarFrequency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fm_radio);

        deviceUniIds = getIntent().getStringArrayExtra("DeviceUniIDs");
        stateInfo = (RGBCWSpeakerBulbStateInfo) getIntent().getSerializableExtra("DevStateInfo");
        if (stateInfo != null && stateInfo.getFmFrequency() >= MIN_FREQUENCY
                && stateInfo.getFmFrequency() <= MAX_FREQUENCY) {
            frequency = stateInfo.getFmFrequency();
        }

        tvFrequency = (TextView) findViewById(R.id.activity_fm_radio_tvFrequency);
        seekBarFrequency = (SeekBar) findViewById(R.id.activity_fm_radio_seekBarFrequency);
        // A max of 205 gives 206 positions, one for each 0.1 MHz step from 87.5 to 108.0.
        seekBarFrequency.setMax(MAX_FREQUENCY - MIN_FREQUENCY);
        seekBarFrequency.setProgress(frequency - MIN_FREQUENCY);
        showFrequency();
        seekBarFrequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs when the progress is set in code, so the label and the field
                // follow stepFrequency too.
                frequency = MIN_FREQUENCY + progress;
                showFrequency();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The frequency is sent once, when the drag ends, rather than on every progress
                // change.
                sendFrequency();
            }
        });

        findViewById(R.id.activity_fm_radio_btnDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepFrequency(-1);
            }
        });
        findViewById(R.id.activity_fm_radio_btnUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepFrequency(1);
            }
        });
        findViewById(R.id.activity_fm_radio_btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void stepFrequency(int step) {
        int next = frequency + step;
        // A step past either end does nothing; the value does not wrap around.
        if (next < MIN_FREQUENCY || next > MAX_FREQUENCY) {
            return;
        }
        // setProgress updates frequency and the label through the listener.
        seekBarFrequency.setProgress(next - MIN_FREQUENCY);
        // A progress set in code does not call onStopTrackingTouch, so the frequency is sent here.
        sendFrequency();
    }

    private void showFrequency() {
        // Integer division and remainder give the one decimal. For example, 1034 shows as "103.4"
        // followed by the unit.
        tvFrequency.setText(frequency / 10 + "." + frequency % 10 + " " + getString(R.string.activity_fm_radio_unit));
    }

    private void sendFrequency() {
        CommManager.getInstance().send(deviceUniIds, CommHelper.buildFmFrequencyCommand(frequency));
        // The caller's state follows the new frequency; it is handed back however the screen is left.
        if (stateInfo != null) {
            stateInfo.setFmFrequency(frequency);
        }
        Intent data = new Intent();
        // The result is replaced on every send, so leaving the screen hands back the last
        // frequency sent. If nothing was sent, no result is set.
        data.putExtra("DeviceUniIDs", stateInfo);
        setResult(1, data);
    }
}
