package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.Westwingx.LEDBluetoothFlux.R;

import smb.android.controls.SMBFragmentActivity;

/**
 * Test screen that sets up a FragmentTabHost with a single placeholder tab and then moves the tab
 * bar into a horizontal scroll view whose tabs are sized from the screen width. onCreate runs
 * initTabHost before addColorTab because tabs can only be added after setup. adjustTabWidths runs
 * last because it sizes the tabs that already exist.
 */
public class TestTabActivity extends SMBFragmentActivity {
    private FragmentTabHost tabHost;
    private LayoutInflater inflater;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testtab);
        inflater = LayoutInflater.from(this.getActivityContext());
        initTabHost();
        addColorTab();
        adjustTabWidths();
    }
    // wraps the tab bar in a horizontal scroll view and shows at most 5 tabs per screen width
    private void adjustTabWidths(){
        TabWidget tabWidget = (TabWidget)findViewById(android.R.id.tabs);
        // The layout must place the tab widget inside a LinearLayout for this cast to hold.
        LinearLayout tabsContainer = (LinearLayout) tabWidget.getParent();
        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scroll view takes the tab bar's place at index 0, and the widget must leave its old
        // parent before it can be added to the scroll view.
        tabsContainer.addView(scrollView, 0);
        tabsContainer.removeView(tabWidget);
        scrollView.addView(tabWidget);
        scrollView.setHorizontalScrollBarEnabled(false);
        int tabLength = tabHost.getTabWidget().getChildCount();
        // Example: on a 1080-pixel-wide screen, eight tabs are each 216 pixels wide with three
        // scrolled off-screen; the single tab here takes the full 1080.
        int showcount = tabLength <= 5 ? tabLength : 5;
        // showcount is nonzero only because a tab was added first; with no tabs this division
        // would throw.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        width = width / showcount;


        for (int i = 0; i < tabLength; i++) {
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = width;
        }
    }
    private void initTabHost() {
        tabHost = (FragmentTabHost)this.findViewById(android.R.id.tabhost);
        // Fragments for the tabs are placed in the realtabcontent container.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
    }
    private void addColorTab() {
        Bundle args = new Bundle();
        args.putString("key", "COLOR");
        // The tab shows a plain Fragment, with its tag and indicator both set to COLOR and the
        // same value passed under key.
        tabHost.addTab(tabHost.newTabSpec("COLOR").setIndicator("COLOR"), android.support.v4.app.Fragment.class, args);
    }

}
