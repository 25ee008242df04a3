package com.Welrerio.LEDBluetoothV2.Model;

import android.graphics.Color;

/** The state of a colour bulb or controller: the common fields plus its red, green, blue and white levels. */
public class RGBWDeviceStateInfo extends DeviceStateInfoBase {
    protected int red, green, blue, warmWhite;

    public static RGBWDeviceStateInfo fromStatus(byte[] answer) {
        RGBWDeviceStateInfo info = new RGBWDeviceStateInfo();
        info.parseStatus(answer);
        // The colour bytes follow speed at index 5; warm white is byte 9.
        info.red = answer[6] & 0xFF;
        info.green = answer[7] & 0xFF;
        info.blue = answer[8] & 0xFF;
        info.warmWhite = answer[9] & 0xFF;
        return info;
    }

    /**
     * Opaque colour from red, green and blue; warm white is not part of it.
     */
    public int getColor() {
        return Color.rgb(red, green, blue);
    }

    public int getWarmWhite() {
        return warmWhite;
    }

    /** Two-channel white devices answer their cool level in the GG byte (CommandBuilder). */
    public int getCoolWhite() {
        return green;
    }
}
