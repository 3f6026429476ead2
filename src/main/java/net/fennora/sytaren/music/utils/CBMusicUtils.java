/*
 * Finds local music by querying the external audio media table and then the general files table,
 * turns each usable row into an AudioInfo, and loads album-art bitmaps or URIs for those tracks.
 * queryAllMusic runs both queries with one shared set of paths, and addSong2ListData filters and
 * builds each row, so a file listed in both tables is added once. getLocalDirectory groups the
 * result by parent folder into the caller's map, saves it as JSON under SP_LOCAL_INFO_LIST, and
 * lets WhiteListUtil extend the map and list. The artwork methods try a per-track albumart URI and
 * a per-album URI in different orders, and setLocalMusicCover hands the decoded bitmap to Glide.
 */
package net.fennora.sytaren.music.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

public class CBMusicUtils {
    private static final String TAG = "CBMusicUtils";
    public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Tells addSong2ListData which query produced the cursor, which chooses its de-duplication
     * branch.
     */
    private static final int TYPE_MEDIA_URI = 0;
    private static final int TYPE_FILE_URI = 1;
    /**
     * 1024 * 1024 = 1048576 bytes; queryAllMusic keeps only rows whose _size is strictly greater,
     * so a file of exactly 1 MiB is excluded.
     */
    public static final long low_size = 1024 * 1024L;

    /**
     * Walks every remaining row of the cursor and applies the checks in order: excluded directory,
     * hidden path segment, MusicUtils.formatFilter, then file existence. An exception while
     * reading a row skips only that row. A row is added only when its path is not yet in paths, so
     * with a null paths set no row is added for either type.
     */
    private static void addSong2ListData(Context context, Cursor cursor,
                                         List<AudioInfo> realSongsList, int type,
                                         Set<String> paths) {
        if (context == null) {
            return;
        }

        if (cursor == null) {
            return;
        }

        if (realSongsList == null) {
            return;
        }

        int size = cursor.getCount();

        // Relies on moveToNext starting from before the first row, as it does on a freshly queried
        // cursor.
        for (int i = 0; i < size; i++) {
            cursor.moveToNext();
            String filePath;
            File file;
            String songTitle;
            String singerName;
            String albumTitle;
            int albumId;
            int songId;
            long duration;
            try {
                filePath = getColumnString(cursor, MediaStore.Audio.Media.DATA);
                String directory;
                int lastIndex = filePath.lastIndexOf(File.separator);
                if (lastIndex > 0) {
                    // The directory keeps its trailing separator and is lower-cased, so
                    // "/sdcard/Music/Recordings/a.mp3" becomes "/sdcard/music/recordings/" and
                    // matches the "/recordings/" entry.
                    directory = filePath.substring(0, lastIndex + 1).toLowerCase();
                    if (directory.contains(File.separator + "record" + File.separator) || directory.contains(File.separator + "ringtone" + File.separator)
                            || directory.contains(File.separator + "call" + File.separator) || directory.contains(File.separator + "com.gotokeep.keep" + File.separator)
                            || directory.contains(File.separator + "com.hotbody.fitzero" + File.separator) || directory.contains(File.separator + "recordings" + File.separator)
                            || directory.contains(File.separator + "recorder" + File.separator) || directory.contains(File.separator + "sounds" + File.separator)
                            || directory.contains(File.separator + "voice recorder" + File.separator) || directory.contains(File.separator + "sound_recorder" + File.separator)) {
                        L.d(TAG, "skip 1:" + filePath);
                        continue;
                    }
                }
                // Skips any path with a component that starts with a dot, e.g.
                // "/sdcard/.cache/a.mp3" or "/sdcard/Music/.a.mp3".
                if (filePath.contains(File.separator + ".")) {
                    L.d(TAG, "skip 2:" + filePath);
                    continue;
                }
                if (!MusicUtils.formatFilter(filePath)) {
                    L.d(TAG, "skip 3:" + filePath);
                    continue;
                }
                file = new File(filePath);
                // A missing DATA column yields "" and fails here; a null value from the cursor has
                // already thrown at lastIndexOf and been caught below.
                if (TextUtils.isEmpty(filePath) || !file.exists()) {
                    L.d(TAG, "skip 4:" + filePath);
                    continue;
                }
                songTitle = getColumnString(cursor, MediaStore.Audio.Media.TITLE);
                String displayName = getColumnString(cursor, MediaStore.Audio.Media.DISPLAY_NAME);
                // The title is replaced by the display name without its extension when any of its
                // characters falls in the ISO8859-1 range 0x80 to 0xFF, e.g. "Café" with é as
                // 0xE9.
                songTitle = checkString(songTitle, displayName);
                singerName = getColumnString(cursor, MediaStore.Audio.Media.ARTIST);
                // The same check applies to the artist, with the literal "<unknown>" as the
                // replacement; MusicUtils.isUnknown is then consulted below.
                singerName = checkString(singerName, "<unknown>");
                albumTitle = getColumnString(cursor, MediaStore.Audio.Media.ALBUM);
                // A missing column gives 0 here and below, so such a track has album id "0" rather
                // than being skipped.
                albumId = getColumnInt(cursor, MediaStore.Audio.Media.ALBUM_ID);
                songId = getColumnInt(cursor, MediaStore.Audio.Media._ID);
                duration = getColumnLong(cursor, MediaStore.Audio.Media.DURATION);
            } catch (Throwable e) {
                L.e(TAG, e);
                continue;
            }

            if (MusicUtils.isUnknown(singerName)) {
                singerName = context.getResources().getString(R.string.unknown_artist);
            }
            if (MusicUtils.isUnknown(songTitle)) {
                songTitle = context.getResources().getString(R.string.unknown_song);
            }

            AudioInfo audioInfo = new AudioInfo();
            audioInfo.setTitle(songTitle);
            audioInfo.setArtist(singerName);
            audioInfo.setLocalalbum(albumTitle);
            // Ids are stored as strings; setLocalMusicCover parses them back to ints.
            audioInfo.setAlbumId(albumId + "");
            audioInfo.setPlay_url(filePath);
            audioInfo.setId(songId + "");
            audioInfo.setDuration(duration);
            audioInfo.setType("local");
            // The size comes from the file on disk, not from the cursor's _size column.
            audioInfo.setFile_size(file.length() + "");
            //type==1为查询file,可能存在和媒体库查询Uri中一样的信息,所以做一次过滤
            if (TYPE_FILE_URI == type && paths != null) {
                filePath = audioInfo.getPlay_url();
                if (!paths.contains(filePath)) {
                    L.d(TAG, "TYPE_FILE_URI,truePath=" + filePath);
                    realSongsList.add(audioInfo);
                }
                paths.add(filePath);
            } else if (type == TYPE_MEDIA_URI) {
                if (audioInfo.getPlay_url() != null) {
                    filePath = audioInfo.getPlay_url();
                    if (paths != null) {
                        if (!paths.contains(filePath)) {
                            realSongsList.add(audioInfo);
                        }
                        paths.add(filePath);
                    }
                }
            }
        }
    }

