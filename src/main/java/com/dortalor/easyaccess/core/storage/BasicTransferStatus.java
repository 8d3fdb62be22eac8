/*
 * Transfer outcomes with fixed int codes, from 0 for OK to 3 for a file that is too big.
 */
package com.dortalor.easyaccess.core.storage;

public enum BasicTransferStatus {

    OK(0),
    USER_CANCELED(1),
    GENERIC_ERROR(2),
    FILE_TOO_BIG(3);

    private final int code;

    BasicTransferStatus(int type) {
        this.code = type;
    }

    public int getCode() {
        return code;
    }
}
