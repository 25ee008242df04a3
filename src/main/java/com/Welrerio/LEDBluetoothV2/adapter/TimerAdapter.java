/*
 * Binds each timer of a caller-owned list to a row showing its formatted time, its schedule and
 * whether it turns the light on or off. The schedule is one of three things: a date for a timer
 * with no repeat days, a fixed every-day label, or the short names of the chosen weekdays in
 * Monday-first order. A disabled timer is faded by the row's alpha, and every field is rewritten
 * on each bind, so recycled rows carry nothing over.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;

import java.util.ArrayList;

import smb.util.TimeUtils;

/**
 * Rows of the timer list: time, repeat days (or the date of a one-time timer) and whether the
 * light goes on or off. A disabled timer is shown faded.
 */
public class TimerAdapter extends BaseAdapter {

    Context context;
    ArrayList<TimerDetailItem> items;

    public TimerAdapter(Context context, ArrayList<TimerDetailItem> items, int deviceType, int minDeviceVersion) {
        this.context = context;
        this.items = items;
    }

    /**
     * Gives subclasses such as the speaker rows typed access to a timer, without casting getItem's
     * Object result.
     */
    public TimerDetailItem getTimer(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row is refilled in full below, alpha included, so nothing from the timer it
        // showed before remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_timer_list, parent, false);
        }
        TimerDetailItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.item_timer_list_tvTime)).setText(
                TimeUtils.formatTime(context, item.hour, item.minute));

        boolean[] days = item.getWeekDays();
        String dayInfo;
        if (TimerDetailItem.isNoRepeat(days)) {
            // The stored year is an offset, so 2000 is added. Month and day are printed as plain
            // numbers without zero padding.
            dayInfo = (2000 + item.year) + "-" + item.month + "-" + item.day;
        } else if (TimerDetailItem.isEveryDay(days)) {
            dayInfo = context.getString(R.string.TIMER_Every_Day);
        } else {
            // names is indexed like the days array, so index 0 is Monday and index 6 is Sunday.
            // The days array must therefore hold at least seven entries.
            int[] names = {R.string.TIMER_Mo, R.string.TIMER_Tu, R.string.TIMER_We, R.string.TIMER_Th,
                    R.string.TIMER_Fr, R.string.TIMER_Sa, R.string.TIMER_Su};
            dayInfo = "";
            for (int i = 0; i < 7; i++) {
                if (days[i]) {
                    // Each chosen day adds its name and one space, so two chosen days give both
                    // names, each followed by a space, including a trailing one.
                    dayInfo += context.getString(names[i]) + " ";
                }
            }
        }
        ((TextView) convertView.findViewById(R.id.item_timer_list_tvDays)).setText(dayInfo);
        ((TextView) convertView.findViewById(R.id.item_timer_list_tvAction)).setText(
                item.powerOn ? R.string.TIMER_Will_Trun_ON : R.string.TIMER_Will_Trun_OFF);
        // Alpha is set on every bind, because a recycled row may come from a timer with the other
        // enabled state.
        convertView.setAlpha(item.enabled ? 1f : 0.4f);
        return convertView;
    }
}
