/*
 * A singleton that finds local music on external storage. getNameSet builds, once, a static table
 * from package keys to known download folders that hold music at any depth. getInstalledNameSet
 * then prunes folders that are now missing or empty and turns each remaining one into a local
 * AudioAlbum. getWholeDiskMusic walks the primary storage root plus mount points read from the
 * mount command, groups AudioInfo entries by parent directory and saves the flat list as JSON in
 * preferences. That save needs a context given beforehand through setContext.
 */
package net.fennora.sytaren.music.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

public class WhiteListUtil {
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static WhiteListUtil witeListUtil;
    /**
     * Must be set through setContext before getWholeDiskMusic writes to preferences.
     */
    private Context context;
    /**
     * Never changed in the shown code, so only the strict suffix set (mp3, m4a) applies.
     */
    private boolean isStrict = true;
    /**
     * Static and filled only once; getInstalledNameSet later removes pruned paths and keys from
     * it. isMapNeeded reads it directly, so getNameSet or getInstalledNameSet must have run first.
     */
    private static Hashtable<String, ArrayList<String>> nameTable;
    private FileFilter dirFilter = pathname -> pathname != null && pathname.isDirectory();

    /**
     * Passes directories so addFileMusic can recurse, plus files whose names pass the suffix
     * check.
     */
    private FileFilter fileFilter = pathname -> pathname.isDirectory() || getFilterStrict(isStrict, pathname.getName());

    private static final String TAG = WhiteListUtil.class.getSimpleName();

    private WhiteListUtil() {
    }

    private boolean getFilterStrict(boolean fileter, String fileName) {
        if (fileName == null) return false;
        // Lowercasing first makes "A.MP3" match. The "mp3" test has no dot, so any name ending in
        // those letters passes.
        fileName = fileName.toLowerCase();
        if (fileter) {
            return (fileName.endsWith("mp3") || fileName.endsWith(".m4a"));
        } else {
            return (fileName.endsWith("mp3") || fileName.endsWith(".ogg") || fileName.endsWith(".wma")
                    || fileName.endsWith(".wav") || fileName.endsWith(".aac") || fileName.endsWith(".flac")
                    || fileName.endsWith(".mid") || fileName.endsWith(".vqf") || fileName.endsWith(".m4a")
                    || fileName.endsWith(".eaac+") || fileName.endsWith(".mp3pro"));
        }
    }

    private boolean contains(List<AudioAlbum> albumList , AudioAlbum album) {
        if (albumList == null) {
            return false;
        }
        for (AudioAlbum audioAlbum : albumList) {
            // Two albums match when both name and source are equal; a null album never matches.
            if (audioAlbum.getSource() != null && audioAlbum.getName() != null && album != null && audioAlbum.getName()
                    .equals(album.getName()) && audioAlbum.getSource().equals(album.getSource())) {
                return true;
            }
        }
        return false;
    }

    public static synchronized WhiteListUtil getInstance() {
        if (witeListUtil == null) witeListUtil = new WhiteListUtil();
        return witeListUtil;
    }

    private Hashtable<String, ArrayList<String>> getNameSet() {
        // Each candidate folder is kept only if it exists and isHasMusicCurrentPath finds a music
        // file somewhere below it. Keys with no kept folder are left out, and the table is never
        // rebuilt afterwards.
        if (nameTable == null) {
            nameTable = new Hashtable<>();
            // Primary external storage root with a trailing separator.
            String bootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;          // 获取跟目录
            ArrayList<String> list ;
            /**
             * qq音乐
             */
            list = new ArrayList<>();  // qqmusic
            String qq = bootPath + "qqmusic" + File.separator + "song";
            File file0 = new File(qq);          // 文件是否存在于根目录下
            if(file0.exists()){
                if (isHasMusicCurrentPath(qq)){
                    list.add(qq);
                }
            }
            if (!list.isEmpty()) {
                nameTable.put("com.tencent.qqmusic", list);
            }

            /**
             * 酷狗
             */
            list = new ArrayList<>();
            String kg = bootPath + "kgmusic" + File.separator + "download";
            if(new File(kg).exists()){
                if (isHasMusicCurrentPath(kg)){
                    list.add(kg);
                }
            }
            if (!list.isEmpty()) {
                nameTable.put("com.kugou.android", list);
            }
            /**
             * 网易云
             */
            list = new ArrayList<>();
            // Fixed absolute paths on a secondary card, not derived from Environment.
            String wangyi = "/storage/sdcard1/Android/data/com.netease.cloudmusic/files/Documents";
            if(new File(wangyi).exists()){
                if (isHasMusicCurrentPath(wangyi)){
                    list.add(wangyi);
                }
            }
            String wangyi2 = "/storage/sdcard1/netease/cloudmusic" + File.separator + "Music";
            if(new File(wangyi2).exists()){
                if (isHasMusicCurrentPath(wangyi2)){
                    list.add(wangyi2);
                }
            }
            File environmentDirectory = Environment.getExternalStorageDirectory();
            String wangyi1 = environmentDirectory.getAbsolutePath() + File.separator + "netease/cloudmusic" + File.separator + "Music";

            if(new File(wangyi1).exists()){
                if (isHasMusicCurrentPath(wangyi1)){
                    list.add(wangyi1);
                }
            }
            // This entry is stored only when the primary-storage folder wangyi1 holds music, even
            // if the two secondary-card folders were found.
            if (!list.isEmpty()) {
                if (isHasMusicCurrentPath(wangyi1)) {
                    nameTable.put("com.netease.cloudmusic", list);
                }
            }
        }
        return nameTable;
    }

