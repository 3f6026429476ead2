/*
 * Keeps the device's local audio in memory, grouped by folder. CBMusicUtils.getLocalDirectory
 * fills a TreeMap, so the folder keys come out in sorted order, and the result is copied into
 * mFolders. The first getAudioAlbumList or getAudioInfoList triggers the scan,
 * againGetAudioAlbumList scans again, and clearLocal empties the cache so the next use rescans.
 * Every public method synchronizes on the one instance. init only sets the context used for scans.
 */
package net.fennora.sytaren.music.data.source.local;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.utils.CBMusicUtils;
import net.fennora.sytaren.utils.L;

/**
 * The device's music from the media store, grouped by folder: each folder is an AudioAlbum
 * (source "local") named by its path, and "play_all" stands for every song. The scan runs on
 * first use and again on againGetAudioAlbumList.
 */
public class LocalMusicController {
    private static final String TAG = "LocalMusicController";
    public static final String PLAY_ALL = "play_all";
    private static LocalMusicController sInstance;
    /**
     * The application context, so the singleton never holds on to an activity.
     */
    private Context mContext;
    /**
     * LinkedHashMap keeps the sorted key order copied in from the TreeMap.
     */
    private final Map<String, List<AudioInfo>> mFolders = new LinkedHashMap<>();
    /**
     * Separates "not scanned yet" from "scanned and found no folders", so an empty device is not
     * rescanned on every call.
     */
    private boolean mLoaded = false;

    public static synchronized LocalMusicController get() {
        if (sInstance == null) {
            sInstance = new LocalMusicController();
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    private Context context() {
        // Before init, scans fall back to the application instance.
        return mContext != null ? mContext : MainApplication.getInstance();
    }

    private synchronized void load() {
        Map<String, List<AudioInfo>> found = new TreeMap<>();
        // The scan fills a separate map first; if it throws, mFolders keeps its old content and
        // mLoaded is unchanged.
        CBMusicUtils.getLocalDirectory(context(), found);
        // Clear then putAll replaces the cache rather than merging, so folders that have
        // disappeared are dropped.
        mFolders.clear();
        mFolders.putAll(found);
        mLoaded = true;
        L.d(TAG, "local folders: " + mFolders.size());
    }

    public synchronized List<AudioAlbum> getAudioAlbumList() {
        if (!mLoaded) {
            load();
        }
        List<AudioAlbum> albums = new ArrayList<>();
        for (String folder : mFolders.keySet()) {
            // The folder key is used as both id and name, and the source is "local".
            AudioAlbum album = new AudioAlbum(folder, folder, "local");
            album.setInclude_track_count(mFolders.get(folder).size());
            albums.add(album);
        }
        return albums;
    }

    public synchronized List<AudioAlbum> againGetAudioAlbumList() {
        load();
        // load sets mLoaded, so getAudioAlbumList does not scan a second time; the nested call
        // re-enters the same lock.
        return getAudioAlbumList();
    }

    /**
     * The songs of one folder, or of all folders for "play_all"; empty for an unknown name.
     */
    public synchronized List<AudioInfo> getAudioInfoList(String albumName) {
        if (!mLoaded) {
            load();
        }
        List<AudioInfo> list = new ArrayList<>();
        // Concatenates every folder's songs in folder order.
        if (PLAY_ALL.equals(albumName)) {
            for (List<AudioInfo> infos : mFolders.values()) {
                list.addAll(infos);
            }
        } else if (albumName != null && mFolders.containsKey(albumName)) {
            // The caller gets a new list, so changing it leaves the cache intact, though the
            // AudioInfo objects are shared.
            list.addAll(mFolders.get(albumName));
        }
        return list;
    }

    public synchronized void clearLocal() {
        mFolders.clear();
        // The next read scans again.
        mLoaded = false;
    }
}
