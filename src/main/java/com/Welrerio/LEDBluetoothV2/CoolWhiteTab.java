package com.Welrerio.LEDBluetoothV2;

import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;

/**
 * The cool white tab: one level 0..100 % for the cool (or only) white channel.
 */
public class CoolWhiteTab extends WarmTab {

    // Level 0..255. Two-channel white devices get it on the cool channel; single-channel dimmers
    // on their one white channel.
    @Override
    protected byte[] buildLevel(int level) {
        int deviceType = getDeviceType();
        // These types take the two-channel frame with warm at 0; every other type gets the
        // single-channel frame.
        if (deviceType == 2 || deviceType == 18 || deviceType == 34 || deviceType == 50 || deviceType == 66) {
            return CommandBuilder.brightnessTwoChannel(0, level);
        }
        return CommandBuilder.brightness(level);
    }
}
