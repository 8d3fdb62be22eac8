/*
 * Transfer outcomes with fixed int codes; the first four have the same names and codes as
 * BasicTransferStatus, and code 4 marks a file that is not local.
 */
package com.dortalor.easyaccess.core.storage;

public enum FileTransferStatus {

    OK(0),
    USER_CANCELED(1),
    GENERIC_ERROR(2),
    FILE_TOO_BIG(3),
    FILE_NOT_LOCAL(4);

    private final int code;

    FileTransferStatus(int type) {
        this.code = type;
    }

    public int getCode() {
        return code;
    }
}
