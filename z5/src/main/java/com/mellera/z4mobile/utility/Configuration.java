/*
 * Stores user settings as boolean and int values in a private preferences file named
 * "userPreferences", through static getter and setter pairs. initConfiguration must run before any
 * other method, because each one reads the static sharedPrefs field, which stays null until then
 * and would throw a NullPointerException. Setters use apply(), which updates the in-memory values
 * at once and writes to disk in the background. Getters return a fixed default when the key was
 * never stored.
 */
package com.mellera.z4mobile.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class manages the SharedPrefs, which needs to be initialized soon.
 */
public class Configuration {
    /**
     * Reference to the shared prefs
     */
    static SharedPreferences sharedPrefs;

    /**
     * Initializes configuration
     * @param context
     */
    public static void initConfiguration(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app; calling this again simply
        // replaces the stored reference.
        Configuration.sharedPrefs = context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Setter, and saves the result.
     * @param startMuted
     */
    public static void setStartMuted(boolean startMuted){
        sharedPrefs.edit().putBoolean("startCallMuted", startMuted).apply();
    }

    /**
     * Simple getter
     * @return
     */
    public static boolean getStartMuted() {
        return sharedPrefs.getBoolean("startCallMuted", false);
    }

    /**
     * Setter, and saves the result.
     * @param vibrateEnabled
     */
    public static void setVibrateEnabled(boolean vibrateEnabled){
        sharedPrefs.edit().putBoolean("vibrateOnCall", vibrateEnabled).apply();
    }

    /**
     * Simple getter
     * @return
     */
    public static boolean getVibrateEnabled() {
        // Vibration counts as on until a value has been saved.
        return sharedPrefs.getBoolean("vibrateOnCall", true);
    }

    /**
     * Setter, and saves the result.
     * @param ringtoneEnabled
     */
    public static void setRingtoneEnabled(boolean ringtoneEnabled){
        sharedPrefs.edit().putBoolean("ringtoneOnCall", ringtoneEnabled).apply();
    }

    /**
     * Simple getter
     * @return
     */
    public static boolean getRingtoneEnabled() {
        return sharedPrefs.getBoolean("ringtoneOnCall", false);
    }


    /**
     * Setter, and saves the result.
     * @param includeLocal
     */
    public static void setIncludeLocal(boolean includeLocal){
        sharedPrefs.edit().putBoolean("includeLocal", includeLocal).apply();
    }

    /**
     * Simple getter
     * @return
     */
    public static boolean getIncludeLocal() {
        return sharedPrefs.getBoolean("includeLocal", false);
    }
    
    public static void setFirstLogin(String username, boolean firstLogin){
        // The key includes the username, so each user has their own flag: "user1" is stored under
        // "firstLogin_user1".
        sharedPrefs.edit().putBoolean("firstLogin_" + username, firstLogin).apply();
    }
    
    public static boolean getFirstLogin(String username){
        // Defaults to true, so a username with no stored flag is treated as logging in for the
        // first time.
        return sharedPrefs.getBoolean("firstLogin_" + username, true);
    }

    public static void setSavePassword(boolean checked){
        sharedPrefs.edit().putBoolean("savePassword", checked).apply();
    }
    
    public static boolean getSavePassword(){
        return sharedPrefs.getBoolean("savePassword", false);
    }


    public static boolean getLoggedOut() {
        // Defaults to true, so until setLoggedOut is called the app treats the user as logged out.
        return sharedPrefs.getBoolean("loggedOut", true);
    }

    public static void setLoggedOut(boolean loggedOut) {
        sharedPrefs.edit().putBoolean("loggedOut", loggedOut).apply();
    }

    public static int getSelectedTab() {
        // Falls back to tab index 2 when no tab has been saved yet.
        return sharedPrefs.getInt("selectedTab", 2);
    }

    public static void setSelectedTab(int selectedTab) {
        sharedPrefs.edit().putInt("selectedTab", selectedTab).apply();
    }

    public static boolean getShowNotSupported() {
        // Defaults to true, so the message shows until it is switched off.
        return sharedPrefs.getBoolean("showNotSupported", true);
    }

    public static void setShowNotSupported(boolean showNotSupported) {
        sharedPrefs.edit().putBoolean("showNotSupported", showNotSupported).apply();
    }

}
