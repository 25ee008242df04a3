/*
 * Reuses the timer row that TimerAdapter builds and rewrites only its action text. A timer whose
 * invokeWay is 1 shows the FM label instead of the on/off wording.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;

import java.util.ArrayList;

/**
 * Timer rows of the sound bulbs (types 245 and 247); a timer that starts the FM radio
 * (invokeWay 1) says so.
 */
public class SpeakerTimerAdapter extends TimerAdapter {

    public SpeakerTimerAdapter(Context context, ArrayList<TimerDetailItem> items, int deviceType, int minDeviceVersion) {
        super(context, items, deviceType, minDeviceVersion);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The parent always sets the action text, so other invokeWay values keep its on/off
        // wording. This check must run after super.getView, or the parent would overwrite the FM
        // label.
        if (getTimer(position).invokeWay == 1) {
            ((TextView) view.findViewById(R.id.item_timer_list_tvAction)).setText(R.string.TIMER_FM);
        }
        return view;
    }
}
