/*
 * Tests the device list under Robolectric the way a user works it. Bulbs and previously saved
 * devices or groups are put in place, the app is started through its splash activity, and rows are
 * found by their visible text while scrolling. Menus, input dialogs, the wiring popup and messages
 * are driven through helpers that wait for each to appear. Results are checked on the bulbs, the
 * stores, toasts and the intents the list starts. Each further start leaves the open list first,
 * so the new list is a fresh launch.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.Welrerio.LEDBluetoothV2.Data.CustomModeStore;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupStore;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.WiringTypeDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInBulb;
import standin.StartRun;

/** Device list: what a user does there, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    static final Intent MAIN = new Intent(Intent.ACTION_MAIN);
    /**
     * menu compares its first item with == against MORE, so a string built at run time with the
     * same letters is not taken as MORE.
     */
    static final String A = "11:22:33:44:55:01", B = "11:22:33:44:55:02", MORE = "more";
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = StartRun.prepareDevice();
    ActivityController<DeviceListActivity> ctl;
    DeviceListActivity list;

    @After
    public void tearDown() {
        // Ends the open list's lifecycle if a test left one running, then resets the bulbs.
        if (ctl != null) ctl.pause().stop().destroy();
        StandInBulb.reset();
    }

    /** A bulb in reach; with a name, it was added on an earlier start. */
    StandInBulb bulb(String mac, int type, String savedName) {
        // Every bulb is version 3. The advertised name uses the address's last two characters, so
        // the address ending 01 appears as LEDBLE-01.
        StandInBulb bulb = StandInBulb.install(adapter, mac, "LEDBLE-" + mac.substring(15), type, 3);
        if (savedName != null) {
            LedDeviceInfo info = new LedDeviceInfo(mac, bulb.name);
            info.setName(savedName);
            info.setType(type);
            DeviceGroupStore.saveDevice(info, app);
        }
        return bulb;
    }

    /** A group saved on an earlier start. */
    void group(String name, String... macs) {
        String id = DeviceGroupStore.createGroup(name, app).getId();
        // Membership is given by address only; the name passed for each member is empty.
        for (String mac : macs) DeviceGroupStore.addToGroup(new LedDeviceInfo(mac, ""), new ArrayList<String>(), id, app);
    }

    /** Opens the app as the launcher or a link does (leaving a list still open), waits for the rows. */
    void start(Intent intent, String... rows) {
        // Closing the previous list first makes this a fresh launch that builds its rows anew.
        if (ctl != null) leave();
        Activity splash = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // Two seconds of looper time let the splash activity start the list, whose intent is then
        // taken from it.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        ctl = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        list = ctl.get();
        // Each given row text must appear within the wait limit, and the text itself is the
        // failure message.
        for (String text : rows) assertTrue(text, StartRun.waitFor(() -> row(text) != null, 10000));
    }

    void leave() {
        // Back on the list must finish it; the controller is then destroyed and cleared.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
        ctl.pause().stop().destroy();
        ctl = null;
    }

    /** The list row with a line reading the text, scrolling down as a user would; null if none. */
    View row(String text) {
        ExpandableListView lv = list.findViewById(R.id.activity_devicelist_lstDevice);
        // Tries each position as the top row, because only attached children can be searched. At
        // least one pass runs even when the list is empty. Lines are matched whole, so Lamp A does
        // not match Lamp AB.
        for (int top = 0; top < Math.max(1, lv.getCount()); top++) {
            lv.setSelection(top);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (int i = 0; i < lv.getChildCount(); i++) {
                if (Arrays.asList(StartRun.visibleText(lv.getChildAt(i)).split("\n")).contains(text)) return lv.getChildAt(i);
            }
        }
        return null;
    }

    void tap(String row, int id) {
        row(row).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A device's (or with MORE, a group's) menu, then its items in turn. */
    void menu(String row, String... items) {
        // A first item of MORE picks the group's menu button, and anything else picks the
        // device's. Each later item is chosen by exact text from the newest popup, so a follow-up
        // choice such as a group name after Add to group works.
        tap(row, items[0] == MORE ? R.id.item_devicelist_group_btnMenu : R.id.item_devicelist_device_btnMenu);
        for (String item : items) {
            if (item == MORE) continue;
            ListView menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.list_popup_menu_list);
            int i = 0;
            while (!menu.getAdapter().getItem(i).equals(item)) i++;
            shadowOf(menu).performItemClick(i);
            ShadowLooper.idleMainLooper();
        }
    }

    void chooseWiring(int type, int order) {
        assertTrue(StartRun.waitFor(() -> shadowOf(app).getLatestPopupWindow() instanceof WiringTypeDialog
                && shadowOf(app).getLatestPopupWindow().isShowing(), 10000));
        View wiring = shadowOf(app).getLatestPopupWindow().getContentView();
        ((RadioGroup) wiring.findViewById(R.id.dialog_wiring_type_rgType)).check(type);
        ((RadioGroup) wiring.findViewById(R.id.dialog_wiring_type_rgOrder)).check(order);
        wiring.findViewById(R.id.dialog_wiring_type_btnOk).performClick();
    }

    /** The screen the list opened. */
    Intent opened() {
        // Peeks first, so the wait does not consume the intent, and then takes it. Each call
        // therefore returns each started screen once.
        assertTrue(StartRun.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000));
        return shadowOf(list).getNextStartedActivity();
    }

    /** The shown dialog other than the loading one. */
    AlertDialog dialog() {
        assertTrue(StartRun.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        }, 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    boolean noDialog() {
        // Needs some dialog to have been shown; true once the latest one is closed.
        return !ShadowAlertDialog.getLatestAlertDialog().isShowing();
    }

    /** Reads the shown message and closes it. */
    String message() {
        AlertDialog d = dialog();
        // Title and message are joined by a bar so a test can compare both in one string.
        String text = shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return text;
    }

    /** Types into the shown input dialog and confirms. */
    void enter(String text) {
        AlertDialog d = dialog();
        ((EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    String str(int id) {
        return app.getString(id);
    }

    static String repeat(String s, int n) {
        // Makes n NUL characters and replaces each with s; n of 0 gives an empty string.
        return new String(new char[n]).replace("\0", s);
    }

    // ---- what a user does

    @Test
    public void aSharedCustomModeLinkIsSaved() {
        // A share link handed to the splash activity. The mode is saved on start with no bulb in
        // reach, and a toast confirms it.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ledbluetooth://share?act=custom&name=Mine&data=99FF0000"
                + repeat("010203", 15) + "3A3B")));
        CustomMode mode = new CustomModeStore(app).getModes().get(0);
        assertEquals("Mine", mode.getName());
        assertEquals(0x3B, mode.getEffectType());
        assertEquals(Color.RED, mode.getSteps().get(0).getColor());
        assertEquals(str(R.string.str_share_save), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAFreshBulbAndNameIt() {
        bulb(A, 68, null);
        start(MAIN, "LEDBLE-01");
        // Adding asks for a name. After a restart the row shows that name and no add button.
        tap("LEDBLE-01", R.id.item_devicelist_device_btnAdd);
        enter("Kitchen");
        start(MAIN, "Kitchen");
        assertEquals(View.GONE, row("Kitchen").findViewById(R.id.item_devicelist_device_btnAdd).getVisibility());
    }

    @Test
    public void groupsAddMoveRenameRemoveDelete() {
        bulb(A, 68, "Lamp A");
        bulb(B, 68, "Lamp B");
        start(MAIN, "Lamp A", "Lamp B");
        menu("Lamp A", str(R.string.LIST_Add_To_Group));          // no group yet: made from the device
        enter("Living");
        menu("Lamp B", str(R.string.LIST_Add_To_Group), "Living");
        // A group row shows its member count in brackets, so the renamed group is found as Living
        // (2).
        menu("Living (2)", MORE, str(R.string.txt_Rename));
        // An empty name is refused with a toast and the dialog shows again, where the real name is
        // then entered.
        enter("");
        assertEquals(str(R.string.LIST_groupName_mustInput), ShadowToast.getTextOfLatestToast());
        enter("Lounge");

        // The new group name survives a restart.
        start(MAIN, "Lounge (2)");
        menu("Lamp A", str(R.string.LIST_DeleteFrom_Group));
        menu("Lounge (1)", MORE, str(R.string.LIST_Delete_Group));
        // Deleting the group removes its row at once, without a restart.
        assertNull(row("Lounge (1)"));
        list.findViewById(R.id.activity_devicelist_btnAddGroup).performClick();
        enter("Empty");
        // A group with no members still shows, with a count of 0, and its former members stay
        // listed as devices.
        start(MAIN, "Empty (0)", "Lamp A", "Lamp B");
    }

    @Test
    public void renameADevice() {
        bulb(A, 68, "Lamp A");
        start(MAIN, "Lamp A");
        menu("Lamp A", str(R.string.txt_Rename));
        enter("Desk");
        start(MAIN, "Desk");
    }

    @Test
    public void changeTheWiringOfAType84BulbThenOpenIt() {
        StandInBulb strip = bulb(A, 84, "Strip");
        start(MAIN, "Strip");
        menu("Strip", str(R.string.LIST_Device_ChangeWiringType));
        chooseWiring(2, 3);                                           // RGBW, GRB
        // Waits until the bulb holds both values and the loading dialog is gone before opening it.
        assertTrue(StartRun.waitFor(() -> strip.getWiringType() == 2 && strip.getWiringValue() == 3 && noDialog(), 10000));
        row("Strip").performClick();
        Intent intent = opened();
        assertEquals(TabRGBWActivity.class.getName(), intent.getComponent().getClassName());
        // The wiring value chosen in the dialog reaches the screen through its intent.
        assertEquals(3, ((WiringStruct) intent.getSerializableExtra("WiringStruct")).wiringValue);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachTypeOpensItsControlScreen() {
        // types and screens are parallel arrays: the bulb at index i has type types[i] and must
        // open screens[i].
        int[] types = {68, 2, 34, 3, 1, 225, 245};
        Class<?>[] screens = {TabRGBWActivity.class, TabCCT_ALLActivity.class, TabCCT_BulbActivity.class,
                TabRGBActivity.class, TabBrightnessActivity.class, TabBrightnessXmasActivity.class, TabSoundBulbActivity.class};
        // Addresses end in 10 to 16 by index, so Pair's member is the type-68 bulb.
        for (int i = 0; i < types.length; i++) bulb("11:22:33:44:55:1" + i, types[i], "Type " + types[i]);
        // Pair holds the type-68 bulb, so opening the group must start the RGBW screen with the
        // group name as its title.
        group("Pair", "11:22:33:44:55:10");
        start(MAIN, "Type 245", "Pair (1)");
        for (int i = 0; i < types.length; i++) {
            row("Type " + types[i]).performClick();
            Intent intent = opened();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra("DeviceType", 0));
            // Each opened screen is also built and set up, so starting it with the list's extras
            // must not throw.
            Robolectric.buildActivity((Class<? extends Activity>) screens[i], intent).setup();
        }
        tap("Pair (1)", R.id.item_devicelist_group_btnOpen);
        Intent intent = opened();
        assertEquals(TabRGBWActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Pair", intent.getStringExtra("Title"));
    }

    @Test
    public void helpOpensAndGoesBack() {
        start(MAIN);
        list.findViewById(R.id.activity_devicelist_btnHelp).performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(StartRun.visibleText(help.getWindow().getDecorView()).contains(str(R.string.help_text)));
        help.findViewById(R.id.activity_help_btnBack).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void leavingTheListSavesTheConnectedAddresses() {
        StandInBulb a = bulb(A, 68, "Lamp A"), b = bulb(B, 68, "Lamp B");
        start(MAIN, "Lamp A", "Lamp B");
        tap("Lamp A", R.id.item_devicelist_device_btnConnect);
        tap("Lamp B", R.id.item_devicelist_device_btnConnect);
        assertTrue(StartRun.waitFor(() -> a.isConnected() && b.isConnected(), 10000));
        leave();
        // Each saved address is preceded by a comma, so the check looks for the comma before each
        // address.
        String saved = app.getSharedPreferences("AppPreferences", 0).getString("LAST_MAC_LIST", "");
        assertTrue(saved, saved.contains("," + A) && saved.contains("," + B));
        // Leaving the list must also close the links to both bulbs.
        assertTrue(StartRun.waitFor(() -> !a.isConnected() && !b.isConnected(), 10000));
    }

    // ---- rules

    @Test
    public void addRefusesABulbOnForOverTwoMinutesAndAsksAgainForAnEmptyName() {
        StandInBulb bulb = bulb(A, 68, null);
        // The bulb's clock reads two minutes and five seconds, which puts it over the two-minute
        // limit of the add check.
        Calendar clock = Calendar.getInstance();
        clock.clear();
        clock.set(2000, Calendar.JANUARY, 1, 0, 2, 5);
        bulb.setClock(clock);
        start(MAIN, "LEDBLE-01");
        tap("LEDBLE-01", R.id.item_devicelist_device_btnAdd);
        assertEquals(str(R.string.LIST_repower_ON_1minutes_Title) + "|" + str(R.string.LIST_repower_ON_1minutes_Note), message());
        // The refused bulb keeps its add button.
        assertEquals(View.VISIBLE, row("LEDBLE-01").findViewById(R.id.item_devicelist_device_btnAdd).getVisibility());

        // After powerUp the same add goes on to the name prompt, which refuses an empty name
        // before accepting Hall.
        bulb.powerUp();
        tap("LEDBLE-01", R.id.item_devicelist_device_btnAdd);
        enter("");
        assertEquals(str(R.string.LIST_Type_Device_rename_mustInput), ShadowToast.getTextOfLatestToast());
        enter("Hall");
        assertEquals(View.GONE, row("Hall").findViewById(R.id.item_devicelist_device_btnAdd).getVisibility());
    }

    @Test
    public void groupsHoldFourOfOneTypeBut52And21Mix() {
        // Full is filled to the limit of four, and Mixed holds one type-52 bulb.
        for (int i = 1; i <= 4; i++) bulb("11:22:33:44:55:0" + i, 68, "Full " + i);
        bulb("11:22:33:44:55:05", 52, "Old");
        bulb("11:22:33:44:55:06", 21, "New");
        bulb("11:22:33:44:55:07", 68, "Fifth");
        group("Full", "11:22:33:44:55:01", "11:22:33:44:55:02", "11:22:33:44:55:03", "11:22:33:44:55:04");
        group("Mixed", "11:22:33:44:55:05");
        start(MAIN, "Fifth", "Full (4)", "Mixed (1)");

        // A fifth type-68 bulb is refused, with the group name and the count of 4 put into the
        // message.
        menu("Fifth", str(R.string.LIST_Add_To_Group), "Full");
        assertEquals(str(R.string.LIST_Operation_failed) + "|" + str(R.string.LIST_AddGroup_MaxCount_Note)
                .replace("{GroupName}", "Full").replace("{Count}", "4"), message());
        // Type 68 cannot join a group that holds type 52.
        menu("Fifth", str(R.string.LIST_Add_To_Group), "Mixed");
        assertEquals(str(R.string.LIST_Cannot_add_to_group) + "|" + str(R.string.LIST_Cannot_add_to_group_custom)
                .replace("{GroupName}", "Mixed"), message());
        // Type 21 may join the type-52 group, but with a different version it gets a toast. The
        // restart below shows Mixed at two, so the bulb was still added.
        menu("New", str(R.string.LIST_Add_To_Group), "Mixed");
        assertEquals(str(R.string.different_versions), ShadowToast.getTextOfLatestToast());
        start(MAIN, "Full (4)", "Mixed (2)", "Fifth");
    }

    @Test
    public void aType84GroupAsksForWiringUntilEveryMemberHasOne() {
        StandInBulb a = bulb(A, 84, "Strip A"), b = bulb(B, 84, "Strip B");
        group("Strips", A, B);
        start(MAIN, "Strips (2)", "Strip A");
        menu("Strip A", str(R.string.LIST_Device_ChangeWiringType));
        chooseWiring(2, 1);
        // Only A has wiring now, so the group is not yet ready to open.
        assertTrue(StartRun.waitFor(() -> a.getWiringType() == 2 && noDialog(), 10000));

        tap("Strips (2)", R.id.item_devicelist_group_btnOpen);         // A is wired, B is not
        chooseWiring(1, 2);
        assertTrue(StartRun.waitFor(() -> b.getWiringType() == 1 && b.getWiringValue() == 2 && noDialog(), 10000));
        // After B is wired, the group's open button does not go on to a screen; a second tap is
        // needed.
        assertNull(shadowOf(list).getNextStartedActivity());

        tap("Strips (2)", R.id.item_devicelist_group_btnOpen);
        Intent intent = opened();
        // Once every member is wired, the group opens the RGB screen with its members in group
        // order, A then B.
        assertEquals(TabRGBActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList(A, B), intent.getStringArrayListExtra("DeviceUniIDs"));
    }

    @Test
    public void sharedModeBytes() {
        Intent tooShort = new Intent(app, DeviceListActivity.class)        // as StartActivity passes a link on
                .putExtra("CustomModeData", "99" + repeat("010203", 16) + "3A").putExtra("CustomModeName", "Short");
        Robolectric.buildActivity(DeviceListActivity.class, tooShort).setup();
        // 100 hex characters against the 102 of a working link, one byte short, so nothing is
        // saved.
        assertEquals(0, new CustomModeStore(app).getModes().size());

        Intent link = new Intent(app, DeviceListActivity.class)            // an unused slot, then (1, 128, 128)
                .putExtra("CustomModeData", "99010203018080" + repeat("010203", 14) + "0541").putExtra("CustomModeName", "Teal");
        Robolectric.buildActivity(DeviceListActivity.class, link).setup();
        CustomMode mode = new CustomModeStore(app).getModes().get(0);
        assertEquals(1, mode.getSteps().size());
        // The step keeps its slot index 2 after the unused first slot, rather than being
        // renumbered from 1.
        assertEquals(2, mode.getSteps().get(0).getIndex());
        assertEquals(Color.rgb(1, 128, 128), mode.getSteps().get(0).getColor());
        assertEquals(5, mode.getType());
        assertEquals(0, mode.getEffectType());
    }
}
