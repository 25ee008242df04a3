package com.Welrerio.LEDBluetoothV2.COMM;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.blebulb.core.BLEPeripheralClient;

import java.util.ArrayList;

/** The frames of the sound bulbs (types 245, 247) and of the timer module; see the table in CommandBuilder. */
public class CommHelper {

    // colour and two whites: 56 RR GG BB WW CW MM AA (MM F0 colour, 0F whites, FF all)
    public static byte[] buildRgbwwCommand(int red, int green, int blue, int warm, int cool, byte mask) {
        // Each value is cut to its low byte, so 256 becomes 00; pass 0..255.
        return new byte[]{0x56, (byte) red, (byte) green, (byte) blue, (byte) warm, (byte) cool, mask, (byte) 0xAA};
    }

    // speaker state: EF 02 77 -> 67 TT PP MM SS RR GG BB WW CW VV FH FL SW CR 76
    public static CommResult<RGBCWSpeakerBulbStateInfo> getSpeakerBulbState(BLEPeripheralClient client, int timeout) {
        // Sixteen bytes cover 67 through the check byte 76.
        byte[] answer = BleCommands.ask(client, new byte[]{(byte) 0xEF, 0x02, 0x77}, 0x67, timeout, 16);
        if (answer == null) return new CommResult<>(98, "No state answer");
        return BleCommands.ok(RGBCWSpeakerBulbStateInfo.fromAnswer(answer));
    }

    // speaker timers: 29 C7 6 x S14 92
    public static byte[] buildSpeakerTimers(ArrayList<TimerDetailItem> items) {
        // Only the first 6 items are written; missing ones leave their slot all 00, which reads
        // back as empty.
        return CommandBuilder.buildTimerFrame(0x29, 0x92, items, 14, CommandBuilder.FORM_SPEAKER);
    }

    // FM frequency in 0.1 MHz: 8A FH FL A8
    public static byte[] buildFmFrequencyCommand(int frequency) {
        // Big-endian: 1017 (101.7 MHz) gives 1017 >> 8 = 03 and a low byte of F9.
        return new byte[]{(byte) 0x8A, (byte) (frequency >> 8), (byte) frequency, (byte) 0xA8};
    }

    // call reminder on / off: 73 01|00 37
    public static byte[] buildCallsReminderCommand(boolean on) {
        return new byte[]{0x73, (byte) (on ? 1 : 0), 0x37};
    }

    // timers of the timer module: 3E C7 6 x N16 E3
    public static byte[] buildTimerClientTimers(ArrayList<TimerDetailItem> items) {
        return CommandBuilder.buildTimerFrame(0x3E, 0xE3, items, 16, CommandBuilder.FORM_NORMAL);
    }
}
