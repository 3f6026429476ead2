/*
 * Builds the home-screen radio card. It shows the stored radio title from the
 * "SP_RADIO_PLAYING_INFO" preference, plus play/pause and next buttons. A MusicHomePresenter of
 * type "radio" does the work: the card calls init on it in the constructor and registers for
 * callbacks only once initSuccess arrives. After that, playingInfo, playingPlay and playingPause
 * update the title and the button icon. Both buttons check the network first. If no radio info is
 * stored, they open RadioMainFragment instead of controlling playback. onDestroy destroys the
 * presenter.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.presenter.MusicHomePresenter;
import net.fennora.sytaren.music.ui.normal.radio.RadioMainFragment;
import net.fennora.sytaren.music.view.IMusicHome;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class RadioCard extends AbstractHomeCardView implements IHomeCard, IMusicHome {

    private View cardBg;
    private TextView radioNameView;
    private ImageView playPauseButton;

    /**
     * Keeps the Context the card was built with; every constructor assigns it.
     */
    private Context hostContext;

    public RadioCard(Context context) {
        this(context, null);
        this.hostContext = context;
    }

    public RadioCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.hostContext = context;
    }

    public RadioCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.hostContext = context;
        inflate(context, R.layout.card_music_radio, this);

        cardBg = findViewById(R.id.view_card_bg);
        radioNameView = findViewById(R.id.tv_radio_name);
        playPauseButton = findViewById(R.id.iv_music_play_pause);

        // The presenter field is declared further down without an initializer, so this assignment
        // in the constructor is not overwritten later.
        presenter = new MusicHomePresenter();
        presenter.init(RadioCard.this, getContext());
        presenter.setType("radio");

        bindClicks();

        // Restores the title from the last stored radio info. showTitle copes with a null result
        // by hiding the title.
        AudioInfo radioInfo = GsonUtils.fromJson(SpMusicUtil.getString(getContext(), "SP_RADIO_PLAYING_INFO", ""), AudioInfo.class);
        showTitle(radioInfo);

        // The pause icon is shown only when radio is the current music type, playback is running
        // and the player is not locked. In any other case the layout's default icon remains.
        if (isRadioPlaying() && MusicPlayerStatusManager.isOriginalPlaying() && !MusicPlayerStatusManager.isLocked()) {
            playPauseButton.setImageResource(R.drawable.icon_neutral_home_music_pause);
        }
    }

    /**
     * Shows the title only when info is non-null and its title is non-empty. Otherwise the view is
     * set to GONE. Any exception is logged and not rethrown, so a bad stored record cannot break
     * construction.
     */
    private void showTitle(AudioInfo info) {
        try {
            if (info != null) {
                String name = info.getTitle();
                if (!TextUtils.isEmpty(name)) {
                    radioNameView.setVisibility(View.VISIBLE);
                    radioNameView.setText(name);
                    return;
                }
            }
            radioNameView.setVisibility(View.GONE);
        } catch (Exception e) {
            L.e("RadioCard", e);
        }
    }

    /**
     * True only when a MusicPlaying exists and its current type is exactly "radio". A null type
     * gives false.
     */
    private boolean isRadioPlaying() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying == null) {
            return false;
        }
        String currentMusicType = musicPlaying.getCurrentMusicType();
        return "radio".equals(currentMusicType);
    }

    private void bindClicks() {
        cardBg.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                skipFragment(1);
            }
        });
        // Play/pause checks the network first. With stored radio info, it marks the music type as
        // "radio" before toggling, so the presenter acts on radio. With no stored info, it opens
        // the radio screen instead.
        playPauseButton.setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View v) {
                if (!NetUtils.isOpenNetWork(hostContext)) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                String radioPlayingInfo = SpMusicUtil.getString(hostContext, "SP_RADIO_PLAYING_INFO", null);
                if (!TextUtils.isEmpty(radioPlayingInfo)) {
                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    if (musicPlaying != null) {
                        musicPlaying.checkAndSetMusicType("radio");
                    }
                    presenter.playOrPause("BTN_CLICK");
                } else {
                    skipFragment(1);
                }
            }
        });
        // Next works like play/pause. With no stored info, however, it opens RadioMainFragment
        // without the position bundle that skipFragment supplies.
        findViewById(R.id.iv_music_next).setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View v) {
                if (!NetUtils.isOpenNetWork(hostContext)) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                String radioPlayingInfo = SpMusicUtil.getString(getContext(), "SP_RADIO_PLAYING_INFO", null);
                if (TextUtils.isEmpty(radioPlayingInfo)) {
                    ActivityBridge.getImpl().replaceFragment(new RadioMainFragment());
                } else {
                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    if (musicPlaying != null) {
                        musicPlaying.checkAndSetMusicType("radio");
                    }
                    presenter.playNext("BTN_CLICK");
                }
            }
        });
    }

    @Override
    public IHomeType getIHomeType() {
        return IHomeType.RADIO_MUSIC;
    }

    @Override
    public float getViewHeight() {
        // A fixed 110 dp height, in pixels for the current density; at a density of 3.0 this is
        // 330 px.
        final float height = 110f;
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void topClick() {
        if (cardBg != null) {
            cardBg.performClick();
        }
    }

    @Override
    public void bottomLeftClick() {

    }

    @Override
    public void bottomRightClick() {

    }

    /**
     * The presenter is created in the constructor and used by the button listeners and the
     * callbacks.
     */
    MusicHomePresenter presenter;
    @Override
    public void initSuccess() {
        // Called once the presenter has finished init. Callback registration happens here and not
        // in the constructor.
        presenter.registerCallBack();
    }

    @Override
    public void clearAllStatus() {

    }

    @Override
    public void playingInfo(AudioAlbum album, AudioInfo info) {
        // A radio album refreshes the title. Any other source means a different player has taken
        // over, so the button goes back to the play icon while the last radio title stays on
        // screen.
        String source = album.getSource();
        if ("radio".equals(source)) {
            showTitle(info);
        } else {
            playPauseButton.setImageResource(R.drawable.icon_neutral_home_music_play);
        }
    }

    @Override
    public void playingPlay() {
        // Ignores play events when the current type is not radio, so playback from another source
        // does not turn this card's button into pause.
        if (!isRadioPlaying()) {
            return;
        }
        playPauseButton.setImageResource(R.drawable.icon_neutral_home_music_pause);
    }

    @Override
    public void playingPause(boolean isForceStop) {
        L.d("RadioCard", "playingPause() ---------->");
        // Pause always restores the play icon, whatever the source.
        playPauseButton.setImageResource(R.drawable.icon_neutral_home_music_play);
    }

    @Override
    public void playingProgress(int progress) {

    }

    @Override
    public void onlyRefreshList(List<AudioInfo> infoList) {

    }

    @Override
    public void playingQQDiscovered() {

    }

    @Override
    public void playingQQConncected() {

    }

    @Override
    public void playingQQDisconnected() {

    }

    @Override
    public void onHlsException() {
    }

    @Override
    public void playingAlbumBmp(Bitmap bitmap) {
    }

    /**
     * Only type 1 does anything: it opens RadioMainFragment with "position" set to -1. Any other
     * type is ignored.
     */
    @Override
    public void skipFragment(int type) {
        if (type == 1) {
            int[] location = new int[2];
            getLocationInWindow(location);

            Bundle radioInfoBundle = new Bundle();
            radioInfoBundle.putInt("position", -1);
            ActivityBridge.getImpl().replaceFragment(new RadioMainFragment(), radioInfoBundle);
        }
    }
}
