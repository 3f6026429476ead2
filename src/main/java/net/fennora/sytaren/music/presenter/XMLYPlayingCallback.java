/*
 * Singleton playback listener that keeps a play-history record for "xmly" tracks and persists it
 * through MusicSource.addOrUpdate. playingBegin opens one pending record per album/track key.
 * playingProgress updates its end time and played seconds and schedules a save on the main looper
 * at most once per five seconds. Pause, resume, position changes, track changes and playEnd flush
 * the record at once. After a successful save, the matching AudioInfo in the current list gets its
 * played milliseconds updated. It also fetches play URLs the same way as MusicHomePresenter, but
 * without a type check.
 */
package net.fennora.sytaren.music.presenter;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.model.HistoryPlayRecord;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.utils.RxUtil;
import net.fennora.sytaren.music.view.PlayingCallBack;
import net.fennora.sytaren.music.xmly.model.TrackBean;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class XMLYPlayingCallback implements PlayingCallBack {
    private static final String TAG = "XMLYPlayingCallback";
    /**
     * Handler on the main looper that holds this object only weakly, used for the delayed history
     * save.
     */
    private MyHandler myHandler;
    private static final int UPLOAD_HISTORY_DURATION = 888;
    /**
     * Key "albumId_trackId" and the record for the tracked track; null when nothing is tracked.
     */
    private Pair<String, HistoryPlayRecord> recordPair;
    /**
     * Set by saveSkipPlayRecord. Every later save of an equal record is skipped until a save of a
     * different record clears it.
     */
    private HistoryPlayRecord skipRecord = null;
    /**
     * Holder idiom: the instance is created when the holder class first loads, on the first get
     * call.
     */
    public static XMLYPlayingCallback get() {
        return XMLYPlayingCallbackHolder.INSTANCE;
    }
    private static class XMLYPlayingCallbackHolder {
        private static XMLYPlayingCallback INSTANCE = new XMLYPlayingCallback();

    }



    private XMLYPlayingCallback(){
        myHandler = new MyHandler(this, Looper.getMainLooper());
    }
    private boolean isMirror() {
        return MediaProjectService.getInstance().isSplitScreenMode();
    }
    public static class MyHandler extends WeakReferenceHandler<XMLYPlayingCallback> {
        public MyHandler(XMLYPlayingCallback reference, Looper looper) {
            super(reference,looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Only UPLOAD_HISTORY_DURATION is handled, and it saves the current record without
            // dropping it, so later progress keeps updating the same record.
            super.handleMessage(msg);
            switch (msg.what) {
                case UPLOAD_HISTORY_DURATION:
                    XMLYPlayingCallback xmlyPlayingCallback = mWeakReferenceInstance.get();
                    if (xmlyPlayingCallback!=null && xmlyPlayingCallback.recordPair != null) {
                        // Other queued copies are removed, so a burst of scheduling produces a
                        // single save.
                        xmlyPlayingCallback.myHandler.removeMessages(UPLOAD_HISTORY_DURATION);
                        xmlyPlayingCallback.savePlayRecord(xmlyPlayingCallback.recordPair.second);
                    }
                    break;
            }
        }
    }
    /**
     * Saving an unchanged record again updates the same entry, because pause, resume and the timer
     * all pass the same object.
     */
    private void savePlayRecord(HistoryPlayRecord record) {
        if (skipRecord != null && skipRecord.equals(record)) {
            L.w(TAG, "savePlayRecord() skip: " + skipRecord);
            return;
        }
        skipRecord = null;
        L.d(TAG, "savePlayRecord() record: " + record);
        // Records with zero played seconds are never stored.
        if (record.getPlayed_secs() == 0) return;
        // addOrUpdate is called with a second argument of 0 inside a Single composed with
        // RxUtil.ioHelper.
        Single.create((SingleOnSubscribe<Boolean>) emitter ->
                emitter.onSuccess(MusicSource.get().addOrUpdate(record, 0)))
                .compose(RxUtil.ioHelper()).subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }
            @Override
            public void onSuccess(Boolean s) {
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    List<AudioInfo> audioInfoList = musicPlaying.getAudioInfoList();
                    if (audioInfoList != null && audioInfoList.size()>0) {
                        for (AudioInfo ai : audioInfoList) {
                            // Ids are compared as strings. For example, a record with album 12 and
                            // track 345 matches an AudioInfo with albumId "12" and id "345", and
                            // 42 played seconds becomes 42000 ms.
                            if(TextUtils.equals(record.getAlbum_id()+"", ai.getAlbumId()) && TextUtils.equals(record.getTrack_id()+"", ai.getId())) {
                                ai.setPlayed_mills(record.getPlayed_secs()*1000);
                                L.v(TAG, "savePlayRecord -- ai: " + ai);
                                break;
                            }
                        }
                    }
                }
            }
            @Override
            public void onError(Throwable e) {
                L.e(TAG, "savePlayRecord -- onError: " + e.getMessage());
            }
        });
    }

    @Override
    public void clearAllPlayingStatus() {

    }

    @Override
    public void onHlsException() {

    }

    @Override
    public void onlyRefreshList(List<AudioInfo> audioInfoList) {

    }

    @Override
    public void playingBegin(AudioAlbum audioAlbum, AudioInfo audioInfo) {
        // Tracks of any other type are ignored, so no record exists for them.
        if (!"xmly".equals(audioInfo.type)) return;
        String albumId = audioAlbum.getId();
        // For this fixed album id, the track's own album id is used as the album part of the key.
        if ("1000000001".equals(albumId)) {
            albumId = audioInfo.getAlbumId();
        }
        if (albumId == null) return;
        String trackId = audioInfo.getId();
        // The track id must be all digits because it is parsed with Integer.parseInt below.
        if (trackId == null || !TextUtils.isDigitsOnly(trackId)) return;
        // For example, album "12" and track "345" give the key "12_345".
        String key = String.format("%s_%s", albumId, trackId);
        L.d(TAG, "playingBegin : key = " + key);
        if (recordPair == null) {
            HistoryPlayRecord play_record = new HistoryPlayRecord();
            // The track's own album id is used when it is numeric (a daily-listen track keeps its
            // real album); otherwise the checked albumId is parsed.
            String trackAlbumId = audioInfo.getAlbumId();
            play_record.setAlbum_id(Integer.parseInt(trackAlbumId != null && trackAlbumId.matches("\\d+") ? trackAlbumId : albumId));
            play_record.setTrack_id(Integer.parseInt(trackId));
            // Start and end are both set to now; playingProgress moves the end time forward.
            play_record.setStarted_at(System.currentTimeMillis());
            play_record.setEnded_at(System.currentTimeMillis());
            // The initial played seconds come from MusicSource.getPlayedSeconds for this track.
            play_record.setPlayed_secs(MusicSource.get().getPlayedSeconds(trackId));
            play_record.setContent_type(1);
            recordPair = new Pair<>(key, play_record);
        } else {
            // The pending record is saved first. The same key keeps the current record, while a
            // new key drops it and calls this method again, which then takes the create branch, so
            // the recursion is one level deep.
            savePlayRecord(recordPair.second);
            if (!TextUtils.equals(key, recordPair.first)) {
                recordPair = null;
                this.playingBegin(audioAlbum, audioInfo);
            }
        }
    }

    /**
     * A position change flushes and drops the record, so progress is not recorded until the next
     * playingBegin.
     */
    @Override
    public void playingPosition(int position) {
        if (recordPair != null) {
            savePlayRecord(recordPair.second);
            recordPair = null;
        }
    }

    @Override
    public void playingLength(long length) {

    }

    @Override
    public void playingLastLength(long length) {

    }

    /**
     * Pause and resume save the record but keep it, so tracking continues on the same track.
     */
    @Override
    public void playingPause(boolean isSuspend) {
        L.d(TAG, "playingPause");
        if (recordPair != null) {
            savePlayRecord(recordPair.second);
        }
    }

    @Override
    public void playingResume() {
        L.d(TAG, "playingResume");
        if (recordPair != null) {
            savePlayRecord(recordPair.second);
        }
    }

    @Override
    public void playingModel(MusicPlaying.MusicPlayModel musicPlayModel, String source) {

    }

    @Override
    public void playingLastProgress(long currentPosMillis, int progressPercent) {

    }

    @Override
    public void playingBufferProgress(int bufferProgress) {

    }

    @Override
    public void requestAlbum(String source) {

    }

    /**
     * Played seconds are whole seconds of the current position, for example 95500 ms gives 95. The
     * save is scheduled only when none is pending, which limits saves to about one every five
     * seconds while playing.
     */
    @Override
    public void playingProgress(long currentPosMillis, int progressPercent) {
        if (recordPair != null) {
            recordPair.second.setEnded_at(System.currentTimeMillis());
            recordPair.second.setPlayed_secs((int) (currentPosMillis / 1000));
            if (!myHandler.hasMessages(UPLOAD_HISTORY_DURATION)) {
                myHandler.sendEmptyMessageDelayed(UPLOAD_HISTORY_DURATION, 5_000);
            }
        }
    }

    /**
     * Same flow as MusicHomePresenter.requestPlayUrl, but it runs for any type. A null result
     * calls no callback, and an error passes an empty string only when a player exists.
     */
    @Override
    public void requestPlayUrl(String path, net.fennora.sytaren.music.manager.Callback<String> callback) {
        if (isMirror()) {
            Layer top = LayerManager.get().getTop();
            if (top != null) {
                MirrorLoadingUtils.show(top.getContext());
            }
        } else {
            SytarenDialogUtil.show();
        }
        MusicSource.get().getPlayInfo(path).subscribe(new SingleObserver<TrackBean.PlayInfoBean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(TrackBean.PlayInfoBean playInfoBean) {
                if (isMirror()) {
                    MirrorLoadingUtils.dismiss();
                } else {
                    SytarenDialogUtil.dismiss();
                }
                if (playInfoBean == null) return;
                String playUrl = playInfoBean.getPlayUrl();
                if (TextUtils.isEmpty(playUrl)) {
                    if (isMirror()) {
                        MToast.show(R.string.xmly_buy);
                    } else {
                        CToast.show(R.string.xmly_buy);
                    }
                }
                try {
                    callback.callback(playUrl);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (isMirror()) {
                    MToast.show(R.string.xmly_buy);
                    MirrorLoadingUtils.dismiss();
                } else {
                    CToast.show(R.string.xmly_buy);
                    SytarenDialogUtil.dismiss();
                }
                try {
                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    if (musicPlaying != null) {
                        callback.callback("");
                    }
                } catch (Exception e1) {
                    L.e(TAG, e1);
                }
            }
        });
    }

    /**
     * Every pending handler message is cleared before the final save, so a queued timer cannot
     * save the record after it has been dropped.
     */
    public void playEnd() {
        L.d(TAG, "playEnd");
        if (recordPair != null) {
            myHandler.removeCallbacksAndMessages(null);
            savePlayRecord(recordPair.second);
            recordPair = null;
        }
    }

    /**
     * The record is saved before skipRecord is set, so this save itself is only skipped when an
     * equal record was already marked.
     */
    public void saveSkipPlayRecord(HistoryPlayRecord record) {
        savePlayRecord(record);
        skipRecord = record;
    }
}
