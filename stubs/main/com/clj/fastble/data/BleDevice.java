// A small stand-in for the FastBle library's BleDevice, written for this project: one connected
// Bluetooth LE device, its advertised name and address.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;

    /**
     * getName and getMac throw on a null device here, where FastBle's BleDevice returns null.
     */
    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }
}
