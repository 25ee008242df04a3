/*
 * Screen for picking one RGB colour and a brightness for one or more lighting devices, then
 * sending it to them. selectedColor holds the colour and the 0–100 slider holds the brightness;
 * the wheel, the picker dialog, the five slots and updateFromState all write these two values, and
 * sendColor turns their combination into a command chosen by deviceType. The five slots store a
 * colour and a brightness each in AppPreferences under indices 1–5, where colour 0 means an empty
 * slot. A tap on a slot recalls it and a long press saves the current values into it. The callback
 * created in onCreateView lives until onDestroy.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommCallback;
import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ColorPickerDialog;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.Welrerio.LEDBluetoothV2.View.RoundedImageView;

import smb.android.util.BitmapUtils;
import smb.android.util.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class RGBWheelFragment extends Fragment {
   private FrameLayout rootLayout;

    /**
     * Picks the command format in sendColor; it stays 0, which sends nothing, when no arguments
     * were given.
     */
    int deviceType;
    String[] deviceUniIds;
    RGBWheelFragment self = this;
    private CommCallback commCallback;

    TextView tvCs1;
    TextView tvCs2;
    TextView tvCs3;
    TextView tvCs4;
    TextView tvCs5;

    RelativeLayout layoutCs1;
    RelativeLayout layoutCs2;
    RelativeLayout layoutCs3;
    RelativeLayout layoutCs4;
    RelativeLayout layoutCs5;

    RoundedImageView ivCs1;
    RoundedImageView ivCs2;
    RoundedImageView ivCs3;
    RoundedImageView ivCs4;
    RoundedImageView ivCs5;

    HSVColorWheel colorWheel;
    RGBView rgbView;
    BorderTextView colorPreview;
    SeekBar lightSeekBar;
    TextView lightValueText;


    /**
     * Colour that the slider brightness is applied to; applyColor and updateFromState store it at
     * full HSV value, so the slider alone sets how bright the output is.
     */
    int selectedColor = 0;

    private HashMap<Integer, Bitmap> bitmapCache;

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without a parent; the view is returned to the fragment manager, which attaches it.
    View view = LayoutInflater.from(getActivity())
            .inflate(R.layout.fragment_rgb_wheel, null);

    // Reads the "DeviceUniIDs" list and "DeviceType" int the fragment was created with; every send
    // goes to all of these ids.
    if (getArguments() != null) {
        ArrayList<String> lst = getArguments().getStringArrayList("DeviceUniIDs");
        deviceUniIds = new String[lst.size()];
        deviceUniIds = lst.toArray(deviceUniIds);
        deviceType = getArguments().getInt("DeviceType");
    }

    // Views must be bound before updateAllPreviews, which writes into the slot image and text
    // views.
    bindViews(view);

updateAllPreviews();

    // Stops any callback left from an earlier view so that two callbacks never run for one
    // fragment.
    if (commCallback != null) {
        commCallback.stop();
        commCallback = null;
    }
    // Whatever byte array the callback hands to onReceive is sent to all deviceUniIds through
    // CommManager; sendColor uses this path for device types 84 and 247.
    commCallback = new CommCallback() {
        @Override
        public void onReceive(byte[] data) {
            CommManager commManager = CommManager.getInstance();
            if (commManager != null) {
                commManager.send(deviceUniIds, data);
            }
        }
    };
    commCallback.start(100, 1);

    return view;
}

@Override
public void onDestroy() {
    // The callback is stopped before super.onDestroy() so nothing more is forwarded to the devices after
    // this call.
    if (commCallback != null) {
        commCallback.stop();
        commCallback = null;
    }
    super.onDestroy();
}

