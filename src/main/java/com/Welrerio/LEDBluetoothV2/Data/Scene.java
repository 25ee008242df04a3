package com.Welrerio.LEDBluetoothV2.Data;

import java.util.Date;

/**
 * A scene: a picture (saved under the scene id), a name and the colour sent to devices that have no
 * setting of their own for it.
 */
public class Scene {
    private String id;
    private String name;
    /**
     * Sent to devices with no DeviceSceneSetting for this scene.
     */
    private int color;
    /**
     * Stored by SceneStore as milliseconds since the epoch; must be set before save.
     */
    private Date date;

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

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
