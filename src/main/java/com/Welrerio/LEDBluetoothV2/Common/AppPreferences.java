package com.Welrerio.LEDBluetoothV2.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's settings, kept in SharedPreferences, plus the scene pictures kept as files named
 * after their scene id.
 */
public class AppPreferences {

    /** Set when the device list is left: the app is exiting. */
    public static boolean exitFlag = false;
    /** Set when the device list is left: cached device data is stale. */
    public static boolean clearCache = false;

    private static AppPreferences instance;
    private final App app;
    private final SharedPreferences preferences;

    private AppPreferences(App app) {
        this.app = app;
        preferences = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    /** The preferences of the running application. */
    public static synchronized AppPreferences getInstance() {
        // Rebuilt whenever the application object changed, so the preferences never belong to a
        // previous application instance.
        if (instance == null || instance.app != App.getInstance()) instance = new AppPreferences(App.getInstance());
        return instance;
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background; a read right after already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /** Colour of DIY slot 1..5. */
    public int getColor(int slot, int defValue) {
        // One key per slot ("DIY_COLOR_1" and so on); the slot number is not range-checked.
        return getInt("DIY_COLOR_" + slot, defValue);
    }

    public void setColor(int slot, int color) {
        putInt("DIY_COLOR_" + slot, color);
    }

    /** Brightness (0..1) of DIY slot 1..5. */
    public float getBrightness(int slot, float defValue) {
        return preferences.getFloat("DIY_BRIGHTNESS_" + slot, defValue);
    }

    public void setBrightness(int slot, float brightness) {
        preferences.edit().putFloat("DIY_BRIGHTNESS_" + slot, brightness).apply();
    }

    /** Writes the picture as dir/id.jpg. */
    public void saveBitmap(String id, Bitmap bitmap, File dir) throws FileNotFoundException {
        // An existing picture with the same id is overwritten; a missing dir throws
        // FileNotFoundException.
        FileOutputStream out = new FileOutputStream(new File(dir, id + ".jpg"));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        try {
            // A failed close is only logged and not passed on.
            out.close();
        } catch (IOException e) {
            AppLog.log("saveBitmap: " + e);
        }
    }

    public void deleteBitmap(String id, File dir) {
        // The result is not checked, so deleting a picture that does not exist is not an error.
        new File(dir, id + ".jpg").delete();
    }
}
