/*
 * Loads and appends custom modes kept as one JSON array string under the key "modes". getModes
 * parses the whole array into CustomMode objects. save reads the array, appends one object built
 * by toJson and writes the array back.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The saved custom modes, kept as one JSON array in the shared preferences "CustomModeStore".
 */
public class CustomModeStore {
    private final SharedPreferences prefs;

    public CustomModeStore(Context context) {
        prefs = context.getSharedPreferences("CustomModeStore", Context.MODE_PRIVATE);
    }

    public ArrayList<CustomMode> getModes() {
        ArrayList<CustomMode> modes = new ArrayList<>();
        try {
            // A missing key reads as "[]", giving an empty list; any missing or wrongly typed
            // field throws JSONException, which is rethrown unchecked.
            JSONArray array = new JSONArray(prefs.getString("modes", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CustomMode mode = new CustomMode();
                mode.setId(o.getString("id"));
                mode.setName(o.getString("name"));
                mode.setType(o.getInt("type"));
                mode.setEffectType(o.getInt("effectType"));
                ArrayList<ColorStep> steps = new ArrayList<>();
                JSONArray s = o.getJSONArray("steps");
                for (int j = 0; j < s.length(); j++) {
                    JSONObject step = s.getJSONObject(j);
                    // Each step takes its mode's id, which is not stored per step.
                    steps.add(new ColorStep(step.getInt("color"), step.getInt("index"), mode.getId()));
                }
                mode.setSteps(steps);
                modes.add(mode);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return modes;
    }

    /** Adds the mode. */
    public void save(CustomMode mode) {
        try {
            JSONArray array = new JSONArray(prefs.getString("modes", "[]"));
            // Appends without looking at ids, so saving the same mode twice stores two entries.
            array.put(toJson(mode));
            // apply() writes to disk asynchronously, but it updates the in-memory preferences at
            // once, so a getModes right after already sees the new string.
            prefs.edit().putString("modes", array.toString()).apply();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject toJson(CustomMode mode) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", mode.getId());
        o.put("name", mode.getName());
        o.put("type", mode.getType());
        o.put("effectType", mode.getEffectType());
        JSONArray steps = new JSONArray();
        for (ColorStep step : mode.getSteps()) {
            // Only colour and index are stored for a step; modeId is rebuilt from the mode on
            // load.
            steps.put(new JSONObject().put("color", step.getColor()).put("index", step.getIndex()));
        }
        o.put("steps", steps);
        return o;
    }
}
