/*
 * Classifies the phone's current Wi-Fi connection and shows the result: each time the activity
 * starts it reads the SSID, BSSID and IP through WifiHelper and writes them with a status line.
 * The status is "nothing" when Wi-Fi is down and "can not detect" when any value is missing or
 * empty. It reports a control box only when all three values begin with fixed prefixes, and any
 * other network otherwise.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.all.wifi.IpUtil;
import com.all.wifi.WifiHelper;

import smb.android.controls.SMBActivityBase;

/**
 * 判断app是否连接到控制盒：
 * 检查当前手机是否已经连接至wifi网络
 * 读取wifi的SSID，ip，路由器的mac地址
 */
public class TestActivity extends SMBActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);
    }

    @Override
    protected void onStart() {
        // Views are looked up on every start, so the text is refreshed whenever the activity
        // becomes visible again.
        TextView tvSSID = (TextView) getContentRootView().findViewById(R.id.activity_test_tvSSID);
        TextView tvbSSID = (TextView) getContentRootView().findViewById(R.id.activity_test_tvbSSID);
        TextView tvIP = (TextView) getContentRootView().findViewById(R.id.activity_test_tvIP);
        TextView tvStatus = (TextView) getContentRootView().findViewById(R.id.activity_test_tvConnectionInfo);

        WifiHelper wifiHelper = new WifiHelper(this);
        String ConnectionInfo;
        if (wifiHelper.isWifiConnected() && wifiHelper != null) {
            String DetectSSID = wifiHelper.getSSID();
            // The BSSID is upper-cased so the prefix test below compares upper-case hex digits.
            String DetectbSSID = wifiHelper.getBSSID().toUpperCase();
            // IpUtil turns the integer address from WifiHelper into a dotted string for display
            // and for the prefix test.
            String DetectIP = IpUtil.intToIp(wifiHelper.getIpAddress());

            if (DetectSSID == null || DetectSSID.isEmpty() ||
                    DetectbSSID == null || DetectbSSID.isEmpty() ||
                    DetectIP == null || DetectIP.isEmpty()) {

                tvSSID.setText("SSID:" + DetectSSID);
                tvbSSID.setText("BSSID:" + DetectbSSID);
                tvIP.setText("IP:" + DetectIP);
                ConnectionInfo = "Status:Can not detect if the user is connected to a control box";
            } else if (DetectSSID.startsWith("Philips") && DetectbSSID.startsWith("AC:CF:23:") && DetectIP.startsWith("10.10.123.")) {

                tvSSID.setText("SSID:" + DetectSSID);
                tvbSSID.setText("BSSID:" + DetectbSSID);
                tvIP.setText("IP:" + DetectIP);
                ConnectionInfo = "Status:the user is connected to a Illuminate control box";
            } else {

                tvSSID.setText("SSID:" + DetectSSID);
                tvbSSID.setText("BSSID:" + DetectbSSID);
                tvIP.setText("IP:" + DetectIP);
                ConnectionInfo = "Status:the user is connected to a Wi-Fi connection that is not the Illuminate controller box.";
            }
        } else {
            tvSSID.setText("SSID:");
            tvbSSID.setText("BSSID:");
            tvIP.setText("IP:");
            ConnectionInfo = "Status:the user is connected to nothing";
        }
        tvStatus.setText(ConnectionInfo);
        super.onStart();
    }


}
