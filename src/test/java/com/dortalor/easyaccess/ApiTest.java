/*
 * Robolectric tests of the apiHandler bridge: sendRequest against a local HTTP server that echoes
 * method, body and the X-Token header, and downloadFile against the shadow DownloadManager. Each
 * result is read back from the last JavaScript the activity evaluated on its WebView, matched by
 * request id for sendRequest.
 */
package com.dortalor.easyaccess;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

public class ApiTest extends AppTest {

    /** Waits, a bounded time, for the page's androidApiResponse to the given request. */
    private JSONObject response(int requestId) throws Exception {
        // Polls up to 200 times with 25 ms sleeps, about five seconds, before failing.
        for (int i = 0; i < 200; i++) {
            String last = js();
            if (last != null && last.startsWith("androidApiResponse(")) {
                // Skips the 19 characters of androidApiResponse( and the closing parenthesis,
                // leaving the JSON argument.
                JSONObject answer = new JSONObject(last.substring(19, last.length() - 1));
                // A reply to another request id is ignored and polling goes on.
                if (answer.getInt("requestId") == requestId) {
                    return answer;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no androidApiResponse for " + requestId + "; last: " + js());
    }

    private JSONObject send(String method, String url, String body, String headers, int id) throws Exception {
        call("apiHandler", "sendRequest", method, url, body, headers, id);
        return response(id);
    }

    @Test
    public void sendRequestAnswersThePageWithStatusBodyAndHeaders() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String sent = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            byte[] out = (exchange.getRequestMethod() + " " + sent).getBytes(UTF_8);
            // String.valueOf turns a missing X-Token into the text null instead of failing.
            exchange.getResponseHeaders().add("X-echo", String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            // Only /missing answers 404; every other path answers 200 with the echoed text.
            int code = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            exchange.sendResponseHeaders(code, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            start();
            String url = "http://127.0.0.1:" + server.getAddress().getPort();

            // Headers travel as a JSON object string; the GET body is empty, so the echo is GET
            // followed by a space.
            JSONObject get = send("GET", url + "/items", "", "{\"X-Token\":\"t1\"}", 1);
            assertTrue(get.getBoolean("ok"));
            assertEquals(200, get.getInt("responseCode"));
            assertEquals("GET ", get.getString("body"));
            assertEquals("t1", get.getJSONObject("headers").getString("X-echo"));

            JSONObject post = send("POST", url + "/items", "{\"a\":1}", "{\"X-Token\":\"t2\"}", 2);
            assertEquals("POST {\"a\":1}", post.getString("body"));
            assertEquals("t2", post.getJSONObject("headers").getString("X-echo"));

            // Requests 3 to 5 pass an empty headers string.
            assertEquals("PUT {\"a\":2}", send("PUT", url + "/items/1", "{\"a\":2}", "", 3).getString("body"));

            JSONObject missing = send("GET", url + "/missing", "", "", 4);
            assertFalse(missing.getBoolean("ok"));
            assertEquals(404, missing.getInt("responseCode"));

            server.stop(0); // a request that gets no answer is still answered to the page
            // With the server stopped the request fails, yet the page still gets a reply, with ok
            // false.
            assertFalse(send("GET", url + "/items", "", "", 5).getBoolean("ok"));
        } finally {
            // Stops the server also when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void downloadFileReportsEveryDownloadAndRefusesNamesOutsideTheFolder() {
        start();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        call("apiHandler", "downloadFile", "https://files.example/a.pdf", "a.pdf", "{\"Authorization\":\"Bearer t\"}");
        call("apiHandler", "downloadFile", "https://files.example/b.pdf", "b.pdf", "{}");
        // The ../ name would escape the Download folder, so only two requests reach the manager.
        call("apiHandler", "downloadFile", "https://files.example/x.bin", "../x.bin", "{}");
        assertEquals(2, downloads.getRequestCount());

        DownloadManager.Request first = downloads.getRequest(0);
        assertEquals(Pair.create("Authorization", "Bearer t"), shadowOf(first).getRequestHeaders().get(0));
        // The file lands under a Download folder by the given name.
        assertTrue(shadowOf(first).getDestination().getPath().endsWith("/Download/a.pdf"));

        // Status is set on the shadow before the completion broadcast, so the app reads it when
        // handling the broadcast; success is reported as 200 and failure below as 500.
        shadowOf(first).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(0);
        assertEquals("fileDownloadResult(200)", js());

        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        complete(1);
        assertEquals("fileDownloadResult(500)", js());
    }

    /**
     * Sends the completion broadcast as the system would, using the request index as the download
     * id.
     */
    private static void complete(long id) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
