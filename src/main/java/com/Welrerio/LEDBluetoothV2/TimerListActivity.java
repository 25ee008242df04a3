/*
 * Lists the timers stored on one or more connected BLE lighting devices and lets the user add,
 * edit, delete, enable or disable them. onCreate reads the intent extras, builds the views, picks
 * one device as currentDeviceId and loads its timers on a background task. Adding and editing
 * happen in separate editor activities started for result, and a result code of 1 triggers a
 * reload. Deleting and toggling rebuild the full timer payload from timerItems, send it to every
 * id in deviceUniIds, mirror the list into TimerDataStore for each device, and then read back from
 * currentDeviceId. timerItems is the list shared with whichever adapter deviceType selects.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommResult;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerListResult;
import com.Welrerio.LEDBluetoothV2.Data.TimerDataStore;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.UserControl.ListPopupMenu;
import com.Welrerio.LEDBluetoothV2.adapter.SpeakerTimerAdapter;
import com.Welrerio.LEDBluetoothV2.adapter.TimerAdapter;
import com.blebulb.core.BLEPeripheralClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;
import smb.util.SMBHelper;

public class TimerListActivity extends SMBActivityBase {

    /**
     * Holds the outer instance so that anonymous listeners and tasks, where this means the inner
     * object, can reach the activity.
     */
    TimerListActivity activity = this;

    // Parameters
    int deviceType;
    String[] deviceUniIds;
    /**
     * Used with deviceType to choose the protocol: type 21 with a value of 5 or less uses the
     * legacy build and send calls. 0xFF is also the default when the extra is absent.
     */
    int minDeviceVersion = 0xFF;
    WiringStruct wiringStruct;
    /**
     * The one device whose timers are read and shown, and whose stored timers are the local
     * fallback. Commands are still sent to all of deviceUniIds.
     */
    String currentDeviceId = "";


    // Views
    LinearLayout layoutRoot;
    ImageButton btnBack;
    TextView tvTitle;
    TextView tvDeviceTime;
    Button btnAddTimer;
    ListView listView;

    // Adapter
    TimerAdapter timerAdapter;
    /**
     * Only one adapter is created, chosen by whether deviceType is 245 or 247. Every later use
     * repeats that same test to pick the non-null one.
     */
    SpeakerTimerAdapter speakerTimerAdapter;

    /**
     * Backing list of the adapter. showTimers refills it in place so the adapter keeps the same
     * reference. It is also passed to the editors and changed by the enable/disable action.
     */
    ArrayList<TimerDetailItem> timerItems = new ArrayList<TimerDetailItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timerlist);

        //
        // Get parameter
        //
        deviceType = getIntent().getIntExtra("DeviceType", 20);
        ArrayList<String> uniIdList = getIntent().getStringArrayListExtra("DeviceUniIDs");
        // The device id list extra is required, because its size is read without a check.
        deviceUniIds = new String[uniIdList.size()];
        deviceUniIds = uniIdList.toArray(deviceUniIds);
        minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 0xFF);
        wiringStruct = (WiringStruct) getIntent().getSerializableExtra("WiringStruct");
        if (wiringStruct == null) {
            wiringStruct = new WiringStruct();
        }

        // Check device connected.
        if (CommManager.getInstance() == null) {
            Intent intent = new Intent(getActivityContext(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivityContext().finish();
            return;
        }

        // Init views
        initViews();

        // Load timers
        if (deviceUniIds.length > 1) {
            // Use the first device that is neither type 52 nor a type 21 "LEDBlue" device of version 7 or later
            for (String uniId : deviceUniIds) {
                LedDeviceInfo info = CommManager.getInstance().getDeviceInfo(uniId);
                // For example, ids [A type 52, B type 21 version 8 model "LEDBlueX", C type 20]
                // pick C. If C were type 21 version 5, C would also be picked.
                if (info.getType() != 52 && info.getType() != 21) {
                    currentDeviceId = uniId;
                    loadTimers(uniId, true);
                    return;
                } else if (info.getType() == 21 && (info.getVersion() < 7 || !info.getModelName().startsWith("LEDBlue"))) {
                    currentDeviceId = uniId;
                    loadTimers(uniId, true);
                    return;
                }
            }
        }
        // Reached with a single id or when the loop picks nothing. For example, [A type 52, B type
        // 52] uses A.
        currentDeviceId = deviceUniIds[0];
        loadTimers(deviceUniIds[0], true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The editors are started with request code 1, and a result code of 1 means the timers
        // changed. The reload passes fromCache false, so the list comes from the device and not
        // from local storage.
        if (resultCode == 1) {
            // Reload timers.
            loadTimers(currentDeviceId, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void initViews() {
        layoutRoot = (LinearLayout) this.findViewById(R.id.activity_timerlist_layoutRoot);
        btnBack = (ImageButton) this.findViewById(R.id.activity_timerlist_btnBack);
        tvTitle = (TextView) this.findViewById(R.id.activity_timerlist_tvTitle);
        tvDeviceTime = (TextView) this.findViewById(R.id.activity_timerlist_tvDeviceTime);
        btnAddTimer = (Button) this.findViewById(R.id.activity_timerlist_btnAddTimer);
        listView = (ListView) this.findViewById(R.id.list);
        View emptyView = this.findViewById(android.R.id.empty);
        // The list view shows this view whenever the adapter has no timers.
        listView.setEmptyView(emptyView); /* Empty Views */

        //
        // Adapters
        //
        if (deviceType == 245 || deviceType == 247) {
            speakerTimerAdapter = new SpeakerTimerAdapter(activity, timerItems, deviceType, minDeviceVersion);
            listView.setAdapter(speakerTimerAdapter);
        } else {
            timerAdapter = new TimerAdapter(activity, timerItems, deviceType, minDeviceVersion);
            listView.setAdapter(timerAdapter);
        }

        //
        // Events
        //
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivityContext().finish();
            }
        });

        btnAddTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices with sun mode support first get a menu to pick the timer mode
                if (supportsSunMode()) {
                    showSunModeMenu();
                } else {
                    openTimerEditor(null);
                }
            }
        });

        // position indexes the adapter list. The same position is later used to write the toggled
        // item back into timerItems.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                final TimerDetailItem selected;
                if (deviceType == 245 || deviceType == 247) {
                    selected = speakerTimerAdapter.getTimer(position);
                } else {
                    selected = timerAdapter.getTimer(position);
                }
                ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
                menuItems.add(new MenuItem(1, getString(R.string.TIMER_Item_Edit)));
                menuItems.add(new MenuItem(2, getString(R.string.TIMER_Item_Delete)));
                // The third entry's label depends on the current state, so the same menu id both
                // enables and disables.
                menuItems.add(new MenuItem(3, getString(selected.enabled ? R.string.TIMER_Item_Disable : R.string.TIMER_Item_Enable)));
                ListPopupMenu popupMenu = new ListPopupMenu(activity) {
                    @Override
                    public void onItemClick(int menuIndex, MenuItem menuItem) {
                        // Editing picks the editor from the item: sunrise opens the sun editor
                        // with 0, sunset opens it with 1, invokeWay 1 opens TimerEditActivityFM,
                        // and all other items open the normal or speaker editor.
                        if (menuItem.id == 1) {
                            // Edit timer
                            if (selected.timerMode == TimerDetailItem.SUNRISE) {
                                activity.openSunModeEditor(selected, 0);
                            } else if (selected.timerMode == TimerDetailItem.SUNSET) {
                                activity.openSunModeEditor(selected, 1);
                            } else if (selected.invokeWay == 1) {
                                launchEditor(selected, TimerEditActivityFM.class);
                            } else {
                                activity.openTimerEditor(selected);
                            }
                        } else if (menuItem.id == 2) {
                            // Delete timer
                            confirmDeleteTimer(selected);
                        } else if (menuItem.id == 3) {
                            // Enable/disable timer
                            if (selected.enabled) {
                                selected.enabled = false;
                            } else {
                                selected.enabled = true;
                            }
                            // The payload is built from the whole list, so the flipped item goes
                            // back into timerItems and every timer is re-sent, not just this one.
                            timerItems.set(position, selected);
                            uploadTimers(deviceUniIds, timerItems);
                        }
                    }
                };
                popupMenu.setItems(menuItems);
                popupMenu.show(layoutRoot);
            }
        });

        tvDeviceTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the time label reads the device clock again for the shown device.
                loadDeviceTime(currentDeviceId);
            }
        });
    }

    /**
     * Reads the clock of one device on a background thread and shows it formatted by SMBHelper. If
     * the code is not 200, the label keeps the loading text.
     */
    private void loadDeviceTime(final String deviceId) {
        // show processing...
        tvDeviceTime.setText(getString(R.string.txt_Loading));

        AsyncTask<String, Void, CommResult<Calendar>> asyncTask = new AsyncTask<String, Void, CommResult<Calendar>>() {
            @Override
            protected CommResult<Calendar> doInBackground(String... params) {
                String deviceId = params[0];
                BLEPeripheralClient client = CommManager.getInstance().getClient(deviceId);
                return BleCommands.readClock(client);
            }

            @Override
            protected void onPostExecute(CommResult<Calendar> getTimeResult) {
                if (getTimeResult.getCode() == 200) {
                    Calendar deviceCalendar = getTimeResult.getData();
                    String text = SMBHelper.formatDateTime(activity, deviceCalendar.getTime());
                    tvDeviceTime.setText(text);
                }
                super.onPostExecute(getTimeResult);
            }
        };

        asyncTask.execute(deviceId);
    }

    // Load timers asynchronously
    // When failed, show dialog to retry
    private void loadTimers(final String deviceUniId, final boolean fromCache) {
        // Paired with hideLoading in onPostExecute, which runs on success and on failure.
        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<String, Void, CommResult<TimerListResult>>() {
            @Override
            protected CommResult<TimerListResult> doInBackground(String... params) {
                String deviceId = params[0];
                BLEPeripheralClient client = CommManager.getInstance().getClient(deviceId);
                CommResult<TimerListResult> result;
                // Legacy devices are read with their own command. The choice uses minDeviceVersion
                // for all devices, not the version of this one.
                if (deviceType == 21 && minDeviceVersion <= 5) {
                    result = BleCommands.getTimersLegacy(client);
                } else {
                    result = BleCommands.getTimers(client, deviceType, minDeviceVersion);
                }
                return result;
            }

            @Override
            protected void onPostExecute(CommResult<TimerListResult> commResult) {
                activity.hideLoading(); // Dismiss loading...

                // Only a code of 200 is treated as success. Any other code opens the retry dialog
                // below.
                if (commResult.getCode() == 200) {
                    TimerListResult timerListResult = commResult.getData();
                    final LedDeviceInfo deviceInfo = CommManager.getInstance().getDeviceInfo(deviceUniId);
                    // Older type 21 devices fall back to the locally stored timers
                    if (fromCache && deviceInfo != null
                            && !deviceInfo.getModelName().startsWith("LEDBLE")
                            && !deviceInfo.getModelName().startsWith("LEDShoe")
                            && !deviceInfo.getModelName().startsWith("FluxBlue")
                            && deviceInfo.getType() == 21 && deviceInfo.getVersion() < 7) {
                        // This branch applies only on the first load from onCreate, for older type
                        // 21 devices whose model does not start with any of the three listed
                        // prefixes. Timers read from the device are copied into local storage for
                        // every id. An empty device list is replaced by the stored timers, which
                        // loadLocalTimers also pushes back to the devices.
                        if (timerListResult.timers.size() > 0) {
                            syncTimersToDevices(timerListResult.timers);
                            showTimers(timerListResult.timers);
                        } else {
                            // Show timers from cache
                            showTimers(loadLocalTimers());
                        }
                    } else {
                        // Show timers from device
                        showTimers(timerListResult.timers);
                    }

                    // The device time arrives in the same result as the timers, so the label
                    // updates without a separate clock read.
                    String deviceTime = SMBHelper.formatDateTime(activity, timerListResult.deviceTime.getTime());
                    tvDeviceTime.setText(deviceTime);
                } else {
                    // Yes retries with the same device and fromCache value. No closes the
                    // activity, since no list could be shown.
                    activity.showConfirmDialog(getString(R.string.TIMER_Load_timer_failed),
                            getString(R.string.TIMER_Load_timer_failed_try_again),
                            new SMBActivityBase.ConfirmListener() {
                                @Override
                                public void onConfirm(boolean yes) {
                                    if (yes) {
                                        // Retry
                                        loadTimers(deviceUniId, fromCache);
                                    } else {
                                        activity.finish();
                                    }
                                }
                            });
                }

                super.onPostExecute(commResult);
            }
        }.execute(deviceUniId);
    }

    /**
     * For each device id, deletes that device's stored timers, then inserts the list with
     * deviceUniID set to that id. The same item objects are rewritten on every pass, so insertAll
     * must run inside the loop, before the next id overwrites the field. After the loop, each item
     * holds the last id.
     */
    private void syncTimersToDevices(final ArrayList<TimerDetailItem> timers) {
        for (String deviceId : deviceUniIds) {
            TimerDataStore timerDataStore = new TimerDataStore(activity);
            timerDataStore.deleteByDevice(deviceId);

            for (TimerDetailItem timer : timers) {
                timer.deviceUniID = deviceId;
            }

            timerDataStore.insertAll(timers);
        }
    }

    private void confirmDeleteTimer(final TimerDetailItem item) {
        // Deletion runs only after the user confirms. Cancelling leaves both the list and local
        // storage unchanged.
        showConfirmDialog(getString(R.string.str_Note), getString(R.string.TIMER_Item_Delete_Ask), new SMBActivityBase.ConfirmListener() {
            @Override
            public void onConfirm(boolean yes) {
                if (yes) {
                    deleteTimer(deviceUniIds, item);
                }
            }
        });
    }

    /**
     * Clears and refills the shared list, then notifies the adapter chosen by deviceType.
     */
    private void showTimers(ArrayList<TimerDetailItem> itemSet) {
        timerItems.clear();
        timerItems.addAll(itemSet);
        if (deviceType == 245 || deviceType == 247) {
            speakerTimerAdapter.notifyDataSetChanged();
        } else {
            timerAdapter.notifyDataSetChanged();
        }

        // Hides the add button once the list holds CommandBuilder.TIMER_SLOTS or more timers.
        // INVISIBLE keeps the button's space in the layout. A delete followed by a reload can show
        // it again.
        if (timerItems.size() < CommandBuilder.TIMER_SLOTS) {
            // Visible
            btnAddTimer.setVisibility(View.VISIBLE);
        } else {
            // Invisible
            btnAddTimer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts the given editor class with request code 1. It passes all ids, the whole timer list,
     * the device type, the minimum version and, when editing, the item's uniID. Unlike
     * openTimerEditor, it passes no WiringStruct.
     */
    private void launchEditor(TimerDetailItem item, Class<?> clazz) {
        Intent intent = new Intent(getActivityContext(), clazz);
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(deviceUniIds)));
        intent.putParcelableArrayListExtra("TimerItems", timerItems);
        if (item != null) {
            intent.putExtra("EditUniID", item.uniID);
        }
        intent.putExtra("DeviceType", deviceType);
        intent.putExtra("MinDeviceVersion", minDeviceVersion);
        getActivityContext().startActivityForResult(intent, 1);
    }

    /**
     * The commands are sent to every device held by the activity. Reloading then reads back from
     * the device the list shows only.
     */
    private void uploadTimers(final String[] deviceUniIds, final ArrayList<TimerDetailItem> items) {
        showLoading(getString(R.string.txt_Loading));
        AsyncTask<Object, Object, Boolean> asyncTask = new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object[] params) {
                byte[] pckData;
                CommManager commManager = CommManager.getInstance();
                // The legacy payload goes through sendLegacyCommand, and other devices use send.
                // Both receive the field deviceUniIds, not the parameter.
                if (deviceType == 21 && minDeviceVersion <= 5) {
                    pckData = CommandBuilder.buildTimersLegacy(items);
                    commManager.sendLegacyCommand(TimerListActivity.this.deviceUniIds, pckData);
                } else {
                    // Speaker devices take their own timer payload, as in deleteTimer.
                    pckData = deviceType == 245 || deviceType == 247
                            ? CommHelper.buildSpeakerTimers(items) : CommandBuilder.buildTimers(items);
                    commManager.send(TimerListActivity.this.deviceUniIds, pckData);
                }

                // Waiting...
                try {
                    // Pauses one second after sending before the list is read back. An interrupt
                    // only ends the pause early.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                // This is the only return, so onPostExecute always syncs local storage and
                // reloads.
                return true;
            }

            protected void onPostExecute(Boolean result) {
                activity.hideLoading();
                if (result) {
                    // Local storage is updated from the same items before the device is read
                    // again. The reload uses fromCache false, so the device's answer replaces the
                    // list.
                    syncTimersToDevices(items);
                    // Reload timers
                    loadTimers(currentDeviceId, false);
                }
                super.onPostExecute(result);
            }
        };
        asyncTask.execute();
    }

    private void deleteTimer(final String[] deviceUniIds, final TimerDetailItem item) {
        // Works on a copy so the shown list stays as it is until the reload. remove drops the
        // first element equal to item.
        final ArrayList<TimerDetailItem> remaining = new ArrayList<TimerDetailItem>(timerItems);
        remaining.remove(item);

        // delete in timer store
        TimerDataStore timerDataStore = new TimerDataStore(activity);
        // The stored row is removed by uniID before anything is sent. syncTimersToDevices later
        // rewrites every device's rows from remaining.
        timerDataStore.deleteTimer(item.uniID);

        showLoading(getString(R.string.txt_Loading));
        AsyncTask<String, Object, Boolean> asyncTask = new AsyncTask<String, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                byte[] pckData;
                CommManager commManager = CommManager.getInstance();
                // Builds the payload the same way as uploadTimers: legacy, speaker, or standard,
                // chosen by deviceType and minDeviceVersion.
                if (deviceType == 21 && minDeviceVersion <= 5) {
                    pckData = CommandBuilder.buildTimersLegacy(remaining);
                    commManager.sendLegacyCommand(TimerListActivity.this.deviceUniIds, pckData);
                } else {
                    if (deviceType == 245 || deviceType == 247) {
                        pckData = CommHelper.buildSpeakerTimers(remaining);
                    } else {
                        pckData = CommandBuilder.buildTimers(remaining);
                    }
                    commManager.send(TimerListActivity.this.deviceUniIds, pckData);
                }

                // Waiting...
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                return true;
            }

            // result is always true, so the remaining timers are written to local storage and then
            // read back from currentDeviceId.
            protected void onPostExecute(Boolean result) {
                activity.hideLoading();
                if (result) {
                    syncTimersToDevices(remaining);
                    // Reload timers
                    loadTimers(currentDeviceId, false);
                }
                super.onPostExecute(result);
            }
        };
        asyncTask.execute();
    }

    /**
     * Reads the stored timers of currentDeviceId. If there are any, it pushes them to every device
     * as a side effect. It is called only for type 21 devices, so the speaker builder is never
     * needed here. The list is returned even when empty.
     */
    private ArrayList<TimerDetailItem> loadLocalTimers() {
        TimerDataStore timerDataStore = new TimerDataStore(activity);
        ArrayList<TimerDetailItem> items = timerDataStore.getDeviceTimers(currentDeviceId);
        if (items.size() > 0) {
            byte[] data;
            CommManager commManager = CommManager.getInstance();
            if (deviceType == 21 && minDeviceVersion <= 5) {
                data = CommandBuilder.buildTimersLegacy(items);
                commManager.sendLegacyCommand(deviceUniIds, data);
            } else {
                data = CommandBuilder.buildTimers(items);
                commManager.send(deviceUniIds, data);
            }
        }
        return items;
    }

    /**
     * With several devices, the first type 66 ends the loop and returns true, and a type 65
     * returns true at once. Type 52 and type 21 version 7 or later with model "LEDBlue" keep the
     * loop going, and any other type returns false. For example, [52, 21 version 8 LEDBlue] gives
     * true, [52, 20] gives false, and [66, 20] gives true. With one device, the answer comes from
     * deviceType alone.
     */
    private boolean supportsSunMode() {
        if (deviceUniIds.length > 1) {
            for (String deviceUniId : deviceUniIds) {
                LedDeviceInfo ledDeviceInfo = CommManager.getInstance().getDeviceInfo(deviceUniId);
                if (ledDeviceInfo.getType() == 66) {
                    break;
                } else if (ledDeviceInfo.getType() == 65) {
                    return true;
                } else if (ledDeviceInfo.getType() != 52 && ledDeviceInfo.getType() != 21) {
                    return false;
                } else if (ledDeviceInfo.getType() == 21 && (ledDeviceInfo.getVersion() < 7 || !ledDeviceInfo.getModelName().startsWith("LEDBlue"))) {
                    return false;
                }
            }
            return true;
        } else if (deviceType == 66) {
            return true;
        } else if (deviceType == 65) {
            return true;
        } else if (deviceType == 52) {
            return true;
        } else if (deviceType == 21) {
            // A single type 21 device supports sun mode only at version 7 or later with a model
            // name starting with "LEDBlue".
            LedDeviceInfo ledDeviceInfo = CommManager.getInstance().getDeviceInfo(deviceUniIds[0]);
            if (ledDeviceInfo.getVersion() > 6 && ledDeviceInfo.getModelName().startsWith("LEDBlue")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shown only when supportsSunMode is true. The ids map to the normal editor, or to the sun
     * editor with 0 for sunrise and 1 for sunset, the same codes the edit path uses.
     */
    private void showSunModeMenu() {
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        menuItems.add(new MenuItem(0, getString(R.string.TIMER_SUN_Title_Normal)));
        menuItems.add(new MenuItem(1, getString(R.string.TIMER_SUN_Title_Sunrise)));
        menuItems.add(new MenuItem(2, getString(R.string.TIMER_SUN_Title_Sunset)));
        ListPopupMenu popupMenu = new ListPopupMenu(activity) {
            @Override
            public void onItemClick(int position, MenuItem menuItem) {
                if (menuItem.id == 0) {
                    // Normal timer
                    openTimerEditor(null);
                } else if (menuItem.id == 1) {
                    // Sunrise
                    openSunModeEditor(null, 0);
                } else if (menuItem.id == 2) {
                    // Sunset
                    openSunModeEditor(null, 1);
                }
            }
        };
        popupMenu.setItems(menuItems);
        popupMenu.show(layoutRoot);
    }

    /**
     * LedDeviceInfo decides from deviceType which of the two sun editors opens. The SunMode extra
     * carries 0 or 1, and a null item means a new timer, so no EditUniID is sent.
     */
    private void openSunModeEditor(TimerDetailItem item, int sunModeType) {
        boolean usesSunModeFor26 = LedDeviceInfo.usesSunModeFor26(deviceType);
        Intent intent = new Intent(getActivityContext(), usesSunModeFor26 ? TimerEditChangeSunModeFor26Activity.class : TimerEditChangeSunModeActivity.class);
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(deviceUniIds)));
        intent.putParcelableArrayListExtra("TimerItems", timerItems);
        if (item != null) {
            intent.putExtra("EditUniID", item.uniID);
        }
        intent.putExtra("DeviceType", deviceType);
        intent.putExtra("MinDeviceVersion", minDeviceVersion);
        intent.putExtra("SunMode", sunModeType);
        getActivityContext().startActivityForResult(intent, 1);
    }

    private void openTimerEditor(TimerDetailItem item) {
        Intent intent = new Intent();
        // Types 245 and 247 open TimerEditActivityPhilips. All other types open TimerEditActivity.
        // The extras passed are the same in both cases.
        boolean isSpeaker = deviceType == 245 || deviceType == 247;
        if (!isSpeaker) {
            intent.setClass(activity, TimerEditActivity.class);
        } else {
            intent.setClass(activity, TimerEditActivityPhilips.class);
        }
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(deviceUniIds)));
        intent.putParcelableArrayListExtra("TimerItems", timerItems);
        if (item != null) {
            intent.putExtra("EditUniID", item.uniID);
        }
        intent.putExtra("DeviceType", deviceType);
        intent.putExtra("MinDeviceVersion", minDeviceVersion);
        // onCreate sets wiringStruct to a new WiringStruct when the extra is missing, so by this
        // point it holds a value.
        if (wiringStruct != null) {
            intent.putExtra("WiringStruct", wiringStruct);
        }
        getActivityContext().startActivityForResult(intent, 1);
    }
}
