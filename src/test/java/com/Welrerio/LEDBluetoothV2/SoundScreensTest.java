/*
 * Drives the Christmas light screens (types 225 and 226) and the sound bulb screens (types 245 and
 * 247) from the device list through their tabs and menus, checking what reaches the bulb. open
 * saves one bulb named Tree and opens it from the list. It then builds the screen from the started
 * intent and waits until the bulb has answered and loading has ended, after which screen and bulb
 * serve every helper. Effect, music, microphone and camera input come from Robolectric shadows.
 * settle and idleMainLooper separate real time from the app's clock so the camera's send interval
 * can be tested.
 */
package com.Welrerio.LEDBluetoothV2;

import static com.Welrerio.LEDBluetoothV2.ControlScreensTest.loading;
import static com.Welrerio.LEDBluetoothV2.ControlScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupStore;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.StartWar.StartWarFragment;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVisualizer;

import standin.StandInBulb;
import standin.StartRun;

/** The Christmas screen and the sound-bulb screen, then the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SoundScreensTest {
    /**
     * This is the only bulb address; open installs it as LEDBLE-0A and saves it under the name
     * Tree.
     */
    static final String MAC = "11:22:33:44:55:0A";
    Application app = RuntimeEnvironment.getApplication();
    StandInBulb bulb;
    ActivityController<? extends LEDControlTabFragmentActivityBase> ctl;
    LEDControlTabFragmentActivityBase screen;

    @After
    public void tearDown() {
        // Removes the installed bulb after each test, even when the test fails.
        StandInBulb.reset();
    }

    /** A saved bulb of the type, opened from its row in the device list; waits for its state. */
    void open(int type, String... granted) {
        BluetoothAdapter adapter = StartRun.prepareDevice();
        // Permissions are granted before the screen exists, so a tab that needs them starts
        // without asking. When none are granted, as for type 225, the record tab must ask.
        shadowOf(app).grantPermissions(granted);
        bulb = StandInBulb.install(adapter, MAC, "LEDBLE-0A", type, 3);
        LedDeviceInfo info = new LedDeviceInfo(MAC, bulb.name);
        // The list shows the saved name Tree, which is the text the row lookups below search for.
        info.setName("Tree");
        info.setType(type);
        DeviceGroupStore.saveDevice(info, app);
        DeviceListActivity list = StartRun.startToDeviceList(new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> StartRun.visibleText(list.getWindow().getDecorView()).contains("Tree")));
        ExpandableListView rows = list.findViewById(R.id.activity_devicelist_lstDevice);
        // Clicks every visible row that shows Tree; with one saved bulb, that is its own row.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (StartRun.visibleText(rows.getChildAt(i)).contains("Tree")) rows.getChildAt(i).performClick();
        }
        assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null));
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Types below 240 open the Christmas brightness screen and the others open the sound bulb
        // screen; the assert checks that the list chose the same class.
        Class<? extends LEDControlTabFragmentActivityBase> screenClass = type < 240
                ? TabBrightnessXmasActivity.class : TabSoundBulbActivity.class;
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        // Records the answer count before the screen exists. The wait below needs a newer answer,
        // so the screen has read the bulb's state before any tab is used.
        int answered = bulb.answers().size();
        ctl = Robolectric.buildActivity(screenClass, intent).setup();
        screen = ctl.get();
        assertTrue(waitFor(() -> bulb.answers().size() > answered && !loading()));
    }

    <T> T tab(String tag) {
        // Runs pending main looper work, so a tab that was just shown has its fragment added
        // before the lookup by tag.
        ShadowLooper.idleMainLooper();
        // The cast is unchecked, so a wrong type fails only where the caller assigns the result.
        @SuppressWarnings("unchecked")
        T t = (T) screen.getSupportFragmentManager().findFragmentByTag(tag);
        return t;
    }

    void showTab(String tag) {
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
    }

    void more(int item) {
        // Opens the More popup and clicks the item with that view id in the latest popup.
        screen.findViewById(R.id.activity_tab_control_btnMore).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /** A grey NV21 camera picture (640 x 480) whose middle pixel has the given level. */
    static byte[] picture(int middle) {
        // In NV21 layout, a 640 * 480 luma plane is followed by half as many interleaved chroma
        // bytes, 460800 bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Luma is 100 everywhere and chroma is 128, the neutral value, so every pixel is grey.
        Arrays.fill(frame, 0, 640 * 480, (byte) 100);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        // Row 240, column 320 is the middle pixel. picture(200) gives it luma 200, which the bulb
        // shows as 0xC8C8C8.
        frame[240 * 640 + 320] = (byte) middle;
        return frame;
    }

    /** Lets the app and the bulb run 300 ms of real time, the app's clock standing still. */
    static void settle() {
        // The condition is never true, so waitFor simply runs out its 300 ms.
        StartRun.waitFor(() -> false, 300);
    }

    /** The intent as another activity gets it: copied through a parcel, as Android does. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Writes the intent into the parcel, rewinds it to 0 so reading starts at the beginning,
        // and builds a new Intent from it, so extras arrive as copies.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    int colour() {
        // Packs the bulb's red, green and blue into one 0xRRGGBB value.
        return (bulb.getRed() << 16) | (bulb.getGreen() << 8) | bulb.getBlue();
    }

    /** Back pressed on the record tab: the menu offers the list or the background. */
    ListView recordMenu() {
        showTab("TAB_RGB_RECORD");
        // Back on the record tab opens a menu instead of finishing the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ListView items = menu.getContentView().findViewById(R.id.list_popup_menu_list);
        assertEquals(app.getString(R.string.MicRecord_goList), items.getAdapter().getItem(0));
        assertEquals(app.getString(R.string.MicRecord_goBackground), items.getAdapter().getItem(1));
        return items;
    }

    @Test
    public void christmasLightsFollowEffectMusicAndMicrophone() {
        open(226, Manifest.permission.RECORD_AUDIO);
        RgbFunctionsXmasTab functions = tab("TAB_RGB_FUNCTIONS");
        SeekBar speed = functions.getView().findViewById(R.id.fragment_functions_xmas_seekBarSpeed);
        assertEquals(0x10, bulb.getSpeed());
        assertEquals(94, speed.getProgress());   // the bulb's speed 0x10 of 01 (fast) .. FF, in %
        ListView effects = functions.getView().findViewById(R.id.fragment_functions_xmas_listEffects);
        // Item 3 of the effect list sets the bulb to mode 0x28.
        shadowOf(effects).performItemClick(3);
        assertTrue(waitFor(() -> bulb.getMode() == 0x28));

        showTab("TAB_RGB_MUSIC");
        MusicFragment music = tab("TAB_RGB_MUSIC");
        // The music fragment's Visualizer is driven through its shadow. The source fills the
        // waveform with 128, which is silence in 8-bit unsigned samples.
        ShadowVisualizer visualizer = shadowOf(music.visualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] wave) {
                Arrays.fill(wave, (byte) 128);
                wave[5] = 0;   // a beat at full level
                return 0;
            }
        });
        // One capture delivers that waveform, and the beat switches the bulb to mode 0x41 in red.
        visualizer.triggerDataCapture();
        assertTrue(waitFor(() -> bulb.getMode() == 0x41 && colour() == 0xFF0000));

        showTab("TAB_RGB_RECORD");
        // The microphone source returns one sample per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                buffer[offset] = 16384;   // half loud
                return 1;
            }
        });
        assertTrue(waitFor(() -> bulb.getRed() == 0 && bulb.getGreen() > 100 && bulb.getBlue() == 0));   // half: green

        // Item 0, the list entry, finishes the screen.
        shadowOf(recordMenu()).performItemClick(0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void soundBulbCameraFmResultAndRingConfirm() {
        open(245, Manifest.permission.CAMERA);
        // The ring button is visible on this sound bulb screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_tab_control_btnRing).getVisibility());

        showTab("TAB_RGB_CAMERA");
        CameraFragment camera = tab("TAB_RGB_CAMERA");
        // A preview frame whose middle pixel is 200 makes the bulb 0xC8C8C8, with 200 in each
        // channel.
        shadowOf(camera.camera).invokePreviewCallback(picture(200));
        assertTrue(waitFor(() -> colour() == 0xC8C8C8));

        more(R.id.head_more_tvStartFM);
        // The FM screen is started for a result and is built from a parcel copy of the intent, as
        // another activity would receive it.
        Intent fm = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity radio = Robolectric.buildActivity(FMRadioActivity.class, delivered(fm)).setup().get();
        radio.findViewById(R.id.activity_fm_radio_btnUp).performClick();
        // One press of Up moves the frequency to 1018 and sets result code 1.
        assertTrue(waitFor(() -> bulb.getFm() == 1018));
        assertEquals(1, shadowOf(radio).getResultCode());
        // Handing that result back makes the screen keep the new frequency, which the next FM
        // intent carries in DevStateInfo.
        shadowOf(screen).receiveResult(fm, 1, shadowOf(radio).getResultIntent());
        more(R.id.head_more_tvStartFM);
        Intent again = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(1018, ((RGBCWSpeakerBulbStateInfo) again.getSerializableExtra("DevStateInfo")).getFmFrequency());

        screen.findViewById(R.id.activity_tab_control_btnRing).performClick();
        // The ring asks for confirmation; the positive button sends one ring and selects the
        // button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sound_play_ring), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> bulb.getRings() == 1));
        assertTrue(screen.findViewById(R.id.activity_tab_control_btnRing).isSelected());
        // The ring is pressed again and declined. settle gives the bulb time, yet no second ring
        // arrives and the button is deselected.
        screen.findViewById(R.id.activity_tab_control_btnRing).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(1, bulb.getRings());
        assertFalse(screen.findViewById(R.id.activity_tab_control_btnRing).isSelected());
    }

    @Test
    public void christmas225_plainFunctionsTabMicrophoneAskedAndRecordMenuToBackground() {
        open(225);
        RgbFunctionsTab functions = tab("TAB_RGB_FUNCTIONS");
        SeekBar speed = functions.getView().findViewById(R.id.fragment_rgb_functions_tab_seekBarSpeed);
        assertEquals(93, speed.getProgress());   // the bulb's speed 0x10 on the 0..99 bar

        // Full-scale microphone samples are set up before the tab asks for the permission.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                buffer[offset] = Short.MAX_VALUE;
                return 1;
            }
        });
        showTab("TAB_RGB_RECORD");
        // Because RECORD_AUDIO was not granted at open, showing the record tab requests it.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        // Grants the permission and delivers the result by hand with the tab's own request code.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Full loudness shows as red.
        assertTrue(waitFor(() -> colour() == 0xFF0000));

        // Item 1, the background entry, starts the home screen and leaves this screen running.
        shadowOf(recordMenu()).performItemClick(1);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(screen.isFinishing());

        showTab("TAB_RGB_MUSIC");
        // On any other tab, Back finishes the screen directly without a menu.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void soundBulbMoreMenu_timerCallsReminderAndSoundSwitch() {
        open(245);
        // Timer starts the timer list and passes the device type in DeviceType.
        more(R.id.head_more_tvTimer);
        Intent timers = shadowOf(screen).getNextStartedActivity();
        assertEquals(TimerListActivity.class.getName(), timers.getComponent().getClassName());
        assertEquals(245, timers.getIntExtra("DeviceType", 0));

        more(R.id.head_more_tvStartCallsReminded);
        // The calls reminder screen is built from the intent that was started for a result.
        Activity calls = Robolectric.buildActivity(CallsRemindedActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        Switch reminder = calls.findViewById(R.id.activity_calls_reminded_swReminder);
        // The switch is off once loading ends; turning it on switches the bulb's call reminder on.
        assertTrue(waitFor(() -> !loading()));
        assertFalse(reminder.isChecked());
        reminder.performClick();
        assertTrue(waitFor(() -> bulb.isCallReminderOn()));

        more(R.id.head_more_tvStartSoundSetting);
        // Sound settings open in a popup whose switch is on after loading, matching the bulb; a
        // click turns the bulb's sound off.
        Switch sound = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.dialog_sound_control_swSound);
        assertTrue(waitFor(() -> sound.isChecked() && !loading()));
        sound.performClick();
        assertTrue(waitFor(() -> !bulb.isSoundOn()));
    }

    @Test
    public void soundBulb247_paintTabNoSceneAndCameraSendsAtMostEvery200msThenIsReleased() {
        open(247, Manifest.permission.CAMERA);
        // The tab bar's visible text for type 247 contains neither the CCT tab nor the scene tab.
        String bar = StartRun.visibleText(((TabHost) screen.findViewById(android.R.id.tabhost)).getTabWidget());
        assertFalse(bar.contains(app.getString(R.string.TAB_CCT_CCT)));
        assertFalse(bar.contains(app.getString(R.string.TAB_RGB_Scene)));
        showTab("TAB_START_WAR");
        // The paint tab is a StartWarFragment.
        assertTrue(tab("TAB_START_WAR") instanceof StartWarFragment);

        showTab("TAB_RGB_CAMERA");
        CameraFragment camera = tab("TAB_RGB_CAMERA");
        Camera device = camera.camera;
        // The first frame is sent, and luma 200 gives 0xC8C8C8.
        shadowOf(device).invokePreviewCallback(picture(200));
        assertTrue(waitFor(() -> colour() == 0xC8C8C8));
        shadowOf(device).invokePreviewCallback(picture(50));   // within 200 ms of the last: not sent
        // settle lets 300 ms of real time pass while the app's clock stands still, so the second
        // frame is still inside the 200 ms window and the bulb keeps its colour.
        settle();
        assertEquals(0xC8C8C8, colour());
        // Advancing the main looper clock by 300 ms closes the window, so the same frame now
        // reaches the bulb as 0x323232.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        shadowOf(device).invokePreviewCallback(picture(50));
        assertTrue(waitFor(() -> colour() == 0x323232));
        // Leaving the camera tab releases the camera.
        showTab("TAB_RGB_MUSIC");
        assertTrue(shadowOf(device).isReleased());
    }
}
