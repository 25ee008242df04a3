package com.Welrerio.LEDBluetoothV2.COMM;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Builds the frames written to the bulbs (characteristic FFE9 of service FFE5); answers come as
 * notifications of FFE4 (service FFE0). A request waits for the first notification that starts
 * with the answer's first byte. Every frame: leading command byte, data, trailing check byte.
 *
 * Frame table (hex; the stand-in bulb follows it)
 *  power on / off            CC 23 33 / CC 24 33
 *  colour (RGB, W)           56 RR GG BB WW MM AA      MM: F0 colour channels, 0F white, FF all
 *  colour, old type 3        56 RR GG BB AA            (5 bytes)
 *  colour, type 84           31 RR GG BB WW MM 0F      MM as above
 *  RGB + two whites (245/247) 56 RR GG BB WW CW MM AA  (8 bytes, CommHelper)
 *  two-channel white         35 WW CW 53               warm, cool level
 *  built-in effect           BB MM SS 44               effect 25..38, speed 01 fast .. FF slow
 *  custom mode               99 16x(RR GG BB) SS EE FF 66   unused step 01 02 03; EE 3A/3B/3C
 *  segment colour (247)      A1 SS EE RR GG BB 1A      first and last segment
 *  status request / answer   EF 01 77 -> 66 TT PP MM SB SS RR GG BB WW VV 99
 *                            TT type, PP 23 on / 24 off, MM mode, SB sub type (20 usual),
 *                            SS speed, VV version (Christmas lights answer the same frame;
 *                            two-channel white devices give WW warm and GG cool)
 *  speaker state             EF 02 77 -> 67 TT PP MM SS RR GG BB WW CW VV FH FL SW CR 76
 *                            FH FL FM frequency in 0.1 MHz, SW sound switch, CR call reminder
 *  clock read                12 1A 1B 21 -> 13 14 YY MO DD hh mm ss WD 00 31
 *                            (14 = century 20, YY year % 100, WD weekday, Sunday 7)
 *  wiring write / read       22 VV TT 11 ;  23 01 32 -> 23 VV TT 32
 *  ring, FM play, sound sw.  75 03 57 ; 89 01 98 ; 72 01|00 27
 *  FM frequency              8A FH FL A8               0.1 MHz, e.g. 03 F9 = 101.7 MHz
 *  call reminder             73 01|00 37
 *  timers, normal            write 21 C7 6xN16 12 ; read 24 2A 2B 42 -> 25 C7 6xN16 52
 *  timers, legacy (21 <= v5) write 26 C7 6xL13 62 ; read 27 01 72 -> 28 C7 6xL13 82
 *  timers, speaker (245/247) write 29 C7 6xS14 92 ; read 24 2A 2B 42 -> 25 C7 6xS14 52
 *  timer client (own module) power 3B 23|24 B3 -> 3B PP B3 ; clock 3C 01 C3 -> 3C 14 C7 C3
 *                            timers write 3E C7 6xN16 E3 ; read 3D 01 D3 -> 3D C7 6xN16 D3
 *  C7 = clock YY MO DD hh mm ss WD (a timer write also sets the bulb's clock to it).
 *  Timer slots (always 6; an empty slot is all 00):
 *   N16: EN YY MO DD hh mm WK MD RR GG BB WW CW PW KD SD
 *   L13: EN YY MO DD hh mm WK MD RR GG BB WW PW
 *   S14: EN YY MO DD hh mm WK MD RR GG BB WW CW IW
 *   EN F0 on / 0F off; YY MO DD date of a one-time timer; WK repeat days bit0 Monday .. bit6
 *   Sunday (0 = once); MD mode (41 static, 42 whites, 25..38 effect; speaker 01 on / 00 off);
 *   PW 23 on / 24 off; KD kind 00 normal, A1 sunrise, A2 sunset; SD sun-mode minutes;
 *   IW 00 light, 01 FM radio.
 */
public class CommandBuilder {

    /**
     * Every timer frame carries exactly this many slots, and frame sizes are computed from it.
     */
    public static final int TIMER_SLOTS = 6;

    // power: CC 23 33 on, CC 24 33 off
    public static byte[] buildPowerCommand(boolean on) {
        return new byte[]{(byte) 0xCC, (byte) (on ? 0x23 : 0x24), 0x33};
    }

    // colour of the old type-3 controllers: 56 RR GG BB AA
    public static byte[] buildRgbCommand(int red, int green, int blue) {
        // The 5-byte frame has no white byte and no mask.
        return new byte[]{0x56, (byte) red, (byte) green, (byte) blue, (byte) 0xAA};
    }

    // colour channels: 56 RR GG BB 00 F0 AA
    public static byte[] buildRgbCommandV2(int red, int green, int blue) {
        return buildRgbwCommand(red, green, blue, 0, (byte) 0xF0);
    }

    // colour of type 84: 31 RR GG BB 00 F0 0F
    public static byte[] buildRgbCommandV3(int red, int green, int blue) {
        // This form ends in 0F instead of AA.
        return new byte[]{0x31, (byte) red, (byte) green, (byte) blue, 0, (byte) 0xF0, 0x0F};
    }

    // type 84, colour and white at once: 31 RR GG BB WW FF 0F
    public static byte[] rgbwForType84(int red, int green, int blue, int white) {
        return new byte[]{0x31, (byte) red, (byte) green, (byte) blue, (byte) white, (byte) 0xFF, 0x0F};
    }

    // 56 RR GG BB WW MM AA, MM: F0 sets the colour channels, 0F the white one, FF all
    public static byte[] buildRgbwCommand(int red, int green, int blue, int white, byte mask) {
        return new byte[]{0x56, (byte) red, (byte) green, (byte) blue, (byte) white, mask, (byte) 0xAA};
    }

    // type 4, all four channels: 56 RR GG BB WW FF AA
    public static byte[] rgbwForType4(int red, int green, int blue, int white) {
        return buildRgbwCommand(red, green, blue, white, (byte) 0xFF);
    }

    // white level: 56 00 00 00 WW 0F AA
    public static byte[] brightness(int level) {
        return buildRgbwCommand(0, 0, 0, level, (byte) 0x0F);
    }

    // two-channel white: 35 WW CW 53
    public static byte[] brightnessTwoChannel(int warm, int cool) {
        return new byte[]{0x35, (byte) warm, (byte) cool, 0x53};
    }

    // speaker bulb colour: 56 RR GG BB 00 00 F0 AA
    public static byte[] rgbForType247(int red, int green, int blue) {
        return CommHelper.buildRgbwwCommand(red, green, blue, 0, 0, (byte) 0xF0);
    }

    // speaker bulb white: 56 00 00 00 WW 00 0F AA
    public static byte[] brightnessForType247(int level) {
        return CommHelper.buildRgbwwCommand(0, 0, 0, level, 0, (byte) 0x0F);
    }

    // built-in effect: BB MM SS 44
    public static byte[] buildEffectCommand(int effect, int speed) {
        return new byte[]{(byte) 0xBB, (byte) effect, (byte) speed, 0x44};
    }

    // custom mode: 99, 16 steps RR GG BB (unused 01 02 03), speed, effect 3A/3B/3C, FF 66
    public static byte[] buildCustomModeCommand(List<Integer> colors, int speed, int effect) {
        // 53 = lead + 16 x 3 colour bytes + speed, effect, FF and 66.
        byte[] data = new byte[53];
        data[0] = (byte) 0x99;
        for (int i = 0; i < 16; i++) {
            // Colours past the sixteenth are ignored; fewer are padded with 01 02 03.
            boolean used = i < colors.size();
            int color = used ? colors.get(i) : 0;
            // Colours are read as 0xRRGGBB and the top byte is dropped, so 0xFFFF8000 gives FF 80
            // 00.
            data[1 + i * 3] = (byte) (used ? (color >> 16) & 0xFF : 1);
            data[2 + i * 3] = (byte) (used ? (color >> 8) & 0xFF : 2);
            data[3 + i * 3] = (byte) (used ? color & 0xFF : 3);
        }
        data[49] = (byte) speed;
        data[50] = (byte) effect;
        data[51] = (byte) 0xFF;
        data[52] = 0x66;
        return data;
    }

    // segment colour of type 247: A1 first last RR GG BB 1A
    public static byte[] buildColorCommand(int first, int last, int red, int green, int blue) {
        return new byte[]{(byte) 0xA1, (byte) first, (byte) last, (byte) red, (byte) green, (byte) blue, 0x1A};
    }

    // normal timers: 21 C7 6 x N16 12
    public static byte[] buildTimers(ArrayList<TimerDetailItem> items) {
        return buildTimerFrame(0x21, 0x12, items, 16, FORM_NORMAL);
    }

    // legacy timers (type 21 up to version 5): 26 C7 6 x L13 62
    public static byte[] buildTimersLegacy(ArrayList<TimerDetailItem> items) {
        return buildTimerFrame(0x26, 0x62, items, 13, FORM_LEGACY);
    }

    static final int FORM_NORMAL = 0, FORM_LEGACY = 1, FORM_SPEAKER = 2;

    static byte[] buildTimerFrame(int lead, int check, ArrayList<TimerDetailItem> items, int slotSize, int form) {
        // Normal: 1 + 7 + 6 x 16 + 1 = 105 bytes. Legacy: 87. Speaker: 93.
        byte[] data = new byte[1 + 7 + TIMER_SLOTS * slotSize + 1];
        data[0] = (byte) lead;
        // The phone's current time goes into C7, and the bulb sets its clock from it.
        putClock(data, 1, Calendar.getInstance());
        // Items past the sixth are dropped, and unfilled slots stay all 00 (empty).
        for (int i = 0; i < TIMER_SLOTS && i < items.size(); i++) {
            // Slots start at 8, after the lead and the seven clock bytes.
            putSlot(data, 8 + i * slotSize, items.get(i), form);
        }
        data[data.length - 1] = (byte) check;
        return data;
    }

    // C7: YY MO DD hh mm ss WD (weekday Monday 1 .. Sunday 7)
    static void putClock(byte[] data, int at, Calendar c) {
        // Only two digits are sent; readClock adds 2000 back.
        data[at] = (byte) (c.get(Calendar.YEAR) % 100);
        // Calendar months are 0-based, so January 0 is sent as 1.
        data[at + 1] = (byte) (c.get(Calendar.MONTH) + 1);
        data[at + 2] = (byte) c.get(Calendar.DAY_OF_MONTH);
        data[at + 3] = (byte) c.get(Calendar.HOUR_OF_DAY);
        data[at + 4] = (byte) c.get(Calendar.MINUTE);
        data[at + 5] = (byte) c.get(Calendar.SECOND);
        // DAY_OF_WEEK runs Sunday 1 .. Saturday 7. Minus 1, Monday is 1 and Sunday is 0, which is
        // sent as 7.
        int wd = c.get(Calendar.DAY_OF_WEEK) - 1;
        data[at + 6] = (byte) (wd == 0 ? 7 : wd);
    }

    static Calendar readClock(byte[] data, int at) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds and all other fields; the weekday byte is not read and
        // follows from the date.
        c.clear();
        c.set(2000 + (data[at] & 0xFF), (data[at + 1] & 0xFF) - 1, data[at + 2] & 0xFF,
                data[at + 3] & 0xFF, data[at + 4] & 0xFF, data[at + 5] & 0xFF);
        return c;
    }

    static void putSlot(byte[] data, int at, TimerDetailItem item, int form) {
        int p = at;
        // EN is never 00, so readSlots never takes a written slot for an empty one.
        data[p++] = (byte) (item.enabled ? 0xF0 : 0x0F);
        data[p++] = (byte) item.year;
        data[p++] = (byte) item.month;
        data[p++] = (byte) item.day;
        data[p++] = (byte) item.hour;
        data[p++] = (byte) item.minute;
        // weekDays[0] is Monday at bit 0, up to weekDays[6], Sunday, at bit 6.
        int week = 0;
        for (int i = 0; i < 7; i++) {
            if (item.weekDays[i]) week |= 1 << i;
        }
        data[p++] = (byte) week;
        data[p++] = item.mode;
        data[p++] = item.red;
        data[p++] = item.green;
        data[p++] = item.blue;
        data[p++] = item.warmWhite;
        // L13 has no CW and ends with PW after WW.
        if (form == FORM_LEGACY) {
            data[p] = (byte) (item.powerOn ? 0x23 : 0x24);
            return;
        }
        data[p++] = item.coolWhite;
        // S14 ends with CW then IW, and has no PW.
        if (form == FORM_SPEAKER) {
            data[p] = item.invokeWay;
            return;
        }
        data[p++] = (byte) (item.powerOn ? 0x23 : 0x24);
        data[p++] = item.timerMode;
        // Only the low byte of sunDuration is sent, so minutes range 0..255.
        data[p] = (byte) item.sunDuration;
    }

    // the slots of a timer answer: lead, C7, 6 slots, check; empty slots are left out
    static ArrayList<TimerDetailItem> readSlots(byte[] data, int slotSize, int form, String deviceUniID) {
        ArrayList<TimerDetailItem> items = new ArrayList<TimerDetailItem>();
        for (int i = 0; i < TIMER_SLOTS; i++) {
            int p = 8 + i * slotSize;
            // Skips slots cut off by a short answer and empty slots (EN 00).
            if (p + slotSize > data.length || data[p] == 0) continue;
            TimerDetailItem item = new TimerDetailItem();
            item.deviceUniID = deviceUniID;
            // Any EN other than F0 reads as disabled.
            item.enabled = (data[p++] & 0xFF) == 0xF0;
            item.year = data[p++] & 0xFF;
            item.month = data[p++] & 0xFF;
            item.day = data[p++] & 0xFF;
            item.hour = data[p++] & 0xFF;
            item.minute = data[p++] & 0xFF;
            // A signed byte is fine here, since only bits 0..6 are tested.
            int week = data[p++];
            for (int d = 0; d < 7; d++) {
                item.weekDays[d] = (week & (1 << d)) != 0;
            }
            item.mode = data[p++];
            item.red = data[p++];
            item.green = data[p++];
            item.blue = data[p++];
            item.warmWhite = data[p++];
            if (form == FORM_LEGACY) {
                item.powerOn = data[p] == 0x23;
            } else if (form == FORM_SPEAKER) {
                item.coolWhite = data[p++];
                item.invokeWay = data[p];
                // Speaker slots have no PW, so power comes from MD: 01 on, 00 off.
                item.powerOn = item.mode != 0;
            } else {
                item.coolWhite = data[p++];
                item.powerOn = data[p++] == 0x23;
                item.timerMode = data[p++];
                item.sunDuration = data[p] & 0xFF;
            }
            items.add(item);
        }
        return items;
    }
}
