/*
 * Shows a single brightness tab for one or more LED devices and loads the first device's current
 * state into it. setupTabs takes the device IDs and type from the launching intent, finds the
 * lowest version among the devices, switches the control view to legacy mode for old versions, and
 * adds a warm or cool-white tab with those values in its arguments. onCreate then reads the first
 * device's state over Bluetooth on a background task. On success it pushes the power state and
 * warm-white level into the UI. The timer button opens one of two timer list screens.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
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
import java.util.Arrays;

/**
 * RGBW 的控制界面
 */
public class TabBrightnessActivity extends LEDControlTabFragmentActivityBase {

    TabBrightnessActivity thisActivity = this;
    int deviceType = 2;
    /**
     * Starts at 255 so that any real device version replaces it; with no device IDs it stays 255.
     * Example: versions 4 and 2 give 2.
     */
    int minDeviceVersion = 255;

    private boolean isFirst = true;

    @Override
    protected void setupTabs(Bundle savedInstanceState) {

        ArrayList<String> deviceIDs = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceType = getIntent().getIntExtra("DeviceType",2);

        //取得所有设备中的最小版本号
        CommManager comm = CommManager.getInstance();
        for(String uniID : deviceIDs){
            LedDeviceInfo dInfo = comm.getDeviceInfo(uniID);
            if(dInfo.getVersion()<minDeviceVersion){
                minDeviceVersion = dInfo.getVersion();
            }
        }

        // Legacy mode applies below version 3, except for device type 65.
        if(minDeviceVersion<3 && deviceType!= 65){
            getControlView().useLegacyMode();
        }

        Bundle mBundle = new Bundle();
        mBundle.putStringArrayList("DeviceUniIDs",deviceIDs);
        mBundle.putInt("DeviceType",deviceType);
        mBundle.putInt("MinDeviceVersion",minDeviceVersion);
        mBundle.putBoolean("isFirst", isFirst);

        int iconResId = R.drawable.sel_img_tab_cct;

        // Type 65 gets the warm-white tab and every other type the cool-white tab, both under the
        // tag "TAB_Brightness" that updateState looks up.
        if(deviceType==65){
            addTab(getString(R.string.TAB_Brightness), "TAB_Brightness", iconResId, WarmTab.class, mBundle);
        }else{
            addTab(getString(R.string.TAB_Brightness), "TAB_Brightness", iconResId, CoolWhiteTab.class, mBundle);
        }

    }


    @Override
    protected void openTimerList() {
        // Timer clients of type BLEPeripheralClientTimer use the RFStar timer screen, which is not
        // given MinDeviceVersion. A device without a client takes the plain list.
        if(hasTimerClient()){
            Intent intent = new Intent(getActivityContext(),TimerListActivityRFStar.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
            intent.putExtra("DeviceType", deviceType);
            getActivityContext().startActivity(intent);
        }else{
            Intent intent = new Intent(getActivityContext(),TimerListActivity.class);
            intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
            intent.putExtra("DeviceType", deviceType);
            intent.putExtra("MinDeviceVersion", minDeviceVersion);
            getActivityContext().startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a CommManager instance no device state is loaded.
        if(CommManager.getInstance()!=null) loadCurrentDevice();

        trackView("TabBrightnessActivity");//视图跟踪
    }

    //加载红绿蓝灯组的状态
    private void loadState(final String deviceUniID){

        showLoading(getString(R.string.txt_Loading));

        AsyncTask<String,Integer,CommResult<RGBWDeviceStateInfo>> task = new AsyncTask<String, Integer, CommResult<RGBWDeviceStateInfo>>(){

            @Override
            protected CommResult<RGBWDeviceStateInfo> doInBackground(String... params) {
                try{
                    // Waits half a second before the read; an interrupt is ignored and the read
                    // still happens.
                    Thread.sleep(500);
                }catch (InterruptedException ex){

                }
                BLEPeripheralClient client = CommManager.getInstance().getClient(params[0]);
                CommResult<RGBWDeviceStateInfo> result;
                if(client != null) {
                    // 蓝牙方式读取状态
                    result = BleCommands.getRGBWStateInfo(client, 1000);
                } else {
                    // With no client for this ID an empty CommResult is returned instead of
                    // reading over Bluetooth.
                    result = new CommResult<>();
                }
                return result;
            }

            @Override
            protected void onPostExecute(CommResult<RGBWDeviceStateInfo> result) {
                thisActivity.hideLoading();
                // Only code 200 updates the power display and the tab and notifies the base class
                // through onDeviceStateLoaded; any other code just hides the loading indicator.
                if(result.getCode()==200){
                    getControlView().setShowPower(result.getData().isPowerOn());
                    updateState(result.getData());
                    onDeviceStateLoaded(deviceUniIDs,deviceType,minDeviceVersion);
                }
                super.onPostExecute(result);
            }
        };

        task.execute(deviceUniID);
    }

    //更新状态
    private void updateState(RGBWDeviceStateInfo stateInfo){
        // The lookup returns null before the tab fragment is attached, and then no level is set.
        WarmTab brightnessTab = (WarmTab) getSupportFragmentManager().findFragmentByTag("TAB_Brightness");
        if (brightnessTab != null) {
            brightnessTab.setLevel(stateInfo.getWarmWhite());
        }
    }

    //加载灯状态
    private void loadCurrentDevice() {
        // Only the first device's state is read; with several devices the UI reflects that one.
        loadState(deviceUniIDs[0]);
    }
}
