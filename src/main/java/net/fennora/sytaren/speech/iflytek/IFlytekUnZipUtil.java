/*
 * Copies the iFlytek resource files from the APK's "res" assets into the voice storage directory
 * and uses a fingerprint file there to skip the copy when the files are already in place. unZipRes
 * starts one background task and queues the listeners of any caller who arrives while it runs.
 * Each queued listener is told the result once and the queue is then cleared, while a caller who
 * arrives later gets an immediate answer from the stored success flag. The task reads the JSON
 * fingerprint and copies again when it is missing, unreadable, has another version than "8.0" or
 * an md5 outside the known list. A copy deletes the old files, keeping cached voice files, copies
 * assets recursively and writes a combined MD5 of the collected files with the version.
 */
package net.fennora.sytaren.speech.iflytek;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;

import org.json.JSONObject;

/**
 * 负责讯飞资源的解压
 *
 * @see UnZipResultListener 执行结果的回调
 */
public class IFlytekUnZipUtil {
    /**
     * Computed once; building it goes through getResDir, which may create the res directory.
     */
    private static File ttsResDirCache;
    /**
     * Combined fingerprints accepted for version 8.0 without copying again.
     */
    private static final List<String> expectedMd5s = Arrays.asList("8e0eaca1579780ab5fcd7da5da8fef81"
            , "f6485439eb7c536d4ab3afe6883053aa"
            , "2536e4a08694d6c1f9f8215ee2fcabb5"
            , "ecf3244e808b8bdadca841cccd81b919");
    /**
     * Listeners waiting on the running task; emptied each time results are sent.
     */
    private static final List<UnZipResultListener> unZipResultListeners = new ArrayList<>();
    /**
     * True from unZipRes until the task's finally block.
     */
    private static final AtomicBoolean unZipRunning = new AtomicBoolean(false);
    /**
     * Result of the most recent task; late listeners are answered from it.
     */
    private static final AtomicBoolean unZipSuccess = new AtomicBoolean(false);
    /**
     * Three outcomes: an immediate success call, queueing while a task runs, or an immediate
     * failure call, which also happens when no task has ever run. The immediate calls run on the
     * caller's thread.
     */
    public static void addAutoRemoveUnZipResultListener(final UnZipResultListener listener) {
        if (unZipSuccess.get()) {
            listener.onResult(true, "unZip success");
        } else if(IFlytekUnZipUtil.unZipRunning.get()) {
            final List<UnZipResultListener> listeners = IFlytekUnZipUtil.unZipResultListeners;
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        } else {
            listener.onResult(false, "unZip failure");
        }
    }