private void bindViews(View fragmentView) {
    rootLayout = (FrameLayout) fragmentView.findViewById(R.id.fragment_rgb_wheel_layoutRoot);

    tvCs1 = (TextView) fragmentView.findViewById(R.id.fragment_rgb_wheel_tvfish_cs1);
    tvCs2 = (TextView) fragmentView.findViewById(R.id.fragment_rgb_wheel_tvfish_cs2);
    tvCs3 = (TextView) fragmentView.findViewById(R.id.fragment_rgb_wheel_tvfish_cs3);
    tvCs4 = (TextView) fragmentView.findViewById(R.id.fragment_rgb_wheel_tvfish_cs4);
    tvCs5 = (TextView) fragmentView.findViewById(R.id.fragment_rgb_wheel_tvfish_cs5);

    layoutCs1 = (RelativeLayout) fragmentView.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs1);
    layoutCs2 = (RelativeLayout) fragmentView.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs2);
    layoutCs3 = (RelativeLayout) fragmentView.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs3);
    layoutCs4 = (RelativeLayout) fragmentView.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs4);
    layoutCs5 = (RelativeLayout) fragmentView.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs5);

    ivCs1 = (RoundedImageView) fragmentView.findViewById(R.id.fragment_rgb_wheel_ivfish_cs1);
    ivCs2 = (RoundedImageView) fragmentView.findViewById(R.id.fragment_rgb_wheel_ivfish_cs2);
    ivCs3 = (RoundedImageView) fragmentView.findViewById(R.id.fragment_rgb_wheel_ivfish_cs3);
    ivCs4 = (RoundedImageView) fragmentView.findViewById(R.id.fragment_rgb_wheel_ivfish_cs4);
    ivCs5 = (RoundedImageView) fragmentView.findViewById(R.id.fragment_rgb_wheel_ivfish_cs5);

    colorWheel = (HSVColorWheel) fragmentView.findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1);
    rgbView = (RGBView) fragmentView.findViewById(R.id.fragment_rgb_wheel_rGBView1);
    colorPreview = (BorderTextView) fragmentView.findViewById(R.id.fragment_rgb_wheel_tvColorPrivew);
    lightSeekBar = (SeekBar) fragmentView.findViewById(R.id.fragment_rgb_wheel_seekBarLight);
    lightValueText = (TextView) fragmentView.findViewById(R.id.fragment_rgb_wheel_tvLightValue);

    lightSeekBar.setOnSeekBarChangeListener(brightnessListener);

    colorWheel.setListener(new HSVColorWheel.OnColorSelectedListener() {
        @Override
        public void onColorSelected(Integer c) {
            // The wheel gives a colour without brightness; the slider's 0–100 progress becomes a
            // 0–1 factor, so progress 70 gives 0.7.
            float brightness = lightSeekBar.getProgress() / 100f;
            // The unadjusted wheel colour is stored so later slider moves start from it and do not
            // dim an already dimmed colour.
            selectedColor = c;

            AppLog.log("----colorSelected color :" + c);

            int color = ColorUtils.adjustBrightness(c, brightness);

            AppLog.log("----colorSelected c :" + c);
            updateColorPreview(color);
            sendColor(color);
        }
    });

    // A tap recalls a slot. A long press saves into it, and returning true there consumes the
    // press, so the tap handler does not also run.
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectSlot((RelativeLayout) v);
            AppLog.log("clickListener_layout");
        }
    };


    layoutCs1.setOnClickListener(clickListener);
    layoutCs2.setOnClickListener(clickListener);
    layoutCs3.setOnClickListener(clickListener);
    layoutCs4.setOnClickListener(clickListener);
    layoutCs5.setOnClickListener(clickListener);

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ImageView imageView;
            TextView textView;

            if (v == layoutCs1) {
                imageView = ivCs1;
                textView = tvCs1;
            } else if (v == layoutCs2) {
                imageView = ivCs2;
                textView = tvCs2;
            } else if (v == layoutCs3) {
                imageView = ivCs3;
                textView = tvCs3;
            } else if (v == layoutCs4) {
                imageView = ivCs4;
                textView = tvCs4;
            } else if (v == layoutCs5) {
                imageView = ivCs5;
                textView = tvCs5;
            } else {
                return false;
            }

            saveToSlot(imageView, textView);
            return true;
        }
    };

    layoutCs1.setOnLongClickListener(longClickListener);
    layoutCs2.setOnLongClickListener(longClickListener);
    layoutCs3.setOnLongClickListener(longClickListener);
    layoutCs4.setOnLongClickListener(longClickListener);
    layoutCs5.setOnLongClickListener(longClickListener);

    // Starts the wheel at selectedColor, which is 0 on a new fragment.
    colorWheel.setColor(selectedColor);

    rgbView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showColorPicker();
        }
    });
}

