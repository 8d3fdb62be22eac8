package com.dortalor.easyaccess.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.dortalor.easyaccess.core.storage.FileUtils;

import java.io.File;

/**
 * Finds a firmware file either among the app's downloads or through the system file picker; picked
 * files are copied into the DeviceFiles folder.
 */
public class FirmwareFileLocator {

    /**
     * The activity's onActivityResult must compare against this same code before passing the
     * result to onPickerResult.
     */
    static final int PICK_REQUEST = 4389;

    /**
     * Receives the local path of the chosen file, or "" when none could be had.
     */
    public interface FilePathCallback {
        void onFileSelected(String path);
    }

    private final FilePathCallback callback;
    private Context context;

    /**
     * The callback doubles as the Context when it is one, as MainActivity is.
     */
    public FirmwareFileLocator(FilePathCallback callback) {
        this.callback = callback;
        if (callback instanceof Context) {
            // Without a Context, findDownloadedFirmware returns "" and onPickerResult reports ""
            // until launchFilePicker supplies one.
            context = (Context) callback;
        }
    }

    /**
     * The result comes back to the activity's onActivityResult with request code 4389.
     */
    public void launchFilePicker(Activity activity) {
        // The launching activity replaces any context taken from the callback.
        context = activity;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, PICK_REQUEST);
    }

    /**
     * A null intent, a null uri or a failed copy are all reported as "", never as null.
     */
    public void onPickerResult(Intent data) {
        Uri uri = data != null ? data.getData() : null;
        String path = uri != null && context != null ? copyToDeviceFiles(uri) : null;
        callback.onFileSelected(path != null ? path : "");
    }

    /**
     * Newest file in the app's Downloads folder, where downloadFile stores downloads; "" when
     * there is none.
     */
    public String findDownloadedFirmware() {
        File dir = context != null ? context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) : null;
        File[] files = dir != null ? dir.listFiles() : null;
        File newest = null;
        if (files != null) {
            for (File file : files) {
                // Directories are skipped. On equal timestamps the file listed first wins, and
                // listing order is not fixed.
                if (file.isFile() && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest != null ? newest.getAbsolutePath() : "";
    }

    private String copyToDeviceFiles(Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // The copy goes into DeviceFiles under the picked file's own name.
        File file = new File(FileUtils.getDeviceFilesDir(), displayName(resolver, uri));
        return FileUtils.copyContent(resolver, uri, file);
    }

    /**
     * The provider's display name, else the uri's last segment, as a bare file name.
     */
    private String displayName(ContentResolver resolver, Uri uri) {
        String name = null;
        // A null cursor is allowed here, because try-with-resources skips closing a null resource.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        // getName keeps only the last component, so a reported name such as "../../fw.bin" becomes
        // "fw.bin" and stays inside DeviceFiles.
        return new File(TextUtils.isEmpty(name) ? uri.getLastPathSegment() : name).getName();
    }
}
