/*
 * Joins a named Wi-Fi network by discarding any saved configuration for it, then adding a fresh
 * open or WPA configuration and enabling it. connect issues the request and calls onConnecting.
 * The outcome comes from connectionReceiver, when a broadcast finds the target joined, or from a
 * TimeoutTask run 6000 ms later. connectPending is checked under this object's monitor by connect,
 * the receiver and the timeout, so one attempt runs at a time and only the first of receiver and
 * timeout reports a result. disconnect returns to the network seen at construction, and
 * removeAllNetworks drops the networks this instance enabled.
 */
package com.dortalor.easyaccess.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dortalor.easyaccess.core.storage.AndroidUtils;
import com.dortalor.easyaccess.core.tcp.SsidStore;
import com.dortalor.easyaccess.data.credentials.DefaultPasswordStore;
import com.dortalor.easyaccess.security.transform.WifiPasswordStore;

import java.util.HashSet;
import java.util.List;

public class WifiConnector extends ConnectivityManager.NetworkCallback implements WifiConnectionController {

    /**
     * True from the moment connect accepts an attempt until it is reported connected or failed;
     * while it is set, further connect calls return without any callback.
     */
    private boolean connectPending = false;
    private Context context;
    private WifiManager wifiManager;
    private ConnectionListener listener;
    /**
     * Plain SSID at construction, the network disconnect tries to return to; empty when no SSID
     * was reported.
     */
    private String initialSsid;
    /**
     * Network of the latest attempt that issued an enable request; null before that, which makes
     * isConnectedToTarget false.
     */
    private String targetSsid = null;
    private ConnectivityManager connectivityManager;
    /**
     * The timeout of the current attempt, cleared when it runs or when the receiver cancels it.
     */
    private TimeoutTask timeoutTask = null;
    /**
     * SSIDs of networks this instance enabled; removeAllNetworks works from this set only.
     */
    private HashSet<String> knownSsids = new HashSet<>();
    /**
     * Records every SSID that connect adds a configuration for, even when addNetwork fails.
     */
    private SsidStore savedDevices = new SsidStore();

    /**
     * Supplies the WPA passphrase for an SSID.
     */
    private WifiPasswordStore passwordStore = new DefaultPasswordStore();

    public WifiConnector(final Context context, ConnectionListener listener) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;

