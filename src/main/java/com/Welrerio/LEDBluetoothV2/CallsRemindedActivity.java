/*
 * Shows one switch for the call reminder of sound bulbs and sends each user change to every listed
 * device. The ids come from the starting intent. loadState asks the first device for its
 * speaker-bulb state on a background task and shows a loading indicator meanwhile. Only after the
 * answer does the listening flag let changes be sent.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommResult;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.blebulb.core.BLEPeripheralClient;

import smb.android.controls.SMBActivityBase;

/**
 * Turns the sound bulb's call reminder on or off. The switch starts from the first device's state
 * and each change is sent to all the devices.
 */
public class CallsRemindedActivity extends SMBActivityBase {

    /**
     * Read from the intent extra "DeviceUniIDs"; loadState uses element 0, so at least one id is
     * needed.
     */
    String[] deviceUniIds;
    Switch swReminder;
    // Off while the switch is set from the state read, so that is not sent back.
    boolean listening = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls_reminded);
        deviceUniIds = getIntent().getStringArrayExtra("DeviceUniIDs");

        swReminder = (Switch) findViewById(R.id.activity_calls_reminded_swReminder);
        swReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listening) {
                    // One command built from the new switch position goes to all ids at once, not
                    // just the first.
                    CommManager.getInstance().send(deviceUniIds, CommHelper.buildCallsReminderCommand(isChecked));
                }
            }
        });
        findViewById(R.id.activity_calls_reminded_btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadState();
    }

    private void loadState() {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Void, CommResult<RGBCWSpeakerBulbStateInfo>>() {
            @Override
            protected CommResult<RGBCWSpeakerBulbStateInfo> doInBackground(String... ids) {
                BLEPeripheralClient client = CommManager.getInstance().getClient(ids[0]);
                // Without a client for the first id, an empty result is returned instead of a
                // query.
                if (client != null) {
                    return CommHelper.getSpeakerBulbState(client, 5000);
                }
                return new CommResult<>();
            }

            @Override
            protected void onPostExecute(CommResult<RGBCWSpeakerBulbStateInfo> result) {
                hideLoading();
                // Only a code of 200 moves the switch; otherwise it keeps its layout state.
                if (result.getCode() == 200) {
                    swReminder.setChecked(result.getData().isCallReminderOn());
                }
                // Set after a success or a failure alike, and after setChecked, so only later user
                // changes are sent.
                listening = true;
            }
        }.execute(deviceUniIds[0]);
    }
}
