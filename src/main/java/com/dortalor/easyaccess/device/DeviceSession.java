/*
 * Runs one session with a device: a line-based main connection on port 7787 for commands and
 * replies, plus an optional byte connection on port 7777 for recordings. The first connect waits
 * up to 5 s for a Wi-Fi network from the ConnectivityManager, or for a timer, before opening the
 * main connection on its own thread. A check 10 s after each connect reports failure if the
 * session is still not connected. Events go to a weakly held SessionListener, and flags limit the
 * interrupt and failure reports. Every send pushes back a 10 s "$nop" keep-alive, and disconnect
 * sends "$quit" and closes everything 3 s later.
 */
package com.dortalor.easyaccess.device;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortalor.easyaccess.core.tcp.ByteSocketClient;
import com.dortalor.easyaccess.core.tcp.ChunkAssembler;
import com.dortalor.easyaccess.core.tcp.LineSocketClient;
import com.dortalor.easyaccess.core.tcp.SocketClient;

import java.lang.ref.WeakReference;

public class DeviceSession {
    /**
     * Created with new Handler(), so the constructor must run on a thread with a Looper; the
     * keep-alive runs on that thread.
     */
    private Handler handler;
    private String deviceId;
    /**
     * Set at handshake; it allows interrupt reports and stops any later failure report.
     */
    private boolean ready = false;
    private boolean connected = false;
    /**
     * Set by disconnect and cleared by connect; while set, interrupt reports are suppressed.
     */
    private boolean closing = false;
    /**
     * Never cleared, so a session object reports an interruption at most once.
     */
    private boolean interruptNotified = false;
    private boolean failureReported;
    private boolean keepAliveRunning = false;
    private SocketClient connection;
    private SocketClient secondaryConnection;
    /**
     * Recording listener, set by startRecording and cleared by stopRecording; dataListener
     * forwards bytes only while it is set.
     */
    private SessionDataListener listener;
    /**
     * Held weakly, so events are silently dropped once the listener has been collected.
     */
    private WeakReference<SessionListener> listenerRef;
    private Runnable keepAliveTask;

    private String host;
    private Network network;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The network callback connects only while this is true. The timer clears it before
     * connecting, and the callback cancels the timer, so only one of the two paths opens the
     * connection.
     */
    private boolean waitingForNetwork = false;

    public DeviceSession(String host,
                         String code,
                         SessionListener listener,
                         ConnectivityManager manager){

        this.handler = new Handler();
        this.host = host;
        this.deviceId = code;
        this.listenerRef = new WeakReference<>(listener);
        this.connectivityManager = manager;
    }