    /**
     * Returns "" for a null name. Returns the name unchanged when no character encodes to a
     * negative byte in ISO8859-1; characters outside that charset encode as '?', which is
     * positive, so they keep the name. Otherwise it returns displayName, with the text from its
     * last dot removed when formatFilter accepts it.
     */
    private static String checkString(String name, String displayName) {
        if (name == null) {
            return "";
        }
        try {
            byte[] nameByte = name.getBytes("ISO8859-1");
            boolean hasNegativeByte = false;
            for (byte b : nameByte) {
                if (b < 0) {
                    hasNegativeByte = true;
                    break;
                }
            }
            if (!hasNegativeByte) {
                return name;
            }
        } catch (UnsupportedEncodingException e) {
            L.e(TAG, e);
        }
        // fall back to the display name without its extension
        if (displayName != null && MusicUtils.formatFilter(displayName)) {
            // Keeps everything before the last dot, e.g. "song.mp3" becomes "song".
            displayName = displayName.substring(0, displayName.lastIndexOf("."));
        }
        return displayName;
    }

    /**
     * For each installed entry from WhiteListUtil whose name WhiteListUtil.isContains does not
     * find in the map, passes a File built from that name to addFileMusic together with the map
     * and list, which may extend both.
     */
    private static void checkWhiteList(Map<String, List<AudioInfo>> map, List<AudioInfo> list) {
        WhiteListUtil instance = WhiteListUtil.getInstance();
        List<AudioAlbum> installNameSet = instance.getInstalledNameSet(new ArrayList<>());
        Iterator<AudioAlbum> audioAlbumIterator = null;
        if (installNameSet != null) {
            audioAlbumIterator = installNameSet.iterator();
        }
        while (audioAlbumIterator != null && audioAlbumIterator.hasNext()) {
            AudioAlbum audioAlbum = audioAlbumIterator.next();
            String name = audioAlbum.getName();
            if (name != null && !instance.isContains(map, audioAlbum.getName())) {
                WhiteListUtil.getInstance().addFileMusic(new File(audioAlbum.getName()), map, list);
            }
        }
    }


