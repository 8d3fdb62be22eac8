/*
 * Reads the socket as text lines and passes each line, with its line terminator removed by
 * readLine, to the MessageListener. It tells the StateListener it is connected before the first
 * read.
 */
package com.dortalor.easyaccess.core.tcp;

import android.net.Network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LineSocketClient extends SocketClient {
    private final MessageListener messageListener;
    private InputStreamReader inputReader;
    private BufferedReader reader;

    public LineSocketClient(String host, int port, StateListener listener, MessageListener messageListener, Network network) {
        super(host, port, listener, network);
        this.messageListener = messageListener;
    }

    @Override
    protected void readStream(InputStream stream) throws IOException {
        inputReader = new InputStreamReader(stream);
        reader = new BufferedReader(inputReader);
        StateListener stateListener = listener;
        if (stateListener != null) stateListener.onConnected(this);

        // The running flag, which disconnect clears, is checked only before each readLine call.
        while (running) {
            String str = reader.readLine();
            if (str == null) {
                // end of stream: the server closed the connection
                break;
            }
            if (messageListener != null) {
                messageListener.onMessage(str);
            }
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        try {
            if(inputReader != null){
                inputReader.close();
                inputReader = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
