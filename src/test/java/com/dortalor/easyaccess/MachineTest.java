/*
 * Drives the activity's JavaScript bridge against a local machine server: searching Wi-Fi,
 * connecting through network callbacks, sending commands and bytes, and recording CAN frames. It
 * then checks the TCP and Wi-Fi classes beneath the bridge directly. Robolectric's main looper
 * only moves when later or idle advance it, while real sockets run on real threads. That is why
 * await sleeps and idles in turns until a condition holds. Before each test the Wi-Fi DHCP gateway
 * is pointed at loopback, the host the machine runs on. Bridge tests start the machine first and,
 * in finally, tear the activity down before stopping the machine.
 */
package com.dortalor.easyaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import com.dortalor.easyaccess.core.storage.FileUtils;
import com.dortalor.easyaccess.core.tcp.ChunkAssembler;
import com.dortalor.easyaccess.core.tcp.LineSocketClient;
import com.dortalor.easyaccess.core.tcp.SocketClient;
import com.dortalor.easyaccess.core.wifi.SecurityType;
import com.dortalor.easyaccess.core.wifi.SuggestionConnector;
import com.dortalor.easyaccess.core.wifi.WifiConnectionController.ConnectionListener;
import com.dortalor.easyaccess.core.wifi.WifiConnector;
import com.dortalor.easyaccess.device.BinaryBuffer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.MachineStandIn;