    public static Bitmap getArtworkBitmap(Context context, int trackId, int albumId) {
        if (context == null) {
            return null;
        }

        ParcelFileDescriptor fd = null;
        if (0 < trackId) {
            Uri path = Uri.parse(String.format("content://media/external/audio/media/%s/albumart", trackId));
            fd = getArtworkFd(context, path);
        }
        if (null == fd) {
            if (0 < albumId) {
                Uri path = ContentUris.withAppendedId(albumArtUri, albumId);
                fd = getArtworkFd(context, path);
            }
        }
        if (null != fd) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The descriptor is closed only once the bitmap has been decoded from it.
            try (ParcelFileDescriptor pfd = fd) {
                return BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
            } catch (IOException e) {
                L.w(TAG, "getArtworkBitmap() close failed");
            }
        }
        return null;
    }

    /**
     * 从媒体文件的metadata中获取封面信息
     *
     * @param context   Context
     * @param sourcPath 媒体文件的路径
     * @return 封面信息的bitmap 对象
     */
    public static Bitmap getArtworkBitmapFromFile(Context context, String sourcPath) {
        // Reads the picture embedded in the file's own metadata rather than the media store, so it
        // works only for an existing file with embedded art.
        if (TextUtils.isEmpty(sourcPath))
            return null;

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();// 实例化MediaMetadataRetriever对象
        File file = new File(sourcPath);
        if (file.exists()) {
            mmr.setDataSource(context, Uri.fromFile(file));// 设置数据源
            byte[] picture = mmr.getEmbeddedPicture(); // 得到专辑图片的二进制数据
            if (picture != null) {
                return BitmapFactory.decodeByteArray(picture, 0, picture.length);
            }
        }
        return null;
    }

    /**
     * Any exception, such as a missing file or a denied permission, is logged and turned into
     * null, which callers treat as no artwork.
     */
    private static ParcelFileDescriptor getArtworkFd(Context context, Uri path) {
        try {
            return context.getContentResolver().openFileDescriptor(path, "r");
        } catch (Exception e) {
            L.w(TAG, String.format("getArtworkFd() uri:%s failed because %s", path, e.getClass().getSimpleName()));
        }
        return null;
    }

    /**
     * Uses the reverse order of getArtworkBitmap: the album URI first when albumId is positive,
     * then the per-track URI. The guard returns null only when both ids are negative, so with
     * albumId 0 and trackId 5 it goes straight to media/5/albumart.
     */
    public static Bitmap getArtworkFromFile(Context context, int trackId, int albumId) {

        if (0 > albumId && 0 > trackId || null == context) {

            return null;
        }
        FileDescriptor fd = null;
        Uri path = null;
        try {
            if (albumId > 0) {
                path = ContentUris.withAppendedId(albumArtUri, albumId);
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(path, "r");
                if (pfd != null)
                    fd = pfd.getFileDescriptor();

            }
        } catch (FileNotFoundException ex) {
            L.w(TAG, String.format("getArtworkFromFile() uri:%s failed because %s", path, ex.getClass().getSimpleName()));
        }
        // Reached when the album lookup was skipped or failed; this tries the track URI even when
        // trackId is zero or negative.
        if (fd == null) {
            try {
                path = Uri.parse("content://media/external/audio/media/"
                        + trackId + "/albumart");
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(path, "r");
                if (pfd != null)
                    fd = pfd.getFileDescriptor();
            } catch (FileNotFoundException ex) {
                L.e(TAG, String.format("getArtworkFromFile() uri:%s failed because %s", path, ex.getClass().getSimpleName()));
            }
        }
        Bitmap bm = null;
        if (fd != null)
            bm = BitmapFactory.decodeFileDescriptor(fd, null, new BitmapFactory.Options());


        return bm;
    }

    /**
     * Builds a URI without opening it. The album URI is chosen whenever albumId is zero or more,
     * so albumId 0 gives albumart/0; only a negative albumId falls back to the track form, e.g.
     * albumId -1 and trackId 7 give media/7/albumart.
     */
    public static Uri getArtworkUri(Context context, int trackId, int albumId) {

        if (0 > albumId && 0 > trackId || null == context) {
            return null;
        }

        Uri path = null;
        try {
            if (0 > albumId) {
                path = Uri.parse("content://media/external/audio/media/"
                        + trackId + "/albumart");
            } else {
                path = ContentUris.withAppendedId(albumArtUri, albumId);
            }

        } catch (Throwable e) {
        }

        return path;
    }

    /**
     * Returns 0 when the cursor lacks the column, so a missing column gives a default instead of
     * an exception.
     */
    private static int getColumnInt(Cursor cur, String columnName) {
        int columnIndex = cur.getColumnIndex(columnName);
        if (columnIndex != -1) {
            return cur.getInt(columnIndex);
        }
        return 0;
    }

    private static long getColumnLong(Cursor cur, String columnName) {
        int columnIndex = cur.getColumnIndex(columnName);
        if (columnIndex != -1) {
            return cur.getLong(columnIndex);
        }
        return 0;
    }

    /**
     * Gives "" for a missing column, but getString can still return null for a NULL value in an
     * existing column.
     */
    private static String getColumnString(Cursor cur, String columnName) {
        int columnIndex = cur.getColumnIndex(columnName);
        if (columnIndex != -1) {
            return cur.getString(columnIndex);
        }
        return "";
    }

    /**
     * Fills the caller's map, keyed by parent directory, with the tracks found by queryAllMusic.
     * WhiteListUtil must have its context set before checkWhiteList and isMapNeeded run. The list
     * is saved as JSON before the whitelist step and saved again after it. When the scan finds
     * nothing, the stored key is removed from both preference stores.
     */
    public static void getLocalDirectory(Context mContext, Map<String, List<AudioInfo>> audioAlbum) {
        List<AudioInfo> realSongsList = queryAllMusic(mContext);
        WhiteListUtil.getInstance().setContext(mContext);
        if (realSongsList != null && realSongsList.size() > 0) {
            L.d(TAG, "all songs :" + realSongsList.size());
            SpMusicUtil.put(mContext, "SP_LOCAL_INFO_LIST", GsonUtils.toJson(realSongsList));
            for (AudioInfo audioInfo : realSongsList) {
                String playUrl = audioInfo.getPlay_url();
                String songName = null;
                if (playUrl != null) {
                    // The key is the play URL up to but not including its last "/", e.g.
                    // "/sdcard/Music/a.mp3" groups under "/sdcard/Music".
                    songName = playUrl.substring(0, playUrl.lastIndexOf("/"));
                }
                if (audioAlbum.containsKey(songName)) {
                    List<AudioInfo> lists = audioAlbum.get(songName);
                    if (lists != null) {
                        lists.add(audioInfo);
                    }
                } else {
                    List<AudioInfo> lists = new ArrayList<>();
                    lists.add(audioInfo);
                    // A track without a play URL gets no key, so null keys never enter the map.
                    if (songName != null) {
                        audioAlbum.put(songName, lists);
                    }
                }
            }
        } else {
            SpUtil.remove(mContext, "SP_LOCAL_INFO_LIST");
            SpMusicUtil.remove(mContext, "SP_LOCAL_INFO_LIST");
        }
        if (realSongsList == null) {
            realSongsList = new ArrayList<>();
        }

        // This step may add entries to both the map and the list, so the list is serialized again
        // below when it is non-empty.
        checkWhiteList(audioAlbum, realSongsList);
        if (realSongsList.size() > 0) {
            SpMusicUtil.put(mContext, "SP_LOCAL_INFO_LIST", GsonUtils.toJson(realSongsList));
        }
        boolean isSpeedScan = WhiteListUtil.getInstance().isMapNeeded(audioAlbum);
        L.d(TAG, "getLocalDirectory() mapNeeded:" + isSpeedScan);
        if (!isSpeedScan) {
            return;
        }
        long runTime = System.currentTimeMillis();
        L.d(TAG, "getWholeDiskMusic() cost:" + (System.currentTimeMillis() - runTime));
    }

    /**
     * 查询本地所有歌曲
     * <p>
     * 查询本地音频，过滤掉了录音，录制的来电等文件
     *
     * @param context 上下文
     */
    public static List<AudioInfo> queryAllMusic(Context context) {
        // Returns null when context is null or permission is missing; otherwise returns a list,
        // possibly empty, with media-table rows first and then rows found only in the files table.
        if (context == null) {
            return null;
        }

        // Checks the permissions that PermissionCheck returns for request code 16.
        boolean isPermissionGrant = PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(16));
        if (!isPermissionGrant) {
            L.e(TAG, "queryAllMusic isPermissionGrant = false");
            return null;
        }

        Cursor cursor = null;
        //防止添加相同的音频媒体对象
        Set<String> paths = new HashSet<>();
        //过滤小于1M的乐音
        String sizeSelection = "and _size > ? ";
        // The selection requires is_music to differ from the first argument and _size to exceed
        // the second; both queries use the same arguments.
        String selection = "(" + MediaStore.Audio.AudioColumns.IS_MUSIC + " <> ? " + sizeSelection + ")";

        List<AudioInfo> songsList = new ArrayList<>();
        try {
            // Media rows are sorted by TITLE_KEY, so tracks from this pass keep that order in the
            // list.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    selection,
                    new String[]{"null", String.valueOf(low_size)},
                    MediaStore.Audio.Media.TITLE_KEY);
            if (cursor != null) {
                addSong2ListData(context, cursor, songsList, TYPE_MEDIA_URI, paths);
                cursor.close();
                cursor = null;
            }


            // The files-table query has its own try block, so a failure here keeps the songs
            // already collected from the media table.
            try {
                cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                        null,
                        selection,
                        new String[]{"null", String.valueOf(low_size)},
                        MediaStore.Audio.Media.TITLE_KEY);
                if (cursor != null) {
                    addSong2ListData(context, cursor, songsList, TYPE_FILE_URI, paths);
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        } finally {
            // Closes a cursor left open when an exception interrupted either pass; each pass sets
            // the cursor to null after a normal close.
            if (cursor != null) {
                cursor.close();
            }
        }

        return songsList;
    }

    /**
     * 移除空的对象元素
     */
    public static List<AudioInfo> removeNullObject(List<AudioInfo> audioInfos) {
        if (audioInfos == null) return audioInfos;

        Iterator<AudioInfo> infos = audioInfos.iterator();
        while (infos.hasNext()) {
            AudioInfo info = infos.next();
            if (info == null || info.getPlay_url() == null) {
                infos.remove();
                L.e(TAG, "remove null object audioInfos = " + audioInfos);
            }
        }

        return audioInfos;
    }

    /**
     * Loads the cover into the view unless its tag already holds the same key. The bitmap is
     * decoded on the calling thread by getArtworkBitmap before Glide receives it. circleCrop
     * chooses round cropping with a transparent error image, or no cropping with the local-music
     * icon.
     */
    public static void setLocalMusicCover(Context context, ImageView imageView, AudioInfo info, boolean circleCrop) {
        try {
            int albumId = 0;
            int trackId = 0;
            if (info.getAlbumId() != null) {
                albumId = Integer.parseInt(info.getAlbumId());
            }
            if (info.getId() != null) {
                trackId = Integer.parseInt(info.getId());
            }

            // The key combines both ids, e.g. track 12 and album 3 give "12/3"; matching ignores
            // case.
            String coverKey = String.format("%s/%s", trackId, albumId);
            Object cover = imageView.getTag();
            if (cover instanceof String && ((String) cover).equalsIgnoreCase(coverKey)) {
                L.w(TAG, "setLocalMusicCover() return because cover tag same");
                return;
            }

            if (circleCrop) {
                Glide.with(context)
                        .asBitmap()
                        .load(getArtworkBitmap(context, trackId, albumId))
                        .error(R.drawable.transparent)
                        .circleCrop()
                        .into(new ImageViewTarget<Bitmap>(imageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                view.setImageBitmap(resource);
                                // The tag is set only after a successful load, so a failed cover
                                // is tried again on the next call.
                                view.setTag(coverKey);
                            }
                        });
            } else {
                Glide.with(context)
                        .asBitmap()
                        .load(getArtworkBitmap(context, trackId, albumId))
                        .error(R.drawable.theme_ivi_home_ic_localmusic)
                        .into(new ImageViewTarget<Bitmap>(imageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                view.setImageBitmap(resource);
                                view.setTag(coverKey);
                            }
                        });
            }

        } catch (Exception e) {
            // A non-numeric id, a null info or any other exception leaves the view transparent.
            imageView.setImageResource(R.drawable.transparent);
        }
    }
}
