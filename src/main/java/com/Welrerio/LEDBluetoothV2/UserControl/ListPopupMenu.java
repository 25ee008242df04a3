/*
 * Shows a full-width, wrap-height, focusable popup of titled items at the bottom of its parent's
 * window, and turns a row tap into a call to the subclass's onItemClick. setItems keeps the
 * MenuItem list and builds a matching list of titles for an ArrayAdapter, so a row's position
 * indexes both lists the same way. The Cancel button only dismisses, with no callback.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;

import java.util.ArrayList;

/**
 * A list of menu items shown at the bottom of the screen; a tap closes it and calls onItemClick
 * with the item's position and the item.
 */
public abstract class ListPopupMenu extends PopupWindow {
    private final Context context;
    private final ListView listView;
    /**
     * Starts empty, so there are no rows to tap before setItems; setItems replaces this reference
     * with the caller's list rather than copying it.
     */
    private ArrayList<MenuItem> items = new ArrayList<>();

    public ListPopupMenu(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.list_popup_menu, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        // A fully transparent ColorDrawable (colour 0), so only the inflated layout's own
        // background shows.
        setBackgroundDrawable(new ColorDrawable(0));
        listView = (ListView) getContentView().findViewById(R.id.list_popup_menu_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses first, then reports; items.get(position) depends on the adapter having
                // been built from this same list in setItems.
                dismiss();
                ListPopupMenu.this.onItemClick(position, items.get(position));
            }
        });
        getContentView().findViewById(R.id.list_popup_menu_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public abstract void onItemClick(int position, MenuItem item);

    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
        ArrayList<String> titles = new ArrayList<>();
        for (MenuItem item : items) {
            titles.add(item.title);
        }
        // The titles are read at this point, so a later change to an item's title shows only after
        // setItems is called again.
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
    }

    public void show(View parent) {
        // Gravity.BOTTOM with zero offsets places the popup flush with the bottom of the window
        // that holds parent.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }
}
