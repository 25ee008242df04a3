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
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;

/**
 * Function tab of the Christmas lights (type 226): the built-in effects 0x25..0x38 and their speed,
 * sent as the effect frame BB mode speed 44.
 */
public class RgbFunctionsXmasTab extends BaseFragment {

    private static final int FIRST_EFFECT = 0x25;

    ListView listEffects;
    SeekBar speedBar;
    TextView tvSpeed;
    // The effect shown as chosen; -1 until one is picked or read from the lights.
    int selectedMode = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_functions_xmas, container, false);

        listEffects = (ListView) view.findViewById(R.id.fragment_functions_xmas_listEffects);
        speedBar = (SeekBar) view.findViewById(R.id.fragment_functions_xmas_seekBarSpeed);
        tvSpeed = (TextView) view.findViewById(R.id.fragment_functions_xmas_tvSpeed);

        // Position p is effect 0x25 + p, so the resource array must list the effects in number
        // order.
        listEffects.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.functions_xmas_effects)));
        listEffects.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listEffects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedMode = FIRST_EFFECT + position;
                sendEffect();
            }
        });

        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvSpeed.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A new speed goes out with the chosen effect; without one there is nothing to send.
                if (selectedMode >= 0) {
                    sendEffect();
                }
            }
        });
        tvSpeed.setText(speedBar.getProgress() + "%");
        return view;
    }

    private void sendEffect() {
        sendToDevices(CommandBuilder.buildEffectCommand(selectedMode, toSpeedByte(speedBar.getProgress())));
    }

    // Slider 0..100 (100 fastest) to the frame's speed 0xFF (slowest) .. 0x01 (fastest), and back.
    static int toSpeedByte(int progress) {
        // progress 0 gives 255, 100 gives 1, and 50 gives 255 - 127 = 128.
        return 255 - progress * 254 / 100;
    }

    static int toProgress(int speedByte) {
        // Rounded so it undoes toSpeedByte: 128 gives round(12700 / 254f) = 50. A speed of 0 gives
        // 100.
        return Math.round((255 - speedByte) * 100 / 254f);
    }

    /** Shows the lights' effect and speed; a static colour leaves no effect chosen. */
    public void updateState(GVXmasDeviceStateInfo info) {
        // Null until onCreateView has run; a state that comes earlier is dropped.
        if (listEffects == null) {
            return;
        }
        int mode = info.getMode();
        // A mode outside the list keeps the last checked item and selectedMode as they were.
        if (mode >= FIRST_EFFECT && mode < FIRST_EFFECT + listEffects.getCount()) {
            selectedMode = mode;
            listEffects.setItemChecked(mode - FIRST_EFFECT, true);
        }
        // setProgress updates the label only; nothing is sent until the user releases the bar.
        speedBar.setProgress(toProgress(info.getSpeed()));
    }
}
