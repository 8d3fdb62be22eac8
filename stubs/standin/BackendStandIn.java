// Stand-in for the product's HTTPS backend (backend.example): serves
// POST /api/security/validateCode, turning a known code into an access token
// (response body) and a refresh token (response header refresh_token).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStandIn {
    public static final String VALIDATE_PATH = "/api/security/validateCode";

    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern KNOWN = Pattern.compile("[A-Za-z0-9_-]{4,}");

    private final int port;
    private final String keyStorePath;
    private final String password;
    private final AtomicInteger requests = new AtomicInteger();
    private HttpsServer server;
    private ExecutorService executor;

    public BackendStandIn(int port, String keyStorePath, String password) {
        this.port = port;
        this.keyStorePath = keyStorePath;
        this.password = password;
    }

    /** Binds 127.0.0.1:port with TLS (the first provider that offers it) and starts serving. */
    public synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        HttpsServer s = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Actual port (useful when constructed with port 0). */
    public synchronized int port() {
        return server != null ? server.getAddress().getPort() : port;
    }

    /** Number of requests handled (any path). */
    public int requestCount() {
        return requests.get();
    }

    /** Access token the stand-in gives for a known code. */
    public static String accessToken(String code) {
        return "access-" + sha256Hex(code).substring(0, 16);
    }

    /** Refresh token the stand-in gives for a known code. */
    public static String refreshToken(String code) {
        return "refresh-" + sha256Hex(code).substring(16, 32);
    }

    /** True if the code is accepted: letters, digits, '-' or '_', at least 4 characters. */
    public static boolean isKnown(String code) {
        return code != null && KNOWN.matcher(code).matches();
    }

    private SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] pass = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!VALIDATE_PATH.equals(ex.getRequestURI().getPath())) {
                send(ex, 404, "");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                send(ex, 405, "");
                return;
            }
            Matcher m = CODE.matcher(new String(body, StandardCharsets.UTF_8));
            String code = m.find() ? m.group(1) : null;
            if (!isKnown(code)) {
                send(ex, 401, "");
                return;
            }
            ex.getResponseHeaders().set("refresh_token", refreshToken(code));
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            send(ex, 200, accessToken(code));
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "443"));
        String ks = args.length > 1 ? args[1] : System.getProperty("backend.keystore");
        String pw = args.length > 2 ? args[2] : System.getProperty("backend.keystorePassword", "changeit");
        if (ks == null) {
            System.err.println("usage: BackendStandIn <port> <keystore.p12> <password>"
                    + " (or -Dbackend.port -Dbackend.keystore -Dbackend.keystorePassword)");
            System.exit(2);
        }
        BackendStandIn backend = new BackendStandIn(port, ks, pw);
        backend.start();
        System.out.println("backend stand-in on https://127.0.0.1:" + backend.port());
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            backend.stop();
            done.countDown();
        }));
        done.await();
    }
}
