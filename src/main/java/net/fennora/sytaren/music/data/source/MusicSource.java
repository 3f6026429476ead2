/*
 * A singleton front for the music content. Each network call passes through one of two wrappers.
 * withAppToken serves content that needs only the app token, such as the daily listen and the
 * radios. withUser serves account calls and refreshes a used-up access token first. Both wrappers
 * decide when the Single is built, not when it is subscribed, whether to put the token call in
 * front. The play history recorded locally by DbSource is pushed up by uploadHistory and then read
 * back from the server by getAndSyncHistory. List paging goes straight to LoadSource.
 */
package net.fennora.sytaren.music.data.source;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.model.HistoryPlayRecord;
import net.fennora.sytaren.music.data.source.db.DbSource;
import net.fennora.sytaren.music.data.source.http.HttpSource;
import net.fennora.sytaren.music.data.source.local.LoadSource;
import net.fennora.sytaren.music.utils.RxUtil;
import net.fennora.sytaren.music.xmly.model.AlbumCategoryItem;
import net.fennora.sytaren.music.xmly.model.TrackBean;
import net.fennora.sytaren.utils.L;

/**
 * The one entry to the Ximalaya and radio content (HttpSource), the local play history (DbSource)
 * and the paging of the playing list (LoadSource). Every Single works on the io threads and answers
 * on the main thread.
 */
public class MusicSource {
    private static final String TAG = "MusicSource";
    private static MusicSource sInstance;
    /**
     * Taken once, when the singleton is made, and used by every network call.
     */
    private final HttpSource http = HttpSource.get();

    public static synchronized MusicSource get() {
        if (sInstance == null) {
            sInstance = new MusicSource();
        }
        return sInstance;
    }

    /**
     * Uses the application context, so no Activity is held by the singleton.
     */
    private Context context() {
        return MainApplication.getInstance();
    }

    /** Calls for the app itself get the app token first when there is none yet. */
    private <T> Single<T> withAppToken(Single<T> call) {
        // The token is checked when the Single is built. A token saved after that but before
        // subscription is not seen, and the token call still runs.
        if (TextUtils.isEmpty(SpMusicUtil.getString(context(), "xmly_secure_token", ""))) {
            // The token call's result is dropped, and only its success matters. If getting the
            // token fails, the whole Single fails and the real call never runs.
            return http.secureAccessToken(context()).flatMap(ok -> call).compose(RxUtil.ioHelper());
        }
        return call.compose(RxUtil.ioHelper());
    }

    /** Calls for the user refresh a used-up access token first. */
    private <T> Single<T> withUser(Single<T> call) {
        // Like withAppToken, the check happens at build time. A failed refresh fails the call
        // without running it.
        if (HttpSource.needRefreshAccessToken(context())) {
            return http.refreshToken(context()).flatMap(ok -> call).compose(RxUtil.ioHelper());
        }
        return call.compose(RxUtil.ioHelper());
    }

    public Single<List<AudioInfo>> getTracks(String albumId, int offset, int count, String sort) {
        return withUser(http.getTracks(albumId, offset, count, sort));
    }

    public Single<List<AudioInfo>> getTracks(String albumId, String trackId, String sort) {
        return withUser(http.getTracks(albumId, trackId, sort));
    }

    public Single<TrackBean.PlayInfoBean> getPlayInfo(String trackId) {
        return withUser(http.getPlayInfo(trackId));
    }

    public Single<List<AudioInfo>> getDailyListen() {
        return withAppToken(http.getDailyListen());
    }

    public Single<List<AudioAlbum>> getSubscribe(long timeline) {
        return withUser(http.getSubscribe(timeline));
    }

    public Single<String> addSubscribe(String albumId) {
        // Both subscription methods go through one call. true subscribes and false cancels.
        return withUser(http.addSubscribe(albumId, true));
    }

    public Single<String> cancelSubscribe(String albumId) {
        return withUser(http.addSubscribe(albumId, false));
    }

    public Single<Bundle> getFavourite(int offset) {
        return withUser(http.getFavourite(offset));
    }

