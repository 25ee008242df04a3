/*
 * Keeps every timer of every device in one JSON array under "timers". getDeviceTimers filters that
 * array by device. insertAll appends to it. The two delete methods rewrite it without the matching
 * entries. The week days become a 7-bit mask, and the byte fields are stored as ints and narrowed
 * back to byte when read.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;
import android.content.SharedPreferences;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Local copy of the timers written to each device, for devices that do not keep their own
 * timer list (older type 21); kept as one JSON array in the shared preferences "TimerDataStore".
 */
public class TimerDataStore {
    private final SharedPreferences prefs;

    public TimerDataStore(Context context) {
        prefs = context.getSharedPreferences("TimerDataStore", Context.MODE_PRIVATE);
    }

    /**
     * The device's timers come back in stored order, or as an empty list when it has none.
     * deviceUniId must not be null, because equals is called on it.
     */
    public ArrayList<TimerDetailItem> getDeviceTimers(String deviceUniId) {
        ArrayList<TimerDetailItem> items = new ArrayList<TimerDetailItem>();
        try {
            JSONArray all = load();
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                if (!deviceUniId.equals(o.getString("deviceUniID"))) {
                    continue;
                }
                TimerDetailItem item = new TimerDetailItem();
                item.uniID = o.getString("uniID");
                item.deviceUniID = deviceUniId;
                item.enabled = o.getBoolean("enabled");
                item.year = o.getInt("year");
                item.month = o.getInt("month");
                item.day = o.getInt("day");
                item.hour = o.getInt("hour");
                item.minute = o.getInt("minute");
                int week = o.getInt("weekDays");
                // Bit d of the mask gives day d. For example, 33 has bits 0 and 5 set, so
                // weekDays[0] and weekDays[5] are true.
                for (int d = 0; d < 7; d++) {
                    item.weekDays[d] = (week & (1 << d)) != 0;
                }
                item.powerOn = o.getBoolean("powerOn");
                // The byte fields were stored as their signed int values, so the cast gives back
                // the same byte. For example, a stored -1 becomes (byte) 0xFF.
                item.mode = (byte) o.getInt("mode");
                item.red = (byte) o.getInt("red");
                item.green = (byte) o.getInt("green");
                item.blue = (byte) o.getInt("blue");
                item.warmWhite = (byte) o.getInt("warmWhite");
                item.coolWhite = (byte) o.getInt("coolWhite");
                item.timerMode = (byte) o.getInt("timerMode");
                item.sunDuration = o.getInt("sunDuration");
                item.invokeWay = (byte) o.getInt("invokeWay");
                items.add(item);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return items;
    }

    /**
     * Items are appended without checking uniID, so inserting the same timer twice stores it
     * twice.
     */
    public void insertAll(ArrayList<TimerDetailItem> items) {
        JSONArray all = load();
        try {
            for (TimerDetailItem item : items) {
                int week = 0;
                for (int d = 0; d < 7; d++) {
                    // For example, weekDays[0] and weekDays[5] set give 1 | 32 = 33.
                    if (item.weekDays[d]) week |= 1 << d;
                }
                all.put(new JSONObject().put("uniID", item.uniID).put("deviceUniID", item.deviceUniID)
                        .put("enabled", item.enabled).put("year", item.year).put("month", item.month)
                        .put("day", item.day).put("hour", item.hour).put("minute", item.minute)
                        .put("weekDays", week).put("powerOn", item.powerOn).put("mode", item.mode)
                        .put("red", item.red).put("green", item.green).put("blue", item.blue)
                        .put("warmWhite", item.warmWhite).put("coolWhite", item.coolWhite)
                        .put("timerMode", item.timerMode).put("sunDuration", item.sunDuration)
                        .put("invokeWay", item.invokeWay));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The whole array, old entries plus the new ones, is written back as a single string.
        prefs.edit().putString("timers", all.toString()).apply();
    }

    public void deleteByDevice(String deviceUniId) {
        deleteWhere("deviceUniID", deviceUniId);
    }

    public void deleteTimer(String uniId) {
        deleteWhere("uniID", uniId);
    }

    /**
     * Keeps, in order, each entry whose value for the key differs from the given value, then
     * writes the kept ones back. value must not be null.
     */
    private void deleteWhere(String key, String value) {
        JSONArray all = load();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (!value.equals(o.optString(key))) {
                kept.put(o);
            }
        }
        prefs.edit().putString("timers", kept.toString()).apply();
    }

    /**
     * When nothing is stored this is an empty array, from the "[]" default.
     */
    private JSONArray load() {
        try {
            return new JSONArray(prefs.getString("timers", "[]"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
