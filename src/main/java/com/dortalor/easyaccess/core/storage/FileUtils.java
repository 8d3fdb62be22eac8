/*
 * Manages the app's files. It builds the Records, Backups and DeviceFiles paths under EasyAccess
 * in the public Documents directory and creates them. It also copies content URIs into files, and
 * reads, writes, lists, finds and deletes plain files. The static methods cover the directory
 * layout and copying; the instance methods use no fields and work on any path given. Missing or
 * unreadable directories yield null or an empty list rather than an exception.
 */
package com.dortalor.easyaccess.core.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    private static String readStream(InputStream in) throws IOException {
        // Reads with the platform default charset; readLine strips each line ending, so every line
        // is re-ended with a single newline, e.g. a CRLF b becomes a LF b LF.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static void createAppDirectories() {
        // mkdirs also creates the shared EasyAccess parent; the boolean results are ignored, so a
        // directory that cannot be created goes unreported here.
        File d1 = new File(getRecordsDir());
        File d2 = new File(getBackupsDir());
        File d3 = new File(getDeviceFilesDir());

        d1.mkdirs();
        d2.mkdirs();
        d3.mkdirs();
    }

    public static String getEasyAccessDir() {
        // The trailing slash lets callers append a file name directly; joins that add another
        // slash still resolve, because File collapses the duplicate separator.
        return getDocumentsDir().getAbsolutePath() + "/EasyAccess/";
    }

    public static String getBackupsDir() {
        return getDocumentsDir().getAbsolutePath() + "/EasyAccess/Backups/";
    }

    public static String getDeviceFilesDir() {
        return getDocumentsDir().getAbsolutePath() + "/EasyAccess/DeviceFiles/";
    }

    private static File getDocumentsDir() {
        // Every path helper starts from this public Documents location, read afresh on each call.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    public static String getRecordsDir() {
        return getDocumentsDir().getAbsolutePath() + "/EasyAccess/Records/";
    }

    /**
     * Copies the content behind uri into file; returns the file's path, or null when the copy
     * fails.
     */
    public static String copyContent(ContentResolver resolver, Uri uri, File file) {
        // Any IOException or runtime exception while opening or copying is logged and turned into
        // a null result.
        try (InputStream in = resolver.openInputStream(uri)) {
            // REPLACE_EXISTING overwrites a file already at the target instead of failing with
            // FileAlreadyExistsException.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e("Files", "Could not copy " + uri, e);
            return null;
        }
    }

    private String readFile(String path) throws IOException {
        File file = new File(path);
        try (FileInputStream fis = new FileInputStream(file)) {
            return readStream(fis);
        }
    }

    public boolean deleteFileIn(String dir, String name) {
        // Returns false when the file does not exist or could not be deleted.
        File file = new File(dir + "/" + name);
        return file.delete();
    }

    public void deleteFile(String path) {
        File file = new File(path);
        // The delete result is dropped, so a missing file is not reported.
        file.delete();
    }

    public boolean fileExists(String vFilePath) {
        File vFile = new File(vFilePath);
        return vFile.exists();
    }

    public boolean assetExists(Context context, String assetName) {
        try {
            // Only the root of the assets tree is listed; any throwable while listing is printed
            // and reported as not present.
            List<String> assetList = Arrays.asList(context.getAssets().list(""));
            return assetList.contains(assetName);
        } catch (Throwable thr) {
            thr.printStackTrace();
            return false;
        }
    }

    public String findDownload(String name) {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // listFiles returns null when the directory cannot be read; nothing is found there.
        File[] dirFiles = file.listFiles();
        if (dirFiles == null) return null;
        Log.d("Files", "Size: " + dirFiles.length);
        for (int i = 0; i < dirFiles.length; i++) {
            // Only top-level entries of Downloads are checked, with an exact, case-sensitive name
            // match; the first match in listing order wins.
            if (dirFiles[i].getName().equals(name))
                return dirFiles[i].getPath();
        }
        return null;
    }

    public boolean isWithinSizeLimit(String vFilePath) {
        File vFile = new File(vFilePath);
        // File.length gives 0 for a missing file, so a path that does not exist counts as within
        // the limit.
        long vLength = vFile.length();
        // 25 MiB
        return vLength <= 26214400L;
    }


    public List<String> listFileNames(String path) {
        File directory = new File(path);
        List<String> result = new ArrayList<>();
        // listFiles returns null when path is not a readable directory; the list is then empty.
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) {
            // Subdirectories are skipped; names come back in whatever order listFiles returns
            // them.
            if (file.isFile()) result.add(file.getName());
        }
        return result;

    }

    public String readFileIn(String dir, String name) throws IOException {
        // The path is joined as dir, slash, name, the same way as in deleteFileIn and writeFile.
        return readFile(dir + "/" + name);
    }

    public boolean writeFile(String dir, String name, String text) {
        boolean ok = true;
        try {
            File outFile;
            File path = new File(dir);
            // Missing parent directories are created first; ok stays true when the directory
            // already exists.
            if (!path.exists()) ok = path.mkdirs();
            if (!ok) return false;
            outFile = new File(dir + "/" + name);
            if (!outFile.exists()) {
                ok = outFile.createNewFile();
                if (!ok) return false;
            }
            // A file that exists but cannot be written yields false before any write is tried.
            if (!outFile.canWrite()) return false;
            // Opening with append false truncates, so the file ends up holding exactly the text's
            // bytes in the default charset.
            try (FileOutputStream outputStream = new FileOutputStream(outFile, false)) {
                outputStream.write(text.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure while creating or writing becomes false after the stack trace is
            // printed.
            ok = false;
        }
        return ok;
    }

}
