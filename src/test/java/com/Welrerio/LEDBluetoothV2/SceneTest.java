/*
 * Drives the scene tab of RGB bulbs and the StartWar tab of a type 247 bulb through Robolectric,
 * from the saved device list to the state the bulbs receive. Every test begins with open, which
 * saves one or two bulbs, opens them from the device list and sets screen, bulbA, bulbB and ship
 * for the helpers. tearDown resets the StandInBulb class after each test. The scene helpers act
 * through the tab's grid, popup menus and dialogs, and they hand the results of started screens
 * back through answer. The StartWar helpers touch the ship view at points worked out from its
 * private geometry fields, which they read by reflection. Assertions check the bulbs' colour,
 * white level, painted segments and sent frames, along with the files in the app's pictures folder
 * and the scene stores.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupStore;
import com.Welrerio.LEDBluetoothV2.Data.DeviceSceneStore;
import com.Welrerio.LEDBluetoothV2.Data.SceneStore;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarBorderColorView;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarBrightnessBar;
import com.Welrerio.LEDBluetoothV2.StartWar.view.StartWarColorBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import smb.android.util.ColorUtils;
import standin.StandInBulb;
import standin.StartRun;

/** Scenes and the StartWar tab of a type 247 bulb, then the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * These two addresses differ only in their last byte. open takes the characters from index 15,
     * so the bulbs are named LEDBLE-C1 and LEDBLE-C2.
     */
    static final String A = "11:22:33:44:55:C1", B = "11:22:33:44:55:C2";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * bulbB is the last address passed to open, so when only one address is given it is the same
     * bulb as bulbA.
     */
    StandInBulb bulbA, bulbB;
    /**
     * This is the control activity that open builds; the scene and StartWar helpers look up all
     * their views in it.
     */
    LEDControlTabFragmentActivityBase screen;
    /**
     * This is the StartWar ship view, looked up after the tab is shown; its numeric fields give
     * ring and tick their coordinates.
     */
    View ship;

    @After
    public void tearDown() {
        // Removes the bulbs that open installed, so the next test starts without them; it runs
        // even when a test fails.
        StandInBulb.reset();
    }

    /** Saved bulbs of the type (two: in the group "Pair"), opened from the list, at the tab. */
    void open(int type, String tab, String... macs) {
        BluetoothAdapter adapter = StartRun.prepareDevice();
        // With two or more addresses, a group named Pair is created and every bulb joins it, so
        // the list shows one group row to open. With one address, group stays null and the bulb's
        // own row is clicked.
        String group = macs.length > 1 ? DeviceGroupStore.createGroup("Pair", app).getId() : null;
        for (String mac : macs) {
            // The name passed to install is LEDBLE- plus the last two characters of the address,
            // e.g. C1 for A; the saved info takes the name the installed bulb reports.
            LedDeviceInfo info = new LedDeviceInfo(mac, StandInBulb.install(adapter, mac, "LEDBLE-" + mac.substring(15), type, 3).name);
            info.setType(type);
            DeviceGroupStore.saveDevice(info, app);
            if (group != null) DeviceGroupStore.addToGroup(info, new ArrayList<String>(), group, app);
        }
        bulbA = StandInBulb.get(A);
        bulbB = StandInBulb.get(macs[macs.length - 1]);
        DeviceListActivity list = StartRun.startToDeviceList(new Intent(Intent.ACTION_MAIN));
        ExpandableListView rows = list.findViewById(R.id.activity_devicelist_lstDevice);
        // Waits up to 10 s until the list shows bulbB's name, so the rows exist before they are
        // scanned.
        assertTrue(StartRun.waitFor(() -> StartRun.visibleText(rows).contains(bulbB.name), 10000));
        // Each visible row is checked. Without a group, the row showing bulbB's name is clicked;
        // with a group, the open button of the row showing Pair is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i), open = row.findViewById(R.id.item_devicelist_group_btnOpen);
            if (group == null && StartRun.visibleText(row).contains(bulbB.name)) row.performClick();
            if (group != null && open != null && StartRun.visibleText(row).contains("Pair")) open.performClick();
        }
        // The click starts the control screen. Robolectric only records the intent, so the
        // activity is built from it here.
        assertTrue(StartRun.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Type 247 opens the sound bulb screen, which has the StartWar tab; every other type used
        // here opens the RGBW screen with the scene tab.
        Class<? extends LEDControlTabFragmentActivityBase> c = type == 247 ? TabSoundBulbActivity.class : TabRGBWActivity.class;
        screen = Robolectric.buildActivity(c, intent).setup().get();
        // Waits until the latest dialog is not a progress dialog or is no longer showing, so the
        // bulbs' state has loaded before any tab is touched.
        assertTrue(StartRun.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        showTab(tab);
        ship = screen.findViewById(R.id.ship);
    }

    void showTab(String tag) {
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // The condition is never true, so waitFor just lets 100 ms pass while the newly chosen tab
        // lays out.
        StartRun.waitFor(() -> false, 100);
    }

    // ---- scenes

    String shown() {
        // Waits 50 ms so the grid reflects the last action, then returns the text of every visible
        // tile, each ending in a line break.
        StartRun.waitFor(() -> false, 50);
        return StartRun.visibleText(screen.findViewById(R.id.fragment_scene_gridView1));
    }

    View tile(String name) {
        GridView grid = screen.findViewById(R.id.fragment_scene_gridView1);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A tile matches only when its whole text is the name plus one line break, so Coral
            // would not match a tile named Coral Reef. A missing tile fails with the grid's text
            // in the message.
            if (StartRun.visibleText(grid.getChildAt(i)).equals(name + "\n")) return grid.getChildAt(i);
        }
        throw new AssertionError("no tile " + name + " in\n" + shown());
    }

    void pick(int item) {
        // The item is found by comparing each entry of the latest popup's list with the resource
        // string, and every equal entry is clicked. The call to shown afterwards gives the grid
        // time to change.
        ListView items = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.list_popup_menu_list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).equals(app.getString(item))) shadowOf(items).performItemClick(i);
        }
        shown();
    }

    /** The started screen (camera, gallery, crop, SceneActivity) answers. */
    Intent answer(Intent request, int resultCode, Intent data) {
        // Delivers the result as if the started screen had finished, then returns the next
        // activity the tab started in reply. It returns null when none was started, as after a
        // cancelled capture.
        shadowOf(screen).receiveResult(request, resultCode, data);
        shown();
        return shadowOf(screen).getNextStartedActivity();
    }

    void enter(String text) {
        // Expects the latest dialog's view to be a single EditText, as in the rename and name
        // prompts; it types the text and presses the positive button.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown();
    }

    static void writePicture(String name) throws Exception {
        // Writes an 8 x 8 JPEG at quality 90 straight into external storage under the given name,
        // where the camera or crop output is read from.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    File pictures() {
        // This is the app's external pictures folder, which holds one image per scene; the tests
        // count its files to follow scenes being added and removed.
        return app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /** SceneActivity's row of the i-th device. */
    static View row(SceneActivity scene, int i) {
        // Returns child i of the scene's device list; in these tests row 0 is bulb A and row 1 is
        // bulb B.
        return ((android.view.ViewGroup) scene.findViewById(R.id.activity_scene_devices)).getChildAt(i);
    }

    /** The tile's Edit item: SceneActivity opened with the intent the tab sent. */
    SceneActivity edit(String name) {
        // A long press opens the tile's menu and Edit starts SceneActivity. The activity is then
        // built from the exact intent the tab started.
        tile(name).performLongClick();
        pick(R.string.txt_Edit);
        return Robolectric.buildActivity(SceneActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /** The row's colour picker: one step less green, confirmed; returns the green. */
    int lessGreen(View row) {
        // Opens the colour popup, moves green down one key step and confirms. It returns the green
        // progress after that step, which the tests shift into the middle byte of the expected
        // colour.
        row.findViewById(R.id.activity_scene_item_color).performClick();
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        SeekBar green = picker.findViewById(R.id.dialog_color_picker_sbGreen);
        left(green, 1);
        picker.findViewById(R.id.dialog_color_picker_btnConfirm).performClick();
        return green.getProgress();
    }

    void save(SceneActivity scene) {
        // Pressing save sets SceneActivity's result. answer passes that result to the tab as the
        // reply to the request that opened the scene, so the tab redraws its grid.
        scene.findViewById(R.id.activity_scene_save).performClick();
        answer(scene.getIntent(), shadowOf(scene).getResultCode(), shadowOf(scene).getResultIntent());
    }

    /** The user moves the bar down with the arrow key (max / 20 a press). */
    static void left(View bar, int presses) {
        // Each press sends one left-arrow key-down. With the bar's key step of max / 20, 12
        // presses take a bar from 100 down to 100 - 12 * 5 = 40.
        for (int i = 0; i < presses; i++) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
    }

    static int colour(StandInBulb b) {
        // Packs the bulb's red, green and blue into one 0xRRGGBB value; for example, red 255,
        // green 255 and blue 0 give 0xFFFF00.
        return (b.getRed() << 16) | (b.getGreen() << 8) | b.getBlue();
    }

    @Test
    public void defaultScenesSendAndCreateFromTheGallery() throws Exception {
        // External storage must be mounted, or the default scenes and their pictures are not
        // written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(21, "TAB_RGB_SCENE", A, B);
        // Three default scenes are seeded ahead of the Add scene tile, each with one picture.
        assertEquals("Coral\nDusk\nSteppe\nAdd scene\n", shown());
        assertEquals(3, pictures().list().length);

        tile("Dusk").performClick();  // no settings: the scene's colour
        assertEquals(0xFFFF00, colour(bulbA));
        assertEquals(0xFFFF00, colour(bulbB));

        tile("Add scene").performClick();
        // This is the gallery route. Its ACTION_PICK result, with -1 as the OK code, makes the tab
        // start a crop of the chosen photo.
        pick(R.string.scene_profiles_selectedepot);
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        Intent crop = answer(gallery, -1, new Intent().setData(photo));
        assertEquals(photo, crop.getData());
        writePicture("temp1.jpg");  // the crop screen's output
        // The crop result needs no data; the tab then asks for a name in a dialog.
        answer(crop, -1, null);
        enter("Sunset");
        // Naming the scene starts SceneActivity, which has one row per bulb in the group.
        Intent edit = shadowOf(screen).getNextStartedActivity();
        SceneActivity scene = Robolectric.buildActivity(SceneActivity.class, edit).setup().get();
        left(row(scene, 0).findViewById(R.id.activity_scene_item_brightness), 12);  // A: brightness 40
        save(scene);

        // Saving adds the new tile just before Add scene and writes a fourth picture.
        assertEquals("Coral\nDusk\nSteppe\nSunset\nAdd scene\n", shown());
        assertEquals(4, pictures().list().length);
        tile("Sunset").performClick();  // A its own setting, B the scene's
        assertEquals(40, bulbA.getWhite());
        assertEquals(0xFFFF00, colour(bulbA));
        assertEquals(0xFFFFFF, colour(bulbB));
    }

    @Test
    public void cameraRefusedMissingThenCapturedAndCancelled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(21, "TAB_RGB_SCENE", A, B);
        tile("Add scene").performClick();
        pick(R.string.scene_profiles_selectecamera);
        // Choosing the camera first asks for the CAMERA permission. A denial shows a toast and
        // starts no capture.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_camere), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).getNextStartedActivity();  // the permission question
        // Nothing else was started, so no camera intent followed the denial.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // With the permission granted but no activity that handles ACTION_IMAGE_CAPTURE, the tab
        // shows a toast instead of starting a capture.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tile("Add scene").performClick();
        pick(R.string.scene_profiles_selectecamera);  // no camera app on the phone
        assertEquals(app.getString(R.string.Camera_not_Camera), ShadowToast.getTextOfLatestToast());

        // Registers an activity that resolves ACTION_IMAGE_CAPTURE, so the capture intent can now
        // be started.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tile("Add scene").performClick();
        pick(R.string.scene_profiles_selectecamera);
        assertNull(answer(shadowOf(screen).getNextStartedActivity(), 0, null));  // cancelled: no crop
        tile("Add scene").performClick();
        pick(R.string.scene_profiles_selectecamera);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        // The capture intent's output extra is the content Uri the camera writes to; the crop is
        // later started on that same Uri.
        Uri output = capture.getParcelableExtra("output");
        assertEquals("content", output.getScheme());
        writePicture("temp.jpg");  // the camera's picture
        Intent crop = answer(capture, -1, null);
        assertEquals(output, crop.getData());
        writePicture("temp1.jpg");
        answer(crop, -1, null);
        enter("Snap");
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(4, pictures().list().length);  // saved before SceneActivity opens
        // The camera's temporary file is removed once the picture has been kept.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "temp.jpg").exists());

        SceneActivity scene = Robolectric.buildActivity(SceneActivity.class, edit).setup().get();
        // Row 1 is changed before cancelling, so the check at the end shows that the cancel also
        // drops B's setting.
        left(row(scene, 1).findViewById(R.id.activity_scene_item_brightness), 4);
        // Cancelling a newly created scene removes the scene itself, including its tile, its
        // picture and its stored entries.
        scene.findViewById(R.id.activity_scene_cancel).performClick();
        answer(edit, shadowOf(scene).getResultCode(), shadowOf(scene).getResultIntent());

        assertEquals("Coral\nDusk\nSteppe\nAdd scene\n", shown());
        assertEquals(3, pictures().list().length);
        assertEquals(3, new SceneStore(app).getAll().size());
        // DeviceSceneStore is queried with the scene id from the edit intent and bulb B's address.
        assertNull(new DeviceSceneStore(app).find(edit.getStringExtra("SceneUniId"), B));
    }

    @Test
    public void renameEditDeleteAndNoSeedingAgain() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(21, "TAB_RGB_SCENE", A, B);
        // Rename takes a long press, the Rename item, then the name dialog.
        tile("Coral").performLongClick();
        pick(R.string.txt_Rename);
        enter("Reef");
        assertEquals("Reef\nDusk\nSteppe\nAdd scene\n", shown());

        SceneActivity scene = edit("Reef");
        int green = lessGreen(row(scene, 1));  // B takes a colour of its own
        save(scene);
        tile("Reef").performClick();
        // Red and blue stay at 0xFF while green takes the picker's value in the middle byte. A was
        // left unchanged and keeps the scene's 0xFFFFFF.
        assertEquals(0xFF00FF | green << 8, colour(bulbB));
        assertEquals(0xFFFFFF, colour(bulbA));

        // The scene id is read before deletion so the test can check that its per-bulb entry goes
        // with it.
        String reef = scene.getIntent().getStringExtra("SceneUniId");
        // Deletes all three scenes, and each delete also removes that scene's picture.
        for (String name : new String[]{"Reef", "Dusk", "Steppe"}) {
            tile(name).performLongClick();
            pick(R.string.txt_delete);
        }
        assertEquals("Add scene\n", shown());
        assertEquals(0, pictures().list().length);
        assertNull(new DeviceSceneStore(app).find(reef, B));

        // Leaving the tab and coming back reloads the scenes, yet the grid stays empty.
        showTab("TAB_RGB_COLORS");
        showTab("TAB_RGB_SCENE");
        assertEquals("Add scene\n", shown());  // the defaults come only once
    }

    @Test
    public void eachBulbOfAType68GroupTakesItsOwnSetting() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(68, "TAB_RGB_SCENE", A, B);
        // In a type 68 group, each row's setting reaches only its own bulb: A gets the new green
        // and B gets the brightness.
        SceneActivity scene = edit("Coral");
        int green = lessGreen(row(scene, 0));
        left(row(scene, 1).findViewById(R.id.activity_scene_item_brightness), 12);  // B: brightness 40
        save(scene);
        tile("Coral").performClick();
        assertEquals(0xFF00FF | green << 8, colour(bulbA));
        // A's white stays 0 because only its colour was set. B keeps the scene's 0xFFFFFF colour
        // with white 40.
        assertEquals(0, bulbA.getWhite());
        assertEquals(40, bulbB.getWhite());
        assertEquals(0xFFFFFF, colour(bulbB));
    }

    @Test
    public void withoutStorageNothingIsSeededUntilItIsThere() {
        open(21, "TAB_RGB_SCENE", A, B);  // Robolectric: storage removed
        // Opening the tab without storage shows the toast and seeds nothing.
        assertEquals(app.getString(R.string.scene_notStorage), ShadowToast.getTextOfLatestToast());
        assertEquals("Add scene\n", shown());
        // Clearing the toast history proves that pressing Add scene shows the toast again.
        ShadowToast.reset();
        tile("Add scene").performClick();
        assertEquals(app.getString(R.string.scene_notStorage), ShadowToast.getTextOfLatestToast());

        // Once storage is mounted, returning to the tab seeds the three defaults.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        showTab("TAB_RGB_COLORS");
        showTab("TAB_RGB_SCENE");
        assertEquals("Coral\nDusk\nSteppe\nAdd scene\n", shown());
    }

    // ---- StartWar

    void touch(int id, float x, float y) {
        // Sends a single ACTION_DOWN at view coordinates x and y, with no move or up event after
        // it.
        long t = SystemClock.uptimeMillis();
        screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    float field(String name) {
        // Reads a private numeric field of the ship view by reflection and widens it to float, so
        // both int and float fields work.
        return ((Number) ReflectionHelpers.getField(ship, name)).floatValue();
    }

    /** A touch on the ring around the ship, degrees clockwise from three o'clock. */
    void ring(double degrees) {
        // Converts polar to screen coordinates around the ship's centre at its radius. Screen y
        // grows downward, so positive degrees turn clockwise; for example, 90 is straight below
        // the centre.
        double r = Math.toRadians(degrees), radius = field("radius");
        touch(R.id.ship, (float) (field("centerX") + radius * Math.cos(r)), (float) (field("centerY") + radius * Math.sin(r)));
    }

    /** A touch on the ship's side lines, row 0..21. */
    void tick(int row) {
        // Touches the middle of side-line row r on the vertical centre line, at tickTop + (r +
        // 0.5) * tickStep; row 0 is half a step below tickTop.
        touch(R.id.ship, field("centerX"), field("tickTop") + (row + 0.5f) * field("tickStep"));
    }

    void click(int id) {
        screen.findViewById(id).performClick();
    }

    int hue() {
        // Returns the colour bar's current colour with the alpha byte removed, so it can be
        // compared with a bulb segment.
        return ((StartWarColorBar) screen.findViewById(R.id.color_bar)).getCurrentColor() & 0xFFFFFF;
    }

    int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** The drawable that the view's bitmap field was scaled from. */
    int drawn(int id, String field) {
        // The field holds a scaled copy. Its shadow gives the bitmap it was created from, and that
        // bitmap's shadow gives the drawable resource it was decoded from.
        Bitmap scaled = ReflectionHelpers.getField(screen.findViewById(id), field);
        return shadowOf(shadowOf(scaled).getCreatedFromBitmap()).getCreatedFromResId();
    }

    int slot(int id) {
        // Returns the slot's stored brightness; the tests treat -1 as an empty slot.
        return ((StartWarBorderColorView) screen.findViewById(id)).getBrightness();
    }

    @Test
    public void paintEraseDiySlotThemeAndGuide() {
        open(247, "TAB_START_WAR", A);
        // Records the frame count before touching, so an ignored touch shows up as no new frames.
        int frames = bulbA.frames().size();
        ring(10);  // the guide is still up: off
        assertEquals(frames, bulbA.frames().size());
        // The guide button shows the logo; clicking the guide overlay then hides it and the ship
        // starts taking touches.
        click(R.id.btn_guide);
        assertEquals(View.VISIBLE, shown(R.id.tv_logo));
        click(R.id.rl_guide);
        assertEquals(View.GONE, shown(R.id.rl_guide));

        ring(10);  // segment 33, full brightness
        assertEquals(hue(), bulbA.getSegment(33));
        // Side-line rows 19, 20 and 21 land on segments 60, 61 and 62.
        tick(20);
        assertEquals(hue(), bulbA.getSegment(61));
        tick(21);
        assertEquals(hue(), bulbA.getSegment(62));

        int first = hue();
        screen.findViewById(R.id.view_2).performLongClick();  // DIY slot 2 keeps it
        // A touch halfway up the colour bar picks a different hue.
        touch(R.id.color_bar, 10, screen.findViewById(R.id.color_bar).getHeight() / 2f);
        assertTrue(hue() != first);
        touch(R.id.bright_bar, 10, screen.findViewById(R.id.bright_bar).getHeight());  // 0: black
        // At brightness 0 the paint is black, so a ring touch clears segment 33.
        ring(11);
        assertEquals(0, bulbA.getSegment(33));  // erased
        // Clicking slot 2 brings back the hue saved in it, which is then painted on row 19.
        click(R.id.view_2);
        tick(19);
        assertEquals(first, bulbA.getSegment(60));

        click(R.id.logo);  // theme 2, kept when the window changes size; then back to black
        assertEquals(R.drawable.start_background_2, shadowOf(screen.findViewById(R.id.fl_root).getBackground()).getCreatedFromResId());
        // The decor view is measured and laid out 40 px wider and 40 px shorter, so the views
        // rescale their bitmaps; each one must still come from the theme 2 drawable.
        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth() + 40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight() - 40, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth() + 40, window.getHeight() - 40);
        assertEquals(R.drawable.tz_color_bar_2, drawn(R.id.color_bar, "barBitmap"));
        assertEquals(R.drawable.tz_brightness_bar_2, drawn(R.id.bright_bar, "barBitmap"));
        assertEquals(R.drawable.tz_img_spaceship_2, drawn(R.id.ship, "shipBitmap"));
        assertEquals(R.drawable.tz_btn_diy_color_2, drawn(R.id.view_1, "colorBitmap"));  // the tinted one
        // A second logo click returns the screen to a black background.
        click(R.id.logo);
        assertEquals(0xFF000000, ((ColorDrawable) screen.findViewById(R.id.fl_root).getBackground()).getColor());
    }

    @Test
    public void aSegmentReachesTheBulbAtTheBarsBrightness() {
        open(247, "TAB_START_WAR", A);
        click(R.id.btn_guide);
        click(R.id.rl_guide);
        // A touch at half the bar's height gives a level strictly between 0 and 100.
        touch(R.id.bright_bar, 10, screen.findViewById(R.id.bright_bar).getHeight() / 2f);
        int level = ((StartWarBrightnessBar) screen.findViewById(R.id.bright_bar)).getCurrentProgress();
        assertTrue(level > 0 && level < 100);
        ring(10);
        // The segment gets the hue scaled by level / 100 through ColorUtils, with alpha removed.
        assertEquals(ColorUtils.adjustBrightness(hue(), level / 100f) & 0xFFFFFF, bulbA.getSegment(33));
    }

    @Test
    public void guideLogoOnceSlotsKeptPowerOffAndEmptySlots() {
        open(247, "TAB_START_WAR", A);
        click(R.id.btn_guide);
        // The long press saves the current paint into slot 1 at full brightness, which reads back
        // as 100 after reopening.
        screen.findViewById(R.id.view_1).performLongClick();
        // Touching the bar at its full height sets brightness to 0.
        touch(R.id.bright_bar, 10, screen.findViewById(R.id.bright_bar).getHeight());
        screen.findViewById(R.id.view_3).performLongClick();  // saved at 0: stays empty
        assertEquals(-1, slot(R.id.view_3));
        // Finishing and opening again checks what the app keeps across screens.
        screen.finish();

        open(247, "TAB_START_WAR", A);  // the logo came once; slots kept
        // Before the guide button is pressed, clicking the overlay leaves it showing.
        click(R.id.rl_guide);
        assertEquals(View.VISIBLE, shown(R.id.rl_guide));  // not before the guide button
        // The guide button now hides the overlay without showing the logo a second time.
        click(R.id.btn_guide);
        assertEquals(View.GONE, shown(R.id.rl_guide));
        assertEquals(View.GONE, shown(R.id.tv_logo));
        assertEquals(100, slot(R.id.view_1));
        assertEquals(-1, slot(R.id.view_3));
        int frames = bulbA.frames().size();
        click(R.id.btn);  // power off: the ship is locked
        ring(10);
        // While power is off, neither a ring touch, a slot click nor a side-line touch sends
        // anything.
        click(R.id.view_3);
        tick(20);
        assertEquals(frames, bulbA.frames().size());
    }
}