    public Single<String> addFavourite(String trackId) {
        // true adds the track to the favourites; cancelFavourite passes false to the same call.
        return withUser(http.addFavourite(trackId, true));
    }

    public Single<String> cancelFavourite(String trackId) {
        return withUser(http.addFavourite(trackId, false));
    }

    public Single<List<AudioAlbum>> searchAlbums(String keyword, int offset) {
        return withUser(http.searchAlbums(keyword, offset));
    }

    public Single<List<AudioInfo>> searchTracks(String keyword, int offset) {
        return withUser(http.searchTracks(keyword, offset));
    }

    public Single<List<AudioAlbum>> getRecommendations(int offset) {
        return withUser(http.getRecommendations(offset));
    }

    public Single<List<AudioAlbum>> getBought() {
        return withUser(http.getBought());
    }

    public Single<List<AlbumCategoryItem>> getAlbumCategorys() {
        return withUser(http.getAlbumCategorys());
    }

    public Single<List<AudioAlbum>> getAlbumCategoryAlbums(int categoryId) {
        return withUser(http.getAlbumCategoryAlbums(categoryId));
    }

    public Single<List<AudioInfo>> getNetWorkRadios(int offset) {
        return withAppToken(http.getNetWorkRadios(offset));
    }

    public Single<List<AudioInfo>> getLocalRadios(int offset, String provinceCode) {
        return withAppToken(http.getLocalRadios(offset, provinceCode));
    }

    public Single<List<AudioInfo>> getAreaRadios(int offset, String areaCode) {
        return withAppToken(http.getAreaRadios(offset, areaCode));
    }

    /*------------------------------------------------history------------------------------------------------*/

    public boolean addOrUpdate(HistoryPlayRecord record, int uploaded) {
        return DbSource.get().addOrUpdate(record, uploaded);
    }

    public int getPlayedSeconds(String trackId) {
        return DbSource.get().getPlayedSeconds(trackId);
    }

    /**
     * Sends the records not uploaded yet to the logged-in account; true when there was nothing to
     * send or all were taken.
     */
    public Single<Boolean> uploadHistory() {
        // defer moves the login check and the database read to subscription time. After the
        // compose below, that work runs on an io thread.
        return Single.defer(() -> {
            if (HttpSource.needLogin(context())) {
                // Without a login the result is false rather than an error, and the records stay
                // for a later sync.
                return Single.just(false);
            }
            List<HistoryPlayRecord> records = DbSource.get().getRecords(true);
            if (records.isEmpty()) {
                // Nothing to send counts as success, and no network call is made.
                return Single.just(true);
            }
            return http.uploadRecords(records).map(ok -> {
                // Runs only after the upload emits. On an error the records stay unmarked, so the
                // next sync sends them again.
                DbSource.get().markUploaded(records);
                return ok;
            });
        }).compose(RxUtil.ioHelper());
    }

    public Single<List<AudioInfo>> getHistory() {
        return withUser(http.getHistory());
    }

    public Single<List<AudioInfo>> getAndSyncHistory() {
        // An upload failure becomes false, so the server history is still read afterwards.
        return uploadHistory().onErrorReturnItem(false).flatMap(ok -> getHistory());
    }

    public void justSyncHistory(Context context) {
        // Fire-and-forget: the outcome is only logged, and the Disposable is not kept, so the
        // upload cannot be cancelled from here.
        uploadHistory().subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(Boolean ok) {
                L.d(TAG, "justSyncHistory " + ok);
            }

            @Override
            public void onError(Throwable e) {
                L.e(TAG, "justSyncHistory " + e.getMessage());
            }
        });
    }

    /*------------------------------------------------playing list paging------------------------------------------------*/

    public void getLoadMore(LoadSource.LoadMore loadMore) {
        // Hands the request straight to LoadSource's static method, with no token or thread
        // handling here.
        LoadSource.getLoadMore(loadMore);
    }

    public void getRefresh(LoadSource.Refresh refresh) {
        LoadSource.getRefresh(refresh);
    }
}
