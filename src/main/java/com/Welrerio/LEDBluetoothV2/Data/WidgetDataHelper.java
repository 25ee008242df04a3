package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The device addresses saved for each home-screen widget: a JSON array under "widget_" + widget id
 * in the shared preferences "WidgetDataHelper".
 */
public class WidgetDataHelper {
    /**
     * A widget with nothing saved gives an empty list. Addresses come back in saved order, and
     * text that is not a JSON array throws a RuntimeException.
     */
    public static ArrayList<String> getWidgetDevices(int widgetId, Context context) {
        ArrayList<String> addresses = new ArrayList<>();
        String json = context.getSharedPreferences("WidgetDataHelper", Context.MODE_PRIVATE)
                .getString("widget_" + widgetId, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                addresses.add(array.getString(i));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return addresses;
    }
}
