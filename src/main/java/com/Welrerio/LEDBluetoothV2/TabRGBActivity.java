/*
 * Gives the RGB screen four tabs, with no warm-white tab, through addTabs; setupTabs in
 * TabRGBWActivity still builds the shared bundle and calls this method.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * The RGB screen: colour wheel, functions, customs and scene tabs.
 */
public class TabRGBActivity extends TabRGBWActivity {

    @Override
    protected void addTabs(Bundle mBundle) {
        // These tags matter: updateState finds the colour and functions tabs by "TAB_RGB_COLORS"
        // and "TAB_RGB_FUNCTIONS" to pass them the loaded state.
        addTab(getString(R.string.TAB_RGB_COLORS), "TAB_RGB_COLORS", R.drawable.sel_img_tab_color, RGBWheelFragment.class, mBundle);
        addTab(getString(R.string.TAB_RGB_FUNCTIONS), "TAB_RGB_FUNCTIONS", R.drawable.sel_img_tab_function, RgbFunctionsTab.class, mBundle);
        addTab(getString(R.string.TAB_RGB_CUSTOMS), "TAB_RGB_CUSTOMS", R.drawable.sel_img_tab_custom, CustomsFragment.class, mBundle);
        addTab(getString(R.string.TAB_RGB_Scene), "TAB_RGB_SCENE", R.drawable.sel_img_tab_scene, SceneFragment.class, mBundle);
    }
}
