package com.Welrerio.LEDBluetoothV2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * The help screen: how to use the device list, with a back button.
 */
public class HelpActivity extends Activity {
    /**
     * Only the back button is wired; it closes the screen and sets no result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.activity_help_btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
