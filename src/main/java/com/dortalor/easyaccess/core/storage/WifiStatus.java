/*
 * Wi-Fi states as int codes; the only state is Wi-Fi disabled, code 0.
 */
package com.dortalor.easyaccess.core.storage;

public enum WifiStatus {

    WIFI_DISABLED(0);

    private final int code;

    WifiStatus(int type) {
        this.code = type;
    }

    public int getCode() {
        return code;
    }

}
