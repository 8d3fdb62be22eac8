package com.dortalor.easyaccess.media;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Gathers the compression log and appends it to compression.log in the app's external files dir.
 */
public class RecordingLog {
    private static final StringBuilder pending = new StringBuilder();

    public static synchronized void append(Context context, String text) {
        pending.append(text);
    }

    public static synchronized void flush(Context context) {
        // Opened in append mode, so earlier logs are kept.
        try (FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null), "compression.log"), true)) {
            writer.append(pending);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The buffer is emptied whether or not the write succeeded.
        pending.setLength(0);
    }
}
