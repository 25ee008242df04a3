package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Switch;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommResult;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.blebulb.core.BLEPeripheralClient;

/**
 * The sound-settings popup of the sound bulb: one switch for the bulb's sound. On show it reads the
 * first device's state to set the switch, then calls onLoaded; a change by the user goes to
 * onSwitchChanged.
 */
public abstract class ControlDialog extends PopupWindow {

    String[] deviceUniIds;
    Switch swSound;
    // Off while the switch is set from the state read, so that is not taken as a change.
    boolean listening = false;

    public ControlDialog(Context context, String[] deviceUniIds) {
        super(LayoutInflater.from(context).inflate(R.layout.dialog_sound_control, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.deviceUniIds = deviceUniIds;
        View view = getContentView();
        swSound = (Switch) view.findViewById(R.id.dialog_sound_control_swSound);
        swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listening) {
                    onSwitchChanged(isChecked);
                }
            }
        });
        view.findViewById(R.id.dialog_sound_control_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void show(View parent, int gravity, int x, int y) {
        // The popup is shown before the state is read. Until the read ends, the user's changes to
        // the switch are not reported.
        showAtLocation(parent, gravity, x, y);
        new AsyncTask<String, Void, CommResult<RGBCWSpeakerBulbStateInfo>>() {
            @Override
            protected CommResult<RGBCWSpeakerBulbStateInfo> doInBackground(String... ids) {
                BLEPeripheralClient client = CommManager.getInstance().getClient(ids[0]);
                if (client != null) {
                    return CommHelper.getSpeakerBulbState(client, 5000);
                }
                // With no client, an empty result comes back. onPostExecute still enables
                // reporting and calls onLoaded.
                return new CommResult<>();
            }

            @Override
            protected void onPostExecute(CommResult<RGBCWSpeakerBulbStateInfo> result) {
                if (result.getCode() == 200) {
                    // setChecked fires the change listener, but listening is still false here, so
                    // this is not reported as a user change.
                    swSound.setChecked(result.getData().isSoundOn());
                }
                // This is set after the switch has been set, and also when the read fails, so from
                // now on every change is reported.
                listening = true;
                onLoaded();
            }
        }.execute(deviceUniIds[0]);
    }

    /** The user turned the bulb's sound on or off. */
    public abstract void onSwitchChanged(boolean checked);

    /** The state read has ended (whether or not it worked). */
    public abstract void onLoaded();
}
