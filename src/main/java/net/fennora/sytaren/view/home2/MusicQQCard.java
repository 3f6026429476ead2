/*
 * Shows a home-screen card for QQ Music that switches between an enabled and a "not installed"
 * look. It has two presenters: a MusicHomePresenter of type "qplay" for the shared IMusicHome
 * callbacks, and a QQHomePresenter that drives play/pause and next and reports song and state
 * changes through SongChangeListener. The song title can come from QQConstant.CURRENT_PLAY_SONG,
 * from an EventBus event or from onSongChanged. Every user action goes through ensureConnected,
 * which opens the QQ music screen when the app is missing or not yet connected. The constructor
 * registers an install listener and an EventBus subscriber, and onDestroy must run to unregister
 * both along with the presenters.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;

import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.MirrorQQMusicCard;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.presenter.MusicHomePresenter;
import net.fennora.sytaren.music.presenter.QQHomePresenter;
import net.fennora.sytaren.music.qq.IConnectedAction;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.view.IMusicHome;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicQQCard extends AbstractHomeCardView implements IHomeCard, IMusicHome, QQHomePresenter.SongChangeListener {

    MusicHomePresenter presenter;
    private final QQHomePresenter qqPresenter;
    private View clickView;
    private ImageView iconView;
    private TextView songNameView;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private View lineView;
    private final QQMusicController qqMusicController;

    private View cardBackground;
    private TextView notInstallView;
    private View bottomLineView;
    private TextView musicTitleView;
    /**
     * Only the package "com.tencent.qqmusic" matters here, compared case-insensitively. An install
     * or removal of it reapplies the enabled or disabled look right away, without waiting for
     * onResume.
     */
    private InstallPackageAction installPackageAction = new InstallPackageAction() {
        @Override
        public void onPackageAdd(AppInfo appInfo) {
            if (appInfo != null) {
                if ("com.tencent.qqmusic".equalsIgnoreCase(appInfo.getPackage_name())) {
                    refreshInstallState();
                }
            }
        }

        @Override
        public void onPackageRemove(AppInfo appInfo) {
            if (appInfo != null) {
                if ("com.tencent.qqmusic".equalsIgnoreCase(appInfo.getPackage_name())) {
                    refreshInstallState();
                }
            }
        }

        @Override
        public int getInstallActionOrder() {
            // The value 3 is the order this action reports to InstallAppBroadcastReceiver.
            return 3;
        }
    };

    public MusicQQCard(Context context) {
        this(context, null);
    }

    public MusicQQCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicQQCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The QQ presenter and controller are created before inflation, but nothing uses the views
        // until they have all been looked up below.
        qqPresenter = new QQHomePresenter(context, this);
        qqMusicController = QQMusicController.getInstance(context);
        inflate(context, R.layout.card_music_qq, this);
        cardBackground = findViewById(R.id.view_card_bg);
        musicTitleView = findViewById(R.id.tv_music);
        iconView = findViewById(R.id.iv_icon);
        clickView = findViewById(R.id.view_card_bg);
        songNameView = findViewById(R.id.tv_audio_name);
        playPauseButton = findViewById(R.id.iv_music_play_pause);
        nextButton = findViewById(R.id.iv_music_next);
        lineView = findViewById(R.id.view_line);
        notInstallView = findViewById(R.id.tv_not_install);
        bottomLineView = findViewById(R.id.view_line);
        presenter = new MusicHomePresenter();
        presenter.init(this, getContext());
        presenter.setType("qplay");

        bindClickListeners();
        // Shows a song that is already known before the play state is requested, so the title can
        // appear before any state callback arrives.
        refreshCurrentSong();
        qqPresenter.getPlayState();
        refreshInstallState();
        // These registrations hold this view from outside, and onDestroy releases them.
        InstallAppBroadcastReceiver.registInstallPackageListener(installPackageAction);
        EventBus.getDefault().register(this);
    }

    /**
     * When the app is installed, the normal background, icon and text colour are restored, and the
     * buttons are shown unless on Gy. Otherwise the grey disabled look is applied, the controls
     * are hidden and the "not installed" label is shown.
     */
    private void refreshInstallState() {
        if (QQMusicController.isAppInstalled()) {
            cardBackground.setBackgroundResource(R.drawable.bg_home_card);
            iconView.setImageResource(R.drawable.icon_neutral_home_music_qq);
            musicTitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.C_Text_Main));
            if(!Config.isMotorGy()) {
                playPauseButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
            lineView.setVisibility(View.VISIBLE);
            notInstallView.setVisibility(View.GONE);
        } else {
            cardBackground.setBackgroundResource(R.drawable.bg_home_card_disable);
            musicTitleView.setTextColor(Color.parseColor("#666666"));
            iconView.setImageResource(R.drawable.icon_neutral_home_music_qq_disable);
            playPauseButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            notInstallView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshCurrentSong() {
        if(Config.isMotorGy()) {
            return;
        }

        // With no current song, the existing title is kept rather than cleared.
        if (QQMusicController.isAppInstalled()) {
            if (QQConstant.CURRENT_PLAY_SONG != null) {
                songNameView.setVisibility(View.VISIBLE);
                songNameView.setText(QQConstant.CURRENT_PLAY_SONG.getTitle());
            }
        }
    }

    private void bindClickListeners() {
        // This one listener serves both the card and the "not installed" label, and each path
        // opens the screen exactly once. If the app is installed and connected, ensureConnected
        // returns true and this listener calls skipFragment. If the app is not connected or not
        // installed, ensureConnected calls skipFragment itself and returns false.
        OnSingleClickListener onSingleClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (ensureConnected(null)) {
                    skipFragment(1);
                }
            }
        };
        clickView.setOnClickListener(onSingleClickListener);
        notInstallView.setOnClickListener(onSingleClickListener);
        playPauseButton.setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View v) {
                // Play/pause is blocked without a network only when the music service is not
                // playing, so pausing still works offline.
                if (!MusicServiceManager.get().isPlaying() && !NetUtils.isOpenNetWork(getContext())) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                // When not yet connected, this action is handed to the controller to run later. It
                // passes 0 as the second argument, while an immediate click passes 1.
                IConnectedAction connectedListener = new IConnectedAction() {
                    @Override
                    public void doAction() {
                        qqPresenter.playOrPause("BTN_CLICK", 0);
                    }
                };

                if (ensureConnected(connectedListener)) {
                    qqPresenter.playOrPause("BTN_CLICK", 1);
                }
            }
        });

        nextButton.setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View v) {
                // Next always needs a network, unlike play/pause.
                if (!NetUtils.isOpenNetWork(getContext())) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                IConnectedAction connectedListener = new IConnectedAction() {
                    @Override
                    public void doAction() {
                        qqPresenter.next("BTN_CLICK");
                    }
                };

                if (ensureConnected(connectedListener)) {
                    qqPresenter.next("BTN_CLICK");
                }
            }
        });
    }

    // True only when QQ Music is installed and connected; otherwise falls back to skipFragment
    private boolean ensureConnected(IConnectedAction connectedAction) {
        if (QQMusicController.isAppInstalled()) {
            boolean connected = qqMusicController.isConnected();
            if (!connected) {
                if (connectedAction != null) {
                    // A null action leaves any action already stored on the controller untouched.
                    qqMusicController.setConnectedAction(connectedAction);
                }
                skipFragment(1);
            }
            return connected;
        } else {
            skipFragment(1);
            return false;
        }
    }

    @Override
    public void bottomLeftClick() {

    }

    @Override
    public void bottomRightClick() {

    }

    @Override
    public void clearAllStatus() {

    }

    @Override
    public IHomeType getIHomeType() {
        return IHomeType.QQ_MUSIC;
    }

    @Override
    public float getViewHeight() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
    }

    @Override
    public void initSuccess() {
        presenter.registerCallBack();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
        }
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(installPackageAction);
        qqPresenter.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDisconnect() {
        playPauseButton.setImageResource(R.drawable.icon_neutral_home_music_play);
    }

    /**
     * Receives every object posted to the default EventBus on the main thread and acts only when
     * its string form equals "event_qq_play_song_changed".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object flag) {
        if (flag.toString().equals("event_qq_play_song_changed")) {
            refreshCurrentSong();
        }
    }

    @Override
    public void onHlsException() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onResume() {
        refreshInstallState();
    }

    @Override
    public void onSongChanged(Data.Song song) {
        if(Config.isMotorGy()) {
            return;
        }

        // A null song leaves the previous title showing.
        if (song != null) {
            songNameView.setVisibility(View.VISIBLE);
            songNameView.setText(song.getTitle());
        }
    }

    @Override
    public void onStateChanged(int qqMusicPlayState) {
        if(Config.isMotorGy()) {
            return;
        }

        // Only state value 4 shows the pause icon and fills an empty title from the current song;
        // every other value shows the play icon.
        if (qqMusicPlayState == 4) {
            playPauseButton.setImageResource(R.drawable.icon_neutral_home_music_pause);
            if (TextUtils.isEmpty(songNameView.getText()) && QQConstant.CURRENT_PLAY_SONG != null) {
                songNameView.setText(QQConstant.CURRENT_PLAY_SONG.getTitle());
                songNameView.setVisibility(View.VISIBLE);
            }
        } else {
            playPauseButton.setImageResource(R.drawable.icon_neutral_home_music_play);
        }
    }

    @Override
    public void onlyRefreshList(List<AudioInfo> listData) {

    }

    @Override
    public void playingAlbumBmp(Bitmap bmp) {

    }

    @Override
    public void playingInfo(AudioAlbum album, AudioInfo audioInfo) {

    }

    @Override
    public void playingPause(boolean isForceStop) {

    }

    @Override
    public void playingPlay() {
        MusicPlaying music = MusicPlayingManager.get().getMusicPlaying();
        if (music != null) {
            // The result is not used
            "qplay".equals(music.getCurrentMusicType());
        }
    }

    @Override
    public void playingProgress(int progress) {

    }

    @Override
    public void playingQQConncected() {

    }

    @Override
    public void playingQQDisconnected() {

    }

    @Override
    public void playingQQDiscovered() {

    }

    @Override
    public void skipFragment(int position) {
        // Ignores the position and opens the QQ music screen through MirrorQQMusicCard with this
        // view's context.
        MirrorQQMusicCard.topClick(getContext());
    }


    @Override
    public void topClick() {
        // Reuses the shared card listener, so a programmatic top click goes through the same
        // connection check as a tap.
        if (clickView != null) clickView.performClick();

    }

    /**
     * The onSongChanged, onStateChanged and refreshCurrentSong methods all return early on Gy, so
     * these views stay hidden. refreshInstallState still sets the divider visible when the app is
     * installed.
     */
    public void setGyDefault() {
        songNameView.setVisibility(GONE);
        playPauseButton.setVisibility(GONE);
        nextButton.setVisibility(GONE);
        bottomLineView.setVisibility(GONE);
    }

}
