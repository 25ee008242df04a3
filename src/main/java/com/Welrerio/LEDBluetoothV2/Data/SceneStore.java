/*
 * Stores scenes in their own preferences file, with the scene id as the key and the JSON of name,
 * colour and date as the value. save and delete change one key each, and getAll parses every key.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * The saved scenes, kept in SharedPreferences: one entry per scene id holding its name, colour and
 * date as JSON.
 */
public class SceneStore {
    private SharedPreferences preferences;

    public SceneStore(Context context) {
        preferences = context.getSharedPreferences("scenes", Context.MODE_PRIVATE);
    }

    /**
     * The scenes come in the order of the preferences map's key set, not sorted by date or name.
     */
    public ArrayList<Scene> getAll() {
        ArrayList<Scene> scenes = new ArrayList<>();
        for (String id : preferences.getAll().keySet()) {
            try {
                // Every key in this file is expected to hold scene JSON. One entry that does not
                // parse throws and stops the whole list.
                JSONObject json = new JSONObject(preferences.getString(id, null));
                Scene scene = new Scene();
                scene.setId(id);
                scene.setName(json.getString("name"));
                scene.setColor(json.getInt("color"));
                scene.setDate(new Date(json.getLong("date")));
                scenes.add(scene);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return scenes;
    }

    /** Adds the scene, or replaces the stored one with the same id. */
    public void save(Scene scene) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", scene.getName());
            json.put("color", scene.getColor());
            // The date is stored as epoch milliseconds and read back with new Date(long). A scene
            // must have a date before it is saved.
            json.put("date", scene.getDate().getTime());
            preferences.edit().putString(scene.getId(), json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(String id) {
        // Only the scene entry is removed. Its per-device settings are deleted separately, through
        // DeviceSceneStore.deleteByScene.
        preferences.edit().remove(id).apply();
    }
}
