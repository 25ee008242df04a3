/*
 * Runs the device-list screen and the widget broadcast against two StandInBulb devices, checking
 * what the list shows and what each bulb receives. A test installs the bulbs and may save them
 * under names and groups through DeviceGroupStore. It then opens DeviceListActivity, waits for
 * text and clicks buttons inside rows found by their leading text. setUp clears the CommManager
 * singleton by reflection before each test, and tearDown disconnects what it connected and resets
 * the bulbs. Scanning and connecting finish off the test thread, so most checks poll with
 * StartRun.waitFor.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroup;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupStore;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInBulb;
import standin.StartRun;

/** Scan and list, connect from a row, power, widget; the link to the bulbs. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * The first and second bulb's addresses; the widget data and the connected-device check use
     * the same two.
     */
    static final String A = "11:22:33:44:55:01", B = "11:22:33:44:55:02";
    final Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter;
    StandInBulb one, two;

    @Before
    public void setUp() throws Exception {
        // Setting the private static field to null makes each test start without a CommManager, so
        // the screens it opens build a fresh one.
        Field f = CommManager.class.getDeclaredField("instance");   // the app not running yet
        f.setAccessible(true);
        f.set(null, null);
        adapter = StartRun.prepareDevice();
    }

    @After
    public void tearDown() {
        // A test may end before any CommManager exists, hence the null check.
        if (CommManager.getInstance() != null) CommManager.getInstance().disconnectAll();
        StandInBulb.reset();
    }

    private void install(String prefix, int version) {
        one = StandInBulb.install(adapter, A, prefix + "-One", 68, version);
        two = StandInBulb.install(adapter, B, prefix + "-Two", 68, version);
    }

    /** The bulbs as added before (type 68, Kitchen and Hall lamp), in the group if named. */
    private void saved(String group, StandInBulb... bulbs) {
        // With a group name the group is created first and each saved bulb is added to it by id;
        // null saves the bulbs ungrouped.
        DeviceGroup g = group == null ? null : DeviceGroupStore.createGroup(group, app);
        for (StandInBulb bulb : bulbs) {
            LedDeviceInfo info = new LedDeviceInfo(bulb.mac, bulb.name);
            // The name depends only on which field holds the bulb: one becomes Kitchen, any other
            // Hall lamp.
            info.setName(bulb == one ? "Kitchen" : "Hall lamp");
            info.setType(68);
            DeviceGroupStore.saveDevice(info, app);
            if (g != null) DeviceGroupStore.addToGroup(info, new ArrayList<String>(), g.getId(), app);
        }
    }

    private DeviceListActivity openList(String... shown) {
        DeviceListActivity list = StartRun.startToDeviceList(new Intent(Intent.ACTION_MAIN));
        assertNotNull(list);
        // Polls for up to 10 s until all given texts show at once; text(list)::contains is
        // evaluated on each poll, so every check reads the screen afresh.
        assertTrue(StartRun.waitFor(() -> Arrays.stream(shown).allMatch(text(list)::contains), 10000));
        return list;
    }

    private static String text(DeviceListActivity list) {
        return StartRun.visibleText(list.getWindow().getDecorView());
    }

    private static View row(DeviceListActivity list, String start) {
        // Only rows currently laid out are children of the list view, so members of a collapsed
        // group cannot be found here.
        ExpandableListView lv = list.findViewById(R.id.activity_devicelist_lstDevice);
        for (int i = 0; i < lv.getChildCount(); i++) {
            // The first row whose visible text starts with the given prefix wins, so "Hall (1)"
            // picks the group row and "Hall lamp" the device row.
            if (StartRun.visibleText(lv.getChildAt(i)).startsWith(start)) return lv.getChildAt(i);
        }
        // The failure message includes the whole screen text, showing what was visible instead.
        throw new AssertionError("no row " + start + " in\n" + text(list));
    }

    private static void click(DeviceListActivity list, String row, int button) {
        // Looking the button up inside the row clicks that row's own button rather than the first
        // one on screen with the same id.
        row(list, row).findViewById(button).performClick();
    }

    @Test
    public void scanListsBothBulbsInTheirGroupsAndKeepsACollapsedGroup() {
        install("LEDBLE", 3);
        saved("Hall", one);
        DeviceListActivity list = openList("Hall (1)", "Kitchen", "LEDBLE-Two");
        // A scanned bulb that was never saved offers Add, while a saved one offers Connect.
        assertTrue(StartRun.visibleText(row(list, "LEDBLE-Two")).contains("Add"));   // not added yet
        assertTrue(StartRun.visibleText(row(list, "Kitchen")).contains("Connect"));

        ExpandableListView lv = list.findViewById(R.id.activity_devicelist_lstDevice);
        View group = row(list, "Hall (1)");
        // Clicking the group header collapses it, which hides its member Kitchen.
        lv.performItemClick(group, lv.getPositionForView(group), 0);
        assertTrue(StartRun.waitFor(() -> !text(list).contains("Kitchen"), 2000));

        // A new activity from the same intent must still show the group collapsed while listing
        // the ungrouped bulb, so the collapsed state outlives the first screen.
        DeviceListActivity again = Robolectric.buildActivity(DeviceListActivity.class, list.getIntent()).setup().get();
        assertTrue(StartRun.waitFor(() -> text(again).contains("LEDBLE-Two"), 2000));
        assertTrue(text(again).contains("Hall (1)"));
        assertFalse(text(again).contains("Kitchen"));
    }

    @Test
    public void savedTypesOrderTheListFromTheFirstScan() {
        install("LEDBLE", 3);
        // The first bulb is saved as type 2 under another name, and the second as type 68.
        LedDeviceInfo bed = new LedDeviceInfo(A, one.name);
        bed.setName("Bed CCT");
        bed.setType(2);
        DeviceGroupStore.saveDevice(bed, app);
        saved(null, two);                                                        // Hall lamp, type 68
        String shown = text(openList("Bed CCT", "Hall lamp"));
        assertTrue(shown.indexOf("Hall lamp") < shown.indexOf("Bed CCT"));      // the larger type first
    }

    @Test
    public void emptyListShowsItsNoteUntilTheScanButtonFindsABulb() {
        install("LEDBLE", 3);
        // With both bulbs out of reach the first scan finds nothing, and the empty-list note is
        // shown.
        one.setInReach(false);
        two.setInReach(false);
        DeviceListActivity list = openList(app.getString(R.string.device_list_no_device));

        two.setInReach(true);
        list.findViewById(R.id.activity_devicelist_btn_Scan).performClick();
        // Idles the main looper for half a second so the scan work posted by the click runs.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(StartRun.waitFor(() -> text(list).contains("LEDBLE-Two"), 5000));
        assertFalse(text(list).contains(app.getString(R.string.device_list_no_device)));
        // Only the bulb put back in reach is listed.
        assertFalse(text(list).contains("LEDBLE-One"));
    }

    @Test
    public void connectFromTheRowConnectsThatBulbOnly() {
        install("LEDBLE", 3);
        saved(null, one, two);
        DeviceListActivity list = openList("Kitchen", "Hall lamp");

        click(list, "Kitchen", R.id.item_devicelist_device_btnConnect);

        // The Connect label leaving the row marks the link as made; then only bulb one is
        // connected, both on the bulb and in BleManager.
        assertTrue(StartRun.waitFor(() -> !StartRun.visibleText(row(list, "Kitchen")).contains("Connect"), 5000));
        assertTrue(one.isConnected());
        assertFalse(two.isConnected());
        String macs = BleManager.getInstance().getAllConnectedDevice().stream().map(BleDevice::getMac)
                .collect(Collectors.joining(","));
        assertTrue(macs.contains(A));
        assertFalse(macs.contains(B));
    }

    @Test
    public void groupPowerSwitchesBothBulbsAndARowTurnsItsBulbOn() {
        install("LEDBLE", 3);
        saved("Hall", one, two);
        DeviceListActivity list = openList("Hall (2)", "Kitchen", "Hall lamp");

        // The group's Off and On buttons act on every member.
        click(list, "Hall (2)", R.id.item_devicelist_group_btnOff);
        assertTrue(StartRun.waitFor(() -> !one.isPowerOn() && !two.isPowerOn(), 5000));
        click(list, "Hall (2)", R.id.item_devicelist_group_btnOn);
        assertTrue(StartRun.waitFor(() -> one.isPowerOn() && two.isPowerOn(), 5000));

        // Switching the second bulb off on the device itself lets the row's power button be
        // checked alone.
        two.setPowerOn(false);
        click(list, "Hall lamp", R.id.item_devicelist_device_btnPower);
        assertTrue(StartRun.waitFor(two::isPowerOn, 5000));
    }

    @Test
    public void timerModuleTakesItsOwnPowerCommandFromVersion3() {
        // Same name prefix but different versions: version 3 receives the 0x3B .. 0xB3 frame,
        // version 2 the 0xCC .. 0x33 power frame.
        one = StandInBulb.install(adapter, A, "LEDTimer-One", 68, 3);
        two = StandInBulb.install(adapter, B, "LEDTimer-Two", 68, 2);
        saved("Hall", one, two);
        DeviceListActivity list = openList("Hall (2)", "Kitchen", "Hall lamp");

        click(list, "Hall (2)", R.id.item_devicelist_group_btnOff);
        assertTrue(StartRun.waitFor(() -> !one.isPowerOn() && !two.isPowerOn(), 5000));
        // As in the plain power frame, the middle byte is 0x24 for off and 0x23 for on.
        assertArrayEquals(new byte[]{0x3B, 0x24, (byte) 0xB3}, one.lastFrame());
        assertArrayEquals(new byte[]{(byte) 0xCC, 0x24, 0x33}, two.lastFrame());

        click(list, "Kitchen", R.id.item_devicelist_device_btnPower);
        assertTrue(StartRun.waitFor(one::isPowerOn, 5000));
        assertArrayEquals(new byte[]{0x3B, 0x23, (byte) 0xB3}, one.lastFrame());
    }

    @Test
    public void bulbOutOfReachEndsInTheFailureMessages() {
        install("LEDBLE", 3);
        saved(null, one, two);
        DeviceListActivity list = openList("Kitchen", "Hall lamp");
        // Taken out of reach only after the list shows it, so the following power attempt fails.
        one.setInReach(false);

        click(list, "Kitchen", R.id.item_devicelist_device_btnPower);
        assertTrue(StartRun.waitFor(() -> app.getString(R.string.LIST_Turn_Failed_Try)
                .equals(ShadowToast.getTextOfLatestToast()), 8000));

        row(list, "Kitchen").performClick();   // open its control screen
        // A failed connection must show an alert titled with the connecting-failed text, and no
        // control screen is started.
        assertTrue(StartRun.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing()
                    && app.getString(R.string.LIST_Connecting_failed).equals(shadowOf(d).getTitle().toString());
        }, 8000));
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        assertFalse(one.isConnected());
    }

    private void widget(String action, int id) {
        // Stores a JSON array of both addresses under widget_<id> in the WidgetDataHelper
        // preferences, then broadcasts the action to this package with that id. It idles the main
        // looper so the receiver runs.
        app.getSharedPreferences("WidgetDataHelper", 0).edit()
                .putString("widget_" + id, "[\"" + A + "\",\"" + B + "\"]").commit();
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void widgetBroadcastPowersItsStoredBulbsAndAsksForBluetooth() {
        install("LEDBLE", 3);
        saved(null, one, two);

        widget("action.widget.PowerOff", 7);
        assertTrue(StartRun.waitFor(() -> !one.isPowerOn() && !two.isPowerOn(), 10000));
        assertTrue(StartRun.waitFor(() -> !one.isConnected() && !two.isConnected(), 2000));   // its own links end
        widget("action.widget.PowerOn", 7);
        assertTrue(StartRun.waitFor(() -> one.isPowerOn() && two.isPowerOn(), 10000));
        // While Bluetooth is on, the widget shows no toast at all.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // With the adapter disabled the broadcast asks for Bluetooth, and the toast is there as
        // soon as the looper has idled.
        shadowOf(adapter).setEnabled(false);
        widget("action.widget.PowerOff", 7);
        assertEquals(app.getString(R.string.Widget_openBluetooth), ShadowToast.getTextOfLatestToast());
    }
}
