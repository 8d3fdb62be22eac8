/*
 * Streams raw bytes from the socket to a ByteSink in chunks of up to 1024 bytes. It reports
 * onConnected before the first read and closes its buffered stream after the base disconnect.
 */
package com.dortalor.easyaccess.core.tcp;

import android.net.Network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteSocketClient extends SocketClient {
    public interface ByteSink {
        void onBytes(byte[] buffer, int length);
    }
    private ByteSink byteSink;
    private BufferedInputStream input;

    public ByteSocketClient(String host, int port, StateListener listener, ByteSink byteSink, Network network) {
        super(host, port, listener, network);
        this.byteSink = byteSink;
    }

    @Override
    protected void readStream(InputStream stream) throws IOException {
        input = new BufferedInputStream(stream);
        StateListener stateListener = listener;
        if (stateListener != null) stateListener.onConnected(this);

        // The same buffer is reused for every read. A sink therefore sees valid data only in the
        // first length bytes, and must copy them if it needs them after its call returns.
        byte[] buffer = new byte[1024];

        int read;
        // Reading stops only at end of stream (-1) or on an exception; the running flag is not
        // checked here.
        while (( read = input.read(buffer)) != -1) {
            if (byteSink != null) {
                byteSink.onBytes(buffer,read);
            }
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
