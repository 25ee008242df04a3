package com.Welrerio.LEDBluetoothV2;

/**
 * The sun-mode editor of the types LedDeviceInfo.usesSunModeFor26 names (21 and 52). Their
 * bulbs take the same sun-mode timer slots, so it edits and saves as TimerEditChangeSunModeActivity.
 */
public class TimerEditChangeSunModeFor26Activity extends TimerEditChangeSunModeActivity {
}