    public boolean isMapNeeded(Map<String, List<AudioInfo>> infoList) {
        // True when some table path is not a substring of any map key. The break only leaves the
        // inner loop, and a null map gives false.
        if (infoList == null) return false;
        boolean isNeed = false;
        Enumeration<ArrayList<String>> elum = nameTable.elements();
        while (elum.hasMoreElements()) {
            ArrayList<String> filepath = elum.nextElement();
            for (String path : filepath) {
                if (!isContains(infoList, path)) {
                    isNeed = true;
                    break;
                }
            }
        }
        return isNeed;
    }

    public boolean isContains(Map<String, List<AudioInfo>> infoList, String path) {
        boolean isCn = false;
        Set<String> keySet = infoList.keySet();
        for (String s : keySet) {
            // A substring match: key "/a/b/c" contains path "/a/b", so that path counts as
            // present.
            if (s.contains(path)) {
                isCn = true;
                break;
            }
        }
        return isCn;
    }

    public List<AudioAlbum> getInstalledNameSet(List<AudioAlbum> list) {
        getNameSet();
        Set<String> strings = nameTable.keySet();
        Iterator<String> iterator = strings.iterator();
        ArrayList<String> remove = new ArrayList<>();
        // A null list is replaced by a new one; otherwise albums are appended to, and returned in,
        // the caller's list.
        if(list == null) list = new ArrayList<>();
        while (iterator.hasNext()) {
            String next = iterator.next();
            List<String> filePathList = nameTable.get(next);
            // Walking backwards keeps unvisited indexes valid after a removal.
            for (int i = filePathList.size() - 1; i >= 0; i--) {
                File file = new File(filePathList.get(i));
                if (file.isFile()) {
                    L.p(TAG, next + "file path is File");
                    filePathList.remove(filePathList.get(i));
                } else if (!file.exists()) {
                    L.p(TAG, next + "file path not exists!");
                    filePathList.remove(filePathList.get(i));
                } else if(file.isDirectory() && (file.listFiles() == null || file.listFiles().length == 0)){
                    L.p(TAG, next + "file path not exists!");
                    filePathList.remove(filePathList.get(i));
                }else {
                    // The album name is the folder path itself; an entry already in the list with
                    // the same name and source is not added again.
                    AudioAlbum audioAlbum = new AudioAlbum();
                    audioAlbum.setName(filePathList.get(i));
                    audioAlbum.setSource("local");
                    if(!contains(list,audioAlbum))
                    list.add(audioAlbum);
                }
            }
            if (filePathList.isEmpty()) {
                remove.add(next);
            }
        }
        // Keys are removed after the loop, because removing them from the Hashtable during key-set
        // iteration would break the iterator.
        for (int i = 0; i < remove.size(); i++) {
            nameTable.remove(remove.get(i));
        }
        return list;
    }

    public void getWholeDiskMusic(Map<String, List<AudioInfo>> listHashtable) {
        // Every accepted file from all roots ends up in one flat list, which is saved as JSON
        // under "SP_LOCAL_INFO_LIST".
        List<String> filePathList = wholeDiskFind();
        List<AudioInfo> list = new ArrayList<>();
        for (int i = 0; i < filePathList.size(); i++) {
            File file = new File(filePathList.get(i));
            if (file.exists()) {
                addFileMusic(file, listHashtable,list);
            }
        }
        SpMusicUtil.put(context, "SP_LOCAL_INFO_LIST", GsonUtils.toJson(list));
    }

    private boolean contains( List<AudioInfo> musicInfoList ,AudioInfo info) {
        if (musicInfoList == null) {
            return false;
        }
        for (AudioInfo audioInfo : musicInfoList) {
            // Entries are equal when play URL and type are both non-null and equal.
            if (audioInfo != null && info != null && audioInfo.getPlay_url() != null && audioInfo.getType() != null && audioInfo.getPlay_url().equals(info.getPlay_url())
                    && audioInfo.getType().equals(info.getType())) {
                return true;
            }
        }
        return false;
    }

