package com.Welrerio.LEDBluetoothV2.COMM;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupStore;
import com.blebulb.core.BLEPeripheralClient;
import com.blebulb.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

/**
 * The link to all bulbs: scans for them (BluetoothLeScanner.startScan), keeps one LedDeviceInfo and
 * one client per bulb found, connects and sends. Observers are told on the main thread: with null
 * when the set of devices changes, with the LedDeviceInfo when one device's state changes.
 * connect* block and run off the main thread.
 */
public class CommManager extends Observable {
    private static final long SCAN_TIME = 10000;
    private static final long CONNECT_TIMEOUT = 5000;

    private static CommManager instance;

    private final BluetoothAdapter adapter;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<String, LedDeviceInfo> devices = new LinkedHashMap<String, LedDeviceInfo>();
    private final LinkedHashMap<String, BLEPeripheralClient> clients = new LinkedHashMap<String, BLEPeripheralClient>();
    private boolean scanning;

    private CommManager(BluetoothAdapter adapter, Context context) {
        this.adapter = adapter;
        // The application context keeps the long-lived singleton from holding an activity.
        this.context = context.getApplicationContext();
    }

    public static void init(BluetoothAdapter adapter, Context context) {
        // The old scan is stopped so its callback no longer feeds a manager that is being
        // replaced.
        if (instance != null) instance.stopScan();
        instance = new CommManager(adapter, context);
    }

    /** Null before init. */
    public static CommManager getInstance() {
        return instance;
    }

    /** Starts the manager's work: the first scan for bulbs. */
    public void start() {
        startScan();
    }

