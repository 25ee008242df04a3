/*
 * An Android screen that edits one timer for a group of lighting devices and sends the whole timer
 * list to them. onCreate reads the device type, device ids, lowest firmware version, wiring and
 * existing timers from the launching Intent, then picks the timer to edit or creates a new one.
 * The time, repeat, mode and power controls each change editItem and then call updateItemView to
 * redraw it. Save sends the list from a background task, asks the devices to report their timers,
 * stores the list locally for most device types and then closes with result 1.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Data.EffectType;
import com.Welrerio.LEDBluetoothV2.Data.TimerDataStore;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.CctModeDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.ModeSelectDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.ModeSelectDialogV2;
import com.Welrerio.LEDBluetoothV2.UserControl.RepeatDaysDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.RgbwModeDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.TimePickerDialog;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;

import java.text.DecimalFormat;
import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;
import smb.util.ByteUtils;
import smb.util.TimeUtils;

/**
 * Keeps one TimerDetailItem (editItem) as the single editable state. Every dialog callback writes
 * into it and then calls updateItemView, so the screen always shows that object and not a separate
 * copy.
 */
public class TimerEditActivityPhilips extends SMBActivityBase {

    /**
     * Self reference used inside anonymous listeners and the AsyncTask, where a bare this would
     * mean the inner class.
     */
    TimerEditActivityPhilips activity = this;
    LinearLayout layoutRoot;
    Button btnCancel;
    Button btnSave;
    TextView tvTitle;
    TextView tvTime;
    TextView tvDayInfo;
    TextView tvPowerInfo;
    TextView tvRunMode;
    TextView tvRgbLabel;
    TextView tvWwInfo;
    TextView tvStaticColor;
    LinearLayout layoutToModeInfo;
    LinearLayout layoutMode;
    MySwitch switchPower;
    SwitchCompat switchPowerCompat;
    /**
     * Chosen from the Intent with 0x14 as the default. It selects the new-item defaults, the mode
     * dialog, the mode summary layout and the command format used on save.
     */
    int deviceType;
    /**
     * Ids of every device the timers are sent to and stored for; filled in onCreate from the
     * DeviceUniIDs list.
     */
    String[] uniIds;
    /**
     * The full timer list taken from the Intent; on save it is sent as a whole, not only the
     * edited item.
     */
    ArrayList<TimerDetailItem> timerItems;
    TimerDetailItem editItem;
    /**
     * Lowest firmware version across the selected devices, defaulting to 0xFF. Together with
     * deviceType 0x15 it chooses the legacy item format and the legacy command path.
     */
    int minDeviceVersion = 255;
    /**
     * True when editItem is not in timerItems and so must be appended before sending.
     */
    boolean isNewItem = false;

