/*
 * Handles power broadcasts from a home-screen widget. It reads the widget id from the intent and
 * shows a toast when the Bluetooth adapter is off. It then loads the device addresses stored for
 * that widget, turns them into device records and switches them on or off according to the action.
 */
package com.Welrerio.LEDBluetoothV2.AppWidget;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Data.DeviceListHelper;
import com.Welrerio.LEDBluetoothV2.Data.WidgetDataHelper;
import com.Welrerio.LEDBluetoothV2.b.PowerController;

import java.util.ArrayList;

public class WidgetManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When the intent carries no widget id, -1 is used and still passed to the address lookup
        // below.
        int widgetId =
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppLog.log("----------------------------------WidgetManagerReceiver----------------------");

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // The toast only warns; execution continues, so the power command is still issued.
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(
                    context,
                    context.getText(R.string.Widget_openBluetooth),
                    Toast.LENGTH_SHORT).show();
        }

        ArrayList<String> addresses = WidgetDataHelper.getWidgetDevices(widgetId, context);
        ArrayList<LedDeviceInfo> devices = DeviceListHelper.getDevices(addresses, context);

        // Actions other than these two load devices but send no command.
        if (intent.getAction().equals("action.widget.PowerOff")) {
            PowerController.setPower(false, devices);
        } else if (intent.getAction().equals("action.widget.PowerOn")) {
            PowerController.setPower(true, devices);
        }
    }
}
