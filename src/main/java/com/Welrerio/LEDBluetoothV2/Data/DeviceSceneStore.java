package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-device settings of the scenes, kept in SharedPreferences: one entry per scene and device
 * (key "sceneId|deviceId") holding type, colour and brightness as JSON.
 */
public class DeviceSceneStore {
    private SharedPreferences preferences;

    public DeviceSceneStore(Context context) {
        preferences = context.getSharedPreferences("device_scenes", Context.MODE_PRIVATE);
    }

    /** The device's setting for the scene, or null when it has none. */
    public DeviceSceneSetting find(String sceneId, String deviceId) {
        // Built the same way as in save; the two must match for a setting to be found.
        String value = preferences.getString(sceneId + "|" + deviceId, null);
        if (value == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            DeviceSceneSetting setting = new DeviceSceneSetting();
            setting.setSceneId(sceneId);
            setting.setDeviceId(deviceId);
            // A stored entry missing any of these fields throws IllegalStateException.
            setting.setType(json.getInt("type"));
            setting.setColor(json.getInt("color"));
            setting.setBrightness(json.getInt("brightness"));
            return setting;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the setting, or replaces the one stored for the same scene and device. */
    public void save(DeviceSceneSetting setting) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", setting.getType());
            json.put("color", setting.getColor());
            json.put("brightness", setting.getBrightness());
            // apply writes to disk in the background; find sees the new value at once.
            preferences.edit().putString(setting.getSceneId() + "|" + setting.getDeviceId(), json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes every device's setting for the scene in one commit. The prefix includes "|", so
     * scene "1" does not match the keys of scene "10".
     */
    public void deleteByScene(String sceneId) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(sceneId + "|")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
