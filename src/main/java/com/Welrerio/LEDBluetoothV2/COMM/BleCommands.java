package com.Welrerio.LEDBluetoothV2.COMM;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerListResult;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.blebulb.core.BLEPeripheralClient;
import com.blebulb.core.BLEPeripheralClientTimer;

import java.util.Calendar;

/**
 * Requests to one bulb that wait for its answer (frames in CommandBuilder's table). They block, so
 * they run off the main thread; a missing link or answer gives a result with a code other than 200.
 */
public class BleCommands {

    static final int TIMEOUT = 3000;

    // writes a request and returns the answer starting with lead, if it has at least minLength bytes
    static byte[] ask(BLEPeripheralClient client, byte[] request, int lead, int timeout, int minLength) {
        // Without a client there is no link, and null becomes the caller's failure code.
        if (client == null) return null;
        byte[] answer = client.request(request, lead, timeout);
        // A short answer counts as no answer, so callers can read indices up to minLength - 1
        // without a bounds check.
        return answer != null && answer.length >= minLength ? answer : null;
    }

    /**
     * setData also sets code 200, so this is the one way a success is built.
     */
    static <T> CommResult<T> ok(T data) {
        CommResult<T> result = new CommResult<>();
        result.setData(data);
        return result;
    }

    // status: EF 01 77 -> 66 TT PP MM SB SS RR GG BB WW VV 99
    static byte[] readStatus(BLEPeripheralClient client, int timeout) {
        // Twelve bytes cover 66 through 99: index 2 is PP (power) and index 10 is VV (version).
        return ask(client, new byte[]{(byte) 0xEF, 0x01, 0x77}, 0x66, timeout, 12);
    }

    public static CommResult<DeviceStateInfoBase> readDeviceState(BLEPeripheralClient client, int timeout) {
        byte[] answer = readStatus(client, timeout);
        // Every read here gives 98 for a missing or short answer, 97 for a missing clock, and 99
        // when not connected.
        if (answer == null) return new CommResult<>(98, "No state answer");
        return ok(RGBWDeviceStateInfo.fromStatus(answer));
    }

    public static CommResult<RGBWDeviceStateInfo> getRGBWStateInfo(BLEPeripheralClient client, int timeout) {
        byte[] answer = readStatus(client, timeout);
        if (answer == null) return new CommResult<>(98, "No state answer");
        return ok(RGBWDeviceStateInfo.fromStatus(answer));
    }

    public static CommResult<GVXmasDeviceStateInfo> getGVXmasStateInfo(BLEPeripheralClient client, int timeout) {
        byte[] answer = readStatus(client, timeout);
        if (answer == null) return new CommResult<>(98, "No state answer");
        return ok(GVXmasDeviceStateInfo.fromStatus(answer));
    }

    // wiring: 23 01 32 -> 23 VV TT 32
    public static CommResult<WiringStruct> readWiringType(BLEPeripheralClient client, int timeout) {
        byte[] answer = ask(client, new byte[]{0x23, 0x01, 0x32}, 0x23, timeout, 4);
        if (answer == null) return new CommResult<>(98, "No wiring answer");
        WiringStruct wiring = new WiringStruct();
        // The & 0xFF mask keeps bytes 80..FF as 128..255 instead of negative values.
        wiring.wiringValue = answer[1] & 0xFF;
        wiring.wiringType = answer[2] & 0xFF;
        return ok(wiring);
    }

    // clock: 12 1A 1B 21 -> 13 14 YY MO DD hh mm ss WD 00 31
    public static CommResult<Calendar> readClock(BLEPeripheralClient client) {
        byte[] answer = ask(client, new byte[]{0x12, 0x1A, 0x1B, 0x21}, 0x13, TIMEOUT, 11);
        if (answer == null) return new CommResult<>(97, "No clock answer");
        // Offset 2 skips the lead 13 and the century byte 14; readClock always adds 2000.
        return ok(CommandBuilder.readClock(answer, 2));
    }

    // power on, then the status must report it on
    public static CommResult<Boolean> powerOn(BLEPeripheralClient client) {
        if (client == null || !client.write(CommandBuilder.buildPowerCommand(true))) {
            return new CommResult<>(99, "Not connected");
        }
        byte[] answer = readStatus(client, TIMEOUT);
        // Index 2 is PP. A write that went through still fails with 98 unless the bulb reports 23
        // (on).
        if (answer == null || answer[2] != 0x23) return new CommResult<>(98, "Power on not confirmed");
        return ok(true);
    }

