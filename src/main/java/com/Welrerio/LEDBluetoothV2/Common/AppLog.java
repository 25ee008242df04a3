/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.util.Log;

/** The app's debug log. */
public class AppLog {

    private static final String TAG = "LEDBluetooth";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
