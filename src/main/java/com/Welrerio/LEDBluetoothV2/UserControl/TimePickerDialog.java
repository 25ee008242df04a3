/*
 * Wraps a 24-hour TimePicker in a wrap-sized, focusable popup. setTime seeds the picker, and OK
 * dismisses and then reports the chosen hour and minute through onTimeSelected. Cancel dismisses
 * without a callback.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * Popup to pick the hour and minute of a timer.
 */
public abstract class TimePickerDialog extends PopupWindow {

    TimePicker timePicker;

    public TimePickerDialog(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.dialog_timer_time, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        timePicker = (TimePicker) view.findViewById(R.id.dialog_timer_time_picker);
        // In the 24-hour view getHour reports 0..23 and the picker has no AM/PM step.
        timePicker.setIs24HourView(true);
        view.findViewById(R.id.dialog_timer_time_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.dialog_timer_time_btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The picker is read after dismiss; dismiss removes the window, and the picker
                // object still holds its values.
                onTimeSelected(timePicker.getHour(), timePicker.getMinute());
            }
        });
    }

    /**
     * Hour 0..23 first, then minute; call it before show so the picker opens on that time.
     */
    public void setTime(int hour, int minute) {
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
    }

    public void show(View parent, int gravity, int x, int y) {
        showAtLocation(parent, gravity, x, y);
    }

    public abstract void onTimeSelected(int hour, int minute);
}
