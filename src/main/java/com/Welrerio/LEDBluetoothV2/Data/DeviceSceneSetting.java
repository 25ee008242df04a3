/*
 * A plain holder for one device's setting in one scene, read and written by DeviceSceneStore.
 */
package com.Welrerio.LEDBluetoothV2.Data;

/**
 * What one device shows in one scene: type 1 a colour, type 2 a brightness (0..100).
 */
public class DeviceSceneSetting {
    private String sceneId;
    private String deviceId;
    /**
     * The type selects which of color or brightness applies. Both fields are set and stored either
     * way.
     */
    private int type;
    private int color;
    /**
     * The brightness is meant to be in 0..100, but no setter checks the range.
     */
    private int brightness;

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }
}
