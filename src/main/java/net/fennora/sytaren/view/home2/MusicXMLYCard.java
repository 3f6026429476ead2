/*
 * Shows the title of the saved "xmly" audio item on a home-screen card, with play/pause and next
 * buttons for that source. The constructor inflates the layout, binds a MusicHomePresenter scoped
 * to "xmly", wires the clicks, and restores the title from the JSON stored by SpMusicUtil under
 * SP_XMLY_PLAYING_INFO. The presenter then reports back through the IMusicHome callbacks:
 * initSuccess registers its callback, and playingInfo, playingPlay and playingPause keep the title
 * and icon in step. The play/pause and next taps first switch the shared MusicPlaying type to
 * "xmly" before the presenter acts, and open the full music screen instead when nothing is saved.
 * onDestroy releases the presenter.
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
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.MirrorXmlyMusicCard;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.presenter.MusicHomePresenter;
import net.fennora.sytaren.music.view.IMusicHome;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class MusicXMLYCard extends AbstractHomeCardView implements IHomeCard, IMusicHome {
    MusicHomePresenter presenter;
    private View bgView;
    private TextView audioNameText;
    private ImageView playPauseIcon;
    /**
     * Assigned by the one- and two-argument constructors only after the chained constructor has
     * returned; the click listeners read it at tap time, not during construction.
     */
    private Context appContext;

    public MusicXMLYCard(Context context) {
        this(context, null);
        this.appContext = context;
    }

    public MusicXMLYCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.appContext = context;
    }

    public MusicXMLYCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.card_music_xmly, this);

        bgView = findViewById(R.id.view_card_bg);

        audioNameText = findViewById(R.id.tv_audio_name);
        playPauseIcon = findViewById(R.id.iv_music_play_pause);
        // The presenter is bound to this view as its IMusicHome before its source type is set; the
        // callback registration itself waits for initSuccess.
        presenter = new MusicHomePresenter();
        presenter.init(this, getContext());
        presenter.setType("xmly");
        bindClickListeners();

        // showAudioInfo accepts a null result, so a missing or unparsable saved item just leaves
        // the title hidden.
        AudioInfo audioInfo = GsonUtils.fromJson(SpMusicUtil.getString(getContext(), "SP_XMLY_PLAYING_INFO", ""), AudioInfo.class);
        showAudioInfo(audioInfo);

        // The pause icon is shown only when all three hold: "xmly" is the current music type, the
        // original player is playing and the player is not locked; otherwise the layout's default
        // icon stays.
        if (isXmlyPlaying() && MusicPlayerStatusManager.isOriginalPlaying() && !MusicPlayerStatusManager.isLocked()) {
            playPauseIcon.setImageResource(R.drawable.icon_neutral_home_music_pause);
        }
    }

    /**
     * A null item or an empty title sets the text to GONE, so it takes no space; any exception is
     * logged, not rethrown.
     */
    private void showAudioInfo(AudioInfo audioInfo) {
        try {
            String title = null;
            if (audioInfo != null) {
                title = audioInfo.getTitle();
            }
            if (!TextUtils.isEmpty(title)) {
                audioNameText.setVisibility(VISIBLE);
                audioNameText.setText(title);
            } else {
                audioNameText.setVisibility(GONE);
            }
        } catch (Exception e) {
            L.e("MusicXMLYCard", e);
        }
    }

    /**
     * Checks only which source type is current, not whether audio is actually running; a null
     * MusicPlaying counts as false.
     */
    private boolean isXmlyPlaying() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying == null) {
            return false;
        }
        String currentType = musicPlaying.getCurrentMusicType();
        if ("xmly".equals(currentType)) {
            return true;
        }
        return false;
    }

    private void bindClickListeners() {
        bgView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                MusicXMLYCard.this.skipFragment(1);
            }
        });

        // Shares the "musicLock" key and the 1000 value with the next button's listener.
        findViewById(R.id.iv_music_play_pause).setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View v) {
                // The network check comes first: when offline only the toast is shown, even if an
                // item is saved.
                if (!NetUtils.isOpenNetWork(appContext)) {
                    CToast.show(R.string.stander_network_avoid);
                } else {
                    // The default here is null, so an absent key and an empty value both take the
                    // else branch and open the music screen.
                    String xmly = SpMusicUtil.getString(appContext, "SP_XMLY_PLAYING_INFO", null);
                    if (!TextUtils.isEmpty(xmly)) {
                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        //设置XMLY为当前音源类型
                        if (musicPlaying != null) {
                            musicPlaying.checkAndSetMusicType("xmly");
                        }
                        // The type switch above runs first, so the shared MusicPlaying already
                        // names "xmly" when playOrPause is called.
                        presenter.playOrPause("BTN_CLICK");
                    } else {
                        MusicXMLYCard.this.skipFragment(1);
                    }
                }
            }
        });

        // Same guard order as play/pause with the branches swapped: no saved item opens the music
        // screen, otherwise the presenter advances to the next track.
        findViewById(R.id.iv_music_next).setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View v) {
                if (!NetUtils.isOpenNetWork(appContext)) {
                    CToast.show(R.string.stander_network_avoid);
                } else {
                    String xmly = SpMusicUtil.getString(getContext(), "SP_XMLY_PLAYING_INFO", null);
                    if (TextUtils.isEmpty(xmly)) {
                        MusicXMLYCard.this.skipFragment(1);
                    } else {
                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                        //设置XMLY为当前音源类型
                        if (musicPlaying != null) {
                            musicPlaying.checkAndSetMusicType("xmly");
                        }
                        presenter.playNext("BTN_CLICK");
                    }
                }
            }
        });
    }

    @Override
    public IHomeType getIHomeType() {
        return IHomeType.XMLY_MUSIC;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Goes through bgView's listener so a programmatic top click opens the music screen the same
     * way a tap does.
     */
    @Override
    public void topClick() {
        if (bgView != null) {
            bgView.performClick();
        }
    }

    @Override
    public void bottomLeftClick() {

    }

    @Override
    public void bottomRightClick() {

    }

    @Override
    public float getViewHeight() {
        // Converts 110dp to pixels at the current density; for example, density 2.0 gives 220f.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110f, getResources().getDisplayMetrics());
    }

    @Override
    public void onDestroy() {
        if (null != presenter) {
            presenter.destroy();
        }
    }

    /**
     * The presenter's callback is registered only once the presenter reports that initialisation
     * succeeded.
     */
    @Override
    public void initSuccess() {
        presenter.registerCallBack();
    }

    /**
     * Only the value 1 has an effect; every caller in this class passes 1.
     */
    @Override
    public void skipFragment(int i) {
        if (i == 1) {
            MirrorXmlyMusicCard.topClick();
        }
    }

    @Override
    public void clearAllStatus() {

    }

    @Override
    public void onlyRefreshList(List<AudioInfo> list) {

    }

    /**
     * audioAlbum must not be null. When another source is now playing, the icon returns to play
     * and the last xmly title is kept.
     */
    @Override
    public void playingInfo(AudioAlbum audioAlbum, AudioInfo audioInfo) {
        if ("xmly".equals(audioAlbum.getSource())) {
            showAudioInfo(audioInfo);
        } else {
            playPauseIcon.setImageResource(R.drawable.icon_neutral_home_music_play);
        }
    }

    /**
     * Ignored unless "xmly" is the current type, so playback from another source does not turn
     * this card's icon to pause.
     */
    @Override
    public void playingPlay() {
        if (!isXmlyPlaying()) {
            return;
        }
        playPauseIcon.setImageResource(R.drawable.icon_neutral_home_music_pause);
    }

    /**
     * Unlike playingPlay there is no source check, so any pause resets the icon; isForceStop is
     * not used.
     */
    @Override
    public void playingPause(boolean isForceStop) {
        L.d("MusicXMLYCard", "playingPause");
        playPauseIcon.setImageResource(R.drawable.icon_neutral_home_music_play);
    }

    @Override
    public void playingProgress(int position) {

    }

    @Override
    public void playingAlbumBmp(Bitmap bmp) {

    }

    @Override
    public void playingQQConncected() {

    }

    @Override
    public void playingQQDiscovered() {

    }

    @Override
    public void playingQQDisconnected() {

    }

    @Override
    public void onHlsException() {

    }
}
