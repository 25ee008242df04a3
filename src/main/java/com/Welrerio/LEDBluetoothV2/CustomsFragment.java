/*
 * Lists the saved custom modes by name. A tap turns the chosen mode into one custom-mode frame for
 * the current devices. The modes are read from CustomModeStore once, when the view is made.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.Data.ColorStep;
import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.Welrerio.LEDBluetoothV2.Data.CustomModeStore;

import java.util.ArrayList;

/**
 * The saved custom modes; a tap sends the mode as the custom-mode frame.
 */
public class CustomsFragment extends BaseFragment {

    private ArrayList<CustomMode> modes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customs, container, false);
        ListView listView = (ListView) view.findViewById(R.id.fragment_customs_listView);

        // Names are added in the same order as modes, so a list position is also an index into
        // modes; modes saved later appear only when the view is made again.
        modes = new CustomModeStore(getActivity()).getModes();
        ArrayList<String> names = new ArrayList<String>();
        for (CustomMode mode : modes) {
            names.add(mode.getName());
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                sendToDevices(buildCustomMode(modes.get(position)));
            }
        });
        return view;
    }

    // The steps' colours in order, the speed byte (kept as the mode's type) and the effect code.
    private byte[] buildCustomMode(CustomMode mode) {
        ArrayList<Integer> colors = new ArrayList<Integer>();
        // Colours follow the order of the stored steps; the steps' index fields are not used here.
        for (ColorStep step : mode.getSteps()) {
            colors.add(step.getColor());
        }
        return CommandBuilder.buildCustomModeCommand(colors, mode.getType(), mode.getEffectType());
    }
}
