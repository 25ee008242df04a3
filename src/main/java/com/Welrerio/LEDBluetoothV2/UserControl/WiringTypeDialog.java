/*
 * Builds two radio groups from fixed name tables, preselects the stored wiring values, and returns
 * a new WiringStruct through onWiringSelected when OK is tapped. The radio button ids are the
 * 1-based values themselves, so the checked id is the value with no lookup. For any device type
 * other than 84, the channel group and its label are hidden and the stored type is passed through.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;

/**
 * Picks a controller's wiring: the channels (wiringType 1 RGB, 2 RGBW, 3 RGB+W; only type 84 has
 * this choice) and the colour order (wiringValue 1..6). A value not set yet starts at 1.
 */
public abstract class WiringTypeDialog extends PopupWindow {
    /**
     * Index i is wiringType i + 1, so RGBW is type 2.
     */
    private static final String[] TYPES = {"RGB", "RGBW", "RGB+W"};
    /**
     * Index i is wiringValue i + 1, so GRB is value 3.
     */
    private static final String[] ORDERS = {"RGB", "RBG", "GRB", "GBR", "BRG", "BGR"};

    public WiringTypeDialog(Context context, final WiringStruct wiring, int deviceType) {
        super(LayoutInflater.from(context).inflate(R.layout.dialog_wiring_type, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Transparent background drawable (colour 0).
        setBackgroundDrawable(new ColorDrawable(0));
        View view = getContentView();
        final RadioGroup rgType = (RadioGroup) view.findViewById(R.id.dialog_wiring_type_rgType);
        final RadioGroup rgOrder = (RadioGroup) view.findViewById(R.id.dialog_wiring_type_rgOrder);
        addOptions(context, rgType, TYPES, wiring.wiringType);
        addOptions(context, rgOrder, ORDERS, wiring.wiringValue);
        if (deviceType != 84) {
            rgType.setVisibility(View.GONE);
            view.findViewById(R.id.dialog_wiring_type_tvType).setVisibility(View.GONE);
        }

        view.findViewById(R.id.dialog_wiring_type_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.dialog_wiring_type_btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new struct is returned; the wiring passed in is only read, never changed.
                WiringStruct selected = new WiringStruct();
                // For type 84 the checked id is the value. Other types keep the stored wiringType
                // unchanged, even one outside 1..3, because the hidden group's preselection is not
                // read.
                selected.wiringType = deviceType == 84 ? rgType.getCheckedRadioButtonId() : wiring.wiringType;
                selected.wiringValue = rgOrder.getCheckedRadioButtonId();
                dismiss();
                onWiringSelected(selected);
            }
        });
    }

    /** Option i gets the id i + 1, its value. */
    private static void addOptions(Context context, RadioGroup group, String[] names, int current) {
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(context);
            // Id i + 1 lets getCheckedRadioButtonId give the 1-based value directly.
            button.setId(i + 1);
            button.setText(names[i]);
            group.addView(button);
        }
        // A current value out of range, such as 0 or 7 for the six orders, falls back to 1, so one
        // button is checked from the start and OK does not read the -1 that RadioGroup reports
        // when nothing is checked.
        group.check(current >= 1 && current <= names.length ? current : 1);
    }

    public abstract void onWiringSelected(WiringStruct wiring);

    public void show(View parent, int gravity, int x, int y) {
        showAtLocation(parent, gravity, x, y);
    }
}
