/*
 * Shows the Bluetooth LED devices known to CommManager as an expandable list of groups, and lets
 * the user scan for, group, rename, power, rewire and open them. CommManager holds the shared
 * connection state. The activity registers as its java.util.Observer: it rebuilds the list when
 * notified with null data and otherwise only redraws the rows. Each Bluetooth exchange runs in an
 * AsyncTask that shows a loading indicator, connects, pauses briefly, sends or reads, then reports
 * back on the main thread. Opening a device or group ends in openDeviceControl, which picks a
 * control screen by device type; type 84 first needs a stored wiring choice. A custom mode passed
 * as hex in the launch intent is decoded and saved on creation.
 */
package com.Welrerio.LEDBluetoothV2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommResult;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Data.ColorStep;
import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.Welrerio.LEDBluetoothV2.Data.CustomModeStore;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroup;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupStore;
import com.Welrerio.LEDBluetoothV2.Data.EffectType;
import com.Welrerio.LEDBluetoothV2.Data.ModeShareStore;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.ListPopupMenu;
import com.Welrerio.LEDBluetoothV2.UserControl.WiringTypeDialog;
import com.Welrerio.LEDBluetoothV2.adapter.DeviceAdapter;
import com.blebulb.core.BLEPeripheralClient;
import com.blebulb.core.BLEPeripheralClientTimer;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import smb.android.controls.SMBActivityBase;
import smb.util.DateUtil;
import smb.util.StringUtil;

public class DeviceListActivity extends SMBActivityBase implements Observer {
    /**
     * Passed to HelpActivity as the boolean "update" extra when the help button is pressed.
     */
    private boolean updateFlag = false;
    LinearLayout rootLayout;
    ExpandableListView deviceListView;
    ImageButton helpButton, scanButton;
    TextView titleText, emptyText, scanInfoText;
    Button addGroupButton;
    ProgressBar scanProgress;

    /**
     * Alias of this for the anonymous listeners and tasks below, where a bare this would mean the
     * inner object.
     */
    DeviceListActivity activity = this;

    /**
     * Both are replaced by every refreshList and clearList call; the listeners read them through
     * the activity at call time, so they act on the newest list and adapter.
     */
    DeviceAdapter adapter;
    ArrayList<DeviceGroup> groups;
    /**
     * Hex payload and name from the launch intent's CustomModeData and CustomModeName extras; both
     * must be present for a mode to be imported.
     */
    private String customModeData, customModeName;