    public void startScan() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off. A running scan is neither restarted nor
        // given a later stop.
        if (scanner == null || scanning) return;
        scanning = true;
        scanner.startScan(scanCallback);
        // The scan ends on its own after SCAN_TIME (10 s), on the main thread.
        handler.postDelayed(stopTask, SCAN_TIME);
    }

    private void stopScan() {
        // Removing the pending stop lets an early stop cancel it, so a later scan gets its full 10
        // s.
        handler.removeCallbacks(stopTask);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // The scanner is stopped only when a scan was started, and with the same callback object
        // startScan registered.
        if (scanning && scanner != null) scanner.stopScan(scanCallback);
        scanning = false;
    }

    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) addDevice(result);
        }
    };

    private void addDevice(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = device.getName();
        // If the device object has no name, the name advertised in the scan record is tried.
        if (name == null && result.getScanRecord() != null) name = result.getScanRecord().getDeviceName();
        if (!LedDeviceInfo.isLedName(name)) return;
        String mac = device.getAddress();
        synchronized (this) {
            // Repeated scan reports for a known MAC keep its existing info and client.
            if (devices.containsKey(mac)) return;
            LedDeviceInfo info = new LedDeviceInfo(mac, name);
            // Saved data is loaded before the info becomes visible in the map.
            DeviceGroupStore.loadSaved(info, context);
            devices.put(mac, info);
            // Timer modules get the timer client type that BleCommands' timer calls take.
            clients.put(mac, LedDeviceInfo.isTimerModule(name)
                    ? new BLEPeripheralClientTimer(context, device) : new BLEPeripheralClient(context, device));
        }
        AppLog.log("CommManager found " + name + " " + mac);
        // told after the running call returns, as a phone's scan reports come (even one inside startScan)
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyOnMain(null);
            }
        });
    }

    private void notifyOnMain(final Object data) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Without setChanged, notifyObservers tells no one.
            setChanged();
            notifyObservers(data);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setChanged();
                    notifyObservers(data);
                }
            });
        }
    }

    public synchronized ArrayList<LedDeviceInfo> getDevices() {
        // Returns a copy, so callers can iterate without the lock while scans add devices.
        return new ArrayList<LedDeviceInfo>(devices.values());
    }

    public synchronized LedDeviceInfo getDeviceInfo(String uniId) {
        return devices.get(uniId);
    }

    public synchronized BLEPeripheralClient getClient(String uniId) {
        return clients.get(uniId);
    }

    /** Connects one bulb (blocking) and reads its firmware version from its status answer. */
    public boolean connect(String uniId) {
        BLEPeripheralClient client = getClient(uniId);
        LedDeviceInfo info = getDeviceInfo(uniId);
        if (client == null || info == null) return false;
        // An existing link returns at once without reading the version again.
        if (client.isConnected()) return true;
        info.setState(LedDeviceInfo.DeviceState.STATE_CONNECTING);
        // Observers see "connecting" before the blocking connect starts.
        notifyOnMain(info);
        boolean ok = client.connect(CONNECT_TIMEOUT);
        if (ok) {
            // readStatus guarantees 12 bytes, so index 10 (VV) exists. If no answer comes, the
            // version is left as it was and the link still counts.
            byte[] status = BleCommands.readStatus(client, 2000);
            if (status != null) info.setVersion(status[10] & 0xFF);
        }
        info.setState(ok ? LedDeviceInfo.DeviceState.STATE_CONNECTED : LedDeviceInfo.DeviceState.STATE_DISCONNECTED);
        notifyOnMain(info);
        return ok;
    }

    /** Connects every listed bulb; true when all are connected. */
    public boolean connectAll(List<String> uniIds) {
        boolean all = true;
        for (String uniId : uniIds) {
            // Connections run one after another and go on past failures, so n bulbs can block for
            // up to n x (5 s + 2 s).
            if (!connect(uniId)) all = false;
        }
        return all;
    }

    /** Connects the listed bulbs that are not yet connected, whatever the outcome. */
    public void attachAll(List<String> uniIds) {
        connectAll(uniIds);
    }

    /** The bulbs the open screen controls; the other connected bulbs are let go. */
    public void setActiveDevices(List<String> uniIds) {
        ArrayList<BLEPeripheralClient> others = new ArrayList<BLEPeripheralClient>();
        synchronized (this) {
            for (String uniId : clients.keySet()) {
                BLEPeripheralClient client = clients.get(uniId);
                // Clients are collected under the lock and disconnected outside it, so the lock is
                // not held during client calls.
                if (!uniIds.contains(uniId) && client.isConnected()) others.add(client);
            }
        }
        for (BLEPeripheralClient client : others) disconnect(client);
    }

    private void disconnect(BLEPeripheralClient client) {
        client.disconnect();
        LedDeviceInfo info = getDeviceInfo(client.getAddress());
        // Observers are not told here; disconnectAll tells them once, with null.
        if (info != null) info.setState(LedDeviceInfo.DeviceState.STATE_DISCONNECTED);
    }

    /** Stops the scan and drops every link. */
    public void disconnectAll() {
        // The scan stops first, so no new device is added while links are dropped.
        stopScan();
        ArrayList<BLEPeripheralClient> all;
        synchronized (this) {
            all = new ArrayList<BLEPeripheralClient>(clients.values());
        }
        for (BLEPeripheralClient client : all) disconnect(client);
        notifyOnMain(null);
    }

    /** Writes the frame to one connected bulb; false when it is not connected or the write fails. */
    public boolean send(String uniId, byte[] data) {
        BLEPeripheralClient client = getClient(uniId);
        // An unknown uniId counts as a failed write.
        return client != null && client.write(data);
    }

    /** Writes the frame to every listed bulb; true when every write succeeded. */
    public boolean send(String[] uniIds, byte[] data) {
        boolean all = true;
        for (String uniId : uniIds) {
            // Writing continues to the remaining devices after a failure.
            if (!send(uniId, data)) all = false;
        }
        return all;
    }

    /** As send, for the legacy firmware, which takes writes without confirmation. */
    public boolean sendLegacyCommand(String[] uniIds, byte[] data) {
        boolean all = true;
        for (String uniId : uniIds) {
            BLEPeripheralClient client = getClient(uniId);
            // An unknown uniId counts as a failure, and the remaining devices are still written.
            if (client == null || !client.writeNoResponse(data)) all = false;
        }
        return all;
    }
}
