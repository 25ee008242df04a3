package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.blebulb.core.BLEPeripheralClient;
import com.blebulb.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import smb.android.controls.SMBFragmentActivity;

/**
 * The tab screen every Tab*Activity extends: a header (title, back, power, timer, more) over a
 * FragmentTabHost. Subclasses add their tabs in setupTabs and may override the timer, menu, ring
 * and key hooks.
 */
public abstract class LEDControlTabFragmentActivityBase extends SMBFragmentActivity {

    /**
     * Called once per request, with whether the first permission asked for was granted.
     */
    public interface PermissionCallback {
        void onResult(boolean isGranted);
    }

    /**
     * The header of the screen. Power is a toggle; in legacy mode (devices below version 3) it goes
     * out on the legacy send path.
     */
    public class ControlView {
        private final TextView tvTitle;
        private final Button btnPower;
        private final Button btnTimer;
        private final Button btnMore;
        private final Button btnRing;
        /**
         * Shown as on until setShowPower is called.
         */
        private boolean powerOn = true;
        private boolean legacyMode = false;

        ControlView() {
            tvTitle = (TextView) findViewById(R.id.activity_tab_control_tvTitle);
            btnPower = (Button) findViewById(R.id.activity_tab_control_btnPower);
            btnTimer = (Button) findViewById(R.id.activity_tab_control_btnTimer);
            btnMore = (Button) findViewById(R.id.activity_tab_control_btnMore);
            btnRing = (Button) findViewById(R.id.activity_tab_control_btnRing);

            findViewById(R.id.activity_tab_control_btnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            btnPower.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header flips first and then sends the new state, so it shows the change
                    // whether or not the send gets through.
                    setShowPower(!powerOn);
                    sendPower(powerOn, legacyMode);
                }
            });
            btnTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTimerList();
                }
            });
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });
            btnRing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRingConfirm();
                }
            });
        }

        public void setTitle(String title) {
            tvTitle.setText(title);
        }

        public void setShowPower(boolean on) {
            powerOn = on;
            btnPower.setSelected(on);
        }

        /**
         * Stays on until resetButtons.
         */
        public void useLegacyMode() {
            legacyMode = true;
        }

        /** Back to the plain header: power, timer, no more button, normal send path. */
        public void resetButtons() {
            legacyMode = false;
            btnPower.setVisibility(View.VISIBLE);
            btnTimer.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.GONE);
        }

        public void setMoreVisible(boolean visible) {
            btnMore.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public View getMoreView() {
            return btnMore;
        }
    }

    protected String[] deviceUniIDs;
    protected View rootView;
    private FragmentTabHost tabHost;
    private ControlView controlView;
    // Type and lowest version of the screen's devices, given by onDeviceStateLoaded; the timer list
    // gets them.
    private int stateDeviceType;
    /**
     * 0xFF until onDeviceStateLoaded runs, so the timer list gets 0xFF when opened before then.
     */
    private int stateMinDeviceVersion = 0xFF;
    private final HashMap<Integer, PermissionCallback> permissionCallbacks = new HashMap<Integer, PermissionCallback>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_control);
        rootView = findViewById(R.id.activity_tab_control_layoutRoot);

        ArrayList<String> ids = getIntent().getStringArrayListExtra("DeviceUniIDs");
        // No "DeviceUniIDs" extra gives an empty array.
        deviceUniIDs = ids == null ? new String[0] : ids.toArray(new String[ids.size()]);
        stateDeviceType = getIntent().getIntExtra("DeviceType", 0);

        controlView = new ControlView();
        controlView.setTitle(getIntent().getStringExtra("Title"));

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // Must be set up before setupTabs adds the tabs.
        tabHost.setup(this, getSupportFragmentManager(), R.id.activity_tab_control_realtabcontent);
        // Runs after the header is built, so subclasses can use getControlView here.
        setupTabs(savedInstanceState);
    }

    /** Adds the screen's tabs with addTab. */
    protected abstract void setupTabs(Bundle savedInstanceState);

    protected void addTab(String title, String tag, int iconResId, Class<?> clazz, Bundle args) {
        TextView indicator = new TextView(this);
        indicator.setText(title);
        indicator.setGravity(Gravity.CENTER);
        // Puts the icon above the text.
        indicator.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator), clazz, args);
    }

    public String getCurrentTabTag() {
        return tabHost.getCurrentTabTag();
    }

    public ControlView getControlView() {
        return controlView;
    }

    public String[] getDeviceUniIDs() {
        return deviceUniIDs;
    }

    /** Records the page shown, for the log. */
    protected void trackView(String name) {
        AppLog.log("trackView " + name);
    }

    /** Called once the devices' state is read: keeps the devices, type and lowest version. */
    protected void onDeviceStateLoaded(String[] uniIDs, int deviceType, int minDeviceVersion) {
        // Replaces the devices taken from the intent.
        deviceUniIDs = uniIDs;
        stateDeviceType = deviceType;
        stateMinDeviceVersion = minDeviceVersion;
    }

    /** A sound bulb's state: the header shows its power and the ring button. */
    protected void setStateInfo(RGBWDeviceStateInfo info) {
        controlView.setShowPower(info.isPowerOn());
        // The ring button is shown only once a sound bulb's state has been set.
        controlView.btnRing.setVisibility(View.VISIBLE);
    }

    protected void setSoundPlaying(boolean playing) {
        controlView.btnRing.setSelected(playing);
    }

    /**
     * Opens the timer list for the screen's devices: the RFStar list for timer clients, else the
     * plain list with the lowest version (and the wiring, when the screen was given one).
     */
    protected void openTimerList() {
        Intent intent;
        if (hasTimerClient()) {
            intent = new Intent(getActivityContext(), TimerListActivityRFStar.class);
        } else {
            intent = new Intent(getActivityContext(), TimerListActivity.class);
            intent.putExtra("MinDeviceVersion", stateMinDeviceVersion);
            if (getIntent().getSerializableExtra("WiringStruct") != null) {
                intent.putExtra("WiringStruct", getIntent().getSerializableExtra("WiringStruct"));
            }
        }
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
        intent.putExtra("DeviceType", stateDeviceType);
        getActivityContext().startActivity(intent);
    }

    /**
     * Whether the first device's client is exactly a BLEPeripheralClientTimer (a subclass is not);
     * a device without a client is not. The timer button picks the RFStar list by this.
     */
    protected boolean hasTimerClient() {
        BLEPeripheralClient client = CommManager.getInstance().getClient(deviceUniIDs[0]);
        return client != null && client.getClass() == BLEPeripheralClientTimer.class;
    }

    /** The more button; the plain header only offers the timers there. */
    protected void showMenu() {
        openTimerList();
    }

    /** The ring button: asks before the bulb rings. The plain screen rings without asking. */
    protected void showRingConfirm() {
        // Goes to all the screen's devices; the ring button shows as playing without waiting for a
        // reply.
        CommManager.getInstance().send(deviceUniIDs, new byte[]{(byte) 0x75, 3, (byte) 0x57});
        setSoundPlaying(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys taken by handleKeyDown do not reach the activity's own handling.
        return handleKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Back leaves the screen; on the record tab it is left to the record menu the screens show.
     * Other keys go on to the activity.
     */
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // On the record tab, back is consumed here and the screen stays open.
        if (!"TAB_RGB_RECORD".equals(getCurrentTabTag())) {
            finish();
        }
        return true;
    }

    public boolean hasPermission(String permission) {
        // checkSelfPermission needs API level 23 or above.
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, String rationale, int requestCode, PermissionCallback callback) {
        // The rationale toast shows only when the system reports an earlier refusal.
        if (shouldShowRequestPermissionRationale(permission)) {
            Toast.makeText(this, rationale, Toast.LENGTH_LONG).show();
        }
        // Stored before the request so the result can find it. A second request with the same code
        // replaces the callback waiting under it.
        permissionCallbacks.put(requestCode, callback);
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Removed so each callback runs once. An empty result, as when the request is cut short,
        // counts as denied.
        PermissionCallback callback = permissionCallbacks.remove(requestCode);
        if (callback != null) {
            callback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    // Power on/off to all the screen's devices, as the device list does for a group.
    private void sendPower(final boolean turnOn, final boolean legacy) {
        // The sends run off the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CommManager mgr = CommManager.getInstance();
                // Legacy devices get one command for them all, without attaching.
                if (legacy) {
                    mgr.sendLegacyCommand(deviceUniIDs, CommandBuilder.buildPowerCommand(turnOn));
                    return null;
                }
                // All devices are attached before any single command is sent.
                mgr.attachAll(new ArrayList<String>(Arrays.asList(deviceUniIDs)));
                for (String uniID : deviceUniIDs) {
                    BLEPeripheralClient client = mgr.getClient(uniID);
                    // timer clients from version 3 on get their own power command
                    if (client != null && client.getClass() == BLEPeripheralClientTimer.class &&
                            mgr.getDeviceInfo(uniID).getVersion() >= 3) {
                        BleCommands.setTimerPower((BLEPeripheralClientTimer) client, turnOn);
                    } else {
                        // Any other device, or one without a client, gets the plain power command.
                        mgr.send(uniID, CommandBuilder.buildPowerCommand(turnOn));
                    }
                }
                return null;
            }
        }.execute();
    }
}
