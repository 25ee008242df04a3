/*
 * Builds a tabbed LED control screen for a group of devices and loads the first device's state
 * into it. setupTabs reads the device IDs and type from the intent and finds the lowest firmware
 * version among them. Below version 3 it switches the control view to legacy mode, then passes all
 * three values to the tabs in one bundle through the overridable addTabs. onCreate starts
 * loadState, and a successful background read feeds the header, updateState and
 * onDeviceStateLoaded.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.AsyncTask;
import android.os.Bundle;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommResult;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.blebulb.core.BLEPeripheralClient;

import java.util.ArrayList;

/**
 * The RGBW screen: colour wheel, warm white, functions, customs and scene tabs.
 */
public class TabRGBWActivity extends LEDControlTabFragmentActivityBase {

    /**
     * Type 20 is what the screen uses when the intent has no "DeviceType" extra.
     */
    int deviceType = 20;
    /**
     * Starts at 255 so the first device's version replaces it; with an empty ID list it stays 255
     * and legacy mode is not used.
     */
    int minDeviceVersion = 255;

    @Override
    protected void setupTabs(Bundle savedInstanceState) {
        ArrayList<String> deviceIDs = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceType = getIntent().getIntExtra("DeviceType", 20);

        CommManager comm = CommManager.getInstance();
        for (String uniID : deviceIDs) {
            LedDeviceInfo dInfo = comm.getDeviceInfo(uniID);
            // Keeps the smallest version: for devices at 4, 2 and 5 it ends at 2, which turns on
            // legacy mode below.
            if (dInfo.getVersion() < minDeviceVersion) {
                minDeviceVersion = dInfo.getVersion();
            }
        }
        // The lowest version decides for the whole group, so a single old device puts every device
        // on the legacy control view.
        if (minDeviceVersion < 3) {
            getControlView().useLegacyMode();
        }

        // Every tab receives this same bundle, so all tabs work on the same group, type and lowest
        // version.
        Bundle mBundle = new Bundle();
        mBundle.putStringArrayList("DeviceUniIDs", deviceIDs);
        mBundle.putInt("DeviceType", deviceType);
        mBundle.putInt("MinDeviceVersion", minDeviceVersion);

        addTabs(mBundle);
    }

    /** The screen's tabs; the RGB and CCT-bulb screens give their own. */
    protected void addTabs(Bundle mBundle) {
        addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS", R.drawable.sel_img_tab_color, RGBWheelFragment.class, mBundle);
        addTab(getString(R.string.TAB_RGB_WARM), "TAB_RGB_WARM", R.drawable.sel_img_tab_warm, WarmTab.class, mBundle);
        addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, RgbFunctionsTab.class, mBundle);
        addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS", R.drawable.sel_img_tab_custom, CustomsFragment.class, mBundle);
        addTab(getString(R.string.TAB_RGB_Scene), "TAB_RGB_SCENE", R.drawable.sel_img_tab_scene, SceneFragment.class, mBundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackView(getClass().getSimpleName());
        // Only the first entry of deviceUniIDs is read, and nothing is loaded when CommManager has
        // no instance.
        if (CommManager.getInstance() != null) loadState(deviceUniIDs[0]);
    }

    // The first device's state stands for the whole group; it sets the header's power.
    private void loadState(String deviceUniID) {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, CommResult<RGBWDeviceStateInfo>>() {
            @Override
            protected CommResult<RGBWDeviceStateInfo> doInBackground(String... params) {
                try {
                    // Half-second wait before the read; an interrupt only cuts the wait short and
                    // the read still happens.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
                // With no client for the ID, a bare CommResult is returned without reading;
                // otherwise the state read gets the client and 1000.
                BLEPeripheralClient client = CommManager.getInstance().getClient(params[0]);
                if (client != null) {
                    return BleCommands.getRGBWStateInfo(client, 1000);
                }
                return new CommResult<>();
            }

            @Override
            protected void onPostExecute(CommResult<RGBWDeviceStateInfo> result) {
                hideLoading();
                // Only code 200 sets the header power, the tabs and onDeviceStateLoaded; on any
                // other result the loading indicator just closes.
                if (result.getCode() == 200) {
                    getControlView().setShowPower(result.getData().isPowerOn());
                    updateState(result.getData());
                    onDeviceStateLoaded(deviceUniIDs, deviceType, minDeviceVersion);
                }
            }
        }.execute(deviceUniID);
    }

    private void updateState(RGBWDeviceStateInfo stateInfo) {
        // Tabs are found by the tags set in addTabs; the CCT-bulb screen has neither tag, so both
        // lookups give null there and are skipped.
        RGBWheelFragment colorTab = (RGBWheelFragment) getSupportFragmentManager().findFragmentByTag("TAB_RGB_COLORS");
        if (colorTab != null) {
            colorTab.updateFromState(stateInfo);
        }
        RgbFunctionsTab functionsTab = (RgbFunctionsTab) getSupportFragmentManager().findFragmentByTag("TAB_RGB_FUNCTIONS");
        if (functionsTab != null) {
            functionsTab.updateState(stateInfo);
        }
    }
}
