package com.Welrerio.LEDBluetoothV2.COMM.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.UUID;

/**
 * One timer of a bulb: when it fires (hour, minute; repeat days Monday..Sunday, or a date when it
 * runs once, year as an offset from 2000), whether it turns the light on or off, and what it
 * shows (mode 0x41 static colour with red/green/blue/warm white, 0x42 warm and cool white, an
 * effect code; speaker bulbs 1 on / 0 off). timerMode 0xA1 / 0xA2 marks a sunrise / sunset timer
 * lasting sunDuration minutes; invokeWay 1 marks a speaker bulb's FM-radio timer.
 */
public class TimerDetailItem implements Parcelable {

    /**
     * Values for timerMode; any other value is an ordinary timer.
     */
    public static final byte SUNRISE = (byte) 0xA1;
    public static final byte SUNSET = (byte) 0xA2;

    /**
     * A fresh random id per object; the Parcel constructor overwrites it, so an unparcelled copy
     * keeps the sender's id.
     */
    public String uniID = UUID.randomUUID().toString();
    public String deviceUniID;
    public boolean enabled = true;
    public int year, month, day;
    public int hour, minute;
    /**
     * Index 0 is Monday and 6 Sunday. All false means the timer runs once on year/month/day.
     */
    public boolean[] weekDays = new boolean[7];
    public boolean powerOn = true;
    public byte mode;
    public byte red, green, blue, warmWhite, coolWhite;
    public byte timerMode;
    public int sunDuration;
    public byte invokeWay;

    public TimerDetailItem() {
    }

    /** A new timer that runs once, minutesAhead minutes from now, turning the light on in static white. */
    public static TimerDetailItem createNew(int minutesAhead) {
        TimerDetailItem item = new TimerDetailItem();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesAhead);
        // With minutesAhead 0 this is the current minute, which setTime dates tomorrow because
        // that minute has already begun.
        item.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        item.mode = 0x41;
        // Full red, green and blue; warm and cool white stay 0.
        item.red = item.green = item.blue = (byte) 0xFF;
        return item;
    }

    /** As createNew, but every day: the legacy firmware has no one-time timers. */
    public static TimerDetailItem createNewLegacy(int minutesAhead) {
        TimerDetailItem item = createNew(minutesAhead);
        for (int i = 0; i < 7; i++) item.weekDays[i] = true;
        return item;
    }

    public static boolean isNoRepeat(boolean[] days) {
        // An empty array counts as no repeat here, and also as every day in isEveryDay.
        for (boolean d : days) if (d) return false;
        return true;
    }

    public static boolean isEveryDay(boolean[] days) {
        for (boolean d : days) if (!d) return false;
        return true;
    }

    public boolean[] getWeekDays() {
        return weekDays;
    }

    /** Sets the time; a one-time timer gets the date of the next such time (today or tomorrow). */
    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        Calendar now = Calendar.getInstance();
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        // Calendar rolls the day over month and year ends. At 22:30, setTime(8, 0) gets tomorrow's
        // date; setTime(23, 0) gets today's.
        if (!at.after(now)) at.add(Calendar.DAY_OF_MONTH, 1);
        // Year is kept as an offset from 2000; the month is made 1-based because Calendar months
        // start at 0.
        year = at.get(Calendar.YEAR) - 2000;
        month = at.get(Calendar.MONTH) + 1;
        day = at.get(Calendar.DAY_OF_MONTH);
    }

    public void setTimeAndDays(int hour, int minute, boolean[] days) {
        // The caller's array is kept, not copied, so later changes to it show in this timer.
        weekDays = days;
        setTime(hour, minute);
    }

    public void setPowerOn(boolean on) {
        powerOn = on;
    }

    /** The legacy firmware keeps an off-timer without mode or levels. */
    public void setPowerOnLegacy(boolean on) {
        powerOn = on;
        if (!on) {
            // Mode and levels stay zero if the timer is switched back on, until setMode is called.
            mode = 0;
            red = green = blue = warmWhite = 0;
        }
    }

    public void setMode(byte mode, byte red, byte green, byte blue, byte warmWhite) {
        this.mode = mode;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.warmWhite = warmWhite;
    }

    public void setModeWithCoolWhite(byte mode, byte red, byte green, byte blue, byte warmWhite, byte coolWhite) {
        setMode(mode, red, green, blue, warmWhite);
        this.coolWhite = coolWhite;
    }

    protected TimerDetailItem(Parcel in) {
        uniID = in.readString();
        deviceUniID = in.readString();
        enabled = in.readByte() != 0;
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
        hour = in.readInt();
        minute = in.readInt();
        // Fills the existing 7-slot array, so it reads back only a written weekDays of length 7.
        in.readBooleanArray(weekDays);
        powerOn = in.readByte() != 0;
        mode = in.readByte();
        red = in.readByte();
        green = in.readByte();
        blue = in.readByte();
        warmWhite = in.readByte();
        coolWhite = in.readByte();
        timerMode = in.readByte();
        sunDuration = in.readInt();
        invokeWay = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly; adding a field means
        // adding it in both places.
        dest.writeString(uniID);
        dest.writeString(deviceUniID);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeBooleanArray(weekDays);
        dest.writeByte((byte) (powerOn ? 1 : 0));
        dest.writeByte(mode);
        dest.writeByte(red);
        dest.writeByte(green);
        dest.writeByte(blue);
        dest.writeByte(warmWhite);
        dest.writeByte(coolWhite);
        dest.writeByte(timerMode);
        dest.writeInt(sunDuration);
        dest.writeByte(invokeWay);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimerDetailItem> CREATOR = new Creator<TimerDetailItem>() {
        @Override
        public TimerDetailItem createFromParcel(Parcel in) {
            return new TimerDetailItem(in);
        }

        @Override
        public TimerDetailItem[] newArray(int size) {
            return new TimerDetailItem[size];
        }
    };
}
