/*
 * Checks the bridge calls that hand work to other activities or system services: location, camera,
 * gallery, file and firmware pickers, the PDF viewer, the browser, the QR scanner and page
 * history. Each check also covers the JavaScript call the page then receives. A typical test calls
 * the bridge, takes the intent started for a result, answers it through the activity's shadow, and
 * compares the page's last call, parsed as a JSON array, with the expected arguments. Videos of
 * OVER_LIMIT bytes go through a background compressor thread named video-compress, which the
 * checks join before reading the result.
 */
package com.dortalor.easyaccess;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dortalor.easyaccess.common.barcode.BarcodeCaptureActivity;
import com.dortalor.easyaccess.core.PdfFragment;
import com.dortalor.easyaccess.core.storage.FileUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class MediaTest extends AppTest {
    /**
     * A length the app's size check must reject. It serves as the size of the oversized photo and
     * as the padded size of the long video.
     */
    private static final long OVER_LIMIT = 26214401L;
    private static final byte[] JPEG = "jpeg-bytes".getBytes();

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Calls the bridge method and returns the intent it started for the given request code. */
    private Intent request(String method, int requestCode, Object... args) {
        call("nativeBridge", method, args);
        // getNextStartedActivityForResult takes the entry off the shadow's queue, so each request
        // sees only the activity its own bridge call started.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private void answer(Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    private void answerWith(Intent request, Activity finished) {
        // Relays the result code and data that the finished activity set back to this activity, as
        // the system would once it closes.
        answer(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The arguments of the page's last call, which must be to function. */
    private JSONArray sent(String function) throws Exception {
        String call = js();
        assertTrue(call, call != null && call.startsWith(function + "("));
        // Strips the function name and the outer parentheses and wraps the rest in brackets, so
        // mediaRecorded(0,{...}) parses as [0,{...}].
        return new JSONArray("[" + call.substring(function.length() + 1, call.length() - 1) + "]");
    }

    private void assertSent(String function, Object... args) throws Exception {
        // Comparing the string forms checks the order and number of the arguments as well as their
        // values.
        assertEquals(new JSONArray(Arrays.asList(args)).toString(), sent(function).toString());
    }

    private static JSONObject media(File file, int type) throws Exception {
        return new JSONObject().put("path", file.getPath()).put("type", type);
    }

    private static File sized(File file, long length) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength gives the file the wanted size without writing any content. Only the size
            // matters to the checks that use it.
            raf.setLength(length);
        }
        return file;
    }

    private static Intent dataOf(File file) {
        return new Intent().setData(Uri.fromFile(file));
    }

    private static File publicDownloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** A short real video, made over the limit by one free box after its last box (MP4 readers skip it). */
    private static File longVideo(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (SeekableByteChannel out = NIOUtils.writableChannel(file)) {
            // Five 64x48 frames at 10 fps make half a second of video, with frame i filled with
            // the value i * 40 in plane 0.
            SequenceEncoder encoder = SequenceEncoder.createWithFps(out, Rational.R(10, 1));
            for (int i = 0; i < 5; i++) {
                Picture frame = Picture.create(64, 48, ColorSpace.RGB);
                Arrays.fill(frame.getPlaneData(0), (byte) (i * 40));
                encoder.encodeNativeFrame(frame);
            }
            encoder.finish();
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(raf.length());
            // The box size is a 4-byte big-endian int that counts its own header. It is computed
            // before the write, while raf.length() still gives the old length, so the box runs
            // from the old end to exactly OVER_LIMIT, and setLength pads the file to that size.
            raf.writeInt((int) (OVER_LIMIT - raf.length()));
            raf.writeBytes("free");
            raf.setLength(OVER_LIMIT);
        }
        return file;
    }

    /** Waits for the compressor, then checks that the page got an existing video within the limit in Downloads. */
    private void assertSentCompressedVideo(String function) throws Exception {
        // Joining each thread named video-compress, for up to 10 s each, ensures the compressed
        // result has been sent before the page's last call is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("video-compress")) {
                thread.join(10000);
            }
        }
        // The path comes from the sent call itself because the app chooses the compressed file's
        // name.
        File video = new File(sent(function).getJSONObject(1).getString("path"));
        assertSent(function, 0, media(video, 1));
        assertEquals(publicDownloads(), video.getParentFile());
        assertTrue(video.exists() && new FileUtils().isWithinSizeLimit(video.getPath()));
    }

    @Test
    public void getDeviceLocationAsksPermissionThenSendsTheFirstFix() throws Exception {
        start();
        call("nativeBridge", "getDeviceLocation");
        // Without permission, the call must ask for it with request code 890 instead of sending a
        // location.
        assertEquals(890, shadowOf(activity).getLastRequestedPermission().requestCode);

        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager locations = activity.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The permission answer is delivered by hand after granting, as the system dialog would.
        // Ten seconds of looper time then run whatever the handler posted.
        activity.onRequestPermissionsResult(890, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(locations).simulateLocation(fix(47.5, 8.25));
        JSONObject first = new JSONObject().put("latitude", 47.5).put("longitude", 8.25);
        assertSent("deviceLocation", first);
        // A second fix must not produce a new call: the last call still carries the first fix, so
        // each request sends one fix only.
        shadowOf(locations).simulateLocation(fix(48.0, 9.0));
        assertSent("deviceLocation", first);

        call("nativeBridge", "getDeviceLocation"); // a second request sends its own first fix
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(locations).simulateLocation(fix(46.25, 7.5));
        assertSent("deviceLocation", new JSONObject().put("latitude", 46.25).put("longitude", 7.5));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void recordMediaSendsThePhotoTheVideoOrTheCompressedLongVideo() throws Exception {
        grant(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        start();
        Intent chooser = request("recordMedia", 123);
        Intent photo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        Intent video = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        // The photo target is read from EXTRA_OUTPUT and written under the Pictures folder by its
        // last path segment, as a camera app would. The OK result carries no data, and the photo
        // is expected back with type 0.
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Files.write(shot.toPath(), JPEG);
        answer(chooser, RESULT_OK, null);
        assertSent("mediaRecorded", 0, media(shot, 0));

        // A 5000-byte video is under the limit and must be sent unchanged, with type 1.
        File clip = sized(new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "clip.mp4"), 5000);
        answer(request("recordMedia", 123), RESULT_OK, dataOf(clip));
        assertSent("mediaRecorded", 0, media(clip, 1));

        File longClip = longVideo(new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "long.mp4"));
        answer(request("recordMedia", 123), RESULT_OK, dataOf(longClip));
        assertSentCompressedVideo("mediaRecorded");
        // After compressing, the app must have written a compression.log to its external files
        // folder containing an End at: line.
        assertTrue(new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "compression.log").toPath())).contains("End at: "));

        answer(request("recordMedia", 123), RESULT_CANCELED, null);
        // A cancelled chooser sends the status 1 alone, with no media object.
        assertSent("mediaRecorded", 1);
    }

    @Test
    public void acquireMediaSendsThePickedPhotoRefusesBigPhotosAndCompressesLongVideos() throws Exception {
        grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        start();
        Intent pick = request("acquireMedia", 100);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/site.jpg");
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(JPEG));
        // The picked content URI is backed by the registered stream. The app must copy it into its
        // external files folder under the URI's last path segment, and the copy is compared byte
        // for byte.
        answer(pick, RESULT_OK, new Intent().setData(photo));
        JSONArray picked = sent("mediaAcquired");
        assertEquals(media(new File(activity.getExternalFilesDir(null), "site.jpg"), 0).toString(), picked.get(1).toString());
        assertEquals(new String(JPEG), new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "site.jpg").toPath())));

        File hugePhoto = sized(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "huge.jpg"), OVER_LIMIT);
        answer(request("acquireMedia", 100), RESULT_OK, dataOf(hugePhoto));
        // An oversized photo is refused with the status 3 and no media object.
        assertSent("mediaAcquired", 3);

        File longClip = longVideo(new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "long.mp4"));
        answer(request("acquireMedia", 100), RESULT_OK, dataOf(longClip));
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        // The progress bar must be visible right after the long video is picked and hidden again
        // once the compressed result has been sent.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertSentCompressedVideo("mediaAcquired");
        assertEquals(View.INVISIBLE, progress.getVisibility());

        answer(request("acquireMedia", 100), RESULT_CANCELED, null);
        assertSent("mediaAcquired", 1);
    }

    @Test
    public void pickFileListsOnlyMatchingFilesAndSendsThePickedOne() throws Exception {
        grant(READ_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        File manual = sized(new File(root, "manual.pdf"), 100);
        sized(new File(root, "notes.txt"), 100);
        start();

        Intent pick = request("pickFile", 300, ".*\\.pdf", false);
        // The picker is built from the intent the app started, so it receives the extras the app
        // put in it, including the name pattern.
        Activity picker = Robolectric.buildActivity(c.g.a.PickerActivity.class, pick).setup().get();
        // The list is the first child of the picker's content view. Its adapter items are compared
        // with the bare file names.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(list.getAdapter().getItem(i));
        }
        assertFalse(shown.contains("notes.txt"));
        int position = shown.indexOf("manual.pdf");
        // Clicking the item ends the picker with a result, which answerWith relays. The file is
        // expected back with type 2.
        list.performItemClick(null, position, position);
        answerWith(pick, picker);
        assertSent("filePicked", 0, media(manual, 2));

        pick = request("pickFile", 300, ".*\\.pdf", false);
        picker = Robolectric.buildActivity(c.g.a.PickerActivity.class, pick).setup().get();
        // Leaving the picker with back and no choice sends the status 1.
        picker.onBackPressed();
        answerWith(pick, picker);
        assertSent("filePicked", 1);
    }

    @Test
    public void pickFirmwareSendsTheNewestDownloadOrCopiesThePickedFile() throws Exception {
        start();
        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        sized(new File(downloads, "fw-1.0.bin"), 10).setLastModified(1_000_000_000L);
        File newest = sized(new File(downloads, "fw-1.1.bin"), 10);
        newest.setLastModified(2_000_000_000L);
        call("nativeBridge", "pickFirmware", true);
        // With true, the file in the app's Downloads folder with the latest modification time is
        // sent at once without a picker, so fw-1.1.bin wins over fw-1.0.bin.
        assertSent("firmwarePicked", newest.getPath());

        Intent pick = request("pickFirmware", 4389, false);
        // With false, a GET_CONTENT picker opens. The picked document must be copied into the
        // device files folder under its last path segment, and the copy's path is sent.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/fw-2.0.bin");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("FW20".getBytes()));
        answer(pick, RESULT_OK, new Intent().setData(picked));
        File copy = new File(FileUtils.getDeviceFilesDir(), "fw-2.0.bin");
        assertSent("firmwarePicked", copy.getPath());
        assertEquals("FW20", new String(Files.readAllBytes(copy.toPath())));

        answer(request("pickFirmware", 4389, false), RESULT_CANCELED, null);
        // A cancelled firmware pick sends an empty path.
        assertSent("firmwarePicked", "");
    }

    private static File pdf(File file, int pages) throws Exception {
        file.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(file);
        }
        return file;
    }

    @Test
    public void viewShowsThePdfWithItsPageCountOrSaysTheFileIsMissing() throws Exception {
        start();
        pdf(new File(publicDownloads(), "guide.pdf"), 3);
        // With true, the name is looked up in the public Downloads folder. The title shows the
        // name followed by the current page over the page count.
        call("nativeBridge", "view", "guide.pdf", true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout) instanceof PdfFragment);
        assertEquals("guide.pdf 1 / 3", activity.getTitle().toString());

        File leaflet = pdf(new File(activity.getFilesDir(), "leaflet.pdf"), 2);
        // With false, the argument is taken as a full path, which appears whole in the title.
        call("nativeBridge", "view", leaflet.getPath(), false);
        assertEquals(leaflet.getPath() + " 1 / 2", activity.getTitle().toString());

        call("nativeBridge", "view", new File(activity.getFilesDir(), "gone.pdf").getPath(), false);
        assertEquals("File doesn't exist", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The missing file adds no viewer. Two PDFs were opened, so the back stack must still hold
        // exactly two entries.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void openLinkOpensTheBrowser() {
        start();
        call("nativeBridge", "openLink", "https://docs.example/manual?id=7");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL must reach the ACTION_VIEW intent unchanged, query string included.
        assertEquals(Uri.parse("https://docs.example/manual?id=7"), browser.getData());
    }

    /** A 640x480 NV21 camera frame whose luminance shows the QR code of text. */
    private static byte[] frameShowing(String text) throws Exception {
        // NV21 stores 640 * 480 luminance bytes followed by half as many interleaved chroma bytes,
        // hence the 3/2 size. Only the luminance part is filled with white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, 0, 640 * 480, (byte) 255);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // The 300x300 code starts at x 170 and y 90, which centres it: (640 - 300) / 2 =
                // 170 and (480 - 300) / 2 = 90. Dark modules become 0 and light ones 255.
                frame[(y + 90) * 640 + x + 170] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    @Test
    public void scanQrCodeSendsTheCodeTheCameraSeesOrNothingWhenLeft() throws Exception {
        start();
        Intent scan = request("scanQrCode", 19192);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        // An all-zero frame holds no readable code, so the scanner must keep running. Only the
        // frame showing a code finishes it.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frameShowing("EA-4711"));
        assertTrue(scanner.isFinishing());
        answerWith(scan, scanner);
        assertSent("qrCode", "EA-4711");

        scan = request("scanQrCode", 19192);
        scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        scanner.onBackPressed();
        answerWith(scan, scanner);
        // Leaving the scanner with back must call qrCode with no arguments.
        assertEquals("qrCode()", js());
    }

    @Test
    public void goBackStepsBackInThePageHistoryOrLeaves() {
        start();
        // With history, goBack must step the WebView back exactly once and keep the activity open.
        // Without history, it must finish the activity.
        shadowOf(webView).setCanGoBack(true);
        call("nativeBridge", "goBack");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        call("nativeBridge", "goBack");
        assertTrue(activity.isFinishing());
    }
}
