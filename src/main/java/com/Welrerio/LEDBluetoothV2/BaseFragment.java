package com.Welrerio.LEDBluetoothV2;

import android.graphics.Color;
import android.support.v4.app.Fragment;

import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;

import java.util.ArrayList;

/**
 * A tab's fragment: reads the screen's devices from its arguments ("DeviceUniIDs",
 * "DeviceType") and sends frames to all of them.
 */
public class BaseFragment extends Fragment {

    protected String[] getDeviceUniIDs() {
        // A fragment without arguments or without the list gets an empty array, so every send goes
        // to no device.
        ArrayList<String> ids = getArguments() == null ? null : getArguments().getStringArrayList("DeviceUniIDs");
        return ids == null ? new String[0] : ids.toArray(new String[ids.size()]);
    }

    protected int getDeviceType() {
        // Without arguments the type is 0, which sendColor treats as an ordinary RGBW bulb.
        return getArguments() == null ? 0 : getArguments().getInt("DeviceType");
    }

    /** Sends the frame to all the screen's devices. */
    protected void sendToDevices(byte[] data) {
        CommManager.getInstance().send(getDeviceUniIDs(), data);
    }

    /** Sends a colour as the colour wheel does: the sound bulbs 245 and 247 take their RGBWW frame, type 3 its short one. */
    protected void sendColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int deviceType = getDeviceType();
        if (deviceType == 245 || deviceType == 247) {
            sendToDevices(CommHelper.buildRgbwwCommand(red, green, blue, 0, 0, (byte) 0xf0));
        } else if (deviceType == 3) {
            sendToDevices(CommandBuilder.buildRgbCommand(red, green, blue));
        } else {
            // Any other type, 0 included, gets the 7-byte RGBW frame with white 0, and the F0 mask
            // sets only the colour channels.
            sendToDevices(CommandBuilder.buildRgbwCommand(red, green, blue, 0, (byte) 0xf0));
        }
    }
}
