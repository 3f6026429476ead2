/*
 * Shows a home-screen card for local music playback, with the current track title and play/pause
 * and next buttons. The constructor inflates the layout and sets up a MusicHomePresenter with type
 * "local". It then restores the last track from the JSON saved under "SP_PLAYING_INFO" and shows
 * the pause icon if local music is already playing. After that, the presenter's IMusicHome
 * callbacks update the title and icon, guarded by isLocalMusicPlaying so that other music sources
 * do not change them. When nothing has been saved yet, the buttons open the full music screen
 * through skipFragment instead.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.MirrorNativeMusicCard;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.presenter.MusicHomePresenter;
import net.fennora.sytaren.music.view.IMusicHome;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

public class MusicLocalCard extends AbstractHomeCardView implements IHomeCard, IMusicHome {
    private static final String TAG = "MusicLocalCard";

    MusicHomePresenter presenter;

    private TextView audioNameView;
    private ImageView playPauseButton;
    private ImageView nextButton;
    /**
     * Assigned after delegation by the one- and two-argument constructors; the button listeners
     * read saved playback info through it.
     */
    private Context context;
    private View lineView;

    private View cardBackground;

    public MusicLocalCard(Context context) {
        this(context, null);
        this.context = context;
    }

    public MusicLocalCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public MusicLocalCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.card_music_local, this);

        cardBackground = findViewById(R.id.view_card_bg);
        audioNameView = findViewById(R.id.tv_audio_name);
        playPauseButton = findViewById(R.id.iv_music_play_pause);
        nextButton = findViewById(R.id.iv_music_next);
        lineView = findViewById(R.id.view_line);

        presenter = new MusicHomePresenter();
        // The presenter is initialised, typed and bound before the listeners are attached, so a
        // click can never reach it unconfigured.
        presenter.init(this, getContext());
        presenter.setType("local");
        presenter.bindSuccess();
        bindClickListeners();
        // The default "" is passed straight to GsonUtils; showAudioInfo copes with a null result
        // by hiding the title.
        String savedPlayingInfo = SpMusicUtil.getString(getContext(), "SP_PLAYING_INFO", "");
        AudioInfo audioInfo = GsonUtils.fromJson(savedPlayingInfo, AudioInfo.class);
        showAudioInfo(audioInfo);

        // The pause icon appears only if all three hold: the current type is "local", the player
        // reports original playback and it is not locked. Otherwise the layout's default icon
        // stays.
        if (isLocalMusicPlaying() && MusicPlayerStatusManager.isOriginalPlaying() && !MusicPlayerStatusManager.isLocked()) {
            playPauseButton.setImageResource(R.drawable.icon_neutral_home_music_pause);
        }

    }

    /**
     * Hides the title row when the info is null or its title is empty. Any exception while setting
     * the text is logged and not thrown.
     */
    private void showAudioInfo(AudioInfo audioInfo) {
        // On Gy configurations the title is never touched, which keeps the views hidden by
        // setGyDefault hidden.
        if(Config.isMotorGy()) {
            return;
        }

        try {
            if (audioInfo != null) {
                String audioName = audioInfo.getTitle();
                if (!TextUtils.isEmpty(audioName)) {
                    audioNameView.setVisibility(View.VISIBLE);
                    audioNameView.setText(audioName);
                } else {
                    audioNameView.setVisibility(View.GONE);
                }
            } else {
                audioNameView.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Treats a missing MusicPlaying as "not local", so callers never need their own null check.
     */
    private boolean isLocalMusicPlaying() {
        MusicPlaying music = MusicPlayingManager.get().getMusicPlaying();
        if (music == null) return false;
        return "local".equals(music.getCurrentMusicType());
    }

    private void bindClickListeners() {
        cardBackground.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                skipFragment(1);
            }
        });

        // Both transport buttons pass the same "musicLock" key and the value 1000 to
        // OnSingleClickListener.
        findViewById(R.id.iv_music_play_pause).setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View v) {
                String savedPlayingInfo = SpMusicUtil.getString(context, "SP_PLAYING_INFO", null);
                // A null or empty saved record means no local track has played yet, so the card
                // opens the music screen instead of toggling.
                if (TextUtils.isEmpty(savedPlayingInfo)) {
                    skipFragment(1);
                    return;
                }
                // Switches the shared music type to "local" before toggling, which makes the later
                // presenter callbacks pass isLocalMusicPlaying.
                MusicPlayingManager.get().getMusicPlaying().checkAndSetMusicType("local");
                presenter.playOrPause("BTN_CLICK");

            }
        });

        findViewById(R.id.iv_music_next).setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View v) {
                String savedPlayingInfo = SpMusicUtil.getString(context, "SP_PLAYING_INFO", null);
                if (TextUtils.isEmpty(savedPlayingInfo)) {
                    skipFragment(1);
                    return;
                }
                MusicPlayingManager.get().getMusicPlaying().checkAndSetMusicType("local");
                presenter.playNext("BTN_CLICK");

            }
        });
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
        return IHomeType.MUSIC;
    }

    @Override
    public float getViewHeight() {
        // Converts 110 dp to pixels using the display density; at density 2.0 this gives 220 px.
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

    }

    @Override
    public void onHlsException() {

    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onResume() {
        if (presenter != null) {
            // Asks the presenter to check the local audio list first, then restores the title only
            // if the view is still blank.
            presenter.checkInitLocalAudioList();
        }
        if (audioNameView != null) {
            String name = audioNameView.getText().toString().trim();
            // The text is trimmed, so a title made only of spaces also counts as blank. A real
            // title already set by playingInfo is left as it is.
            if (TextUtils.isEmpty(name)) {
                String savedPlayingInfo = SpMusicUtil.getString(getContext(), "SP_PLAYING_INFO", "");
                AudioInfo audioInfo = GsonUtils.fromJson(savedPlayingInfo, AudioInfo.class);
                showAudioInfo(audioInfo);
            }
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
        // When another source is playing, the title is left unchanged and only the icon goes back
        // to "play".
        if (isLocalMusicPlaying()) {
            showAudioInfo(audioInfo);
        } else {
            playPauseButton.setImageResource(R.drawable.icon_neutral_home_music_play);
        }

    }

    @Override
    public void playingPause(boolean isForceStop) {
        L.d(TAG, "playingPause ");
        // Unlike playingPlay, this is not gated on the music type, so a pause from any source
        // resets the icon.
        playPauseButton.setImageResource(R.drawable.icon_neutral_home_music_play);

    }

    @Override
    public void playingPlay() {
        if (!isLocalMusicPlaying()) {
            return;
        }
        playPauseButton.setImageResource(R.drawable.icon_neutral_home_music_pause);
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
        // The position argument is ignored; every caller ends up at
        // MirrorNativeMusicCard.topClick.
        MirrorNativeMusicCard.topClick();
    }


    @Override
    public void topClick() {
        // Runs the background's single-click listener, so the same path as a user tap opens the
        // music screen.
        if (cardBackground != null) cardBackground.performClick();

    }


    /**
     * Hides the controls, title and divider; showAudioInfo's Gy check keeps the title from coming
     * back.
     */
    public void setGyDefault() {
        playPauseButton.setVisibility(GONE);
        nextButton.setVisibility(GONE);
        audioNameView.setVisibility(GONE);
        lineView.setVisibility(GONE);
    }
}
