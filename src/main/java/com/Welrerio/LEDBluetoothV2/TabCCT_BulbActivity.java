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
 * The CCT bulb screen: CCT, warm and cool tabs.
 */
public class TabCCT_BulbActivity extends LEDControlTabFragmentActivityBase {

    TabCCT_BulbActivity thisActivity = this;
    int deviceType = 34;
    int minDeviceVersion = 255;

    @Override
    protected void setupTabs(Bundle savedInstanceState) {
        ArrayList<String> deviceIDs = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceType = getIntent().getIntExtra("DeviceType", 34);

        CommManager comm = CommManager.getInstance();
        for (String dm : deviceIDs) {
            LedDeviceInfo dInfo = comm.getDeviceInfo(dm);
            if (dInfo.getVersion() < minDeviceVersion) {
                minDeviceVersion = dInfo.getVersion();
            }
        }
        if (minDeviceVersion < 3) {
            getControlView().useLegacyMode();
        }

        Bundle mBundle = new Bundle();
        mBundle.putStringArrayList("DeviceUniIDs", deviceIDs);
        mBundle.putInt("DeviceType", deviceType);
        mBundle.putInt("MinDeviceVersion", minDeviceVersion);

        addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT", R.drawable.sel_img_tab_cct, CctTab.class, mBundle);
        addTab(getString(R.string.TAB_RGB_WARM), "TAB_RGB_WARM", R.drawable.sel_img_tab_warm, WarmTab.class, mBundle);
        addTab(getString(R.string.TAB_CCT_COOL), "TAB_CCT_COOL", R.drawable.sel_img_tab_cw, CoolWhiteTab.class, mBundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackView("TabCCT_BulbActivity");
        if (CommManager.getInstance() != null) loadState(deviceUniIDs[0]);
    }

    // The first device's state stands for the whole group; it sets the header's power.
    private void loadState(String deviceUniID) {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Integer, CommResult<RGBWDeviceStateInfo>>() {
            @Override
            protected CommResult<RGBWDeviceStateInfo> doInBackground(String... params) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
                BLEPeripheralClient client = CommManager.getInstance().getClient(params[0]);
                if (client != null) {
                    return BleCommands.getRGBWStateInfo(client, 1000);
                }
                return new CommResult<>();
            }

            @Override
            protected void onPostExecute(CommResult<RGBWDeviceStateInfo> result) {
                thisActivity.hideLoading();
                if (result.getCode() == 200) {
                    getControlView().setShowPower(result.getData().isPowerOn());
                    onDeviceStateLoaded(deviceUniIDs, deviceType, minDeviceVersion);
                }
            }
        }.execute(deviceUniID);
    }
}
