// Stand-in for the QQ Music app (package com.tencent.qqmusic) as the app's music part sees it
// through the QQ Music API: it holds a song library, folders, favourites and a player state, and
// answers the API actions (hi, requestAuth, folder and song lists, search, play controls, play
// mode, favourites, lyrics, times) from that data. It plays no sound: the real app plays on the
// phone. Events go to the listeners registered through registerEventListener.
package com.tencent.qqmusic.third.api;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;

import com.google.gson.Gson;
import com.tencent.qqmusic.third.api.contract.Data;
import com.tencent.qqmusic.third.api.contract.IQQMusicApi;
import com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback;
import com.tencent.qqmusic.third.api.contract.IQQMusicApiEventListener;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class QQMusicApp {
    public static final String PACKAGE_NAME = "com.tencent.qqmusic";
    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTED = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_STOPPED = 6;
    /** API answer codes: 0 ok, 5 caller not verified, 7 not logged in, 101 nothing to play,
     * 102 bad parameter, 104 unknown action, 1031 VIP song. */
    public static final int OK = 0, NOT_VERIFIED = 5, NOT_LOGIN = 7, NO_MEDIA = 101,
            BAD_PARAM = 102, UNKNOWN = 104, VIP_SONG = 1031;
    private static final int PAGE_SIZE = 20;
    private static QQMusicApp sInstance;

    private final Gson gson = new Gson();
    private final Map<String, Data.Song> songs = new LinkedHashMap<>();
    /** folder id -> child folders (a folder that is not a song folder) */
    private final Map<String, List<Data.FolderInfo>> folders = new LinkedHashMap<>();
    /** song folder id -> song mids */
    private final Map<String, List<String>> folderSongs = new LinkedHashMap<>();
    private final Map<String, String> lyrics = new LinkedHashMap<>();
    private final Set<String> favourites = new HashSet<>();
    private final Set<String> verifiedCallers = new HashSet<>();
    private final List<IQQMusicApiEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> playList = new ArrayList<>();
    private int playIndex = -1;
    private int playState = STATE_IDLE;
    private int playMode = 0;
    private long positionMs;
    private long startedAt;
    private boolean loggedIn = true;
    private String openId;
    private String openToken;
    private final Binder binder = new Binder();

    public static synchronized QQMusicApp get() {
        if (sInstance == null) {
            sInstance = new QQMusicApp();
        }
        return sInstance;
    }

    /** Forgets every state (a fresh app), with the default library. */
    public static synchronized void reset() {
        sInstance = new QQMusicApp();
    }

    private QQMusicApp() {
        Data.Singer s1 = new Data.Singer(1, "singer001", "林间");
        Data.Singer s2 = new Data.Singer(2, "singer002", "夏川");
        Data.Album a1 = new Data.Album(11, "album011", "城市夜行", "https://y.qq.example/cover/album011.jpg");
        Data.Album a2 = new Data.Album(12, "album012", "海边的风", "https://y.qq.example/cover/album012.jpg");
        addSong(new Data.Song("1001", "mid1001", "夜空下的路", s1, a1, 215000, false), "[00:00.00]夜空下的路\n[00:12.50]灯火一路向前\n[00:25.00]风吹过城市");
        addSong(new Data.Song("1002", "mid1002", "晚安城市", s1, a1, 198000, false), "[00:00.00]晚安城市\n[00:10.00]街角的灯熄了");
        addSong(new Data.Song("1003", "mid1003", "海风", s2, a2, 240000, false), "[00:00.00]海风\n[00:08.00]浪花拍打着沙滩");
        addSong(new Data.Song("1004", "mid1004", "远方的信", s2, a2, 226000, true), null);
        addSong(new Data.Song("1005", "mid1005", "清晨", s2, a2, 181000, false), "[00:00.00]清晨\n[00:05.00]阳光照进窗台");
        addFolder("", new Data.FolderInfo("local", 2, "本地歌曲", true), "mid1001", "mid1002", "mid1003");
        addFolder("", new Data.FolderInfo("mine", 1, "我喜欢", true), "mid1003", "mid1005");
        addFolder("", new Data.FolderInfo("rank", 3, "排行榜", false));
        addFolder("", new Data.FolderInfo("recommend", 4, "推荐歌单", false));
        addFolder("rank", new Data.FolderInfo("rank_hot", 5, "热歌榜", true), "mid1003", "mid1001", "mid1004", "mid1002");
        addFolder("rank", new Data.FolderInfo("rank_new", 5, "新歌榜", true), "mid1005", "mid1004");
        addFolder("recommend", new Data.FolderInfo("rec_night", 6, "夜晚听的歌", true), "mid1001", "mid1002");
        favourites.add("mid1003");
        favourites.add("mid1005");
    }

    public void addSong(Data.Song song, String lyric) {
        songs.put(song.getMid(), song);
        if (lyric != null) {
            lyrics.put(song.getId(), lyric);
        }
    }

    /** Adds a folder under parentId ("" is the top level); song mids make it a song folder. */
    public void addFolder(String parentId, Data.FolderInfo folder, String... mids) {
        List<Data.FolderInfo> children = folders.get(parentId);
        if (children == null) {
            children = new ArrayList<>();
            folders.put(parentId, children);
        }
        children.add(folder);
        if (folder.isSongFolder()) {
            List<String> list = new ArrayList<>();
            for (String mid : mids) {
                list.add(mid);
            }
            folderSongs.put(folder.getId(), list);
            folder.setSongNum(list.size());
        }
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public IQQMusicApi.Stub getBinder() {
        return binder;
    }

    public synchronized boolean verifyCaller(String packageName, String appId) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        // Any non-empty package name counts as verified and appId is ignored, unlike the real app,
        // which checks the caller against its registration.
        verifiedCallers.add(packageName);
        return true;
    }

    public synchronized int getPlayState() {
        return playState;
    }

    public synchronized Data.Song getCurrentSong() {
        return playIndex >= 0 && playIndex < playList.size() ? songs.get(playList.get(playIndex)) : null;
    }

    public synchronized List<String> getPlayList() {
        return new ArrayList<>(playList);
    }

    private static Bundle code(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        return bundle;
    }

    private long currentTime() {
        if (playState == STATE_STARTED) {
            // The time keeps growing past the song's duration, because no song ever ends in this
            // stub; the real player moves on when a song finishes.
            return positionMs + SystemClock.uptimeMillis() - startedAt;
        }
        return positionMs;
    }

    synchronized Bundle execute(String action, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }
        if ("hi".equals(action)) {
            return code(verifiedCallers.isEmpty() ? NOT_VERIFIED : OK);
        }
        if (verifiedCallers.isEmpty()) {
            return code(NOT_VERIFIED);
        }
        switch (action) {
            case "requestAuth":
                return requestAuth(params);
            case "getFolderList":
                return folderList(params.getString("folderId", ""), params.getInt("page"));
            case "getSongList":
                return songList(params.getString("folderId", ""), params.getInt("page"));
            case "getUserFolderList":
            case "getUserSongList":
                if (!loggedIn || openToken == null || !openToken.equals(params.getString("openToken"))) {
                    return code(NOT_LOGIN);
                }
                return "getUserFolderList".equals(action)
                        ? folderList(params.getString("folderId", ""), params.getInt("page"))
                        : songList(params.getString("folderId", ""), params.getInt("page"));
            case "search":
                return search(params.getString("keyword", ""));
            case "playSongMidAtIndex":
                return playMids(params.getStringArrayList("midList"), params.getInt("index"));
            case "playMusic":
                if (playList.isEmpty()) {
                    List<String> local = folderSongs.get("local");
                    if (local != null && !local.isEmpty()) {
                        playList.addAll(local);
                        playIndex = 0;
                        sendListChanged();
                        sendSongChanged();
                    } else {
                        return code(NO_MEDIA);
                    }
                }
                positionMs = 0;
                setState(STATE_STARTED);
                return code(OK);
            case "resumeMusic":
                if (getCurrentSong() == null) {
                    return code(NO_MEDIA);
                }
                setState(STATE_STARTED);
                return code(OK);
            case "pauseMusic":
                if (playState == STATE_STARTED) {
                    positionMs = currentTime();
                    setState(STATE_PAUSED);
                }
                return code(OK);
            case "stopMusic":
                positionMs = 0;
                setState(STATE_STOPPED);
                return code(OK);
            case "skipToNext":
            case "skipToPrevious":
                return skip("skipToNext".equals(action) ? 1 : -1);
            case "getCurrentSong": {
                Data.Song song = getCurrentSong();
                Bundle bundle = code(song == null ? NO_MEDIA : OK);
                bundle.putString("data", song == null ? null : gson.toJson(song));
                return bundle;
            }
            case "getPlaybackState": {
                Bundle bundle = code(OK);
                bundle.putInt("data", playState);
                return bundle;
            }
            case "getPlayList": {
                List<Data.Song> list = new ArrayList<>();
                for (String mid : playList) {
                    list.add(songs.get(mid));
                }
                Bundle bundle = code(OK);
                bundle.putString("data", gson.toJson(list));
                return bundle;
            }
            case "getPlayMode": {
                Bundle bundle = code(OK);
                bundle.putInt("data", playMode);
                return bundle;
            }
            case "setPlayMode": {
                int mode = params.getInt("playMode", -1);
                if (mode < 0 || mode > 2) {
                    return code(BAD_PARAM);
                }
                playMode = mode;
                Bundle event = new Bundle();
                event.putInt("playMode", mode);
                send("API_EVENT_PLAY_MODE_CHANGED", event);
                return code(OK);
            }
            case "getTotalTime": {
                Data.Song song = getCurrentSong();
                Bundle bundle = code(song == null ? NO_MEDIA : OK);
                bundle.putLong("data", song == null ? 0 : song.getDuration());
                return bundle;
            }
            case "getCurrTime": {
                Bundle bundle = code(OK);
                bundle.putLong("data", currentTime());
                return bundle;
            }
            case "seekForward":
            case "seekBack": {
                long step = params.getLong("time", 10000);
                long now = currentTime() + ("seekForward".equals(action) ? step : -step);
                Data.Song song = getCurrentSong();
                long max = song == null ? 0 : song.getDuration();
                positionMs = Math.max(0, Math.min(max, now));
                startedAt = SystemClock.uptimeMillis();
                return code(OK);
            }
            case "isFavouriteMid": {
                ArrayList<String> mids = params.getStringArrayList("midList");
                if (mids == null) {
                    return code(BAD_PARAM);
                }
                boolean[] data = new boolean[mids.size()];
                for (int i = 0; i < mids.size(); i++) {
                    data[i] = favourites.contains(mids.get(i));
                }
                Bundle bundle = code(OK);
                bundle.putBooleanArray("data", data);
                return bundle;
            }
            case "addToFavourite":
            case "removeFromFavourite": {
                ArrayList<String> mids = params.getStringArrayList("midList");
                if (mids == null) {
                    return code(BAD_PARAM);
                }
                boolean add = "addToFavourite".equals(action);
                for (String mid : mids) {
                    if (add ? favourites.add(mid) : favourites.remove(mid)) {
                        Bundle event = new Bundle();
                        event.putString("song", gson.toJson(songs.get(mid)));
                        event.putBoolean("isFavorite", add);
                        send("API_EVENT_SONG_FAVORITE_STATE_CHANGED", event);
                    }
                }
                List<String> mine = folderSongs.get("mine");
                if (mine != null) {
                    mine.clear();
                    mine.addAll(favourites);
                }
                return code(OK);
            }
            case "getLyricWithId": {
                String lyric = lyrics.get(params.getString("songId", ""));
                Bundle bundle = code(lyric == null ? NO_MEDIA : OK);
                if (lyric == null) {
                    bundle.putString("error", "no lyric");
                } else {
                    bundle.putString("data", lyric);
                }
                return bundle;
            }
            default:
                return code(UNKNOWN);
        }
    }

    private Bundle requestAuth(Bundle params) {
        if (!loggedIn) {
            return code(NOT_LOGIN);
        }
        if (openId == null) {
            openId = "openid_" + UUID.randomUUID().toString().substring(0, 8);
            openToken = UUID.randomUUID().toString();
        }
        String nonce = UUID.randomUUID().toString();
        String json = "{\"openId\":\"" + openId + "\",\"openToken\":\"" + openToken
                + "\",\"nonce\":\"" + nonce + "\",\"sign\":\"" + sha256(nonce) + "\"}";
        Bundle bundle = code(OK);
        // encryptString is only Base64 of the JSON, so any caller can read it; the real app
        // encrypts it for the calling app.
        bundle.putString("encryptString",
                Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return bundle;
    }

    private Bundle folderList(String folderId, int page) {
        List<Data.FolderInfo> children = folders.get(folderId == null ? "" : folderId);
        if (children == null) {
            return code(BAD_PARAM);
        }
        Bundle bundle = code(OK);
        bundle.putString("data", gson.toJson(page(children, page)));
        return bundle;
    }

    private Bundle songList(String folderId, int page) {
        List<String> mids = folderSongs.get(folderId);
        if (mids == null) {
            return code(BAD_PARAM);
        }
        List<Data.Song> list = new ArrayList<>();
        for (String mid : page(mids, page)) {
            list.add(songs.get(mid));
        }
        Bundle bundle = code(list.isEmpty() ? 202 : OK);
        bundle.putString("data", gson.toJson(list));
        return bundle;
    }

    private static <T> List<T> page(List<T> all, int page) {
        int from = Math.max(0, page) * PAGE_SIZE;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    private Bundle search(String keyword) {
        List<Data.Song> result = new ArrayList<>();
        String key = keyword == null ? "" : keyword.trim();
        for (Data.Song song : songs.values()) {
            String singer = song.getSinger() == null ? "" : song.getSinger().getTitle();
            if (!key.isEmpty() && (key.contains(song.getTitle()) || song.getTitle().contains(key)
                    || key.contains(singer) || singer.contains(key))) {
                result.add(song);
            }
        }
        Bundle bundle = code(OK);
        bundle.putString("data", gson.toJson(result));
        return bundle;
    }

    private Bundle playMids(List<String> mids, int index) {
        if (mids == null || index < 0 || index >= mids.size()) {
            return code(BAD_PARAM);
        }
        for (String mid : mids) {
            if (!songs.containsKey(mid)) {
                return code(NO_MEDIA);
            }
        }
        if (songs.get(mids.get(index)).isVip()) {
            return code(VIP_SONG);
        }
        playList.clear();
        playList.addAll(mids);
        playIndex = index;
        positionMs = 0;
        sendListChanged();
        sendSongChanged();
        setState(STATE_STARTED);
        return code(OK);
    }

    private Bundle skip(int step) {
        if (playList.isEmpty()) {
            return code(NO_MEDIA);
        }
        int next;
        if (playMode == 2) {
            next = (int) (Math.random() * playList.size());
        } else {
            next = (playIndex + step + playList.size()) % playList.size();
        }
        if (songs.get(playList.get(next)).isVip()) {
            return code(VIP_SONG);
        }
        playIndex = next;
        positionMs = 0;
        sendSongChanged();
        setState(STATE_STARTED);
        return code(OK);
    }

    private void setState(int state) {
        if (state == STATE_STARTED) {
            startedAt = SystemClock.uptimeMillis();
        }
        if (playState != state) {
            playState = state;
            Bundle event = new Bundle();
            event.putInt("playState", state);
            send("API_EVENT_PLAY_STATE_CHANGED", event);
        }
    }

    private void sendSongChanged() {
        Bundle event = new Bundle();
        event.putString("playSong", gson.toJson(getCurrentSong()));
        send("API_EVENT_PLAY_SONG_CHANGED", event);
    }

    private void sendListChanged() {
        Bundle event = new Bundle();
        event.putInt("playListSize", playList.size());
        send("API_EVENT_PLAY_LIST_CHANGED", event);
    }

    private void send(String event, Bundle data) {
        for (IQQMusicApiEventListener listener : listeners) {
            try {
                listener.onEvent(event, data);
            } catch (RemoteException ignored) {
                listeners.remove(listener);
            }
        }
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private class Binder extends IQQMusicApi.Stub {
        @Override
        public Bundle execute(String action, Bundle params) {
            return QQMusicApp.this.execute(action, params);
        }

        @Override
        public void executeAsync(String action, Bundle params, IQQMusicApiCallback callback) throws RemoteException {
            Bundle result = QQMusicApp.this.execute(action, params);
            if (callback != null) {
                callback.onReturn(result);
            }
        }

        /**
         * The events list is ignored here, so every listener gets every event; the real API
         * delivers only the events named at registration.
         */
        @Override
        public void registerEventListener(List<String> events, IQQMusicApiEventListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void unregisterEventListener(List<String> events, IQQMusicApiEventListener listener) {
            listeners.remove(listener);
        }
    }
}