    /**
     * The shared mode is imported before the views are bound, since that step only writes to the
     * stores and shows a toast. If a CommManager already exists, its devices are shown at once;
     * otherwise scanDevices creates the manager and starts the first scan.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicelist);
        AppLog.log("DeviceListActivity onCreate");

        readSharedCustomMode();

        bindViews();

        CommManager manager = CommManager.getInstance();
        if (manager != null) {
            manager.addObserver(this);
            refreshList();
        } else {
            scanDevices();
        }
    }

    @Override
    public void onDestroy() {
        // Removing the observer first keeps the disconnects below from calling update on an
        // activity that is being torn down.
        if (CommManager.getInstance() != null) {
            CommManager.getInstance().deleteObserver(this);
            List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
            String allConnectedMac = "";
            // Builds a comma-prefixed list of the connected LED devices' MAC addresses: two
            // devices give ",mac1,mac2" and none give an empty string, and the result is stored
            // under LAST_MAC_LIST.
            for (BleDevice device : allConnectedDevice) {
                if (LedDeviceInfo.isLedName(device.getName())) {
                    allConnectedMac += "," + device.getMac();
                }
            }
            Log.e("退出保存mac", "mac = " + allConnectedMac);
            AppPreferences.getInstance().putString("LAST_MAC_LIST", allConnectedMac);
            AppPreferences.exitFlag = true;
            AppPreferences.clearCache = true;
            CommManager.getInstance().disconnectAll();
        }
        AppLog.log("DeviceListActivity onDestroy");
        super.onDestroy();
    }

    /**
     * Back finishes the activity and still passes the key to the base class, so onDestroy later
     * saves the connected MAC list and disconnects everything.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.activity.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only an intent whose action equals "FromStartActivity", ignoring case, re-attaches the
     * observer and rebuilds the list. Observable.addObserver skips an observer that is already
     * registered, so a repeat does not double the updates.
     */
    @Override
    public void onNewIntent(Intent intent) {
        AppLog.log("===========DeviceListActivity.onNewIntent");
        if (intent != null) {
            if (intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("FromStartActivity")) {
                    AppLog.log("===========DeviceListActivity.onNewIntent  NewIntentAction_FromStartActivity");
                    final CommManager manager = CommManager.getInstance();
                    if (manager != null) {
                        manager.addObserver(this);
                        refreshList();
                    }
                }
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onStop() {
        AppLog.log("onStoponStoponStoponStop");
        super.onStop();
    }

    /**
     * Decodes a shared custom mode. Byte 49 becomes the mode type, byte 50 picks the effect from
     * 0x3A, 0x3B and 0x3C, and bytes 1 to 48 hold the colours; byte 0 is not read here.
     */
    private void readSharedCustomMode() {
        Intent intent = getIntent();
        customModeData = intent.getStringExtra("CustomModeData");
        customModeName = intent.getStringExtra("CustomModeName");

        if (customModeData != null && customModeName != null) {
            AppLog.log("CustomModeData:" + customModeData + ",CustomModeName:" + customModeName);

            byte[] customModeBytes = StringUtil.hexToBytes(customModeData);
            // At least 51 bytes are needed because index 50 is the last one read. A shorter
            // payload, or a null from hex decoding, is dropped silently with no toast.
            if (customModeBytes == null || customModeBytes.length < 51) {
                return;
            }

            // Any byte 50 other than the three listed values leaves effectType at 0.
            int effectType = 0;
            if (customModeBytes[50] == 0x3A) {
                effectType = EffectType.EFFECT_3A;
            } else if (customModeBytes[50] == 0x3B) {
                effectType = EffectType.EFFECT_3B;
            } else if (customModeBytes[50] == 0x3C) {
                effectType = EffectType.EFFECT_3C;
            }
            CustomMode mode = new CustomMode();
            // A random UUID gives each import its own id, so importing the same payload twice
            // saves two separate modes; every step is also tied to this id.
            mode.setId(UUID.randomUUID().toString());
            mode.setType(customModeBytes[49]);

            mode.setEffectType(effectType);

            mode.setName(customModeName);

            // 16 colour steps of three bytes (r, g, b) starting at offset 1
            ArrayList<ColorStep> steps = new ArrayList<>();
            int index = 1;
            int position = 1;
            // position advances by three per step, from 1 to 49 after the sixteenth step, so the
            // loop never reads the type and effect bytes at 49 and 50.
            for (int i = 0; i < 16; i++) {
                // Masking with 0xFF turns the signed bytes into 0..255, so a stored 0xC8 gives 200
                // rather than -56 for Color.rgb.
                int r = customModeBytes[position++] & 0xFF;
                int g = customModeBytes[position++] & 0xFF;

                int b = customModeBytes[position++] & 0xFF;

                // An unused step (1, 2, 3) is skipped. Its index is still consumed, so the
                // surviving steps keep their original slot numbers 1..16.
                if (r == 1 && g == 2 && b == 3) {
                    index++;
                    continue;
                }

                // For example, if only the second triple is (1, 2, 3), the saved steps carry
                // indices 1 and 3 to 16, fifteen steps in all.
                int color = Color.rgb(r, g, b);
                steps.add(EffectType.createStep(color, index, mode.getId()));
                index++;
            }
            mode.setSteps(steps);


            // The mode is saved, then its steps are passed to ModeShareStore, and only then does
            // the toast confirm the import.
            CustomModeStore store = new CustomModeStore(this);
            store.save(mode);
            ModeShareStore shareStore = new ModeShareStore(this);
            shareStore.share(mode.getSteps());
            Toast.makeText(this, getString(R.string.str_share_save), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the views and wires their click handlers. onCreate calls it before any list work
     * because refreshList and clearList both need deviceListView.
     */
    private void bindViews() {
        rootLayout = (LinearLayout) findViewById(R.id.activity_devicelist_layoutRoot);
        deviceListView = (ExpandableListView) findViewById(R.id.activity_devicelist_lstDevice);

        helpButton = (ImageButton) findViewById(R.id.activity_devicelist_btnHelp);
        scanButton = (ImageButton) findViewById(R.id.activity_devicelist_btn_Scan);
        scanProgress = (ProgressBar) findViewById(R.id.activity_devicelist_progBarScanning);
        titleText = (TextView) findViewById(R.id.activity_devicelist_tvTitle);

        scanInfoText = (TextView) findViewById(R.id.activity_devicelist_tvScanInfo);
        emptyText = (TextView) findViewById(R.id.activity_devicelist_tvempty);

        addGroupButton = (Button) findViewById(R.id.activity_devicelist_btnAddGroup);

        // The empty text is replaced by device_list_no_device only on API 23 and later; older
        // versions keep whatever the layout sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            emptyText.setText(getString(R.string.device_list_no_device));
        }
        // The empty view appears whenever the adapter has no groups, for example right after
        // clearList.
        deviceListView.setEmptyView(emptyText);
        scanProgress.setVisibility(View.INVISIBLE);
        scanInfoText.setVisibility(View.INVISIBLE);

        scanButton.setOnClickListener(v -> {
            scanDevices();
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HelpActivity.class);
                intent.putExtra("update", updateFlag);
                activity.startActivity(intent);
            }
        });

        deviceListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                // toggleGroup tells the adapter about the click, and returning false still lets
                // ExpandableListView perform its own expand or collapse.
                activity.adapter.toggleGroup(groupPosition);
                return false;
            }
        });

        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptNewGroup();
            }
        });
    }

    /**
     * Rebuilds the whole list from a copy of CommManager's devices, so the sort below never
     * reorders the manager's own list. Every call creates new groups and a new adapter, then
     * restores each group's expansion from its isExpanded flag.
     */
    private void refreshList() {
        AppLog.log("DeviceListActivity DisplayList");

        ArrayList<LedDeviceInfo> devices = new ArrayList<>(CommManager.getInstance().getDevices());

        // With no devices, an empty adapter is installed with no listener, and no groups are built
        // from the store.
        if (devices.size() == 0) {
            this.groups = new ArrayList<>();
            this.adapter = new DeviceAdapter(getActivityContext(), this.groups);
            deviceListView.setAdapter(adapter);
            return;
        }

        // DeviceComparator puts higher types first and breaks ties by uniId, and buildGroups
        // receives the devices in that order.
        Collections.sort(devices, new DeviceComparator());

        this.groups = DeviceGroupStore.buildGroups(devices, getActivityContext());
        this.adapter = new DeviceAdapter(getActivityContext(), this.groups);

        // The listener maps each row action to one of the activity's methods; the group power
        // action passes the ids of every device in the group.
        adapter.setListener(new DeviceAdapter.Listener() {
            @Override
            public void onGroupOpen(DeviceGroup group) {
                activity.openGroup(group);
            }

            @Override
            public void onGroupPower(DeviceGroup group, boolean turnOn) {
                activity.setPowerState(group.getDeviceUniIds(), turnOn);
            }

            @Override
            public void onGroupMenu(DeviceGroup group) {
                activity.showGroupMenu(group);
            }

            @Override
            public void onDeviceOpen(LedDeviceInfo device) {
                activity.openDevice(device);
            }

            @Override
            public void onDeviceMenu(LedDeviceInfo device) {
                activity.showDeviceMenu(device);
            }

            @Override
            public void onDevicePower(LedDeviceInfo device) {
                powerOnDevice(device);
            }

            @Override
            public void onDeviceLoad(LedDeviceInfo device) {
                loadDeviceState(device);
            }

            @Override
            public void onDeviceConnect(LedDeviceInfo device) {
                // The row is marked as connecting and redrawn at once, before the connection
                // attempt starts.
                device.setState(LedDeviceInfo.DeviceState.STATE_CONNECTING);
                adapter.notifyDataSetChanged();

                // connect runs on an io thread. The emitter is never signalled, so the
                // subscription only moves the call off the main thread, and its result is not read
                // here.
                Flowable.create(emitter -> CommManager.getInstance().connect(device.getUniId()), BackpressureStrategy.BUFFER)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
            }
        });

        deviceListView.setAdapter(adapter);

        // Expansion is applied after setAdapter, once the list holds the new groups, and each
        // group is opened or closed from its stored flag.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).isExpanded()) {
                deviceListView.expandGroup(i);
            } else {
                deviceListView.collapseGroup(i);
            }
        }
    }

    /**
     * Empties the old group list, which the current adapter still holds, then installs a fresh
     * empty list and adapter so the empty view shows.
     */
    private void clearList() {
        if (this.groups != null) {
            this.groups.clear();
        }

        this.groups = new ArrayList<>();
        this.adapter = new DeviceAdapter(getActivityContext(), this.groups);
        deviceListView.setAdapter(adapter);
    }

    /**
     * Restarts discovery from nothing. It returns at once when App.isTooSoon(1500) is true;
     * otherwise it stops observing, drops every connection and empties the list before scanning.
     */
    private void scanDevices() {
        if (App.isTooSoon(1500)) {
            return;
        }

        CommManager manager = CommManager.getInstance();
        if (manager != null) {
            // The observer is removed before disconnectAll so any notifications from the
            // disconnects do not rebuild the list that is being cleared.
            manager.deleteObserver(activity);
            manager.disconnectAll();
        }
        clearList();

        // The Bluetooth work waits 500 ms on App's handler after the list is cleared. Without a
        // Bluetooth adapter the alert ends the activity once it is confirmed.
        App.getHandler().postDelayed(() -> {
            BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
            if (bluetoothAdapter == null) {
                activity.showAlertDialog("Bluetooth4.0 not supported.", "Can find Bluetooth 4.0 Adapter,Please use other Bluetooth 4.0 phones.", new SMBActivityBase.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean confirm) {
                        activity.finish();
                    }
                });
                return;
            }
            // CommManager.init runs on every scan with the current adapter. startScan is then
            // called on the instance returned afterwards, before the activity observes it again.
            CommManager.init(bluetoothAdapter, getActivityContext());

            final CommManager mgr = CommManager.getInstance();
            if (mgr != null) {
                mgr.startScan();
                mgr.addObserver(activity);
            }
        }, 500);


    }

    /**
     * Asks for a group name with an empty default, creates the group in DeviceGroupStore and
     * rebuilds the list to show it; the name is passed on exactly as entered.
     */
    private void promptNewGroup() {
        showInput(getString(R.string.LIST_Add_Group), getString(R.string.LIST_Group_name), "", new SMBActivityBase.InputListener() {
            @Override
            public void onInput(String name) {
                DeviceGroupStore.createGroup(name, activity);
                activity.refreshList();
            }
        });
    }

    /**
     * Connects to every device in the group and opens the control screen for the type of its first
     * device. An empty group only shows a note, and nothing is connected.
     */
    private void openGroup(DeviceGroup group) {
        if (group.getDevices().size() <= 0) {
            activity.showMessage(getString(R.string.LIST_No_devices), getString(R.string.LIST_No_devices_Note));
            return;
        }

        ArrayList<String> deviceUniIDs = group.getDeviceUniIds();

        // The group's ids become CommManager's active set before connecting, and the loading
        // indicator covers the background work.
        CommManager.getInstance().setActiveDevices(deviceUniIDs);
        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, CommResult<WiringStruct>>() {
            @Override
            protected CommResult<WiringStruct> doInBackground(Void... params) {
                CommResult<WiringStruct> result = new CommResult<>();
                // If connectAll reports false, a bare CommResult with no data is returned, and
                // onPostExecute opens the control screen only when the code is 200.
                boolean connected = CommManager.getInstance().connectAll(deviceUniIDs);
                if (!connected) {
                    return new CommResult<>();
                }

                // Only the first device is checked. For type 84 its wiring is read back after a
                // 500 ms pause with a 3000 ms timeout; other types carry a new WiringStruct.
                LedDeviceInfo info = group.getDevices().get(0);
                if (info.getType() == 84) {
                    BLEPeripheralClient client = CommManager.getInstance().getClient(info.getUniId());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                    }
                    return BleCommands.readWiringType(client, 3000);
                }

                result.setData(new WiringStruct());
                return result;
            }

            @Override
            protected void onPostExecute(CommResult<WiringStruct> loadResult) {
                activity.hideLoading();
                // The first device's type chooses the screen, and the group name becomes its
                // title.
                if (loadResult.getCode() == 200) {
                    LedDeviceInfo info = group.getDevices().get(0);

                    openDeviceControl(group.getName(), deviceUniIDs, info.getType(), loadResult.getData());
                } else {
                    activity.showMessage(getString(R.string.LIST_Connecting_failed), getString(R.string.LIST_Connecting_failed_Note));
                }
                super.onPostExecute(loadResult);
            }
        }.execute();

    }

    /**
     * Same flow as openGroup for one device: connect, read the wiring for type 84, then open the
     * control screen with a one-element id list titled with the device name.
     */
    private void openDevice(LedDeviceInfo device) {
        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, CommResult<WiringStruct>>() {
            @Override
            protected CommResult<WiringStruct> doInBackground(Void... voids) {
                CommResult<WiringStruct> result = new CommResult<>();

                boolean connected = CommManager.getInstance().connect(device.getUniId());
                if (!connected) {
                    return new CommResult<>();
                }
                if (device.getType() == 84) {
                    BLEPeripheralClient client = CommManager.getInstance().getClient(device.getUniId());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                    }

                    return BleCommands.readWiringType(client, 3000);
                }

                result.setData(new WiringStruct());
                return result;
            }

            @Override
            protected void onPostExecute(CommResult<WiringStruct> loadResult) {
                activity.hideLoading();
                if (loadResult.getCode() == 200) {
                    ArrayList<String> deviceUniIDs = new ArrayList<>();
                    deviceUniIDs.add(device.getUniId());
                    openDeviceControl(device.getName(), deviceUniIDs, device.getType(), loadResult.getData());
                } else {
                    activity.showMessage(getString(R.string.LIST_Connecting_failed), getString(R.string.LIST_Connecting_failed_Note));
                }
                super.onPostExecute(loadResult);
            }
        }.execute();
    }

    /**
     * 创建群组
     */
    private void createGroup(LedDeviceInfo device) {
        // Creates a group from the entered name and puts the device in it at once. The device's
        // own groupId is set before it is stored through addToGroup with the new group's member
        // ids, then the list is rebuilt.
        showInput(getString(R.string.LIST_Add_Group), getString(R.string.LIST_Group_name), "", new SMBActivityBase.InputListener() {
            @Override
            public void onInput(String name) {
                DeviceGroup group = DeviceGroupStore.createGroup(name, activity);
                String groupID = group.getId();
                device.setGroupId(groupID);

                DeviceGroupStore.addToGroup(device, group.getDeviceUniIds(), groupID, activity);
                activity.refreshList();
            }
        });
    }


    /**
     * Offers every visible group in a popup, using the group's position in groups as the item id.
     * Joining an empty group skips every check; a group with members must have fewer than 4 and
     * accept the device's type.
     */
    private void moveToGroup(final LedDeviceInfo device) {
        ArrayList<MenuItem> items = new ArrayList<>();
        for (DeviceGroup group : groups) {
            if (!group.isVisible()) {
                continue;
            }

            int id = groups.indexOf(group);   //简单地指定一个编号
            MenuItem item = new MenuItem(id, group.getName(), group);
            items.add(item);
        }

        ListPopupMenu menu = new ListPopupMenu(activity) {
            @Override
            public void onItemClick(int position, MenuItem item) {
                DeviceGroup group = (DeviceGroup) item.data;
                String groupID = group.getId();

                if (group.getDevices().size() > 0) {
                    // 4 is the member limit. The note's {GroupName} and {Count} placeholders are
                    // filled in before it is shown, and the device stays where it was.
                    if (group.getDevices().size() >= 4) {
                        String strTemp = getString(R.string.LIST_AddGroup_MaxCount_Note);
                        strTemp = strTemp.replace("{GroupName}", group.getName());
                        strTemp = strTemp.replace("{Count}", String.valueOf(4));
                        activity.showMessage(getString(R.string.LIST_Operation_failed), strTemp);
                        return;
                    }

                    if (!canJoinGroup(group, device)) {
                        String strTemp = getString(R.string.LIST_Cannot_add_to_group_custom);
                        strTemp = strTemp.replace("{GroupName}", group.getName());
                        activity.showMessage(getString(R.string.LIST_Cannot_add_to_group), strTemp);
                        return;
                    }
                    // A type or version mismatch only produces a warning toast; the move still
                    // goes ahead.
                    if (hasDifferentVersion(group, device)) {
                        Toast.makeText(activity, activity.getString(R.string.different_versions), Toast.LENGTH_LONG).show();
                    }

                }

                // The groupId is set on the device before it is stored, and the full rebuild then
                // shows the device under its new group.
                device.setGroupId(groupID);
                DeviceGroupStore.addToGroup(device, group.getDeviceUniIds(), groupID, activity);
                refreshList();
            }
        };

        menu.setItems(items);
        menu.show(rootLayout);
    }

    /**
     * Connects to the given device and, for types 84 and 67, reads its wiring after a 500 ms pause
     * with a 3000 ms timeout; other types get a new WiringStruct. On code 200 the dialog opens for
     * every id in deviceUniIDs, so a group's wiring is read from its first device alone.
     */
    private void readWiringType(LedDeviceInfo info, ArrayList<String> deviceUniIDs) {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, CommResult<WiringStruct>>() {
            @Override
            protected CommResult<WiringStruct> doInBackground(Void... params) {
                CommResult<WiringStruct> result = new CommResult<>();

                boolean connected = CommManager.getInstance().connect(info.getUniId());
                if (!connected) {
                    return new CommResult<>();
                }

                if (info.getType() == 84 || info.getType() == 67) {
                    BLEPeripheralClient client = CommManager.getInstance().getClient(info.getUniId());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                    }
                    return BleCommands.readWiringType(client, 3000);
                } else {
                    result.setData(new WiringStruct());
                    return result;
                }
            }

            @Override
            protected void onPostExecute(CommResult<WiringStruct> loadResult) {
                activity.hideLoading();
                if (loadResult.getCode() == 200) {
                    showWiringDialog(loadResult.getData(), deviceUniIDs, info.getType());
                } else {
                    activity.showMessage(getString(R.string.LIST_Connecting_failed), getString(R.string.LIST_Connecting_failed_Note));
                }
                super.onPostExecute(loadResult);
            }

        }.execute();
    }

    /**
     * Shows the wiring picker centred over the root layout, starting from the wiring that was read
     * back; a selection is applied to every id in deviceUniIDs.
     */
    private void showWiringDialog(final WiringStruct wiring, final ArrayList<String> deviceUniIDs, int type) {
        WiringTypeDialog dialog = new WiringTypeDialog(getActivityContext(), wiring, type) {
            @Override
            public void onWiringSelected(WiringStruct wiring) {
                applyWiringType(deviceUniIDs, wiring);
            }
        };
        dialog.show(rootLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Always passes type 84 to the dialog; openDeviceControl calls it only for type 84 devices
     * whose wiring counts as unset.
     */
    private void chooseWiringType(WiringStruct wiring, final ArrayList<String> deviceUniIDs) {
        showWiringDialog(wiring, deviceUniIDs, 84);
    }

    /**
     * Sends the chosen wiring to each device and stores the wiring type per uniId, which
     * isWiringUnset checks later. It does not open the control screen, so the user opens the
     * device again afterwards.
     */
    private void applyWiringType(final ArrayList<String> deviceUniIDs, final WiringStruct wiring) {
        CommManager.getInstance().setActiveDevices(deviceUniIDs);
        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CommManager mgr = CommManager.getInstance();
                // attachAll runs before the per-device sends. Each device gets one four-byte
                // command; for example, wiringValue 5 and wiringType 2 give {34, 5, 2, 17}.
                mgr.attachAll(deviceUniIDs);

                for (String uniID : deviceUniIDs) {
                    // wiring command: 0x22, wiring value, wiring type, 0x11
                    mgr.send(uniID, new byte[]{34, (byte) wiring.wiringValue, (byte) wiring.wiringType, 17});
                    String key = "WiringType_RGBW_" + uniID;
                    // Stored under WiringType_RGBW_ followed by the uniId; a stored 0, or no entry
                    // at all, is treated as unset.
                    AppPreferences.getInstance().putInt(key, wiring.wiringType);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                activity.hideLoading();
                super.onPostExecute(null);
            }
        }.execute();
    }

    /**
     * Chooses the control activity from deviceType and starts it with the ids, title and type as
     * extras. A type with no branch, or type 84 with a wiring type other than 1, 2 or 3, opens
     * nothing.
     */
    private void openDeviceControl(final String title, final ArrayList<String> deviceUniIDs, final int deviceType, WiringStruct wiring) {
        // For type 84, if the read wiring or any device's stored choice is missing, the wiring
        // dialog is shown instead of a screen.
        if (deviceType == 84) {
            if (isWiringUnset(deviceUniIDs, wiring)) {
                chooseWiringType(wiring, deviceUniIDs);
                return;
            }
        }
        Intent intent;

        AppLog.log("deviceType = " + deviceType);
        // Types are matched as plain numbers, and several share one screen; for example, 2 and 18
        // both open TabCCT_ALLActivity.
        if (deviceType == 20
                || deviceType == 21
                || deviceType == 52
                || deviceType == 22
                || deviceType == 36
                || deviceType == 68) {
            intent = new Intent(getActivityContext(), TabRGBWActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
        } else if (deviceType == 2 || deviceType == 18) {
            intent = new Intent(getActivityContext(), TabCCT_ALLActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
        } else if (deviceType == 34
                || deviceType == 50) {
            intent = new Intent(getActivityContext(), TabCCT_BulbActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
        } else if (deviceType == 3
                || deviceType == 19
                || deviceType == 35
                || deviceType == 227
                || deviceType == 67) {
            intent = new Intent(getActivityContext(), TabRGBActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
        } else if (deviceType == 1
                || deviceType == 17
                || deviceType == 33) {
            intent = new Intent(getActivityContext(), TabBrightnessActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
        } else if (deviceType == 225
                || deviceType == 226) {
            intent = new Intent();
            intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
            intent.setClass(getActivityContext(), TabBrightnessXmasActivity.class);
        } else if (deviceType == 245
                || deviceType == 247) {
            intent = new Intent();
            intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
            intent.setClass(getActivityContext(), TabSoundBulbActivity.class);
        } else if (deviceType == 84) {
            intent = new Intent();
            intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
            //根据wiring类型选择对应的可调颜色
            intent.putExtra("WiringStruct", wiring);
            // The wiring struct also travels as an extra. wiringType 1 maps to TabRGBActivity, 2
            // or 3 map to TabRGBWActivity, and any other value starts nothing.
            if (wiring.wiringType == 1) {
                intent.setClass(getActivityContext(), TabRGBActivity.class);
            } else if (wiring.wiringType == 2
                    || wiring.wiringType == 3) {
                intent.setClass(getActivityContext(), TabRGBWActivity.class);
            } else {
                return;
            }
        } else if (deviceType == 65) {
            intent = new Intent(getActivityContext(), TabBrightnessActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
        } else if (deviceType == 66) {
            intent = new Intent(getActivityContext(), TabCCT_BulbActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIDs);
            intent.putExtra("Title", title);
            intent.putExtra("DeviceType", deviceType);
        } else {
            return;
        }

        // The activity is started through getActivityContext once the chosen branch has set the
        // class and extras.
        getActivityContext().startActivity(intent);
    }

    /**
     * Wiring counts as unset when the read wiringType or wiringValue is 0, or when any listed
     * device has no stored choice. For example, with ids A and B where only A has a stored 2, B
     * reads back the default 0 and the result is true.
     */
    private boolean isWiringUnset(ArrayList<String> uniIDs, WiringStruct wiring) {
        if (wiring.wiringType == 0) {
            return true;
        } else if (wiring.wiringValue == 0) {
            return true;
        }

        for (String uniID : uniIDs) {
            String key = "WiringType_RGBW_" + uniID;

            int value = AppPreferences.getInstance().getInt(key, 0);
            if (value == 0) {
                // 有设备未调整过接线类型
                return true;
            }
        }

        return false;
    }

    /**
     * Switches every listed device on or off in one background pass, after making them the active
     * set and attaching them. The command each device receives depends on its client class and
     * version.
     */
    private void setPowerState(ArrayList<String> deviceUniIDs, boolean turnOn) {
        CommManager.getInstance().setActiveDevices(deviceUniIDs);
        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CommManager mgr = CommManager.getInstance();
                mgr.attachAll(deviceUniIDs);

                for (String uniID : deviceUniIDs) {
                    BLEPeripheralClient client = mgr.getClient(uniID);
                    // timer clients from version 3 on get their own power command
                    if (client != null && client.getClass() == BLEPeripheralClientTimer.class &&
                            mgr.getDeviceInfo(uniID).getVersion() >= 3) {
                        BleCommands.setTimerPower((BLEPeripheralClientTimer) client, turnOn);
                    } else {
                        // All other devices, including one without a client, receive
                        // CommandBuilder's generic power command through send.
                        mgr.send(uniID, CommandBuilder.buildPowerCommand(turnOn));
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                activity.hideLoading();
                super.onPostExecute(aVoid);
            }
        }.execute();

    }

    /**
     * Powers on one device and reports a failure as a toast. If there is no client for the uniId,
     * it fails at once, before any connect is attempted.
     */
    private void powerOnDevice(final LedDeviceInfo device) {
        final String uniID = device.getUniId();
        final ArrayList<String> uniIDs = new ArrayList<>();
        uniIDs.add(uniID);
        CommManager.getInstance().setActiveDevices(uniIDs);
        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<Void, Void, CommResult<Boolean>>() {
            @Override
            protected CommResult<Boolean> doInBackground(Void... params) {
                CommManager mgr = CommManager.getInstance();
                BLEPeripheralClient client = mgr.getClient(uniID);
                if (client == null) {
                    return new CommResult<>();
                }
                if (!mgr.connectAll(uniIDs)) {
                    return new CommResult<>();
                }
                LedDeviceInfo info = mgr.getDeviceInfo(uniID);
                // Timer clients are powered at once: powerOnTimer from version 3 on, powerOn below
                // that. Other clients wait 500 ms for type 84, or 200 ms otherwise, before
                // powerOn.
                if (client.getClass() == BLEPeripheralClientTimer.class) {
                    if (info.getVersion() >= 3) {
                        return BleCommands.powerOnTimer((BLEPeripheralClientTimer) client);
                    }
                    return BleCommands.powerOn(client);
                }
                long delay = info.getType() == 84 ? 500L : 200L;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                }
                return BleCommands.powerOn(client);
            }

            @Override
            protected void onPostExecute(CommResult<Boolean> powerResult) {
                activity.hideLoading();
                // Any code other than 200 logs the result's message and shows a retry toast.
                if (powerResult.getCode() != 200) {
                    AppLog.log("SendPowerOnAnsy failed:" + powerResult.getMessage());
                    Toast.makeText(getActivityContext(), getString(R.string.LIST_Turn_Failed_Try), Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(powerResult);
            }
        }.execute();
    }

    /**
     * Builds a popup with delete and rename entries, and adds the wiring entry, id 3, only when
     * the group's first device is type 84.
     */
    private void showGroupMenu(final DeviceGroup group) {
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(1, getString(R.string.LIST_Delete_Group)));
        items.add(new MenuItem(2, getString(R.string.txt_Rename)));
        if (group.getDevices().size() > 0) {
            final LedDeviceInfo info = group.getDevices().get(0);
            if (info != null && info.getType() == 84) {
                items.add(new MenuItem(3, getString(R.string.LIST_Device_ChangeWiringType)));
            }
        }

        ListPopupMenu menu = new ListPopupMenu(activity) {
            @Override
            public void onItemClick(int position, MenuItem item) {
                if (item.id == 1) {
                    // 删除群组
                    //修改这个组在缓存里对应的设备中的groupID
                    for (LedDeviceInfo info : group.getDevices()) {
                        // Each member's groupId is cleared to an empty string before the group is
                        // deleted, so showDeviceMenu then treats the member as ungrouped.
                        info.setGroupId("");
                    }
                    DeviceGroupStore.deleteGroup(group.getId(), activity);
                    activity.refreshList();
                } else if (item.id == 2) {
                    // 重命名群组
                    renameGroup(group);
                } else if (item.id == 3) {
                    final LedDeviceInfo info = group.getDevices().get(0);
                    // Wiring is read from the first device and, if a choice is made, applied to
                    // every device in the group.
                    readWiringType(info, group.getDeviceUniIds());
                }
            }
        };

        menu.setItems(items);
        menu.show(rootLayout);
    }

    /**
     * An empty name shows a toast and reopens the same prompt; a name made only of spaces is
     * accepted. After the store is updated, the list is rebuilt and the new adapter is notified.
     */
    private void renameGroup(final DeviceGroup group) {
        activity.showInput(getString(R.string.LIST_Rename_group_Title), getString(R.string.LIST_Rename_group_Note),
                group.getName(), new SMBActivityBase.InputListener() {
                    @Override
                    public void onInput(String name) {
                        if (name == null || name.equalsIgnoreCase("")) {
                            Toast.makeText(activity, R.string.LIST_groupName_mustInput, Toast.LENGTH_LONG).show();
                            activity.renameGroup(group);
                        } else {
                            DeviceGroupStore.updateGroupName(group, name, activity);
                            activity.refreshList();
                            activity.adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Chooses between two menus by whether groupId is null or empty, both of which count as
     * ungrouped. Ids 1 to 3 mean different actions in the two menus, while 8 is the wiring entry
     * for types 84 and 67 in both.
     */
    private void showDeviceMenu(final LedDeviceInfo device) {
        ArrayList<MenuItem> items;
        ListPopupMenu menu;
        if (device.getGroupId() == null || device.getGroupId().equalsIgnoreCase("")) {
            items = new ArrayList<>();
            items.add(new MenuItem(1, getString(R.string.LIST_Add_To_Group)));
            items.add(new MenuItem(2, getString(R.string.txt_Rename)));
            if (device.getType() == 84 || device.getType() == 67) {
                items.add(new MenuItem(8, getString(R.string.LIST_Device_ChangeWiringType)));
            }

            menu = new ListPopupMenu(activity) {
                @Override
                public void onItemClick(int position, MenuItem item) {
                    // For id 1, with no group list or exactly one group, the user names a new
                    // group straight away; otherwise the visible groups are offered.
                    if (item.id == 1) {
                        //加入到群组
                        if (groups == null || groups.size() == 1) {
                            createGroup(device);
                        } else {
                            moveToGroup(device);
                        }
                    } else if (item.id == 2) {
                        // 重命名
                        renameDevice(device);
                    } else if (item.id == 8) {
                        ArrayList<String> uniIDs = new ArrayList<>();
                        uniIDs.add(device.getUniId());
                        readWiringType(device, uniIDs);
                    }
                }
            };
        } else {
            items = new ArrayList<>();
            items.add(new MenuItem(1, getString(R.string.LIST_DeleteFrom_Group)));
            items.add(new MenuItem(2, getString(R.string.LIST_Move_Group)));
            items.add(new MenuItem(3, getString(R.string.txt_Rename)));
            if (device.getType() == 84 || device.getType() == 67) {
                items.add(new MenuItem(8, getString(R.string.LIST_Device_ChangeWiringType)));
            }

            menu = new ListPopupMenu(activity) {
                @Override
                public void onItemClick(int position, MenuItem item) {
                    if (item.id == 1) {
                        //从群组中删除
                        device.setGroupId(null);
                        DeviceGroupStore.removeDevice(device.getUniId(), activity);
                        refreshList();
                    } else if (item.id == 2) {
                        // 移到群组
                        moveToGroup(device);
                    } else if (item.id == 3) {
                        // 重命名
                        renameDevice(device);
                    } else if (item.id == 8) {
                        ArrayList<String> uniIDs = new ArrayList<>();
                        uniIDs.add(device.getUniId());
                        readWiringType(device, uniIDs);
                    }
                }
            };
        }

        menu.setItems(items);
        menu.show(rootLayout);
    }

    /**
     * An empty name re-prompts. Otherwise the store is updated first, then the in-memory device,
     * and the rows are only redrawn, not rebuilt.
     */
    private void renameDevice(final LedDeviceInfo device) {
        activity.showInput(getString(R.string.LIST_Device_rename), getString(R.string.LIST_Type_Device_rename), device.getName(), new SMBActivityBase.InputListener() {
            @Override
            public void onInput(String name) {
                if (name == null || name.equalsIgnoreCase("")) {
                    Toast.makeText(activity, getString(R.string.LIST_Type_Device_rename_mustInput), Toast.LENGTH_LONG).show();
                    activity.renameDevice(device);
                } else {
                    DeviceGroupStore.updateDeviceName(device, name, activity);
                    device.setName(name);
                    activity.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Compares the device with the group's first member only, so the group must not be empty;
     * moveToGroup checks this before calling. Types 52 and 21 may join each other, so a 21 joins a
     * group led by a 52, while any other type needs an exact match and a 3 is refused by a group
     * of 19.
     */
    private boolean canJoinGroup(DeviceGroup group, LedDeviceInfo device) {
        LedDeviceInfo existingDevice = group.getDevices().get(0);
        if (device.getType() == 52 || device.getType() == 21) {
            if (existingDevice.getType() == 52) {
                return true;
            } else if (existingDevice.getType() == 21) {
                return true;
            }
        } else {
            if (existingDevice.getType() == device.getType()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Connects to a device, reads its state and then its clock, and either asks for a name or
     * explains the failure. Failures carry code 99 for no connection, 98 for a failed state read
     * and 97 for a failed clock read.
     */
    private void loadDeviceState(final LedDeviceInfo device) {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, CommResult<DeviceStateInfoBase>>() {
            // Starts true and is cleared only after a successful state and clock read; AsyncTask
            // makes the background write visible to onPostExecute.
            boolean freshlyPowered = true;

            @Override
            protected CommResult<DeviceStateInfoBase> doInBackground(Void... params) {
                CommResult<DeviceStateInfoBase> stateResult;
                CommResult<Calendar> clockResult;
                boolean connected = CommManager.getInstance().connect(device.getUniId());
                // The client is fetched before the connection result is checked, but it is used
                // only after a successful connect.
                BLEPeripheralClient client = CommManager.getInstance().getClient(device.getUniId());
                if (!connected) {
                    return new CommResult<>(99, "Unable to create Bluetooth connection");
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }

                // This 5000 ms timeout applies only to the state read; the clock reads below take
                // no timeout argument.
                final int timeout = 5000;

                stateResult = BleCommands.readDeviceState(client, timeout);
                if (stateResult.getCode() == 200) {
                    Date deviceTime, defaultDate;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                    }

                    // Timer clients read their time with readTimerTime, others with readClock.
                    // Both are compared with the same base date, and each has its own failure
                    // message.
                    if (client.getClass() == BLEPeripheralClientTimer.class) {
                        defaultDate = DateUtil.parse("2000-01-01 00:00:00");
                        clockResult = BleCommands.readTimerTime((BLEPeripheralClientTimer) client);

                        if (clockResult.getCode() != 200) {
                            return new CommResult<>(97, activity.getString(R.string.str_notLoadTime));
                        } else {
                            deviceTime = clockResult.getData().getTime();
                        }


                    } else {
                        defaultDate = DateUtil.parse("2000-01-01 00:00:00");
                        clockResult = BleCommands.readClock(client);

                        if (clockResult.getCode() != 200) {
                            return new CommResult<>(97, activity.getString(R.string.str_notLoadTimeTry));
                        } else {
                            deviceTime = clockResult.getData().getTime();
                        }
                    }

                    AppLog.log("defDate:" + DateUtil.format(defaultDate));
                    AppLog.log("deviceDate:" + DateUtil.format(deviceTime));

                    // a device clock more than two minutes past the default date counts as not freshly powered
                    if (deviceTime.getTime() - defaultDate.getTime() > 120000L) {
                        // For example, a device clock of 2000-01-01 00:01:30 is 90000 ms past the
                        // base and keeps freshlyPowered true, while 00:03:00 is 180000 ms past and
                        // clears it.
                        freshlyPowered = false;
                    }

                    return stateResult;
                }

                return new CommResult<>(98, getString(R.string.LIST_Add_reset_try_again_loadType));
            }

            @Override
            protected void onPostExecute(CommResult<DeviceStateInfoBase> loadResult) {
                activity.hideLoading();
                // This check comes before the result code. Only a successful state read can clear
                // freshlyPowered, so failed loads still reach the error messages.
                if (!freshlyPowered) {
                    //弹窗提示
                    activity.showAlertDialog(getString(R.string.LIST_repower_ON_1minutes_Title), getString(R.string.LIST_repower_ON_1minutes_Note), new SMBActivityBase.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean confirm) {
                        }
                    });
                    return;
                }

                if (loadResult.getCode() == 200) {
                    // A successful read whose type is 0 is reported as an unmatched device instead
                    // of going on to naming.
                    if (loadResult.getData().getType() != 0) {
                        renameNewDevice(loadResult.getData(), device);
                    } else {
                        activity.showMessage(getString(R.string.LIST_Add_device_failed_Title), getString(R.string.LIST_not_match_Note));
                    }
                } else {
                    // Codes 98 and 99 map to fixed notes; anything else, such as 97, shows the
                    // message carried in the result.
                    if (loadResult.getCode() == 98) {
                        activity.showMessage(getString(R.string.LIST_Add_device_failed_Title), getString(R.string.LIST_Add_reset_try_again_loadType));
                    } else if (loadResult.getCode() == 99) {
                        activity.showMessage(getString(R.string.LIST_Add_device_failed_Title), getString(R.string.LIST_Add_reset_try_again_connection));
                    } else {
                        activity.showMessage(getString(R.string.LIST_Add_device_failed_Title), loadResult.getMessage());
                    }
                }
                super.onPostExecute(loadResult);
            }
        }.execute();
    }

    /**
     * Asks for a name prefilled with the model name, then saves the device with the type and sub
     * type reported in its state. An empty entry shows a toast and asks again with the same state.
     */
    private void renameNewDevice(final DeviceStateInfoBase deviceState, final LedDeviceInfo deviceInfo) {
        String name = deviceInfo.getModelName();
        activity.showInput(getString(R.string.LIST_Add_new_Device_Title), getString(R.string.LIST_Add_new_Device_Note), name, new SMBActivityBase.InputListener() {
            @Override
            public void onInput(String name) {
                if (name == null || name.equalsIgnoreCase("")) {
                    Toast.makeText(activity, getString(R.string.LIST_Type_Device_rename_mustInput), Toast.LENGTH_LONG).show();
                    activity.renameNewDevice(deviceState, deviceInfo);
                    return;
                }

                deviceInfo.setName(name);
                final int type = deviceState.getType();
                int subType = deviceState.getSubType();
                // type 68 with sub type 7 is stored as type 21, sub type 6
                if ((type == 68) && (subType == 7)) {
                    deviceInfo.setType(21);
                    deviceInfo.setSubType(6);
                } else {
                    deviceInfo.setType(type);
                    deviceInfo.setSubType(subType);
                }

                // The device is saved with its new name and type, and the rows are only redrawn,
                // not rebuilt.
                DeviceGroupStore.saveDevice(deviceInfo, activity);
                activity.adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 用于排序显示列表的比较器。依据设备类型和设备UniID进行排序
     */
    public class DeviceComparator implements Comparator<LedDeviceInfo> {
        /**
         * Orders by type, higher first, then by uniId in ascending string order. For example,
         * types 52, 3 and 3 with ids b and a on the two 3s sort as 52, then 3 with a, then 3 with
         * b.
         */
        public int compareDevices(LedDeviceInfo one, LedDeviceInfo two) {
            if (one.getType() == two.getType()) {
                return one.getUniId().compareTo(two.getUniId());
            } else {
                return two.getType() - one.getType();  //大的在前面
            }
        }

        @Override
        public int compare(LedDeviceInfo one, LedDeviceInfo two) {
            return compareDevices(one, two);
        }
    }

    /**
     * Only devices of type 52 or 21 are checked, and the result is true as soon as any member
     * differs in type or version. For example, a 52 at version 2 joining type 52 members at
     * version 3 gives true; the caller only shows a warning toast.
     */
    private boolean hasDifferentVersion(DeviceGroup group, LedDeviceInfo device) {
        if (device.getType() == 52 || device.getType() == 21) {
            for (LedDeviceInfo deviceInfo : group.getDevices()) {
                if (device.getType() != deviceInfo.getType()) {
                    return true;
                }
                if (deviceInfo.getVersion() != device.getVersion()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Observer callback from CommManager: a null argument rebuilds the whole list, while any other
     * value only redraws the current rows through the adapter.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data == null) {
            this.refreshList();
        } else {
            activity.adapter.notifyDataSetChanged();
        }
    }

}
