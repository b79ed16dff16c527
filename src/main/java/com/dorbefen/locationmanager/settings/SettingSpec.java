package com.dorbefen.locationmanager.settings;

/** One setting of SettingsManager: its type code, key, default, setter and bounds. */
public class SettingSpec {
    /** 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array. */
    public int type;
    public String key;
    /**
     * Nothing here checks defaultValue or minValue against type.
     */
    public Object defaultValue;
    /** A method of SettingsManager that takes the value, or null. */
    public String setterName;
    public Object minValue;
    public boolean readOnly;
    public boolean persistent;
}
