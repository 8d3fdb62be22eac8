// Stand-in for the app-updater library's error type.
package c.c.a.a.h;

public enum a_2 {
    /** The installed package's info could not be read. */
    PACKAGE_INFO_UNAVAILABLE
}
