/*
 * Controls CCT devices through three tabs, colour temperature, warm white and cool white, and
 * fills them from the first device's current state. setupTabs reads device IDs and type from the
 * intent, finds the lowest device version to decide on legacy mode, and gives all three tabs one
 * shared argument bundle. onCreate reads the state over Bluetooth on a background task and, when
 * the read succeeds, sets the power display and each tab's level. The timer button always opens
 * the RFStar timer list.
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

public class TabCCT_ALLActivity extends LEDControlTabFragmentActivityBase {

    TabCCT_ALLActivity thisActivity = this;
    int deviceType = 2;
    /**
     * 255 is the start value so the lowest device version wins; with no IDs it stays 255 and
     * legacy mode stays off. Example: versions 3 and 2 give 2, which is below 3, so legacy mode is
     * used.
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

        // Here every device type below version 3 uses legacy mode.
        if(minDeviceVersion<3){
            getControlView().useLegacyMode();
        }

        // This bundle carries no MinDeviceVersion.
        Bundle mBundle = new Bundle();
        mBundle.putStringArrayList("DeviceUniIDs",deviceIDs);
        mBundle.putInt("DeviceType",deviceType);
        mBundle.putBoolean("isFirst", isFirst);

        addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT", R.drawable.sel_img_tab_cct, CctTab.class, mBundle);
        addTab(getString(R.string.TAB_RGB_WARM), "TAB_RGB_WARM", R.drawable.sel_img_tab_warm, WarmTab.class, mBundle);
        addTab(getString(R.string.TAB_CCT_COOL), "TAB_CCT_COOL", R.drawable.sel_img_tab_cw, CoolWhiteTab.class, mBundle);
    }


    @Override
    protected void openTimerList() {
        // Every device goes to the RFStar timer list here, which is not given MinDeviceVersion.
        Intent intent = new Intent(getActivityContext(),TimerListActivityRFStar.class);
        intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(getDeviceUniIDs())));
        intent.putExtra("DeviceType", deviceType);
        getActivityContext().startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //视图跟踪
        trackView("TabCCT_ALLActivity");

        if(CommManager.getInstance()!=null) loadCurrentDevice();
    }

    //加载灯组的状态
    private void loadState(final String deviceUniID){

        showLoading(getString(R.string.txt_Loading));

        AsyncTask<String,Integer,CommResult<RGBWDeviceStateInfo>> task = new AsyncTask<String, Integer, CommResult<RGBWDeviceStateInfo>>(){

            @Override
            protected CommResult<RGBWDeviceStateInfo> doInBackground(String... params) {
                try{
                    // Half-second pause before reading; an interrupt is ignored.
                    Thread.sleep(500);
                }catch (InterruptedException ex){

                }
                BLEPeripheralClient client = CommManager.getInstance().getClient(params[0]);
                CommResult<RGBWDeviceStateInfo> result;
                if(client != null) {
                    // 蓝牙方式读取状态
                    result = BleCommands.getRGBWStateInfo(client, 1000);
                } else {
                    // With no client for the ID an empty result is returned and no read is
                    // attempted.
                    result = new CommResult<>();
                }
                return result;
            }

            @Override
            protected void onPostExecute(CommResult<RGBWDeviceStateInfo> result) {
                thisActivity.hideLoading();
                // Only code 200 sets the power display and levels; otherwise only the loading
                // indicator is hidden.
                if(result.getCode()==200){
                    getControlView().setShowPower(result.getData().isPowerOn());
                    updateState(result.getData());
                }
                super.onPostExecute(result);
            }
        };

        task.execute(deviceUniID);
    }

    //更新状态
    private void updateState(RGBWDeviceStateInfo stateInfo){
        // Each tab is looked up by the tag it was added under and skipped if not yet attached; the
        // CCT tab takes both warm and cool values, and the other two take one each.
        CctTab cctTab = (CctTab) getSupportFragmentManager().findFragmentByTag("TAB_CCT_CCT");
        if (cctTab != null) {
            cctTab.setLevels(stateInfo.getWarmWhite(), stateInfo.getCoolWhite());
        }
        WarmTab warmTab = (WarmTab) getSupportFragmentManager().findFragmentByTag("TAB_RGB_WARM");
        if (warmTab != null) {
            warmTab.setLevel(stateInfo.getWarmWhite());
        }
        WarmTab coolTab = (WarmTab) getSupportFragmentManager().findFragmentByTag("TAB_CCT_COOL");
        if (coolTab != null) {
            coolTab.setLevel(stateInfo.getCoolWhite());
        }
    }

    //加载灯状态
    private void loadCurrentDevice() {
        // Only the first device's state is read.
        loadState(deviceUniIDs[0]);
    }
}
