package com.dortalor.easyaccess.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;

import com.dortalor.easyaccess.core.storage.FileUtils;
import com.vincent.videocompressor.h;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Compresses a video, then compresses the output again while it is over the size limit. The final
 * path is handed to the listener.
 */
public class MediaUploader {
    private String sourcePath;
    private String outputPath;

    private long startTime;
    private int attemptCount = 0;
    private boolean fromGallery = false;

    private UploadListener callback;
    private Context context;
    private FileUtils fileManager;


    //region Constructor & Listeners
    public MediaUploader(Context context, UploadListener callback) {
        this.context = context;
        this.callback = callback;
        this.fileManager = new FileUtils();
    }

    private h.a_2 compressListener = new h.a_2() {
        @Override
        public void b() {
            // Start time for the total logged at the end of the round.
            startTime = System.currentTimeMillis();
            String startAt = new SimpleDateFormat("HH:mm:ss", getLocale()).format(new Date());
            RecordingLog.append(context, "Start at: " + startAt + "\n");
        }

        @Override
        public void a(float percent) { }

        @Override
        public void d() { }

        @Override
        public void c() {
            long endTime = System.currentTimeMillis();
            String endAt = new SimpleDateFormat("HH:mm:ss", getLocale()).format(new Date());
            RecordingLog.append(context, "End at: " + endAt + "\n");
            // Whole seconds, e.g. 2500 ms is logged as "2s".
            RecordingLog.append(context, "Total: " + (endTime - startTime) / 1000 + "s\n");
            RecordingLog.flush(context);

            // From the second round on, the source is an output of an earlier round;
            // that intermediate file is deleted. The original source is never deleted here.
            attemptCount++;
            if (attemptCount > 1)
                fileManager.deleteFile(sourcePath);
            sourcePath = outputPath;
            // Another compression round while the output is over the size limit; else hand it to the listener.
            if (!fileManager.isWithinSizeLimit(sourcePath)) {
                startCompression(sourcePath, fromGallery);
            } else {
                // The reset means the next caller's original file counts as round one and is not
                // deleted.
                attemptCount = 0;
                callback.onCompressed(sourcePath, fromGallery);
            }
        }
    };

    /**
     * Uses the first configured locale on API 24 and later, and the single legacy locale field
     * below that.
     */
    private Locale getLocale() {
        Configuration config = context.getResources().getConfiguration();
        Locale sysLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = getLocaleApi24(config);
        } else {
            sysLocale = getLocaleLegacy(config);
        }
        return sysLocale;
    }

    @TargetApi(24)
    private static Locale getLocaleApi24(Configuration config) {
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    private static Locale getLocaleLegacy(Configuration config) {
        return config.locale;
    }
    //endregion

    //region Compression Operations
    /**
     * Starts a compression operation upon the given input media
     * @param mediaPath the path to the media to be compressed
     * @param fromGallery whether the media was picked from the gallery; handed back to the listener with the result
     * */
    public void startCompression(final String mediaPath, final boolean fromGallery) {
        // Each call overwrites sourcePath and outputPath, so an instance handles one compression
        // at a time.
        sourcePath = mediaPath;
        this.fromGallery = fromGallery;
        // The output goes to a new timestamped file in the public Downloads directory.
        outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", getLocale()).format(new Date())
                + ".mp4";

        h.a(sourcePath, outputPath, compressListener);
    }
    //endregion

    //region Interfaces
    public interface UploadListener {
        public void onCompressed(String filepath, boolean fromGallery);
    }
    //endregion
}
