// Stand-in for the video-compressor library: re-encodes the video with JCodec (org.jcodec:jcodec) as H.264 in MP4,
// at half its width and height; a source JCodec can't read ends in d().
package com.vincent.videocompressor;

import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.ColorUtil;

public class h {

    /** Progress listener: b() start, a(percent) progress, c() success, d() failure. */
    public interface a_2 {
        void b();

        void a(float percent);

        void c();

        void d();
    }

    /** Starts the compression; returns the worker thread (already started). */
    public static Thread a(String srcPath, String destPath, a_2 listener) {
        listener.b();
        Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(() -> {
            boolean ok;
            try {
                compress(srcPath, destPath, listener);
                ok = true;
            } catch (IOException | JCodecException | RuntimeException e) {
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

    private static void compress(String srcPath, String destPath, a_2 listener) throws IOException, JCodecException {
        try (SeekableByteChannel in = NIOUtils.readableChannel(new File(srcPath))) {
            FrameGrab grab = FrameGrab.createFrameGrab(in);
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            int frames = meta.getTotalFrames();
            try (SeekableByteChannel out = NIOUtils.writableChannel(new File(destPath))) {
                SequenceEncoder encoder = SequenceEncoder.createWithFps(out,
                        Rational.R((int) Math.round(frames / meta.getTotalDuration()), 1));
                Picture frame;
                for (int done = 1; (frame = grab.getNativeFrame()) != null; done++) {
                    Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
                    ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
                    encoder.encodeNativeFrame(half(rgb, frame.getCroppedWidth(), frame.getCroppedHeight()));
                    listener.a(done * 100f / frames);
                }
                encoder.finish();
            }
        }
    }

    /** Every second pixel of every second row of the shown part; the encoder takes even sizes only. */
    private static Picture half(Picture rgb, int shownWidth, int shownHeight) {
        int width = shownWidth / 2 & ~1;
        int height = shownHeight / 2 & ~1;
        Picture small = Picture.create(width, height, ColorSpace.RGB);
        byte[] from = rgb.getPlaneData(0);
        byte[] to = small.getPlaneData(0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                System.arraycopy(from, (2 * y * rgb.getWidth() + 2 * x) * 3, to, (y * width + x) * 3, 3);
            }
        }
        return small;
    }
}
