/*
 * Three-part version number, major.minor.patch, compared field by field; the two-part constructor
 * sets patch to 0.
 */
package com.dortalor.easyaccess.version;

public class Version implements Comparable<Version> {

    private int major;
    private int minor;
    private int patch;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
        // Version(1, 2) therefore equals, and compares as equal to, Version(1, 2, 0).
        this.patch = 0;
    }

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Override
    public int compareTo(Version other) {
        // A null counts as smaller than any version.
        if (other == null) {
            return 1;
        }
        // Major decides first, then minor, then patch: 1.2 against 1.10 compares minors 2 and 10
        // and returns -1.
        if (this.major > other.major) {
            return 1;
        } else if (this.major < other.major) {
            return -1;
        }
        if (this.minor > other.minor) {
            return 1;
        } else if (this.minor < other.minor) {
            return -1;
        }
        if (this.patch > other.patch) {
            return 1;
        } else if (this.patch < other.patch) {
            return -1;
        }

        return 0;
    }

    /**
     * Agrees with compareTo; hashCode agrees with it.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Version))
            return false;
        Version that = (Version) obj;
        if (this.major != that.major)
            return false;
        if (this.minor != that.minor)
            return false;
        if (this.patch != that.patch)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the three fields with factor 31, so 1.2.0 gives (1*31+2)*31+0 = 1023.
        return (major * 31 + minor) * 31 + patch;
    }
}
