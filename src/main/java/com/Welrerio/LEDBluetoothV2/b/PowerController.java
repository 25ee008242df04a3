/*
 * Switches a list of saved devices on or off one after another on a new thread, so the caller does
 * not wait on Bluetooth. For each device it uses the client held by the running CommManager and
 * connects it through the manager. When there is no manager, or the manager has no client for the
 * device, it opens a short link of its own with a fixed connect timeout and closes it after
 * sending. The device version decides whether a timer-module client gets the timer power command
 * or the plain power frame. That version is read from the bulb on an own link, or taken from the
 * manager's device info otherwise.
 */
package com.Welrerio.LEDBluetoothV2.b;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.blebulb.core.BLEPeripheralClient;
import com.blebulb.core.BLEPeripheralClientTimer;

import java.util.ArrayList;

/**
 * Turns saved devices on or off, on a background thread. Devices the running CommManager knows go
 * through its links; others (the app not running, as from the home-screen widget) get a link of
 * their own for the command. Timer-module bulbs from version 3 take their own power command.
 */
public class PowerController {

    /**
     * The list is read on the worker thread, so the caller should not change it while the thread
     * runs. A device that cannot be reached is skipped by an early return, and the loop goes on to
     * the next one.
     */
    public static void setPower(final boolean on, final ArrayList<LedDeviceInfo> devices) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (LedDeviceInfo info : devices) {
                    setPower(on, info);
                }
            }
        }).start();
    }

    private static void setPower(boolean on, LedDeviceInfo info) {
        CommManager manager = CommManager.getInstance();
        BLEPeripheralClient client = manager == null ? null : manager.getClient(info.getUniId());
        int version;
        // A null client means the link is owned here, whether there is no manager or the manager
        // does not know this address.
        boolean ownLink = client == null;
        if (ownLink) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Without an enabled adapter no link can be made, so this device is skipped without
            // any report.
            if (adapter == null || !adapter.isEnabled()) return;
            Context context = App.getInstance();
            client = LedDeviceInfo.isTimerModule(info.getModelName())
                    ? new BLEPeripheralClientTimer(context, adapter.getRemoteDevice(info.getUniId()))
                    : new BLEPeripheralClient(context, adapter.getRemoteDevice(info.getUniId()));
            // Connecting waits up to 5000 and the state read up to 2000. An unreachable device
            // costs at most the connect wait.
            if (!client.connect(5000)) return;
            DeviceStateInfoBase state = BleCommands.readDeviceState(client, 2000).getData();
            // If the state read returns no data, the version saved with the device is used
            // instead.
            version = state == null ? info.getVersion() : state.getVersion();
        } else {
            if (!manager.connect(info.getUniId())) return;
            version = manager.getDeviceInfo(info.getUniId()).getVersion();
        }
        // The exact class check, not instanceof, limits the timer command to a plain
        // BLEPeripheralClientTimer. Version 3 or above is also required, so a version 2 timer
        // module gets the plain power frame.
        if (client.getClass() == BLEPeripheralClientTimer.class && version >= 3) {
            BleCommands.setTimerPower((BLEPeripheralClientTimer) client, on);
        } else {
            client.write(CommandBuilder.buildPowerCommand(on));
        }
        // Only links opened here are closed; the manager's links stay up for its later commands.
        if (ownLink) client.disconnect();
    }
}
