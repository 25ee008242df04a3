/*
 * Adapts a list of DeviceGroup objects to an expandable list, with each group as a parent row and
 * its devices as child rows. Rows are reused through convertView, so each bind resets text,
 * visibility and click listeners from the current group or device. Each tap is passed on to the
 * single Listener. Ids are plain positions and hasStableIds is false, so an id does not follow an
 * item when the list changes. The groups list is held by reference, so the caller's changes appear
 * once the list view refreshes.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroup;
import com.Welrerio.LEDBluetoothV2.Data.DeviceGroupStore;

import java.util.ArrayList;

/**
 * The device list: one row per group (on, off, open, more; a tap shows or hides its devices) and
 * one row per device. A device not added yet (type 0) offers Add; an added one opens on a tap and
 * offers on and more, and Connect while it is not connected. The group of devices in no group
 * shows no row of its own.
 */
public class DeviceAdapter extends BaseExpandableListAdapter {

    /**
     * Receives every button and row tap; the click handlers call it directly, so it must be set
     * before the user can tap a row.
     */
    public interface Listener {
        void onGroupOpen(DeviceGroup group);

        void onGroupPower(DeviceGroup group, boolean turnOn);

        void onGroupMenu(DeviceGroup group);

        void onDeviceOpen(LedDeviceInfo device);

        void onDeviceMenu(LedDeviceInfo device);

        void onDevicePower(LedDeviceInfo device);

        void onDeviceLoad(LedDeviceInfo device);

        void onDeviceConnect(LedDeviceInfo device);
    }

    /**
     * Used to inflate rows and to store a group's expanded flag.
     */
    private final Context context;
    /**
     * Held by reference, not copied.
     */
    private final ArrayList<DeviceGroup> groups;
    private Listener listener;

    public DeviceAdapter(Context context, ArrayList<DeviceGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Flips the group's expanded flag and stores it. */
    public void toggleGroup(int groupPosition) {
        // Changes only the group's flag and its stored copy; the list view's own expanded state is
        // not touched here.
        DeviceGroup group = groups.get(groupPosition);
        group.setExpanded(!group.isExpanded());
        DeviceGroupStore.saveExpanded(group, context);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no devices has no child rows.
        return groups.get(groupPosition).getDevices().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getDevices().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids; with hasStableIds false, the list view does not rely on them
        // staying the same after a data change.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows report selectable; a tap on one is also handled by the row's own click
        // listener set in getChildView.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when there is no row to reuse; attachToRoot is false because the list
            // view adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_devicelist_group, parent, false);
        }
        final DeviceGroup group = groups.get(groupPosition);
        // Only the header area is hidden for a group that is not visible; its device rows can
        // still appear beneath it when it is expanded.
        convertView.findViewById(R.id.item_devicelist_group_layoutHeader)
                .setVisibility(group.isVisible() ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.item_devicelist_group_tvName))
                .setText(group.getName() + " (" + group.getDevices().size() + ")");
        // Listeners are set on every bind so that a reused row calls back with the group it now
        // shows, not the one it showed before.
        convertView.findViewById(R.id.item_devicelist_group_btnOn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupPower(group, true);
            }
        });
        convertView.findViewById(R.id.item_devicelist_group_btnOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupPower(group, false);
            }
        });
        convertView.findViewById(R.id.item_devicelist_group_btnOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupOpen(group);
            }
        });
        convertView.findViewById(R.id.item_devicelist_group_btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupMenu(group);
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_devicelist_device, parent, false);
        }
        final LedDeviceInfo device = groups.get(groupPosition).getDevices().get(childPosition);
        // Type 0 marks a device that is not added yet; the visibility of each button below follows
        // from this flag and the connection state.
        boolean added = device.getType() != 0;
        LedDeviceInfo.DeviceState state = device.getState();

        // A null or empty name falls back to the model name.
        String name = device.getName();
        ((TextView) convertView.findViewById(R.id.item_devicelist_device_tvName))
                .setText(name == null || name.equals("") ? device.getModelName() : name);
        ((TextView) convertView.findViewById(R.id.item_devicelist_device_tvInfo)).setText(device.getUniId());

        Button btnAdd = (Button) convertView.findViewById(R.id.item_devicelist_device_btnAdd);
        Button btnConnect = (Button) convertView.findViewById(R.id.item_devicelist_device_btnConnect);
        Button btnPower = (Button) convertView.findViewById(R.id.item_devicelist_device_btnPower);
        Button btnMenu = (Button) convertView.findViewById(R.id.item_devicelist_device_btnMenu);
        // An added device in STATE_CONNECTED shows Power and Menu. An added device that is not
        // connected also shows Connect. While connecting, Connect is shown disabled with the
        // connecting label. A type 0 device shows Add only.
        btnAdd.setVisibility(added ? View.GONE : View.VISIBLE);
        btnPower.setVisibility(added ? View.VISIBLE : View.GONE);
        btnMenu.setVisibility(added ? View.VISIBLE : View.GONE);
        btnConnect.setVisibility(added && state != LedDeviceInfo.DeviceState.STATE_CONNECTED ? View.VISIBLE : View.GONE);
        // Enabled in every state except connecting, so a second tap cannot start another attempt
        // while one is running.
        btnConnect.setEnabled(state != LedDeviceInfo.DeviceState.STATE_CONNECTING);
        btnConnect.setText(state == LedDeviceInfo.DeviceState.STATE_CONNECTING
                ? R.string.devicelist_connecting : R.string.devicelist_connect);

        // Add and a row tap on a type 0 device both go to onDeviceLoad.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeviceLoad(device);
            }
        });
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeviceConnect(device);
            }
        });
        btnPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDevicePower(device);
            }
        });
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeviceMenu(device);
            }
        });
        // The type is read again at tap time, so a device added after this bind opens instead of
        // loading again.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device.getType() != 0) {
                    listener.onDeviceOpen(device);
                } else {
                    listener.onDeviceLoad(device);
                }
            }
        });
        return convertView;
    }
}