        WifiInfo info = wifiManager.getConnectionInfo();
        initialSsid = AndroidUtils.stripQuotes(info.getSSID());
    }

    private boolean connectToSsid(String ssid) {
        // Uses the first saved configuration whose quoted SSID matches; true only means the switch
        // was requested, not that the link is up.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                if (configuration.SSID != null && configuration.SSID.equals("\"" + ssid + "\"")) {
                    wifiManager.disconnect();
                    // Passing true disables the other networks so the device attempts only this
                    // one; the disconnect before and the reconnect after make it switch now.
                    wifiManager.enableNetwork(configuration.networkId, true);
                    wifiManager.reconnect();
                    return true;
                }

            }
        }
        return false;
    }

    private boolean isConnectedToTarget() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String connected = AndroidUtils.stripQuotes(info.getSSID());
        // Requires a non-empty plain SSID equal to the target and a supplicant state of associated
        // or completed.
        return !TextUtils.isEmpty(connected) && connected.equals(targetSsid) && isSupplicantConnected(info);
    }

    private boolean isSupplicantConnected(WifiInfo info) {
        SupplicantState state = info.getSupplicantState();
        for (SupplicantState connected : connectedStates) {
            if (connected == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * The two supplicant states counted as connected; as an instance field it is set before the
     * constructor body runs, even though it is declared after the methods.
     */
    private SupplicantState[] connectedStates = new SupplicantState[] {SupplicantState.ASSOCIATED, SupplicantState.COMPLETED};

    @Override
    public void connect(String ssid, SecurityType security) {
        // Clears any transport request left by AndroidUtils.setConnectionMode before switching
        // networks.
        AndroidUtils.unregisterNetworkCallback(context);

        Log.d("DeviceConnection", "Connecting to device " + ssid);

        // The check and the set happen under the monitor, so two overlapping calls cannot both
        // start an attempt.
        synchronized (this) {
            if (connectPending) {
                return;
            }
            connectPending = true;
        }
        boolean connected = false;
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Counts as already connected only when Wi-Fi is available, the supplicant is associated
        // or completed, and the reported SSID equals the quoted name; any other current network
        // falls through to reconfiguration.
        if ((connectionInfo != null && mWifi != null && mWifi.isAvailable() && isSupplicantConnected(connectionInfo))) {
            Log.d("DeviceConnection", "Already connected");
            if (connectionInfo.getSSID().equals(AndroidUtils.quoteSsid(ssid)))
                connected = true;
        }
        if (connected) {
            // This path reports onConnected directly, with no onConnecting and no timeout.
            connectPending = false;
            listener.onConnected(ssid);
        } else {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration configuration : configuredNetworks) {
                    // Every saved entry for this SSID is removed so the fresh configuration stands
                    // alone; a removal the system refuses is only logged.
                    if (configuration.SSID != null && configuration.SSID.equals("\"" + ssid + "\"")) {
                        Log.d("DeviceConnection", "Removing previous");
                        // Remove the existing configuration for this network
                        boolean result = wifiManager.removeNetwork(configuration.networkId);
                        if (!result) {
                            Log.d("DeviceConnection", "Network not removed");
                        }
                    }
                }
            }
            // Try to connect to the network
            WifiConfiguration newConfig = new WifiConfiguration();
            newConfig.SSID = "\"" + ssid + "\"";
            // With neither WPA nor None, only the SSID is set on the new configuration.
            if (security == SecurityType.None) {
                newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                newConfig.priority = 12245933;
                newConfig.status = WifiConfiguration.Status.ENABLED;

            } else if (security == SecurityType.WPA) {
                String password = passwordStore.getPassword(ssid);
                if (password != null) {
                    // A missing password leaves preSharedKey unset.
                    newConfig.preSharedKey = "\"" + password + "\"";
                }
                newConfig.priority = 12245933;
                // Marks the network hidden so the device probes for it by name even when it is not
                // broadcast.
                newConfig.hiddenSSID = true;
                newConfig.status = WifiConfiguration.Status.ENABLED;

                // Allowing both TKIP and CCMP ciphers and both the WPA and RSN protocols lets the
                // configuration match WPA and WPA2 access points.
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            }
            // addNetwork returns -1 when the system rejects the configuration; that is only
            // logged, and connectToSsid may still find an older entry that was not removed.
            int netId = wifiManager.addNetwork(newConfig);
            savedDevices.add(ssid);
            if (netId == -1) {
                Log.d("DeviceConnection", "Failed to add network");
            }
            connected = connectToSsid(ssid);
            Log.d("DeviceConnection", "Connection successful: " + connected);

            if (connected) {
                targetSsid = ssid;
                knownSsids.add(ssid);
                listener.onConnecting(ssid);
                timeoutTask = new TimeoutTask(targetSsid);
                // new Handler binds to the calling thread's Looper, so connect must run on a
                // thread that has one.
                new Handler().postDelayed(
                        timeoutTask,
                        6000
                );
            } else {
                // With no matching saved configuration, the attempt ends at once with
                // onConnectFailed.
                connectPending = false;
                listener.onConnectFailed(ssid);
            }
        }
    }

    @Override
    public void disconnect() {
        // With no initial network to return to (an empty SSID) or none configured under its
        // name, the Wi-Fi is disconnected.
        if (initialSsid == null || !connectToSsid(initialSsid)) {
            wifiManager.disconnect();
        }
    }

    @Override
    public void removeAllNetworks() {
        // knownSsids is not cleared, so a later call tries the same names again.
        for (String ssid : knownSsids) {
            removeNetwork(ssid);
        }
    }

    @Override
    public void removeNetwork(String candidateSsid) {
        // Removes every saved entry with the quoted SSID and ignores the result of each removal.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                if (configuration.SSID != null && configuration.SSID.equals("\"" + candidateSsid + "\"")) {
                    wifiManager.removeNetwork(configuration.networkId);
                }
            }
        }
    }

    /**
     * Public so it can be registered for network change broadcasts; it ignores broadcasts while no
     * attempt is pending.
     */
    public final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            synchronized (WifiConnector.this) {
                if (!connectPending) {
                    return;
                }

                boolean connected = isConnectedToTarget();

                // If the device is not yet on the target, the attempt stays open for the next
                // broadcast or the timeout.
                if (connected) {
                    if (timeoutTask != null) {
                        // Cancelling stops the timeout from later reporting a failure for an
                        // attempt already reported as connected.
                        timeoutTask.cancel();
                        timeoutTask = null;
                    }
                    connectPending = false;
                    Log.d("DeviceConnection", "Network change: connected to required network");
                    listener.onConnected(targetSsid);
                }

            }
        }
    };

    private class TimeoutTask implements Runnable {

        /**
         * Set by cancel under the connector's monitor and read under it in run.
         */
        private boolean cancelled = false;
        /**
         * SSID of the attempt this task belongs to, used in the failure report.
         */
        private String ssid;

        TimeoutTask(String ssid) {
            this.ssid = ssid;
        }

        private void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            synchronized (WifiConnector.this) {
                if (cancelled) {
                    return;
                }
                boolean connected = isConnectedToTarget();
                if (connected) {
                    connectPending = false;
                    Log.d("DeviceConnection", "After timeout: connected to required network");
                    listener.onConnected(targetSsid);
                } else if (!cancelled && connectPending) {
                    listener.onConnectFailed(ssid);
                    connectPending = false;
                }
                // Clears the field only if it still points at this task, so a newer attempt's
                // timeout is not lost.
                if (timeoutTask == this) {
                    timeoutTask = null;
                }
            }
        }
    }

}
