/*
 * Turns voice-command results into playback: category keywords, content item labels, radio item
 * labels and keyword searches each query MusicSource through RxJava Single observers. On success
 * they load the tracks into the current MusicPlaying and post a list-changed value on EventBus.
 * Album-based paths meet in getTracks and radio paths meet in playRadio. Static state is shared
 * across all calls: isRandom picks a random or first start index, random supplies indexes, and
 * preTime marks when requestCategorys began for the timing logs. Many empty results speak a fixed
 * prompt, while most failures are only logged.
 */
package net.fennora.sytaren.music.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.ui.normal.radio.RadioFragment;
import net.fennora.sytaren.music.xmly.model.AlbumCategoryItem;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles speech-recognized keywords by finding and playing matching audio content.
 */
public class KeywordTrack {
    private static final String TAG = "KeywordTrack";
    /**
     * When true, playback starts at a random index of the loaded list, otherwise at index 0. It is
     * public and mutable, and playRadio sets it back to true after each radio start, so a false
     * value only holds until the next radio playback runs.
     */
    public static boolean isRandom = true;
    /**
     * One shared generator for index picks; asrRequestXmlyRecommon and getFreeRandomAudioAlbum
     * create their own Random instead of using this one.
     */
    private static final Random random = new Random();
    /**
     * Uptime in milliseconds recorded at the start of requestCategorys. Both "request time" logs
     * subtract it, and asrSearchKeyword never resets it, so its log measures from the last
     * requestCategorys call.
     */
    private static long preTime;

    /**
     * Speaks the fixed no-result prompt through the voice bridge's tts call, passing 1 as the
     * first argument; used on empty-result branches and on some failure branches.
     */
    private static void showNoResultTts() {
        VoiceBridge.getImpl().tts(1, "没有找到可以播放的内容");
    }

    /**
     * Closes the loading indicator that asrSearchKeyword opened, using the same split-screen check
     * so the mirror loader and the normal dialog are always shown and dismissed in pairs.
     */
    private static void dimissDialog() {
        if (MediaProjectService.getInstance().isSplitScreenMode()) {
            MirrorLoadingUtils.dismiss();
        } else {
            SytarenDialogUtil.dismiss();
        }
    }