/**
 * Maps a slot image to its stored colour; a slot with nothing saved reads as 0, which callers
 * treat as empty.
 */
private int getViewColor(ImageView imageView) {
    if(imageView == ivCs1)
        return AppPreferences.getInstance().getColor(1, 0);
    else if(imageView == ivCs2)
        return AppPreferences.getInstance().getColor(2, 0);
    else if(imageView == ivCs3)
        return AppPreferences.getInstance().getColor(3, 0);
    else if(imageView == ivCs4)
        return AppPreferences.getInstance().getColor(4, 0);
    else if(imageView == ivCs5)
        return AppPreferences.getInstance().getColor(5, 0);
    else return Color.BLUE;

}

/**
 * Returns the slot's saved brightness factor, or -1 when none is stored or the view is not a slot
 * image.
 */
private float getBrightness(ImageView imageView) {
    if(imageView == ivCs1)
        return AppPreferences.getInstance().getBrightness(1, -1f);
    else if(imageView == ivCs2)
        return AppPreferences.getInstance().getBrightness(2, -1f);
    else if(imageView == ivCs3)
        return AppPreferences.getInstance().getBrightness(3, -1f);
    else if(imageView == ivCs4)
        return AppPreferences.getInstance().getBrightness(4, -1f);
    else if(imageView == ivCs5)
        return AppPreferences.getInstance().getBrightness(5, -1f);
    else return -1f;


}

/**
 * Saves the undimmed selectedColor and the slider factor separately, so slider 40 stores 0.4 next
 * to the full colour.
 */
private void saveToSlot(ImageView imageView, TextView textView) {
    float brightness = lightSeekBar.getProgress() / 100f;
    applyColorToView(imageView, textView, selectedColor, brightness);
}

/**
 * The slot index is chosen by which image view was passed; a view that matches no slot stores
 * nothing but is still refreshed.
 */
private void applyColorToView(ImageView imageView, TextView textView, int color, float brightness) {
    if (imageView == ivCs1) {
        AppPreferences.getInstance().setColor(1, color);
        AppPreferences.getInstance().setBrightness(1, brightness);
    }
    else if(imageView == ivCs2){
        AppPreferences.getInstance().setColor(2, color);
        AppPreferences.getInstance().setBrightness(2, brightness);
    }
    else if(imageView == ivCs3) {
        AppPreferences.getInstance().setColor(3, color);
        AppPreferences.getInstance().setBrightness(3, brightness);
    }
    else if(imageView == ivCs4){
        AppPreferences.getInstance().setColor(4, color);
        AppPreferences.getInstance().setBrightness(4, brightness);
    }
    else if(imageView == ivCs5) {
        AppPreferences.getInstance().setColor(5, color);
        AppPreferences.getInstance().setBrightness(5, brightness);
    }
    updatePreview(imageView, textView);
}

private void updateAllPreviews() {
    updatePreview(ivCs1, tvCs1);
    updatePreview(ivCs2, tvCs2);
    updatePreview(ivCs3, tvCs3);
    updatePreview(ivCs4, tvCs4);
    updatePreview(ivCs5, tvCs5);
}

/**
 * Redraws one slot from preferences: an empty slot gets a transparent 200×200 bitmap, a filled one
 * gets its colour plus the brightness as a percent.
 */
private void updatePreview(ImageView imageView, TextView textView) {
    int color = getViewColor(imageView);
    float brightness = getBrightness(imageView);

    if (color == 0) {
        Bitmap bmp = BitmapUtils.createColorBitmap(200, 200, Color.TRANSPARENT);
        imageView.setImageBitmap(bmp);
        textView.setVisibility(View.VISIBLE);
    } else {
        // The swatch shows the colour at factor 1.0, because the brightness is shown as text
        // instead.
        int displayColor = ColorUtils.adjustBrightness(color, 1.0f);
        Bitmap bmp = getPreviewBitmap(displayColor);
        imageView.setImageBitmap(bmp);

        textView.setVisibility(View.VISIBLE);
        // A stored 0.75 rounds to "75%".
        textView.setText(Math.round(brightness * 100) + "%");
    }
}

