/*
 * Helpers for voice music commands: they keep a keyword search history in shared preferences,
 * match spoken song and singer names against local music by pinyin, and search QQ Music with a
 * blocking wait. The history is one preference string, newest first, with entries joined by a
 * five-underscore separator. addSearchHistoryKeyword reads the history back through
 * getSearchHistoryKeyword before rewriting it. queryLocal builds a type 11 model and returns null
 * when nothing matches. querySingerFromQQ builds a type 55 model and returns null only when QQ
 * Music is not connected.
 */
package net.fennora.sytaren.music.speech;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.ChinesePinYinUtils.PinyinMatchUnit;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.model.SearchKeyword;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class SpeechMusicUtils {

    private static final String TAG = "SpeechMusicUtils";

    private static String[] collectionResults = new String[]{"节目", "歌曲", "歌", "音乐", "东西", "专辑", "曲目"};

    /**
     * Moves or inserts the trimmed keyword at the front of the history and keeps at most 20
     * entries. Example: with "b_____a" stored, adding "a" finds it at index 1, rebuilds the string
     * without it as "b" and saves "a_____b". Adding "b" instead returns early, since it is already
     * first.
     */
    public static void addSearchHistoryKeyword(Context context, String keyWord) {
        if (TextUtils.isEmpty(keyWord)) {
            return;
        }
        String newKeyWord = keyWord.trim();
        String searchKeyword = SpUtil.getString(context, "music_search_key", "");
        List<SearchKeyword> queryResult = getSearchHistoryKeyword(context);
        for (int i = 0; i < queryResult.size(); i++) {
            SearchKeyword keyword = queryResult.get(i);
            if (newKeyWord.equals(keyword.getKeyword())) {
                if (i != 0) {
                    queryResult.remove(i);
                    StringBuilder rebuilt = new StringBuilder();
                    for (int j = 0; j < queryResult.size(); j++) {
                        if (j > 0) {
                            rebuilt.append("_____");
                        }
                        rebuilt.append(queryResult.get(j).getKeyword());
                    }
                    searchKeyword = rebuilt.toString();
                } else {
                    return;
                }
                break;
            }
        }
        // There are 20 entries here only when the keyword was new, because a found one leaves 19.
        // The oldest entry, after the last separator, is cut before the new one is prepended,
        // keeping the count at 20.
        if (!TextUtils.isEmpty(searchKeyword) && queryResult.size() == 20) {
            int index = searchKeyword.lastIndexOf("_____");
            searchKeyword = searchKeyword.substring(0, index);
        }
        searchKeyword = TextUtils.isEmpty(searchKeyword) ? newKeyWord : newKeyWord + "_____" + searchKeyword;
        SpUtil.put(context, "music_search_key", searchKeyword);
    }

    private static int getCachePosition(Context context, AudioAlbum audioAlbum, List<AudioInfo> list) {
        int position = 0;
        try {
            String string = SpUtil.getString(context, audioAlbum.getId(), "");
            AudioInfo audioInfo = GsonUtils.fromJson(string, AudioInfo.class);
            if (audioInfo == null) {
                return position;
            }
            for (int i = 0; i < list.size(); i++) {
                AudioInfo info = list.get(i);
                if (info.getId() != null && info.getId().equalsIgnoreCase(audioInfo.getId())) {
                    position = i;
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
            return 0;
        }
        return position;
    }

    /**
     * Splits the stored string back into entries in stored order, newest first. An empty
     * preference gives an empty list, and entries are not trimmed.
     */
    private static List<SearchKeyword> getSearchHistoryKeyword(Context context) {
        List<SearchKeyword> queryResult = new ArrayList<>();
        String string = SpUtil.getString(context, "music_search_key", "");
        if (TextUtils.isEmpty(string))
            return queryResult;
        String[] keywords = string.split("_____");
        for (String key : keywords) {
            queryResult.add(new SearchKeyword(key));
        }
        return queryResult;
    }

    /**
     * True only when the local controller returns a non-empty play_all list.
     */
    public static boolean isHaveLocalMusic() {
        List<AudioInfo> audioInfoList = LocalMusicController.get().getAudioInfoList("play_all");
        return audioInfoList != null && audioInfoList.size() > 0;
    }

    // 本地歌曲查询逻辑
    public static MusicSpeechModel queryLocal(String text, String name, String singer, boolean isInit, List<MusicSpeechItem> musicSpeechItems) {
        // text must be non-null. musicSpeechItems is read only when isInit is true, so it may be
        // null otherwise.
        MusicSpeechModel model = null;
        L.d(TAG,String.format("rawText = %s, name = %s, singer = %s, inited = %b", text, name, singer, isInit));
        if (text.contains("在线音乐") || text.contains("QQ音乐")) {
            return model;
        }
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(singer)) {
            return model;
        }
        long startTime = System.currentTimeMillis();
        // 处理本地音乐
        if ("本地音乐".equalsIgnoreCase(name)) {
            // The spoken name "本地音乐" plays the whole local list from a random position. If the
            // local list is empty, the name falls through to ordinary title matching.
            List<AudioInfo> list = LocalMusicController.get().getAudioInfoList("play_all");
            if (list != null && list.size() > 0) {
                AudioAlbum audioAlbum = new AudioAlbum();
                audioAlbum.setName("play_all");
                audioAlbum.setSource("local");
                model = new MusicSpeechModel();
                model.setAudioAlbum(audioAlbum);
                model.setAudioInfoList(list);
                Random random = new Random();
                model.setPlayingPosition(random.nextInt(list.size()));
                model.setMusicaction(MusicSpeechModel.MUSICACTION.QUERY);
                model.setType(11);
                L.e(TAG, "-----queryLocal1----" + (System.currentTimeMillis() - startTime));
                return model;
            }
        }
        // 针对SR返回结果，模糊匹配处理
        ArrayList<AudioInfo> audioInfos = new ArrayList<>();
        // Each non-empty spoken field becomes a pinyin unit; a null unit means that field takes no
        // part in filtering.
        PinyinMatchUnit nameUnit = null;
        if (!TextUtils.isEmpty(name)) {
            nameUnit = new PinyinMatchUnit(name, true);
        }

        PinyinMatchUnit singerUnit = null;
        if (!TextUtils.isEmpty(singer)) {
            singerUnit = new PinyinMatchUnit(singer, true);
        }

        // When not initialised, or when the prepared items are empty, every local title and artist
        // is turned into a pinyin unit on this call. Otherwise the prebuilt units in
        // musicSpeechItems are reused.
        if (!isInit || musicSpeechItems.size() <= 0) {
            List<AudioInfo> list = LocalMusicController.get().getAudioInfoList("play_all");
            if (list != null && list.size() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    AudioInfo info = list.get(i);
                    PinyinMatchUnit target =  new PinyinMatchUnit(info.getTitle());
                    double namesimilarity = 0;
                    if (nameUnit != null) {
                        namesimilarity = target.containPinyin(nameUnit);
                    }
                    double singersimilarity = 0;
                    if (singerUnit != null && !TextUtils.isEmpty(info.getArtist())) {
                        PinyinMatchUnit infotarget =  new PinyinMatchUnit(info.getArtist());
                        singersimilarity = infotarget.containPinyin(singerUnit);
                    }

                    // A song passes at a score of 0.8 or more. Both scores must pass when name and
                    // singer were given; otherwise only the one that was given counts.
                    if (nameUnit != null && singerUnit != null) {
                        if (namesimilarity >= 0.8 && singersimilarity >= 0.8) {
                            audioInfos.add(info);
                        }
                    } else if (nameUnit != null) {
                        if (namesimilarity >= 0.8)
                            audioInfos.add(info);
                    } else if (singerUnit != null) {
                        if (singersimilarity >= 0.8) {
                            audioInfos.add(info);
                        }
                    }
                }
                // With no singer given and at least one match, the remaining songs are appended
                // after the matches, so playback starts at the first match and continues through
                // the rest. Example: list [A, B, C] with only B matching gives [B, A, C].
                if (TextUtils.isEmpty(singer)) {
                    if (audioInfos.size() > 0) {
                        for (AudioInfo info : list) {
                            if (!audioInfos.contains(info)) {
                                audioInfos.add(info);
                            }
                        }
                    }
                }
            }
        } else if (musicSpeechItems.size() > 0) {
            for(MusicSpeechItem item : musicSpeechItems) {
                PinyinMatchUnit targetName = item.getNameUnit();
                PinyinMatchUnit targetSinger = item.getSingerUnit();

                double namesimilarity = 0;
                if (nameUnit != null && targetName != null) {
                    namesimilarity = targetName.containPinyin(nameUnit);
                }
                double singersimilarity = 0;
                if (singerUnit != null && targetSinger != null) {
                    singersimilarity = targetSinger.containPinyin(singerUnit);
                }
                if (nameUnit != null && singerUnit != null) {
                    if (namesimilarity >= 0.8 && singersimilarity >= 0.8) {
                        audioInfos.add(item.getInfo());
                    }
                } else if (nameUnit != null) {
                    if (namesimilarity >= 0.8)
                        audioInfos.add(item.getInfo());
                } else if (singerUnit != null) {
                    if (singersimilarity >= 0.8) {
                        audioInfos.add(item.getInfo());
                    }
                }
            }
            // Same reordering as for the full local list, drawn from the prepared items.
            if (TextUtils.isEmpty(singer)) {
                if (audioInfos.size() > 0) {
                    for (MusicSpeechItem item : musicSpeechItems) {
                        if (!audioInfos.contains(item.getInfo())) {
                            audioInfos.add(item.getInfo());
                        }
                    }
                }
            }
        }

        // Matches are played from position 0, unlike the random start used when the whole library
        // is requested.
        if (audioInfos.size() > 0) {
            AudioAlbum audioAlbum = new AudioAlbum();
            audioAlbum.setName("play_all");
            audioAlbum.setSource("local");
            model = new MusicSpeechModel();
            model.setAudioAlbum(audioAlbum);
            model.setAudioInfoList(audioInfos);
            model.setPlayingPosition(0);
            model.setMusicaction(MusicSpeechModel.MUSICACTION.QUERY);
            model.setType(11);
            L.e(TAG, "-----queryLocal2----" + (System.currentTimeMillis() - startTime));
            return model;
        }
        L.e(TAG, "-----queryLocal3----" + (System.currentTimeMillis() - startTime));
        return null;
    }

    public static MusicSpeechModel queryOnline(String intent, Context context, String text) {
        if (TextUtils.isEmpty(text))
            return null;

        if (!QQMusicApi.getInstance(MainApplication.getInstance()).isConnected()) {
            return null;
        }

        final MusicSpeechModel[] model = new MusicSpeechModel[1];
        text = text.replaceAll("(QQ|在线)音乐里?的?", "");
        CountDownLatch countDownLatch = new CountDownLatch(1);
        return model[0];
    }

    /**
     * Builds the keyword as singer, then "的", then name; with only a name given, the keyword is
     * just the name with no "的". It falls back to target when both are empty, and to "" when
     * target is null or empty. It then blocks the caller for up to timeout ms and returns the
     * model after a reply, an interrupt or the timeout, whichever comes first.
     */
    public static MusicSpeechModel querySingerFromQQ(String target, Context context, String name, String singer, long timeout) {
        QQMusicController mMusicController = QQMusicController.getInstance(context);
        if (mMusicController.isConnected()) {
            final MusicSpeechModel model = new MusicSpeechModel();
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(singer)) {
                builder.append(singer);
            }
            if (!TextUtils.isEmpty(name)) {
                if (builder.length() > 0) {
                    builder.append("的");
                }
                builder.append(name);
            }
            String keyWord = builder.toString().trim();
            //如果有歌手、有歌名二次查询，e.g. 周杰伦的安静
            if (!TextUtils.isEmpty(keyWord)) {
                target = keyWord;
            }
            if (TextUtils.isEmpty(target)) {
                target = "";
            }
            model.setKeyWord(target);
            mMusicController.searchSongByKeyword(target, new QQMusicApi.DataReceiveListener() {
                @Override
                public void onError(boolean isRetry, int errorCode) {
                    // Only error code -1 is recorded, as a search timeout. The latch is not
                    // counted down here, so the caller keeps waiting until its timeout.
                    if (errorCode == -1) {
                        model.setMusicaction(MusicSpeechModel.MUSICACTION.QUERY);
                        model.setSearchTimeout();
                    }
                }

                @Override
                public void onReceive(boolean isRetry, String songString) {
                    // Each array element is parsed as a Data.Song. An empty array leaves the
                    // action at DEFAULT, any song sets QUERY, and countDown then releases the
                    // waiting caller.
                    JsonArray jsonArray = GsonUtils.parseStringAsJsonArray(songString);
                    List<Data.Song> songList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        songList.add(GsonUtils.fromJson(jsonArray.get(i), Data.Song.class));
                    }
                    model.setSongList(songList);
                    model.setType(55);//设置为语音查询type
                    if (songList.isEmpty()) {
                        model.setMusicaction(MusicSpeechModel.MUSICACTION.DEFAULT);
                    } else {
                        model.setMusicaction(MusicSpeechModel.MUSICACTION.QUERY);
                    }
                    countDownLatch.countDown();
                }
            });
            try {
                // The result of await is ignored, so a timed-out call returns the model with
                // whatever fields the callbacks have set so far; an interrupt is swallowed the
                // same way.
                countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignore) {
            }
            return model;
        }
        return null;
    }

    public static MusicSpeechModel querySingerFromQQ(String target, Context context, String  name, String singer) {
        // Uses a default wait of 5000 ms.
        return querySingerFromQQ(target, context, name, singer, 5000);
    }
}
