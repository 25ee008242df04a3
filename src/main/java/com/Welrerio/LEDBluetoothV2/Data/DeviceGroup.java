package com.Welrerio.LEDBluetoothV2.Data;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;

/**
 * A group of devices on the list. The list's last group holds the devices in no group: it has the
 * id "", shows no header (not visible) and is always expanded.
 */
public class DeviceGroup {
    /**
     * Compared with "" to tell the group of ungrouped devices; must not be null, or isVisible
     * throws.
     */
    private String id;
    private String name;
    /**
     * New groups start expanded; buildGroups then sets the saved flag on each saved group.
     */
    private boolean expanded = true;
    private ArrayList<LedDeviceInfo> devices = new ArrayList<>();

    public DeviceGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isVisible() {
        return !id.equals("");
    }

    /**
     * The live list, not a copy: buildGroups fills it by adding to it directly.
     */
    public ArrayList<LedDeviceInfo> getDevices() {
        return devices;
    }

    /**
     * One uniId per member, in member order.
     */
    public ArrayList<String> getDeviceUniIds() {
        ArrayList<String> uniIds = new ArrayList<>();
        for (LedDeviceInfo device : devices) {
            uniIds.add(device.getUniId());
        }
        return uniIds;
    }
}
