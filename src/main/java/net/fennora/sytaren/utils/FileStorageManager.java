/*
 * Resolves named storage directories for the app and keeps them in a static cache keyed by type
 * name. Top-level directories come from the app's external files area, with the internal files
 * area as the fallback; several further directories are nested inside the log directory. The same
 * class writes byte arrays and bitmaps to files, and zips a directory tree into the zip directory
 * before handing the resulting file to a callback.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fennora.sytaren.common.base.MainApplication;

public class FileStorageManager {
    private static final String TAG = "StorageManager";

    private static final String TYPE_VOICE35 = "voice35";
    private static final String TYPE_TXZ_PROJECT = "project";
    private static final String TYPE_OTA = "ota";
    private static final String TYPE_RV = "rv";
    private static final String TYPE_GLIDE = "glide";
    private static final String TYPE_AMAP_DOWNLOAD = "amap_download";
    private static final String TYPE_DOWNLOAD = "download";
    private static final String TYPE_FOOT_MARK = "foot_mark";
    private static final String TYPE_ADS = "ads";
    private static final String TYPE_TEMP = "temp";
    private static final String TYPE_LOG = "log";
    private static final String TYPE_H264 = "h264";
    private static final String TYPE_RECORD = "record";
    private static final String TYPE_TTS = "tts";
    private static final String TYPE_ASR = "asr";
    private static final String TYPE_MVW = "mvw";
    private static final String TYPE_ZIP = "zip";
    private static final String TYPE_ROUTE_PATH = "route_path";
    private static final String TYPE_MAP_LICENSE = "map_license";

    /**
     * Holds both top-level and child directories under their type name alone; an entry is reused
     * only while its directory still exists on disk, otherwise it is resolved again and replaced.
     */
    private static final Map<String, File> mDirCache = new HashMap<>();

    private static Context mAppContext;

    /**
     * Resolved lazily from MainApplication on first use and then kept for later calls.
     */
    private static Context getContext() {
        if (mAppContext == null) {
            mAppContext = MainApplication.getInstance();
        }
        return mAppContext;
    }

    /**
     * Resolution order is: a cached directory that still exists, then getExternalFilesDir(type),
     * then files/<type> in internal storage. The result is cached even if mkdir fails, so callers
     * may get a path that does not exist.
     */
    private static File getDir(String type) {
        final File dir = mDirCache.get(type);
        if (dir != null && dir.exists()) {
            return dir;
        }
        final Context context = getContext();
        // getExternalFilesDir returns null when shared storage is unavailable, which is why a
        // fallback follows.
        File tempDir = context.getExternalFilesDir(type);
        if (tempDir == null) {
            L.e(TAG, String.format("getExternalFilesDir(%s) null externalStorageState:%s, context:%s", type,
                    Environment.getExternalStorageState(), context));
            tempDir = new File(context.getFilesDir(), type);
        }
        if (!tempDir.exists()) {
            // mkdir creates only the last path level; the parent already exists in both branches.
            if (tempDir.mkdir()) {
                Log.v(TAG, "getDir() mkdir " + tempDir.getAbsolutePath());
            }
        }
        mDirCache.put(type, tempDir);
        L.v(TAG, String.format("getDir() dir:%s cached", tempDir.getAbsolutePath()));
        return tempDir;
    }

    /**
     * A cache hit is keyed by type only, so pDir is ignored when the directory is already cached.
     * For example, getH264Dir resolves <log>/h264 and then returns that path on later calls.
     */
    private static File getChildDir(final File pDir, String type) {
        final File dir = mDirCache.get(type);
        if (dir != null && dir.exists()) {
            return dir;
        }
        // The parent must already exist for mkdir to succeed; the callers pass getLogDir(), which
        // creates it first.
        File tempDir = new File(pDir, type);
        if (!tempDir.exists()) {
            if (tempDir.mkdir()) {
                L.v(TAG, "getChildDir() mkdir " + tempDir.getAbsolutePath());
            }
        }
        mDirCache.put(type, tempDir);
        L.d(TAG, String.format("getChildDir() dir:%s cached", tempDir.getAbsolutePath()));
        return tempDir;
    }

    /**
     * This is the root of shared external storage, not an app-specific directory, and it bypasses
     * the cache.
     */
    public static File getSdcardDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getVoice35Dir() {
        return getDir(TYPE_VOICE35);
    }

    public static File getTxzProject() {
        return getDir(TYPE_TXZ_PROJECT);
    }

    public static File getOtaDir() {
        return getDir(TYPE_OTA);
    }

    public static File getRvDir() {
        return getDir(TYPE_RV);
    }

    public static File getGlideDir() {
        return getDir(TYPE_GLIDE);
    }

    public static File getAMapDownloadDir() {
        return getDir(TYPE_AMAP_DOWNLOAD);
    }

    public static File getDownloadDir() {
        return getDir(TYPE_DOWNLOAD);
    }

    public static File getFootMarkDir() {
        return getDir(TYPE_FOOT_MARK);
    }

    public static File getAdsDir() {
        return getDir(TYPE_ADS);
    }

    public static File getTempDir() {
        return getDir(TYPE_TEMP);
    }

    public static File getLogDir() {
        return getDir(TYPE_LOG);
    }

    /**
     * The directories from here to getZipDir live inside the log directory rather than at the top
     * level.
     */
    public static File getH264Dir() {
        return getChildDir(getLogDir(), TYPE_H264);
    }

    public static File getRecordDir() {
        return getChildDir(getLogDir(), TYPE_RECORD);
    }

    public static File getTtsDir() {
        return getChildDir(getLogDir(), TYPE_TTS);
    }

    public static File getAsrDir() {
        return getChildDir(getLogDir(), TYPE_ASR);
    }

    public static File getMvwDir() {
        return getChildDir(getLogDir(), TYPE_MVW);
    }

    public static File getZipDir() {
        return getChildDir(getLogDir(), TYPE_ZIP);
    }

    public static void write2File(final File file) {
    }


    public static void write2File(final File file, final String content) {
    }

    public static File getRoutePathDir() {
        return getDir(TYPE_ROUTE_PATH);
    }

    public static File getMapLicenseDir() {
        return getDir(TYPE_MAP_LICENSE);
    }

    /**
     * Encodes as PNG, a lossless format that ignores the quality value of 100. Only
     * FileNotFoundException is caught.
     */
    public static void writeBitmap2File(File file, Bitmap bmp) {
        try {
            FileOutputStream os = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole array and flushes it, and the finally block closes the stream. Failures are
     * logged rather than thrown, so the caller cannot tell whether the write worked.
     */
    public static void write2File(File file, byte[] data) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            L.e(TAG, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * The output file is named dest inside the zip directory. The callback runs in finally, so it
     * receives the file even when zipping failed, in which case the file may be partial or
     * missing.
     */
    public static void zipDir(File sourceDir, String dest, ZipRunnable<File> callback) {
        File file = new File(getZipDir(), dest);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fos);
            zipFile(zipOutputStream, sourceDir);
            zipOutputStream.finish();
            zipOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            callback.run(file);
        }
    }

    /**
     * Walks the tree depth-first. Each entry is named only by its file name, so the folder
     * structure is flattened and empty folders add nothing. Two files with the same name make
     * putNextEntry throw; the catch below then skips that file, and the loop in the parent call
     * moves on.
     */
    private static void zipFile(ZipOutputStream zipOutputStream, File target) {
        try {
            if (target.isFile()) {
                // The input stream is closed after copying.
                FileInputStream fis = new FileInputStream(target);
                try {
                    ZipEntry zipEntry = new ZipEntry(target.getName());
                    zipOutputStream.putNextEntry(zipEntry);
                    int length;
                    // The file is copied through a 4 KiB buffer until read returns -1.
                    byte[] buffer = new byte[1024 * 4];
                    while ((length = fis.read(buffer)) != -1) {
                        zipOutputStream.write(buffer, 0, length);
                    }
                    zipOutputStream.closeEntry();
                } finally {
                    fis.close();
                }
            } else {
                File[] files = target.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        zipFile(zipOutputStream, file);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the result of zipDir, which is the zip file.
     */
    public interface ZipRunnable<T> {
        void run(T t);
    }
}
