// Stand-in for the app-updater library's update description.
package c.c.a.a.j;

import java.net.URL;

public class b_2 {
    private final String version;
    private final Integer versionCode;
    private final String notes;
    private final URL url;

    public b_2(String version, Integer versionCode, String notes, URL url) {
        this.version = version;
        this.versionCode = versionCode;
        this.notes = notes;
        this.url = url;
    }

    /** Latest version name. */
    public String a() {
        return version;
    }

    /** Latest version code. */
    public Integer b() {
        return versionCode;
    }

    /** Release notes. */
    public String c() {
        return notes;
    }

    /** URL of the update. */
    public URL d() {
        return url;
    }
}
