package com.Welrerio.LEDBluetoothV2.Common;

import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;

/**
 * The application: keeps itself reachable for code without a context, the package name, a main
 * thread handler and a guard against repeated taps.
 */
public class App extends Application {

    private static App instance;

    public String packageName;
    private Handler handler;
    private long lastActionTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here; getHandler and isTooSoon fail if called before the application is
        // created.
        instance = this;
        packageName = getPackageName();
        handler = new Handler(getMainLooper());
    }

    public static App getInstance() {
        return instance;
    }

    public static Handler getHandler() {
        return instance.handler;
    }

    /** True when the previous accepted call was less than the given milliseconds ago. */
    public static boolean isTooSoon(long millis) {
        long now = SystemClock.elapsedRealtime();
        // 0 means no call yet. Only accepted calls move lastActionTime, so rejected taps do not
        // extend the wait. elapsedRealtime ignores wall-clock changes.
        if (instance.lastActionTime != 0 && now - instance.lastActionTime < millis) return true;
        instance.lastActionTime = now;
        return false;
    }
}
