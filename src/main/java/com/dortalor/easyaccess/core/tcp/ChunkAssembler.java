/*
 * Joins incoming messages until one of them equals the delimiter, then passes the joined text to
 * the delegate and starts a new buffer.
 */
package com.dortalor.easyaccess.core.tcp;

import android.util.Log;

import com.dortalor.easyaccess.core.tcp.SocketClient.MessageListener;

public class ChunkAssembler implements MessageListener {
    private final MessageListener delegate;
    private final String delimiter;
    private StringBuffer buffer;
    public ChunkAssembler(MessageListener delegate, String delim) {
        this.delegate = delegate;
        this.buffer = new StringBuffer();
        this.delimiter = delim;
    }

    @Override
    public void onMessage(String message) {
        Log.d("[MsgLog]:Chunk Received", message);
        // With the delimiter "END", the messages "a", "b", "END" give the delegate "ab". Parts are
        // joined with no separator, and the delimiter itself is dropped.
        if(message.equals(delimiter)){
            String content = this.buffer.toString();
            Log.d("[MsgLog]:Chunk Complete", content);
            delegate.onMessage(content);
            buffer = new StringBuffer();
        }else {
            this.buffer.append(message);
        }
    }
}
