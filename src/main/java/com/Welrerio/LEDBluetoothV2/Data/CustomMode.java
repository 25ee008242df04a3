package com.Welrerio.LEDBluetoothV2.Data;

import java.util.ArrayList;

/**
 * A saved custom mode: up to 16 colour steps, the speed byte (type) and the effect code
 * (EffectType.EFFECT_3A/3B/3C), sent as the custom-mode frame.
 */
public class CustomMode {
    private String id;
    private String name;
    private int type;
    private int effectType;
    /**
     * Starts empty; setSteps stores the given list itself rather than a copy.
     */
    private ArrayList<ColorStep> steps = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getEffectType() {
        return effectType;
    }

    public void setEffectType(int effectType) {
        this.effectType = effectType;
    }

    public ArrayList<ColorStep> getSteps() {
        return steps;
    }

    public void setSteps(ArrayList<ColorStep> steps) {
        this.steps = steps;
    }
}
