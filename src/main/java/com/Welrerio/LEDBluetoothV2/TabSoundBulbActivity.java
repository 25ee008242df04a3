/*
 * Drives a control screen for a group of sound-capable bulbs whose IDs arrive in the launching
 * intent. setupTabs finds the lowest firmware version among those devices and builds the tab set,
 * handing every tab the same Bundle of IDs, device type and minimum version. onCreate loads the
 * first device's state on a background task, and the result updates the control view, the shared
 * deviceStateInfo field and the color tab. The "more" popup leads to timers, FM radio, call
 * reminders and a sound settings dialog. The sound confirm dialogs and the settings switch send
 * fixed three-byte commands through CommManager to every selected device.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommResult;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.StartWar.StartWarFragment;
import com.Welrerio.LEDBluetoothV2.UserControl.ControlDialog;
import com.Welrerio.LEDBluetoothV2.UserControl.ListPopupMenu;
import com.blebulb.core.BLEPeripheralClient;

import java.util.ArrayList;
import java.util.Arrays;

import smb.android.controls.SMBActivityBase;

public class TabSoundBulbActivity extends LEDControlTabFragmentActivityBase {
    /**
     * Alias for the activity so the anonymous listeners, tasks and dialogs below can reach it
     * without writing the qualified this.
     */
    TabSoundBulbActivity self = this;
    /**
     * Replaced by a fresh popup on every showMenu call; kept only so dismissMenu can close it
     * before a menu action runs.
     */
    private PopupWindow moreMenu;
    /**
     * Last state read from the first device, or handed back by the FM screen; it stays null until
     * a load succeeds, and until then the FM intent carries null.
     */
    private RGBCWSpeakerBulbStateInfo deviceStateInfo;
    /**
     * Default device type; setupTabs replaces it with the "DeviceType" extra, falling back to the
     * same value.
     */
    int deviceType = 0xF5;
    /**
     * Starts at 0xFF so that the loop in setupTabs can only lower it to the smallest version among
     * the selected devices.
     */
    int minDeviceVersion = 0xFF;


    boolean flag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The control view may not exist yet, so its buttons are reset and the more button shown
        // only when it is present.
        if (getControlView() != null) {
            getControlView().resetButtons();
            getControlView().setMoreVisible(true);
        }
        trackView("TabSoundBulbActivity");
        // State is loaded only when the comm manager singleton exists, because loadFirstDevice and
        // the background task both go through it.
        if (CommManager.getInstance() != null) {
            loadFirstDevice();
        }
    }

    @Override
    protected void setupTabs(Bundle savedInstanceState) {
        // The intent must carry this list; without it getStringArrayListExtra returns null and the
        // loop below fails.
        ArrayList<String> deviceIDs = getIntent().getStringArrayListExtra("DeviceUniIDs");
        CommManager commManager = CommManager.getInstance();
        // Example: devices reporting versions 4, 2 and 5 leave minDeviceVersion at 2, which is
        // then passed to every tab.
        for (String id : deviceIDs) {
            LedDeviceInfo ledDeviceInfo = commManager.getDeviceInfo(id);
            if (ledDeviceInfo.getVersion() < minDeviceVersion)
                minDeviceVersion = ledDeviceInfo.getVersion();
        }
        // If any selected device is below version 3, the control view's buttons are reset again.
        if (minDeviceVersion < 3)
            getControlView().resetButtons();

        deviceType = getIntent().getIntExtra("DeviceType", 0xF5);

        // One Bundle is shared by all tabs, so every fragment receives the same IDs, type and
        // minimum version.
        Bundle args = new Bundle();
        args.putStringArrayList("DeviceUniIDs", deviceIDs);
        args.putInt("DeviceType", deviceType);
        args.putInt("MinDeviceVersion", minDeviceVersion);
        args.putString("actName", "TabRGBWActivity");


        addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS",
                R.drawable.sel_img_tab_color, RGBWheelFragment.class,
                args);
        // The second tab is the CCT tab by default; for device type 0xF7 its title, tag, icon and
        // fragment class are all swapped for the daub tab.
        String tabTitle = self.getString(R.string.TAB_CCT_CCT);
        String tabTag = "TAB_CCT_CCT";
        int iconResId = R.drawable.sel_img_tab_cct;
        Class<?> clazz = CctTab.class;
        if (deviceType == 0xF7) {
            tabTitle = self.getString(R.string.tab_daub);
            tabTag = "TAB_START_WAR";
            iconResId = R.drawable.sel_img_tab_daub;
            clazz = StartWarFragment.class;
        }
        addTab(tabTitle, tabTag, iconResId, clazz, args);

        // The functions, music, customs, record and camera tabs are added whatever the device
        // type.
        addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS",
                R.drawable.sel_img_tab_function, RgbFunctionsTab.class,
                args);
        addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC",
                R.drawable.sel_img_tab_music, MusicFragment.class,
                args);
        addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS",
                R.drawable.sel_img_tab_custom, CustomsFragment.class,
                args);
        addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD",
                R.drawable.sel_img_tab_record, RecordFragment.class,
                args);
        addTab(getString(R.string.TAB_RGB_Camera), "TAB_RGB_CAMERA",
                R.drawable.sel_img_tab_camera, CameraFragment.class,
                args);
        // Type 0xF7 gets no scene tab, so it ends with seven tabs and every other type with eight.
        if (deviceType != 0xF7) {
            addTab(getString(R.string.TAB_RGB_Scene), "TAB_RGB_SCENE",
                    R.drawable.sel_img_tab_scene, SceneFragment.class,
                    args);
        }
    }

    @Override
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // While the record tab is showing, any key press opens the record menu, and the key is
        // still passed on to the base handler afterwards.
        if (getCurrentTabTag().equals("TAB_RGB_RECORD")) {

            showRecordMenu();

        }

        return super.handleKeyDown(keyCode, event);
    }

    @Override
    protected void openTimerList() {

        // The timer screen is chosen by the runtime class of the first device's client.
        Intent i;
        // Both branches pass the device IDs and type, but only the plain timer list also gets the
        // minimum version.
        if (hasTimerClient()) {
            i = new Intent(getActivityContext(),
                    TimerListActivityRFStar.class);
            i.putStringArrayListExtra("DeviceUniIDs",
                    new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
            i.putExtra("DeviceType", deviceType);
        } else {
            i = new Intent(getActivityContext(),
                    TimerListActivity.class);
            i.putStringArrayListExtra("DeviceUniIDs",
                    new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
            i.putExtra("DeviceType", deviceType);
            i.putExtra("MinDeviceVersion", minDeviceVersion);
        }

        getActivityContext().startActivity(i);
    }

    @Override
    protected void showMenu() {
        // A new layout is inflated on each call, and all four menu entries share
        // menuClickListener, which dispatches on the view id.
        View moreView = self.getLayoutInflater().inflate(R.layout.soundbulb_menu, null);
        moreView.findViewById(R.id.head_more_tvTimer).setOnClickListener(menuClickListener);
        moreView.findViewById(R.id.head_more_tvStartFM).setOnClickListener(menuClickListener);
        moreView.findViewById(R.id.head_more_tvStartCallsReminded).setOnClickListener(menuClickListener);
        moreView.findViewById(R.id.head_more_tvStartSoundSetting).setOnClickListener(menuClickListener);

        moreMenu = new PopupWindow(moreView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        moreMenu.setBackgroundDrawable(self.getResources().getDrawable(R.drawable.bg_style_corner_popwin));
        moreMenu.setOutsideTouchable(true);
        moreMenu.setFocusable(true);
        moreMenu.showAsDropDown(getControlView().getMoreView(), 0, 8);
    }


    @Override
    protected void showRingConfirm() {

        // Ring confirmation always uses type 3.
        showSoundConfirm(3);
    }

    // type 2: FM, type 3: ring
    private void showSoundConfirm(final int type) {
        // Any type other than 2 or 3 returns before a dialog is shown.
        int msgId = 0;
        if (type == 2)
            msgId = R.string.sound_play_fm;
        else if (type == 3)
            msgId = R.string.sound_play_ring;
        else
            return;

        self.showConfirmDialog("", getString(msgId), new SMBActivityBase.ConfirmListener() {
            @Override
            public void onConfirm(boolean confirmed) {
                // On confirm, the command for the type goes to every selected device and playback
                // is marked on; declining clears the playing flag only for the ring type, so
                // declining FM leaves it unchanged.
                if (confirmed) {
                    byte[] data;
                    if (type == 3)
                        data = new byte[]{(byte) 0x75, 3, (byte) 0x57};
                    else
                        data = new byte[]{(byte) 0x89, 1, (byte) 0x98};

                    CommManager.getInstance().send(TabSoundBulbActivity.this.deviceUniIDs, data);

                    self.setSoundPlaying(true);
                } else {
                    if (type == 3)
                        self.setSoundPlaying(false);
                }
            }
        });
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is closed before any action, so it is not left open behind a newly started
            // activity or dialog.
            dismissMenu();
            Intent i = null;
            switch (v.getId()) {
                case R.id.head_more_tvTimer:
                    openTimerList();
                    break;

                case R.id.head_more_tvStartFM:
                    i = new Intent(self, FMRadioActivity.class);
                    i.putExtra("DeviceUniIDs", getDeviceUniIDs());
                    i.putExtra("DevStateInfo", deviceStateInfo);
                    // Request code 12 is matched in onActivityResult, which takes updated state
                    // back from the FM screen.
                    self.startActivityForResult(i, 12);

                    break;
                case R.id.head_more_tvStartCallsReminded:
                    i = new Intent(self, CallsRemindedActivity.class);
                    i.putExtra("DeviceUniIDs", getDeviceUniIDs());
                    self.startActivityForResult(i, 13);
                    break;
                case R.id.head_more_tvStartSoundSetting:
                    showSoundSettings();
                    break;
                default:
                    break;
            }
        }
    };


    private void dismissMenu() {
        // moreMenu is null until showMenu has run once.
        if (moreMenu != null)
            moreMenu.dismiss();
    }

    private void loadFirstDevice() {
        // Throws if deviceUniIDs is empty.
        loadDeviceState(deviceUniIDs[0]);
    }

    /**
     * Logs the version and forwards the state to the color tab; it accepts the speaker state
     * because that state is passed in as an RGBWDeviceStateInfo.
     */
    private void refreshByStateInfo(RGBWDeviceStateInfo info) {
        AppLog.log("RefreshByStateInfo versin:" + info.getVersion());

        refreshColorTab(info);
    }

    private void refreshColorTab(RGBWDeviceStateInfo info) {
        // Looks the fragment up by the same tag used in setupTabs; if that tab's fragment has not
        // been created yet, the update is skipped.
        RGBWheelFragment colorTab = (RGBWheelFragment) getSupportFragmentManager().findFragmentByTag("TAB_RGB_COLORS");

        if (colorTab != null) {
            colorTab.updateFromState(info);
        }
    }

    private void loadDeviceState(String deviceUniID) {
        // The loading indicator shown here is hidden in onPostExecute whatever the result.
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, CommResult<RGBCWSpeakerBulbStateInfo>>() {// 异步处理

            protected CommResult<RGBCWSpeakerBulbStateInfo> doInBackground(String... params) {//后台处理部分
                try {
                    // Waits half a second before querying; an interrupt only cuts the wait short.
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
                // If no client is registered for the ID, an empty result is returned without
                // querying the device.
                BLEPeripheralClient client = CommManager.getInstance().getClient(params[0]);
                if (client != null)
                    return CommHelper.getSpeakerBulbState(client, 5000);
                return new CommResult<>();
            }


            @Override
            protected void onPostExecute(CommResult<RGBCWSpeakerBulbStateInfo> result) {//这里的result是上面dobackground执行的结果
                self.hideLoading();
                // Only code 200 updates anything; any other code leaves the previous state and UI
                // as they were.
                if (result.getCode() == 200) {
                    deviceStateInfo = result.getData();
                    setStateInfo(deviceStateInfo);
                    getControlView().setShowPower(deviceStateInfo.isPowerOn());
                    // The color tab is refreshed twice: once here with the full speaker state,
                    // then after onDeviceStateLoaded with its RGBW sub-state.
                    refreshByStateInfo(deviceStateInfo);

                    onDeviceStateLoaded(deviceUniIDs, deviceType, minDeviceVersion);

                    refreshColorTab(deviceStateInfo.getRgbwState());
                }
            }
        }.execute(deviceUniID);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1 from the FM screen is taken; a null extra keeps the current state.
        if (requestCode == 12 && resultCode == 1) {
            RGBCWSpeakerBulbStateInfo stateInfo = (RGBCWSpeakerBulbStateInfo) data.getSerializableExtra("DeviceUniIDs");
            if (stateInfo != null) {
                this.deviceStateInfo = stateInfo;
            }
        }
    }


    private void showSoundSettings() {
        // The two switch commands differ only in their middle byte, 1 when switched on and 0 when
        // off, and each goes to every selected device.
        ControlDialog controlDialog = new ControlDialog(self, deviceUniIDs) {
            @Override
            public void onSwitchChanged(boolean checked) {
                byte[] data = null;
                if (checked)
                    data = new byte[]{(byte) 0x72, 1, (byte) 0x27};
                else
                    data = new byte[]{(byte) 0x72, 0, (byte) 0x27};

                CommManager.getInstance().send(TabSoundBulbActivity.this.deviceUniIDs, data);
            }

            @Override
            public void onLoaded() {
                self.hideLoading();
            }


        };

        // The loading indicator stays up until the dialog calls onLoaded.
        showLoading(getString(R.string.txt_Loading));

        controlDialog.show(rootView, Gravity.CENTER, 0, 0);
    }

    private void showRecordMenu() {
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        menuItems.add(new MenuItem(0, self.getString(R.string.MicRecord_goList), null));
        menuItems.add(new MenuItem(1, self.getString(R.string.MicRecord_goBackground), null));
        ListPopupMenu menu = new ListPopupMenu(self) {

            @Override
            public void onItemClick(int pos, MenuItem menuItem) {
                // Item 0 finishes this activity; item 1 starts the home screen in a new task,
                // leaving this activity in the background.
                if (pos == 0) {
                    self.finish();

                } else if (pos == 1) {
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    home.addCategory(Intent.CATEGORY_HOME);
                    startActivity(home);
                }
            }
        };


        menu.setItems(menuItems);

        menu.show(rootView);
    }

}
