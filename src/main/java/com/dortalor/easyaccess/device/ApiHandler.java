/*
 * Gives a WebView page two JavaScript-callable actions: queuing a file download through the system
 * DownloadManager into the app's external Downloads directory, and running an HTTP request with
 * OkHttp on a background thread. Request headers arrive as a JSON object string, and each key
 * becomes one header. Download completion comes back through a broadcast receiver, registered in
 * the constructor, that reports 200 or 500 to the host presenter. HTTP results go to the host
 * together with the caller's requestId, so the page can match each reply to its request.
 */
package com.dortalor.easyaccess.device;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.dortalor.easyaccess.WebAppPresenter;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHandler {
    private final Context context;
    private final Executor executor;
    private final WebAppPresenter host;
    private final DownloadManager downloadManager;
    /**
     * Id of the most recently enqueued download, overwritten by each downloadFile call; the
     * receiver falls back to it only when the broadcast carries no download id.
     */
    private long downloadId;

    /**
     * Content type for the POST and PUT bodies that sendRequest builds.
     */
    public final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * On a completion broadcast, it looks up that download's row and reports 200 when the status
     * is successful and 500 for any other status.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                return;
            }
            DownloadManager.Query query = new DownloadManager.Query();
            // The id from the broadcast wins; downloadId is used only as the default when the
            // extra is absent.
            query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
            Cursor c = downloadManager.query(query);
            // If no row matches the id, nothing is reported to the host, but the cursor is still
            // closed.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                String message;
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    host.sendFileDownloadResult(200);
                    message = "downloaded file " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                } else {
                    host.sendFileDownloadResult(500);
                    message = "download failed " + c.getInt(columnIndex);
                }
                Log.i("API_HANDLER", message);
            }
            c.close();
        }
    };

    public ApiHandler(Context context, WebAppPresenter host) {
        this.context = context;
        this.host = host;
        // A single worker thread runs sendRequest jobs one at a time, in the order they were
        // submitted.
        this.executor = Executors.newSingleThreadExecutor();
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Registered on the application context, so completion broadcasts are received from
        // construction onward.
        this.context.getApplicationContext().registerReceiver(downloadReceiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @JavascriptInterface
    public void downloadFile(String address, String filename, String headers) {
        File downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Names that resolve outside the Downloads directory, such as "../x.pdf", fail the
        // containment check, and nothing is queued.
        if (downloadsDir != null && !isInsideDir(downloadsDir, filename)) {
            Log.i("API_HANDLER", "download rejected " + filename);
            return;
        }

        String currentExtension = MimeTypeMap.getFileExtensionFromUrl(address + "/" + filename);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(currentExtension);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(address))
            .setTitle(filename)
            .setMimeType(mimeType)
            .setDescription("Downloading")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                DownloadManager.Request.NETWORK_MOBILE)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true);

        // Each JSON key becomes a request header; on malformed JSON, the headers added before the
        // error stay and the download is still queued.
        try {
            JSONObject heads = new JSONObject(headers);
            Iterator<String> keys = heads.keys();
            while(keys.hasNext()) {
                String name = keys.next();
                request.addRequestHeader(name, heads.getString(name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The download is enqueued only when the download service exists, and downloadId then
        // takes the new id.
        if (downloadManager != null) {
            downloadId = downloadManager.enqueue(request);
        }
    }

    /**
     * Both paths are canonicalized, and the target must start with the base plus a separator. For
     * base /d, "a.pdf" passes, while ".", "" and a sibling like "../d2/a" fail; a null name or an
     * IOException also gives false.
     */
    private static boolean isInsideDir(File baseDir, String filename) {
        if (filename == null) {
            return false;
        }
        try {
            String base = baseDir.getCanonicalPath();
            String target = new File(baseDir, filename).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void sendRequest(String method, String url, String body, String headers, int requestId){
        // Runs on the executor thread with a new OkHttpClient for each call, so the page thread
        // never waits on the network.
        executor.execute(() -> {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        Request.Builder request = new Request.Builder();
                        request = request.url(url);

                        // The match is exact and case-sensitive: any other method, including
                        // "post" or "DELETE", is sent as a GET and the body is ignored.
                        if (method.equals("POST")) {
                            request = request.post(RequestBody.create(JSON_MEDIA_TYPE, body));
                        } else if (method.equals("PUT")) {
                            request = request.put(RequestBody.create(JSON_MEDIA_TYPE, body));
                        } else {
                            request = request.get();
                        }

                        // Null or empty headers skip parsing; malformed JSON is logged and keeps
                        // the headers added before the error.
                        if (!TextUtils.isEmpty(headers)) {
                            try {
                                JSONObject heads = new JSONObject(headers);
                                Iterator<String> keys = heads.keys();
                                while(keys.hasNext()) {
                                    String name = keys.next();
                                    request = request.addHeader(name, heads.getString(name));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        Response response = client.newCall(request.build()).execute();

                        // Headers.get returns the last value of a repeated name, so the JSON keeps
                        // one value per header name.
                        Headers headersResp = response.headers();

                        Set<String> nameSet = headersResp.names();
                        JSONObject headers_resp = new JSONObject();
                        try {
                            for (String s : nameSet) {
                                headers_resp.put(s, headersResp.get(s));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The whole body is read into a String, and a null body becomes "".
                        ResponseBody responseBody = response.body();
                        String body_resp = "";
                        if (responseBody != null) {
                            body_resp = responseBody.string();
                        }

                        // Non-2xx replies are still forwarded, with isSuccessful false and the
                        // real status code.
                        host.sendAndroidApiResponse(response.isSuccessful(),
                                response.code(),
                                body_resp,
                                requestId,
                                headers_resp);

                    } catch (Throwable exception) {
                        // Failures while building the request, making the call or reading the body
                        // all end up here.
                        exception.printStackTrace();
                        // No HTTP status came back, so the page gets code 0 for this request.
                        host.sendAndroidApiResponse(false, 0, "", requestId, new JSONObject());
                    }
                }
        );
    }
}