/**
 * Recalls a slot into the wheel and slider and sends it right away; an empty slot only shows a
 * hint and changes nothing.
 */
private void selectSlot(RelativeLayout layout) {
    int c = 0;
    float brightness = -1f;

    if (layout == layoutCs1) {
        c = getViewColor(ivCs1);
        brightness = getBrightness(ivCs1);
    } else if (layout == layoutCs2) {
        c = getViewColor(ivCs2);
        brightness = getBrightness(ivCs2);
    } else if (layout == layoutCs3) {
        c = getViewColor(ivCs3);
        brightness = getBrightness(ivCs3);
    } else if (layout == layoutCs4) {
        c = getViewColor(ivCs4);
        brightness = getBrightness(ivCs4);
    } else if (layout == layoutCs5) {
        c = getViewColor(ivCs5);
        brightness = getBrightness(ivCs5);
    }

    if (c == 0) {
        Toast.makeText(getActivity(), R.string.RGBVCtrller_DIY_note, Toast.LENGTH_LONG).show();
        return;
    }

    int finalColor = ColorUtils.adjustBrightness(c, brightness);
    // The undimmed colour becomes selectedColor and the brightness goes back onto the slider,
    // keeping the same split that saveToSlot stored.
    selectedColor = c;

    colorWheel.setColor(c);
    // This programmatic change reaches brightnessListener with fromUser false, so the preview
    // refreshes there without a second send.
    lightSeekBar.setProgress(Math.round(brightness * 100));

    sendColor(finalColor);
}

/**
 * Opens the picker on the colour the devices currently show, that is, selectedColor dimmed by the
 * slider.
 */
private void showColorPicker() {

    float brightness = lightSeekBar.getProgress() / 100f;

    int c = ColorUtils.adjustBrightness(selectedColor, brightness);

    ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), c) {
        @Override
        public void onColorConfirmed(int red, int green, int blue) {
        }

        // Every change in the dialog is applied and sent at once; confirming adds nothing more.
        @Override
        public void onColorChanged(int red, int green, int blue) {
            int color = Color.rgb(red, green, blue);
            applyColor(color);
            sendColor(color);
        }
    };

    // Shown with Gravity.CENTER against rootLayout, with zero offsets.
    dialog.show(rootLayout, Gravity.CENTER, 0, 0);
}

/**
 * Splits a full RGB colour into hue/saturation and value, moving the value onto the slider. For
 * example rgb(128,0,0) has value about 0.502, so the slider goes to 50 and selectedColor becomes
 * pure red at full value.
 */
private void applyColor(int color) {

    updateColorPreview(color);

    colorWheel.setColor(color);
    selectedColor = color;

    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    float brightness = hsv[2];
    // Black has value 0; the slider goes to 100 and selectedColor stays black, because rebuilding
    // it at value 1 would turn black into a bright colour.
    if (brightness == 0) {
        brightness = 1f;
    } else {
        // The slider carries the brightness: keep the colour at full brightness.
        selectedColor = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
    }
    // Setting progress fires onProgressChanged only when the value changes, so the label is also
    // set here.
    lightSeekBar.setProgress(Math.round(brightness * 100));
    lightValueText.setText(String.valueOf(Math.round(brightness * 100)));
}


/**
 * Refreshes the preview on every progress change but only sends during user drags; changes made by
 * code (selectSlot, applyColor, updateFromState) do not send from here.
 */
SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float brightness = progress / 100f;
        int color = ColorUtils.adjustBrightness(selectedColor, brightness);

        lightValueText.setText(String.valueOf(progress));

        updateColorPreview(color);

        if (fromUser) {
            sendColor(color);
        }
    }

    // Sends once more on release so the last position always reaches the devices, even after a
    // skipped intermediate send.
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        float brightness = seekBar.getProgress() / 100f;
        int finalColor = ColorUtils.adjustBrightness(selectedColor, brightness);
        lightValueText.setText(String.valueOf(seekBar.getProgress()));
        updateColorPreview(finalColor);
        sendColor(finalColor);
    }
};


/**
 * Returns a bitmap from bitmapCache when one exists for the colour; otherwise it builds a new
 * 200×200 bitmap each time.
 */
private Bitmap getPreviewBitmap(int color) {
    if (bitmapCache != null && bitmapCache.containsKey(color)) {
        return bitmapCache.get(color);
    }
    return BitmapUtils.createColorBitmap(200, 200, color);
}

/**
 * The null checks let updateFromState run before the views are bound.
 */
private void updateColorPreview(int color) {
    int red = Color.red(color);
    int green = Color.green(color);
    int blue = Color.blue(color);

    if (colorPreview != null) {
        colorPreview.setBackgroundColor(color);
    }
    if (rgbView != null) {
        rgbView.setRgb(red, green, blue);
    }

}

// Builds the command for the device type; unknown types send nothing,
// and the screen is closed when a direct send fails.
private void sendColor(int color) {
    // Only the RGB channels are sent and alpha is dropped; 0xFF336699 gives 51, 102, 153.
    int red = Color.red(color);
    int green = Color.green(color);
    int blue = Color.blue(color);


    // These types and 245, 68 and the last group send directly; a true result returns, while false
    // falls through to the finish call below.
    if (deviceType == 3 || deviceType == 19) {
        byte[] bRGB = CommandBuilder.buildRgbCommand(red, green, blue);
        if (CommManager.getInstance().send(deviceUniIds, bRGB))
            return;
    } else if (deviceType == 84) {
        byte[] bRGB = CommandBuilder.buildRgbCommandV3(red, green, blue);
        commCallback.send(bRGB);
        return;
    } else if (deviceType == 247) {
        byte[] bRGB = CommHelper.buildRgbwwCommand(red, green, blue, 0, 0, (byte) 0xf0);
        commCallback.send(bRGB);
        return;
    } else if (deviceType == 245) {
        byte[] bRGB = CommHelper.buildRgbwwCommand(red, green, blue, 0, 0, (byte) 0xf0);

        if (CommManager.getInstance().send(deviceUniIds, bRGB))
            return;
    } else if (deviceType == 68) {
        byte[] bRGB = CommandBuilder.buildRgbwCommand(red, green, blue, 0, (byte) 0xf0);
        if (CommManager.getInstance().send(deviceUniIds, bRGB))
            return;
    } else if (deviceType == 20 ||
            deviceType == 21 ||
            deviceType == 52 ||
            deviceType == 35 ||
            deviceType == 36 ||
            deviceType == 22 ||
            deviceType == 227 ||
            deviceType == 67) {

        byte[] bRGB = CommandBuilder.buildRgbCommandV2(red, green, blue);
        if (CommManager.getInstance().send(deviceUniIds, bRGB))
            return;
    } else {
        return;
    }
    getActivity().finish();
}

/**
 * Public entry for a device's reported state; it does the same split as applyColor but never
 * sends, and it checks views for null since it may be called when none are bound.
 */
public void updateFromState(RGBWDeviceStateInfo info) {

    if (info == null) return;
    int color = info.getColor();

    updateColorPreview(color);
    if (colorWheel != null) {
        colorWheel.setColor(color);
    }

    selectedColor = color;
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    float brightness = hsv[2];
    // A zero value keeps the reported colour and puts the slider at 100, matching applyColor's
    // handling of black.
    if (brightness == 0) {
        brightness = 1f;
    } else {
        selectedColor = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
    }

    if (lightSeekBar != null) {
        lightSeekBar.setProgress(Math.round(brightness * 100));
    }
    // The label is set directly because setProgress does not call the listener when the progress
    // is already at that value.
    if (lightValueText != null) {
        lightValueText.setText(String.valueOf(Math.round(brightness * 100)));
    }
}
}
