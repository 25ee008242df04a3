package com.Welrerio.LEDBluetoothV2.COMM.Model;

import java.util.ArrayList;
import java.util.Calendar;

/** A bulb's timer list with the bulb's clock, both from one timer answer. */
public class TimerListResult {
    /**
     * Never null; empty when the bulb reports no timers. deviceTime stays null until set.
     */
    public ArrayList<TimerDetailItem> timers = new ArrayList<TimerDetailItem>();
    public Calendar deviceTime;
}