    // timer module power: 3B 23|24 B3 -> 3B PP B3
    public static CommResult<Boolean> setTimerPower(BLEPeripheralClientTimer client, boolean on) {
        byte pp = (byte) (on ? 0x23 : 0x24);
        byte[] answer = ask(client, new byte[]{0x3B, pp, (byte) 0xB3}, 0x3B, TIMEOUT, 3);
        // The answer must echo the PP that was sent, so "off" never confirms an "on" request.
        if (answer == null || answer[1] != pp) return new CommResult<>(98, "Power not confirmed");
        return ok(on);
    }

    public static CommResult<Boolean> powerOnTimer(BLEPeripheralClientTimer client) {
        return setTimerPower(client, true);
    }

    // timer module clock: 3C 01 C3 -> 3C 14 YY MO DD hh mm ss WD C3
    public static CommResult<Calendar> readTimerTime(BLEPeripheralClientTimer client) {
        // Ten bytes: lead, century, six clock bytes, weekday and check. Offset 2 again skips the
        // lead and century.
        byte[] answer = ask(client, new byte[]{0x3C, 0x01, (byte) 0xC3}, 0x3C, TIMEOUT, 10);
        if (answer == null) return new CommResult<>(97, "No clock answer");
        return ok(CommandBuilder.readClock(answer, 2));
    }

    // timers: 24 2A 2B 42 -> 25 C7 6 x slot 52; sound bulbs (245, 247) answer speaker slots
    public static CommResult<TimerListResult> getTimers(BLEPeripheralClient client, int deviceType, int minDeviceVersion) {
        boolean speaker = deviceType == 245 || deviceType == 247;
        int slot = speaker ? 14 : 16;
        // 9 is the lead, seven clock bytes and the check. Normal slots need 9 + 6 x 16 = 105
        // bytes, speaker slots 9 + 6 x 14 = 93.
        byte[] answer = ask(client, new byte[]{0x24, 0x2A, 0x2B, 0x42}, 0x25, TIMEOUT, 9 + CommandBuilder.TIMER_SLOTS * slot);
        return timerList(answer, slot, speaker ? CommandBuilder.FORM_SPEAKER : CommandBuilder.FORM_NORMAL, client);
    }

    // legacy timers: 27 01 72 -> 28 C7 6 x L13 82
    public static CommResult<TimerListResult> getTimersLegacy(BLEPeripheralClient client) {
        byte[] answer = ask(client, new byte[]{0x27, 0x01, 0x72}, 0x28, TIMEOUT, 9 + CommandBuilder.TIMER_SLOTS * 13);
        return timerList(answer, 13, CommandBuilder.FORM_LEGACY, client);
    }

    // timer module timers: 3D 01 D3 -> 3D C7 6 x N16 D3
    public static CommResult<TimerListResult> readTimerClientTimers(BLEPeripheralClientTimer client) {
        byte[] answer = ask(client, new byte[]{0x3D, 0x01, (byte) 0xD3}, 0x3D, TIMEOUT, 9 + CommandBuilder.TIMER_SLOTS * 16);
        return timerList(answer, 16, CommandBuilder.FORM_NORMAL, client);
    }

    private static CommResult<TimerListResult> timerList(byte[] answer, int slot, int form, BLEPeripheralClient client) {
        if (answer == null) return new CommResult<>(98, "No timer answer");
        TimerListResult list = new TimerListResult();
        // Timer answers put C7 right after the lead with no century byte, hence offset 1.
        list.deviceTime = CommandBuilder.readClock(answer, 1);
        // client is not null here, because ask returns null without one. Its address is the key
        // CommManager stores the device under.
        list.timers = CommandBuilder.readSlots(answer, slot, form, client.getAddress());
        return ok(list);
    }

    // asks the devices to report their timers back after a write (the answers are not awaited)
    public static void requestTimers(String[] uniIds) {
        // Fire and forget: any answers arrive as notifications that nothing here waits for.
        CommManager.getInstance().send(uniIds, new byte[]{0x24, 0x2A, 0x2B, 0x42});
    }

    public static void requestTimersLegacy(String[] uniIds) {
        // Legacy firmware takes the request as a write without response.
        CommManager.getInstance().sendLegacyCommand(uniIds, new byte[]{0x27, 0x01, 0x72});
    }
}
