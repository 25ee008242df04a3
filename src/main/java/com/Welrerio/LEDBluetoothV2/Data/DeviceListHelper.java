/*
 * Turns a list of addresses into LedDeviceInfo objects in the same order, filled from the records
 * that DeviceGroupStore saved under those addresses.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Builds device infos from addresses, with the model name, name, type and sub type saved by
 * DeviceGroupStore where the device was added.
 */
public class DeviceListHelper {
    public static ArrayList<LedDeviceInfo> getDevices(ArrayList<String> addresses, Context context) {
        ArrayList<LedDeviceInfo> devices = new ArrayList<>();
        // The records are read once for the whole list, and each address is used as the uniId key.
        JSONObject saved = DeviceGroupStore.readDevices(context);
        try {
            for (String address : addresses) {
                JSONObject record = saved.optJSONObject(address);
                LedDeviceInfo device;
                if (record == null) {
                    // An address with no record gets a null model name and the object's default
                    // name, type and sub type.
                    device = new LedDeviceInfo(address, null);
                } else {
                    // optString falls back to null because a record saved without a model name has
                    // no modelName key.
                    device = new LedDeviceInfo(address, record.optString("modelName", null));
                    device.setName(record.getString("name"));
                    device.setType(record.getInt("type"));
                    device.setSubType(record.getInt("subType"));
                }
                devices.add(device);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return devices;
    }
}
