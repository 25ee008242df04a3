// A small stand-in for the bulb library's BLEPeripheralClient, written for this project: the GATT
// link to one bulb over Android's BluetoothGatt. Frames are written to FFE9 (service FFE5);
// answers arrive as notifications of FFE4 (service FFE0). The blocking calls must run off the
// main thread.
package com.blebulb.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.clj.fastble.BleManager;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BLEPeripheralClient {
    public static final UUID SERVICE_WRITE = uuid16(0xFFE5);
    public static final UUID CHAR_WRITE = uuid16(0xFFE9);
    public static final UUID SERVICE_NOTIFY = uuid16(0xFFE0);
    public static final UUID CHAR_NOTIFY = uuid16(0xFFE4);
    static final UUID CCCD = uuid16(0x2902);

    protected final Context context;
    protected final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private volatile boolean connected;
    private CountDownLatch connectLatch, servicesLatch, writeLatch;

    // the request waiting for its answer
    private final Object answerLock = new Object();
    private int expectedLead = -1;
    private byte[] answer;

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    public BLEPeripheralClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public boolean isConnected() {
        return connected;
    }

    /** Opens the link, discovers the services and turns the notifications on; blocks up to timeoutMs per step. */
    public synchronized boolean connect(long timeoutMs) {
        if (connected && writeChar != null) return true;
        close();
        connectLatch = new CountDownLatch(1);
        servicesLatch = new CountDownLatch(1);
        BluetoothGatt g = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        gatt = g;
        if (g == null || !await(connectLatch, timeoutMs) || !connected) {
            close();
            return false;
        }
        if (!g.discoverServices() || !await(servicesLatch, timeoutMs)) {
            close();
            return false;
        }
        BluetoothGattService ws = g.getService(SERVICE_WRITE);
        BluetoothGattService ns = g.getService(SERVICE_NOTIFY);
        BluetoothGattCharacteristic nc = ns == null ? null : ns.getCharacteristic(CHAR_NOTIFY);
        BluetoothGattCharacteristic wc = ws == null ? null : ws.getCharacteristic(CHAR_WRITE);
        if (wc == null || nc == null) {
            close();
            return false;
        }
        g.setCharacteristicNotification(nc, true);
        BluetoothGattDescriptor cccd = nc.getDescriptor(CCCD);
        if (cccd != null) {
            g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        writeChar = wc;
        return true;
    }

    public synchronized void disconnect() {
        close();
    }

    private void close() {
        writeChar = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        if (connected) {
            connected = false;
            BleManager.getInstance().setConnected(device, false);
        }
    }

    /** Writes one frame and waits for the write to be confirmed. */
    public boolean write(byte[] data) {
        return write(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /** Writes one frame without asking for a confirmation (the legacy firmware gives none). */
    public boolean writeNoResponse(byte[] data) {
        return write(data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    private synchronized boolean write(byte[] data, int writeType) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = writeChar;
        if (!connected || g == null || c == null) return false;
        writeLatch = new CountDownLatch(1);
        if (g.writeCharacteristic(c, data, writeType) != BluetoothGatt.GATT_SUCCESS) return false;
        return writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE || await(writeLatch, 1000);
    }

    /**
     * Writes a frame and returns the first notification starting with answerLead that arrives
     * within timeoutMs, or null.
     */
    public byte[] request(byte[] data, int answerLead, long timeoutMs) {
        synchronized (answerLock) {
            expectedLead = answerLead & 0xFF;
            answer = null;
        }
        try {
            if (!write(data)) return null;
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (answerLock) {
                while (answer == null) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) break;
                    answerLock.wait(left);
                }
                return answer;
            }
        } catch (InterruptedException e) {
            return null;
        } finally {
            synchronized (answerLock) {
                expectedLead = -1;
            }
        }
    }

    private void onNotification(byte[] value) {
        if (value == null || value.length == 0) return;
        synchronized (answerLock) {
            if (answer == null && (value[0] & 0xFF) == expectedLead) {
                answer = value.clone();
                answerLock.notifyAll();
            }
        }
    }

    private static boolean await(CountDownLatch latch, long timeoutMs) {
        try {
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                BleManager.getInstance().setConnected(device, true);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connected) BleManager.getInstance().setConnected(device, false);
                connected = false;
            }
            if (connectLatch != null) connectLatch.countDown();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && servicesLatch != null) servicesLatch.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (writeLatch != null) writeLatch.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (CHAR_NOTIFY.equals(c.getUuid())) onNotification(value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (CHAR_NOTIFY.equals(c.getUuid())) onNotification(c.getValue());
        }
    };
}
