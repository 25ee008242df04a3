/*
 * Shows and manages the timer list of a group of bulbs, reading only from the first bulb. onCreate
 * wires the buttons and list and calls loadTimers. Tapping a timer opens a menu to edit, delete or
 * enable/disable it. Delete and toggle go through uploadTimers, which passes the new list and all
 * device IDs to CommManager.send, waits a second and reloads. Add and edit open TimerEditActivity
 * and reload when it returns result code 1. timerItems is both the adapter's data and what gets
 * sent, and every load replaces its contents.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommResult;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerListResult;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.UserControl.ListPopupMenu;
import com.Welrerio.LEDBluetoothV2.adapter.TimerAdapter;
import com.blebulb.core.BLEPeripheralClient;
import com.blebulb.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;
import smb.util.SMBHelper;

/**
 * Timer list of the bulbs with the timer module (BLEPeripheralClientTimer): read from the first
 * bulb, deleted and enabled with the module's own timer frames; add and edit use
 * TimerEditActivity. A bulb without the module gets the normal timer frames.
 */
public class TimerListActivityRFStar extends SMBActivityBase {

    /**
     * Outer reference for the anonymous listeners and tasks, which need the activity as a Context.
     */
    TimerListActivityRFStar activity = this;

    int deviceType;
    String[] deviceUniIds;

