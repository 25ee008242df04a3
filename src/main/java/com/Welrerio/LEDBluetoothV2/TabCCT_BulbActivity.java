/*
 * Supplies the CCT bulb screen's three tabs by overriding addTabs, which setupTabs in
 * TabRGBWActivity calls with one bundle holding the device IDs, type and lowest firmware version.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * The CCT bulb screen: CCT, warm and cool tabs.
 */
public class TabCCT_BulbActivity extends TabRGBWActivity {

    @Override
    protected void addTabs(Bundle mBundle) {
        addTab(getString(R.string.TAB_CCT_CCT), "TAB_CCT_CCT", R.drawable.sel_img_tab_cct, CctTab.class, mBundle);
        addTab(getString(R.string.TAB_RGB_WARM), "TAB_RGB_WARM", R.drawable.sel_img_tab_warm, WarmTab.class, mBundle);
        addTab(getString(R.string.TAB_CCT_COOL), "TAB_CCT_COOL", R.drawable.sel_img_tab_cw, CoolWhiteTab.class, mBundle);
    }
}
