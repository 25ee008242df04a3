/*
 * Drives the timer list and its editors through the UI against a StandInBulb, then checks what
 * reached the bulb. connect installs the bulb and links it through CommManager; tab builds a
 * device tab screen with the extras the device list passes; tapTimers presses the timer entry and
 * next builds whatever activity was started. settle waits out the loading dialog after each screen
 * or menu step. save hands the editor's result to the list by hand. Assertions read the bulb's six
 * timer slots, indexed by StandInBulb's EN to IW constants, its log of written frames, and rows
 * rebuilt from the list adapter.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInBulb.*;
import static standin.StartRun.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Data.TimerDataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import smb.util.TimeUtils;
import standin.StandInBulb;
import standin.StartRun;

/** Timer lists and editors as a user uses them, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TimerListTest {
    /**
     * Every single-bulb test uses this address; connect, tab and the slot checks all look the bulb
     * up by it.
     */
    static final String MAC = "11:22:33:44:55:66";
    Application app;
    /**
     * Set by connect when it installs; connect with a null name and the assertions reuse it.
     */
    StandInBulb bulb;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        StandInBulb.reset();
    }

    // ---- the user's way: a connected bulb, its tab screen (as the device list opens it), the timer button

    /** Installs (a null name: keeps) the bulb and connects it. */
    void connect(String name, int type, int version) {
        // A null name skips install and manager start-up and only reconnects the bulb already
        // installed, as the retry test does once the bulb is back in reach.
        if (name != null) {
            BluetoothAdapter adapter = StartRun.prepareDevice();
            bulb = StandInBulb.install(adapter, MAC, name, type, version);
            CommManager.init(adapter, app);
            CommManager.getInstance().start();
        }
        // The device info exists only after the manager's scan has seen the bulb, so it is polled
        // for up to five seconds.
        assertTrue(waitFor(() -> CommManager.getInstance().getDeviceInfo(MAC) != null, 5000));
        // The advertisement carries only flags and the name, so the type is set here as it would
        // have been stored when the bulb was added.
        CommManager.getInstance().getDeviceInfo(MAC).setType(type);  // as saved when it was added
        // The bulb reports its connection on its own thread after a 20 ms delay. connect therefore
        // runs on a separate thread, which the test waits on for up to ten seconds before checking
        // that the bulb sees the link.
        Thread t = new Thread(() -> CommManager.getInstance().connect(MAC));
        t.start();
        assertTrue(waitFor(() -> !t.isAlive(), 10000) && bulb.isConnected());
    }

    <T extends Activity> T openTimers(Class<? extends Activity> tabScreen, int type, Class<T> list) {
        return tapTimers(tab(tabScreen, type), type, list);
    }

    Activity tab(Class<? extends Activity> tabScreen, int type) {
        Intent i = new Intent(app, tabScreen);
        // The same extras the device list passes: the device MACs as a list, a title and the type.
        i.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(Arrays.asList(MAC)));
        i.putExtra("Title", "Bulb");
        i.putExtra("DeviceType", type);
        Activity tab = Robolectric.buildActivity(tabScreen, i).setup().get();
        // The tab screen may start loading on open; waiting here keeps its dialog from being
        // mistaken for the next screen's.
        settle();
        return tab;
    }

    <T extends Activity> T tapTimers(Activity tab, int type, Class<T> list) {
        // Type 245 has no timer button on its tab; its timer entry sits in the popup opened by the
        // more button.
        if (type == 245) {                                   // the sound bulb's more menu
            tab.findViewById(R.id.activity_tab_control_btnMore).performClick();
            popup().findViewById(R.id.head_more_tvTimer).performClick();
        } else {
            tab.findViewById(R.id.activity_tab_control_btnTimer).performClick();
        }
        return next(tab, list);
    }

    /** Builds and loads the screen the activity started (of that class). */
    <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the next queued start, so each started activity is consumed once; with no start
        // the intent is null and the test fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the very intent the app started, so the screen gets the extras the app chose.
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return started;
    }

    /** Waits until no loading dialog shows. */
    void settle() {
        // The condition never holds, so this only lets 100 ms pass, giving an asynchronously
        // opened loading dialog time to appear before the latest dialog is read.
        waitFor(() -> false, 100);
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked: one that is not a ProgressDialog, or is already
        // closed, passes at once; a showing one has up to 15 seconds to close.
        assertTrue(waitFor(() -> !(d instanceof ProgressDialog && d.isShowing()), 15000));
    }

    ListView list(Activity a) {
        return a.findViewById(R.id.list);
    }

    String row(Activity a, int position) {
        // A fresh row view comes from the adapter, so the text reflects the adapter's data whether
        // or not the row is on screen.
        View v = list(a).getAdapter().getView(position, null, list(a));
        String text = "";
        // Gives "time|days|action|" with a trailing bar, for example the formatted 7:00, then
        // "Every day", then "Turn on".
        for (int id : new int[]{R.id.item_timer_list_tvTime, R.id.item_timer_list_tvDays, R.id.item_timer_list_tvAction}) {
            text += ((TextView) v.findViewById(id)).getText() + "|";
        }
        return text;
    }

    /** Taps the timer row, then the menu item. */
    void menu(Activity a, int position, String item) {
        // A tap on a row opens a popup menu of actions such as Edit, Disable, Enable and Delete.
        shadowOf(list(a)).performItemClick(position);
        pick(item);
    }

    void pick(String item) {
        ListView items = popup().findViewById(R.id.list_popup_menu_list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by exact text; a missing item fails the test instead of doing
            // nothing.
            if (items.getAdapter().getItem(i).equals(item)) {
                shadowOf(items).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    View popup() {
        // Checking that it shows keeps an earlier, already closed popup from being used.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    void pickTime(Activity editor, int button, int hour, int minute) {
        editor.findViewById(button).performClick();
        TimePicker picker = popup().findViewById(R.id.dialog_timer_time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        // The OK button applies the picked time to the editor; without it the time set on the
        // picker is not used.
        popup().findViewById(R.id.dialog_timer_time_btnOk).performClick();
    }

    /** Saves in the editor; its result goes back to the list. */
    void save(Activity editor, Activity list) {
        editor.findViewById(R.id.activity_timer_edit_btnSave).performClick();
        // Saving writes to the bulb before the editor finishes, so this waits up to ten seconds
        // for it to close.
        assertTrue(waitFor(editor::isFinishing, 10000));
        // Robolectric does not hand a finished activity's result to the one that started it, so
        // the list gets it here with the editor's intent and result code and no data.
        shadowOf(list).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
        settle();
    }

    /** A timer on the bulb: every day at the hour, power on. */
    static int[] slot(int hour, int mode) {
        // 17 entries, one per field index EN to IW; unset fields stay 0.
        int[] s = new int[17];
        // EN 0xF0 is the enabled value (Disable writes 0x0F), WK 0x7F sets all seven day bits,
        // shown as "Every day", and PW 0x23 is what the bulb reports for power on.
        s[EN] = 0xF0; s[HH] = hour; s[WK] = 0x7F; s[MD] = mode; s[RR] = 0xFF; s[PW] = 0x23;
        return s;
    }

    String clockSet(int year, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Month 2 is March, since Calendar months start at 0; the returned text is that date in
        // the app's date format, which the device-time label must contain.
        c.set(year, 2, 4, hour, 6);
        // From here the bulb's clock runs on from this moment, and every answer carries that
        // running time.
        bulb.setClock(c);
        return DateFormat.getDateFormat(app).format(c.getTime());
    }

    @SafeVarargs
    static <T> java.util.List<T> of(T... values) {
        return Arrays.asList(values);
    }

    // ---- what a user does

    /** 22: a type 21's list: timers and device time, a tap refreshes it; disable, enable, delete. */
    @Test
    public void timerListShowsTimersAndDeviceTimeAndChangesThem() {
        connect("LEDBLE-21", 21, 8);
        // Seeded before the list opens, so the list's first load reads it back from the bulb.
        bulb.setTimer(0, slot(7, 0x41));
        String date = clockSet(2025, 5);
        TimerListActivity list = openTimers(TabRGBWActivity.class, 21, TimerListActivity.class);
        TextView time = list.findViewById(R.id.activity_timerlist_tvDeviceTime);
        assertTrue(time.getText().toString().contains(date));
        assertEquals(TimeUtils.formatTime(app, 7, 0) + "|Every day|Turn on|", row(list, 0));

        // The second clock differs in year and hour, so the refreshed label can be told apart from
        // the first.
        String later = clockSet(2026, 9);
        time.performClick();
        assertTrue(waitFor(() -> time.getText().toString().contains(later), 5000));

        // Each menu action writes the whole timer set; after Delete and confirmation slot 0 reads
        // back as null, because the bulb treats a slot whose first byte is 0 as empty.
        menu(list, 0, "Disable");
        assertEquals(0x0F, bulb.getTimers()[0][EN]);
        menu(list, 0, "Enable");
        assertEquals(0xF0, bulb.getTimers()[0][EN]);
        menu(list, 0, "Delete");
        confirm();
        assertNull(bulb.getTimers()[0]);
        assertEquals(0, list(list).getAdapter().getCount());
    }

    /** 23: add a timer with time, days and colour, save: on the bulb and in the list; edit it to off. */
    @Test
    public void addAndEditATimer() {
        connect("LEDBLE-21", 21, 8);
        TimerListActivity list = openTimers(TabRGBWActivity.class, 21, TimerListActivity.class);
        list.findViewById(R.id.activity_timerlist_btnAddTimer).performClick();
        TimerEditActivity editor = next(list, TimerEditActivity.class);
        pickTime(editor, R.id.activity_timer_edit_btnTime, 7, 30);
        editor.findViewById(R.id.activity_timer_edit_btnWeekInfo).performClick();
        ViewGroup days = popup().findViewById(R.id.dialog_timer_days_layoutDays);
        ((CheckBox) days.getChildAt(0)).setChecked(true);
        ((CheckBox) days.getChildAt(2)).setChecked(true);
        popup().findViewById(R.id.dialog_timer_days_btnOk).performClick();
        editor.findViewById(R.id.activity_timer_edit_btnModeChange).performClick();
        ((SeekBar) popup().findViewById(R.id.dialog_timer_mode_sbRed)).setProgress(200);
        popup().findViewById(R.id.dialog_timer_mode_btnOk).performClick();
        save(editor, list);

        int[] s = bulb.getTimers()[0];
        // 0b101 is Monday and Wednesday; mode 0x41 comes with the colour set from the red slider,
        // and PW 0x23 is power on.
        assertEquals(of(0xF0, 7, 30, 0b101, 0x41, 200, 0x23), of(s[EN], s[HH], s[MI], s[WK], s[MD], s[RR], s[PW]));
        assertEquals(TimeUtils.formatTime(app, 7, 30) + "|Mo We |Turn on|", row(list, 0));
        // Saving also stores the timer in the local TimerDataStore, one entry for this MAC.
        assertEquals(1, new TimerDataStore(app).getDeviceTimers(MAC).size());

        menu(list, 0, "Edit");
        editor = next(list, TimerEditActivity.class);
        assertEquals(TimeUtils.formatTime(app, 7, 30), ((TextView) editor.findViewById(R.id.activity_timer_edit_tvTime)).getText().toString());
        ((CompoundButton) editor.findViewById(R.id.activity_timer_edit_switchPower)).setChecked(false);
        save(editor, list);
        // Power off turns PW into 0x24 and keeps the minute 30; the row count stays 1, so the edit
        // replaced the timer instead of adding one.
        assertEquals(of(0x24, 30), of(bulb.getTimers()[0][PW], bulb.getTimers()[0][MI]));
        assertEquals(1, list(list).getAdapter().getCount());
    }

    /** 24: a sound bulb (245) from its more menu: the speaker editor sends speaker slots. */
    @Test
    public void soundBulbTimerWithTheSpeakerEditor() {
        connect("LEDBLE-245", 245, 8);
        TimerListActivity list = openTimers(TabSoundBulbActivity.class, 245, TimerListActivity.class);
        list.findViewById(R.id.activity_timerlist_btnAddTimer).performClick();
        TimerEditActivityPhilips editor = next(list, TimerEditActivityPhilips.class);
        editor.findViewById(R.id.activity_timer_edit_ll_ModeChange).performClick();
        ((SeekBar) popup().findViewById(R.id.dialog_timer_mode_sbWarm)).setProgress(100);
        ((SeekBar) popup().findViewById(R.id.dialog_timer_mode_sbCool)).setProgress(50);
        // The speaker form S14 carries WW, CW and IW but no PW, so the bulb derives PW from MD,
        // here 0x23.
        popup().findViewById(R.id.dialog_timer_mode_btnWhite).performClick();
        save(editor, list);

        // 0x29 is the speaker timer write.
        assertTrue(bulb.frames().stream().anyMatch(f -> f[0] == 0x29));
        int[] s = bulb.getTimers()[0];
        assertEquals(of(0x42, 100, 50, 0), of(s[MD], s[WW], s[CW], s[IW]));
        assertEquals(1, list(list).getAdapter().getCount());
    }

    /** 25: sunrise on a 65, the FM timer editor of a 245, the RFStar list of a timer module. */
    @Test
    public void sunriseFmAndRfStarTimers() {
        connect("LEDBLE-65", 65, 8);
        TimerListActivity list = openTimers(TabBrightnessActivity.class, 65, TimerListActivity.class);
        list.findViewById(R.id.activity_timerlist_btnAddTimer).performClick();
        // On a 65 the add button first offers timer kinds; Sunrise leads to the sun-mode editor.
        pick("Sunrise");
        save(next(list, TimerEditChangeSunModeActivity.class), list);
        int[] s = bulb.getTimers()[0];
        // Saved without changes, so KD 0xA1, SD 30 and power on are what that editor writes when
        // left as it opened.
        assertEquals(of(0xA1, 30, 0x23), of(s[KD], s[SD], s[PW]));
        menu(list, 0, "Edit");
        next(list, TimerEditChangeSunModeActivity.class);
        // Removes the bulb and its link, so the next connect starts from a new bulb with empty
        // slots.
        StandInBulb.reset();

        connect("LEDBLE-245", 245, 8);
        int[] fm = slot(6, 1);
        // IW 1 in a slot makes the list label the row "FM radio" and open the FM editor on Edit.
        fm[IW] = 1;
        bulb.setTimer(0, fm);
        list = openTimers(TabSoundBulbActivity.class, 245, TimerListActivity.class);
        assertTrue(row(list, 0).contains("FM radio"));
        menu(list, 0, "Edit");
        TimerEditActivityFM fmEditor = next(list, TimerEditActivityFM.class);
        ((CompoundButton) fmEditor.findViewById(R.id.activity_timer_edit_switchPower)).setChecked(false);
        save(fmEditor, list);
        // Power off comes out as MD 0 while IW 1 keeps the slot an FM timer.
        assertEquals(of(0, 1), of(bulb.getTimers()[0][MD], bulb.getTimers()[0][IW]));
        StandInBulb.reset();

        // Only the LEDTimer name differs from the sunrise case, yet the same type 65 leads to
        // TimerListActivityRFStar.
        connect("LEDTimer-1", 65, 8);
        bulb.setTimer(0, slot(8, 0x41));
        TimerListActivityRFStar rf = openTimers(TabBrightnessActivity.class, 65, TimerListActivityRFStar.class);
        menu(rf, 0, "Disable");
        // 0x3E is the timer write for this list; the slot's EN shows the disabled value 0x0F.
        assertTrue(bulb.frames().stream().anyMatch(f -> f[0] == 0x3E));
        assertEquals(0x0F, bulb.getTimers()[0][EN]);
    }

    // ---- rules

    /** Old type 21 (LEDBlue v5): legacy frames; the local cache is shown and pushed to an empty bulb. */
    @Test
    public void oldType21UsesLegacyFramesAndTheLocalCache() {
        connect("LEDBlue-21", 21, 5);
        // The timer exists only in the local store; the bulb's slots start empty.
        TimerDetailItem cached = TimerDetailItem.createNewLegacy(0);
        cached.setTime(6, 15);
        cached.deviceUniID = MAC;
        new TimerDataStore(app).insertAll(new ArrayList<>(of(cached)));
        TimerListActivity list = openTimers(TabRGBWActivity.class, 21, TimerListActivity.class);
        assertEquals(1, list(list).getAdapter().getCount());
        // The list pushes the cached timer to the empty bulb in the background, hence the wait.
        assertTrue(waitFor(() -> bulb.getTimers()[0] != null, 5000));
        assertEquals(of(6, 15, 0x7F), of(bulb.getTimers()[0][HH], bulb.getTimers()[0][MI], bulb.getTimers()[0][WK]));
        assertTrue(bulb.frames().stream().anyMatch(f -> f[0] == 0x27));   // legacy read and write
        assertTrue(bulb.frames().stream().anyMatch(f -> f[0] == 0x26));
        // Neither 0x24 nor 0x21 may have been written, so this version used the legacy read and
        // write frames only.
        assertTrue(bulb.frames().stream().noneMatch(f -> f[0] == 0x24 || f[0] == 0x21));
    }

    /** A v7 LEDBlue 21 offers sunset (the "26" editor); a timer without days runs once, on the next such date. */
    @Test
    public void sunsetAndTheOneTimeDate() {
        connect("LEDBlue-21", 21, 7);
        TimerListActivity list = openTimers(TabRGBWActivity.class, 21, TimerListActivity.class);
        list.findViewById(R.id.activity_timerlist_btnAddTimer).performClick();
        pick("Sunset");
        // On this version Sunset opens the "26" editor; it is saved with KD 0xA2 and PW 0x24.
        save(next(list, TimerEditChangeSunModeFor26Activity.class), list);
        assertEquals(of(0xA2, 0x24), of(bulb.getTimers()[0][KD], bulb.getTimers()[0][PW]));

        list.findViewById(R.id.activity_timerlist_btnAddTimer).performClick();
        pick("Normal timer");
        TimerEditActivity editor = next(list, TimerEditActivity.class);
        Calendar c = Calendar.getInstance();
        // One minute ago has already passed today, so a timer without days is due tomorrow, and
        // the label shows that date as yyyy-MM-dd.
        c.add(Calendar.MINUTE, -1);                            // past today: tomorrow
        pickTime(editor, R.id.activity_timer_edit_btnTime, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        c.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)),
                ((TextView) editor.findViewById(R.id.activity_timer_edit_tvDayInfo)).getText().toString());
        save(editor, list);
        // WK 0 with DD set is the one-time form; it lands in slot 1 because slot 0 holds the
        // sunset timer.
        assertEquals(of(0, c.get(Calendar.DAY_OF_MONTH)), of(bulb.getTimers()[1][WK], bulb.getTimers()[1][DD]));
        assertTrue(row(list, 1).contains(c.get(Calendar.YEAR) + "-"));
    }

    /** The add button hides at six timers; a 34 keeps warm and cool in red and green. */
    @Test
    public void sixTimersHideTheAddButtonAndCctLevels() {
        connect("LEDBLE-34", 34, 8);
        // Slots 0 to 4 are filled, at hours 0 to 4, so one slot is left.
        for (int i = 0; i < 5; i++) bulb.setTimer(i, slot(i, 0x41));
        TimerListActivity list = openTimers(TabCCT_BulbActivity.class, 34, TimerListActivity.class);
        View add = list.findViewById(R.id.activity_timerlist_btnAddTimer);
        // Five timers still allow adding.
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        TimerEditActivity editor = next(list, TimerEditActivity.class);
        editor.findViewById(R.id.activity_timer_edit_btnModeChange).performClick();
        ((SeekBar) popup().findViewById(R.id.dialog_timer_mode_sbCool)).setProgress(128);
        popup().findViewById(R.id.dialog_timer_mode_btnOk).performClick();
        save(editor, list);
        // On a 34 the untouched warm level stays 0xFF in RR, and cool 128 goes into GG.
        assertEquals(of(0xFF, 128), of(bulb.getTimers()[5][RR], bulb.getTimers()[5][GG]));
        assertEquals(6, list(list).getAdapter().getCount());
        // The sixth timer fills the last slot, so the add button turns INVISIBLE.
        assertEquals(View.INVISIBLE, add.getVisibility());
    }

    /** A group of a 52 and a 21: the list shows the 21 and, the 52 gone, reloads it after a delete. */
    @Test
    public void aGroupReloadsTheBulbItShows() {
        // Installed before connect starts the manager, so the manager's scan finds both bulbs.
        StandInBulb first = StandInBulb.install(StartRun.prepareDevice(), "11:22:33:44:55:52", "LEDBLE-52", 52, 8);
        connect("LEDBLE-21", 21, 8);
        bulb.setTimer(0, slot(7, 0x41));
        CommManager.getInstance().getDeviceInfo(first.mac).setType(52);
        // Called on the test thread here and must return true for the group to start with both
        // bulbs linked.
        assertTrue(CommManager.getInstance().connect(first.mac));
        Intent i = new Intent(app, TimerListActivity.class);
        i.putStringArrayListExtra("DeviceUniIDs", new ArrayList<>(of(first.mac, MAC)));
        // The group is opened with the 52's type and a minimum version of 8, with both MACs in the
        // device list.
        i.putExtra("DeviceType", 52);
        i.putExtra("MinDeviceVersion", 8);
        TimerListActivity list = Robolectric.buildActivity(TimerListActivity.class, i).setup().get();
        settle();
        assertEquals(1, list(list).getAdapter().getCount());
        // Out of reach drops the 52's link before the delete, which must still reach the 21 and
        // reload its list.
        first.setInReach(false);
        menu(list, 0, "Delete");
        confirm();
        assertNull(bulb.getTimers()[0]);
        assertEquals(0, list(list).getAdapter().getCount());
    }

    /** A failed load (the bulb out of reach) offers a retry, which loads once the bulb is back. */
    @Test
    public void failedLoadOffersRetry() {
        connect("LEDBLE-21", 21, 8);
        bulb.setTimer(0, slot(7, 0x41));
        // The tab opens while the bulb is in reach; it goes out of reach only afterwards, so the
        // list's own load is what fails.
        Activity tab = tab(TabRGBWActivity.class, 21);
        bulb.setInReach(false);
        TimerListActivity list = tapTimers(tab, 21, TimerListActivity.class);
        assertEquals("Load timers failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        bulb.setInReach(true);
        // Going out of reach dropped the link, so it is rebuilt before the retry.
        connect(null, 21, 8);
        // The dialog's positive button is the retry; it loads the single timer now that the bulb
        // answers.
        confirm();
        assertEquals(1, list(list).getAdapter().getCount());
    }
}
