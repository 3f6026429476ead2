/*
 * Tests the QQ Music integration against QQMusicApp, whose binder is registered with the shadow
 * application as the service bound for QQ Music's API intent. Each test calls QQMusicApp.reset
 * before binding. After QPlayController.discoverQQMusic, a test waits for the home model or
 * QQMusicApi to report a connection. It then uses QQMusicHomeModel for folders, QQHomePresenter
 * for play/pause and its callbacks, or QQMusicApi for list playback and skipping. The last test
 * checks MirrorCommonEmptyView's picture after a sync hint.
 */
package net.fennora.sytaren.music;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.tencent.qqmusic.third.api.QQMusicApiService;
import com.tencent.qqmusic.third.api.QQMusicApp;
import com.tencent.qqmusic.third.api.contract.Data;

import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.model.QQMusicHomeModel;
import net.fennora.sytaren.music.presenter.QQHomePresenter;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.view.IQQMusicHomeView;
import net.fennora.sytaren.view.MirrorCommonEmptyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * QQ Music: with the QQ Music app on the phone (its API stand-in), the music part binds
 * its API and says hi; the home lists QQ Music's folders, and the play button of the card starts
 * QQ Music, whose state change and song come back to the card.
 */
@RunWith(RobolectricTestRunner.class)
public class QQMusicTest {

    @Test
    public void foldersAreListedAndTheCardStartsQQMusic() {
        Application app = MusicTestSupport.start();
        QQMusicApp.reset();
        // the QQ Music app on the phone: its launcher activity and its API service
        ComponentName starter = new ComponentName(QQMusicApp.PACKAGE_NAME, QQMusicApp.PACKAGE_NAME + ".activity.AppStarterActivity");
        // The launcher activity gets a MAIN/LAUNCHER filter, so the package manager can resolve QQ
        // Music's package before isQQMusicInstalled is asserted.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(starter);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(starter, launcher);
        Intent intent = new Intent(QQMusicApiService.ACTION).setPackage(QQMusicApp.PACKAGE_NAME);
        // A bindService call for the API action, limited to QQ Music's package, connects to
        // QQMusicApp's binder under the service's component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(QQMusicApp.PACKAGE_NAME, QQMusicApiService.class.getName()), QQMusicApp.get().getBinder());
        assertTrue(QPlayController.isQQMusicInstalled(app));

        List<String> folders = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        List<String> songs = new ArrayList<>();
        // The view callbacks do nothing, because the test polls home.isConnected instead.
        QQMusicHomeModel home = new QQMusicHomeModel(app, new IQQMusicHomeView() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onConnectFailed() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onDiscovered() {
            }

            @Override
            public void onItemClick(int position) {
            }
        });
        // The card's listener records every state it reports and the title of every song that is
        // not null.
        QQHomePresenter card = new QQHomePresenter(app, new QQHomePresenter.SongChangeListener() {
            @Override
            public void onSongChanged(Data.Song song) {
                if (song != null) {
                    songs.add(song.getTitle());
                }
            }

            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onDisconnect() {
            }
        });
        // Discovery starts the binding, and the home model then reports a connection once the
        // handshake is done.
        QPlayController.discoverQQMusic(app);
        MusicTestSupport.waitFor(home::isConnected, "QQ Music's hi");

        // Asks for list position 0. Each data string the callback receives is stored, and the
        // first must name both expected folders.
        home.getList((isFolderTag, data) -> folders.add(data), 0);
        MusicTestSupport.waitFor(() -> !folders.isEmpty(), "QQ Music's folders");
        assertTrue(folders.get(0), folders.get(0).contains("本地歌曲") && folders.get(0).contains("排行榜"));

        // The first toggle must start playback, which is checked through the state callback,
        // QQMusicApp's own state and QQMusicApi's isPlaying.
        card.playOrPause("BTN_CLICK", 0);
        MusicTestSupport.waitFor(() -> states.contains(QQMusicApp.STATE_STARTED), "QQ Music to play");
        assertEquals(QQMusicApp.STATE_STARTED, QQMusicApp.get().getPlayState());
        assertTrue(QQMusicApi.getInstance(app).isPlaying());
        MusicTestSupport.waitFor(() -> !songs.isEmpty(), "the playing song");

        // The second toggle pauses. Both onDestroy calls come after the last wait, so no listener
        // is released while the test still needs it.
        card.playOrPause("BTN_CLICK", 0);
        MusicTestSupport.waitFor(() -> QQMusicApp.get().getPlayState() == QQMusicApp.STATE_PAUSED, "QQ Music to pause");
        card.onDestroy();
        home.onDestroy();
    }

    /**
     * Next on the last song of a list whose first song is a VIP song: QQ Music refuses the VIP
     * song, and the app skips over it to the second song.
     */
    @Test
    public void nextOnTheLastSongSkipsAVipFirstSong() {
        Application app = MusicTestSupport.start();
        QQMusicApp.reset();
        Intent intent = new Intent(QQMusicApiService.ACTION).setPackage(QQMusicApp.PACKAGE_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(QQMusicApp.PACKAGE_NAME, QQMusicApiService.class.getName()), QQMusicApp.get().getBinder());
        QQMusicApi api = QQMusicApi.getInstance(app);
        QPlayController.discoverQQMusic(app);
        MusicTestSupport.waitFor(api::isConnected, "QQ Music's hi");

        List<Data.Song> list = new ArrayList<>();
        for (String mid : new String[]{"mid1004", "mid1001", "mid1002"}) {
            // Builds each song with mid.substring(3) as its first argument, for example "mid1004"
            // gives "1004", and mid as the next two. The final flag is true only for mid1004, the
            // first song.
            list.add(new Data.Song(mid.substring(3), mid, mid, null, null, 0, "mid1004".equals(mid)));
        }
        // Starts at index 2, the last song. The wait then checks that PLAY_LIST holds all three
        // songs, the flagged one first, and that the position is 2.
        api.playSongAtIndex("BTN_CLICK", list, 2, null, 0);
        MusicTestSupport.waitFor(() -> QQConstant.PLAY_LIST.size() == 3 && "mid1004".equals(QQConstant.PLAY_LIST.get(0).getMid())
                && QQConstant.getCurrentPlayPosition() == 2, "the last song to play");

        // Skipping from the last song wraps to index 0, which QQ Music refuses. The wait ends when
        // the song is no longer mid1002, and the assert requires mid1001 at index 1 rather than
        // mid1004.
        api.executeSync("skipToNext", new Bundle(), null, 0);
        MusicTestSupport.waitFor(() -> QQMusicApp.get().getCurrentSong() != null
                && !"mid1002".equals(QQMusicApp.get().getCurrentSong().getMid()), "the next song");
        assertEquals("mid1001", QQMusicApp.get().getCurrentSong().getMid());
    }

    /**
     * The QQ Music home shows a text-only hint while syncing; a network error after it shows the
     * no-network picture again.
     */
    @Test
    public void aNetworkErrorAfterTheSyncHintShowsItsPicture() {
        MusicTestSupport.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MirrorCommonEmptyView empty = new MirrorCommonEmptyView(activity);
        activity.setContentView(empty);
        // The text-only hint comes first and the network error second. After idling, the image
        // view must be visible again.
        empty.showContentWithoutImg(activity.getString(R.string.music_qq_syncing));
        empty.setContent(R.string.qq_sync_net_error, MirrorCommonEmptyView.EMPTY_NO_NET);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.iv_show_img).getVisibility());
    }
}
