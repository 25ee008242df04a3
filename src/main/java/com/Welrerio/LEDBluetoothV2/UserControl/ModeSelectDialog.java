/*
 * Builds the timer mode chooser on the shared dialog_timer_mode popup. It hides the cool white
 * row, fills a list with the built-in effects, and wires OK to read four seek bars. Both paths
 * dismiss and then call onModeSelected. A list tap passes the effect's id with zero levels. OK
 * passes the 0x41 mode byte with the red, green, blue and warm levels.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.Data.EffectType;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;

import java.util.ArrayList;

/**
 * Popup to pick a timer's mode: a static colour (0x41, red, green, blue and warm white levels)
 * or one of the built-in effects.
 */
public abstract class ModeSelectDialog extends TimerModePopup {

    public ModeSelectDialog(Context context, int deviceType, WiringStruct wiringStruct) {
        super(context);
        view.findViewById(R.id.dialog_timer_mode_rowCool).setVisibility(View.GONE);

        final ArrayList<MenuItem> effects = new ArrayList<MenuItem>();
        ArrayList<String> names = new ArrayList<String>();
        // Collects effects from code 0x25 upward until getModeItem returns null, so the list is
        // the unbroken run of codes the lookup knows; each code is looked up twice, once in the
        // test and once in the body.
        for (int code = 0x25; EffectType.getModeItem(code, context) != null; code++) {
            MenuItem item = EffectType.getModeItem(code, context);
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
                // The effect id is narrowed to a byte, and the four levels are sent as zero, since
                // an effect carries no colour of its own.
                onModeSelected((byte) effects.get(position).id, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        });

        view.findViewById(R.id.dialog_timer_mode_btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Each level is the seek bar's progress cut to a byte by level in TimerModePopup.
                onModeSelected((byte) 0x41, level(R.id.dialog_timer_mode_sbRed), level(R.id.dialog_timer_mode_sbGreen),
                        level(R.id.dialog_timer_mode_sbBlue), level(R.id.dialog_timer_mode_sbWarm));
            }
        });
    }

    public abstract void onModeSelected(byte mode, byte red, byte green, byte blue, byte warmWhite);
}
