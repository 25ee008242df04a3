package com.Welrerio.LEDBluetoothV2.Data;

/**
 * One colour step of a custom mode: its colour, its slot number (1..16) and the id of its mode.
 */
public class ColorStep {
    private int color;
    private int index;
    private String modeId;

    /**
     * modeId is not stored in JSON; CustomModeStore fills it in on load from the mode's id.
     */
    public ColorStep(int color, int index, String modeId) {
        this.color = color;
        this.index = index;
        this.modeId = modeId;
    }

    public int getColor() {
        return color;
    }

    public int getIndex() {
        return index;
    }

    public String getModeId() {
        return modeId;
    }
}
