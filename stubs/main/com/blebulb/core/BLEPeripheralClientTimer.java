// A small stand-in for the bulb library's BLEPeripheralClientTimer, written for this project: the
// link to a bulb that carries the timer module ("LEDTimer" bulbs). It talks over the same GATT
// link as BLEPeripheralClient; the module's own commands are built in the app's BleCommands.
package com.blebulb.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BLEPeripheralClientTimer extends BLEPeripheralClient {
    public BLEPeripheralClientTimer(Context context, BluetoothDevice device) {
        super(context, device);
    }
}
