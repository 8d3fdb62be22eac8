/*
 * Contract for joining, leaving and removing Wi-Fi networks by plain SSID, with a listener that
 * receives the progress of a connection attempt for each SSID.
 */
package com.dortalor.easyaccess.core.wifi;

public interface WifiConnectionController {
    public void connect(String ssid, SecurityType security);
    public void disconnect();
    void removeAllNetworks();

    void removeNetwork(String candidateSsid);

    public interface ConnectionListener {
        public void onConnecting(String ssid);
        public void onConnectFailed(String ssid);
        public void onDisconnected(String ssid);
        public void onConnected(String ssid);
    }
}
