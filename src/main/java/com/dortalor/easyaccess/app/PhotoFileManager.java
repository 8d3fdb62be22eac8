package com.dortalor.easyaccess.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.dortalor.easyaccess.core.storage.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the path of the current photo or video: one made for the camera, or one resolved from a
 * picked uri.
 */
public class PhotoFileManager {

    /**
     * Must equal the authority of the FileProvider declared in the manifest, or getUriForFile
     * throws.
     */
    private static final String AUTHORITY = "com.dortalor.easyaccess.provider";

    private String filePath = null;

    /**
     * Creates an empty IMG_ file under the app's Pictures folder for the camera to write into.
     */
    public Uri getPhotoUri(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "IMG_" + timestamp() + ".jpg");
        try {
            // The timestamp has one-second resolution, so two calls in the same second share a
            // name. createNewFile then returns false and the existing file is reused.
            file.createNewFile();
        } catch (IOException e) {
            // The camera app can still create the file through the provider.
            Log.w("PhotoFile", "Could not create " + file, e);
        }
        // The path is set before the camera writes anything. It names the file whether or not the
        // capture completes.
        filePath = file.getAbsolutePath();
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Sets the current path from a file or content uri; content that has no readable path is
     * copied into the app's files folder. The path is null when this fails.
     */
    public void getPathFromUri(Context context, Uri uri) {
        // Cleared first, so schemes other than file and content leave the path null.
        filePath = null;
        if (uri == null) {
            return;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String dataPath = queryDataPath(context, uri);
            filePath = dataPath != null ? dataPath : copyToFiles(context, uri);
        }
    }

    public boolean isImageFile() {
        if (filePath == null) {
            return false;
        }
        // Guesses from the file name first. MimeTypeMap is only the fallback for extensions this
        // guess does not know.
        String type = URLConnection.guessContentTypeFromName(filePath);
        if (type == null) {
            // Uri.fromFile percent-encodes the path, because getFileExtensionFromUrl gives "" for
            // names with characters such as spaces.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(filePath)).toString());
            // Lowercased because MimeTypeMap keys are lowercase, so "IMG.JPG" still maps to
            // image/jpeg.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        }
        return type != null && type.startsWith("image/");
    }

    /**
     * MediaStore's DATA column; null when missing or, as under scoped storage, not readable.
     */
    private String queryDataPath(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            String path = column >= 0 ? cursor.getString(column) : null;
            // A path that cannot be read is treated as absent, so the caller copies the content
            // instead.
            return path != null && new File(path).canRead() ? path : null;
        } catch (RuntimeException e) {
            // Providers that reject the column throw instead of returning no rows.
            return null;
        }
    }

    private String copyToFiles(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // getName drops any directories carried in the segment. With no segment, the timestamp
        // becomes the name.
        String name = TextUtils.isEmpty(uri.getLastPathSegment()) ? timestamp() : new File(uri.getLastPathSegment()).getName();
        if (!name.contains(".")) {
            // Names like media ids carry no extension; the content type supplies one.
            String extension = extensionOf(resolver, uri);
            if (extension != null) {
                // For example, a media uri ending in "42" with type image/jpeg gives "42.jpg".
                name = name + "." + extension;
            }
        }
        File file = new File(context.getExternalFilesDir(null), name);
        return FileUtils.copyContent(resolver, uri, file);
    }

    private static String extensionOf(ContentResolver resolver, Uri uri) {
        try {
            String type = resolver.getType(uri);
            return type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        } catch (RuntimeException e) {
            // Some providers throw for uris they do not know.
            return null;
        }
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
