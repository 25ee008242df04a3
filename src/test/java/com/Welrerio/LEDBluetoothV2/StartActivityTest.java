/*
 * Robolectric tests of the start screen. One follows a share deep link from launch to the device
 * list. It checks that the link's mode data and name ride along in the list's intent and that both
 * simulated bulbs get listed. The other turns Location and Bluetooth off and checks that
 * cancelling both settings requests finishes the start screen. Bulbs come from StandInBulb, whose
 * static registry is cleared after each test.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInBulb;
import standin.StartRun;

/** Start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @After
    public void tearDown() {
        // StandInBulb keeps installed bulbs in a static map that outlives a test; reset
        // disconnects them, drops them from scans and stops their threads.
        StandInBulb.reset();
    }

    @Test
    public void startReachesTheListWithBothBulbsAndHandsOnTheCustomMode() {
        BluetoothAdapter adapter = StartRun.prepareDevice();
        StandInBulb.install(adapter, "11:22:33:44:55:01", "LEDBLE-One", 68, 3);
        // A different MAC on the same adapter keeps the first bulb, since install only evicts a
        // bulb with the same MAC or another adapter.
        StandInBulb.install(adapter, "11:22:33:44:55:02", "LEDBLE-Two", 68, 3);
        // The act, data and name query values are expected back as the CustomModeData and
        // CustomModeName extras checked below.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ledbluetooth://share?act=custom&data=99AA&name=Mine"));

        final DeviceListActivity list = StartRun.startToDeviceList(link);

        assertNotNull(list);
        assertEquals("99AA", list.getIntent().getStringExtra("CustomModeData"));
        assertEquals("Mine", list.getIntent().getStringExtra("CustomModeName"));
        // Scan results arrive asynchronously, so the list's visible text is polled for up to ten
        // seconds instead of read once.
        assertTrue(StartRun.waitFor(() -> {
            String text = StartRun.visibleText(list.getWindow().getDecorView());
            return text.contains("LEDBLE-One") && text.contains("LEDBLE-Two");
        }, 10000));
    }

    /** Location and Bluetooth off: the location settings first, then still the Bluetooth question. */
    @Test
    public void bluetoothLeftOffClosesTheApp() {
        BluetoothAdapter adapter = StartRun.prepareDevice();
        shadowOf(adapter).setEnabled(false);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(false);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();

        // The latest dialog is taken to be the location prompt; its positive button must start the
        // location settings screen for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work the click posted before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Cancelling location settings must not end start-up: the Bluetooth enable request is
        // expected next.
        shadowOf(start).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);

        Intent request = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(start).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);

        // Cancelling the enable request as well leaves the start screen finishing.
        assertTrue(start.isFinishing());
    }
}
