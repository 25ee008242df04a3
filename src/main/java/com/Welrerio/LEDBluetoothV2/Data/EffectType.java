package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;

/**
 * Effect codes: the custom-mode effects (0x3A jump, 0x3B gradual, 0x3C strobe) and the names of
 * the built-in effects 0x25..0x38.
 */
public class EffectType {
    public static final int EFFECT_3A = 0x3A;
    public static final int EFFECT_3B = 0x3B;
    public static final int EFFECT_3C = 0x3C;

    /**
     * Builds a colour step for the mode with this id at this position.
     */
    public static ColorStep createStep(int color, int index, String modeId) {
        return new ColorStep(color, index, modeId);
    }

    /** The built-in effect with this code as a menu item (id = code), or null for another code. */
    public static MenuItem getModeItem(int mode, Context context) {
        String[] names = context.getResources().getStringArray(R.array.EffectType_names);
        // Codes start at 0x25, one per name. With the 20 names 0x25..0x38, 0x25 gives names[0],
        // 0x38 gives names[19], and 0x39 gives null.
        if (mode < 0x25 || mode >= 0x25 + names.length) {
            return null;
        }
        return new MenuItem(mode, names[mode - 0x25]);
    }

    /** Type 227 runs the same built-in effects. */
    public static MenuItem getIntegratedModeItem(int mode, Context context) {
        // Same code table and range as getModeItem.
        return getModeItem(mode, context);
    }
}
