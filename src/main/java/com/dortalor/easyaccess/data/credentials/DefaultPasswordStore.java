package com.dortalor.easyaccess.data.credentials;

import android.content.Context;

import com.dortalor.easyaccess.app.App;
import com.dortalor.easyaccess.security.transform.WifiPasswordStore;

/**
 * Reads the Wi-Fi key saved for an SSID in the "WifiKeys" preferences; null when none is saved.
 */
public class DefaultPasswordStore implements WifiPasswordStore {
    @Override
    public String getPassword(String ssid) {
        // Throws until App.onCreate has set the application context.
        return App.getAppContext().getSharedPreferences("WifiKeys", Context.MODE_PRIVATE).getString(ssid, null);
    }
}
