package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps the colour steps of the last custom mode shared into the app, as a JSON array in the
 * shared preferences "ModeShareStore".
 */
public class ModeShareStore {
    private final SharedPreferences prefs;

    public ModeShareStore(Context context) {
        prefs = context.getSharedPreferences("ModeShareStore", Context.MODE_PRIVATE);
    }

    /**
     * Replaces whatever was shared before, keeping the steps' order. An empty list stores "[]"; a
     * null modeId leaves that key out.
     */
    public void share(ArrayList<ColorStep> steps) {
        JSONArray array = new JSONArray();
        try {
            for (ColorStep step : steps) {
                array.put(new JSONObject().put("color", step.getColor()).put("index", step.getIndex())
                        .put("modeId", step.getModeId()));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        prefs.edit().putString("steps", array.toString()).apply();
    }
}
