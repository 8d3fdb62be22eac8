/*
 * Install outcomes with fixed int codes: 0 for OK, 1 for a generic error, 2 when no app is
 * installed.
 */
package com.dortalor.easyaccess.core.storage;

public enum InstallResult {


    OK(0),
    ERROR_GENERIC(1),
    NO_APP_INSTALLED(2);

    private final int code;

    InstallResult(int type) {
        this.code = type;
    }

    public final int getCode() {
        return code;
    }
}
