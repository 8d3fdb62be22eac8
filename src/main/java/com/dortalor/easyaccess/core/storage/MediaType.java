/*
 * Media kinds with fixed int values: 0 photo, 1 video, 2 document.
 */
package com.dortalor.easyaccess.core.storage;

public enum MediaType {

    PHOTO(0),
    VIDEO(1),
    DOCUMENT(2);

    private final int value;

    MediaType(int type) {
        this.value = type;
    }

    public int getValue() {
        return value;
    }
}