    public void addFileMusic(File file, Map<String, List<AudioInfo>> listHashtable ,List<AudioInfo> list) {
        // A null map is replaced here by a local one the caller does not see; only list then
        // collects results.
        if(listHashtable == null)listHashtable = new HashMap<>();
        List<AudioInfo> list1;
        AudioInfo musicInfo;
        if (file == null) {
            return;
        } else if (!file.exists()) return;

        if (file.isDirectory()) {
            File[] files = file.listFiles(fileFilter);
            if (files == null) return;
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName().toLowerCase();
                if (files[i].isFile()) {
                    if (getFilterStrict(isStrict, name)) {
                        // Files under 1 MiB (1048576 bytes) are skipped.
                        if (files[i].length() < 1024 * 1024) {
                            continue;
                        }
                        String filepath = files[i].getAbsolutePath();
                        // The parent directory path is the grouping key in listHashtable.
                        int index = filepath.lastIndexOf(File.separator);
                        String ppath = filepath.substring(0, index);
                        list1 = listHashtable.get(ppath);
                        if (list1 == null) {
                            list1 = new ArrayList<>();
                        }
                        musicInfo = new AudioInfo();
                        musicInfo.setPlay_url(filepath);
                        // Size in whole MiB, truncated: 3.9 MiB gives "3M".
                        long size = files[i].length() / (1024 * 1024);
                        musicInfo.setFile_size(size + "M");
                        musicInfo.setType("local");
                        musicInfo.setId("-1");
                        musicInfo.setAlbumId("-1");

                        // name was lowercased, so the default title is the lowercased base name,
                        // e.g. "Song.MP3" gives "song".
                        musicInfo.setTitle(name.substring(0, name.lastIndexOf(".")));
                        musicInfo.setDescription(name);
                        musicInfo = getAudioInfo(musicInfo);
                        if(!contains(list1,musicInfo)) {
                            list1.add(musicInfo);
                        }
                        // The flat list gets the entry even when its group already holds an equal
                        // one.
                        list.add(musicInfo);
                        listHashtable.put(ppath, list1);
                    }
                } else {
                    addFileMusic(files[i], listHashtable,list);
                }
            }
        } else {
            // Given a file, this scans its whole parent directory, siblings included.
            addFileMusic(file.getParentFile(), listHashtable,list);
        }

    }

    public List<String> wholeDiskFind() {
        List<String> deviceList = new ArrayList<>();
        // The primary root always comes first. Mount points from getSDCardPathEx are added only
        // when primary storage is mounted, skipping nulls and duplicates.
        if (Environment.getExternalStorageDirectory().getAbsolutePath() != null) {
            deviceList.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            List<String> list = getSDCardPathEx();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null && !deviceList.contains(list.get(i))) {
                    deviceList.add(list.get(i));
                }
            }
        }
        return deviceList;
    }

    public AudioInfo getAudioInfo(AudioInfo musicInfo) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(musicInfo.getPlay_url()); //设置音频数据源
            String music_name = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);//得到音频标题。
            // The embedded title, when present, replaces the file-name title.
            if (music_name != null) {
                musicInfo.setTitle(music_name);
            }
            String localalbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if (localalbum != null) {
                musicInfo.setLocalalbum(localalbum);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist != null) {
                musicInfo.setArtist(artist);
            }
        } catch (Exception e) {
            // Failures keep the file-name title and leave album and artist unset.
            L.p(TAG, "file not music" + musicInfo.getPlay_url());
        }
        return musicInfo;
    }

    public List<String> getSDCardPathEx() {
        List<String> result = new ArrayList<>();
        try {
            // Runs the mount command and reads its output line by line. Lines mentioning "secure"
            // or "asec" are skipped. For lines mentioning "fat" or "fuse", the second
            // space-separated column is taken, e.g. "dev /mnt/x vfat" gives "/mnt/x". Any error is
            // logged and whatever was collected so far is returned.
            Process proc = Runtime.getRuntime().exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader buffer = new BufferedReader(isr);
            String line;
            while ((line = buffer.readLine()) != null) {
                if (line.contains("secure")) continue;
                if (line.contains("asec")) continue;
                if (line.contains("fat")) {
                    String[] columns = line.split(" ");
                    if (columns.length > 1) result.add(columns[1]);
                } else if (line.contains("fuse")) {
                    String[] columns = line.split(" ");
                    if (columns.length > 1) result.add(columns[1]);
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return result;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private boolean isHasMusicCurrentPath(String path) {
        // A depth-first search that returns true at the first file passing the suffix check;
        // empty, missing or non-directory paths give false.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            return false;
        }
        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            for (File listFile : files) {
                if (listFile.exists()) {
                    if (listFile.isFile()) {
                        // The check runs on the full path, which ends with the same suffix as the
                        // name.
                        boolean flag = getFilterStrict(isStrict, listFile.getAbsolutePath());
                        if (flag) {
                            return true;
                        }
                    } else if (listFile.isDirectory()) {
                        // Returns true as soon as any subdirectory holds music; otherwise later
                        // siblings are still checked.
                        if (isHasMusicCurrentPath(listFile.getAbsolutePath())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

}