    public String getMachineId() {
        return deviceId;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setListener(SessionListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    private synchronized void notifyInterrupted() {
        SessionListener listener = getListener();
        // Reported only once, and not while the session is closing.
        if (listener != null && this.ready && !interruptNotified && !closing) {
            interruptNotified = true;
            listener.onConnectionInterrupted(deviceId);
        }
    }

    /**
     * onFailure fires only before handshake and once per connect call, but disconnect runs every
     * time, so onSessionClosed follows 3 s later.
     */
    private synchronized void handleFailure() {
        SessionListener listener = getListener();
        if (listener != null && !ready && !failureReported) {
            listener.onFailure(deviceId);
            failureReported = true;
        }

        disconnect();
    }

    private synchronized void detachClient() {
        SessionListener listener = getListener();
        if (listener != null) {
            listener.onSessionClosed(deviceId, this);
        }
    }

    /**
     * Uses the network stored by the callback; on the timer path, it is whatever value the field
     * already had.
     */
    private void connectDevice(){
        this.connection = new LineSocketClient(host, 7787, this.connectionListener,
                new ChunkAssembler(this.messageListener, ""), network);
        startConnection(this.connection);
    }

    private void startConnection(SocketClient connection){
        Thread thread = new Thread() {
            public void run() {
                Log.d("DeviceConnection","Starting connection");
                connection.connect();
            }
        };
        thread.start();
    }

    /**
     * The task reposts itself every 10 s while the flag is set; because each send clears and
     * reposts it, "$nop" goes out only after 10 s with no outgoing traffic.
     */
    private void startKeepAlive() {
        keepAliveTask = new Runnable() {
            @Override
            public void run() {
                if (keepAliveRunning) {
                    connection.sendMessage( "$nop" );
                    handler.postDelayed(this, 10000);
                }
            }
        };
        keepAliveRunning = true;
        handler.postDelayed(keepAliveTask, 10000);
    }

    /**
     * Clearing the flag means an already posted run does nothing and does not reschedule.
     */
    private void stopKeepAlive() {
        keepAliveRunning = false;
        keepAliveTask = null;
    }

    private void unregisterNetworkCallback(){
        if (networkCallback != null){
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    private SessionListener getListener() {
        return listenerRef == null ? null : listenerRef.get();
    }

    // State changes of the main connection.
    private SocketClient.StateListener connectionListener = new SocketClient.StateListener() {
        @Override
        public void onConnected(SocketClient connection) {
            Log.d("DeviceConnection", "CONNECTED");
            synchronized (DeviceSession.this) {
                // Only the current main connection can set connected; a callback from a replaced
                // connection object leaves it unchanged.
                if (connection == DeviceSession.this.connection) {
                    connected = true;
                }
                SessionListener listener = getListener();
                // Without a live listener, no handshake is reported and ready stays false.
                if (connected && listener != null) {
                    ready = true;
                    startKeepAlive();
                    listener.onHandshake(deviceId);
                }
            }
        }

        @Override
        public void onDisconnected(SocketClient connection) {
            // A disconnect leaves connected untouched; only onStopped clears it.
            notifyInterrupted();
        }

        @Override
        public void onStopped(SocketClient connection) {
            if (connection == DeviceSession.this.connection) {
                connected = false;
            }
            notifyInterrupted();
        }

        @Override
        public void onConnectFailed(SocketClient connection) {
            synchronized (DeviceSession.this) {
                Log.d("DeviceConnection","Failure");
                handleFailure();
                // The host is cleared after a failed connection attempt.
                host = null;
            }
        }
    };

    private final SocketClient.MessageListener messageListener = new SocketClient.MessageListener() {
        @Override
        public void onMessage(String message) {
            SessionListener listener = getListener();

            Log.d("DeviceConnection","Received --> " + message);

            // Messages starting with '$' are wrapped in single quotes, so "$ok" is delivered as
            // "'$ok'"; an empty message passes unchanged.
            if (message.length() > 0 && message.charAt(0) == '$') {
                message = "'" + message + "'";
            }

            if (listener != null)
                listener.onReceived(message);
        }
    };

    private final ByteSocketClient.ByteSink dataListener = new ByteSocketClient.ByteSink() {
        @Override
        public void onBytes(byte[] bytes, int size) {
            // Reads the recording listener field rather than the weak SessionListener, so bytes
            // that arrive after stopRecording are dropped.
            if (listener != null) {
                listener.onBinaryReceived(bytes, size);
            }
        }
    };

    public void sendBinary(byte[] value) {
        Log.d("DeviceConnection", "Sending bytes");
        // The keep-alive reset below uses removeCallbacksAndMessages(null), which clears every
        // pending post on this handler, not only the keep-alive.
        connection.sendBytes(value);
        try{
            Thread.sleep(1);
        }catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // The postDelayed method does not reset automatically the callback effect when its been used
        // The handler will just stack the same event in its message queue, so when we actually want
        // to reset it, we must use removeCallbacksAndMessages to delete old and stacked one's
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(keepAliveTask, 10000);
    }

    public void sendCommand(String message) {
        Log.d("DeviceConnection","Sent --> "+message);
        // Embedded newlines are stripped, so "a\nb" is sent as "ab".
        connection.sendMessage(message.replace("\n", ""));
        try{
            Thread.sleep(1);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The postDelayed method does not reset automatically the callback effect when its been used
        // The handler will just stack the same event in its message queue, so when we actually want
        // to reset it, we must use removeCallbacksAndMessages to delete old and stacked one's
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(keepAliveTask, 10000);
    }

    public void sendString(String message) {
        Log.d("DeviceConnection","Sent --> " + message);
        // Same newline stripping as sendCommand, but sent through sendLine.
        connection.sendLine(message.replace("\n", ""));
        try{
            Thread.sleep(1);
        }catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // The postDelayed method does not reset automatically the callback effect when its been used
        // The handler will just stack the same event in its message queue, so when we actually want
        // to reset it, we must use removeCallbacksAndMessages to delete old and stacked one's
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(keepAliveTask, 10000);
    }

    /**
     * Opens the byte connection to the same host and network, maps its four state events onto the
     * recording listener, and routes incoming bytes through dataListener.
     */
    public void startRecording(String recordPath, final SessionDataListener listener) {
        this.listener = listener;
        this.secondaryConnection = new ByteSocketClient(host, 7777, new SocketClient.StateListener() {
            @Override
            public void onConnected(SocketClient connection) {
                listener.onRecordingStarted(recordPath);
            }

            @Override
            public void onDisconnected(SocketClient connection) {
                listener.onRecordingInterrupted();
            }

            @Override
            public void onStopped(SocketClient connection) {
                listener.onRecordingStopped();
            }

            @Override
            public void onConnectFailed(SocketClient connection) {
                listener.onRecordingFailed();
            }
        }, dataListener, network);
        startConnection(secondaryConnection);
    }

    /**
     * Needs a prior startRecording, since secondaryConnection is only set there.
     */
    public void stopRecording() {
        secondaryConnection.disconnect();
        listener = null;
    }

    /**
     * Resets the per-attempt flags. If a main connection already exists, this call only
     * disconnects it; the network wait and a new connection happen only while connection is still
     * null. The 10 s failure check is scheduled either way.
     */
    public void connect() {
        connected = false;
        closing = false;
        failureReported = false;

        if (connection != null)
            connection.disconnect();
        else if (connectivityManager != null) {
            Log.d("ConnectionSetup", "Starting");
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // One 5 s tick: if no Wi-Fi network arrives by then, onFinish connects without one.
            CountDownTimer timer = new CountDownTimer(5000, 5000) {
                @Override
                public void onFinish() {
                    Log.d("ConnectionSetup", "Timer");
                    // A network that appears later must not open a second connection.
                    waitingForNetwork = false;
                    connectDevice();
                    this.cancel();
                }

                @Override
                public void onTick(long l) { }
            };

            timer.start();
            waitingForNetwork = true;

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Drops any earlier callback, so only one is registered at a time.
            unregisterNetworkCallback();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // onAvailable can fire more than once; the flag lets only the first call
                    // connect.
                    if (waitingForNetwork) {
                        waitingForNetwork = false;
                        Log.d("ConnectionSetup", "Network received");
                        DeviceSession.this.network = network;
                        timer.cancel();
                        connectDevice();
                    }
                }
            };

            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        }


        // After 10 seconds, consider it a failure if not connected
        new Handler().postDelayed(() -> {
            try {
                // Runs 10 s after connect; handleFailure reports only before handshake and only if
                // not already reported this attempt, then disconnects.
                if (!isConnected()) {
                    handleFailure();
                }
            } catch (Exception e) { e.printStackTrace(); }
        }, 10000);
    }

    /**
     * Setting closing first keeps the shutdown from being reported as an interruption; "$quit"
     * goes out at once, and the real close happens 3 s later on the main looper.
     */
    public void disconnect() {
        closing = true;
        unregisterNetworkCallback();
        // Let's send a quit message to the remote host and wait a few seconds
        // before actually disconnecting the physical connections.

        if (connection != null)
            connection.sendMessage("$quit");

        // We create a new handler and schedule the close operation to happen
        // after our selected milliseconds
        Handler handler = new Handler(Looper.getMainLooper());
        // Closes both connections, stops the keep-alive, sends onSessionClosed, then clears
        // connected and deviceId, so getMachineId returns "" afterwards. The connection field is
        // kept, so a later connect() takes the disconnect branch.
        handler.postDelayed(() -> {
            try {
                // Close both connections
                if (connection != null)
                    connection.disconnect();
                if (secondaryConnection != null)
                    secondaryConnection.disconnect();

                stopKeepAlive();
                detachClient();

                connected = false;
                deviceId = "";
            } catch (Exception e) { e.printStackTrace(); }
        }, 3000);
    }

    /**
     * Callbacks for the recording connection opened by startRecording, including its raw bytes.
     */
    public interface SessionDataListener {
        void onRecordingStarted(String recordPath);
        void onBinaryReceived(byte[] data, int length);
        void onRecordingStopped();
        void onRecordingInterrupted();
        void onRecordingFailed();
    }

    /**
     * Session events for the main connection; the session passes itself to onSessionClosed.
     */
    public interface SessionListener {
        void onHandshake(String deviceCode);
        void onConnectionInterrupted(String deviceCode);
        void onReceived(String message);
        void onSessionClosed(String deviceCode, DeviceSession session);
        void onFailure(String deviceCode);
    }
}
