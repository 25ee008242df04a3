/*
 * Reuses the ModeSelectDialog layout and effect list, then hides every seek bar row and the OK
 * button and shows a palette of five equal-width swatches in their place. A swatch tap dismisses
 * and reports mode 0x41 with that swatch's stored red, green and blue and a warm level of 0.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * Popup to pick a type 227 timer's mode: one of the device's fixed colours (0x41; its yellow is
 * stored as 200,15,0) or one of its integrated effects (the built-in effects of ModeSelectDialog).
 */
public abstract class ModeSelectDialogV2 extends ModeSelectDialog {

    /**
     * The stored colours that are sent to the device, in left-to-right swatch order; the entry at
     * index 3 is matched by value in the constructor to choose its on-screen colour.
     */
    static final int[] COLORS = {Color.rgb(255, 0, 0), Color.rgb(0, 255, 0), Color.rgb(0, 0, 255),
            Color.rgb(200, 15, 0), Color.rgb(255, 255, 255)};

    public ModeSelectDialogV2(Context context, int deviceType) {
        super(context, deviceType, null);
        view.findViewById(R.id.dialog_timer_mode_rowRed).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_timer_mode_rowGreen).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_timer_mode_rowBlue).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_timer_mode_rowWarm).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_timer_mode_btnOk).setVisibility(View.GONE);

        LinearLayout layoutPalette = (LinearLayout) view.findViewById(R.id.dialog_timer_mode_layoutPalette);
        layoutPalette.setVisibility(View.VISIBLE);
        for (final int color : COLORS) {
            View swatch = new View(context);
            // The device's yellow is shown as yellow.
            swatch.setBackgroundColor(color == COLORS[3] ? Color.YELLOW : color);
            // Width 0 with weight 1 splits the palette's width equally among the five swatches;
            // the height fills the row, and the 4 px margins keep them apart.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(4, 4, 4, 4);
            layoutPalette.addView(swatch, params);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Color.red, green and blue give 0..255; the stored yellow Color.rgb(200, 15,
                    // 0) sends 200, 15 and 0, and a channel of 255 becomes the byte -1 with the
                    // same bits, 0xFF.
                    onModeSelected((byte) 0x41, (byte) Color.red(color), (byte) Color.green(color),
                            (byte) Color.blue(color), (byte) 0);
                }
            });
        }
    }
}
