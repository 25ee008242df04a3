package com.Welrerio.LEDBluetoothV2.Model;

/**
 * The state of the Christmas lights (types 225, 226), from the common status answer: power, the
 * running effect and its speed, and the level in the red byte.
 */
public class GVXmasDeviceStateInfo extends DeviceStateInfoBase {
    protected int brightness;

    /**
     * Reads bytes 0..10 through parseStatus and then byte 6.
     */
    public static GVXmasDeviceStateInfo fromStatus(byte[] answer) {
        GVXmasDeviceStateInfo info = new GVXmasDeviceStateInfo();
        info.parseStatus(answer);
        // The level is the red byte (index 6); the green, blue and white bytes are not read.
        info.brightness = answer[6] & 0xFF;
        return info;
    }

    public int getBrightness() {
        return brightness;
    }
}
