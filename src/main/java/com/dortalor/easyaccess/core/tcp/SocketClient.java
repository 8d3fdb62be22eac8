/*
 * Base class for a TCP client whose connect runs on the caller's thread. It opens a socket,
 * optionally bound to a given Network, builds a writer and then blocks inside the subclass's
 * readStream until the stream ends or fails. Sends never write on the caller's thread: each one is
 * posted to the HandlerThread created in the constructor, so data goes out in posting order. The
 * state field and the listener decide which callback fires. A failure while Starting reports
 * onConnectFailed, a failure while Running reports onDisconnected, and disconnect reports
 * onStopped once and then drops the listener.
 */
package com.dortalor.easyaccess.core.tcp;

import android.net.Network;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A SocketClient connects to a server and has these public methods:
 * <ul>
 * <li>constructor: instantiate
 * <li>connect: connect to the server
 * <li>sendMessage: send String message
 * <li>sendLine: send String line
 * <li>sendBytes: send bytes
 * <li>disconnect: close the connection
 * </ul>
 *
 * The implementation starts a Looper thread for sending to the server.
 *
 * The read loop is implemented by the subclass, allowing it to choose the input stream processing.
 */
public abstract class SocketClient {
    private Network network;
    private String host;
    private int port;
    protected StateListener listener;

    /**
     * Read by the subclass read loops and cleared by disconnect.
     */
    protected boolean running = false;

    private PrintWriter writer;
    private Socket socket;
    private enum State {
        Stopped,
        Starting,
        Running,
        Stopping
    }

    public interface StateListener {
        void onConnectFailed(SocketClient socketClient);

        void onConnected(SocketClient socketClient);
        void onDisconnected(SocketClient socketClient);
        void onStopped(SocketClient socketClient);
    }

    public interface MessageListener {
        void onMessage(String message);
    }



    private State state;
    private HandlerThread thread;
    private Handler handler;

    /**
     * The sender thread is started only here and is quit by disconnect or by a failed connect.
     * After that, posted sends never run, so each instance serves a single connection.
     */
    public SocketClient(String host, int port, StateListener listener, Network network) {
        this.host = host;
        this.port = port;
        this.listener = listener;
        this.state = State.Stopped;
        this.network = network;

        this.thread = new HandlerThread("EasyAccess_MessageSender", Thread.MAX_PRIORITY);
        this.thread.start();
        Looper looper = this.thread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * Maps the state at the moment of failure to a callback: Starting means the connection never
     * came up, Running means an established connection was lost.
     */
    private void notifyState() {
        StateListener listener = this.listener;
        if (listener != null) {
            State state = this.state;
            if (state == State.Starting) {
                listener.onConnectFailed(this);
            } else if (state == State.Running) {
                listener.onDisconnected(this);
            }
        }
    }

    /**
     * Blocks the calling thread through the connect attempt (up to 10000 ms, or 10 seconds) and
     * then for the whole read loop.
     */
    public void connect() {
        state = State.Starting;
        running = true;

        try {
            Log.e("TCP Client", "C: Connecting...");
            socket = new Socket();
            // bindSocket sends this socket's traffic over the given network even when it is not
            // the default network.
            if(this.network != null){
                this.network.bindSocket(socket);
            }
            socket.connect(new InetSocketAddress(host, port), 10000);
            try {
                writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                // Running is set before readStream so that a read failure is reported as
                // onDisconnected and not as onConnectFailed.
                state = State.Running;

                readStream(socket.getInputStream());
            } catch (Throwable t) {
                // Synchronizing with disconnect ensures that a failure caused by a deliberate
                // disconnect, which has already moved the state to Stopping or Stopped, fires no
                // callback.
                synchronized (this) {
                    if (state != State.Stopping && state != State.Stopped) notifyState();
                }
                Log.d("TCP", "S: Error", t);
            } finally {
                disconnect();
            }

        } catch (Exception e) {
            // Reached when socket setup or the connect fails while still Starting. disconnect
            // would return early in that state, so the sender thread is quit here.
            notifyState();
            thread.quitSafely();
            Log.d("TCP", "C: Error", e);
        }
    }

    /**
     * Flushes pending text first so that it precedes the raw bytes, then writes the bytes to the
     * socket stream and ends them with a newline. The bytes {1, -2} log as ", 1, -2", because Java
     * bytes are signed.
     */
    public synchronized void sendBytes(byte[] bytes) {
        handler.post(() -> {
            try {
                if (writer != null) {
                    writer.flush();
                    StringBuilder str = new StringBuilder();
                    for (byte b : bytes) {
                        str.append(", ").append(b);
                    }
                    Log.d("[MsgLog] - SendBytes", str.toString());
                    OutputStream os = socket.getOutputStream();
                    os.write(bytes);
                    os.flush();
                    writer.print("\n");
                    writer.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Ends the message with two newlines, so the receiver sees a blank line after it.
     */
    public synchronized void sendMessage(String message) {
        Log.d("[MsgLog]:Send msg: ", message);

        handler.post(() -> {
            try {
                if (writer != null) {
                    Log.d("[MsgLog]:Sending msg: ", message);
                    writer.print(message  + "\n\n");
                    writer.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Ends the text with a single newline.
     */
    public synchronized void sendLine(String message) {
        handler.post(() -> {
            try {
                if (writer != null) {
                    Log.d("[MsgLog] - sendStr", message);
                    writer.print(message  + "\n");
                    writer.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // implemented by subclass to read the input stream until the connection ends
    abstract protected void readStream(InputStream stream) throws IOException;

    public synchronized void disconnect() {
        // Only a running client can be stopped, so repeated calls, and the call from connect's
        // finally block after an earlier disconnect, do nothing.
        if (state != State.Running) return;
        state = State.Stopping;
        running = false;
        // Runs after the sends already queued, which still find the writer and the socket open.
        handler.post(() -> {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            writer = null;
            if(socket != null && !socket.isClosed()){
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // The sender thread ends once the close has run; a send posted after that does nothing.
        thread.quitSafely();

        // Clearing the listener means any later failure in connect triggers no further callbacks.
        if (listener != null) {
            listener.onStopped(this);
            listener = null;
        }
        state = State.Stopped;
    }
}
