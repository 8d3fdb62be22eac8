// Stand-in for the app-updater library: checks an in-memory "published release" instead of an app store.
package c.c.a.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import c.c.a.a.j.b_2;
import java.net.URL;

public class a_2 {

    public interface c_2 {
        void a(c.c.a.a.h.a_2 error);

        void b(b_2 update, Boolean isUpdateAvailable);
    }

    private static b_2 published;

    private final Context context;
    private c_2 listener;

    public a_2(Context context) {
        this.context = context;
    }

    /** Sets the release the stand-in store reports; a null version clears it. */
    public static synchronized void publish(String version, int versionCode, String notes, URL url) {
        published = version == null ? null : new b_2(version, versionCode, notes, url);
    }

    public static synchronized void clear() {
        published = null;
    }

    private static synchronized b_2 published() {
        return published;
    }

    public a_2 e(c_2 listener) {
        this.listener = listener;
        return this;
    }

    public void d() {
        final c_2 target = listener;
        Handler main = new Handler(Looper.getMainLooper());
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            info = null;
        }
        if (info == null) {
            main.post(() -> {
                if (target != null) {
                    target.a(c.c.a.a.h.a_2.PACKAGE_INFO_UNAVAILABLE);
                }
            });
            return;
        }
        String installed = info.versionName == null ? "0" : info.versionName;
        b_2 latest = published();
        // With nothing published, the installed version is reported as the latest, so the listener
        // gets false; the library would ask its update source instead.
        if (latest == null) {
            latest = new b_2(installed, (int) info.getLongVersionCode(), null, null);
        }
        final b_2 update = latest;
        final boolean newer = compareVersions(update.a(), installed) > 0;
        main.post(() -> {
            if (target != null) {
                target.b(update, newer);
            }
        });
    }

    /** Compares dot-separated numeric versions part by part; missing parts count as 0. */
    static int compareVersions(String left, String right) {
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        int n = Math.max(l.length, r.length);
        for (int i = 0; i < n; i++) {
            int a = i < l.length ? parsePart(l[i]) : 0;
            int b = i < r.length ? parsePart(r[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        // Use the leading digits only (e.g. "3-beta" -> 3); no digits -> 0.
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(part.substring(0, end));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
