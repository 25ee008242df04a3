package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

/**
 * The wiring of a controller as the device reports it (0 = not set): wiringType 1 is RGB, 2 and 3
 * are RGBW; wiringValue is the colour order. Passed between screens as an intent extra.
 */
public class WiringStruct implements Serializable {
    /**
     * Both fields stay 0, meaning not set, until filled in.
     */
    public int wiringType;
    public int wiringValue;
}
