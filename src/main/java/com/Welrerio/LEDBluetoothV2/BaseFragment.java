package com.Welrerio.LEDBluetoothV2;

import android.support.v4.app.Fragment;

import com.Welrerio.LEDBluetoothV2.COMM.CommManager;

import java.util.ArrayList;

/**
 * A tab's fragment: reads the screen's devices from its arguments ("DeviceUniIDs",
 * "DeviceType") and sends frames to all of them.
 */
public class BaseFragment extends Fragment {

    protected String[] getDeviceUniIDs() {
        ArrayList<String> ids = getArguments() == null ? null : getArguments().getStringArrayList("DeviceUniIDs");
        return ids == null ? new String[0] : ids.toArray(new String[ids.size()]);
    }

    protected int getDeviceType() {
        return getArguments() == null ? 0 : getArguments().getInt("DeviceType");
    }

    /** Sends the frame to all the screen's devices. */
    protected void sendToDevices(byte[] data) {
        CommManager.getInstance().send(getDeviceUniIDs(), data);
    }
}
