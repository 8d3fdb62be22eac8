/*
 * Hosts a bundled web app in a WebView and serves as its native side: the page calls nativeBridge,
 * the activity does the platform work (WiFi scan and device connection, location, camera, gallery,
 * files, backups, reports, encrypted credentials), and each outcome goes back through presenter.
 * Startup loads the web app when an access token is stored and the sign-in page otherwise; the
 * sign-in redirect code is exchanged for tokens on a background thread. A device connection runs
 * in steps: WiFi join, then a DeviceSession to the DHCP gateway, then a handshake that takes a
 * WiFi lock. Launched activities and permission dialogs return through shared numeric request
 * codes.
 */
package com.dortalor.easyaccess.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.dortalor.easyaccess.BaseActivity;
import com.dortalor.easyaccess.R;
import com.dortalor.easyaccess.WebAppPresenter;
import com.dortalor.easyaccess.app.cleanup.CleanupJobScheduler;
import com.dortalor.easyaccess.app.startup.CreateOption;
import com.dortalor.easyaccess.common.barcode.BarcodeCaptureActivity;
import com.dortalor.easyaccess.core.ClientFactory;
import com.dortalor.easyaccess.core.PdfFragment;
import com.dortalor.easyaccess.core.wifi.SecurityType;
import com.dortalor.easyaccess.core.wifi.WifiConnectionController;
import com.dortalor.easyaccess.core.wifi.WifiConnector;
import com.dortalor.easyaccess.media.MediaUploader;
import com.dortalor.easyaccess.core.storage.AndroidUtils;
import com.dortalor.easyaccess.core.storage.BasicTransferStatus;
import com.dortalor.easyaccess.core.storage.FileTransferStatus;
import com.dortalor.easyaccess.core.storage.FileUtils;
import com.dortalor.easyaccess.core.storage.InstallResult;
import com.dortalor.easyaccess.core.storage.IpFormatter;
import com.dortalor.easyaccess.core.storage.MediaType;
import com.dortalor.easyaccess.core.storage.WifiStatus;
import com.dortalor.easyaccess.device.ApiHandler;
import com.dortalor.easyaccess.device.BinaryBuffer;
import com.dortalor.easyaccess.device.DeviceSession;
import com.dortalor.easyaccess.model.ReportEntry;
import com.dortalor.easyaccess.database.ReportStore;
import com.dortalor.easyaccess.security.CredentialCipher;
import com.dortalor.easyaccess.security.PreferenceStore;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the session, WiFi connection, session data, firmware path and upload callbacks
 * itself, so each collaborator created in onCreate reports straight back into this activity.
 */
