package com.Welrerio.LEDBluetoothV2.Model;

/**
 * One entry of a popup menu or a checkable list: an id, the text shown and an optional object.
 */
public class MenuItem {
    public int id;
    public String title;
    public Object data;
    public boolean checked;

    /**
     * An item with no attached object: data is null and checked starts false.
     */
    public MenuItem(int id, String title) {
        this(id, title, null);
    }

    public MenuItem(int id, String title, Object data) {
        this.id = id;
        this.title = title;
        this.data = data;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