    /**
     * Requests the first 20 tracks of the album in "asc" order and, on success, replaces current
     * playback with them. A null album returns with no prompt. No Disposable is kept, so the
     * request cannot be cancelled from here.
     */
    private static void getTracks(AudioAlbum audioAlbum) {
        if (audioAlbum == null) {
            return;
        }
        MusicSource.get().getTracks(audioAlbum.getId(), 0, 20, "asc")
                .subscribe(new SingleObserver<List<AudioInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(List<AudioInfo> list) {
                        // A null or empty list speaks the prompt, but a null MusicPlaying drops a
                        // non-empty result with no prompt at all.
                        if (list != null && list.size() > 0) {
                            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                            if (musicPlaying != null) {
                                // The album source, the player's music type, the album and the
                                // list are all set before play, so play runs against the new list.
                                audioAlbum.setSource("xmly");
                                musicPlaying.checkAndSetMusicType("xmly");
                                musicPlaying.setAudioAlbum(audioAlbum);
                                // The list is installed at position 0 even when play starts
                                // elsewhere; with 20 tracks and isRandom true, play gets an index
                                // from 0 to 19.
                                musicPlaying.setAudioInfoList(list, 0);
                                musicPlaying.play(isRandom ? random.nextInt(list.size()) : 0, "ASR");

                                // Posted only after play, so listeners that refresh on this value
                                // see the new album and list.
                                EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
                            }
                        } else {
                            showNoResultTts();
                        }
                        // Logged for both outcomes, measuring from the preTime stored by the last
                        // requestCategorys call.
                        L.e(TAG, "request time: " + (SystemClock.uptimeMillis() - preTime));
                    }

                    @Override
                    public void onError(Throwable e) {
                        L.e(TAG, "getTracks failed " + e.getMessage());
                    }
                });
    }

    /**
     * Resolves a keyword to an album category and plays a random album from it. If the cached
     * category JSON under SP_ALBUM_CATEGORYS parses to a non-empty list, the first category whose
     * name contains the keyword is used. If no category matches, the id stays -1 and nothing
     * plays, with no prompt. If the cache parses to null or empty, categories are fetched online
     * and cached, and the first one is used.
     */
    public static void requestCategorys(Context context, String keyword) {
        preTime = SystemClock.uptimeMillis();
        String categoryList = SpMusicUtil.getString(context, "SP_ALBUM_CATEGORYS", "");
        List<AlbumCategoryItem> list = GsonUtils.parseArray(categoryList, AlbumCategoryItem.class);
        if (list != null && list.size() > 0) {
            int categroyId = getCategroyIdbyKeyword(list, keyword);
            // Only positive ids proceed, so the -1 sentinel from getCategroyIdbyKeyword stops
            // here, as would any category whose id is 0 or below.
            if (categroyId > 0) {
                requestSubCategoryAlbum(categroyId);
            }
            L.e(TAG, "from sp category id: " + categroyId);
        } else {
            MusicSource.get().getAlbumCategorys().subscribe(new SingleObserver<List<AlbumCategoryItem>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(List<AlbumCategoryItem> albumCategoryItems) {
                    if (albumCategoryItems != null && albumCategoryItems.size() > 0) {
                        // Writing the cache first means the next call takes the cached,
                        // keyword-matching branch instead of this one.
                        SpMusicUtil.put(context, "SP_ALBUM_CATEGORYS", GsonUtils.toJson(albumCategoryItems));
                        // On this online path the keyword is not consulted; the first category in
                        // the response is always chosen.
                        int categroyID = albumCategoryItems.get(0).getId();
                        L.e(TAG, "online category id: " + categroyID);
                        requestSubCategoryAlbum(categroyID);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    L.e(TAG, "getAlbumCategorys failed " + e.getMessage());
                }
            });
        }
    }

    /**
     * Fetches the albums of one category and hands one random album to getTracks. An empty or null
     * album list does nothing and speaks no prompt.
     */
    private static void requestSubCategoryAlbum(int categroyID) {
        MusicSource.get().getAlbumCategoryAlbums(categroyID).subscribe(new SingleObserver<List<AudioAlbum>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioAlbum> audioAlbums) {
                if (audioAlbums != null && audioAlbums.size() > 0) {
                    // With 5 albums, nextInt(5) yields 0 to 4, so any album can be chosen with
                    // equal chance.
                    getTracks(audioAlbums.get(random.nextInt(audioAlbums.size())));
                }
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "getAlbumCategoryAlbums failed " + e.getMessage());
            }
        });
    }


    /**
     * Linear scan in list order where the first name containing the keyword wins, and -1 is
     * returned when none does. The keyword must be non-null, because String.contains throws on a
     * null argument. For names ["daily news", "news talk"] and keyword "news", the first item's id
     * is returned.
     */
    private static int getCategroyIdbyKeyword(List<AlbumCategoryItem> list, String keyword) {
        int categroyId = -1;
        for (AlbumCategoryItem categoryItem : list) {
            if (categoryItem.getCategory_name().contains(keyword)) {
                categroyId = categoryItem.getId();
                return categroyId;
            }
        }
        return categroyId;
    }

    /**
     * If the voice presenter is alive, the runnable is queued to run when the presenter is
     * destroyed; otherwise it runs at once on the calling thread. playRadio uses this so radio
     * starts only after the voice session ends.
     */
    protected static void runOnVoiceDestroy(Runnable runnable) {
        if (VoicePresenter.getPresenter().isAlive()) {
            VoicePresenter.getPresenter().addOnDestroy(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Loads recommendations for page 0 and plays one random album through getTracks; an empty or
     * null response speaks the prompt.
     */
    private static void asrRequestXmlyRecommon() {
        MusicSource.get().getRecommendations(0).subscribe(new SingleObserver<List<AudioAlbum>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(List<AudioAlbum> audioAlbums) {
                if (audioAlbums != null && audioAlbums.size() > 0) {
                    // This path uses a fresh Random rather than the shared field, so its picks are
                    // independent of the shared sequence.
                    getTracks(audioAlbums.get(new Random().nextInt(audioAlbums.size())));
                }else {
                    showNoResultTts();
                }
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "asrRequestXmlyRecommon failed " + e.getMessage());
            }
        });
    }

    /**
     * Picks a random track from play history and replays its whole album through getTracks. A null
     * entry does nothing, and a null album makes getTracks return without a prompt.
     */
    private static void asrRequestXmlyHistory() {
        MusicSource.get().getHistory().subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioInfo> audioInfoList) {
                if (audioInfoList != null && audioInfoList.size() > 0) {
                    AudioInfo audioInfo = audioInfoList.get(random.nextInt(audioInfoList.size()));
                    if (audioInfo != null) {
                        getTracks(audioInfo.getAlbum());
                    }
                }else {
                    showNoResultTts();
                }
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "asrRequestXmlyHistory onError: " + e.getMessage());
            }
        });
    }

    /**
     * Loads subscribed albums, passing 0L as the argument, and plays one random album through
     * getTracks; an empty or null response speaks the prompt.
     */
    private static void asrRequestXmlySubscribe() {
        MusicSource.get().getSubscribe(0L).subscribe(new SingleObserver<List<AudioAlbum>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioAlbum> audioAlbums) {
                if (audioAlbums != null && audioAlbums.size() > 0) {
                    getTracks(audioAlbums.get(random.nextInt(audioAlbums.size())));
                } else {
                    showNoResultTts();
                }
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "asrRequestXmlySubscribe onError: " + e.getMessage());
            }
        });
    }

    /**
     * Favourites arrive as a Bundle whose parcelable list is stored under "list". The tracks are
     * played directly rather than through getTracks, so they are wrapped in a locally built album
     * that is flagged as a collection.
     */
    private static void asrRequestFavi() {
        MusicSource.get().getFavourite(0).subscribe(new SingleObserver<Bundle>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Bundle bundle) {
                List<AudioInfo> audioInfoList = bundle.getParcelableArrayList("list");
                if (audioInfoList != null && audioInfoList.size() > 0) {
                    AudioAlbum audioAlbum = new AudioAlbum();
                    audioAlbum.setId("1000000001");
                    audioAlbum.setName("wodeshoucang");
                    audioAlbum.setIs_collection(true);
                    // The track count is set to Integer.MAX_VALUE rather than to the list size,
                    // unlike the daily path, which uses the list size.
                    audioAlbum.setInclude_track_count(Integer.MAX_VALUE);
                    audioAlbum.setSource("xmly");

                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    if (musicPlaying != null) {
                        musicPlaying.checkAndSetMusicType("xmly");
                        musicPlaying.setAudioAlbum(audioAlbum);
                        musicPlaying.setAudioInfoList(audioInfoList, 0);
                        // For 8 favourites with isRandom true, playback starts at an index from 0
                        // to 7, and the list is still installed at position 0.
                        musicPlaying.play(isRandom ? random.nextInt(audioInfoList.size()) : 0, "ASR");
                        EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
                    }
                } else {
                    showNoResultTts();
                }
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "asrRequestFavi onError: " + e.getMessage());
            }
        });
    }

    /**
     * Loads bought albums and plays one random album through getTracks; an empty or null response
     * speaks the prompt.
     */
    private static void asrRequestXmlyPurchased() {
        MusicSource.get().getBought().subscribe(new SingleObserver<List<AudioAlbum>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioAlbum> audioAlbums) {
                if (audioAlbums != null && audioAlbums.size() > 0) {
                    getTracks(audioAlbums.get(random.nextInt(audioAlbums.size())));
                }else {
                    showNoResultTts();
                }
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "asrRequestXmlyPurchased onError: " + e.getMessage());
            }
        });
    }

    /**
     * Plays the daily-listen tracks directly under a locally built album that is flagged as daily
     * listen, with the track count equal to the list size.
     */
    private static void asrRequestXmlyDaily() {
        MusicSource.get().getDailyListen().subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioInfo> audioInfoList) {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                // Unlike the other direct-play paths, a null MusicPlaying also falls to the prompt
                // branch here, because it is checked in the same condition as the list.
                if (musicPlaying != null && audioInfoList != null && audioInfoList.size() > 0) {

                    AudioAlbum audioAlbum = new AudioAlbum();
                    audioAlbum.setId("1000000002");
                    audioAlbum.setName("dailyListen");
                    audioAlbum.setSource("xmly");

                    musicPlaying.checkAndSetMusicType("xmly");
                    audioAlbum.setIs_collection(false);
                    audioAlbum.setIs_daily_listen(true);
                    audioAlbum.setInclude_track_count(audioInfoList.size());
                    musicPlaying.setAudioAlbum(audioAlbum);
                    musicPlaying.setAudioInfoList(audioInfoList, 0);
                    // This path passes "BTN_CLICK" as the second play argument, where every other
                    // path in this class passes "ASR".
                    musicPlaying.play(isRandom ? random.nextInt(audioInfoList.size()) : 0, "BTN_CLICK");
                    EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
                } else {
                    showNoResultTts();
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }



    /**
     * Dispatches a recognized item label by exact string equality to one of six request methods. A
     * label that matches none, or null, does nothing, because each comparison calls equals on the
     * literal.
     */
    public static void asrXmlyItem(String item) {
        L.d(TAG, "asrXmlyItem item: " + item);
        if ("精选频道".equals(item)) {
            asrRequestXmlyRecommon();
        } else if ("历史播放记录".equals(item)) {
            asrRequestXmlyHistory();
        } else if ("我的订阅".equals(item)) {
            asrRequestXmlySubscribe();
        } else if ("我的收藏".equals(item)) {
            asrRequestFavi();
        } else if ("我的已购".equals(item) || "我的已够".equals(item) || "我的以后".equals(item) || "我的一个".equals(item)) {
            asrRequestXmlyPurchased();
        } else if ("每日必听".equals(item)) {
            asrRequestXmlyDaily();
        }
    }

    /**
     * Sorts the list in place with RadioFragment.mPlayCountSort, which reorders the caller's list.
     * It then builds a local radio album, fills each track's artist from its description and
     * defers playback through runOnVoiceDestroy. The start index and isRandom are read when the
     * runnable runs, not when playRadio is called.
     */
    private static void playRadio(List<AudioInfo> audioInfoList) {
        Collections.sort(audioInfoList, RadioFragment.mPlayCountSort);

        AudioAlbum audioAlbum = new AudioAlbum();
        audioAlbum.setId("1000000003");
        audioAlbum.setName("radio");
        audioAlbum.setSource("radio");

        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // The player is fetched before the deferral and captured by the lambda. An empty list or a
        // null player does nothing and speaks no prompt.
        if (musicPlaying != null && audioInfoList.size() > 0) {
            String unknown = MainApplication.getInstance().getString(R.string.unknown);
            for (AudioInfo audioInfo: audioInfoList) {
                // A description that is empty, null or the literal text "null" becomes the
                // localized unknown string; any other description is copied into the artist field.
                if (TextUtils.isEmpty(audioInfo.getDescription()) || "null".equals(audioInfo.getDescription())) {
                    audioInfo.setArtist(unknown);
                } else {
                    audioInfo.setArtist(audioInfo.getDescription());
                }
            }
            runOnVoiceDestroy(() -> {
                int startPos = 0;
                if (isRandom) {
                    startPos = random.nextInt(audioInfoList.size());
                }
                musicPlaying.checkAndSetMusicType("radio");
                musicPlaying.setAudioAlbum(audioAlbum);
                // Unlike the album paths, the list is installed at the same start position that
                // play receives.
                musicPlaying.setAudioInfoList(audioInfoList, startPos);
                musicPlaying.play(startPos, "ASR");
                EventBus.getDefault().post(EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE);
                // Resetting here means a caller that clears isRandom affects only this one radio
                // start.
                isRandom = true;
            });
        }
    }

    /**
     * Dispatches a radio item label by exact equality. For the local case, the inline table of
     * entries with id, code and name is matched against the province name that SpUtil stores under
     * "province"; an empty stored name sends no request.
     */
    public static void asrRadioItem(String item) {
        L.d(TAG, "asrRadioItem item: " + item);
        if ("本地台".equals(item)) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray("[{\"id\":1,\"code\":110000,\"name\":\"北京\"},{\"id\":2,\"code\":120000,\"name\":\"天津\"},{\"id\":5,\"code\":130000,\"name\":\"河北\"},{\"id\":6,\"code\":140000,\"name\":\"山西\"},{\"id\":32,\"code\":150000,\"name\":\"内蒙古\"},{\"id\":8,\"code\":210000,\"name\":\"辽宁\"},{\"id\":9,\"code\":220000,\"name\":\"吉林\"},{\"id\":10,\"code\":230000,\"name\":\"黑龙江\"},{\"id\":3,\"code\":310000,\"name\":\"上海\"},{\"id\":11,\"code\":320000,\"name\":\"江苏\"},{\"id\":12,\"code\":330000,\"name\":\"浙江\"},{\"id\":13,\"code\":340000,\"name\":\"安徽\"},{\"id\":14,\"code\":350000,\"name\":\"福建\"},{\"id\":15,\"code\":360000,\"name\":\"江西\"},{\"id\":16,\"code\":370000,\"name\":\"山东\"},{\"id\":17,\"code\":410000,\"name\":\"河南\"},{\"id\":18,\"code\":420000,\"name\":\"湖北\"},{\"id\":19,\"code\":430000,\"name\":\"湖南\"},{\"id\":20,\"code\":440000,\"name\":\"广东\"},{\"id\":28,\"code\":450000,\"name\":\"广西\"},{\"id\":24,\"code\":460000,\"name\":\"海南\"},{\"id\":4,\"code\":500000,\"name\":\"重庆\"},{\"id\":22,\"code\":510000,\"name\":\"四川\"},{\"id\":23,\"code\":520000,\"name\":\"贵州\"},{\"id\":25,\"code\":530000,\"name\":\"云南\"},{\"id\":29,\"code\":540000,\"name\":\"西藏\"},{\"id\":27,\"code\":610000,\"name\":\"陕西\"},{\"id\":21,\"code\":620000,\"name\":\"甘肃\"},{\"id\":26,\"code\":630000,\"name\":\"青海\"},{\"id\":30,\"code\":640000,\"name\":\"宁夏\"},{\"id\":31,\"code\":650000,\"name\":\"新疆\"}]");
            } catch (JSONException e) {
                // A parse failure leaves jsonArray null, which skips the local-radio request
                // below.
                e.printStackTrace();
            }
            String currentProvinceName = SpUtil.getString(MainApplication.getInstance(), "province", "");
            if (!TextUtils.isEmpty(currentProvinceName) && jsonArray != null) {
                asrPlayLocalRadio(currentProvinceName, jsonArray);
            }
        } else if ("国家台".equals(item)) {
            asrPlayCountryRadio();
        } else if ("网络台".equals(item)) {
            asrPlayNetWorkRadios();
        } else if ("最近收听".equals(item)) {
            asrPlayRecent();
        }
    }

    /**
     * Finds the first table entry whose name is contained in the stored province name and requests
     * page 0 of local radios for that entry's code. Matching uses containment, not equality, so a
     * stored name with extra characters around an entry's name still matches. The return after the
     * first match means only one request is sent, and no match sends nothing and speaks no prompt.
     */
    private static void asrPlayLocalRadio(String currentProvinceName, JSONArray jsonArray) {
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (currentProvinceName.contains(String.valueOf(object.get("name")))) {
                        // String.valueOf turns the numeric code into its decimal string, the form
                        // getLocalRadios takes.
                        String provinceCode = String.valueOf(object.get("code"));
                        MusicSource.get().getLocalRadios(0, provinceCode).subscribe(new SingleObserver<List<AudioInfo>>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onSuccess(List<AudioInfo> audioInfoList) {
                                if (audioInfoList != null && audioInfoList.size() > 0) {
                                    playRadio(audioInfoList);
                                } else {
                                    showNoResultTts();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                L.e(TAG, "asrPlayLocalRadio onError: " + e.getMessage());
                            }
                        });
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests page 0 of area radios with an empty area string and plays them through playRadio;
     * an empty or null response speaks the prompt.
     */
    private static void asrPlayCountryRadio() {
        MusicSource.get().getAreaRadios(0, "").subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioInfo> audioInfoList) {
                if (audioInfoList != null && audioInfoList.size() > 0) {
                    playRadio(audioInfoList);
                } else {
                    showNoResultTts();
                }
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "asrPlayLocalRadio onError: " + e.getMessage());
            }
        });
    }

    /**
     * Requests page 0 of network radios and plays them through playRadio; an empty or null
     * response speaks the prompt.
     */
    private static void asrPlayNetWorkRadios() {
        MusicSource.get().getNetWorkRadios(0).subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioInfo> audioInfoList) {
                if (audioInfoList != null && audioInfoList.size() > 0) {
                    playRadio(audioInfoList);
                } else {
                    showNoResultTts();
                }
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "asrPlayNetWorkRadios onError: " + e.getMessage());
            }
        });
    }

    /**
     * Replays radios from the locally stored history JSON under SP_RADIO_PLAYING_HISTORY_LIST,
     * with no network request. A null or empty parse result speaks the prompt.
     */
    private static void asrPlayRecent() {
        String radios = SpMusicUtil.getString(MainApplication.getInstance(), "SP_RADIO_PLAYING_HISTORY_LIST", "");
        List<AudioInfo> audioInfoList = GsonUtils.parseArray(radios, AudioInfo.class);
        if (audioInfoList != null && audioInfoList.size() > 0) {
            playRadio(audioInfoList);
        } else {
            showNoResultTts();
        }
    }

    /**
     * Returns a Single that searches albums for the keyword and then, through flatMap, picks one
     * eligible album and fetches its tracks. Nothing is requested until the caller subscribes, and
     * any error from the album search or from the track step reaches the caller's onError.
     */
    public static Single<List<AudioInfo>> asrSearchKeywordFromSpeech(String keyword, int start) {
        L.d(TAG, "asrSearchKeywordFromSpeech keyword = " + keyword);
        return MusicSource.get().searchAlbums(keyword, start).flatMap(new Function<List<AudioAlbum>, SingleSource<List<AudioInfo>>>() {
            @Override
            public SingleSource<List<AudioInfo>> apply(List<AudioAlbum> albumList) throws Throwable {
                return KeywordTrack.searchAudioInfoByRandomAudioAlbum(albumList, start);
            }
        });
    }

    /**
     * Wraps a callback-style track request in Single.create so it can join the flatMap chain. Each
     * failing branch speaks the prompt and then signals an error whose message tells the cases
     * apart: empty album list, no eligible album, no free track, or a failed request.
     */
    private static Single<List<AudioInfo>> searchAudioInfoByRandomAudioAlbum(List<AudioAlbum> albumList, int start) {
        return Single.create(new SingleOnSubscribe<List<AudioInfo>>() {
            @Override
            public void subscribe(SingleEmitter<List<AudioInfo>> ex) throws Throwable {
                if (albumList != null && albumList.size() != 0) {
                    // Albums that are paid and not authorized are excluded before the random pick,
                    // so a list holding only such albums falls to the "null audioAlbum" error.
                    AudioAlbum audioAlbum = getFreeRandomAudioAlbum(albumList);
                    if (audioAlbum != null && !TextUtils.isEmpty(audioAlbum.getId())) {
                        String albumId = audioAlbum.getId();
                        L.e(TAG, "searchAudioInfo by album = " + albumId);
                        MusicSource.get().getTracks(albumId, 0, 20, "asc")
                                .subscribe(new SingleObserver<List<AudioInfo>>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onSuccess(List<AudioInfo> audioInfoList) {
                                        List<AudioInfo> freeInfos = new ArrayList<>();
                                        if (audioInfoList != null && audioInfoList.size() != 0) {
                                            for (int i = 0; i < audioInfoList.size(); i++) {
                                                AudioInfo info = audioInfoList.get(i);
                                                if (info != null && info.is_free() ) {
                                                    // Each free track gets the chosen album set on it
                                                    // while it is counted.
                                                    info.setAlbum(audioAlbum);
                                                    freeInfos.add(info);
                                                }
                                            }
                                            L.d(TAG, "search AudioInfo result size = " + audioInfoList.size() + ", free Result size = " + freeInfos.size());
                                        }
                                        // The Single succeeds only when at least one fetched track
                                        // is free. For example, 20 tracks with 3 free succeeds,
                                        // while 20 tracks with none free speaks the prompt and
                                        // errors.
                                        if (freeInfos.size() > 0) {
                                            ex.onSuccess(audioInfoList);
                                        } else {
                                            showNoResultTts();
                                            L.e(TAG, "searchAudioInfo  value = " + audioInfoList);
                                            ex.onError(new Throwable("empty audioInfoList"));
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        showNoResultTts();
                                        ex.onError(e);
                                    }
                                });
                    } else {
                        showNoResultTts();
                        L.e(TAG, "searchAudioInfo by album = " + audioAlbum);
                        ex.onError(new Throwable("null audioAlbum "));
                    }
                } else {
                    showNoResultTts();
                    L.e(TAG, "searchAudioInfo by albumList = " + albumList);
                    ex.onError(new Throwable("empty AlbumList"));
                }
            }
        });

    }

    /**
     * Keeps every album that is either unpaid or paid and authorized, then returns a random one,
     * or null when none remain. For example, 4 albums with one paid and unauthorized leave 3, so
     * the index ranges from 0 to 2.
     */
    private static AudioAlbum getFreeRandomAudioAlbum(List<AudioAlbum> list) {
        AudioAlbum album = null;
        if (list != null && list.size() > 0) {
            List<AudioAlbum> albumListResult = new ArrayList<>();
            for (AudioAlbum info: list) {
                if (info.isIs_paid() && !info.isIs_authorized()) {
                    continue;
                }
                albumListResult.add(info);
            }
            L.e(TAG, "search albumList size = " + list.size() + ", free albumListResult size = " + albumListResult.size());
            if (albumListResult.size() > 0) {
                int position = new Random().nextInt(albumListResult.size());
                album = albumListResult.get(position >= list.size() || position < 0 ? 0: position);
            }
        }
        return album;
    }



    /**
     * Shows a loading indicator (the mirror loader in split-screen mode, otherwise the dialog),
     * searches tracks for the keyword and dismisses the indicator on success or error. A non-empty
     * result is not played here; it is posted as a MusicSpeechModel carrying the keyword, the list
     * and source action 32 for EventBus subscribers to handle.
     */
    public static void asrSearchKeyword(Context context, String keyword, int start) {
        if (MediaProjectService.getInstance().isSplitScreenMode()) {
            MirrorLoadingUtils.show(context);
        } else {
            SytarenDialogUtil.show();
        }
        MusicSource.get().searchTracks(keyword, start).subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(List<AudioInfo> audioInfoList) {
                // Dismissed before any branching, so the indicator closes whether the list is
                // empty or not.
                dimissDialog();
                if (audioInfoList != null && audioInfoList.size() > 0) {
                    MusicSpeechModel speechModel = new MusicSpeechModel();
                    speechModel.setKeyWord(keyword);
                    speechModel.setSourceAction(32);
                    speechModel.setAudioInfoList(audioInfoList);
                    EventBus.getDefault().post(speechModel);
                } else {
                    showNoResultTts();
                }
                L.e(TAG, "request time: " + (SystemClock.uptimeMillis() - preTime));
            }

            @Override
            public void onError(Throwable e) {
                // Failures close the indicator but speak no prompt and are not logged.
                dimissDialog();
            }
        });
    }


}
