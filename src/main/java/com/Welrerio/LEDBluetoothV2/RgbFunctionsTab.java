/*
 * Builds one list row per effect code, in code order, so a row's position plus FIRST_EFFECT is its
 * mode. Tapping a row, or releasing the speed bar once an effect is chosen, sends the chosen
 * effect with the bar's speed through sendEffect. updateState works the other way: it moves the
 * list and the bar to a device's reported state without sending anything.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.Data.EffectType;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;

import java.util.ArrayList;

/**
 * The built-in effects tab: effects 0x25..0x38 and their speed, sent as BB MM SS 44 (speed 01
 * fastest .. FF slowest).
 */
public class RgbFunctionsTab extends BaseFragment {

    /**
     * The range is inclusive, 20 codes in all, one list row each.
     */
    private static final int FIRST_EFFECT = 0x25;
    private static final int LAST_EFFECT = 0x38;

    private ListView listView;
    private SeekBar sbSpeed;
    private TextView tvSpeed;
    /**
     * 0 means no effect is chosen; it lies outside the effect range, so it cannot be mistaken for
     * one.
     */
    private int selectedEffect = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rgb_functions_tab, container, false);
        listView = (ListView) view.findViewById(R.id.fragment_rgb_functions_tab_listView);
        sbSpeed = (SeekBar) view.findViewById(R.id.fragment_rgb_functions_tab_seekBarSpeed);
        tvSpeed = (TextView) view.findViewById(R.id.fragment_rgb_functions_tab_tvSpeed);

        ArrayList<String> names = new ArrayList<String>();
        for (int mode = FIRST_EFFECT; mode <= LAST_EFFECT; mode++) {
            names.add(EffectType.getModeItem(mode, getActivity()).title);
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedEffect = FIRST_EFFECT + position;
                sendEffect();
            }
        });

        // The label shows progress + 1, matching the 1..100 speed that sendEffect maps from
        // progress 0..99.
        tvSpeed.setText(String.valueOf(sbSpeed.getProgress() + 1));
        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvSpeed.setText(String.valueOf(progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A new speed applies to the effect that is running.
                if (selectedEffect != 0) {
                    sendEffect();
                }
            }
        });
        return view;
    }

    private void sendEffect() {
        // Speed 1..100 on screen: 100 sends 01 (fastest), 1 sends FF (slowest).
        int speed = 0xFF - sbSpeed.getProgress() * 0xFE / 99;
        // Worked: progress 49 gives 255 - 49*254/99 = 255 - 125 = 130 (0x82), because integer
        // division drops the fraction.
        sendToDevices(CommandBuilder.buildEffectCommand(selectedEffect, speed));
    }

    /** Shows the running effect and speed of a device's state; other modes clear the choice. */
    public void updateState(DeviceStateInfoBase stateInfo) {
        // Null until onCreateView has run, so a state that arrives before the view exists is
        // ignored.
        if (listView == null) {
            return;
        }
        int mode = stateInfo.getMode();
        if (mode >= FIRST_EFFECT && mode <= LAST_EFFECT) {
            selectedEffect = mode;
            // setItemChecked does not fire onItemClick, so showing the state sends no command
            // back.
            listView.setItemChecked(mode - FIRST_EFFECT, true);
        } else {
            selectedEffect = 0;
            listView.clearChoices();
        }
        // Inverse of sendEffect's mapping: speed 130 gives 125*99/254 = 48 after truncation.
        // setProgress updates the label but does not fire onStopTrackingTouch, so nothing is sent.
        sbSpeed.setProgress((0xFF - stateInfo.getSpeed()) * 99 / 0xFE);
    }
}
