// A small stand-in for the FastBle library's BleManager, written for this project: it knows the
// devices whose GATT link is up, as the links report their connection state changes.
package com.clj.fastble;

import android.bluetooth.BluetoothDevice;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BleManager {
    private static final BleManager instance = new BleManager();
    private final Map<String, BluetoothDevice> connected = new LinkedHashMap<String, BluetoothDevice>();

    public static BleManager getInstance() {
        return instance;
    }

    /** Called by a GATT link when it comes up (true) or goes down (false). */
    public synchronized void setConnected(BluetoothDevice device, boolean isConnected) {
        if (isConnected) {
            connected.put(device.getAddress(), device);
        } else {
            connected.remove(device.getAddress());
        }
    }

    public synchronized List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<BleDevice>();
        for (BluetoothDevice device : connected.values()) {
            list.add(new BleDevice(device));
        }
        return list;
    }
}
