/*
 * Calls the storage methods of the nativeBridge object and checks both the reply sent to the page
 * and what ends up in preferences and files. Each reply is a JavaScript call, and args parses its
 * arguments as a JSON array. The tests cover the PIN, tokens, logout, backups, saveFile, reports,
 * a missing key store, lookup data, viewFile, the CredentialCipher block format and the FileUtils
 * size limit. Several of them check that names climbing out of their folder with ".." are refused
 * and leave no file behind.
 */
package com.dortalor.easyaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.webkit.MimeTypeMap;


import com.dortalor.easyaccess.core.storage.FileUtils;
import com.dortalor.easyaccess.security.CredentialCipher;
import com.dortalor.easyaccess.security.PreferenceStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class StorageTest extends AppTest {
    /**
     * Name of the bridge object passed to call in every test.
     */
    private static final String NB = "nativeBridge";

    /** The arguments of the page's last call, which must be to fn. */
    private JSONArray args(String fn) throws Exception {
        // Asserts that the last script is fn(...) and uses the script itself as the failure
        // message. The text between the parentheses is wrapped in brackets so the comma-separated
        // arguments parse as JSON: storePinResult(true) yields [true], and readPinResult() yields
        // an empty array.
        String last = js();
        assertTrue(last, last.startsWith(fn + "(") && last.endsWith(")"));
        return new JSONArray("[" + last.substring(fn.length() + 1, last.length() - 1) + "]");
    }

    private static String read(String path) throws Exception {
        // Reads the whole file and decodes it as UTF-8 for comparison with the stored string.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pinIsStoredEncryptedAndReadBack() throws Exception {
        start();
        call(NB, "readPin");
        // No PIN stored yet, so the reply carries no arguments at all.
        assertEquals(0, args("readPinResult").length());
        call(NB, "storePin", "1234");
        assertTrue(args("storePinResult").getBoolean(0));
        // A second storePin overwrites the first; the stored value does not contain the digits,
        // yet it decrypts to them.
        call(NB, "storePin", "9876");
        assertTrue(args("storePinResult").getBoolean(0));
        String stored = new PreferenceStore(activity).getPin();
        assertFalse(stored.contains("9876"));
        assertEquals("9876", new CredentialCipher(activity).decrypt(stored));
        call(NB, "readPin");
        assertEquals("9876", args("readPinResult").getString(0));
    }

    @Test
    public void tokenIsStoredEncryptedAndUserDataReadBack() throws Exception {
        signIn("access-1");
        start();
        call(NB, "storeToken", "refresh-1");
        assertTrue(args("tokenStored").getJSONObject(0).getBoolean("stored"));
        // The refresh token is also kept encrypted, never as the plain string.
        assertNotEquals("refresh-1", new PreferenceStore(activity).getRefreshToken());
        call(NB, "readUserData");
        JSONObject data = args("readUserDataResult").getJSONObject(0);
        assertEquals("access-1", data.getString("token"));
        // readUserData returns the access token under "token" and the refresh token from
        // storeToken under "user".
        assertEquals("refresh-1", data.getString("user"));
    }

    @Test
    public void logoutClearsPinTokensAndReportsAndOpensSignIn() throws Exception {
        signIn("access-1");
        start();
        call(NB, "storePin", "1234");
        call(NB, "storeToken", "refresh-1");
        // Stores a report so that logout's clearing of reports can be checked too.
        call(NB, "storeReport", "r", 1);
        call(NB, "logout");
        idle();
        // After logout the sign-in page is loaded, the PIN and both tokens read as null, and the
        // report list is empty.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://login.example/"));
        PreferenceStore prefs = new PreferenceStore(activity);
        assertNull(prefs.getPin());
        assertNull(prefs.getAccessToken());
        assertNull(prefs.getRefreshToken());
        call(NB, "getReportsList");
        assertEquals(0, args("storedReportsList").getJSONArray(0).length());
    }

    @Test
    public void backupsAreStoredListedRetrievedAndDeletedInsideTheirFolder() throws Exception {
        start();
        // The backups dir string ends with a separator, since file names are appended to it
        // directly.
        String dir = FileUtils.getBackupsDir();
        call(NB, "storeBackup", "a.json", "{\"n\":1}");
        assertTrue(args("backupStored").getBoolean(0));
        call(NB, "storeBackup", "b.json", "two");
        assertTrue(args("backupStored").getBoolean(0));
        assertEquals("two", read(dir + "b.json"));

        call(NB, "retrieveBackupList");
        JSONObject list = args("backupList").getJSONObject(0);
        assertTrue(list.getBoolean("success"));
        JSONArray names = list.getJSONArray("data");
        // Compared as sets so that the order of the returned list does not matter.
        assertEquals(new HashSet<>(Arrays.asList("a.json", "b.json")),
                new HashSet<>(Arrays.asList(names.getString(0), names.getString(1))));

        call(NB, "retrieveBackup", "a.json");
        JSONObject backup = args("backup").getJSONObject(0);
        assertTrue(backup.getBoolean("success"));
        // The retrieved content ends with a newline that the stored text did not have.
        assertEquals("{\"n\":1}\n", backup.getString("data"));

        call(NB, "deleteBackup", "a.json");
        assertTrue(args("backupDeleted").getBoolean(0));
        assertFalse(new File(dir, "a.json").exists());

        // A name that leaves the Backups folder is refused and nothing is written one level up. A
        // path that climbs back out after entering Backups also fails to retrieve.
        call(NB, "storeBackup", "../escape.json", "x");
        assertFalse(args("backupStored").getBoolean(0));
        assertFalse(new File(FileUtils.getEasyAccessDir(), "escape.json").exists());
        call(NB, "retrieveBackup", "../Backups/../../escape.json");
        assertFalse(args("backup").getJSONObject(0).getBoolean("success"));
    }

    @Test
    public void saveFileWritesUnderEasyAccessAndRefusesOutside() throws Exception {
        start();
        // The base path ends with a separator, so "Exports/r.csv" is appended directly when the
        // returned path is compared.
        String base = FileUtils.getEasyAccessDir();
        call(NB, "saveFile", "Exports", "r.csv", "a;b");
        JSONArray saved = args("fileSaved");
        assertTrue(saved.getBoolean(0));
        assertEquals(base + "Exports/r.csv", saved.getString(1));
        assertEquals("a;b", read(base + "Exports/r.csv"));
        // A folder given as a nested path is created as needed.
        call(NB, "saveFile", "Exports/2024", "s.csv", "c");
        assertTrue(args("fileSaved").getBoolean(0));
        assertEquals("c", read(base + "Exports/2024/s.csv"));

        // ".." as the folder is refused, and no file appears above the base directory.
        call(NB, "saveFile", "..", "escape.txt", "x");
        assertFalse(args("fileSaved").getBoolean(0));
        assertFalse(new File(base, "../escape.txt").exists());
    }

    /**
     * Asks for the report list and returns the array from its first argument.
     */
    private JSONArray reports() throws Exception {
        call(NB, "getReportsList");
        return args("storedReportsList").getJSONArray(0);
    }

    @Test
    public void reportsAreStoredListedCountedAndDeleted() throws Exception {
        start();
        // storeReport takes the data and a data version, and replies with a success flag and a
        // reportId.
        call(NB, "storeReport", "{\"a\":1}", 3);
        JSONObject first = args("storeReportResult").getJSONObject(0);
        assertTrue(first.getBoolean("success"));
        call(NB, "storeReport", "second", 4);
        String id2 = args("storeReportResult").getJSONObject(0).getString("reportId");
        String id1 = first.getString("reportId");
        assertNotEquals(id1, id2);

        JSONArray list = reports();
        assertEquals(2, list.length());
        // Reports come back in insertion order; a new report starts with attemptsCount 1.
        JSONObject r1 = list.getJSONObject(0);
        assertEquals(id1, r1.getString("localId"));
        assertEquals("{\"a\":1}", r1.getString("data"));
        assertEquals(3, r1.getInt("dataVersion"));
        assertEquals(1, r1.getInt("attemptsCount"));

        // Sets the count of id1 to exactly 5 and leaves the second report at 1.
        call(NB, "updateReportSendAttempts", id1, 5);
        list = reports();
        assertEquals(5, list.getJSONObject(0).getInt("attemptsCount"));
        assertEquals(1, list.getJSONObject(1).getInt("attemptsCount"));

        call(NB, "deleteReport", id2);
        assertTrue(args("deleteReportResult").getBoolean(0));
        // An unknown id deletes nothing and replies false.
        call(NB, "deleteReport", "999");
        assertFalse(args("deleteReportResult").getBoolean(0));
        list = reports();
        assertEquals(1, list.length());
        assertEquals(id1, list.getJSONObject(0).getString("localId"));
    }

    @Test
    public void withoutAKeyStoreNoPassphraseIsStoredAndReportsFail() throws Exception {
        // With the AndroidKeyStore provider removed, start stores no EncPass in VoipDataPrefs.
        // storeReport then fails, and the list reads as empty.
        Security.removeProvider("AndroidKeyStore");
        start();
        assertFalse(activity.getSharedPreferences("VoipDataPrefs", 0).contains("EncPass"));
        call(NB, "storeReport", "r", 1);
        assertFalse(args("storeReportResult").getJSONObject(0).getBoolean("success"));
        call(NB, "getReportsList");
        assertEquals(0, args("storedReportsList").getJSONArray(0).length());
    }

    @Test
    public void lookupDataIsOneRowThatSurvivesLogout() throws Exception {
        start();
        call(NB, "getReportsLookupData");
        // With nothing saved, the reply argument is the quoted empty string '' rather than JSON.
        assertEquals("getReportsLookupDataResult('')", js());
        call(NB, "saveReportsLookupData", "{\"brands\":[1]}");
        assertTrue(args("savedReportsLookupData").getBoolean(0));
        // The second save replaces the first, so only the latest object is read back.
        call(NB, "saveReportsLookupData", "{\"brands\":[2]}");
        assertTrue(args("savedReportsLookupData").getBoolean(0));
        call(NB, "getReportsLookupData");
        assertEquals("getReportsLookupDataResult({\"brands\":[2]})", js());

        // After logout the lookup data reads as '' again, and a new save is read back as usual.
        call(NB, "logout");
        call(NB, "getReportsLookupData");
        assertEquals("getReportsLookupDataResult('')", js());
        call(NB, "saveReportsLookupData", "{\"brands\":[3]}");
        assertTrue(args("savedReportsLookupData").getBoolean(0));
        call(NB, "getReportsLookupData");
        assertEquals("getReportsLookupDataResult({\"brands\":[3]})", js());
    }

    @Test
    public void viewFileWritesIntoDeviceFilesAndOpensAViewer() throws Exception {
        // As on a phone, Documents lies in the external storage root.
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Moves the external storage root to the parent of Documents, so the app's folders and
        // Documents share one root.
        ShadowEnvironment.setExternalStorageDirectory(docs.getParentFile().toPath());
        // MIME types for txt and pdf, so the types of both files can be resolved.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // Registers a viewer that handles ACTION_VIEW only for text/plain, so a PDF has no
        // handler.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        start();

        call(NB, "viewFile", "hello", "notes.txt");
        // Result 0 is success: the content is written under DeviceFiles and an ACTION_VIEW intent
        // is started with the type and the file's URI.
        assertEquals(0, args("viewFileResult").getInt(0));
        assertEquals("hello", read(FileUtils.getDeviceFilesDir() + "notes.txt"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/plain", started.getType());
        assertTrue(started.getData().toString().endsWith("/DeviceFiles/notes.txt"));

        // No viewer for a PDF: the download manager gets it.
        call(NB, "viewFile", "%PDF", "manual.pdf");
        assertEquals(0, args("viewFileResult").getInt(0));
        // With no viewer for the PDF, no activity starts and the download manager records one
        // completed download.
        assertNull(shadowOf(activity).getNextStartedActivity());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getCompletedDownloadsCount());

        call(NB, "viewFile", "x", "../escape.txt");
        // Result 1 for a name that escapes the folder, and no file is written in the EasyAccess
        // dir.
        assertEquals(1, args("viewFileResult").getInt(0));
        assertFalse(new File(FileUtils.getEasyAccessDir(), "escape.txt").exists());
    }

    @Test
    public void credentialCipherRoundTripsOverSeveralRsaBlocks() {
        CredentialCipher cipher = new CredentialCipher(RuntimeEnvironment.getApplication());
        // Builds text of at least 200 chars with non-ASCII characters, so the UTF-8 bytes span
        // several RSA blocks.
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 200) sb.append("Grüße aus Zürich, 東京 ✓ ");
        String text = sb.toString();
        String encrypted = cipher.encrypt(text);
        // The ciphertext splits on underscores into at least three parts, one per block.
        // Decrypting it must restore the exact text.
        assertTrue(encrypted.split("_").length >= 3);
        assertFalse(encrypted.contains("Zürich"));
        assertEquals(text, cipher.decrypt(encrypted));
    }

    @Test
    public void sizeLimitIsTwentyFiveMebibytes() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.bin");
        FileUtils files = new FileUtils();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // 26214400 bytes is 25 × 1024 × 1024, which is within the limit; one byte more is over
            // it. setLength only sets the size, so no data has to be written.
            raf.setLength(26214400L);
            assertTrue(files.isWithinSizeLimit(file.getPath()));
            raf.setLength(26214401L);
            assertFalse(files.isWithinSizeLimit(file.getPath()));
        }
    }
}
