/*
 * Lists the voice resources on the device and downloads voice packs, one at a time. getResources
 * always puts the built-in DEFAULT_ROLE entry first, then adds one entry per pack file in
 * FileStorageManager.getVoice35Dir(). download writes a pack into that same folder, under the file
 * name getResources looks for, so a finished download shows up in the next listing. One
 * process-wide instance holds the registered listener and the entry being downloaded, and both are
 * guarded by the instance lock.
 */
package net.fennora.sytaren.speech.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.speech.inter.ResourceDownLoadListener;
import net.fennora.sytaren.speech.model.VoiceResourceEntity;
import net.fennora.sytaren.speech.model.XfVoiceResourceEntity;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;

/**
 * The voices on the phone and their downloads. The engine's own voice is always there; a voice
 * pack is a file "role_&lt;number&gt;.irf" in the voice folder.
 */
public class SpeechResourceDownloader {
    private static final String TAG = "SpeechResourceDownloader";
    public static final int DEFAULT_ROLE = 52260;
    /**
     * The whole file name must match, and group 1 is the role number: 'role_60012.irf' gives
     * 60012, while 'role_60012.irf.part' left by an unfinished download does not match.
     */
    private static final Pattern PACK_FILE = Pattern.compile("role_(\\d+)\\.irf");
    private static SpeechResourceDownloader instance;
    private ResourceDownLoadListener listener;
    /**
     * Non-null while a download runs; it is the only thing that keeps a second download from
     * starting.
     */
    private VoiceResourceEntity downloading;

    public static synchronized SpeechResourceDownloader getInstance() {
        if (instance == null) {
            instance = new SpeechResourceDownloader();
        }
        return instance;
    }

    public synchronized void registerDownLoadListener(ResourceDownLoadListener listener) {
        this.listener = listener;
    }

    public synchronized void unRegisterDownLoadListener() {
        this.listener = null;
    }

    public synchronized void printNow() {
        L.d(TAG, "downloading = " + downloading);
    }

    public List<VoiceResourceEntity> getResources() {
        List<VoiceResourceEntity> list = new ArrayList<>();
        // Index 0 and STATE_READY, whatever the folder holds.
        list.add(new XfVoiceResourceEntity(0, DEFAULT_ROLE, "默认", "标准女声", -1, null, VoiceResourceEntity.STATE_READY));
        File dir = FileStorageManager.getVoice35Dir();
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                Matcher matcher = PACK_FILE.matcher(file.getName());
                if (matcher.matches()) {
                    // The digit group has no length limit, so a number beyond int range makes
                    // parseInt throw NumberFormatException out of getResources.
                    int role = Integer.parseInt(matcher.group(1));
                    // A pack file named for the default role is skipped, so that role is never
                    // listed twice.
                    if (role != DEFAULT_ROLE) {
                        // The index is the list size at this point, so entries are numbered 1, 2,
                        // … in the order listFiles returns the files, and that order is not
                        // guaranteed to be sorted.
                        list.add(new XfVoiceResourceEntity(list.size(), role, "语音包" + role, file.getName(), -1, null, VoiceResourceEntity.STATE_READY));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Fetches the pack from its address into the voice folder, reporting the progress.
     */
    public void download(VoiceResourceEntity entity) {
        // Runs on the calling thread and blocks until the transfer ends. The listener is read
        // once, under the lock; register or unregister calls made during the download do not
        // change which listener gets its callbacks.
        ResourceDownLoadListener l;
        synchronized (this) {
            l = listener;
            // While another download runs, this call only reports onWait and returns; the entity
            // is not queued.
            if (downloading != null) {
                if (l != null) {
                    l.onWait(entity);
                }
                return;
            }
            downloading = entity;
        }
        File part = null;
        try {
            // Thrown inside the try so that the catch resets the entity and reports onFail, and
            // the finally clears downloading.
            if (entity.getUrl() == null || !(entity instanceof XfVoiceResourceEntity)) {
                throw new IllegalStateException("no address");
            }
            entity.updateStateAndProgress(VoiceResourceEntity.STATE_DOWNLOADING, 0);
            if (l != null) {
                l.onStart(entity);
            }
            File target = new File(FileStorageManager.getVoice35Dir(), "role_" + ((XfVoiceResourceEntity) entity).getRole() + ".irf");
            // Data goes to a '.part' file that is renamed only once complete, so a file under the
            // pack name is never a partial download.
            part = new File(target.getPath() + ".part");
            HttpURLConnection connection = (HttpURLConnection) new URL(entity.getUrl()).openConnection();
            // -1 when the server sends no length; then no progress is reported and the
            // completeness check below is skipped.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0 && l != null) {
                        // Percent of bytes received, computed in long so the product cannot
                        // overflow: 4096 of 16384 bytes gives 25.
                        int progress = (int) (done * 100 / total);
                        entity.updateStateAndProgress(VoiceResourceEntity.STATE_DOWNLOADING, progress);
                        l.onProcess(entity, progress);
                    }
                }
                // A short body, for example 9000 of 10000 bytes, throws, and the catch then
                // deletes the part file.
                if (total > 0 && done != total) {
                    throw new IOException("incomplete " + done + "/" + total);
                }
            } finally {
                connection.disconnect();
            }
            if (!part.renameTo(target)) {
                throw new IOException("rename failed");
            }
            entity.updateStateAndProgress(VoiceResourceEntity.STATE_READY, 100);
            if (l != null) {
                l.onComplete(entity);
            }
        } catch (Exception e) {
            L.e(TAG, "download " + entity + " " + e);
            if (part != null) {
                part.delete();
            }
            // A failed download leaves the entity as not downloaded, with progress 0.
            entity.updateStateAndProgress(VoiceResourceEntity.STATE_NONE, 0);
            if (l != null) {
                l.onFail(entity, -1, "下载失败");
            }
        } finally {
            // Runs after success and after every failure, so the next download can start.
            synchronized (this) {
                downloading = null;
            }
        }
    }
}
