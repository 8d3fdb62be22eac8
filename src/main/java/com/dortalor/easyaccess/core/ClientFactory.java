/*
 * Chooses the Wi-Fi connection controller for the running Android version through the single
 * shared INSTANCE. Below API level 29 (Q, Android 10) it builds a WifiConnector; from 29 up it
 * builds a SuggestionConnector, and both get the same context and listener.
 */
package com.dortalor.easyaccess.core;

import android.content.Context;
import android.os.Build;

import com.dortalor.easyaccess.core.wifi.SuggestionConnector;
import com.dortalor.easyaccess.core.wifi.WifiConnectionController;
import com.dortalor.easyaccess.core.wifi.WifiConnector;

public final class ClientFactory {
    public static final ClientFactory INSTANCE = new ClientFactory();

    private ClientFactory() { }

    public final WifiConnectionController create(Context context, WifiConnectionController.ConnectionListener listener) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? new WifiConnector(context, listener)
                : new SuggestionConnector(context, listener);
    }
}
