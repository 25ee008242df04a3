package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.Data.EffectType;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;

import java.util.ArrayList;

/**
 * Popup to pick a type 227 timer's mode: one of the device's fixed colours (0x41; its yellow is
 * stored as 200,15,0) or one of its integrated effects.
 */
public abstract class ModeSelectDialogV2 extends PopupWindow {

    static final int[] COLORS = {Color.rgb(255, 0, 0), Color.rgb(0, 255, 0), Color.rgb(0, 0, 255),
            Color.rgb(200, 15, 0), Color.rgb(255, 255, 255)};

    View view;

    public ModeSelectDialogV2(Context context, int deviceType) {
        super(LayoutInflater.from(context).inflate(R.layout.dialog_timer_mode, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        view = getContentView();
        view.findViewById(R.id.dialog_timer_mode_rowRed).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_timer_mode_rowGreen).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_timer_mode_rowBlue).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_timer_mode_rowWarm).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_timer_mode_rowCool).setVisibility(View.GONE);
        view.findViewById(R.id.dialog_timer_mode_btnOk).setVisibility(View.GONE);

        LinearLayout layoutPalette = (LinearLayout) view.findViewById(R.id.dialog_timer_mode_layoutPalette);
        layoutPalette.setVisibility(View.VISIBLE);
        for (final int color : COLORS) {
            View swatch = new View(context);
            // The device's yellow is shown as yellow.
            swatch.setBackgroundColor(color == COLORS[3] ? Color.YELLOW : color);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(4, 4, 4, 4);
            layoutPalette.addView(swatch, params);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    onModeSelected((byte) 0x41, (byte) Color.red(color), (byte) Color.green(color),
                            (byte) Color.blue(color), (byte) 0);
                }
            });
        }

        final ArrayList<MenuItem> effects = new ArrayList<MenuItem>();
        ArrayList<String> names = new ArrayList<String>();
        for (int code = 0x25; EffectType.getIntegratedModeItem(code, context) != null; code++) {
            MenuItem item = EffectType.getIntegratedModeItem(code, context);
            effects.add(item);
            names.add(item.title);
        }
        ListView listModes = (ListView) view.findViewById(R.id.dialog_timer_mode_listModes);
        listModes.setVisibility(View.VISIBLE);
        listModes.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
        listModes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dismiss();
                onModeSelected((byte) effects.get(position).id, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        });

        view.findViewById(R.id.dialog_timer_mode_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setTitleText(String title) {
        ((TextView) view.findViewById(R.id.dialog_timer_mode_tvTitle)).setText(title);
    }

    public void show(View parent, int gravity, int x, int y) {
        showAtLocation(parent, gravity, x, y);
    }

    public abstract void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite);
}
