/*
 * Drives MainActivity through the AppTest helpers and checks what the user would see. start
 * launches the activity, signIn stores a token beforehand, call invokes a bridge method, and js is
 * read as the last script handed to the page. The tests cover the start URL with and without a
 * token, the offline warning, shortcut extras, the sign-in redirect against a BackendStandIn, the
 * update dialog, back handling, link routing, cleanup on destroy and the permission dialog.
 */
package com.dortalor.easyaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dortalor.easyaccess.app.MainActivity;
import com.dortalor.easyaccess.security.CredentialCipher;
import com.dortalor.easyaccess.security.PreferenceStore;

import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;

public class StartTest extends AppTest {

    /**
     * Runs pending work first, since the URL may be loaded by a posted task rather than during
     * start itself.
     */
    private String loadedUrl() {
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Reads the message text from the view with id android.R.id.message, which AlertDialog uses
     * for its message.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startOpensTheWebAppWithATokenAndTheSignInPageWithout() {
        // Without a token the sign-in page loads; after signIn the same start loads the bundled
        // web app with env=android.
        start();
        assertTrue(loadedUrl().startsWith("https://login.example/"));

        signIn("access-1");
        start();
        assertTrue(loadedUrl().startsWith("file:///android_asset/www/index.html#/index?env=android"));
    }

    @Test
    public void offlineAndSignedOutShowsTheWarningWhoseOkClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, and there is no token, so the
        // warning dialog is expected.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.device_offline_login_error), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortcutTypeBecomesTheStartupAction() {
        signIn("access-1");
        // The type extra ends up last in the URL as startup_action. Each start is given a fresh
        // intent, so the first value cannot carry over into the second check.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("type", "ticket"));
        assertTrue(loadedUrl().endsWith("&startup_action=ticket"));
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("type", "report"));
        assertTrue(loadedUrl().endsWith("&startup_action=report"));
    }

    @Test
    public void signInRedirectExchangesTheCodeAndStoresTheTokensEncrypted() throws Exception {
        BackendStandIn backend = new BackendStandIn(443, System.getProperty("backend.keystore"), "changeit");
        backend.start();
        try {
            start();
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // A true result means the app consumed the redirect instead of letting the WebView
            // load it; the code after the # fragment is then exchanged with the backend.
            assertTrue(client.shouldOverrideUrlLoading(webView, "https://localhost:44332/#state=s&code=abcd1234"));
            // The exchange finishes asynchronously, so this polls up to 200 times at 25 ms, about
            // five seconds, for the file URL.
            for (int i = 0; i < 200 && !loadedUrl().startsWith("file:"); i++) {
                Thread.sleep(25);
            }
            assertTrue(loadedUrl().startsWith("file:///android_asset/www/index.html#/index?"));
            PreferenceStore prefs = new PreferenceStore(activity);
            CredentialCipher cipher = new CredentialCipher(activity);
            // The stored value differs from the raw token but decrypts to it, which shows the
            // tokens are kept encrypted.
            assertNotEquals(BackendStandIn.accessToken("abcd1234"), prefs.getAccessToken());
            assertEquals(BackendStandIn.accessToken("abcd1234"), cipher.decrypt(prefs.getAccessToken()));
            assertEquals(BackendStandIn.refreshToken("abcd1234"), cipher.decrypt(prefs.getRefreshToken()));

            // A refused code: the toast, and the sign-in page again.
            client.shouldOverrideUrlLoading(webView, "https://localhost:44332/#code=");
            // An empty code is refused by the backend, which produces the validation toast and
            // reloads the sign-in page.
            awaitToast();
            assertTrue(loadedUrl().startsWith("https://login.example/"));
        } finally {
            backend.stop();
        }
        // The backend can't be reached.
        ShadowToast.reset();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost:44332/#code=abcd1234");
        awaitToast();
        assertTrue(loadedUrl().startsWith("https://login.example/"));
    }

    /**
     * Polls up to 200 times at 25 ms and calls idle each round so the main thread can show the
     * toast. If it times out, the final assertion fails against null.
     */
    private void awaitToast() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(activity.getString(R.string.login_code_validation_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogWhoseButtonOpensTheStore() throws Exception {
        start();
        // Before any version is published, start shows no dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Publishes version 2.3.0 with code 230, so the next start shows the update dialog with
        // that version name.
        c.c.a.a.a_2.publish("2.3.0", 230, "Fixes", new URL("https://updates.example/easyaccess.apk"));
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2.3.0 of EasyAccess is available.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts a market intent whose data is the details URI with the app's
        // package id.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.dortalor.easyaccess"), store.getData());
    }

    @Test
    public void backPopsThePdfFirstThenAsksThePageToGoBack() throws Exception {
        start();
        // Builds a one-page PDF with PDFBox in the files dir, so the bridge has a real file to
        // open.
        java.io.File pdf = new java.io.File(activity.getFilesDir(), "manual.pdf");
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            doc.save(pdf);
        }
        // With false as the last argument, view pushes one fragment, which gives a back stack of
        // one.
        call("nativeBridge", "view", pdf.getPath(), false);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The first back press only pops the fragment and does not send goBack(); the second, with
        // an empty stack, sends goBack() to the page.
        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNotEquals("goBack()", js());
        activity.onBackPressed();
        assertEquals("goBack()", js());
    }

    @Test
    public void extranetLinksOpenTheBrowserAndOthersStayInTheWebView() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The portal link returns true and starts an activity for its URI. The docs link returns
        // false, so the WebView loads it and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example/news")));
        assertEquals(Uri.parse("https://portal.example/news"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://docs.example/page")));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Minimal request for the shouldOverrideUrlLoading overload that takes a WebResourceRequest;
     * only getUrl carries test data, and the headers are null.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void closingSchedulesTheCleanupAndDisconnects() {
        start();
        // Drives the activity through pause, stop and destroy in lifecycle order. Afterwards the
        // first pending job must target CleanupJobScheduler and the page's last script must be a
        // disconnected( call.
        controller.pause().stop().destroy();
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals("com.dortalor.easyaccess.app.cleanup.CleanupJobScheduler",
                scheduler.getAllPendingJobs().get(0).getService().getClassName());
        assertTrue(js().startsWith("disconnected("));
    }

    @Test
    public void aRefusedPermissionShowsTheDialog() {
        start();
        // recordMedia asks for permissions. Delivering a denied CAMERA result with request code
        // 200 must show the media permission dialog.
        call("nativeBridge", "recordMedia");
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.media_permission_alert_desc), message(dialog));
    }
}
