/*
 * Drives the control screens under Robolectric with StandInBulb devices. Each test installs bulbs
 * of a device type and version and connects them through CommManager the way the device list does.
 * It then opens a screen with the list's extras, taps, slides and touches its views, and checks
 * what the bulbs end up holding. The helpers share fields: install and open set bulbs, which all()
 * checks, and open sets screen, which tab(), powerShown() and the power helper read. Each new open
 * therefore switches every helper to the new screen and its bulbs.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.Data.ColorStep;
import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.Welrerio.LEDBluetoothV2.Data.CustomModeStore;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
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

/**
 * The colour wheel tab and the control screens built on the tab screen; then
 * the per-type frames, legacy mode and the DIY slots they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {
    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = StartRun.prepareDevice();
    /**
     * The next address suffix. It only rises within a test, so bulbs installed by a later open
     * never share an address with earlier ones, and reopening an existing bulb array is the only
     * way to return to the same bulb.
     */
    int next = 0x10;
    LEDControlTabFragmentActivityBase screen;
    StandInBulb[] bulbs;

    @After
    public void tearDown() {
        // Runs after every test, so nothing StandInBulb.install set up carries into the next test.
        StandInBulb.reset();
    }

    /**
     * Puts new bulbs of the type in reach, connects them as the device list opens a device or group
     * and opens the screen with the extras the list gives it; waits for the first bulb's state.
     */
    <T extends LEDControlTabFragmentActivityBase> T open(Class<T> cls, int type, int version, int count, WiringStruct wiring) {
        return open(cls, install(type, version, count), wiring);
    }

    StandInBulb[] install(int type, int version, int count) {
        // Replaces the bulbs field, so all() afterwards checks only these new bulbs.
        bulbs = new StandInBulb[count];
        for (int i = 0; i < count; i++) {
            // The name is built after next has been incremented, and in decimal. The first bulb
            // gets the address ending 10 but the name LEDBLE-17.
            bulbs[i] = StandInBulb.install(adapter, "11:22:33:44:55:" + Integer.toHexString(next++).toUpperCase(), "LEDBLE-" + next, type, version);
        }
        return bulbs;
    }

    <T extends LEDControlTabFragmentActivityBase> T open(Class<T> cls, StandInBulb[] bulbs, WiringStruct wiring) {
        this.bulbs = bulbs;
        // The first bulb's type is sent as DeviceType for the whole group, so a mixed group opens
        // as its first member's type.
        int type = bulbs[0].type;
        ArrayList<String> ids = new ArrayList<>();
        for (StandInBulb b : bulbs) ids.add(b.mac);
        CommManager.init(adapter, app);
        CommManager.getInstance().startScan();
        // Waits until scanning has produced a device info for every address, and only then marks
        // them active and connects them all, asserting that each connection succeeds.
        assertTrue(waitFor(() -> ids.stream().allMatch(id -> CommManager.getInstance().getDeviceInfo(id) != null)));
        CommManager.getInstance().setActiveDevices(ids);
        assertTrue(CommManager.getInstance().connectAll(ids));
        Intent intent = new Intent(app, cls);
        intent.putStringArrayListExtra("DeviceUniIDs", ids);
        intent.putExtra("Title", "Lamp");
        intent.putExtra("DeviceType", type);
        if (wiring != null) intent.putExtra("WiringStruct", wiring);
        // The first bulb's answer count before the screen starts. open then waits for a newer
        // answer, from the screen's own state read, and for the loading dialog to close, so every
        // test begins on a settled screen.
        int answered = bulbs[0].answers().size();
        T opened = Robolectric.buildActivity(cls, intent).setup().get();
        screen = opened;
        assertTrue(waitFor(() -> bulbs[0].answers().size() > answered && !loading()));
        return opened;
    }

    /**
     * True only while the latest dialog is a ProgressDialog that is showing; other dialogs do not
     * count as loading.
     */
    static boolean loading() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d instanceof ProgressDialog && d.isShowing();
    }

    static boolean waitFor(BooleanSupplier condition) {
        return StartRun.waitFor(() -> {
            // Each poll advances the main looper by 20 ms, so posted UI work and timeouts progress
            // while the bulbs answer on other threads. The wait returns false once the limit given
            // to StartRun.waitFor passes.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, 10000);
    }

    /** Taps the tab's title and returns the tab's view. */
    View tab(String tag) {
        TabHost host = screen.findViewById(android.R.id.tabhost);
        // Clicks tabs from the first one until the wanted tag is current. A tag that is already
        // current clicks none, and a tag no tab has leaves the last tab current.
        for (int i = 0; i < host.getTabWidget().getTabCount() && !tag.equals(host.getCurrentTabTag()); i++) {
            host.getTabWidget().getChildTabViewAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        // The fragment is looked up by the same tag as the tab, so a screen's tab tags and
        // fragment tags must match.
        return screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** A finger put down and lifted on the bar at the fraction of its length; returns the progress. */
    static int slide(SeekBar bar, float fraction) {
        // Maps the fraction onto the track inside the padding. With left and right padding 10 and
        // width 220, 0.3 lands at x = 10 + 0.3 × 200 = 70, which is the track's 30% point.
        touch(bar, bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), bar.getHeight() / 2f);
        return bar.getProgress();
    }

    static void touch(View v, float x, float y) {
        // Down then up at the same point, 50 ms apart, so the bar jumps to that spot without a
        // drag and its listeners see one complete touch.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    int slide(String tab, int bar, float fraction) {
        return slide((SeekBar) tab(tab).findViewById(bar), fraction);
    }

    /** A touch on the colour tab's wheel at the hue (degrees, clockwise from the right), full saturation. */
    void wheel(double hue) {
        View wheel = tab("TAB_RGB_COLORS").findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1);
        // The radius is one pixel inside the wheel, so the touch lands just within its rim. Screen
        // y grows downward, so 90 degrees is straight below the centre, which makes the angle run
        // clockwise.
        float r = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - 1;
        touch(wheel, wheel.getWidth() / 2f + (float) (r * Math.cos(Math.toRadians(hue))),
                wheel.getHeight() / 2f + (float) (r * Math.sin(Math.toRadians(hue))));
    }

    boolean all(Predicate<StandInBulb> p) {
        // Polls until every current bulb matches, so checks wait for the frames the screen sends
        // in the background instead of reading a bulb at once.
        return waitFor(() -> Arrays.stream(bulbs).allMatch(p));
    }

    static String rgb(StandInBulb b) {
        // Built in the same form as the colour tab's shown value, so tests can compare a bulb's
        // colour with that text as plain strings.
        return "R:" + b.getRed() + "  G:" + b.getGreen() + "  B:" + b.getBlue();
    }

    boolean powerShown() {
        // The power button's selected state is what the screen shows as its power.
        return screen.findViewById(R.id.activity_tab_control_btnPower).isSelected();
    }

    /**
     * A two-bulb RGBW group of type 20. The wheel, the brightness bar, a DIY slot and the picker
     * popup must each reach both bulbs.
     */
    @Test
    public void colourWheelBrightnessSlotsAndPickerReachAGroup() {
        open(TabRGBWActivity.class, 20, 5, 2, null);
        View tab = tab("TAB_RGB_COLORS");
        TextView shown = tab.findViewById(R.id.fragment_rgb_wheel_rGBView1);
        wheel(0);
        assertTrue(all(b -> b.getRed() == 255 && b.getGreen() < 10 && b.getBlue() < 10));
        SeekBar light = tab.findViewById(R.id.fragment_rgb_wheel_seekBarLight);
        int level = slide(light, 0.3f);
        // A 0.3 slide should give about 30. The wide range keeps the check independent of the
        // bar's exact pixel mapping.
        assertTrue(level > 10 && level < 45);
        assertEquals(String.valueOf(level), ((TextView) tab.findViewById(R.id.fragment_rgb_wheel_tvLightValue)).getText());
        assertTrue(all(b -> b.getRed() < 255 && rgb(b).equals(shown.getText().toString())));
        String dimRed = shown.getText().toString();

        // A long press stores the current colour and brightness in slot 1, whose label then shows
        // the level as a percentage.
        tab.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs1).performLongClick();
        assertEquals(level + "%", ((TextView) tab.findViewById(R.id.fragment_rgb_wheel_tvfish_cs1)).getText());
        wheel(120);
        assertTrue(all(b -> b.getGreen() > b.getRed() * 2));
        // After the wheel has moved to green, a short press on slot 1 must bring back the saved
        // dim red on the bulbs and the saved level on the bar.
        tab.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs1).performClick();
        assertTrue(all(b -> rgb(b).equals(dimRed)));
        assertEquals(level, light.getProgress());

        shown.performClick();
        // The colour picker opens as a popup window, not a dialog, so it is taken from the
        // application's latest popup.
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        ShadowLooper.idleMainLooper();
        int blue = slide(picker.findViewById(R.id.dialog_color_picker_sbBlue), 0.5f);
        // The blue slide must mix with the red already set rather than replace it, and the shown
        // text must follow the bulbs.
        assertTrue(all(b -> b.getBlue() == blue && b.getRed() > 50 && rgb(b).equals(shown.getText().toString())));
    }

    /**
     * A single-channel bulb of type 1 that is off when the screen opens. The title extra, the
     * unselected power button, dimming and power on are checked.
     */
    @Test
    public void brightnessScreenShowsPowerAndDims() {
        install(1, 5, 1)[0].setPowerOn(false);
        open(TabBrightnessActivity.class, bulbs, null);
        assertEquals("Lamp", ((TextView) screen.findViewById(R.id.activity_tab_control_tvTitle)).getText());
        assertFalse(powerShown());
        int level = slide("TAB_Brightness", R.id.fragment_warm_tab_seekBar, 0.4f);
        // The brightness percent scales to the white byte as level × 255 / 100 with integer
        // division, so 40 gives 102.
        assertTrue(all(b -> b.getWhite() == level * 255 / 100 && b.getWhite() > 0));
        screen.findViewById(R.id.activity_tab_control_btnPower).performClick();
        assertTrue(all(StandInBulb::isPowerOn));
        assertTrue(powerShown());
    }

    /**
     * Two CCT bulbs of type 2. The temperature, warm and cool tabs each drive the warm and cool
     * channels of both bulbs.
     */
    @Test
    public void cctScreenSetsTemperatureWarmAndCoolOfAGroup() {
        install(2, 5, 2)[0].setPowerOn(false);   // the first bulb's state stands for the group
        open(TabCCT_ALLActivity.class, bulbs, null);
        assertFalse(powerShown());
        screen.findViewById(R.id.activity_tab_control_btnPower).performClick();
        assertTrue(all(StandInBulb::isPowerOn));
        View cct = tab("TAB_CCT_CCT");
        int temperature = slide(cct.findViewById(R.id.fragment_cct_tab_seekBarCct), 0.3f);
        int brightness = slide(cct.findViewById(R.id.fragment_cct_tab_seekBarBrightness), 1f);
        assertEquals(100, brightness);
        // Temperature splits full brightness between the channels. At 30, warm gets 70 × 255 / 100
        // = 178 and cool gets 30 × 255 / 100 = 76.
        assertTrue(all(b -> b.getWhite() == (100 - temperature) * 255 / 100 && b.getCool() == temperature * 255 / 100));
        int warm = slide("TAB_RGB_WARM", R.id.fragment_warm_tab_seekBar, 0.6f);
        // The warm tab drives warm alone and sets cool to 0. The cool tab below does the opposite.
        assertTrue(all(b -> b.getWhite() == warm * 255 / 100 && b.getCool() == 0));
        int cool = slide("TAB_CCT_COOL", R.id.fragment_warm_tab_seekBar, 0.8f);
        assertTrue(all(b -> b.getWhite() == 0 && b.getCool() == cool * 255 / 100 && b.getCool() > 0));
    }

    /**
     * Reopening a screen on the same bulbs must start its bars at the levels the bulbs report, not
     * at defaults.
     */
    @Test
    public void brightnessAndCctScreensReopenAtTheBulbsLevels() {
        open(TabBrightnessActivity.class, 1, 5, 1, null);
        int level = slide("TAB_Brightness", R.id.fragment_warm_tab_seekBar, 0.75f);
        // The same bulb array again, so the screen reads the state left by the slide above.
        open(TabBrightnessActivity.class, bulbs, null);
        assertEquals(level, ((SeekBar) tab("TAB_Brightness").findViewById(R.id.fragment_warm_tab_seekBar)).getProgress());

        open(TabCCT_ALLActivity.class, 2, 5, 1, null);
        View cct = tab("TAB_CCT_CCT");
        int temperature = slide(cct.findViewById(R.id.fragment_cct_tab_seekBarCct), 0.9f);
        slide(cct.findViewById(R.id.fragment_cct_tab_seekBarBrightness), 1f);
        open(TabCCT_ALLActivity.class, bulbs, null);
        cct = tab("TAB_CCT_CCT");
        assertEquals(temperature, ((SeekBar) cct.findViewById(R.id.fragment_cct_tab_seekBarCct)).getProgress());
        assertEquals(100, ((SeekBar) cct.findViewById(R.id.fragment_cct_tab_seekBarBrightness)).getProgress());
    }

    /**
     * Screens for an RGBW bulb (68), an RGB bulb (3) and a CCT bulb (34). The effects list, the
     * speed bar, a saved custom mode and the power button are used on the first.
     */
    @Test
    public void rgbwRgbAndCctBulbScreens() {
        // A custom mode saved before the screen opens, so the customs tab lists it in its first
        // row.
        CustomMode mode = new CustomMode();
        mode.setId("m1");
        mode.setName("Mine");
        mode.setType(0x10);
        mode.setEffectType(0x3B);
        ArrayList<ColorStep> steps = new ArrayList<>();
        steps.add(new ColorStep(0xFFFF0000, 1, "m1"));
        steps.add(new ColorStep(0xFF0000FF, 2, "m1"));
        mode.setSteps(steps);
        new CustomModeStore(app).save(mode);

        open(TabRGBWActivity.class, 68, 5, 1, null);
        assertTrue(powerShown());
        View functions = tab("TAB_RGB_FUNCTIONS");
        ListView effects = functions.findViewById(R.id.fragment_rgb_functions_tab_listView);
        // The third effect row must put the bulb in mode 0x27.
        shadowOf(effects).performItemClick(2);
        assertTrue(all(b -> b.getMode() == 0x27));
        int speed = slide(functions.findViewById(R.id.fragment_rgb_functions_tab_seekBarSpeed), 0.25f);
        // The speed percent maps inversely onto the speed byte as 0xFF − speed × 0xFE / 99. If the
        // bar reads 25, the byte is 255 − 6350 / 99 = 255 − 64 = 191.
        assertTrue(all(b -> b.getMode() == 0x27 && b.getSpeed() == 0xFF - speed * 0xFE / 99 && speed > 0));
        ListView customs = tab("TAB_RGB_CUSTOMS").findViewById(R.id.fragment_customs_listView);
        shadowOf(customs).performItemClick(0);
        // Picking the saved mode must set mode 0x3B and send a custom-mode frame, whose bytes and
        // speed are checked against the saved steps.
        assertTrue(all(b -> b.getMode() == 0x3B && b.getCustomMode() != null
                && (b.getCustomMode()[1] & 0xFF) == 0xFF && (b.getCustomMode()[6] & 0xFF) == 0xFF
                && b.getCustomMode()[7] == 1 && b.getSpeed() == 0x10));
        screen.findViewById(R.id.activity_tab_control_btnPower).performClick();
        assertTrue(all(b -> !b.isPowerOn()));
        assertFalse(powerShown());

        open(TabRGBActivity.class, 3, 5, 1, null);
        wheel(240);
        // The RGB-only bulb must receive a five-byte frame for a wheel colour.
        assertTrue(all(b -> b.getBlue() == 255 && b.getRed() < 10 && b.lastFrame().length == 5));

        open(TabCCT_BulbActivity.class, 34, 5, 1, null);
        int cool = slide("TAB_CCT_COOL", R.id.fragment_warm_tab_seekBar, 0.5f);
        // The CCT bulb's cool tab scales the same way as the group screens, percent × 255 / 100.
        assertTrue(all(b -> b.getCool() == cool * 255 / 100 && b.getCool() > 0));
    }

    // ---- the rules the screens rest on

    @Test
    public void colourAndWarmFramesFollowTheTypeAndAFailedColourSendClosesTheScreen() {
        // Wiring type 2 with value 1 is passed as the WiringStruct extra for a type-84 bulb, whose
        // frames and failure handling differ from type 68.
        WiringStruct rgbw = new WiringStruct();
        rgbw.wiringType = 2;
        rgbw.wiringValue = 1;
        open(TabRGBWActivity.class, 84, 5, 1, rgbw);
        wheel(0);
        assertTrue(all(b -> b.getRed() == 255 && b.lastFrame()[0] == 0x31));          // queued type-84 frame
        int warm = slide("TAB_RGB_WARM", R.id.fragment_warm_tab_seekBar, 0.5f);
        assertTrue(all(b -> b.getWhite() == warm * 255 / 100 && b.getRed() == 0));     // colour and white at once
        // With the first bulb out of reach, a failed colour send on type 84 must leave the screen
        // open after 500 ms of looper time. The same failure on type 68 below must finish the
        // screen.
        bulbs[0].setInReach(false);
        wheel(120);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(screen.isFinishing());

        open(TabRGBWActivity.class, 68, 5, 1, null);
        wheel(0);
        int white = slide("TAB_RGB_WARM", R.id.fragment_warm_tab_seekBar, 0.5f);
        // On type 68 the white slide leaves red at 255, whereas type 84 above cleared red when
        // white was set.
        assertTrue(all(b -> b.getWhite() == white * 255 / 100 && b.getRed() == 255));  // white channel only
        bulbs[0].setInReach(false);
        wheel(120);
        assertTrue(waitFor(screen::isFinishing));
    }

    /** The link dropped: the normal power path connects again, the legacy one (below version 3) does not. */
    boolean powerOffReachesFirstBulbAfterLinkDrop() {
        bulbs[0].dropLink();
        assertTrue(waitFor(() -> !CommManager.getInstance().getClient(bulbs[0].mac).isConnected()));
        screen.findViewById(R.id.activity_tab_control_btnPower).performClick();
        // Returns rather than asserts, so callers can expect either outcome. The short limit keeps
        // the expected failure quick.
        return StartRun.waitFor(() -> !bulbs[0].isPowerOn(), 2000);
    }

    /**
     * A version 2 bulb of type 1 is legacy, so power after a dropped link does not reach it. Type
     * 65 at version 2 is not legacy. A group with a version 2 member is legacy.
     */
    @Test
    public void legacyModeBelowVersion3ButNotForType65() {
        open(TabBrightnessActivity.class, 1, 2, 1, null);
        assertFalse(powerOffReachesFirstBulbAfterLinkDrop());
        open(TabBrightnessActivity.class, 65, 2, 1, null);
        tab("TAB_Brightness");
        // Type 65 still gets the warm brightness tab at version 2.
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("TAB_Brightness") instanceof WarmTab);
        assertTrue(powerOffReachesFirstBulbAfterLinkDrop());
        // The version 2 bulb is second, so the legacy decision cannot come from the first bulb's
        // state alone.
        StandInBulb[] group = {install(20, 5, 1)[0], install(20, 2, 1)[0]};   // the lowest version counts
        open(TabRGBWActivity.class, group, null);
        assertFalse(powerOffReachesFirstBulbAfterLinkDrop());
    }

    /**
     * An empty DIY slot shows a note and sends nothing. A saved slot, the colour and the level
     * come back when the screen reopens, and the slot applies to a different bulb too.
     */
    @Test
    public void diySlotsEmptyShowsTheNoteAndSavedSlotsAndStateComeBackOnReopening() {
        open(TabRGBActivity.class, 3, 5, 1, null);
        View tab = tab("TAB_RGB_COLORS");
        int frames = bulbs[0].frames().size();
        // An empty slot only shows the note toast. The unchanged frame count shows that no frame
        // was sent to the bulb.
        tab.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs2).performClick();
        assertEquals(app.getString(R.string.RGBVCtrller_DIY_note), ShadowToast.getTextOfLatestToast());
        assertEquals(frames, bulbs[0].frames().size());
        wheel(240);
        int level = slide(tab.findViewById(R.id.fragment_rgb_wheel_seekBarLight), 0.5f);
        // Slot 5 stores the blue at the half-bar level.
        tab.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs5).performLongClick();
        String blue = rgb(bulbs[0]);

        open(TabRGBActivity.class, bulbs, null);                  // the same bulb, its state loaded
        tab = tab("TAB_RGB_COLORS");
        assertEquals(blue, ((TextView) tab.findViewById(R.id.fragment_rgb_wheel_rGBView1)).getText().toString());
        assertEquals(level, ((SeekBar) tab.findViewById(R.id.fragment_rgb_wheel_seekBarLight)).getProgress());
        assertEquals(level + "%", ((TextView) tab.findViewById(R.id.fragment_rgb_wheel_tvfish_cs5)).getText());
        // A new bulb at a new address, so applying slot 5 shows that slots are kept apart from any
        // one bulb.
        open(TabRGBActivity.class, 3, 5, 1, null);
        tab("TAB_RGB_COLORS").findViewById(R.id.fragment_rgb_wheel_layoutfish_cs5).performClick();
        assertTrue(all(b -> rgb(b).equals(blue)));
    }
}