    LinearLayout layoutRoot;
    TextView tvDeviceTime;
    Button btnAddTimer;
    TimerAdapter timerAdapter;
    /**
     * The adapter holds this same list, so loadTimers refills it in place and calls
     * notifyDataSetChanged rather than replacing it.
     */
    ArrayList<TimerDetailItem> timerItems = new ArrayList<TimerDetailItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timerlist);

        // Type 20 when the extra is missing; the type goes to the adapter, the normal timer read
        // and the editor.
        deviceType = getIntent().getIntExtra("DeviceType", 20);
        deviceUniIds = getIntent().getStringArrayListExtra("DeviceUniIDs").toArray(new String[0]);

        // Without a CommManager nothing can be read, so the screen goes back to the device list,
        // clearing activities above it, and returns before any view is set up.
        if (CommManager.getInstance() == null) {
            Intent intent = new Intent(activity, DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        layoutRoot = (LinearLayout) findViewById(R.id.activity_timerlist_layoutRoot);
        tvDeviceTime = (TextView) findViewById(R.id.activity_timerlist_tvDeviceTime);
        btnAddTimer = (Button) findViewById(R.id.activity_timerlist_btnAddTimer);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The same 0xFF is also passed to getTimers in loadTimers.
        timerAdapter = new TimerAdapter(activity, timerItems, deviceType, 0xFF);
        listView.setAdapter(timerAdapter);

        findViewById(R.id.activity_timerlist_btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnAddTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimerEditor(null);
            }
        });
        tvDeviceTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDeviceTime();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final TimerDetailItem selected = timerAdapter.getTimer(position);
                ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
                menuItems.add(new MenuItem(1, getString(R.string.TIMER_Item_Edit)));
                menuItems.add(new MenuItem(2, getString(R.string.TIMER_Item_Delete)));
                // Menu ids 1, 2 and 3 are edit, delete and toggle; the third label follows the
                // timer's current enabled flag.
                menuItems.add(new MenuItem(3, getString(selected.enabled ? R.string.TIMER_Item_Disable : R.string.TIMER_Item_Enable)));
                ListPopupMenu popupMenu = new ListPopupMenu(activity) {
                    @Override
                    public void onItemClick(int menuIndex, MenuItem menuItem) {
                        if (menuItem.id == 1) {
                            openTimerEditor(selected);
                        } else if (menuItem.id == 2) {
                            showConfirmDialog(getString(R.string.str_Note), getString(R.string.TIMER_Item_Delete_Ask), new ConfirmListener() {
                                @Override
                                public void onConfirm(boolean yes) {
                                    if (yes) {
                                        // Delete works on a copy: timerItems is left as it is, the
                                        // list without the tapped timer is uploaded, and the
                                        // reload then shows the result.
                                        ArrayList<TimerDetailItem> remaining = new ArrayList<TimerDetailItem>(timerItems);
                                        remaining.remove(selected);
                                        uploadTimers(remaining);
                                    }
                                }
                            });
                        } else if (menuItem.id == 3) {
                            // Toggle flips the flag on the item inside timerItems itself and
                            // uploads the whole list, which the reload after upload then replaces.
                            selected.enabled = !selected.enabled;
                            uploadTimers(timerItems);
                        }
                    }
                };
                popupMenu.setItems(menuItems);
                popupMenu.show(layoutRoot);
            }
        });

        loadTimers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1: the editor wrote the timers.
        if (resultCode == 1) {
            loadTimers();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openTimerEditor(TimerDetailItem item) {
        Intent intent = new Intent(activity, TimerEditActivity.class);
        // The editor gets the IDs and current timers; only an edit adds EditUniID, so a null item
        // means a new timer.
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(deviceUniIds)));
        intent.putParcelableArrayListExtra("TimerItems", timerItems);
        if (item != null) {
            intent.putExtra("EditUniID", item.uniID);
        }
        intent.putExtra("DeviceType", deviceType);
        // Request code 1; onActivityResult checks only the result code.
        startActivityForResult(intent, 1);
    }

    private void loadTimers() {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, CommResult<TimerListResult>>() {
            @Override
            protected CommResult<TimerListResult> doInBackground(Void... params) {
                // Only the first bulb is read: a bulb with the timer module uses the module read,
                // others the normal timer read with the device type.
                BLEPeripheralClient client = CommManager.getInstance().getClient(deviceUniIds[0]);
                if (client instanceof BLEPeripheralClientTimer) {
                    return BleCommands.readTimerClientTimers((BLEPeripheralClientTimer) client);
                }
                return BleCommands.getTimers(client, deviceType, 0xFF);
            }

            @Override
            protected void onPostExecute(CommResult<TimerListResult> result) {
                hideLoading();
                if (result.getCode() == 200) {
                    // On code 200 the list is replaced and the bulb's clock shown. The add button
                    // is hidden, keeping its space, once the list reaches
                    // CommandBuilder.TIMER_SLOTS: with 6 slots, 5 timers keep it visible and 6
                    // hide it.
                    timerItems.clear();
                    timerItems.addAll(result.getData().timers);
                    timerAdapter.notifyDataSetChanged();
                    btnAddTimer.setVisibility(timerItems.size() < CommandBuilder.TIMER_SLOTS ? View.VISIBLE : View.INVISIBLE);
                    tvDeviceTime.setText(SMBHelper.formatDateTime(activity, result.getData().deviceTime.getTime()));
                } else {
                    // A failed read asks whether to retry: yes runs loadTimers again, no closes
                    // the screen.
                    showConfirmDialog(getString(R.string.TIMER_Load_timer_failed),
                            getString(R.string.TIMER_Load_timer_failed_try_again), new ConfirmListener() {
                                @Override
                                public void onConfirm(boolean yes) {
                                    if (yes) {
                                        loadTimers();
                                    } else {
                                        finish();
                                    }
                                }
                            });
                }
            }
        }.execute();
    }

    private void loadDeviceTime() {
        // Tapping the clock text reads the first bulb's time again; the text says loading until
        // then and keeps saying it if the read fails, since only code 200 replaces it.
        tvDeviceTime.setText(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, CommResult<Calendar>>() {
            @Override
            protected CommResult<Calendar> doInBackground(Void... params) {
                BLEPeripheralClient client = CommManager.getInstance().getClient(deviceUniIds[0]);
                if (client instanceof BLEPeripheralClientTimer) {
                    return BleCommands.readTimerTime((BLEPeripheralClientTimer) client);
                }
                return BleCommands.readClock(client);
            }

            @Override
            protected void onPostExecute(CommResult<Calendar> result) {
                if (result.getCode() == 200) {
                    tvDeviceTime.setText(SMBHelper.formatDateTime(activity, result.getData().getTime()));
                }
            }
        }.execute();
    }

    private void uploadTimers(final ArrayList<TimerDetailItem> items) {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The frame format follows the first bulb: module frames from CommHelper if it has
                // the timer module, else CommandBuilder's, and the same frames are sent with every
                // ID.
                boolean module = CommManager.getInstance().getClient(deviceUniIds[0]) instanceof BLEPeripheralClientTimer;
                CommManager.getInstance().send(deviceUniIds,
                        module ? CommHelper.buildTimerClientTimers(items) : CommandBuilder.buildTimers(items));
                try {
                    // The one-second pause delays the read-back in onPostExecute; an interrupt
                    // just ends it early.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Always reloads afterwards, so the list shows what the bulb reports rather than
                // what was sent.
                hideLoading();
                loadTimers();
            }
        }.execute();
    }
}
