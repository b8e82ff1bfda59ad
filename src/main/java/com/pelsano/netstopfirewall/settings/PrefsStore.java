/*
 * Stores two boolean flags in the app's default SharedPreferences: whether the user activated the
 * VPN, and whether FirewallService is running. Both read as false until first written.
 */
package com.pelsano.netstopfirewall.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Access to shared preferences storage.
 */
public class PrefsStore {

    private final SharedPreferences prefs;


    public PrefsStore(Context context) {

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

    }


    public boolean isVpnActivated() {

        return prefs.getBoolean("key_vpn_is_activated_by_user", false);

    }

    public void setVpnActivated(boolean value) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_vpn_is_activated_by_user", value);
        // commit() writes synchronously and notifies registered listeners.
        editor.commit();

    }


    public boolean isServiceRunning() {

        // MainActivity's listener matches this key string literally, so both places must change
        // together.
        return prefs.getBoolean("key_service_is_running", false);

    }

    public void setServiceRunning(boolean value) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_service_is_running", value);
        editor.commit();

    }


    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {

        prefs.registerOnSharedPreferenceChangeListener(listener);

    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {

        prefs.unregisterOnSharedPreferenceChangeListener(listener);

    }

}