    /**
     * Recursive; directories are kept and only files are deleted.
     */
    private static void deleteInvalidFiles(final File dirOrFile) {
        final File[] files = dirOrFile.listFiles();
        if (files != null && files.length > 0) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    deleteInvalidFiles(file);
                } else if (file.isFile()) {
                    boolean isNeedDelete = true;
                    final String filePath = file.getAbsolutePath();
                    // Inside TTSRes only .irf files can be kept, and the factory voices are still
                    // deleted. Example: TTSRes/foo.irf is kept, while TTSRes/common.irf and
                    // SRRes/a.bin are deleted.
                    if (filePath.startsWith(getTTSResDir().getAbsolutePath())) {
                        // 缓存的音色文件
                        if (filePath.endsWith(".irf")) {
                            // 缓存的音色文件不删除，出厂的common和chongchong音色文件会被删除
                            isNeedDelete = filePath.endsWith("common.irf") || filePath.endsWith("chongchong.irf");
                        }
                    }
                    if (isNeedDelete) {
                        boolean ret = file.delete();
                        L.d("IFlytekUnZipUtil", String.format("delete %s ret:%s", file.getAbsolutePath(), ret));
                    } else {
                        // Only this kept file is skipped; the rest of the directory listing is
                        // still processed.
                        continue;
                    }
                }
            }
        }
    }

    public static void deleteMd5File() {
        deleteFile(getMd5File());
    }

    /**
     * collectFiles leaves this directory out of the fingerprint.
     */
    public static File getActiveDir() {
        return new File(getResDir(), "Active");
    }

    public static File getLeslDir() {
        File dir = new File(FileStorageManager.getVoice35Dir(), "lesl");
        if (!dir.exists()) {
            boolean ret = dir.mkdir();
            L.d("IFlytekUnZipUtil", "mkdir " + dir.getAbsolutePath() + " ret: " + ret);
        }
        return dir;
    }

    public static File getMVWResDir(){
        return new File(getResDir(),"MVWRes/FirstRes");
    }

    public static File getSRResDir()
    {
        return new File(getResDir(),"SRRes");
    }

    public static File getSeResDir() {
        return new File(getResDir(),"SeRes");
    }

    public static File getTTSResDir() {
        // Lazily cached, so later calls reuse the same File object.
        if (ttsResDirCache == null) {
            ttsResDirCache = new File(getResDir(), "TTSRes");
        }

        return ttsResDirCache;
    }

    /**
     * 讯飞初始化前调用解压，内部会判断版本与md5，判断是否有必要再copy一次资源<br/>
     * 解压在子线程中执行
     */
    public static void unZipRes(UnZipResultListener listener) {
        // With iFlytek disabled nothing runs and the listener is answered at once with failure.
        if (EngineManager.enableIFlytek()) {
            //防止多次执行unzip资源
            if (IFlytekUnZipUtil.unZipRunning.get()) {
                L.e("IFlytekUnZipUtil", "unzip thread is running");
                IFlytekUnZipUtil.addAutoRemoveUnZipResultListener(listener);
                return;
            }
            // Set before the listener is added so that addAutoRemoveUnZipResultListener queues it
            // instead of reporting failure.
            IFlytekUnZipUtil.unZipRunning.set(true);
            IFlytekUnZipUtil.addAutoRemoveUnZipResultListener(listener);

            L.d("IFlytekUnZipUtil", "unZipRes() start");
            // The copy and hashing run off the calling thread; results arrive through the
            // listeners.
            CBThreadPoolExecutor.runOnNewSubThread(unZipTask);

        } else {
            listener.onResult(false, "not support IFlytek");
        }
    }

    /**
     * needUpdateMd5 ends true when the stored fingerprint is accepted or a fresh copy produced
     * one, and false when copying failed.
     */
    private static final Runnable unZipTask = () -> {
        final Application app = MainApplication.getInstance();
        File md5File = getMd5File();
        try {
            // Stays true when an existing fingerprint matches, so no copy is made.
            boolean needUpdateMd5 = true;

            if (md5File.exists()) {
                FileMd5 fileMd5 = readFileMd5(md5File);
                if (fileMd5 == null) {
                    L.w("IFlytekUnZipUtil", "no md5 data copyRes");
                    needUpdateMd5 = copyResAndWriteMd5(app);
                } else if ("8.0".equals(fileMd5.version)) {
                    // md5不在已知列表中则重新拷贝资源
                    if (!expectedMd5s.contains(fileMd5.md5)) {
                        L.w("IFlytekUnZipUtil", String.format("different md5:%s copyRes", fileMd5));
                        needUpdateMd5 = copyResAndWriteMd5(app);
                    }
                } else {
                    L.w("IFlytekUnZipUtil", String.format("different version %s to %s copyRes", fileMd5.version, "8.0"));
                    needUpdateMd5 = copyResAndWriteMd5(app);
                }
            } else {
                L.w("IFlytekUnZipUtil", "md5 file not exist copyRes");
                needUpdateMd5 = copyResAndWriteMd5(app);
            }

            // A failed copy removes the fingerprint, so the next run copies again.
            if (!needUpdateMd5) {
                deleteFile(md5File);
            }
            unZipSuccess.set(needUpdateMd5);
            // On success the message passed is the resource version string.
            notifyUnZipResults(needUpdateMd5, "8.0");
        } catch (Exception e) {
            L.e("IFlytekUnZipUtil", e);
            // Any exception also drops the fingerprint to force a fresh copy next time.
            deleteFile(md5File);
            unZipSuccess.set(false);
            notifyUnZipResults(false, e.getMessage());
        } finally {
            // Cleared only after listeners have been notified.
            unZipRunning.set(false);
        }
    };

    /**
     * 通知unZip结果 <br/>
     */
    private static void notifyUnZipResults(boolean isSuccess, String msg) {
        // Snapshot and clear before calling, so a listener that registers again during its
        // callback is not called in this round.
        final List<UnZipResultListener> tmp = new ArrayList<>(IFlytekUnZipUtil.unZipResultListeners);
        IFlytekUnZipUtil.unZipResultListeners.clear();
        for (UnZipResultListener one : tmp) {
            one.onResult(isSuccess, msg);
        }
    }


    /**
     * 删除无效文件后从assets拷贝资源，并写入md5文件
     */
    private static synchronized boolean copyResAndWriteMd5(final Context context) {
        try {
            long startTS = System.currentTimeMillis();
            // Cleans the whole voice storage directory, not just res, under the keep rules in
            // deleteInvalidFiles.
            deleteInvalidFiles(FileStorageManager.getVoice35Dir());
            L.d("IFlytekUnZipUtil", "delete voice35 dir cost:" + (System.currentTimeMillis() - startTS));

            startTS = System.currentTimeMillis();
            AssetManager assets = context.getAssets();
            // One 1 MiB buffer is shared by every file copied in the recursion.
            final byte[] bytes = new byte[1024 * 1024];
            copyAssetDir(assets, "res", getResDir(), bytes);
            L.d("IFlytekUnZipUtil", "copyFile cost： " + (System.currentTimeMillis() - startTS));

            startTS = System.currentTimeMillis();
            final List<File> allUsefulFile = new ArrayList<>();
            // Collected from disk after copying, with the Active directory and cached voice files
            // filtered out.
            collectFiles(getResDir(), allUsefulFile);
            String md5 = calculateMd5(allUsefulFile);
            L.d("IFlytekUnZipUtil", "calculateMd5 md5:" + md5
                    + " version:8.0 cost:" + (System.currentTimeMillis() - startTS));
            // An empty hash writes no fingerprint and reports failure.
            if (md5.length() > 0) {
                JSONObject fileMd5 = new JSONObject();
                fileMd5.put("md5", md5);
                fileMd5.put("version", "8.0");

                // Written as one JSON line, matching readFileMd5, which reads only the first line.
                FileWriter writer = new FileWriter(getMd5File());

                writer.write(fileMd5.toString());
                writer.flush();
                writer.close();
            }
            return md5.length() > 0;
        } catch (Exception e) {
            L.e("IFlytekUnZipUtil", e);
            return false;
        }
    }

    private static File getResDir() {
        File dir = new File(FileStorageManager.getVoice35Dir(), "res");
        if (!dir.exists()) {
            boolean ret = dir.mkdir();
            L.d("IFlytekUnZipUtil", "mkdir " + dir.getAbsolutePath() + " ret: " + ret);
        }
        return dir;
    }

    private static void copyAssetDir(
            final AssetManager assetManager,
            final String src,
            final File dst,
            final byte[] bytes
    ) throws IOException {
        final String[] filenames = assetManager.list(src);
        if (filenames != null && filenames.length > 0) {
            for (String fileName : filenames) {
                final String assetPath = String.format("%s/%s", src, fileName);
                File newFile = new File(dst, fileName);
                try {
                    // A directory entry cannot be opened as a stream, so open throws before any
                    // output file is created and the catch takes the directory path.
                    InputStream file = assetManager.open(assetPath);
                    try (BufferedOutputStream write = new BufferedOutputStream(new FileOutputStream(newFile))) {
                        // Copies until read returns 0 or -1.
                        for (int n = file.read(bytes); n > 0; n = file.read(bytes)) {
                            write.write(bytes, 0, n);
                        }
                        write.flush();
                    }
                    L.d("IFlytekUnZipUtil", String.format("copy %s -> %s", assetPath, newFile));
                } catch (FileNotFoundException e) {
                    // 打开失败时当作目录处理，递归拷贝
                    if (!newFile.exists()) {
                        boolean ret = newFile.mkdir();
                        L.w("IFlytekUnZipUtil", String.format("found dir -> %s, mkdir -> %s, ret:%s",
                                e.getMessage(), newFile.getAbsolutePath(), ret));
                    }
                    copyAssetDir(assetManager, assetPath, newFile, bytes);
                }
            }
        }
    }

    private static class FileMd5 {
        String md5;
        String version;

        @Override
        public String toString() {
            return String.format("FileMd5{md5:%s, version:%s}", md5, version);
        }
    }

    /**
     * Returns null for an empty or unreadable file. Missing keys become empty strings, so a file
     * without a version goes to the version-mismatch branch.
     */
    private static FileMd5 readFileMd5(File md5File) {
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader(md5File))) {
                String jsonString = reader.readLine();
                if (jsonString != null && jsonString.length() > 0) {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    FileMd5 fileMd5 = new FileMd5();
                    fileMd5.md5 = jsonObject.optString("md5");
                    fileMd5.version = jsonObject.optString("version");
                    return fileMd5;
                }
            }
        } catch (Exception e) {
            L.e("IFlytekUnZipUtil", e);
        }

        return null;
    }

    /**
     * 目录下的中的文件全部计算出来后，再取个整体的md5
     */
    private static String calculateMd5(List<File> files) {
        // Sorting by absolute path makes the combined hash independent of the order the directory
        // listing returns.
        Collections.sort(files, (o1, o2) -> o1.getAbsolutePath().compareTo(o2.getAbsolutePath()));

        StringBuilder builder = new StringBuilder();
        for (File file : files) {
            String fileMD5 = MD5Utils.getFileMD5(file);
            L.d("IFlytekUnZipUtil", String.format("%s md5:%s", file.getAbsolutePath(), fileMD5));
            builder.append(fileMD5);
        }

        // The final value is the MD5 of the concatenated per-file hashes, not of the file contents
        // joined together.
        return MD5Utils.Md5(builder.toString());
    }

    private static File getMd5File() {
        return new File(FileStorageManager.getVoice35Dir(), "md5");
    }

    private static void collectFiles(File currFile, List<File> allUsefulFiles) {
        if (currFile.isDirectory()) {
            // Matched case-insensitively at any depth, so a file change inside an Active directory
            // never alters the fingerprint.
            if("Active".equalsIgnoreCase(currFile.getName())) {
                L.d("IFlytekUnZipUtil", "skip Active dir");
                return;
            }

            File[] files = currFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    collectFiles(file, allUsefulFiles);
                }
            }
        } else if (currFile.isFile()) {
            final String filePath = currFile.getAbsolutePath();
            boolean isNeedAdd = true;
            // Only .temp and .irf files under TTSRes are filtered, leaving just the two factory
            // voices. Example: TTSRes/x.temp is skipped and TTSRes/chongchong.irf is counted.
            if (filePath.startsWith(getTTSResDir().getAbsolutePath())) {
                // 缓存的音色文件
                if (filePath.endsWith(".temp") || filePath.endsWith(".irf")) {
                    // 只有出厂的common和chongchong音色文件参与md5计算
                    isNeedAdd = filePath.endsWith("common.irf") || filePath.endsWith("chongchong.irf");
                }
            }
            if (isNeedAdd) {
                allUsefulFiles.add(currFile);
            } else {
                L.d("IFlytekUnZipUtil", "skip tts res " + currFile.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes any single file if it exists, despite the parameter name.
     */
    private static void deleteFile(File md5) {
        if (md5.exists()) {
            boolean ret = md5.delete();
            L.d("IFlytekUnZipUtil", "deleteMd5File:" + md5.getAbsolutePath() + " ret:" + ret);
        }
    }
}
