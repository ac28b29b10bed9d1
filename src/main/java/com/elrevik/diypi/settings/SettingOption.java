/*
 * A settings menu entry whose child labels come from a string-array resource, looked up through
 * MyApplication.context on each call; id 0 means no children.
 */
package com.elrevik.diypi.settings;

import com.player.activity.MyApplication;

/**
 * An entry of the settings menu; its children are the labels of a string-array (0: none).
 */
public class SettingOption {
    public final String name;
    private final int childrenId;

    public SettingOption(String name, int childrenId) {
        this.name = name;
        this.childrenId = childrenId;
    }

    public String[] getChildren() {
        return childrenId == 0 ? new String[0] : MyApplication.context.getResources().getStringArray(childrenId);
    }

    public String getChildName(int index) {
        // Loads the array again on every call; an index outside it throws
        // ArrayIndexOutOfBoundsException, and with id 0 every index does.
        return getChildren()[index];
    }
}
