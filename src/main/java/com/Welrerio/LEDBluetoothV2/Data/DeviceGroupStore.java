/*
 * Keeps the saved device records and the group list as two JSON strings in one preferences file.
 * Each public method reads the whole JSON, changes it in memory and writes all of it back.
 * buildGroups joins the devices found with those records and memberships, giving one DeviceGroup
 * per saved group in saved order and the ungrouped group last. addToGroup and removeDevice take a
 * device out of every group before they change anything. A JSONException becomes a
 * RuntimeException.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;
import android.content.SharedPreferences;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The saved devices and groups, in the shared preferences "DeviceGroupStore": "devices" is a JSON
 * object of uniId -> {modelName, name, type, subType}; "groups" is a JSON array of {id, name, expanded,
 * devices: [uniId...]} in list order.
 */
public class DeviceGroupStore {

    /**
     * Every method opens this same preferences name, so all of them read and write one shared pair
     * of keys.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("DeviceGroupStore", Context.MODE_PRIVATE);
    }

    /**
     * This is package-private so DeviceListHelper reads the same records. When nothing is saved it
     * gets an empty object from the "{}" default, and stored text that does not parse throws.
     */
    static JSONObject readDevices(Context context) {
        try {
            return new JSONObject(prefs(context).getString("devices", "{}"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * When no group was ever saved this is an empty array, from the "[]" default.
     */
    private static JSONArray readGroups(Context context) {
        try {
            return new JSONArray(prefs(context).getString("groups", "[]"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * apply changes the in-memory preferences at once, so the next read in any method already sees
     * this write.
     */
    private static void writeDevices(JSONObject devices, Context context) {
        prefs(context).edit().putString("devices", devices.toString()).apply();
    }

    private static void writeGroups(JSONArray groups, Context context) {
        prefs(context).edit().putString("groups", groups.toString()).apply();
    }

    /**
     * Searches in list order and returns the first group with the id. Callers treat null as "no
     * such group" and change nothing.
     */
    private static JSONObject findGroup(JSONArray groups, String groupId) throws JSONException {
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("id").equals(groupId)) {
                return groups.getJSONObject(i);
            }
        }
        return null;
    }

    /** Removes uniId from every group's member list. */
    private static void removeMember(JSONArray groups, String uniId) throws JSONException {
        for (int i = 0; i < groups.length(); i++) {
            JSONArray members = groups.getJSONObject(i).getJSONArray("devices");
            // Runs backwards so a removal does not shift entries still to be checked. For example,
            // removing a from [a, b, a] removes index 2, keeps index 1 and removes index 0,
            // leaving [b].
            for (int j = members.length() - 1; j >= 0; j--) {
                if (members.getString(j).equals(uniId)) {
                    members.remove(j);
                }
            }
        }
    }

    /**
     * Gives the found devices their saved name, type and group, and sorts them into the saved
     * groups (in their saved order) followed by the group of devices in no group.
     */
    public static ArrayList<DeviceGroup> buildGroups(ArrayList<LedDeviceInfo> devices, Context context) {
        ArrayList<DeviceGroup> result = new ArrayList<>();
        JSONObject saved = readDevices(context);
        JSONArray groups = readGroups(context);
        // The empty id is what marks this group as the ungrouped one with no header.
        DeviceGroup ungrouped = new DeviceGroup("", "");
        try {
            // The groups are added at the same index they have in the JSON array, so result.get(i)
            // below is the group whose members are at groups[i].
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                DeviceGroup group = new DeviceGroup(g.getString("id"), g.getString("name"));
                group.setExpanded(g.getBoolean("expanded"));
                result.add(group);
            }
            for (LedDeviceInfo device : devices) {
                // The saved name, type and sub type are put on the device before it is placed.
                applyRecord(saved.optJSONObject(device.getUniId()), device);
                DeviceGroup target = ungrouped;
                // No loop stops early, so a uniId listed in several groups lands in the last one.
                // A uniId listed in none stays ungrouped.
                for (int i = 0; i < groups.length(); i++) {
                    JSONArray members = groups.getJSONObject(i).getJSONArray("devices");
                    for (int j = 0; j < members.length(); j++) {
                        if (members.getString(j).equals(device.getUniId())) {
                            target = result.get(i);
                        }
                    }
                }
                // An ungrouped device gets the empty group id.
                device.setGroupId(target.getId());
                target.getDevices().add(device);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // It is added after the loop so it is always last, even when it holds no devices.
        result.add(ungrouped);
        return result;
    }

    /** Gives a device just found its saved name, type and sub type, so the list sorts it by them. */
    public static void loadSaved(LedDeviceInfo device, Context context) {
        try {
            // Without a saved record the device keeps the values it already has.
            applyRecord(readDevices(context).optJSONObject(device.getUniId()), device);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The model name is not applied. A record without name, type or subType throws JSONException.
     */
    private static void applyRecord(JSONObject record, LedDeviceInfo device) throws JSONException {
        if (record != null) {
            device.setName(record.getString("name"));
            device.setType(record.getInt("type"));
            device.setSubType(record.getInt("subType"));
        }
    }

    public static DeviceGroup createGroup(String name, Context context) {
        // A random UUID string is never empty, so it cannot be mistaken for the ungrouped group's
        // id.
        DeviceGroup group = new DeviceGroup(UUID.randomUUID().toString(), name);
        JSONArray groups = readGroups(context);
        try {
            // The new group goes to the end of the list order, with no members and the default
            // expanded state.
            groups.put(new JSONObject().put("id", group.getId()).put("name", name)
                    .put("expanded", group.isExpanded()).put("devices", new JSONArray()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        writeGroups(groups, context);
        return group;
    }

    public static void deleteGroup(String groupId, Context context) {
        JSONArray groups = readGroups(context);
        try {
            // Every entry with the id is removed. Its former members are in no group, so the next
            // buildGroups shows them as ungrouped. Their device records stay.
            for (int i = groups.length() - 1; i >= 0; i--) {
                if (groups.getJSONObject(i).getString("id").equals(groupId)) {
                    groups.remove(i);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        writeGroups(groups, context);
    }

    public static void updateGroupName(DeviceGroup group, String name, Context context) {
        // The object passed in is renamed even when no saved group has its id. In that case the
        // array is written back unchanged.
        group.setName(name);
        JSONArray groups = readGroups(context);
        try {
            JSONObject g = findGroup(groups, group.getId());
            if (g != null) {
                g.put("name", name);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        writeGroups(groups, context);
    }

    /** Stores the group's expanded flag. */
    public static void saveExpanded(DeviceGroup group, Context context) {
        JSONArray groups = readGroups(context);
        try {
            JSONObject g = findGroup(groups, group.getId());
            if (g != null) {
                g.put("expanded", group.isExpanded());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        writeGroups(groups, context);
    }

    /**
     * Moves the device into the group: it leaves any other group, and the group's members become
     * its saved members plus uniIds (the members shown) plus the device.
     */
    public static void addToGroup(LedDeviceInfo device, ArrayList<String> uniIds, String groupId, Context context) {
        JSONArray groups = readGroups(context);
        try {
            // This runs even when groupId is not found, so the device then ends up in no group.
            // Only the device is removed from other groups; the uniIds are not.
            removeMember(groups, device.getUniId());
            JSONObject g = findGroup(groups, groupId);
            if (g != null) {
                JSONArray members = g.getJSONArray("devices");
                // Entries already present are skipped. For example, saved members [a] with uniIds
                // [a, b] and device c give [a, b, c].
                ArrayList<String> add = new ArrayList<>(uniIds);
                add.add(device.getUniId());
                for (String uniId : add) {
                    boolean found = false;
                    for (int j = 0; j < members.length(); j++) {
                        if (members.getString(j).equals(uniId)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        members.put(uniId);
                    }
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        writeGroups(groups, context);
    }

    /** Takes the device out of its group. */
    public static void removeDevice(String uniId, Context context) {
        // Only the membership goes; the device record under "devices" stays.
        JSONArray groups = readGroups(context);
        try {
            removeMember(groups, uniId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        writeGroups(groups, context);
    }

    public static void updateDeviceName(LedDeviceInfo device, String name, Context context) {
        JSONObject devices = readDevices(context);
        try {
            JSONObject record = devices.optJSONObject(device.getUniId());
            // With no record yet, one is built from the device's current fields, so the type and
            // subType keys exist when applyRecord later reads them.
            if (record == null) {
                record = toRecord(device);
                devices.put(device.getUniId(), record);
            }
            record.put("name", name);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        writeDevices(devices, context);
    }

    /** Saves (or overwrites) the device's model name, name, type and sub type. */
    public static void saveDevice(LedDeviceInfo device, Context context) {
        JSONObject devices = readDevices(context);
        try {
            // The whole record is replaced, including any name set earlier by updateDeviceName.
            devices.put(device.getUniId(), toRecord(device));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        writeDevices(devices, context);
    }

    /**
     * org.json's put with a null value removes the key, so a null model name is left out of the
     * record.
     */
    private static JSONObject toRecord(LedDeviceInfo device) throws JSONException {
        return new JSONObject().put("modelName", device.getModelName()).put("name", device.getName())
                .put("type", device.getType()).put("subType", device.getSubType());
    }
}
