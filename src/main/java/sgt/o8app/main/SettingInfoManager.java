/*
 * Holds the user's settings from a settings response in one static instance. init copies the
 * values once, the static getters read them, and reset zeroes them and drops the instance so init
 * can run again. The getters dereference instance, so init must run before them.
 */
package sgt.o8app.main;

import app.util.Logger;
import data.SettingInfoResponse;

import java.util.List;

public class SettingInfoManager {
    // ====== member ======
    static public SettingInfoManager instance;
    public int layoutMode;
    public int soundVolume;
    public int musicVolume;
    public int brightness;
    public int textSize;
    public int vibration;
    public int autoSave;
    public List<SettingInfoResponse.MenuItemEntry> menuItems;

    // ====== constructor ======
    private SettingInfoManager(SettingInfoResponse.SettingsData sd) {
        // Plain copies of the response's settings values.
        layoutMode = sd.layoutMode;
        soundVolume = sd.soundVolume;
        musicVolume = sd.musicVolume;
        brightness = sd.brightness;
        textSize = sd.textSize;
        vibration = sd.vibration;
        autoSave = sd.autoSave;
        // Keeps a reference to the response's list, not a copy.
        menuItems = sd.menuItems;
    }

    // ====== reset ======
    static public void reset() {
        if (instance != null) {
            // Clearing here also empties that same list inside the response object.
            instance.menuItems.clear();
            instance.menuItems = null;
            instance.layoutMode = 0;
            instance.soundVolume = 0;
            instance.musicVolume = 0;
            instance.brightness = 0;
            instance.textSize = 0;
            instance.vibration = 0;
            instance.autoSave = 0;
            instance = null;
        }
    }

    // ====== get method ======

    static public int getLayoutMode() {
        return instance.layoutMode;
    }

    static public int getAutoSave() {
        return instance.autoSave;
    }

    static public int getSoundVolume() {
        return instance.soundVolume;
    }

    static public int getTextSize() {
        return instance.textSize;
    }

    static public int getVibration() {
        return instance.vibration;
    }

    public static void init(SettingInfoResponse.SettingsData sd) {
        // A second init keeps the old values; call reset first to load new ones.
        if (instance == null)
            instance = new SettingInfoManager(sd);
        else
            Logger.warn("SettingInfoManager has already been created.");
    }

}
