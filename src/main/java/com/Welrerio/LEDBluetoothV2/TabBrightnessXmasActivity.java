/*
 * Hosts function, music and microphone-record tabs for the selected devices and loads the first
 * device's state into the function tab. setupTabs reads device IDs and type from the intent, finds
 * the lowest device version, and builds one argument bundle shared by all tabs. The function tab
 * appears only for types 225 and 226, each with its own fragment class. onCreate starts a
 * background Bluetooth read, and a successful result goes to that function tab and to
 * onDeviceStateLoaded. On the record tab a key press opens a menu that can close this screen or
 * send the app to the home screen.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommResult;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.UserControl.ListPopupMenu;
import com.blebulb.core.BLEPeripheralClient;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 圣诞内置功能控制界面和MIC界面
 */
public class TabBrightnessXmasActivity extends LEDControlTabFragmentActivityBase {

    TabBrightnessXmasActivity thisActivity = this;
    int deviceType = 3;
    /**
     * Starts at 255 so that the first real version replaces it; the loop keeps the smallest, so
     * versions 5, 3 and 4 give 3.
     */
    int minDeviceVersion = 255;

    private boolean isFirst = true;

    @Override
    protected void setupTabs(Bundle savedInstanceState) {

        ArrayList<String> deviceIDs = getIntent().getStringArrayListExtra("DeviceUniIDs");
        deviceType = getIntent().getIntExtra("DeviceType",3);

        //取得所有设备中的最小版本号
        CommManager comm = CommManager.getInstance();
        for(String uniID : deviceIDs){
            LedDeviceInfo dInfo = comm.getDeviceInfo(uniID);
            if(dInfo.getVersion()<minDeviceVersion){
                minDeviceVersion = dInfo.getVersion();
            }
        }

        // The minimum version reaches every tab through this bundle and later the plain timer
        // list.
        Bundle mBundle = new Bundle();
        mBundle.putStringArrayList("DeviceUniIDs",deviceIDs);
        mBundle.putInt("DeviceType",deviceType);
        mBundle.putInt("MinDeviceVersion", minDeviceVersion);
        mBundle.putBoolean("isFirst", isFirst);

        // For any other type only the music and record tabs are added, and updateState then has
        // nothing to update.
        if (deviceType == 225) {
            addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, RgbFunctionsTab.class, mBundle);
        }else if(deviceType==226) {
            addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, RgbFunctionsXmasTab.class, mBundle);
        }

        addTab(getString(R.string.TAB_RGB_MUSIC), "TAB_RGB_MUSIC", R.drawable.sel_img_tab_music, MusicFragment.class, mBundle);

        addTab(getString(R.string.TAB_RGB_MicRecord), "TAB_RGB_RECORD", R.drawable.sel_img_tab_record, RecordFragment.class, mBundle);
    }

    //加载灯状态
    private void loadState(final String deviceUniID){

        showLoading(getString(R.string.txt_Loading));

        AsyncTask<String,Integer,CommResult<GVXmasDeviceStateInfo>> task = new AsyncTask<String, Integer, CommResult<GVXmasDeviceStateInfo>>(){

            @Override
            protected CommResult<GVXmasDeviceStateInfo> doInBackground(String... params) {
                try{
                    // Half-second pause before the read; an interrupt is swallowed and the read
                    // goes ahead.
                    Thread.sleep(500);
                }catch (InterruptedException ex){

                }
                BLEPeripheralClient client = CommManager.getInstance().getClient(params[0]);
                CommResult<GVXmasDeviceStateInfo> result;
                // With no client, the empty CommResult is returned and no Bluetooth read takes
                // place.
                if(client != null) {
                    // 蓝牙方式读取状态
                    result = BleCommands.getGVXmasStateInfo(client, 1000);
                } else {
                    result = new CommResult<>();
                }
                return result;
            }

            @Override
            protected void onPostExecute(CommResult<GVXmasDeviceStateInfo> result) {
                thisActivity.hideLoading();
                // Only code 200 updates the power display, the function tab and
                // onDeviceStateLoaded; any other code just removes the loading indicator.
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
    private void updateState(GVXmasDeviceStateInfo stateInfo){
        // Both types share the tag "TAB_RGB_FUNCTIONS", so the type decides which fragment class
        // the lookup is cast to; a null result means the tab is not attached yet.
        if(deviceType==225) {
            RgbFunctionsTab fragment = (RgbFunctionsTab) getSupportFragmentManager().findFragmentByTag("TAB_RGB_FUNCTIONS");
            if(fragment!=null){
                fragment.updateState(stateInfo);
            }
        }else if(deviceType==226) {
            RgbFunctionsXmasTab fragment = (RgbFunctionsXmasTab) getSupportFragmentManager().findFragmentByTag("TAB_RGB_FUNCTIONS");
            if(fragment!=null){
                fragment.updateState(stateInfo);
            }
        }
    }

    //加载灯状态
    private void loadCurrentDevice() {
        // Only the first device in the selection is read.
        loadState(deviceUniIDs[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //视图跟踪
        trackView("TabBrightnessXmasActivity");

        if(CommManager.getInstance()!=null) loadCurrentDevice();
    }

    @Override
    protected void openTimerList() {
        // Devices with a timer client open the RFStar list without MinDeviceVersion; otherwise the
        // plain list also receives it.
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
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {

        // Any key that reaches this handler opens the menu while the record tab is current, and
        // the key is still passed to the base handler afterwards.
        if(getCurrentTabTag().equals("TAB_RGB_RECORD")){//录音页面时弹出菜单
            showPopupMenu();//弹出按钮选择列表
        }
        return super.handleKeyDown(keyCode, event);
    }

    /**
     * 弹出返回主菜单列表
     */
    private void showPopupMenu(){
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        // The items are added in order, so their ids 0 and 1 match the indexes checked in
        // onItemClick below.
        menuItems.add(new MenuItem(0,thisActivity.getString(R.string.MicRecord_goList),null));
        menuItems.add(new MenuItem(1,thisActivity.getString(R.string.MicRecord_goBackground),null));

        ListPopupMenu popupMenu = new ListPopupMenu(thisActivity) {
            @Override
            public void onItemClick(int index, MenuItem item) {
                if(index==0){//返回主界面
                    TabBrightnessXmasActivity.this.finish();
                }else if(index==1){//返回后台
                    // Starting the home screen moves the app to the background without finishing
                    // this activity, unlike item 0.
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    home.addCategory(Intent.CATEGORY_HOME);
                    TabBrightnessXmasActivity.this.startActivity(home);
                }
            }
        };
        popupMenu.setItems(menuItems);
        popupMenu.show(rootView);
    }
}
