/*
 * Shows one CheckBox per MenuItem in a wrap-sized, focusable popup. On OK it writes each box's
 * state back into its item and hands the checked ones to onDaysSelected. setItems builds the
 * boxes, so a popup shown without it has none. items and checkBoxes stay parallel, with index i of
 * one matching index i of the other. Cancel only dismisses and leaves the items' checked flags as
 * they were.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;

import java.util.ArrayList;

/**
 * Popup with one check box per item (the week days of a timer); OK hands back the checked items.
 */
public abstract class RepeatDaysDialog extends PopupWindow {

    Context context;
    LinearLayout layoutDays;
    /**
     * Replaced by setItems and kept in step with checkBoxes; the OK handler walks both by the same
     * index.
     */
    ArrayList<MenuItem> items = new ArrayList<MenuItem>();
    ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();

    public RepeatDaysDialog(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.dialog_timer_days, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        View view = getContentView();
        layoutDays = (LinearLayout) view.findViewById(R.id.dialog_timer_days_layoutDays);
        view.findViewById(R.id.dialog_timer_days_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.dialog_timer_days_btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every item's flag is updated, checked or not, so the caller's MenuItem objects
                // end up holding the final choice; result holds only the checked ones, in list
                // order, and is empty when none is checked.
                ArrayList<MenuItem> result = new ArrayList<MenuItem>();
                for (int i = 0; i < items.size(); i++) {
                    MenuItem item = items.get(i);
                    item.setChecked(checkBoxes.get(i).isChecked());
                    if (item.checked) {
                        result.add(item);
                    }
                }
                // Dismisses before the callback, as OK does in the other popups here.
                dismiss();
                onDaysSelected(result);
            }
        });
    }

    public void setTitleText(String title) {
        ((TextView) getContentView().findViewById(R.id.dialog_timer_days_tvTitle)).setText(title);
    }

    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
        // Old boxes are removed and the list is cleared so that a second call replaces the boxes
        // instead of appending to them; otherwise checkBoxes would outgrow items and the indexes
        // would no longer match.
        layoutDays.removeAllViews();
        checkBoxes.clear();
        for (MenuItem item : items) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(item.title);
            // A box starts checked when its item is already checked.
            checkBox.setChecked(item.checked);
            layoutDays.addView(checkBox);
            checkBoxes.add(checkBox);
        }
    }

    public void show(View parent, int gravity, int x, int y) {
        showAtLocation(parent, gravity, x, y);
    }

    public abstract void onDaysSelected(ArrayList<MenuItem> items);
}
