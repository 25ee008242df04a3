package com.Welrerio.LEDBluetoothV2.Model;

/**
 * The state of a sound bulb (types 245, 247) from its state answer
 * 67 TT PP MM SS RR GG BB WW CW VV FH FL SW CR 76: the colour state plus cool white, the FM
 * frequency (0.1 MHz), the sound switch and the call reminder.
 */
public class RGBCWSpeakerBulbStateInfo extends RGBWDeviceStateInfo {
    protected int coolWhite;
    protected int fmFrequency;
    protected boolean soundOn;
    protected boolean callReminderOn;

    /**
     * Does not use parseStatus, because this answer has speed at index 4 and no sub type, so
     * subType stays 0. Reads bytes 1..14, so the answer needs at least 15 bytes.
     */
    public static RGBCWSpeakerBulbStateInfo fromAnswer(byte[] a) {
        RGBCWSpeakerBulbStateInfo info = new RGBCWSpeakerBulbStateInfo();
        info.type = a[1] & 0xFF;
        info.powerOn = a[2] == 0x23;
        info.mode = a[3] & 0xFF;
        info.speed = a[4] & 0xFF;
        info.red = a[5] & 0xFF;
        info.green = a[6] & 0xFF;
        info.blue = a[7] & 0xFF;
        info.warmWhite = a[8] & 0xFF;
        info.coolWhite = a[9] & 0xFF;
        info.version = a[10] & 0xFF;
        // Big-endian 16-bit value: bytes 0x03 0xD4 give 980, that is 98.0 MHz.
        info.fmFrequency = ((a[11] & 0xFF) << 8) | (a[12] & 0xFF);
        // Only the byte 1 counts as on, for both switches.
        info.soundOn = a[13] == 1;
        info.callReminderOn = a[14] == 1;
        return info;
    }

    /** The colour part alone. */
    public RGBWDeviceStateInfo getRgbwState() {
        // A new object holding only the colour fields: cool white, FM and the switches are left
        // out, and subType is 0.
        RGBWDeviceStateInfo rgbw = new RGBWDeviceStateInfo();
        rgbw.type = type;
        rgbw.powerOn = powerOn;
        rgbw.mode = mode;
        rgbw.speed = speed;
        rgbw.version = version;
        rgbw.red = red;
        rgbw.green = green;
        rgbw.blue = blue;
        rgbw.warmWhite = warmWhite;
        return rgbw;
    }

    public int getCoolWhite() {
        return coolWhite;
    }

    public int getFmFrequency() {
        return fmFrequency;
    }

    public void setFmFrequency(int fmFrequency) {
        this.fmFrequency = fmFrequency;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public boolean isCallReminderOn() {
        return callReminderOn;
    }
}
