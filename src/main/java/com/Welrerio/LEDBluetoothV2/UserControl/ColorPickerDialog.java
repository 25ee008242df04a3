/*
 * Builds an RGB picker in a PopupWindow from an inflated layout, starting from the channels of a
 * given colour. All three sliders share one listener that repaints the preview from their current
 * positions. For user moves only, that listener also reports the three values through
 * onColorChanged. Confirm reports them through onColorConfirmed before closing the popup.
 * Subclasses supply both callbacks, and show places the popup.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * A popup with red, green and blue sliders. Each change is reported with onColorChanged; the
 * confirm button reports onColorConfirmed and closes it, cancel just closes it.
 */
public abstract class ColorPickerDialog {

    private final PopupWindow popupWindow;
    private final SeekBar sbRed;
    private final SeekBar sbGreen;
    private final SeekBar sbBlue;
    private final TextView tvPreview;

    public ColorPickerDialog(Context context, int color) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
        sbRed = (SeekBar) view.findViewById(R.id.dialog_color_picker_sbRed);
        sbGreen = (SeekBar) view.findViewById(R.id.dialog_color_picker_sbGreen);
        sbBlue = (SeekBar) view.findViewById(R.id.dialog_color_picker_sbBlue);
        tvPreview = (TextView) view.findViewById(R.id.dialog_color_picker_tvPreview);

        // Only red, green and blue are taken from color and the preview is built opaque:
        // 0x80FF8000 shows as 255, 128, 0 with its alpha dropped.
        sbRed.setProgress(Color.red(color));
        sbGreen.setProgress(Color.green(color));
        sbBlue.setProgress(Color.blue(color));
        tvPreview.setBackgroundColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvPreview.setBackgroundColor(Color.rgb(sbRed.getProgress(), sbGreen.getProgress(), sbBlue.getProgress()));
                // The fromUser check keeps setProgress calls made by code out of onColorChanged,
                // while the preview still repaints for them.
                if (fromUser) {
                    onColorChanged(sbRed.getProgress(), sbGreen.getProgress(), sbBlue.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sbRed.setOnSeekBarChangeListener(listener);
        sbGreen.setOnSeekBarChangeListener(listener);
        sbBlue.setOnSeekBarChangeListener(listener);

        // The last argument makes the popup focusable, so it takes touches and key events while
        // shown.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        view.findViewById(R.id.dialog_color_picker_btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, with the slider values at the moment of the
                // tap.
                onColorConfirmed(sbRed.getProgress(), sbGreen.getProgress(), sbBlue.getProgress());
                popupWindow.dismiss();
            }
        });
        view.findViewById(R.id.dialog_color_picker_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    public abstract void onColorConfirmed(int red, int green, int blue);

    public abstract void onColorChanged(int red, int green, int blue);

    /**
     * Places the popup in parent's window by gravity and offsets; the same window is kept, so it
     * can be shown again after closing.
     */
    public void show(View parent, int gravity, int x, int y) {
        popupWindow.showAtLocation(parent, gravity, x, y);
    }
}
