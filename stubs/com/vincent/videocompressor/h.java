// Stand-in for the video-compressor library: copies the source file byte for byte (no re-encoding).
package com.vincent.videocompressor;

import android.os.Handler;
import android.os.Looper;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class h {

    /** Progress listener: b() start, a(percent) progress, c() success, d() failure. */
    public interface a_2 {
        void b();

        void a(float percent);

        void c();

        void d();
    }

    /** Starts the copy; returns the worker thread (already started). */
    public static Thread a(String srcPath, String destPath, a_2 listener) {
        listener.b();
        Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(() -> {
            boolean ok;
            try {
                copy(srcPath, destPath, listener);
                ok = true;
            } catch (IOException e) {
                ok = false;
            }
            final boolean success = ok;
            main.post(() -> {
                if (success) {
                    listener.c();
                } else {
                    listener.d();
                }
            });
        }, "video-compress");
        worker.start();
        return worker;
    }

    private static void copy(String srcPath, String destPath, a_2 listener) throws IOException {
        try (InputStream in = new FileInputStream(srcPath);
                OutputStream out = new FileOutputStream(destPath)) {
            long total = new java.io.File(srcPath).length();
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                listener.a(total > 0 ? done * 100f / total : 100f);
            }
            if (total == 0) {
                listener.a(100f);
            }
        }
    }
}
