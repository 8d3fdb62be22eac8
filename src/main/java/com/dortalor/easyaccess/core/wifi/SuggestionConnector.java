/*
 * Connects to device Wi-Fi networks by asking ConnectivityManager for one network request per
 * SSID, with a WPA2 passphrase from the password store when the security type is WPA. The
 * callbacks map owns each live request: connect replaces any earlier request for the SSID, release
 * unregisters it, and onUnavailable forgets it. When a network becomes available the whole process
 * is bound to it, and the binding is dropped on disconnect or when that network is lost.
 */
package com.dortalor.easyaccess.core.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortalor.easyaccess.core.tcp.SsidStore;
import com.dortalor.easyaccess.data.credentials.DefaultPasswordStore;
import com.dortalor.easyaccess.security.transform.WifiPasswordStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Android 10+ connector: each SSID gets its own network request, held until it is released.
 * Listener calls arrive on the main thread.
 */
public class SuggestionConnector implements WifiConnectionController {

    private final ConnectivityManager connectivityManager;
    private final ConnectionListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Live request per SSID; an entry here means its callback is still registered with
     * ConnectivityManager.
     */
    private final Map<String, ConnectivityManager.NetworkCallback> callbacks = new HashMap<>();
    /**
     * SSID of the latest request made; disconnect releases only this one.
     */
    private String currentSsid = null;
    private SsidStore savedDevices = new SsidStore();

    private WifiPasswordStore passwordStore = new DefaultPasswordStore();

    public SuggestionConnector(Context context, ConnectionListener listener) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    @Override
    public void connect(String ssid, SecurityType security) {
        Log.d("DeviceConnection", "Requesting network " + ssid);
        // Recorded even when the request below fails to build.
        savedDevices.add(ssid);
        // A new attempt for the same SSID replaces the old request.
        release(ssid);

        NetworkRequest request;
        try {
            WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            if (security == SecurityType.WPA) {
                String password = passwordStore.getPassword(ssid);
                // Without a saved key the specifier carries no passphrase.
                if (password != null) {
                    specifier.setWpa2Passphrase(password);
                }
            }
            // Dropping the internet capability lets a device network that has no internet access
            // still satisfy the request.
            request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier.build())
                    .build();
        } catch (IllegalArgumentException e) {
            // Thrown for an SSID or passphrase the platform does not accept.
            Log.d("DeviceConnection", "Invalid network " + ssid, e);
            listener.onConnectFailed(ssid);
            return;
        }

        ConnectivityManager.NetworkCallback callback = new SsidCallback(ssid);
        callbacks.put(ssid, callback);
        currentSsid = ssid;
        listener.onConnecting(ssid);
        connectivityManager.requestNetwork(request, callback, mainHandler);
    }

    @Override
    public void disconnect() {
        if (currentSsid != null) {
            release(currentSsid);
            currentSsid = null;
        }
        // Runs even with no current SSID, so the process binding is always cleared.
        connectivityManager.bindProcessToNetwork(null);
    }

    @Override
    public void removeAllNetworks() {
        // Copies the keys because release removes entries while the loop runs.
        for (String ssid : new ArrayList<>(callbacks.keySet())) {
            release(ssid);
        }
    }

    @Override
    public void removeNetwork(String candidateSsid) {
        release(candidateSsid);
    }

    /**
     * Does nothing for an SSID with no live request.
     */
    private void release(String ssid) {
        ConnectivityManager.NetworkCallback callback = callbacks.remove(ssid);
        if (callback == null) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException e) {
            // Already unregistered.
        }
    }

    /**
     * Reports the outcome of one SSID's request.
     */
    private class SsidCallback extends ConnectivityManager.NetworkCallback {

        private final String ssid;

        SsidCallback(String ssid) {
            this.ssid = ssid;
        }

        @Override
        public void onAvailable(Network network) {
            // Binds all of the process's traffic to this network before the listener hears of it.
            connectivityManager.bindProcessToNetwork(network);
            listener.onConnected(ssid);
        }

        @Override
        public void onUnavailable() {
            // The platform has already dropped the request, so it is only forgotten here.
            if (callbacks.get(ssid) == this) {
                callbacks.remove(ssid);
            }
            listener.onConnectFailed(ssid);
        }

        @Override
        public void onLost(Network network) {
            // Traffic bound to a lost network would fail, so the binding goes with it.
            if (network.equals(connectivityManager.getBoundNetworkForProcess())) {
                connectivityManager.bindProcessToNetwork(null);
            }
            listener.onDisconnected(ssid);
        }
    }
}
