package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

/**
 * What every status answer tells: device type, sub type, power, mode, speed and firmware version
 * (answer 66 TT PP MM SB SS RR GG BB WW VV 99, see CommandBuilder).
 */
public class DeviceStateInfoBase implements Serializable {
    protected int type;
    protected int subType;
    protected boolean powerOn;
    protected int mode;
    protected int speed;
    protected int version;

    /** Reads the common fields of a 12-byte status answer. */
    protected void parseStatus(byte[] answer) {
        // Java bytes are signed, so each field is masked to 0..255: byte 0xE1 reads as 225 instead
        // of -31.
        type = answer[1] & 0xFF;
        // Only 0x23 means on; any other byte reads as off.
        powerOn = answer[2] == 0x23;
        mode = answer[3] & 0xFF;
        subType = answer[4] & 0xFF;
        speed = answer[5] & 0xFF;
        // Byte 10 is read here, so the answer needs at least 11 bytes; bytes 6..9 are left to the
        // subclasses.
        version = answer[10] & 0xFF;
    }

    public int getType() {
        return type;
    }

    public int getSubType() {
        return subType;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public int getMode() {
        return mode;
    }

    public int getSpeed() {
        return speed;
    }

    public int getVersion() {
        return version;
    }
}
