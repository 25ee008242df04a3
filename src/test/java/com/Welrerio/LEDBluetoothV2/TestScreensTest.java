/*
 * Tests two plain screens. statusFor fakes the Wi-Fi connection through the WifiManager shadow,
 * builds TestActivity and joins its SSID, IP and status texts with single spaces, so each
 * connection case is one string comparison. The tab test checks that TestTabActivity opens with
 * one tab and a fragment tagged COLOR.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import java.net.InetAddress;

import com.Westwingx.LEDBluetoothFlux.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi check screen and the tab test screen. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

    /**
     * ip holds four octets 0 to 255; each is cast to byte, so 192 becomes -64, which InetAddress
     * still reads as 192, giving 192.168.0.1.
     */
    private String statusFor(String ssid, String bssid, int[] ip, int networkId) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) ip[0], (byte) ip[1], (byte) ip[2], (byte) ip[3]}));
        shadowOf(info).setNetworkId(networkId);
        // The info is in place before the activity is built, because the screen reads it while
        // being set up.
        shadowOf(wifi).setConnectionInfo(info);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The three label texts are joined with spaces; a label that prints no value leaves the
        // space next to the following label, as in "SSID: IP: Status:...".
        return ((TextView) activity.findViewById(R.id.activity_test_tvSSID)).getText() + " "
                + ((TextView) activity.findViewById(R.id.activity_test_tvIP)).getText() + " "
                + ((TextView) activity.findViewById(R.id.activity_test_tvConnectionInfo)).getText();
    }

    @Test
    public void wifiCheckShowsEachStatusWithItsValues() throws Exception {
        // Network id -1 is shown as connected to nothing, with empty SSID and IP even though both
        // were set.
        assertEquals("SSID: IP: Status:the user is connected to nothing",
                statusFor("Home", "11:22:33:44:55:66", new int[]{192, 168, 0, 1}, -1));
        assertEquals("SSID:Home IP:192.168.0.1 Status:the user is connected to a Wi-Fi connection that is not the Illuminate controller box.",
                statusFor("Home", "11:22:33:44:55:66", new int[]{192, 168, 0, 1}, 3));
        // Same network id 3 as the case before; only SSID, BSSID and IP differ, and with these
        // values the status names the control box.
        assertEquals("SSID:Philips-Box IP:10.10.123.7 Status:the user is connected to a Illuminate control box",
                statusFor("Philips-Box", "ac:cf:23:00:00:01", new int[]{10, 10, 123, 7}, 3));
    }

    @Test
    public void tabTestScreenOpensWithItsTab() {
        TestTabActivity activity = Robolectric.buildActivity(TestTabActivity.class).setup().get();
        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        // One child in the TabWidget relies on the RealTabHost and RealTabSpec shadows, which let
        // the real TabHost build and add the tab indicators.
        assertEquals(1, tabHost.getTabWidget().getChildCount());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("COLOR"));
    }
}
