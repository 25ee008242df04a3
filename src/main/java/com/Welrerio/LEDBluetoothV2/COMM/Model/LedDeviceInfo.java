package com.Welrerio.LEDBluetoothV2.COMM.Model;

/**
 * A bulb found by a scan: its address (the unique id), advertised model name, the name the user
 * gave it, type, sub type, firmware version (read from the bulb on connect), group and link state.
 */
public class LedDeviceInfo {

    public enum DeviceState {
        STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED
    }

    // advertised name prefixes of the bulbs this app drives; "LEDTimer" bulbs carry the timer module
    static final String[] LED_NAMES = {"LEDBlue", "LEDBLE", "LEDShoe", "FluxBlue", "LEDTimer"};

    /**
     * Unique id of the bulb; the getters return it as given and no setter changes it.
     */
    private String uniId;
    private String modelName;
    private String name;
    private int type;
    private int subType;
    private int version;
    private String groupId;
    /**
     * A new entry always starts disconnected.
     */
    private DeviceState state = DeviceState.STATE_DISCONNECTED;

    public LedDeviceInfo(String uniId, String modelName) {
        this.uniId = uniId;
        this.modelName = modelName;
        // The user name starts as the model name until setName replaces it.
        this.name = modelName;
    }

    /** Whether an advertised name belongs to one of the LED bulbs. */
    public static boolean isLedName(String advertisedName) {
        if (advertisedName == null) return false;
        // A prefix match, so any suffix after a listed name still counts; case must match exactly.
        for (String prefix : LED_NAMES) {
            if (advertisedName.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Whether the bulb carries the timer module (its own timer commands). */
    public static boolean isTimerModule(String advertisedName) {
        return advertisedName != null && advertisedName.startsWith("LEDTimer");
    }

    /** Types 21 (0x15) and 52 take the sun-mode timers of the "26" editor. */
    public static boolean usesSunModeFor26(int deviceType) {
        // Only these two types; every other type returns false.
        return deviceType == 0x15 || deviceType == 52;
    }

    public String getUniId() {
        return uniId;
    }

    public String getModelName() {
        return modelName;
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

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }
}