public class MainActivity extends BaseActivity
        implements DeviceSession.SessionListener,
        WifiConnectionController.ConnectionListener,
        DeviceSession.SessionDataListener, FirmwareFileLocator.FilePathCallback, MediaUploader.UploadListener {

    /**
     * Checked before launching the capture chooser; a denied set is requested under code 200, and
     * onRequestPermissionsResult opens the capture when the first result is granted.
     */
    private static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Checked before gallery picking; hasAllPermissions needs every entry granted, while the
     * result handler for code 400 only looks at the first grant result.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private WebAppPresenter presenter;
    private DeviceSession deviceSession;
    private WifiManager wifiManager;
    private WifiConnectionController wifiConnector;
    /**
     * Held only between a handshake and a disconnect; onHandshake releases any older lock before
     * taking a new one, so at most one lock object is held at a time.
     */
    private WifiManager.WifiLock wifiLock = null;
    private IpFormatter ipConverter = new IpFormatter();
    /**
     * Set when a scan starts and cleared by the scan broadcast or by the timeout, so the
     * ten-second fallback in searchWifiMachines reports results only when no broadcast came first.
     */
    private boolean scanRequested = false;
    private WebView webView;
    private WebAppInterface nativeBridge;
    private ApiHandler apiHandler;
    private BinaryBuffer binaryBuffer = new BinaryBuffer();
    /**
     * Keeps the path of the last captured or picked media between launching an activity and
     * handling its result in onActivityResult.
     */
    private PhotoFileManager mediaFileManager = new PhotoFileManager();
    private ProgressBar progressBar;
    private c.c.a.a.a_2 appUpdater;
    private MediaUploader mediaUploader;
    private ReportStore reportStore;
    private PreferenceStore preferenceStore;
    /**
     * Machine id of the connection most recently requested by the page; onSessionClosed resets
     * connection state only for a session with this id, so an older session closing does not tear
     * down the new attempt.
     */
    private String pendingMachine;
    private FileUtils fileStore = new FileUtils();
    private FirmwareFileLocator firmwarePicker;
    /**
     * Lets a location request send only its first result to the page; reset by
     * requestDeviceLocation and onHandshake.
     */
    private Boolean locationReceived = false;
    /**
     * Holds the pattern from pickFile so it is still available when openFilePicker runs later from
     * a permission result.
     */
    protected String filePattern;
    /**
     * Set before a navigation that should become the start of history; onPageFinished consumes it
     * and clears WebView history, so Back cannot return to sign-in pages.
     */
    private boolean clearHistoryPending = false;

    /**
     * Registered in onStart and unregistered in onStop, so scan results only reach the page while
     * the activity is visible.
     */
    public final BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the flag turns the delayed fallback in searchWifiMachines into a no-op.
            if (scanRequested) {
                scanRequested = false;
            }
            String action = intent.getAction();
            // A null or empty action is ignored; only the scan-results action leads to
            // onWifiScanResults.
            if (!TextUtils.isEmpty(action) && action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                onWifiScanResults();
            }
        }
    };

    /**
     * Returns false at the first permission not granted and true otherwise; a null context or a
     * null list skips the check and returns true, as does an empty list.
     */
    private static boolean hasAllPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Resolves both paths canonically so '..' segments and links collapse before comparing.
     * Example: base /files with 'sub/a.txt' gives /files/sub/a.txt and true; '../x' gives /x and
     * false. Appending the separator rejects a sibling such as /files2 and also the base itself,
     * for an empty or '.' path. A null path or an IOException returns false.
     */
    private static boolean isInsideDir(String baseDir, String relativePath) {
        if (relativePath == null)
            return false;

        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Links whose host matches are opened in another app by the WebViewClient instead of loading
     * inside the WebView.
     */
    private boolean isExtranetUri(Uri uri) {
        if (uri == null)
            return false;

        String host = uri.getHost();
        return host != null && host.contains("portal.example");
    }

    /**
     * String form of the same check for the older shouldOverrideUrlLoading overload; it matches
     * anywhere in the URL, not only in the host.
     */
    private boolean isExtranetUrl(String url) {
        return url != null && url.contains("portal.example");
    }

    /**
     * Detects the sign-in redirect: host localhost with a fragment carrying code=, matching the
     * redirect_uri that showLoginPage sends.
     */
    private boolean isAuthRedirectUri(Uri uri) {
        if (uri == null)
            return false;

        String host = uri.getHost();
        String fragment = uri.getFragment();

        return host != null && fragment != null && host.equals("localhost") && fragment.contains("code=");
    }

    /**
     * String form for the older overload; it only needs '//localhost', a '#' and 'code=' somewhere
     * in the URL.
     */
    private boolean isAuthRedirectUrl(String url) {
        if (url == null)
            return false;

        return url.contains("//localhost") && url.contains("#") && url.contains("code=");
    }

    private boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Marks history for clearing so the sign-in page becomes the first entry. When offline, a
     * warning is built from string resources instead, and the lambda given to it finishes the
     * activity.
     */
    private void showLoginPage() {
        if (AndroidUtils.isNetworkConnected(this)) {
            clearHistoryPending = true;
            webView.loadUrl("https://login.example/tenant.example/oauth2/v2.0/authorize?p=B2C_1_SignInONLY&client_id=YOUR_CLIENT_ID&nonce=defaultNonce&redirect_uri=https://localhost:44332&scope=openid offline_access&response_type=code+id_token&prompt=login");
        } else {
            c.a.a.f_2.d_2 dialog =
                    new c.a.a.f_2.d_2(this);
            dialog.v(R.string.warning);
            dialog.f(R.string.device_offline_login_error);
            dialog.s(R.string.ok);
            dialog.r((d, which) -> {
                finish();
            });
            dialog.u();
        }
    }

    /**
     * Builds the hash-route URL of the bundled page with fixed env, version and launch_mode query
     * values; with a startup action the URL ends in '&launch_mode=prod&startup_action=' followed
     * by the option's label.
     */
    private void loadWebApp(CreateOption startupAction) {
        StringBuilder url = new StringBuilder("file:///android_asset/www/index.html#/index?env=android&app_version=2.2.6&bundle_version=2.2.6.0");

        url.append("&").append("launch_mode").append("=").append("prod");

        if (startupAction != null) {
            url.append("&").append("startup_action").append("=").append(startupAction.getLabel());
        }

        webView.loadUrl(url.toString());
    }

    /**
     * Grants read access so the viewing app can open the FileProvider Uri. Plain text with no
     * viewer is neither opened nor registered. OK is reported to the page in every branch.
     */
    private void openDownloadedFile(File file, Uri uri, String mimeType) {
        Intent target = new Intent();
        target.setAction(Intent.ACTION_VIEW);
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.setDataAndType(uri, mimeType);
        if (target.resolveActivity(getPackageManager()) != null) {
            startActivity(target);

        } else if (!mimeType.equals("text/plain")) {
            // no app found to view the file -> let Download Manager do its job
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            manager.addCompletedDownload(file.getName(), file.getAbsolutePath(), true, mimeType,
                    file.getAbsolutePath(), file.length(), true);
        }
        presenter.sendViewFileResult(InstallResult.OK);
    }

    /**
     * Runs on a new thread because the OkHttp execute call blocks. The code is posted as JSON; the
     * refresh token comes from a response header and the access token from the body, and both must
     * be present to count as success. Any exception also goes to onLoginFailed, which shows the
     * sign-in page again.
     */
    private void exchangeAuthCode(String code) {
        new Thread(() -> {
            try {
                okhttp3.MediaType mediaType = ApiHandler.JSON_MEDIA_TYPE;
                OkHttpClient client = new OkHttpClient();
                JSONObject json = new JSONObject();
                json.put("code", code);

                RequestBody body = RequestBody.create(mediaType, json.toString());
                Request request = new Request.Builder()
                        .url("https://backend.example/api/security/validateCode")
                        .post(body)
                        .build();

                Response response = client.newCall(request).execute();

                ResponseBody accessTokenBody = response.body();
                String refreshToken = response.header("refresh_token");

                if (refreshToken != null && accessTokenBody != null) {
                    String accessToken = accessTokenBody.string();
                    storeRefreshToken(refreshToken);
                    storeAccessToken(accessToken);
                    // Makes the loaded web app the first history entry; the load is posted because
                    // WebView calls must run on its own thread.
                    clearHistoryPending = true;
                    webView.post(() -> loadWebApp(null));
                }
                else {
                    response.close();
                    onLoginFailed();
                }

            } catch (Exception e) {
                onLoginFailed();
            }
        }).start();
    }

    private void showMediaPermissionDenied() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.media_permission_alert_title)
                .setMessage(R.string.media_permission_alert_desc)
                .setNeutralButton(R.string.ok, null).show();
    }

    /**
     * Maps a mode to a permission set and request code: 1 is the camera set with 200, 2 is read
     * storage with 800, 3 is the storage set with 400. onRequestPermissionsResult uses the same
     * codes to resume the action that asked.
     */
    private void requestPermissionsForMode(int mode) {
        switch (mode) {
            case 1:
                ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, 200);
                break;
            case 2:
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 800);
                break;
            case 3:
                ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 400);
            default:
                break;
        }
    }

    /**
     * Collects SSIDs into a set so a network seen from several access points appears once. The
     * connected SSID, with quotes stripped, is sent only while a device session is connected;
     * otherwise an empty string is sent. No results send an empty set.
     */
    private void onWifiScanResults() {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        String currentSSID = "";

        if (!scanResults.isEmpty()) {
            HashSet<String> networks = new HashSet<>();
            for (ScanResult scanResult : scanResults) {
                networks.add(scanResult.SSID);
            }

            String connectedSSID = AndroidUtils.stripQuotes(wifiManager.getConnectionInfo().getSSID());

            currentSSID = (deviceSession != null && deviceSession.isConnected()) ? connectedSSID : "";
            presenter.sendDevicesAvailable(networks, currentSSID);
        }
        else {
            presenter.sendDevicesAvailable(new HashSet<>(), "");
        }

    }

    private void showLocationRequiredDialog() {
        c.a.a.f_2.d_2 dialog = new c.a.a.f_2.d_2(this);
        dialog.v(R.string.warning);
        dialog.f(R.string.location_mandatory_alert);
        dialog.s(R.string.ok);
        dialog.u();
    }

    /**
     * Sets the transport to WiFi before recording. If binaryBuffer cannot start for the model, the
     * session's recording is stopped; otherwise the session records to the buffer's path and
     * reports through onRecordingStarted or onRecordingFailed.
     */
    private void startCanRecorder(String model) {
        AndroidUtils.setConnectionMode(this, NetworkCapabilities.TRANSPORT_WIFI);

        if (!binaryBuffer.start(model)) {
            deviceSession.stopRecording();
        } else {
            deviceSession.startRecording(binaryBuffer.getRecordPath(), this);
        }
    }

    /**
     * Checks in order: WiFi off reports WIFI_DISABLED; location services off open the settings
     * check only when askPermission is true and otherwise report nothing; only then a scan starts.
     * Results normally arrive through scanResultsReceiver.
     */
    private void searchWifiMachines(boolean askPermission) {
        if (!isWifiEnabled()) {
            presenter.sendDevicesScanFailed(WifiStatus.WIFI_DISABLED);

        } else if (!isLocationEnabled()) {
            if (askPermission)
                checkLocationSettings();
        } else {
            scanRequested = true;

            if (wifiManager != null)
                wifiManager.startScan();

            // Fall back to the current results if no scan broadcast arrives in time
            new Handler().postDelayed(() -> {
                // The flag is the only link to the broadcast: when scanResultsReceiver has already
                // cleared it, this task does nothing.
                if (scanRequested) {
                    cancelScan();
                    onWifiScanResults();
                }
            }, 10000L);
        }
    }

    /**
     * Request code 890 is answered in onRequestPermissionsResult, which calls
     * requestDeviceLocation again when granted.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        }, 890);
    }

    /**
     * Stops the session's recording before closing the buffer, so no more binary data is appended
     * to a stopped buffer.
     */
    private void stopCanRecorder() {
        deviceSession.stopRecording();
        binaryBuffer.stop();
    }

    /**
     * The photo intent writes into the file prepared by mediaFileManager, while the video intent
     * has no output extra and returns its Uri in the result data; the handler for code 123 tells
     * the two apart that way.
     */
    private void captureMedia() {
        Intent photoCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoCapture.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileManager.getPhotoUri(this));

        Intent videoCapture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Intent chooser = Intent.createChooser(photoCapture, "Capture Image or Video");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{videoCapture});

        startActivityForResult(chooser, 123);
    }

    private void cancelScan() {
        scanRequested = false;
    }

    /**
     * Without both location permissions, they are requested and a grant under code 890 calls this
     * method again. The permission is checked once more when the delayed task runs.
     */
    private void requestDeviceLocation() {
        boolean granted = hasLocationPermission();

        if (granted) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);

            // Location updates are requested after a delay and only the first result is reported
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hasLocationPermission()) {
                        // Each request reports its own first result.
                        locationReceived = false;
                        client.requestLocationUpdates(createLocationRequest(), new LocationCallback() {
                            @Override
                            public void onLocationAvailability(LocationAvailability availability) {
                                super.onLocationAvailability(availability);

                                // When the provider reports location unavailable, the last known
                                // location is sent instead if there is one; a null last location
                                // sends nothing.
                                if (!availability.isLocationAvailable()) {
                                    if (hasLocationPermission()) {
                                        client.getLastLocation().addOnSuccessListener( location -> {
                                            if (location != null) {
                                                presenter.sendDeviceLocation(location.getLatitude(), location.getLongitude());
                                            }
                                        });
                                    }
                                    else {
                                        requestLocationPermission();
                                    }
                                }
                            }

                            @Override
                            public void onLocationResult(LocationResult locationResult) {
                                // locationReceived is set before the callback is removed, so a
                                // result already queued after the first one is ignored.
                                if (!locationReceived) {
                                    final Location location = locationResult.getLastLocation();
                                    presenter.sendDeviceLocation(location.getLatitude(), location.getLongitude());
                                    locationReceived = true;
                                    client.removeLocationUpdates(this);
                                }
                            }
                        }, Looper.myLooper());
                    }
                    else {
                        requestLocationPermission();
                    }
                }
            }, 10000L);
        }
        else {
            requestLocationPermission();
        }
    }

    /**
     * An empty ciphertext is treated as an encryption failure: nothing is stored and false is
     * reported to the page.
     */
    private void storePinCode(String pin) {
        String cipherPin = new CredentialCipher(getApplicationContext()).encrypt(pin);
        boolean ok;

        if (!cipherPin.equals("")) {
            preferenceStore.storePin(cipherPin);
            ok = true;
        } else {
            ok = false;
        }

        presenter.sendStorePinResult(ok);
    }

    /**
     * Needs both fine and coarse location granted.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same encrypt-then-store rule as storePinCode, with the result sent to the page;
     * exchangeAuthCode also calls it, so the page hears about the token stored at sign-in.
     */
    private void storeRefreshToken(String token) {
        String cipherToken = new CredentialCipher(getApplicationContext()).encrypt(token);
        boolean ok;

        if (!cipherToken.equals("")) {
            preferenceStore.storeRefreshToken(cipherToken);
            ok = true;
        } else {
            ok = false;
        }

        presenter.sendTokenStored(ok);
    }

    /**
     * Removes the PIN and both tokens; with the access token gone, the next setupWebView shows the
     * sign-in page.
     */
    private void clearStoredData() {
        preferenceStore.clearPin();
        preferenceStore.clearRefreshToken();
        preferenceStore.clearAccessToken();
    }

    /**
     * Unlike the other stores, no result is reported, and an empty ciphertext stores nothing.
     */
    private void storeAccessToken(String token) {
        String cipherToken = new CredentialCipher(getApplicationContext()).encrypt(token);

        if (!cipherToken.equals("")) {
            preferenceStore.storeAccessToken(cipherToken);
        }
    }

    /**
     * Both steps are posted to the WebView because this is called from the background thread of
     * exchangeAuthCode.
     */
    private void onLoginFailed() {
        webView.post(() -> Toast.makeText(this, R.string.login_code_validation_failed, Toast.LENGTH_LONG).show());
        webView.post(this::showLoginPage);
    }

    /**
     * Only names that resolve inside the device files dir are accepted. The data is written there,
     * exposed through the FileProvider authority, and its MIME type is looked up from the
     * extension; with a known type the file is opened, otherwise OK is reported without opening.
     * Exceptions report ERROR_GENERIC.
     */
    private void viewDownloadedFile(String fileData, String fileName) {
        try {
            if (!isInsideDir(String.valueOf(FileUtils.getDeviceFilesDir()), fileName)) {
                presenter.sendViewFileResult(InstallResult.ERROR_GENERIC);
                return;
            }
            if (fileStore.writeFile(FileUtils.getDeviceFilesDir(), fileName, fileData)) {
                File file = new File(FileUtils.getDeviceFilesDir() + "/" + fileName);
                Uri uri = FileProvider.getUriForFile(this, "com.dortalor.easyaccess.provider", file);
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                String mimeType = (extension != null) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
                if (mimeType != null) {
                    openDownloadedFile(file, uri, mimeType);
                } else {
                    presenter.sendViewFileResult(InstallResult.OK);
                }
            }
            else {
                presenter.sendViewFileResult(InstallResult.OK);
            }
        }
        catch (Exception e) {
            presenter.sendViewFileResult(InstallResult.ERROR_GENERIC);
        }

    }

    /**
     * Enables JavaScript, storage and file access for the bundled page, installs the clients and
     * the download listener, exposes the two bridge objects, then loads the web app or the sign-in
     * page depending on the stored access token.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView(CreateOption startupAction) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webView.setVerticalScrollBarEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Sends page console output to logcat; returning true marks the message as
                // handled.
                Log.d("Test",
                        String.format("%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId()));
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Clears history once per flag set, after the page loaded by that navigation has
                // finished.
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    webView.clearHistory();
                }
            }

            // Used on newer API levels. The sign-in redirect is intercepted and its code exchanged
            // instead of loading localhost; extranet links open in another app. Returning true
            // stops the WebView from loading the URL.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();

                if (isAuthRedirectUri(uri)) {
                    exchangeAuthCode(extractCodeFromUri(uri));
                    return true;
                }
                if (isExtranetUri(uri)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Older string overload with the same routing; here the history flag is also set when
            // the redirect is caught.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isAuthRedirectUrl(url)) {
                    exchangeAuthCode(extractCodeFromUrl(url));
                    clearHistoryPending = true;
                    return true;
                }

                if (isExtranetUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Removes the blob: prefix, treats the rest as a file path and shares it through the
        // FileProvider; any exception, such as a path outside the provider's roots, is ignored.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                Log.d("Download", url);
                final String filePath = url.replace("blob:", "");
                Uri uri = FileProvider.getUriForFile(this, "com.dortalor.easyaccess.provider", new File(filePath));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
            catch (Exception e) {}
        });
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Exposed to the page as window.nativeBridge and window.apiHandler; only methods marked
        // JavascriptInterface can be called from JavaScript.
        webView.addJavascriptInterface(nativeBridge, "nativeBridge");
        webView.addJavascriptInterface(apiHandler, "apiHandler");

        // TextUtils.isEmpty covers both a missing token (null) and an empty decryption result.
        if (!TextUtils.isEmpty(readToken())) {
            loadWebApp(startupAction);
        } else {
            showLoginPage();
        }
    }

    /**
     * Reached from onConnected once WiFi is joined. A live session to the same machine just
     * replays the handshake; a session to another machine is disconnected first. The device is
     * addressed at the DHCP gateway of the joined network, and the outcome comes back through
     * onHandshake and the other session callbacks.
     */
    private void connectToDevice(String machineId) {
        if (deviceSession != null && deviceSession.isConnected()) {
            if (deviceSession.getMachineId().equals(machineId)) {
                onHandshake(machineId);
                return;
            }
            else {
                deviceSession.disconnect();
            }
        }

        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        String ipAddress = ipConverter.toIpString(dhcpInfo.gateway);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        deviceSession = new DeviceSession(ipAddress, machineId, this, connectivityManager);
        deviceSession.connect();
    }

    /**
     * Does nothing when no lock exists or it is no longer held.
     */
    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    /**
     * Joins the network named by the machine id as WPA; the outcome returns through the connection
     * listener callbacks.
     */
    private void connectWifi(String machineId) {
        wifiConnector.connect(machineId, SecurityType.WPA);
    }

    /**
     * Shared by requestDeviceLocation and checkLocationSettings, so the settings check uses the
     * same request as the later updates.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.p(1);
        locationRequest.r(104);
        locationRequest.m(10000L);
        return locationRequest;
    }

    /**
     * Used for explicit disconnects and from onDestroy with null. Without a live session no close
     * callback will come, so the page is told here directly. The machine's network and all saved
     * networks are then removed.
     */
    private void disconnectDevice(String machineId) {
        AndroidUtils.setConnectionMode(this, NetworkCapabilities.TRANSPORT_WIFI);
        releaseWifiLock();

        if(deviceSession != null && deviceSession.isConnected())
            deviceSession.disconnect();
        else
            presenter.sendDisconnected(machineId);

        wifiConnector.removeNetwork(machineId);
        wifiConnector.disconnect();
        AndroidUtils.forgetSavedNetworks(this);
    }

    /**
     * When settings can be fixed by the user, the system resolution dialog starts with code 9706;
     * onActivityResult then retries the scan on success or reports an empty list and a warning.
     * Other failures are ignored.
     */
    private void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(createLocationRequest());
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        task.addOnFailureListener(this, e -> {
            if (e instanceof ResolvableApiException) {
                ResolvableApiException resolvable = (ResolvableApiException) e;
                try {
                    resolvable.startResolutionForResult(this, 9706);
                } catch (IntentSender.SendIntentException sendEx) {
                    sendEx.printStackTrace();
                }
            }
        });
    }

    private void showFileMissingDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage("File doesn't exist")
                .setNeutralButton(R.string.ok, null).show();
    }

    /**
     * Returns an empty string when there is no fragment or no code parameter in it.
     */
    private String extractCodeFromUri(Uri uri) {
        String fragment = uri.getFragment();
        return (fragment != null) ? parseCodeParam(fragment) : "";
    }

    private String extractCodeFromUrl(String url) {
        return (url != null) ? parseCodeParam(url.split("#")[1]) : "";
    }

    /**
     * Splits on '&' and then '=' and keeps only exact two-token pairs, so 'code=abc' gives 'abc'
     * while 'code=a=b' or 'code=' is skipped. The first match wins; no match returns an empty
     * string.
     */
    private String parseCodeParam(String str) {
        String[] params = str.split("&");
        for (String param: params) {
            String[] tokens = param.split("=");
            if(tokens.length == 2 && tokens[0].equals("code"))
                return tokens[1];
        }

        return "";
    }

    /**
     * filePattern must be set before this runs, since it is compiled here. The picker's result is
     * handled under request code 300 in onActivityResult, which reads the result_file_path extra.
     */
    private void openFilePicker() {
        c.g.a.a_2 filePicker = new c.g.a.a_2();
        filePicker.d(this);
        filePicker.g(300);
        filePicker.e(Pattern.compile(filePattern));
        filePicker.f(true);
        filePicker.h("Storage");
        filePicker.c();
    }

    /**
     * Picks a local image or video; the result is handled under request code 100.
     */
    private void pickMediaFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/* video/*");
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(galleryIntent, 100);
    }

    /**
     * Returns null when no PIN is stored, otherwise the decrypted value.
     */
    private String readStoredPin() {
        String cipherPin;

        if ((cipherPin = preferenceStore.getPin()) == null) {
            return null;
        }

        return new CredentialCipher(getApplicationContext()).decrypt(cipherPin);
    }

    /**
     * Returns null when no access token is stored, otherwise the decrypted value.
     */
    private String readToken() {
        String cipherToken;

        if ((cipherToken = preferenceStore.getAccessToken()) == null) {
            return null;
        }

        return new CredentialCipher(getApplicationContext()).decrypt(cipherToken);
    }

    /**
     * Maps the launch extra 'type': 'ticket' gives CreateTicket, 'report' gives CreateReport, and
     * anything else or a missing extra gives null.
     */
    private CreateOption getStartupAction() {
        Intent intent = getIntent();
        String action = intent.getStringExtra("type");
        return (action != null) ?
                (action.equals("ticket") ? CreateOption.CreateTicket :
                        ( action.equals("report") ? CreateOption.CreateReport : null)) :
                null;
    }

    private String readRefreshToken() {
        String cipherToken;

        if ((cipherToken = preferenceStore.getRefreshToken()) == null) {
            return null;
        }

        return new CredentialCipher(getApplicationContext()).decrypt(cipherToken);
    }

    /**
     * Posted because it is called from the JavaScript bridge thread. With history, the WebView
     * goes back; otherwise the default back handling runs, which skips this class's override that
     * would ask the page again.
     */
    public void goBackInWebView() {
        webView.post(() -> {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        });
    }

    @Override
    public void onConnecting(String machineId) {
    }

    /**
     * Reports the failure here, then onFailure reports it again on the UI thread and disconnects
     * WiFi.
     */
    @Override
    public void onConnectFailed(String machineId) {
        presenter.sendConnectionFailed(machineId);
        onFailure(machineId);
    }

    /**
     * True when either the network or the GPS provider is on; a missing location service counts as
     * off.
     */
    protected boolean isLocationEnabled(){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        return locationManager != null &&
                (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * The listener is detached first, so the closed session sends no more callbacks here.
     */
    @Override
    public void onSessionClosed(String machineId, DeviceSession session) {
        session.setListener(null);

        // Only the session of the machine currently being connected resets the connection state
        if(machineId != null && machineId.equals(pendingMachine)) {
            presenter.sendDisconnected(machineId);
            wifiConnector.disconnect();
            deviceSession = null;
            pendingMachine = null;
        }
    }

    /**
     * The connection was lost after the handshake. The lock is released at once; network cleanup,
     * page updates and a warning run on the UI thread, and a failure to show the warning is only
     * logged.
     */
    @Override
    public void onConnectionInterrupted(String machineId) {
        wifiLock.release();

        runOnUiThread(() -> {
            final c.a.a.f_2 alert;
            AndroidUtils.setConnectionMode(this, NetworkCapabilities.TRANSPORT_WIFI);
            wifiConnector.removeAllNetworks();
            presenter.sendDisconnected(machineId);
            alert = new c.a.a.f_2.d_2(this)
                    .v(R.string.warning)
                    .f(R.string.device_connection_interrupted)
                    .s(R.string.ok)
                    .r((d, which) -> {presenter.sendDisconnected(machineId);})
                    .b();

            try {
                alert.show();
            }
            catch (Exception e) {
                Log.d("MainActivity", "ConnectionClosedError");
                e.printStackTrace();
            }
        });
    }

    /**
     * The transport goes back to cellular, as after a handshake, and the page gets a failed start
     * with no path.
     */
    @Override
    public void onRecordingFailed() {
        AndroidUtils.setConnectionMode(this, NetworkCapabilities.TRANSPORT_CELLULAR);
        presenter.sendCanRecorderStartResult(false, null);
    }

    @Override
    public void onDisconnected(String machineId) {
        presenter.sendDisconnected(machineId);
    }

    @Override
    public void onRecordingStopped() {
        presenter.sendCanRecorderStopResult(true);
    }

    /**
     * Posts to the UI thread before telling the page and dropping the WiFi connection.
     */
    @Override
    public void onFailure(String machineId) {
        runOnUiThread(() -> {
            presenter.sendConnectionFailed(machineId);
            wifiConnector.disconnect();
        });
    }

    @Override
    public void onFileSelected(String fileName) {
        presenter.sendFirmwarePicked(fileName);
    }

    /**
     * Continues the connection by opening the device session for this machine.
     */
    @Override
    public void onConnected(String machineId) {
        connectToDevice(machineId);
    }

    @Override
    public void onReceived(String message) {
        presenter.sendDataReceived(message);
    }

    @Override
    public void onRecordingInterrupted() {
        presenter.sendCanRecordInterrupted();
    }

    /**
     * Dispatches by request code, and every path ends in exactly one call to super, including the
     * early returns. Code 19192 sends the QR code extra, or null when canceled or missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 19192) {
            String qrCode = (resultCode == RESULT_OK && data.hasExtra("code"))
                    ? data.getStringExtra("code") : null;
            presenter.sendQrCode(qrCode);

        } else if (requestCode == 9706) {
            if (resultCode == RESULT_OK) {
                searchWifiMachines(true);
            } else {
                presenter.sendDevicesAvailable(new HashSet<>(), "");
                showLocationRequiredDialog();
            }
        } else if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    fileStore.deleteFile(mediaFileManager.getFilePath());
                    mediaFileManager.getPathFromUri(this, data.getData());

                    if (mediaFileManager.getFilePath() != null) {
                        if (fileStore.isWithinSizeLimit(mediaFileManager.getFilePath())) {
                            presenter.sendMediaRecorded(BasicTransferStatus.OK, mediaFileManager.getFilePath(), MediaType.VIDEO);
                        } else {
                            mediaUploader.startCompression(mediaFileManager.getFilePath(), false);
                            super.onActivityResult(requestCode, resultCode, data);
                            return;
                        }
                    } else {
                        presenter.sendMediaRecorded(BasicTransferStatus.OK, mediaFileManager.getFilePath(), MediaType.PHOTO);
                    }
                }
                else {
                    if (fileStore.isWithinSizeLimit(mediaFileManager.getFilePath())) {
                        presenter.sendMediaRecorded(BasicTransferStatus.OK, mediaFileManager.getFilePath(), MediaType.PHOTO);
                    } else {
                        presenter.sendMediaRecorded(BasicTransferStatus.FILE_TOO_BIG, null, MediaType.PHOTO);
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    }
                }

            }
            else {
                // A canceled capture leaves the prepared photo file unused, so it is deleted.
                fileStore.deleteFile(mediaFileManager.getFilePath());
                presenter.sendMediaRecorded(BasicTransferStatus.USER_CANCELED, null, null);
            }

        } else if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    mediaFileManager.getPathFromUri(this, data.getData());
                    if (mediaFileManager.getFilePath() != null) {
                        if (!mediaFileManager.isImageFile()) {
                            if (fileStore.isWithinSizeLimit(mediaFileManager.getFilePath())) {
                                presenter.sendMediaAcquired(FileTransferStatus.OK, mediaFileManager.getFilePath(), MediaType.VIDEO);
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                mediaUploader.startCompression(mediaFileManager.getFilePath(), true);
                            }
                        } else {
                            if (fileStore.isWithinSizeLimit(mediaFileManager.getFilePath())) {
                                presenter.sendMediaAcquired(FileTransferStatus.OK, mediaFileManager.getFilePath(), MediaType.PHOTO);
                            } else {
                                presenter.sendMediaAcquired(FileTransferStatus.FILE_TOO_BIG,null, MediaType.PHOTO);
                            }
                        }
                    } else {
                            presenter.sendMediaAcquired(FileTransferStatus.GENERIC_ERROR, null, null);
                    }
                }
            } else {
                presenter.sendMediaAcquired(FileTransferStatus.USER_CANCELED, null, null);
            }
        } else if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                String filePath = data.getStringExtra("result_file_path");

                if (filePath != null) {
                    if (fileStore.isWithinSizeLimit(filePath)) {
                        presenter.sendFilePicked(FileTransferStatus.OK, data.getStringExtra("result_file_path"), MediaType.DOCUMENT);
                    } else {
                        presenter.sendFilePicked(FileTransferStatus.FILE_TOO_BIG, null, MediaType.DOCUMENT);
                    }
                }
                else {
                    presenter.sendFilePicked(FileTransferStatus.GENERIC_ERROR, null, MediaType.DOCUMENT);
                }
            } else {
                presenter.sendFilePicked(FileTransferStatus.USER_CANCELED, null, MediaType.DOCUMENT);
            }
        } else if (requestCode == FirmwareFileLocator.PICK_REQUEST) {
            if (resultCode == RESULT_OK) {
                firmwarePicker.onPickerResult(data);
            }
            else {
                presenter.sendFirmwarePicked("");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fragments such as the PDF viewer are popped first; otherwise the page decides, and it can
     * call goBack to use WebView history or close the activity.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            presenter.sendGoBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appUpdater is created only while the field is null. Its callback logs the update values
        // and, when an update is available, formats the update description string with update data
        // and the app label and hands over a lambda that opens the store or the update URL.
        if (appUpdater == null) {
            appUpdater = new c.c.a.a.a_2(this);
            appUpdater.e(new c.c.a.a.a_2.c_2() {
                @Override
                public void a(c.c.a.a.h.a_2 error) {
                    Log.d("AppUpdater Error", "Something went wrong");
                }

                @Override
                public void b(c.c.a.a.j.b_2 update, Boolean isUpdateAvailable) {
                    Log.d("Latest Version", AndroidUtils.toStringOrNull(update.a()));
                    Log.d("Latest Version Code", AndroidUtils.toStringOrNull(update.b()));
                    Log.d("Release notes", AndroidUtils.toStringOrNull(update.c()));
                    Log.d("URL", AndroidUtils.toStringOrNull(update.d()));
                    Log.d("Is update available?", AndroidUtils.toStringOrNull(isUpdateAvailable));

                    if (isUpdateAvailable) {
                        String message = String.format(MainActivity.this.getResources().getString(R.string.appupdater_update_available_description_dialog),
                                update.a(), AndroidUtils.getAppLabel(MainActivity.this));
                        c.a.a.f_2.d_2 dialog = new c.a.a.f_2.d_2(MainActivity.this);
                        dialog.v(R.string.appupdater_update_available);
                        dialog.c(false);
                        dialog.d(false);
                        dialog.h(message);
                        dialog.a(false);
                        dialog.s(R.string.appupdater_btn_update);
                        dialog.r((d, which) -> {AndroidUtils.openStoreOrUrl(MainActivity.this, update.d());});
                        dialog.b().show();
                    }
                }
            });
        }

        appUpdater.d();

        // Screen-on is set on the view and as a window flag.
        View view = getLayoutInflater().inflate(R.layout.activity_main, null);
        view.setKeepScreenOn(true);
        setContentView(view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        firmwarePicker = new FirmwareFileLocator(this);
        preferenceStore = new PreferenceStore(this);

        // Order matters: presenter wraps the WebView, and nativeBridge and apiHandler must exist
        // before setupWebView registers them as JavaScript interfaces.
        webView = findViewById(R.id.webView);
        presenter = new WebAppPresenter(webView);
        nativeBridge = new WebAppInterface();
        apiHandler = new ApiHandler(this, presenter);
        // A startup action is read only on a fresh start, so a recreated activity does not repeat
        // it.
        CreateOption startupAction = (savedInstanceState == null) ? getStartupAction() : null;

        setupWebView(startupAction);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiConnector = ClientFactory.INSTANCE.create(this, this);
        mediaUploader = new MediaUploader(this, this);

        reportStore = new ReportStore(this);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        // Saved networks are forgotten at launch as well as on every disconnect.
        AndroidUtils.forgetSavedNetworks(this);
    }

    @Override
    protected void onDestroy() {
        // The cleanup job is scheduled, then any device connection and its networks are torn down
        // with no machine id.
        CleanupJobScheduler.Companion.schedule(this);
        disconnectDevice(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. Granted camera, file and gallery requests resume
        // their action and return; a granted location request restarts requestDeviceLocation. Each
        // denial shows the media permission notice; unknown codes do nothing.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                    captureMedia();
                    return;
                }
                else {
                    showMediaPermissionDenied();
                }
                break;
            case 800:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                    openFilePicker();
                    return;
                }
                else {
                    showMediaPermissionDenied();
                }
                break;
            case 400:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                    pickMediaFromGallery();
                    return;
                }
                else {
                    showMediaPermissionDenied();
                }
                break;
            case 890:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                    requestDeviceLocation();
                }
                else {
                    showMediaPermissionDenied();
                }
                break;
            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop; the connectivity receiver exists only when wifiConnector is a
        // WifiConnector, so both methods check the type before registering or removing it.
        registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        if (wifiConnector instanceof WifiConnector)
            registerReceiver(((WifiConnector) wifiConnector).connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        unregisterReceiver(scanResultsReceiver);

        if (wifiConnector instanceof WifiConnector)
            unregisterReceiver(((WifiConnector) wifiConnector).connectionReceiver);

        super.onStop();
    }

    @Override
    public void onRecordingStarted(String recordPath) {
        // After recording starts, the transport returns to cellular and the page gets the record
        // path with success.
        AndroidUtils.setConnectionMode(this, NetworkCapabilities.TRANSPORT_CELLULAR);
        presenter.sendCanRecorderStartResult(true, recordPath);
    }

    /**
     * Binary data from the device is appended to the recording buffer; a write error is logged and
     * that chunk is dropped.
     */
    @Override
    public void onBinaryReceived(byte[] buffer, int length) {
        try {
            binaryBuffer.append(buffer, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes compression started from onActivityResult. The progress bar is hidden, the
     * compressed file is checked against the size limit again, and fromGallery routes the status
     * to the gallery (acquired) or capture (recorded) message.
     */
    @Override
    public void onCompressed(String filePath, boolean fromGallery) {
        progressBar.setVisibility(View.INVISIBLE);

        if (fileStore.isWithinSizeLimit(filePath)) {
            if (fromGallery) {
                presenter.sendMediaAcquired(FileTransferStatus.OK, filePath, MediaType.VIDEO);
            } else {
                presenter.sendMediaRecorded(BasicTransferStatus.OK, filePath, MediaType.VIDEO);
            }
        } else {
            if (fromGallery) {
                presenter.sendMediaAcquired(FileTransferStatus.FILE_TOO_BIG, null, MediaType.VIDEO);
            } else {
                presenter.sendMediaRecorded(BasicTransferStatus.FILE_TOO_BIG, null, MediaType.VIDEO);
            }
        }
    }

    /**
     * Last step of a connection, also replayed when the page asks for a machine that is already
     * connected. Any old lock is released before a high-performance WiFi lock is taken, the
     * location flag is reset, the page is told, and the transport is set to cellular.
     */
    @Override
    public void onHandshake(String machineId) {
        releaseWifiLock();
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "EasyAccessLock");
        wifiLock.acquire();
        locationReceived = false;
        presenter.sendConnected(machineId);
        AndroidUtils.setConnectionMode(this, NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * Public methods are called by the page on the WebView's JavaScript thread rather than the UI
     * thread, so those touching the WebView or the session post their work there.
     */
    private class WebAppInterface {

        WebAppInterface() {}

        @JavascriptInterface
        public void acquireMedia() {
            if (hasAllPermissions(MainActivity.this, STORAGE_PERMISSIONS)) {
                pickMediaFromGallery();
            } else {
                requestPermissionsForMode(3);
            }
        }

        /**
         * Same machine already connected: replay the handshake. Another machine: disconnect it and
         * wait 2000 ms before joining the new network; otherwise join at once. pendingMachine is
         * set first so onSessionClosed can tell the new attempt from the old session.
         */
        @JavascriptInterface
        public void connectToMachine(String machine) {
            int delay = 0;
            String previous;

            if (deviceSession != null && deviceSession.isConnected()) {
                previous = deviceSession.getMachineId();

                if (previous != null && previous.equals(machine)) {
                    onHandshake(machine);
                    return;
                }
                else {
                    disconnectDevice(previous);
                    delay = 2000;
                    deviceSession = null;
                }
            }

            pendingMachine = machine;
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> connectWifi(machine), delay);
        }

        @JavascriptInterface
        public void deleteBackup(String fileName) {
            // The containment check runs first, so a name like '../x' fails without touching the
            // file system.
            boolean ok = isInsideDir(String.valueOf(FileUtils.getBackupsDir()), fileName)
                    && fileStore.deleteFileIn(FileUtils.getBackupsDir(), fileName);
            presenter.sendBackupDeleted(ok);
        }

        @JavascriptInterface
        public void deleteReport(String reportId) {
            boolean ok = reportStore.deleteReport(reportId);
            presenter.sendDeleteReportResult(ok);
        }

        @JavascriptInterface
        public void disconnectMachine(String machine) {
            // Posted so the disconnect runs on the WebView's thread.
            webView.post(() -> disconnectDevice(machine));
        }

        @JavascriptInterface
        public void getDeviceLocation() {
            requestDeviceLocation();
        }

        @JavascriptInterface
        public void getReportsList() {
            ReportEntry[] reportEntries = reportStore.getReports();
            presenter.sendStoredReportsList(reportEntries);
        }

        @JavascriptInterface
        public void getReportsLookupData() {
            String data = reportStore.getLookupData();
            presenter.sendGetReportsLookupDataResult(data);
        }

        @JavascriptInterface
        public void goBack() {
            goBackInWebView();
        }

        @JavascriptInterface
        public void logout() {
            // Stored credentials and reports are cleared before the sign-in page is shown.
            clearStoredData();
            reportStore.clear();
            webView.post(MainActivity.this::showLoginPage);
        }

        @JavascriptInterface
        public void openLink(String link) {
            Log.d("Link", link);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            startActivity(intent);
        }

        @JavascriptInterface
        public void pickFile(String pattern, boolean dummy) {
            // Kept in a field because the picker may only open later, from the permission result
            // for code 800.
            filePattern = pattern;

            if (hasAllPermissions(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openFilePicker();
            } else {
                requestPermissionsForMode(2);
            }
        }

        @JavascriptInterface
        public void pickFirmware(boolean useDownloadService) {
            // With the download service, the path is found and sent at once; otherwise the
            // picker's result arrives later through onActivityResult.
            if (useDownloadService) {
                String path = firmwarePicker.findDownloadedFirmware();
                presenter.sendFirmwarePicked(path);
            }
            else {
                firmwarePicker.launchFilePicker(MainActivity.this);
            }
        }

        @JavascriptInterface
        public void readPin() {
            String pin = readStoredPin();
            presenter.sendReadPinResult(pin);
        }

        @JavascriptInterface
        public void readUserData() {
            // Either token is null when none is stored.
            String accessToken = readToken();
            String refreshToken = readRefreshToken();
            presenter.sendReadUserDataResult(accessToken, refreshToken);
        }

        @JavascriptInterface
        public void recordMedia() {
            if (hasAllPermissions(MainActivity.this, CAMERA_PERMISSIONS)) {
                captureMedia();
            } else {
                requestPermissionsForMode(1);
            }
        }

        @JavascriptInterface
        public void retrieveBackup(String fileName) {
            // Names outside the backups dir, and any read error, send false with no data.
            if (!isInsideDir(String.valueOf(FileUtils.getBackupsDir()), fileName)) {
                presenter.sendBackup(false, null);
                return;
            }
            try {
                String data = fileStore.readFileIn(FileUtils.getBackupsDir(), fileName);
                presenter.sendBackup(true, data);
            }
            catch (Exception e) {
                e.printStackTrace();
                presenter.sendBackup(false, null);
            }
        }

        @JavascriptInterface
        public void retrieveBackupList() {
            // Always reports success, with the names currently in the backups dir.
            List<String> entries = fileStore.listFileNames(FileUtils.getBackupsDir());
            presenter.sendBackupList(true, entries.toArray(new String[0]));
        }

        @JavascriptInterface
        public void saveFile(String folder, String fileName, String data) {
            // Containment is checked on folder and file name joined, relative to the EasyAccess
            // dir, and the write runs only when that passes. The target path is reported whether
            // or not the write succeeded.
            boolean inside = isInsideDir(String.valueOf(FileUtils.getEasyAccessDir()), folder + File.separator + fileName);
            folder = FileUtils.getEasyAccessDir() + folder;
            final String target = folder + "/" + fileName;

            boolean ok = inside && fileStore.writeFile(folder, fileName, data);

            presenter.sendFileSaved(ok, target);
        }

        @JavascriptInterface
        public void saveReportsLookupData(String data) {
            boolean ok = reportStore.saveLookupData(data);
            presenter.sendSavedReportsLookupData(ok);
        }

        @JavascriptInterface
        public void scanQrCode() {
            Intent intent = new Intent(MainActivity.this, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            startActivityForResult(intent, 19192);
        }

        @JavascriptInterface
        public void searchMachines(boolean requestLocation) {
            Log.d("DeviceConnection", "Search machines");
            // Posted so the scan and its Handler run on the UI thread; requestLocation decides
            // whether disabled location services open the settings check.
            webView.post(() -> searchWifiMachines(requestLocation));
        }

        @JavascriptInterface
        public void sendBinaryData(byte[] data) {
            // Posted to the UI thread; nothing is sent when no session exists at that moment.
            webView.post(() -> {
                if (deviceSession != null) {
                    deviceSession.sendBinary(data);
                }
            });
        }

        @JavascriptInterface
        public void sendCommand(String command) {
            // Same rule as sendBinaryData: posted, and dropped when there is no session.
            webView.post(() -> {
                if (deviceSession != null) {
                    deviceSession.sendCommand(command);
                }
            });
        }

        @JavascriptInterface
        public void sendString(String text) {
            // Same rule as sendBinaryData: posted, and dropped when there is no session.
            webView.post(() -> {
                if (deviceSession != null) {
                    deviceSession.sendString(text);
                }
            });
        }

        @JavascriptInterface
        public void startCanRecorderMode(String model) {
            startCanRecorder(model);
        }

        @JavascriptInterface
        public void stopCanRecorderMode() {
            stopCanRecorder();
        }

        @JavascriptInterface
        public void storeBackup(String fileName, String data) {
            // The containment check comes before the write, as in deleteBackup.
            boolean ok = isInsideDir(String.valueOf(FileUtils.getBackupsDir()), fileName)
                    && fileStore.writeFile(FileUtils.getBackupsDir(), fileName, data);
            presenter.sendBackupStored(ok);
        }

        @JavascriptInterface
        public void storePin(String pin) {
            storePinCode(pin);
        }

        @JavascriptInterface
        public void storeReport(String data, int type) {
            Long reportId = reportStore.storeReport(data, type);
            // A null id means the store failed; the page then gets an empty id string.
            boolean ok = (reportId != null);
            presenter.sendStoreReportResult(ok, (ok) ? reportId.toString() : "");
        }

        @JavascriptInterface
        public void storeToken(String token) {
            storeRefreshToken(token);
        }

        @JavascriptInterface
        public void updateReportSendAttempts(String reportId, int attempts) {
            // The id string must parse as an int, or parseInt throws NumberFormatException; the
            // result is only logged and nothing is sent to the page.
            Log.d("UpdateReportAttempts", "Result: " + reportStore.updateSendAttempts(Integer.parseInt(reportId), attempts, null));
        }

        @JavascriptInterface
        public void view(String file, boolean fromDownload) {
            // A local file must exist; a downloaded one may be found among downloads or bundled
            // assets. A found file opens in a PdfFragment added to the back stack, so
            // onBackPressed closes it before asking the page.
            if ((!fromDownload && !fileStore.fileExists(file)) ||
                    (fromDownload && fileStore.findDownload(file) == null && !fileStore.assetExists(getApplicationContext(), file))) {
                showFileMissingDialog();
            } else {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.addToBackStack("pdf_fragment");
                fragmentTransaction.replace(R.id.fragment_layout, PdfFragment.newInstance(file, fromDownload));
                fragmentTransaction.commit();
            }
        }

        @JavascriptInterface
        public void viewFile(String fileData, String fileName) {
            // Writing, checking and opening are all done by viewDownloadedFile, which reports the
            // result to the page.
            viewDownloadedFile(fileData, fileName);
        }
    }
}
