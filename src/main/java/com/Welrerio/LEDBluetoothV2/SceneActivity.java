/*
 * Lets the user give each device of a scene a colour or a brightness, and keeps these in
 * DeviceSceneStore. onCreate reads the scene id, name and device ids from the intent, shows the
 * scene's picture and adds one row per device, each starting from that device's stored setting.
 * Edits in a row go through putSetting into the settings map. Save writes each entry to the store;
 * Cancel and Back write nothing. All three leave through finishWithResult.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.Data.DeviceSceneSetting;
import com.Welrerio.LEDBluetoothV2.Data.DeviceSceneStore;
import com.Welrerio.LEDBluetoothV2.UserControl.ColorPickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import smb.android.controls.SMBFragmentActivity;

/**
 * Edits one scene: the colour (type 1) or brightness (type 2) each device takes in it. Always
 * answers with result 3 and the extras "isSave" (the settings were saved) and
 * "isBackgroundBitmapChange" (always false: this screen does not change the scene's picture).
 */
public class SceneActivity extends SMBFragmentActivity {
    /**
     * Keys both the store lookups and the picture's file name.
     */
    private String sceneUniId;
    private View rootLayout;
    private ImageView backgroundImage;
    /** The settings changed on this screen, by device id; only these are saved. */
    private HashMap<String, DeviceSceneSetting> settings = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);
        Intent intent = getIntent();
        sceneUniId = intent.getStringExtra("SceneUniId");
        // May be null, in which case no device rows are added.
        ArrayList<String> deviceUniIds = intent.getStringArrayListExtra("DeviceUniIDs");

        rootLayout = findViewById(R.id.activity_scene_root);
        backgroundImage = findViewById(R.id.activity_scene_background);
        ((TextView) findViewById(R.id.activity_scene_title)).setText(intent.getStringExtra("SceneName"));
        // Needs sceneUniId and backgroundImage, so it must come after both are set.
        showPicture();

        // Final so the Save listener can use this same store.
        final DeviceSceneStore store = new DeviceSceneStore(this);
        LinearLayout devicesLayout = findViewById(R.id.activity_scene_devices);
        if (deviceUniIds != null) {
            for (String deviceId : deviceUniIds) {
                // When find gives null, the row starts at white and full brightness.
                devicesLayout.addView(createDeviceRow(deviceId, store.find(sceneUniId, deviceId)));
            }
        }

        findViewById(R.id.activity_scene_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices the user did not touch are not written, so their stored settings stay as
                // they were.
                for (DeviceSceneSetting setting : settings.values()) {
                    store.save(setting);
                }
                finishWithResult(true);
            }
        });
        findViewById(R.id.activity_scene_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(false);
            }
        });
    }

    /** A row for one device: its id, a colour swatch that opens the colour picker, a brightness bar. */
    private View createDeviceRow(final String deviceId, DeviceSceneSetting stored) {
        View row = LayoutInflater.from(this).inflate(R.layout.activity_scene_item, null);
        ((TextView) row.findViewById(R.id.activity_scene_item_name)).setText(deviceId);
        final View colorView = row.findViewById(R.id.activity_scene_item_color);
        final SeekBar brightnessBar = row.findViewById(R.id.activity_scene_item_brightness);
        brightnessBar.setMax(100);
        // A one-element array so the anonymous listeners below can replace the colour that the
        // row's swatch and brightness bar share.
        final int[] color = {Color.WHITE};
        brightnessBar.setProgress(100);
        if (stored != null) {
            color[0] = stored.getColor();
            // Set before the listener is attached, and not by the user, so loading a stored value
            // does not count as a change.
            brightnessBar.setProgress(stored.getBrightness());
        }
        colorView.setBackgroundColor(color[0]);

        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog dialog = new ColorPickerDialog(SceneActivity.this, color[0]) {
                    @Override
                    public void onColorConfirmed(int red, int green, int blue) {
                        // Confirming takes the same path as a live change, so the last colour is
                        // recorded either way.
                        onColorChanged(red, green, blue);
                    }

                    @Override
                    public void onColorChanged(int red, int green, int blue) {
                        color[0] = Color.rgb(red, green, blue);
                        colorView.setBackgroundColor(color[0]);
                        putSetting(deviceId, 1, color[0], brightnessBar.getProgress());
                    }
                };
                dialog.show(rootLayout, Gravity.CENTER, 0, 0);
            }
        });
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user record a brightness setting; changes made in code are
                // ignored.
                if (fromUser) {
                    putSetting(deviceId, 2, color[0], progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return row;
    }

    /** The last control touched decides whether the device takes the colour or the brightness. */
    private void putSetting(String deviceId, int type, int color, int brightness) {
        // A new object replaces any earlier entry for the device. Picking a colour and then
        // dragging the bar stores type 2, with both that colour and the new brightness.
        DeviceSceneSetting setting = new DeviceSceneSetting();
        setting.setSceneId(sceneUniId);
        setting.setDeviceId(deviceId);
        setting.setType(type);
        setting.setColor(color);
        setting.setBrightness(brightness);
        settings.put(deviceId, setting);
    }

    private void showPicture() {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), sceneUniId + ".jpg");
        // decodeFile gives null when the file is missing or unreadable, and the image view then
        // shows nothing.
        backgroundImage.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
    }

    @Override
    public void onBackPressed() {
        // Back behaves as Cancel: nothing is saved, but a result is still set.
        finishWithResult(false);
    }

    private void finishWithResult(boolean isSave) {
        Intent result = new Intent();
        result.putExtra("isSave", isSave);
        result.putExtra("isBackgroundBitmapChange", false);
        // Set before finish so the caller receives it.
        setResult(3, result);
        finish();
    }
}
