/*
 * Chooses the network setup WifiConnector.connect builds: WPA gives a pre-shared-key network, None
 * an open one.
 */
package com.dortalor.easyaccess.core.wifi;

public enum SecurityType {
    WPA,
    None
}
