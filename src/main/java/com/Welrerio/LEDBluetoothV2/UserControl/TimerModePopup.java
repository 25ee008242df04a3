/*
 * Base popup for the timer mode dialogs. It inflates dialog_timer_mode wrap-sized and focusable,
 * and wires Cancel to dismiss. It keeps the layout root in view so subclasses can show, hide and
 * wire its controls. level reads a seek bar's progress as the byte the subclasses pass to their
 * callbacks.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * What the timer mode dialogs share: the dialog_timer_mode popup, its title, Cancel and the
 * levels of its seek bars.
 */
abstract class TimerModePopup extends PopupWindow {

    /**
     * Package-visible root of the inflated layout; subclasses look up all of their controls
     * through it.
     */
    View view;

    TimerModePopup(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.dialog_timer_mode, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        view = getContentView();
        view.findViewById(R.id.dialog_timer_mode_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    byte level(int seekBarId) {
        // The cast keeps the low 8 bits: progress 200 becomes the byte -56, bit pattern 0xC8, and
        // 255 becomes -1.
        return (byte) ((SeekBar) view.findViewById(seekBarId)).getProgress();
    }

    public void setTitleText(String title) {
        ((TextView) view.findViewById(R.id.dialog_timer_mode_tvTitle)).setText(title);
    }

    public void show(View parent, int gravity, int x, int y) {
        showAtLocation(parent, gravity, x, y);
    }
}
