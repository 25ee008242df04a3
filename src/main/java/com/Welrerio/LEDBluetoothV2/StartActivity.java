/*
 * Runs the launch sequence that lets the user reach the device list only after permissions,
 * location services and Bluetooth have been checked. onCreate saves optional custom-mode values
 * from a launch URI. It then requests storage permission, then coarse location permission, then
 * checks that a location provider is on, and finally checks Bluetooth LE support and that the
 * adapter is enabled. Each step passes to the next either directly or through
 * onRequestPermissionsResult or onActivityResult, keyed by request codes 16, 15, 12 and 2. Once
 * Bluetooth is ready the shared CommManager is started, and after a splash delay
 * DeviceListActivity opens with the custom-mode values and this activity finishes.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;

import smb.android.controls.SMBActivityBase;

@TargetApi(Build.VERSION_CODES.M)
public class StartActivity extends SMBActivityBase {

    /**
     * Lets the anonymous listeners and runnables below call finish and isFinishing on this
     * activity.
     */
    StartActivity thisActivity = this;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Milliseconds before the device list opens; it stays 0 until onCreate sets it to 2000, the
     * splash duration.
     */
    private int splashDelay = 0;


    /**
     * 自定义参数（从url跳转过来）
     */
    private String customModeData;
    /**
     * Both stay null unless the launch URI has act=custom; they are forwarded unchanged as extras
     * to DeviceListActivity.
     */
    private String customModeName;
    /**
     * 检测蓝牙支持
     */
    private void checkBluetooth() {
        // Both failure branches show a dialog whose confirm callback finishes the activity, so
        // without a BLE adapter the device list is never reached.
        if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            showAlertDialog("Bluetooth4.0 is not supported", "Your system does not support Bluetooth 4.0 features, Please use other Bluetooth 4.0 phones.", new ConfirmListener() {
                @Override
                public void onConfirm(boolean confirm) {
                    thisActivity.finish();
                }
            });
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                // A disabled adapter brings up the system enable prompt; onActivityResult with
                // code 2 then checks the adapter state itself, not the result code.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 2);// RequestCode=2:开启
                } else {
                    startBluetoothService();
                }
            } else {
                showAlertDialog("Bluetooth4.0 not supported.", "Can find Bluetooth 4.0 Adapter,Please use other Bluetooth 4.0 phones.", new ConfirmListener() {
                    @Override
                    public void onConfirm(boolean confirm) {
                        thisActivity.finish();
                    }
                });
            }
        }
    }


    /**
     * Initialises the shared CommManager with the adapter and this activity's context, starts it,
     * and schedules the jump to the device list after splashDelay.
     */
    private void startBluetoothService() {
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        CommManager.init(bluetoothAdapter, getActivityContext());
        CommManager.getInstance().start();

        Handler handler = new Handler();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // If the activity has started finishing during the delay, the device list is not
                // opened.
                if(thisActivity.isFinishing()) return;
                openDeviceList();
            }
        };
        //延时开机画面
        handler.postDelayed(task,splashDelay);
    }

    private void openDeviceList(){
        if(thisActivity.isFinishing()) return;
        Intent intent = new Intent(this, DeviceListActivity.class);
        // The action string marks the intent as coming from this screen; the extras are null when
        // no custom mode was given.
        intent.setAction("FromStartActivity");
        intent.putExtra("CustomModeData", customModeData);
        intent.putExtra("CustomModeName", customModeName);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack, so Back from the device list
        // does not return here.
        finish();
    }


    private void setupViews() {
    }

    private void checkLocationAndProceed(){
        if(isLocationEnabled()){
            checkBluetooth();
        }else{
            // Declining still proceeds to the Bluetooth check; accepting waits for the settings
            // screen, and request code 12 then goes on to the Bluetooth check.
            showConfirmDialog("",getString(R.string.open_location), new ConfirmListener() {
                @Override
                public void onConfirm(boolean confirm) {
                    if(confirm){
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent,12);
                    }else{
                        checkBluetooth();
                    }
                }
            });
        }
    }

    /**
     * Returns false only on Android 6.0 and later when both the network and GPS providers are off;
     * on earlier versions it always returns true, so the location prompt never appears there.
     */
    private boolean isLocationEnabled(){
        // Android 6.0及以上：网络定位或GPS任一开启即可
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    return false;
                }
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission(){
        // Below Android 6.0 permissions are granted at install, so the runtime request is skipped
        // and the chain moves straight to location.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(permissionCheck!= PackageManager.PERMISSION_GRANTED){
                // The answer arrives in onRequestPermissionsResult with code 16, and the chain
                // continues from there.
                requestPermissions(permissions,16);
            }else{
                requestLocationPermission();
            }
        }else{
            requestLocationPermission();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermission(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if(permissionCheck!= PackageManager.PERMISSION_GRANTED){
                // Answered in onRequestPermissionsResult with code 15.
                requestPermissions(permissions,15);
            }else{
                checkLocationAndProceed();
            }
        }else{
            checkLocationAndProceed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        String title=null;
        String message = null;
        ConfirmListener listener;

        // An empty grantResults array, as when the request is interrupted, counts as a denial just
        // like an explicit refusal.
        if(requestCode==15){
            if(grantResults.length <=0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                title = thisActivity.getString(R.string.permission_apply);
                message = thisActivity.getString(R.string.permission_location);
                listener = new ConfirmListener() {
                    @Override
                    public void onConfirm(boolean confirm) {
                        // Confirming opens this app's system settings page and finishes, so the
                        // flow restarts only on a later launch; declining skips the
                        // location-services check and goes straight to Bluetooth.
                        if(confirm){
                            Uri packageUri = Uri.parse("package:" + App.getInstance().packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                            startActivity(intent);
                            finish();
                        }else{
                            checkBluetooth();
                        }
                    }
                };
                showConfirmDialog(title,message,listener);
            }else{
                checkLocationAndProceed();
            }
        }else if(requestCode == 16){
            if(grantResults.length <=0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                title = thisActivity.getString(R.string.permission_apply);
                message = thisActivity.getString(R.string.permission_store);
                listener = new ConfirmListener() {
                    @Override
                    public void onConfirm(boolean confirm) {
                        // Declining storage still continues to the location permission request, so
                        // storage permission is not required to proceed.
                        if(confirm){
                            Uri packageUri = Uri.parse("package:" + App.getInstance().packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                            startActivity(intent);
                            finish();
                        }else{
                            requestLocationPermission();
                        }
                    }
                };
                showConfirmDialog(title,message,listener);
            }else{
                requestLocationPermission();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.log("StartActivity onActivityResult requestCode=" + requestCode);
        // The adapter state decides the outcome. Example: the user enables Bluetooth, so code 2
        // leads to checkLocationAndProceed, then checkBluetooth, then startBluetoothService; if
        // Bluetooth is still off, the activity finishes.
        if(requestCode == 2){
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if(adapter.isEnabled()){
                checkLocationAndProceed();
            }else{
                finish();
            }
            return;
        }else if(requestCode == 12){
            checkBluetooth();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        splashDelay = 2000;

        setContentView(R.layout.activity_start_flux);

        AppLog.log("StartActivity onCreate");

        //读取参数
        Uri uri = getIntent().getData();
        // A launch URI whose query has act=custom fills the custom-mode fields from its data and
        // name parameters; any other act value, or no act at all, leaves them null.
        if(uri!=null){
            String action =uri.getQueryParameter("act");
            if(action!=null){
                if(action.equals("custom")){
                    customModeData = uri.getQueryParameter("data");
                    customModeName = uri.getQueryParameter("name");
                }
            }
        }

        setupViews();

        // Starts the permission chain; everything after this point is driven by callbacks.
        requestStoragePermission();
    }

    @Override
    protected void onDestroy() {
        AppLog.log("StartActivity onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back ends the whole process instead of only finishing the activity, which also drops
            // any pending splash task.
            System.exit(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