    /**
     * Passed on only to ModeSelectDialog.
     */
    WiringStruct wiringStruct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timer_edit_philips);

        deviceType = getIntent().getIntExtra("DeviceType", 0x14);
        ArrayList<String> uniIds = getIntent().getStringArrayListExtra("DeviceUniIDs");
        // The array is sized first so toArray fills it in place; for three ids the result is a
        // three-element String array.
        this.uniIds = new String[uniIds.size()];
        this.uniIds = uniIds.toArray(this.uniIds);
        minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 0xFF);

        wiringStruct = (WiringStruct) getIntent().getSerializableExtra("WiringStruct");

        timerItems = getIntent().getParcelableArrayListExtra("TimerItems");

        // A missing EditUniID, or one matching no timer, both lead to creating a new item below.
        String editUniId = getIntent().getStringExtra("EditUniID");
        this.editItem = findItemByUniId(timerItems, editUniId);
        if(editUniId == null || editItem == null) {
            // New-item defaults depend on the device. Type 0x15 at version 4 or lower gets a
            // legacy item. Types 0x22 and 0x32 start with red 0xFF and green 0, which
            // updateModeInfo shows as WW 100% and CW 0%.
            if (deviceType == 0x15 && minDeviceVersion <= 0x04) {
                this.editItem = TimerDetailItem.createNewLegacy(2);
            } else if (deviceType == 0x22 || deviceType == 0x32) {
                editItem = TimerDetailItem.createNew(2);
                editItem.red = (byte)0xFF;
                editItem.green = 0;
            } else {
                this.editItem = TimerDetailItem.createNew(2);
            }
            isNewItem = true;
        }

        // Without a CommManager instance the screen goes back to DeviceListActivity, clears the
        // activities above it and returns before initViews. In that case the views are never
        // looked up.
        CommManager commManager = CommManager.getInstance();
        if(commManager == null){
            Intent intent = new Intent(getActivityContext(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivityContext().finish();
            return;
        }
        initViews();
        updateItemView(editItem);
    }


    /**
     * Matches on uniID ignoring case and returns the first hit. It returns null for a null id or
     * when nothing matches, which onCreate treats as a new item.
     */
    private TimerDetailItem findItemByUniId(ArrayList<TimerDetailItem> items, String uniId) {
        if(uniId == null) {
            return null;
        }
        for (TimerDetailItem item : items) {
            if(item.uniID.equalsIgnoreCase(uniId)){
                return item;
            }
        }

        return null;
    }

    /**
     * Redraws the whole screen from item: time, repeat or date line, power switch and mode
     * summary. Each dialog callback and the power switch listener calls it after changing
     * editItem.
     */
    private void updateItemView(TimerDetailItem item) {
        DecimalFormat twoDigits = new DecimalFormat("00");

        tvTime.setText(TimeUtils.formatTime(activity, item.hour, item.minute));

        boolean[] days = item.getWeekDays();
        // A timer with no repeat days shows its single date instead. The year is stored as an
        // offset and 2000 is added to it; month 3 is padded to 03 by the 00 format.
        if(TimerDetailItem.isNoRepeat(days)){
            String text = twoDigits.format(item.year + 2000) + "-" + twoDigits.format(item.month) + "-" + twoDigits.format(item.day);
            tvDayInfo.setText(text);
        } else {
            String dayInfo = "";
            if(TimerDetailItem.isEveryDay(days)){
                dayInfo = getString(R.string.TIMER_Every_Day);
                tvDayInfo.setText(dayInfo);
            }
            else{
                String strDay;
                String tmpDayInfo = "";
                // Index 0 is Monday and index 6 is Sunday. Every day is listed, with the
                // non-repeating ones wrapped in grayText. For Monday and Friday only, Mo and Fr
                // are plain and the other five are gray, and the HTML is rendered by
                // Html.fromHtml.
                for (int i = 0; i < days.length; i++) {
                    boolean dayRepeat = days[i];
                    strDay = "";
                    switch (i) {
                        case 0:
                            strDay = getString(R.string.TIMER_Mo) + " ";
                            break;
                        case 1:
                            strDay = getString(R.string.TIMER_Tu) + " ";
                            break;
                        case 2:
                            strDay = getString(R.string.TIMER_We) + " ";
                            break;
                        case 3:
                            strDay = getString(R.string.TIMER_Th) + " ";
                            break;
                        case 4:
                            strDay = getString(R.string.TIMER_Fr) + " ";
                            break;
                        case 5:
                            strDay = getString(R.string.TIMER_Sa) + " ";
                            break;
                        case 6:
                            strDay = getString(R.string.TIMER_Su) + " ";
                            break;

                    }
                    if (dayRepeat) {
                        tmpDayInfo = tmpDayInfo + strDay;
                    } else {
                        tmpDayInfo = tmpDayInfo + grayText(strDay);
                    }
                }
                tvDayInfo.setText(Html.fromHtml(tmpDayInfo));
            }
        }

        // The mode section is hidden when the timer turns power off. The mode summary is refreshed
        // only when the timer turns power on.
        if (!item.powerOn) {
            switchPower.setChecked(false);
            layoutMode.setVisibility(View.GONE);
            tvPowerInfo.setText(R.string.TIMER_Will_Trun_OFF);
        } else {
            switchPower.setChecked(true);
            layoutMode.setVisibility(View.VISIBLE);
            tvPowerInfo.setText(R.string.TIMER_Will_Trun_ON);
            updateModeInfo(item);
        }
    }

    /**
     * For each device id it deletes that device's stored timers, stamps every item with that id
     * and inserts the full list. The same item objects are restamped on each pass, so afterwards
     * they hold the last id.
     */
    private void persistTimers(ArrayList<TimerDetailItem> modifiedItems) {
        TimerDataStore store = new TimerDataStore(activity);
        for (String uniId : uniIds) {
            store.deleteByDevice(uniId);

            for (TimerDetailItem item : modifiedItems) {
                item.deviceUniID = uniId;
            }

            store.insertAll(modifiedItems);
        }
    }

    /**
     * Copies timerItems so a new item is only added to the list being sent. An existing edited
     * item is the same object as the one inside timerItems, so its changes are already in the
     * copy.
     */
    private void saveTimers(final String[] uniIds){
        final ArrayList<TimerDetailItem> items = new ArrayList<TimerDetailItem>(timerItems);
        if(isNewItem){
            items.add(editItem);
        }
        // The loading indicator stays up until onPostExecute hides it. That covers the send, the
        // timer request and about 1.5 s of sleeps on the legacy and normal paths alike.
        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<String, Object, Boolean>(){

            @Override
            protected Boolean doInBackground(String... params) {
                CommManager commManager = CommManager.getInstance();
                // Type 0x15 at version 5 or lower gets the legacy timer encoding and legacy send,
                // then a legacy timer request.
                if(deviceType == 0x15 && minDeviceVersion <= 0x05){
                    byte[] command = CommandBuilder.buildTimersLegacy(items);
                    AppLog.log("Set Time:" + ByteUtils.toHexString(command));

                    commManager.sendLegacyCommand(uniIds, command);

                    // A 500 ms pause between sending the timers and asking the devices for them
                    // again. An interrupt only ends the pause early.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    BleCommands.requestTimersLegacy(uniIds);
                } else {
                    // Types 0xF5 and 0xF7 are encoded with CommHelper.buildSpeakerTimers, and all
                    // other types use CommandBuilder.buildTimers. Both are sent through the same
                    // send call.
                    if(deviceType == 0xF5 || deviceType == 0xF7 ) {
                        byte[] command = CommHelper.buildSpeakerTimers(items);
                        AppLog.log("Set Time:" + ByteUtils.toHexString(command));

                        commManager.send(uniIds, command);
                    } else {
                        byte[] command = CommandBuilder.buildTimers(items);
                        AppLog.log("Set Time:" + ByteUtils.toHexString(command));

                        commManager.send(uniIds, command);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    BleCommands.requestTimers(uniIds);
                }

                // A further 1 s wait before the task returns, so the loading indicator stays up
                // after the timer request.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                activity.hideLoading();
                if(result){
                    if(deviceType != 0xF5 && deviceType != 0xF7 ) {
                        persistTimers(items);

                    }
                    activity.setResult(1);
                    activity.finish();
                }
                super.onPostExecute(result);
            }
        }.execute();

    }


    /**
     * Maps 1 to Monday through 7 to Sunday, matching the ids showRepeatDialog gives its menu
     * items. Any other value yields an empty string.
     */
    private String getWeekDayName(int dayOfWeek) {
        switch (dayOfWeek) {
            case 0x01:
                return getString(R.string.TIMER_Monday);
            case 0x02:
                return getString(R.string.TIMER_Tuesday);
            case 0x03:
                return getString(R.string.TIMER_Wednesday);
            case 0x04:
                return getString(R.string.TIMER_Thursday);
            case 0x05:
                return getString(R.string.TIMER_Friday);
            case 0x06:
                return getString(R.string.TIMER_Saturday);
            case 0x07:
                return getString(R.string.TIMER_Sunday);
        }
        return "";
    }

    // Days that do not repeat are shown in a light gray
    private String grayText(String text) {
        return "<font color=\"#d9dce3\">" + text + "</font>";
    }


    /**
     * Chooses the summary layout by mode. Mode 0 hides the summary, and for types 0xE1 and 0xE2 it
     * also hides the whole mode section. Mode 0x41 shows a static color or white levels, 0x42
     * shows warm and cool white, and any other mode shows an effect name looked up by code.
     */
    private void updateModeInfo(TimerDetailItem item) {
        if (item.mode == 0) {
            layoutToModeInfo.setVisibility(View.INVISIBLE);
            if (deviceType == 0xE1||deviceType == 0xE2){
                layoutMode.setVisibility(View.GONE);
            }

            return;
        }
        if(item.mode == 0x41){
            layoutToModeInfo.setVisibility(View.VISIBLE);
            tvStaticColor.setVisibility(View.VISIBLE);
            tvRgbLabel.setVisibility(View.VISIBLE);
            tvWwInfo.setVisibility(View.VISIBLE);
            tvRunMode.setVisibility(View.GONE);
            String text = "";
            // For types 0x22, 0x32 and 0x42 the red and green bytes hold warm and cool white. For
            // example, red 0x80 gives 128/255 ≈ 0.502, shown as 50% in place of {WW}.
            if(deviceType == 0x22 || deviceType == 0x32 || deviceType == 0x42) {
                tvStaticColor.setVisibility(View.GONE);
                tvRgbLabel.setVisibility(View.GONE);
                float ww = (item.red & 0xFF) / 255f;
                float cw = (item.green & 0xFF) / 255f;

                text = getString(R.string.TIMER_modeRunMode_CCT).replace("{WW}", String.valueOf(Math.round(ww * 100)) + "%");
                text = text.replace("{CW}", String.valueOf(Math.round(cw * 100)) + "%");
                tvWwInfo.setText(text);
            } else if(deviceType == 0x41) {
                tvStaticColor.setVisibility(View.GONE);
                tvRgbLabel.setVisibility(View.GONE);

                float brightness = (item.red & 0xFF) / 255f;
                text = getString(R.string.txt_brightness) + String.valueOf( Math.round(brightness * 100)) + "%";
                tvWwInfo.setText(text);
            }else if(deviceType == 0xE3) {
                int color = Color.rgb(item.red & 0xFF, item.green & 0xFF, item.blue & 0xFF);
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                // A stored color of exactly (200, 15, 0) is painted as pure yellow on the swatch;
                // every other value is painted as stored, with no text beside it.
                if(red == 200&& green == 15&&blue == 0){
                    color = Color.rgb(0xFF, 0xFF, 0x00);//黄色
                }
                if(red == 255&& green == 255&&blue == 255){
                    color = Color.rgb(0xFF, 0xFF, 0xFF);//白色
                }
                tvStaticColor.setBackgroundColor(color);
                tvWwInfo.setText("");
            }else if(deviceType == 0x54) {
               updateStaticColorView(item);
            }
            else {
                // The swatch text is the HSV value as a percentage, so rgb(128, 0, 0) gives 0.502,
                // shown as 50%. The value is then forced to 1, so the background shows full red
                // whatever the brightness.
                float[] hsv = new float[3];
                Color.colorToHSV(Color.rgb(item.red & 0xFF, item.green & 0xFF, item.blue & 0xFF), hsv);
                tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
                hsv[2] = 1;
                tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));

                // The warm-white byte is shown separately. For example, 0x40 is 64/255 ≈ 0.25,
                // shown as 25%.
                float ww = (item.warmWhite & 0xFF) / 255f;
                tvWwInfo.setText(getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(ww * 100)) + "%");
            }

            return;
        }
        // Mode 0x42 reads warmWhite and coolWhite, not the red and green bytes used in the CCT
        // branch of mode 0x41.
        if(item.mode == 0x42) {
            layoutToModeInfo.setVisibility(View.VISIBLE);
            tvStaticColor.setVisibility(View.GONE);
            tvRgbLabel.setVisibility(View.GONE);
            tvWwInfo.setVisibility(View.VISIBLE);
            tvRunMode.setVisibility(View.GONE);
            float ww = (item.warmWhite & 0xFF) / 255f;
            float cw= (item.coolWhite & 0xFF) / 255f;

            String text = getString(R.string.TIMER_modeRunMode_CCT).replace("{WW}", String.valueOf(Math.round(ww * 100)) + "%");
            text = text.replace("{CW}", String.valueOf(Math.round(cw * 100)) + "%");
            tvWwInfo.setText(text);

            return;
        }

        // Type 0xE3 looks effect codes up in its own table. If the code is not found, the summary
        // area is made invisible and not left stale.
        MenuItem menuItem;
        if(deviceType == 0xE3){
            menuItem = EffectType.getIntegratedModeItem(item.mode, getActivityContext());
        } else {
            menuItem = EffectType.getModeItem(item.mode, getActivityContext());
        }

        if(menuItem == null) {
            layoutToModeInfo.setVisibility(View.INVISIBLE);
            return;
        }
        layoutToModeInfo.setVisibility(View.VISIBLE);
        tvStaticColor.setVisibility(View.GONE);
        tvRgbLabel.setVisibility(View.GONE);
        tvWwInfo.setVisibility(View.GONE);
        tvRunMode.setVisibility(View.VISIBLE);
        tvRunMode.setText(menuItem.title);
    }

    /**
     * Used for type 0x54 and has four cases. With both color and warm white set, it shows both.
     * With only color, the warm-white text is cleared. With only warm white, the color swatch and
     * label are hidden. With neither, the swatch reads 0% and, since black has no hue or
     * saturation, its background turns white once the value is forced to 1.
     */
    private void updateStaticColorView(TimerDetailItem item) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.rgb(item.red & 0xFF, item.green & 0xFF, item.blue & 0xFF), hsv);
        float value = hsv[2];
        float ww = (item.warmWhite & 0xFF) / 255f;
        if(value > 0 && ww > 0){
            tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1;
            tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));

            tvWwInfo.setText(getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(ww * 100)) + "%");
        }else if(value > 0){
            tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1;
            tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));
            tvWwInfo.setText("");
        }else if(ww > 0){
            tvRgbLabel.setVisibility(View.GONE);
            tvStaticColor.setVisibility(View.GONE);
            tvWwInfo.setText(getString(R.string.TIMER_WW_Lable) + " " + String.valueOf(Math.round(ww * 100)) + "%");
        }else{
            tvStaticColor.setText(String.valueOf(Math.round(hsv[2] * 100)) + "%");
            hsv[2] = 1;
            tvStaticColor.setBackgroundColor(Color.HSVToColor(hsv));
            tvWwInfo.setText("");

        }

    }
    /**
     * Opens the picker at the item's current time; choosing a time overwrites hour and minute and
     * redraws.
     */
    private void showTimePicker() {
        final TimePickerDialog dialog = new TimePickerDialog(getActivityContext()) {
            @Override
            public void onTimeSelected(int hour, int minute) {
                editItem.setTime(hour, minute);
                updateItemView(editItem);
            }
        };
        dialog.setTime(editItem.hour, editItem.minute);
        dialog.show(layoutRoot, Gravity.CENTER, 0, 0);
    }

    private void showRepeatDialog() {
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

        boolean[] days = editItem.getWeekDays();
        // Menu ids run 1 to 7 so they match getWeekDayName, and each is checked from days[id - 1].
        for (int i = 1; i <= 7; i++) {
            MenuItem menuItem = new MenuItem(i, getWeekDayName(i));
            menuItem.setChecked(days[i - 1]);
            menuItems.add(menuItem);
        }

        RepeatDaysDialog dialog = new RepeatDaysDialog(getActivityContext()) {
            @Override
            public void onDaysSelected(ArrayList<MenuItem> items) {

                int hour = editItem.hour;
                int minute = editItem.minute;
                // Only the items passed back mark a day as repeating; any day not returned is
                // cleared. If no items come back, all seven are false.
                boolean[] repeat = new boolean[7];
                for(MenuItem it : items) {
                    repeat[it.id - 1] = true;
                }

                // Keeps the current hour and minute and replaces only the repeat days.
                editItem.setTimeAndDays(hour, minute, repeat);
                updateItemView(editItem);
            }
        };
        dialog.setTitleText(getString(R.string.TIMER_EditRepeat));
        dialog.setItems(menuItems);
        dialog.show(layoutRoot, Gravity.CENTER, 0, 0);
    }

    private void showModeDialog() {
        ModeSelectDialog dialog = new ModeSelectDialog(getActivityContext(), deviceType, wiringStruct) {
            @Override
            public void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite) {
                 editItem.setMode(mode, red, green, blue, warmWhite);
                 updateItemView(editItem);
            }
        };
        dialog.setTitleText("Select Mode");
        dialog.show(layoutRoot, Gravity.CENTER, 0, 0);
    }

    private void showColorModeDialog() {
        ModeSelectDialogV2 dialog = new ModeSelectDialogV2(getActivityContext(), deviceType) {
            @Override
            public void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite) {
                editItem.setMode(mode, red, green, blue, warmWhite);
                updateItemView(editItem);
            }
        };
        dialog.setTitleText("Select Mode");
        dialog.show(layoutRoot, Gravity.CENTER, 0, 0);
    }


    /**
     * The CCT dialog starts from the same red-as-WW and green-as-CW reading that updateModeInfo
     * uses. For example, red 0xFF and green 0 open it at 1.0 and 0.0.
     */
    private void showCctModeDialog() {
        float ww =(editItem.red & 0xFF)/255f;
        float cw =(editItem.green & 0xFF)/255f;
        CctModeDialog dialog = new CctModeDialog(getActivityContext(), deviceType ,ww,cw) {
            @Override
            public void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite) {
                editItem.setMode(mode, red, green, blue, warmWhite);
                updateItemView(editItem);
            }
        };
        dialog.setTitleText(getString(R.string.TIMER_EditMode_Title));
        dialog.show(layoutRoot, Gravity.CENTER, 0, 0);
    }


    /**
     * Only this dialog returns a cool-white byte, stored with setModeWithCoolWhite.
     */
    private void showRgbwModeDialog() {
        RgbwModeDialog dialog = new RgbwModeDialog(getActivityContext(), deviceType  ) {
            @Override
            public void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite,byte coolWhite) {
                editItem.setModeWithCoolWhite(mode, red, green, blue, warmWhite,coolWhite);
                updateItemView(editItem);
            }
        };

        dialog.setTitleText(getString(R.string.TIMER_EditMode_Title));
        dialog.show(layoutRoot, Gravity.CENTER, 0, 0);
    }

    /**
     * Must run before updateItemView, since that method uses every view found here. The color, RGB
     * label and warm-white views start hidden until updateModeInfo decides what to show.
     */
    public void initViews() {
        layoutRoot = (LinearLayout) findViewById(R.id.activity_timer_edit_layoutRoot);
        btnCancel = (Button) findViewById(R.id.activity_timer_edit_btnCancel);
        btnSave = (Button) findViewById(R.id.activity_timer_edit_btnSave);
        tvTitle = (TextView) findViewById(R.id.activity_timer_edit_tvTitle);

        tvTime = (TextView) findViewById(R.id.activity_timer_edit_tvTime);
        tvDayInfo = (TextView) findViewById(R.id.activity_timer_edit_tvDayInfo);
        tvPowerInfo = (TextView) findViewById(R.id.activity_timer_edit_tvPowerInfo);
        switchPower = (MySwitch) findViewById(R.id.activity_timer_edit_switchPower);
        switchPowerCompat = (SwitchCompat)findViewById(R.id.switch_power);
        tvRunMode = (TextView) findViewById(R.id.activity_timer_edit_tvRunMode);
        tvStaticColor = (TextView) findViewById(R.id.activity_timer_edit_tvStaticColor);
        tvRgbLabel = (TextView) findViewById(R.id.activity_timer_edit_tvRGBLable);
        tvWwInfo = (TextView) findViewById(R.id.activity_timer_edit_tvWWInfo);

        layoutToModeInfo = (LinearLayout) findViewById(R.id.activity_timer_edit_layoutToModeInfo);
        layoutMode = (LinearLayout) findViewById(R.id.activity_timer_edit_layoutMode);
        tvStaticColor.setVisibility(View.GONE);
        tvRgbLabel.setVisibility(View.GONE);
        tvWwInfo.setVisibility(View.GONE);



        LinearLayout layoutTime = (LinearLayout) findViewById(R.id.activity_timer_edit_llTime);
        LinearLayout layoutDays = (LinearLayout) findViewById(R.id.activity_timer_edit_WeekInfo);
        LinearLayout layoutModeChange = (LinearLayout) findViewById(R.id.activity_timer_edit_ll_ModeChange);

        // Turning power on shows the mode section, but types 0xE1 and 0xE2 hide it again. Types
        // 0xF5 and 0xF7 set mode 1 on power on and mode 0 on power off.
        switchPower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutMode.setVisibility(View.VISIBLE);
                    editItem.setPowerOn(true);
                    if (deviceType == 0xF5 || deviceType == 0xF7) {
                        editItem.mode = 1;
                    } else if (deviceType == 0xE1||deviceType == 0xE2){
                        layoutMode.setVisibility(View.GONE);
                    }
                } else {
                    layoutMode.setVisibility(View.GONE);
                    // Power off uses the legacy setter only for type 0x15 at version 4 or lower,
                    // the same test that chose a legacy new item in onCreate.
                    if (deviceType == 0x15 && minDeviceVersion <= 0x04) {
                        editItem.setPowerOnLegacy(false);
                    } else {
                        editItem.setPowerOn(false);
                    }
                    if (deviceType == 0xF5 || deviceType == 0xF7) {
                        editItem.mode = 0;
                    }
                }
                updateItemView(editItem);

            }
        });

        layoutTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        layoutDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatDialog();
            }
        });

        // Picks the mode dialog by device type. Types 0xE1 and 0xE2 open nothing, 0xE3 opens the
        // color dialog, and any type not listed falls through to the general ModeSelectDialog.
        layoutModeChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deviceType == 0x22 || deviceType == 0x32 || deviceType == 0x42 || deviceType == 0x41){
                    showCctModeDialog();
                    return;
                }

                if(deviceType == 0xF5 || deviceType == 0xF7){
                    showRgbwModeDialog();
                    return;
                }

                if(deviceType == 0xE1) {
                    return;
                } else if(deviceType == 0xE2) {
                    return;
                } else if(deviceType == 0xE3) {
                    showColorModeDialog();
                    return;
                }

                showModeDialog();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        // Passes the ids read in onCreate; saving sends the list and closes the screen once the
        // background task ends.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.saveTimers(uniIds);
            }
        });
    }
}
