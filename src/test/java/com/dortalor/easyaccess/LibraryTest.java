/*
 * Checks small pieces of the app and its bundled libraries one at a time under Robolectric: colour
 * and size lookups by index, an icon span's typeface, FileInfo's size text, Version ordering and
 * equality, and the JavaScript quoting in WebViewBridge. Each test builds its own objects. The
 * only shared state is the application Context and a temporary folder that JUnit sets up and
 * removes around each test.
 */
package com.dortalor.easyaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.aditya.filebrowser.info.FileInfo;
import com.beardedhen.androidbootstrap.l.b.b_2;
import com.beardedhen.androidbootstrap.l.b.c_2;
import com.beardedhen.androidbootstrap.m.a_2;
import com.dortalor.easyaccess.core.storage.WebViewBridge;
import com.dortalor.easyaccess.version.Version;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric's application context, which the colour and icon calls read resources and assets
     * through. JUnit makes a new instance of this class per test, so this is fetched again for
     * each one.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void brandColoursComeFromTheResourcesDarkenedOrFaded() {
        b_2 primary = b_2.b(0); // #1E5AA8 on white
        assertEquals(b_2.PRIMARY, primary);
        assertEquals(0xFF1E5AA8, primary.m(ctx));
        assertEquals(0xFF1D57A3, primary.I(ctx)); // 2.5% darker
        assertEquals(0xFF1A4E93, primary.p(ctx)); // 12.5% darker
        assertEquals(0xFF194C8E, primary.r(ctx)); // 15% darker
        assertEquals(0xA51E5AA8, primary.j(ctx)); // alpha 165
        assertEquals(0xE71E5AA8, primary.E(ctx)); // alpha 165 - 190 = -25, i.e. 0xE7
        assertEquals(0xFFFFFFFF, primary.s(ctx));
        assertEquals(0xFFFFFFFF, primary.u(ctx));
        assertEquals(0xFFFFFFFF, primary.M(ctx));

        b_2 secondary = b_2.b(6);
        assertEquals(0xFFE6E6E6, secondary.m(ctx));
        assertEquals(0xFF333333, secondary.M(ctx));
        assertEquals(b_2.DANGER, b_2.b(4));
        assertEquals(b_2.REGULAR, b_2.b(5));
        assertEquals(b_2.REGULAR, b_2.b(42));
    }

    @Test
    public void sizesScaleFromExtraSmallToExtraLarge() {
        // The expected factors in index order. A delta of 0f makes each comparison exact, so a
        // change to a factor, even by rounding, fails the test.
        float[] scales = {.70f, .85f, 1f, 1.3f, 1.6f};
        for (int i = 0; i < scales.length; i++) {
            assertEquals(scales[i], c_2.b(i).c(), 0f);
        }
        assertEquals(c_2.MD, c_2.b(9));
    }

    @Test
    public void iconSpanSetsTheIconTypefaceLoadedOnce() {
        TextPaint first = new TextPaint();
        TextPaint second = new TextPaint();
        new a_2(ctx, com.beardedhen.androidbootstrap.m.b_2.ICONS).updateDrawState(first);
        new a_2(ctx, com.beardedhen.androidbootstrap.m.b_2.ICONS).updateDrawState(second);
        assertNotNull(first.getTypeface());
        assertNotEquals(Typeface.DEFAULT, first.getTypeface());
        // The two spans were built independently on separate paints, yet both paints must hold the
        // identical Typeface object, not merely equal ones, which is what shows the typeface is
        // loaded once and reused.
        assertSame(first.getTypeface(), second.getTypeface());
    }

    @Test
    public void fileInfoShowsTheSizeOfAFileAndOfAFolder() throws Exception {
        File file = tmp.newFile("a.bin");
        Files.write(file.toPath(), new byte[2048]);
        // 2048 zero bytes make a 2 KB file. The expected text keeps the trailing separator " | "
        // even though nothing follows it.
        assertEquals("2 KB | ", new FileInfo(file).getInfo());

        // Passing two names creates docs and docs/inner, and the returned File is the inner one,
        // so getParentFile below is docs.
        File folder = tmp.newFolder("docs", "inner");
        Files.write(new File(folder.getParentFile(), "b.bin").toPath(), new byte[1024]);
        Files.write(new File(folder, "c.bin").toPath(), new byte[2048]);
        // docs holds b.bin (1024 bytes) directly and c.bin (2048 bytes) inside inner, so the
        // expected 3 KB shows that nested files count toward a folder's size: 1024 + 2048 = 3072
        // bytes.
        assertEquals("3 KB | ", new FileInfo(folder.getParentFile()).getInfo());
    }

    @Test
    public void versionsOrderByMajorThenMinorThenPatch() {
        // A two-part version compares as if its patch were 0: 2.0 beats 1.9.9 on major, 1.2 loses
        // to 1.3.0 on minor, and 1.2.1 beats 1.2 on patch.
        assertTrue(new Version(2, 0).compareTo(new Version(1, 9, 9)) > 0);
        assertTrue(new Version(1, 2).compareTo(new Version(1, 3, 0)) < 0);
        assertTrue(new Version(1, 2, 1).compareTo(new Version(1, 2)) > 0);
        // Equality has to agree with compareTo and hashCode. 1.2 and 1.2.0 compare as 0, are
        // equal, and collapse into one HashSet entry, which also needs equal hash codes.
        assertEquals(0, new Version(1, 2).compareTo(new Version(1, 2, 0)));
        assertEquals(new Version(1, 2), new Version(1, 2, 0));
        assertEquals(1, new HashSet<>(Arrays.asList(new Version(1, 2), new Version(1, 2, 0))).size());
        assertFalse(new Version(1, 2).equals(new Version(1, 2, 1)));
        // compareTo(null) must return a positive number rather than throw.
        assertTrue(new Version(0, 0).compareTo(null) > 0);
    }

    @Test
    public void quoteMakesASafeJavaScriptString() {
        // The anonymous subclass only wraps quote so the test can call it. Null goes to the
        // constructor because nothing else on the bridge is used.
        var bridge = new WebViewBridge(null) {
            String q(String s) { return quote(s); }
        };
        assertEquals("'a\\\\b\\'c\\\"d\\ne\\rf\\tg\\u003ch\\u003ei\\u2028'", bridge.q("a\\b'c\"d\ne\rf\tg<h>i\u2028"));
        // Null does not become a JavaScript null. The expected result is the quoted text 'null'.
        assertEquals("'null'", bridge.q(null));
    }
}
