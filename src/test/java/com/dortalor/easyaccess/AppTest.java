/*
 * Base for Robolectric tests that start MainActivity and drive the JavaScript bridges on its
 * WebView by reflection. Before each test it registers a key store provider, marks external
 * storage mounted and resets static state; after it, a live activity is paused, stopped and
 * destroyed. Helpers run pending main-looper work after each call so results reach the page before
 * they are read.
 */
package com.dortalor.easyaccess;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.dortalor.easyaccess.app.MainActivity;
import com.dortalor.easyaccess.database.ReportStore;
import com.dortalor.easyaccess.security.CredentialCipher;
import com.dortalor.easyaccess.security.PreferenceStore;

import java.lang.reflect.Method;
import java.util.Map;
import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as the app does and talks to it through the bridges it put on its WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;

    @Before
    public void setUpDevice() {
        // What the device has: the key store and mounted storage; the app's statics start afresh.
        Security.addProvider(new standin.AndroidKeyStoreProvider());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Nulls the static helper so no test reuses one built for an earlier application.
        ReflectionHelpers.setStaticField(ReportStore.class, "dbHelper", null);
        // Empties FileProvider's static cache so no entry built in an earlier test carries over.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        c.c.a.a.a_2.clear();
    }

    @After
    public void tearDownActivity() {
        // Skipped when no activity was started or a test already destroyed it.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected static void signIn(String accessToken) {
        // The token is encrypted with CredentialCipher before PreferenceStore stores it.
        CredentialCipher cipher = new CredentialCipher(RuntimeEnvironment.getApplication());
        new PreferenceStore(RuntimeEnvironment.getApplication()).storeAccessToken(cipher.encrypt(accessToken));
    }

    protected MainActivity start(Intent intent) {
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // Runs work the activity posted to the main looper during startup.
        idle();
        return activity;
    }

    protected MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method of the "nativeBridge" or "apiHandler" object as the page would. */
    protected Object call(String bridge, String method, Object... args) {
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        try {
            // Matches on name and argument count only; argument types are not checked.
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    // Lets invoke run even when the bridge class itself is not public.
                    m.setAccessible(true);
                    Object result = m.invoke(target, args);
                    // Runs main-looper work the call posted, so its effect on the page can be read
                    // at once.
                    idle();
                    return result;
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reports the exception the bridge method threw rather than the reflective wrapper.
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
        throw new AssertionError("no " + bridge + "." + method);
    }

    /** The last call the page received. */
    protected String js() {
        // Pending main-looper work may still evaluate JavaScript, so it runs before the read.
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits, a bounded time, for work of the app's own threads to reach the page. */
    protected String awaitJs(String prefix) throws InterruptedException {
        // Up to 200 tries 25 ms apart, about five seconds, for work on other threads to post its
        // script.
        for (int i = 0; i < 200; i++) {
            String last = js();
            if (last != null && last.startsWith(prefix)) {
                return last;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the page got no " + prefix + "; last: " + js());
    }
}
