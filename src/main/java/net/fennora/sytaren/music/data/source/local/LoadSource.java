/*
 * Pages more tracks of the playing album into the shared play list: getRefresh loads the page
 * before the first loaded track and getLoadMore loads the page after the last one. Both read the
 * album and the list from the MusicPlaying held by MusicPlayingManager. They request a page from
 * MusicSource using the list mode stored in SpMusicUtil, merge it in through dealWithList, and
 * report a Boolean to the caller's Refresh or LoadMore callback. A failed fetch and the end of the
 * album both become false, so callers only ever see success or failure.
 */
package net.fennora.sytaren.music.data.source.local;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.utils.RxUtil;

public class LoadSource {

    /**
     * Fetches up to 20 tracks that come before the first loaded one. Example: a first order_num of
     * 35 gives offset 15 and pageSize 20. A first order_num of 12 gives a negative offset, so
     * pageSize becomes 12 and offset becomes 0, which asks for exactly the tracks left before it.
     */
    public static void getRefresh(final Refresh refresh) {
        Single.create((SingleOnSubscribe<Boolean>) emitter -> {
            MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
            if (playing != null) {
                AudioAlbum album = playing.getPlayingAudioAlbum();
                final List<AudioInfo> mList = playing.getAudioInfoList();
                // An empty list yields order 0, which the check below treats as having nothing
                // earlier to load.
                int order = mList.size() > 0 ? mList.get(0).getOrder_num() : 0;
                if (album != null) {
                    int offset = order - 20;
                    int pageSize = 20;
                    if (offset < 0) {
                        pageSize = order;
                        offset = 0;
                    }
                    if (order == 0) {
                        // 说明已经没有了
                        emitter.onSuccess(false);
                    } else {
                        String mode = SpMusicUtil.getString(MainApplication.getInstance(), "ALBUM_XMLY_LIST_MODE", "");
                        // The outer emitter is completed only from inside these callbacks, so the
                        // Boolean arrives after the page request finishes. A request error becomes
                        // false rather than an error.
                        MusicSource.get().getTracks(album.getId(), offset, pageSize, mode).subscribe(new SingleObserver<List<AudioInfo>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onSuccess(List<AudioInfo> audioInfos) {
                                // The merged list replaces the playing list before success is
                                // signalled, so a callback that reads it already sees the new
                                // tracks.
                                dealWithList(audioInfos, mList);
                                emitter.onSuccess(true);
                            }

                            @Override
                            public void onError(Throwable e) {
                                emitter.onSuccess(false);
                            }
                        });
                    }
                }
            }
        }).compose(RxUtil.ioHelper())
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        if (aBoolean) {
                            refresh.autoRefreshSucess();
                        } else {
                            refresh.autoRefreshFail();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached when the creation block itself throws, because Single.create
                        // routes such throwables here. It is reported the same way as a false
                        // result.
                        refresh.autoRefreshFail();
                    }
                });
    }

    /**
     * Fetches the 20 tracks after the last loaded one; for example, a last order_num of 40
     * requests offset 41. Nothing is fetched once the album's include_track_count is no larger
     * than the loaded list size, for example 50 tracks with 50 loaded.
     */
    public static void getLoadMore(final LoadMore loadMore) {
        Single.create((SingleOnSubscribe<Boolean>) emitter -> {
            MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
            if (playing != null) {
                AudioAlbum album = playing.getPlayingAudioAlbum();
                final List<AudioInfo> mList = playing.getAudioInfoList();
                int order = mList.size() > 0 ? mList.get(mList.size() - 1).getOrder_num() : 0;
                if (album != null) {
                    if (album.getInclude_track_count() <= mList.size()) {
                        // 说明已经没有了
                        emitter.onSuccess(false);
                    }else{
                        String mode = SpMusicUtil.getString(MainApplication.getInstance(), "ALBUM_XMLY_LIST_MODE", "");
                        MusicSource.get().getTracks(album.getId(), order + 1, 20, mode).subscribe(new SingleObserver<List<AudioInfo>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onSuccess(List<AudioInfo> audioInfos) {
                                dealWithList(audioInfos,mList);
                                emitter.onSuccess(true);
                            }

                            @Override
                            public void onError(Throwable e) {
                                emitter.onSuccess(false);
                            }
                        });
                    }
                }
            }
        }).compose(RxUtil.ioHelper())
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        if (aBoolean) {
                            loadMore.autoLoadSucess();
                        } else {
                            loadMore.autoLoadFail();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadMore.autoLoadFail();
                    }
                });
    }

    /**
     * One of these two methods is called when a refresh completes; LoadMore below plays the same
     * role for getLoadMore.
     */
    public interface Refresh{
        void autoRefreshSucess();
        void autoRefreshFail();
    }

    public interface LoadMore{
        void autoLoadSucess();
        void autoLoadFail();
    }


    /**
     * Builds a new list with the fetched page first and the current list after it, then sorts it
     * by ascending order_num, so pages loaded in either direction end up in play order.
     * Collections.sort is stable, so entries with equal order_num keep the fetched-before-current
     * order. The result is installed on the playing object with -1 as the second argument.
     */
    private static void dealWithList(List<AudioInfo> list, List<AudioInfo> mList){
        List<AudioInfo> allList = new ArrayList<>();
        allList.addAll(list);
        allList.addAll(mList);
        Collections.sort(allList, (o1, o2) -> o1.getOrder_num() - o2.getOrder_num());
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if(playing != null){
            playing.setAudioInfoList(allList, -1);
        }
    }
}