public class MachineTest extends AppTest {
    /**
     * Built once through Robolectric and passed to every onAvailable event below.
     */
    private static final Network NETWORK = ShadowNetwork.newInstance(1);
    private final MachineStandIn machine = new MachineStandIn();
    /**
     * Callbacks that have already been given an event. The ConnectivityManager shadow keeps
     * listing a callback for as long as it stays registered, so fire skips these, and each
     * callback receives at most one event across the whole test.
     */
    private final Set<NetworkCallback> answered = new HashSet<>();

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    @Before
    public void machineIsTheWifiGateway() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1
        shadowOf(wifi()).setDhcpInfo(dhcp);
    }

    /**
     * Advances the main looper's clock by millis and runs everything due by then. This is how the
     * 3 s, 5 s and 6 s waits in the code are reached without real waiting.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Fires a network event on the callbacks the named class registered since the last event. */
    private void fire(String owner, Consumer<NetworkCallback> event) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Iterates over a copy because a callback handling the event may register or unregister
        // callbacks, which would otherwise change the list during the loop.
        for (NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            // An inner or anonymous class's binary name begins with its enclosing class, so the
            // owner's simple name picks out that class's callbacks. add returns false for a
            // callback that was already answered.
            if (callback.getClass().getName().contains(owner) && answered.add(callback)) {
                event.accept(callback);
            }
        }
        // Runs what the event posted to the main looper before the caller looks at the result.
        idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times 25 ms apart, about 5 s in all, idling the main looper each round
        // so work posted from socket threads can run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String connected(String machineId, boolean success) {
        // Builds the exact page call expected for a connect result; for example, M1 and true give
        // connected({"machineId":"M1","success":true}).
        return "connected({\"machineId\":\"" + machineId + "\",\"success\":" + success + "})";
    }

    private void connect(String machineId) throws InterruptedException {
        // The order matters: the bridge call must come first so that a SuggestionConnector
        // callback exists for fire to answer. Only then can the clock move on and the success call
        // be awaited.
        call("nativeBridge", "connectToMachine", machineId);
        fire("SuggestionConnector", callback -> callback.onAvailable(NETWORK));
        later(5000); // DeviceSession's wait for a network
        awaitJs(connected(machineId, true));
    }

    private static WifiInfo wifiInfo(String ssid) {
        // A WifiInfo naming ssid in the COMPLETED supplicant state, as reported once an
        // association has finished.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        return info;
    }

    private static ScanResult scan(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    private static void location(boolean on) {
        // Both GPS and network providers are switched together, so any provider the app asks about
        // gives the same answer.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void searchMachinesReportsWifiOffAsksForLocationAndListsTheScanWithTheConnectedOne() throws Exception {
        machine.start();
        try {
            start();
            // With Wi-Fi off, the search is expected to end at once with devicesScanFailed(0).
            wifi().setWifiEnabled(false);
            call("nativeBridge", "searchMachines", true);
            assertEquals("devicesScanFailed(0)", js());

            wifi().setWifiEnabled(true);
            // Wi-Fi is on but location is off. Instead of a list, the search must open the
            // location source settings for a result, with request code 9706.
            location(false);
            call("nativeBridge", "searchMachines", true);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(9706, settings.requestCode);
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

            location(true);
            // Each ScanResult becomes one entry of type ap. Only the presence of both entries is
            // checked, not their order.
            shadowOf(wifi()).setScanResults(Arrays.asList(scan("M1"), scan("M2")));
            call("nativeBridge", "searchMachines", true);
            String list = js();
            assertTrue(list, list.startsWith("devicesAvailable([") && list.contains("{\"machineId\":\"M1\",\"type\":\"ap\"}")
                    && list.contains("{\"machineId\":\"M2\",\"type\":\"ap\"}"));

            connect("M1");
            // Once the Wi-Fi info reports M1 as joined, the same search must flag M1 with
            // isConnected:true and leave M2 unflagged.
            shadowOf(wifi()).setConnectionInfo(wifiInfo("M1"));
            call("nativeBridge", "searchMachines", true);
            list = js();
            assertTrue(list, list.contains("{\"machineId\":\"M1\",\"type\":\"ap\",\"isConnected\":true}")
                    && list.contains("{\"machineId\":\"M2\",\"type\":\"ap\"}"));
        } finally {
            tearDownActivity(); // closes the session before the machine goes
            machine.stop();
        }
    }

    @Test
    public void connectToMachineOpensTheSessionAndDisconnectFailureAndDropAreReported() throws Exception {
        machine.start();
        try {
            start();
            connect("M1");
            // A network that appears after the 5 s wait opens no second connection.
            Object session = ReflectionHelpers.getField(activity, "deviceSession");
            Object opened = ReflectionHelpers.getField(session, "connection");
            fire("DeviceSession", callback -> callback.onAvailable(NETWORK));
            assertSame(opened, ReflectionHelpers.getField(session, "connection"));
            call("nativeBridge", "disconnectMachine", "M1");
            // The disconnect answer is expected after 3 s of looper time, and the machine must
            // then have received $quit over the socket.
            later(3000);
            assertEquals("disconnected({\"machineId\":\"M1\",\"success\":true})", js());
            await(() -> machine.received().contains("$quit"));

            call("nativeBridge", "connectToMachine", "M2");
            // This time the request is refused with onUnavailable, so the page gets connected with
            // success false for M2 straight away, with no looper time passing.
            fire("SuggestionConnector", NetworkCallback::onUnavailable);
            assertEquals(connected("M2", false), js());

            connect("M1");
            // Stopping the machine drops a live session. The drop is noticed on a socket thread,
            // hence the await, and it must show the interrupted-connection dialog and report M1 as
            // disconnected.
            machine.stop();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.device_connection_interrupted), shadowOf(dialog).getMessage().toString());
            assertEquals("disconnected({\"machineId\":\"M1\",\"success\":true})", js());
        } finally {
            tearDownActivity(); // closes the session before the machine goes
            machine.stop();
        }
    }

    @Test
    public void commandsStringsAndBytesReachTheMachineAndItsAnswersComeBack() throws Exception {
        machine.start();
        try {
            start();
            connect("M1");
            call("nativeBridge", "sendCommand", "STA\nTUS");
            // The newline inside the command is expected to be removed: the machine receives
            // STATUS and echoes it with LEN:6, the length after removal.
            assertEquals("dataReceived(ACK:STATUSLEN:6)", awaitJs("dataReceived("));
            call("nativeBridge", "sendString", "hello");
            // Each awaitJs prefix is narrow enough to skip the previous answer, which also begins
            // with dataReceived(.
            assertEquals("dataReceived(ACK:helloLEN:5)", awaitJs("dataReceived(ACK:h"));
            // The cast to Object passes the array as one argument instead of spreading its bytes
            // over the varargs.
            call("nativeBridge", "sendBinaryData", (Object) new byte[]{'A', 'B'});
            assertEquals("dataReceived(ACK:ABLEN:2)", awaitJs("dataReceived(ACK:A"));
            // The machine must have received the three payloads in sending order, with the command
            // already free of its newline.
            assertEquals(Arrays.asList("STATUS", "hello", "AB"), machine.received());
        } finally {
            tearDownActivity(); // closes the session before the machine goes
            machine.stop();
        }
    }

    @Test
    public void canRecorderWritesEachFrameAsALogLine() throws Exception {
        machine.start();
        try {
            start();
            connect("M1");
            // The expected path is the records directory string with the file name appended
            // directly, matching what the start result must report.
            String path = FileUtils.getRecordsDir() + "can.log";
            call("nativeBridge", "startCanRecorderMode", "can.log");
            assertEquals("canRecorderStartResult(true,'" + path + "')", awaitJs("canRecorderStartResult("));
            // Nine frames are enough for the data length n % 9 to take every value from 0 to 8
            // once.
            await(() -> machine.framesSent() >= 9);
            call("nativeBridge", "stopCanRecorderMode");
            assertEquals("canRecorderStopResult(true)", js());

            List<String> lines = Files.readAllLines(Paths.get(path));
            // At least five lines must have been written. Every written line n is then checked
            // against frame n.
            assertTrue(lines.size() >= 5);
            for (int n = 0; n < lines.size(); n++) {
                StringBuilder data = new StringBuilder();
                // Line n must carry id 0x100 + n and n % 9 data bytes, where byte i is (n + 17 i)
                // & 0xFF; for example, n = 2 gives can1 00000102#0213. Every stamp reads 0.000
                // because no looper time passes between start and stop here, unlike in the
                // split-read test.
                for (int i = 0; i < n % 9; i++) {
                    data.append(String.format("%02X", (n + i * 17) & 0xFF));
                }
                assertEquals(String.format("(0.000), can1 %08X#%s", 0x100 + n, data), lines.get(n));
            }
        } finally {
            tearDownActivity(); // closes the session before the machine goes
            machine.stop();
        }
    }

    @Test
    public void chunkAssemblerJoinsPiecesUntilTheDelimiterWhichIsNotForwarded() {
        List<String> chunks = new ArrayList<>();
        // The empty string is the delimiter. An empty piece closes the current chunk, so the seven
        // pieces give two chunks, ACK:x plus LEN:1 and A plus B plus C, and the empty pieces
        // themselves are never passed to chunks::add.
        ChunkAssembler assembler = new ChunkAssembler(chunks::add, "");
        for (String piece : new String[]{"ACK:x", "LEN:1", "", "A", "B", "C", ""}) {
            assembler.onMessage(piece);
        }
        assertEquals(Arrays.asList("ACK:xLEN:1", "ABC"), chunks);
    }

    /**
     * Builds one 16-byte record: bytes 0 to 3 hold id little-endian, byte 4 the data count, bytes
     * 5 to 7 stay zero, and bytes 8 to 15 the data padded with zeros. data may hold at most eight
     * values, since f[8 + i] must stay inside the 16 bytes.
     */
    private static byte[] frame(int id, int... data) {
        byte[] f = {(byte) id, (byte) (id >> 8), (byte) (id >> 16), (byte) (id >> 24), (byte) data.length,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < data.length; i++) {
            f[8 + i] = (byte) data[i];
        }
        return f;
    }

    @Test
    public void binaryBufferWritesFramesSplitAcrossReadsOnceAndInStep() throws Exception {
        byte[] bytes = new byte[48];
        System.arraycopy(frame(0x100, 1, 2), 0, bytes, 0, 16);
        System.arraycopy(frame(0x12345678), 0, bytes, 16, 16);
        System.arraycopy(frame(0x7FF, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0x00, 0x11), 0, bytes, 32, 16);
        BinaryBuffer buffer = new BinaryBuffer();
        assertTrue(buffer.start("split.log"));
        // The cuts at 23 and 40 end the first read inside the second frame and the second read
        // halfway through the third frame's data. Each frame must still be written once and whole.
        buffer.append(Arrays.copyOfRange(bytes, 0, 23), 23);
        // The clock moves 1005 ms before the second frame is completed and 60 ms more before the
        // third, giving stamps 1.005 and 1.065. The first frame was complete in the first read, so
        // it is stamped 0.000.
        later(1005);
        buffer.append(Arrays.copyOfRange(bytes, 23, 40), 17);
        later(60);
        buffer.append(Arrays.copyOfRange(bytes, 40, 48), 8);
        String path = buffer.getRecordPath();
        buffer.stop();
        assertEquals(Arrays.asList("(0.000), can1 00000100#0102", "(1.005), can1 12345678#",
                "(1.065), can1 000007FF#AABBCCDDEEFF0011"), Files.readAllLines(Paths.get(path)));
    }

    @Test
    public void socketClientReportsARefusedConnectionAndADroppedOneAndSendsWhatIsQueuedAtDisconnect() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        SocketClient.StateListener listener = new SocketClient.StateListener() {
            public void onConnectFailed(SocketClient c) { events.add("connectFailed"); }
            public void onConnected(SocketClient c) { events.add("connected"); }
            public void onDisconnected(SocketClient c) { events.add("disconnected"); }
            public void onStopped(SocketClient c) { events.add("stopped"); }
        };
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port;
        // Binding and then closing a server socket yields a port with nothing listening, so the
        // connect is refused. connect runs on the test thread here, and connectFailed is already
        // recorded when it returns.
        try (ServerSocket closed = new ServerSocket(0, 1, loopback)) {
            port = closed.getLocalPort();
        }
        new LineSocketClient("127.0.0.1", port, listener, null, null).connect();
        assertEquals(Arrays.asList("connectFailed"), events);

        events.clear();
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            LineSocketClient client = new LineSocketClient("127.0.0.1", server.getLocalPort(), listener, null, null);
            // Here connect runs on its own thread because it keeps running for the life of the
            // session. session.join waits for that thread to end after the drop.
            Thread session = new Thread(client::connect);
            session.start();
            try (Socket socket = server.accept()) {
                await(() -> events.contains("connected"));
                // SO_LINGER on with a zero timeout makes the close at the end of this block abort
                // the connection with a TCP reset instead of an orderly shutdown.
                socket.setSoLinger(true, 0); // the server drops the connection
            }
            session.join(5000);
        }
        // The drop must report disconnected and then stopped, in that order, after connected.
        assertEquals(Arrays.asList("connected", "disconnected", "stopped"), events);

        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            LineSocketClient client = new LineSocketClient("127.0.0.1", server.getLocalPort(), listener, null, null);
            new Thread(client::connect).start();
            try (Socket socket = server.accept()) {
                // A send still queued at disconnect goes out before the close; then the sender thread ends.
                HandlerThread sender = ReflectionHelpers.getField(client, "thread");
                CountDownLatch held = new CountDownLatch(1);
                // The task blocks the sender thread's looper on the latch, so the message queued
                // by sendMessage cannot go out until disconnect has started.
                new Handler(sender.getLooper()).post(() -> { try { held.await(); } catch (InterruptedException e) { } });
                client.sendMessage("last");
                // disconnect runs on another thread, and the await confirms the client reached
                // Stopped while the send was still held back.
                new Thread(client::disconnect).start();
                await(() -> ReflectionHelpers.getField(client, "state").toString().equals("Stopped"));
                // Releasing the latch lets the queued line out. readLine must receive it from the
                // socket, and the sender thread must then end within 5 s.
                held.countDown();
                assertEquals("last", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                sender.join(5000);
                assertFalse(sender.isAlive());
            }
        }
    }

    private static ConnectionListener recorder(List<String> events) {
        // onConnecting records nothing, so the lists below hold only outcomes.
        return new ConnectionListener() {
            public void onConnecting(String ssid) { }
            public void onConnectFailed(String ssid) { events.add("failed " + ssid); }
            public void onDisconnected(String ssid) { events.add("disconnected " + ssid); }
            public void onConnected(String ssid) { events.add("connected " + ssid); }
        };
    }

    @Test
    public void suggestionConnectorReportsTheRequestedNetworkOrItsFailure() {
        List<String> events = new ArrayList<>();
        SuggestionConnector connector = new SuggestionConnector(app(), recorder(events));
        connector.connect("M1", SecurityType.WPA);
        fire("SuggestionConnector", callback -> callback.onAvailable(NETWORK));
        // fire answers only callbacks not yet in answered, so the onUnavailable below reaches the
        // callback registered for M2 and not the one M1 already used.
        connector.disconnect();
        connector.connect("M2", SecurityType.WPA);
        fire("SuggestionConnector", NetworkCallback::onUnavailable);
        assertEquals(Arrays.asList("connected M1", "failed M2"), events);
    }

    @Test
    public void wifiConnectorSucceedsOnTheBroadcastTimesOutAfterSixSecondsAndFailsAtOnce() {
        int sdk = Build.VERSION.SDK_INT;
        // WifiConnector is exercised with SDK_INT forced to 28, the level before the Wi-Fi network
        // suggestion API of Android 10. The field is static, so finally puts the real value back
        // for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            List<String> events = new ArrayList<>();
            wifi().addNetwork(new WifiConfiguration()); // a saved network without an SSID
            WifiConnector connector = new WifiConnector(app(), recorder(events));
            // The test registers the connector's receiver itself for CONNECTIVITY_ACTION, so the
            // broadcast sent below reaches it.
            app().registerReceiver(connector.connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            connector.connect("M1", SecurityType.WPA);
            // Nothing is reported at connect time. Success waits for a connectivity broadcast
            // whose Wi-Fi info names M1.
            assertTrue(events.isEmpty());
            shadowOf(wifi()).setConnectionInfo(wifiInfo("M1"));
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            assertEquals(Arrays.asList("connected M1"), events);

            connector.connect("M2", SecurityType.None);
            shadowOf(wifi()).setConnectionInfo(wifiInfo("M1")); // M2 is never joined
            // Still joined to M1 after 5.9 s gives no event. The extra 100 ms reaches the 6 s
            // mark, and the failure for M2 arrives.
            later(5900);
            assertEquals(1, events.size());
            later(100);
            assertEquals(Arrays.asList("connected M1", "failed M2"), events);

            shadowOf(wifi()).setAddNetworkFailure();
            // With addNetwork set to fail, the failure for M3 is reported during connect itself,
            // with no clock movement and no broadcast.
            connector.connect("M3", SecurityType.WPA);
            assertEquals(Arrays.asList("connected M1", "failed M2", "failed M3"), events);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
