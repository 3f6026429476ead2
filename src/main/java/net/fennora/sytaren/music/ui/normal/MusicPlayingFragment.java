/*
 * Drives the now-playing screen: it shows the current track's title, artist, cover with a blurred
 * backdrop, progress bar and play-mode icon, and forwards button and Wrc key presses to a
 * PlayingPresenter. initView binds the views, builds the presenter from the "position" argument
 * and the current source, then runs init, which sets up the controls and list window for the
 * source ("local", "xmly", "radio" or "qplay"). The presenter calls back through the IPlaying
 * methods to refresh the views, while "qplay" updates arrive through onSongChanged,
 * onCurrentTimeGet and onTotalTimeGet. Playback state is read from the shared MusicPlaying object
 * held by MusicPlayingManager.
 */
package net.fennora.sytaren.music.ui.normal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.qqmusic.third.api.contract.Data;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.RunnableWithParameter;
import net.fennora.sytaren.ble.listener.OnWrcKeyListener;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.inter.ISettingChangeListener;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.presenter.PlayingPresenter;
import net.fennora.sytaren.music.utils.BlurUtil;
import net.fennora.sytaren.music.utils.CBMusicUtils;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.view.ClickPlayStatusListener;
import net.fennora.sytaren.music.view.IPlaying;
import net.fennora.sytaren.music.view.PlayingListWindow;
import net.fennora.sytaren.music.view.QQPlayingListWindow;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GlideClrcleTransform;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements IPlaying for the presenter's callbacks, OnWrcKeyListener for the key callbacks at the
 * end, and ISettingChangeListener, whose callback does nothing here.
 */
public final class MusicPlayingFragment extends MusicBaseFragment implements IPlaying, OnWrcKeyListener, ISettingChangeListener {
    public static final String TAG = "MusicPlayingFragment";
    private PlayingPresenter presenter;
    /**
     * Index into the playing list, read from the "position" argument in initPresenter; init shows
     * that entry's title only when the index lies inside the list.
     */
    private int position = 0;

    /**
     * Cover size in pixels, set in initView to 92% of the screen width minus 6 dp; half of it is
     * the corner radius in showXMLYCover and onSongChanged, which makes the cover round. Example:
     * 1080 px wide at density 2 gives 993.6 - 12 = 981.6, truncated to 981, so the radius is 490.
     */
    private int mImageSize;

    /**
     * Track length in milliseconds, taken from the track's duration in playingInfo; seekForward
     * caps its target at this value.
     */
    private long totalLength;
    /**
     * Last known position in milliseconds; seekRewind and seekForward step from it, and they write
     * their target back so rapid taps add up.
     */
    private long currentLength;

    private TextView tv_name;
    private ImageView img_music_cover_bg;

    /**
     * Local copy of the playing list. It stays null until init reaches its album branch, and the
     * click listener treats an empty, non-null list as nothing to play unless the source is qplay.
     */
    private List<AudioInfo> mAudioList;

    private ImageView img_model;
    private TextView tv_start;
    private TextView tv_end;
    private TextView tv_empty_page;
    private SeekBar sb_progress;
    private ImageView rl_play_list;
    /**
     * Two list overlays from the layout: init hides the one that does not fit the source, and the
     * rl_play_list tap shows the remaining one.
     */
    private PlayingListWindow mWindow;
    private QQPlayingListWindow mQQWindow;
    private ImageView img_music_prev, img_music_next, img_music_playpause;
    private ImageView img_music_cover;
    private ConstraintLayout mCoverLayout;
    private View vBack;
    private ImageView vBackground;
    private LinearLayout ll_seekbar;

    /**
     * Holds the rewind, forward and collection buttons; init shows it only for the "xmly" source.
     */
    private ViewGroup vButton;
    private ImageView mIvCollection, mIvRewind, mIvForward;
    private TextView tv_src_name;

    @Override
    public void onDisconnect() {

    }

    /**
     * Always false, so findView always leaves img_music_prev visible.
     */
    private boolean isWrcGuideShow() {
        return false;
    }

    /**
     * Built with 0 where mSingleClickListener uses 500; it serves only the rewind and forward
     * buttons and picks the action by view id.
     */
    private OnSingleClickListener mQuickSingleClickListener = new OnSingleClickListener(0) {

        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.fragment_xmly_play_iv_rewind) {
                seekRewind();
            } else if (v.getId() == R.id.fragment_xmly_play_iv_forward) {
                seekForward();
            }
        }
    };

    // Seeks to the stored position and resumes playback
    private final RunnableWithParameter<Long> mRealSeekRunnable = new RunnableWithParameter<Long>() {

        // Target position in milliseconds, set by seekRewind or seekForward just before posting.
        // The single instance is reused, so the earlier post is removed and its target overwritten
        // before the next one is posted.
        private long mLength;

        @Override
        public void run() {

            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            // Both calls are skipped if the presenter or the MusicPlaying object is gone by the
            // time the 500 ms delay ends.
            if (presenter != null && musicPlaying != null) {
                presenter.seekTo(mLength);
                musicPlaying.playResume("BTN_CLICK");
            }
        }

        @Override
        public Long getParameter() {
            return mLength;
        }

        @Override
        public void setParameter(Long parameter) {
            mLength = parameter;
        }
    };

    /**
     * Moves back 15 seconds, clamped to 1 ms rather than 0 when the result would be negative: at
     * 9,000 ms the target is -6,000 and becomes 1. Playback is paused at once, the label and bar
     * jump to the target, and the real seek plus resume runs 500 ms later.
     */
    private void seekRewind() {
        long length = currentLength - 15000L;
        if (length < 0) {
            length = 1;
        }
        // currentLength is updated before the null checks, so the next tap steps from this value
        // even if no seek was scheduled.
        currentLength = length;
        L.d(TAG, "currentLength seekRewind " + currentLength);
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (presenter != null && musicPlaying != null) {
            mRealSeekRunnable.setParameter(length);
            // Cancels a seek still pending from an earlier tap, so a burst of taps ends in one
            // seek to the latest target.
            mHandler.removeCallbacks(mRealSeekRunnable);
            musicPlaying.playPause("BTN_CLICK");
            mHandler.postDelayed(mRealSeekRunnable, 500);

            tv_start.setText(MusicUtils.convertMusicDur2Time((int) currentLength));
            // The bar counts whole seconds, the scale set in playingTotalLength, so milliseconds
            // are divided by 1000: 75,500 ms shows as 75.
            sb_progress.setProgress((int) (currentLength / 1000));
        }
    }

    /**
     * Moves ahead 15 seconds, capped at totalLength: at 170,000 ms in a 180,000 ms track the
     * target 185,000 becomes 180,000. While totalLength is still 0 the target is 0. Pause, delayed
     * seek and view update follow the same order as seekRewind.
     */
    private void seekForward() {
        long length = currentLength + 15000L;
        L.d(TAG, "currentLength seekForward " + currentLength + " length " + length);
        if (length > totalLength) {
            length = totalLength;
        }
        currentLength = length;
        L.d(TAG, "currentLength seekForward " + currentLength);
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (presenter != null && musicPlaying != null) {
            mRealSeekRunnable.setParameter(length);
            mHandler.removeCallbacks(mRealSeekRunnable);
            musicPlaying.playPause("BTN_CLICK");
            mHandler.postDelayed(mRealSeekRunnable, 500);

            tv_start.setText(MusicUtils.convertMusicDur2Time((int) currentLength));
            sb_progress.setProgress((int) (currentLength / 1000));
        }
    }

    @Override
    public void lazyLoadInfo() {
    }

    /**
     * Shows the cover for the current track, but only when the playing album's source equals
     * getPlaySource(); otherwise the views are left alone. Local tracks also get title and artist
     * here and load artwork from numeric ids; "xmly" and "radio" load a remote image; any other
     * source loads nothing.
     */
    public void loadCover() {
        L.i(TAG, "=========loadCover==========" + mImageSize);
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying == null) {
            return;
        }
        AudioAlbum audioAlbum = musicPlaying.getPlayingAudioAlbum();
        AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
        if (audioAlbum == null || audioInfo == null) {
            L.e(TAG, "playing audio is null");
            return;
        }
        if (!TextUtils.equals(audioAlbum.getSource(), getPlaySource())) {
            L.i(TAG, "play source is not same");
            return;
        }
        L.i(TAG, "playing audio is:" + audioInfo.getTitle());
        if ("local".equals(audioAlbum.getSource())) {
            tv_name.setText(audioInfo.getTitle());
            tv_src_name.setText(audioInfo.getArtist());
            // Ids default to 0 when absent. A non-numeric id throws NumberFormatException, which,
            // like any failure reading the artwork, lands in the catch and shows the default
            // cover.
            int albumId = 0;
            int songId = 0;
            try {
                if (audioInfo.getAlbumId() != null) {
                    albumId = Integer.parseInt(audioInfo.getAlbumId());
                }
                if (audioInfo.getId() != null) {
                    songId = Integer.parseInt(audioInfo.getId());
                }
                Bitmap icon = CBMusicUtils.getArtworkBitmap(mActivity, songId, albumId);
                showLocalMusicCover(icon);
            } catch (Exception e) {
                showDefaultCover(true);
            }
        } else if ("xmly".equals(audioAlbum.getSource())
                || "radio".equals(audioAlbum.getSource())) {
            showXMLYCover(audioInfo);
        }
    }

    /**
     * Runs the artwork bitmap through Glide with the circle transform, using the default cover as
     * placeholder and error image. On success the bitmap fills img_music_cover, the cover frame
     * becomes visible and a blurred copy becomes the backdrop.
     */
    private void showLocalMusicCover(Bitmap bitmap) {
        Glide.with(mActivity.getApplicationContext())
                .asBitmap()
                .apply(RequestOptions.bitmapTransform(new GlideClrcleTransform()).error(R.drawable.music_cover_default).placeholder(R.drawable.music_cover_default))
                .load(bitmap)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // The load can fail after the fragment has been detached, so the default
                        // cover is shown only while a context exists.
                        if (getContext() != null) {
                            showDefaultCover(true);
                        }
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        img_music_cover_bg.setVisibility(View.VISIBLE);
                        img_music_cover.setImageBitmap(resource);
                        // BlurUtil returns a Single with arguments 5 and 15; only onSuccess acts,
                        // so a blur error keeps whatever backdrop was shown before.
                        BlurUtil.getForegroundDrawable(resource, 5,
                                15, mActivity)
                                .subscribe(new SingleObserver<Drawable>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onSuccess(@NonNull Drawable drawable) {
                                        vBackground.setBackground(drawable);
                                        vBackground.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {

                                    }
                                });
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    /**
     * Loads a remote cover with a corner radius of half mImageSize, so the result is round;
     * success and failure set the views as showLocalMusicCover does. An exception while building
     * the request also ends in the default cover.
     */
    private void showXMLYCover(AudioInfo audioInfo) {
        try {
            // The track's own cover is preferred; an empty value falls back to the album cover.
            String cover = audioInfo.getCover();
            Glide.with(mActivity.getApplicationContext())
                    .asBitmap()
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(mImageSize / 2)).error(R.drawable.music_cover_default).
                            placeholder(R.drawable.music_cover_default))
                    .load(TextUtils.isEmpty(cover) ? audioInfo.getAlbumCover() : cover).into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    if (getContext() != null) {
                        showDefaultCover(true);
                    }
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    img_music_cover_bg.setVisibility(View.VISIBLE);
                    img_music_cover.setImageBitmap(resource);
                    BlurUtil.getForegroundDrawable(resource, 5,
                            15, mActivity)
                            .subscribe(new SingleObserver<Drawable>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onSuccess(@NonNull Drawable drawable) {
                                    vBackground.setBackground(drawable);
                                    vBackground.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(@NonNull Throwable e) {

                                }
                            });
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } catch (Exception e) {
            if (getContext() != null) {
                showDefaultCover(true);
            }
        }
    }

    /**
     * With needBackground false, or without a context, the cover becomes a transparent image and
     * the backdrop is hidden. Otherwise the default cover is shown with a backdrop from
     * bg_blur_def, used directly when Config.isFord() is true and blurred first in every other
     * case.
     */
    private void showDefaultCover(boolean needBackground) {
        // The cover frame is hidden in both branches; only a successful cover load makes it
        // visible again.
        img_music_cover_bg.setVisibility(View.INVISIBLE);
        if (!needBackground || getContext() == null) {
            vBackground.setVisibility(View.INVISIBLE);
            img_music_cover.setImageResource(R.drawable.transparent);
        } else {
            img_music_cover.setImageResource(R.drawable.music_cover_default);
            if (Config.isFord()) {
                vBackground.setVisibility(View.VISIBLE);
                vBackground.setBackgroundResource(R.drawable.bg_blur_def);
            } else {
                // This branch is reached only with a context, which getResources needs. The
                // blurred backdrop arrives later through the observer and becomes visible only on
                // success.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_blur_def);
                BlurUtil.getForegroundDrawable(bitmap, 5,
                        15, mActivity)
                        .subscribe(new SingleObserver<Drawable>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onSuccess(@NonNull Drawable drawable) {
                                vBackground.setVisibility(View.VISIBLE);
                                vBackground.setBackground(drawable);
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {

                            }
                        });
            }
        }
    }

    /**
     * Binds the views and wires the taps that do not depend on the source; init later wires the
     * mode, collection, rewind and forward buttons. The progress bar is disabled, so it only moves
     * when the code sets it.
     */
    private void findView(View rootView) {
        ll_seekbar = rootView.findViewById(R.id.ll_seekbar);
        tv_name = rootView.findViewById(R.id.tv_name);
        tv_src_name = rootView.findViewById(R.id.tv_src_name);
        img_model = rootView.findViewById(R.id.iv_model);
        rl_play_list = rootView.findViewById(R.id.rl_play_list);
        sb_progress = rootView.findViewById(R.id.sb_progress);
        sb_progress.setEnabled(false);
        tv_start = rootView.findViewById(R.id.tv_start);
        tv_end = rootView.findViewById(R.id.tv_end);
        tv_empty_page = rootView.findViewById(R.id.tv_empty_page);
        img_music_prev = rootView.findViewById(R.id.img_music_prev);
        img_music_next = rootView.findViewById(R.id.img_music_next);
        img_music_playpause = rootView.findViewById(R.id.img_music_playpause);
        mIvCollection = rootView.findViewById(R.id.fragment_xmly_play_iv_col);
        mIvRewind = rootView.findViewById(R.id.fragment_xmly_play_iv_rewind);
        mIvForward = rootView.findViewById(R.id.fragment_xmly_play_iv_forward);
        vButton = rootView.findViewById(R.id.ll_button);
        vBack = rootView.findViewById(R.id.img_back);
        img_music_cover = rootView.findViewById(R.id.img_music_cover);
        img_music_cover_bg = rootView.findViewById(R.id.img_music_cover_bg);

        img_music_prev.setVisibility(isWrcGuideShow() ? View.GONE : View.VISIBLE);

        rl_play_list.setOnClickListener(mSingleClickListener);
        img_music_prev.setOnClickListener(mSingleClickListener);
        img_music_next.setOnClickListener(mSingleClickListener);
        img_music_playpause.setOnClickListener(mSingleClickListener);
        vBack.setOnClickListener(mSingleClickListener);
        vBackground = rootView.findViewById(R.id.iv_blur);
        mCoverLayout = rootView.findViewById(R.id.cl_cover);
        mCoverLayout.setVisibility(View.VISIBLE);
        mWindow = rootView.findViewById(R.id.fragment_xmly_play_iv_foreground);
        mQQWindow = rootView.findViewById(R.id.qq_list_window);
    }

    /**
     * Sets the screen up for the current source and playing list, and runs again after a list
     * update and on the speech list-change event. It returns early without a MusicPlaying object,
     * and also when no album is playing, after setting a source label as the title; mAudioList
     * then keeps its earlier value.
     */
    private void init() {
        L.d(TAG, "init");
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying == null) {
            return;
        }
        // mPlaySource is reread on each run, so getPlaySource reflects the source at the last
        // init.
        mPlaySource = musicPlaying.getCurrentMusicType();
        if (presenter != null) {
            presenter.updatePlaySource(mPlaySource);
        }
        vButton.setVisibility("xmly".equals(mPlaySource) ? View.VISIBLE : View.GONE);

        mIvCollection.setOnClickListener(mSingleClickListener);

        mIvRewind.setOnClickListener(mQuickSingleClickListener);
        mIvForward.setOnClickListener(mQuickSingleClickListener);
        // For "qplay" the ordinary list window is hidden, otherwise the qplay window is; the list
        // button later opens the remaining one.
        if (TextUtils.equals("qplay", mPlaySource)) {
            img_model.setOnClickListener(mSingleClickListener);
            tv_src_name.setVisibility(View.VISIBLE);
            mWindow.setVisibility(View.GONE);
        } else {
            mQQWindow.setVisibility(View.GONE);
        }
        AudioAlbum album = musicPlaying.getPlayingAudioAlbum();
        if (album == null) {
            if ("local".equals(musicPlaying.getCurrentMusicType())) {
                tv_name.setText(getString(R.string.native_player));
            } else if ("xmly".equals(musicPlaying.getCurrentMusicType())){
                tv_name.setText(getString(R.string.network_xmly));
            } else if ("radio".equals(musicPlaying.getCurrentMusicType())) {
                tv_name.setText(getString(R.string.network_radio));
            } else {
                tv_name.setText(getString(R.string.music_qq_music));
            }
            return;
        }
        if ("radio".equals(album.getSource())) {
            img_model.setImageResource(R.drawable.music_order_selector);
        } else {
            img_model.setImageResource(R.drawable.music_order_selector);
            if (TextUtils.equals("xmly", album.getSource())) {
                // For "xmly" the collection button appears only when a non-empty xmly_access_token
                // is stored.
                if (TextUtils.isEmpty(SpMusicUtil.getString(getContext(), "xmly_access_token", ""))) {
                    mIvCollection.setVisibility(View.GONE);
                } else {
                    mIvCollection.setVisibility(View.VISIBLE);
                }
            }
        }
        img_model.setOnClickListener(mSingleClickListener);
        // The mode icon follows the current play model; playingModel reads the album itself and
        // leaves radio and qplay unchanged.
        playingModel(musicPlaying.getPlayModel(), null);

        // Cover and backdrop are cleared before the list check; only the non-empty branch reloads
        // them through playingInfo.
        vBackground.setVisibility(View.INVISIBLE);
        img_music_cover.setImageResource(R.drawable.transparent);

        tv_empty_page.setVisibility(View.VISIBLE);

        mAudioList = new ArrayList<>();
        // presenter is used without a null check, so initPresenter must run first, as initView
        // does.
        List<AudioInfo> playingList = presenter.getPlayingList();
        // An empty list shows the album name, or the local-player label for a local or nameless
        // album, and swaps the progress row for the empty-page message. qplay keeps the progress
        // row, since its times come through onCurrentTimeGet and onTotalTimeGet.
        if (playingList.size() == 0) {
            if (TextUtils.isEmpty(album.getName()) || "local".equals(album.getSource())) {
                if (context != null) {
                    tv_name.setText(context.getString(R.string.native_player));
                }
            } else {
                tv_name.setText(album.getName());
            }
            vBackground.setVisibility(View.INVISIBLE);
            img_music_cover.setImageResource(R.drawable.transparent);
            if (TextUtils.equals(getPlaySource(), "qplay")) {
                tv_empty_page.setVisibility(View.GONE);
                ll_seekbar.setVisibility(View.VISIBLE);
            } else {
                tv_empty_page.setVisibility(View.VISIBLE);
                ll_seekbar.setVisibility(View.INVISIBLE);
            }
            tv_src_name.setText("");
            img_model.setImageResource(R.drawable.music_order_selector);
        } else {
            tv_empty_page.setVisibility(View.GONE);
            ll_seekbar.setVisibility(View.VISIBLE);
            mAudioList.addAll(playingList);
            // The list entry's title is shown only when position is in range; playingInfo then
            // replaces it with the playing track's title when that title is non-empty.
            if (null != mAudioList && position >= 0 && position < playingList.size() && null != playingList) {
                tv_name.setText(playingList.get(position).getTitle());
            }
            playingInfo(false);
        }
    }

    /**
     * Main-thread handler for the delayed seek and the cover reload; onDestroyView removes
     * everything still posted to it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Source of the current MusicPlaying as read in init; while it is empty, getPlaySource asks
     * MusicPlaying directly.
     */
    private String mPlaySource;

    /**
     * Bundle.getInt yields 0 when arguments exist but lack "position"; without arguments position
     * keeps its current value. The presenter is created for the current source and then
     * initialised with this fragment as its view.
     */
    private void initPresenter() {
        Bundle bundle = getArguments();
        if (null != bundle) {
            position = bundle.getInt("position");
        }
        presenter = new PlayingPresenter(mActivity, getPlaySource());
        this.presenter.init(mActivity, this, position);
    }

    /**
     * Order matters: views must exist before the presenter and init touch them, and init needs the
     * presenter. The list window is filled last, the qplay one for that source and mWindow
     * otherwise.
     */
    @Override
    public void initView(View rootView) {
        findView(rootView);
        // Worked out before any cover load, since the rounded-corner radius uses it.
        mImageSize = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.92 - ScreenUtils.dp2px(mActivity, 3 * 2));
        L.i(TAG, "cover image size:" + mImageSize);
        initPresenter();
        init();
        if (presenter.isQQMusicPlay()) {
            mQQWindow.onPlayListChanged();
        } else {
            mWindow.initData(getPlaySource());
        }
    }


    /**
     * Handles the main buttons with 500 passed to OnSingleClickListener. Mode, previous, next and
     * play/pause show a toast and stop when the local list is empty and the source is not qplay.
     * Every tap then needs a MusicPlaying object and a stored playing album, read as JSON under a
     * key chosen by source.
     */
    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener(500) {

        @Override
        public void onSingleClick(View view) {
            if ((view.getId() == R.id.iv_model
                    || view.getId() == R.id.img_music_prev
                    || view.getId() == R.id.img_music_next
                    || view.getId() == R.id.img_music_playpause)
                    && mAudioList != null && mAudioList.size() == 0 && !presenter.isQQMusicPlay()) {
                img_model.setImageResource(R.drawable.music_order_selector);
                CToast.show(getString(R.string.empty_music_list));
                return;
            }

            if (MusicPlayingManager.get().getMusicPlaying() == null) {
                return;
            }
            // A parse exception drops the tap; an empty or missing stored value leaves the album
            // null, which is handled below.
            AudioAlbum jsonAudioAlbum = null;
            try {
                if (TextUtils.equals(getPlaySource(), "qplay")) {
                    jsonAudioAlbum = GsonUtils.fromJson(SpMusicUtil.getString(getContext(), "SP_QQ_PLAYING_ALBUM", ""), AudioAlbum.class);
                } else if (TextUtils.equals(getPlaySource(), "xmly")) {
                    jsonAudioAlbum = GsonUtils.fromJson(SpMusicUtil.getString(getContext(), "SP_XMLY_PLAYING_ALBUM", ""), AudioAlbum.class);
                } else if (TextUtils.equals(getPlaySource(), "radio")) {
                    jsonAudioAlbum = GsonUtils.fromJson(SpMusicUtil.getString(getContext(), "SP_RADIO_PLAYING_ALBUM", ""), AudioAlbum.class);
                } else {
                    jsonAudioAlbum = GsonUtils.fromJson(SpMusicUtil.getString(getContext(), "SP_PLAYING_ALBUM", ""), AudioAlbum.class);
                }
            } catch (Exception e) {
                return;
            }
            // Without a stored album only the back button still works, unless the source is qplay.
            if (jsonAudioAlbum == null && view.getId() != R.id.img_back && !presenter.isQQMusicPlay()) {
                return;
            }
            if (view.getId() == R.id.img_music_next) {
                presenter.next("BTN_CLICK");
            } else if (view.getId() == R.id.img_music_prev) {
                presenter.prevous("BTN_CLICK");
            } else if (view.getId() == R.id.iv_model) {
                presenter.switchNextModel();
                resetClickTime();
            } else if (view.getId() == R.id.img_music_playpause) {
                presenter.pauseOrResume("BTN_CLICK", 1);
            } else if (view.getId() == R.id.img_back) {
                mActivity.onBackPressed();
            } else if (view.getId() == R.id.fragment_xmly_play_iv_col) {
                presenter.addOrCancelCollection();
            } else if (view.getId() == R.id.rl_play_list) {
                // For qplay the qplay window opens; otherwise mWindow is refreshed and scrolled
                // for the current source before it is shown.
                if (presenter.isQQMusicPlay()) {
                    mQQWindow.setVisibility(View.VISIBLE);
                } else {
                    if (mWindow != null) {
                        mWindow.refreshDataAndSmoothScrollTo(getPlaySource());
                        mWindow.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };


    /**
     * Rebuilds the whole screen through init when the presenter reports a new playing list;
     * onlyRefreshList also calls it when a refreshed list is empty.
     */
    @Override
    public void updatePlayingListSuccess() {
        init();
    }

    /**
     * Fills title, artist, collection icon and cover from the MusicPlaying state, and stops early
     * for qplay, whose details come through onSongChanged. The empty-page message is hidden first,
     * even when the method then returns early.
     */
    @Override
    public void playingInfo(boolean isPlaying) {
        L.d(TAG, "playingInfo - start");
        tv_empty_page.setVisibility(View.GONE);
        final MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying == null || presenter.isQQMusicPlay()) {
            return;
        }
        AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
        AudioAlbum audioAlbum = musicPlaying.getPlayingAudioAlbum();
        if (audioInfo == null || TextUtils.isEmpty(audioInfo.getTitle())) {
            return;
        }
        L.d(TAG, "playingInfo : " + audioInfo.getTitle());
        tv_name.setText(audioInfo.getTitle());
        if (audioAlbum != null) {
            // Only a positive played position replaces currentLength, so a reported 0 keeps the
            // last known value for rewind and forward.
            if (audioInfo.getPlayed_mills() > 0) {
                currentLength = audioInfo.getPlayed_mills();
                L.d(TAG, "currentLength playingInfo " + currentLength);
            }
            totalLength = audioInfo.getDuration();
            if ("xmly".equals(audioAlbum.getSource())) {
                tv_src_name.setVisibility(View.VISIBLE);
                tv_src_name.setText(TextUtils.isEmpty(audioInfo.getArtist()) ? "" : audioInfo.getArtist());
                if (audioInfo.is_favourite()) {
                    mIvCollection.setImageResource(R.drawable.xmly_play_collected);
                } else {
                    mIvCollection.setImageResource(R.drawable.xmly_play_uncollected);
                }
                loadCover();
            } else if ("local".equals(audioAlbum.getSource())) {
                tv_src_name.setVisibility(View.VISIBLE);
                if (context != null) {
                    context.getResources().getString(R.string.music_source_from);
                    context.getResources().getString(R.string.native_player);
                }
                tv_src_name.setText(audioInfo.getArtist());
                loadCover();
            } else if ("qplay".equals(audioAlbum.getSource())) {
                tv_src_name.setVisibility(View.VISIBLE);
                if (context != null) {
                    context.getResources().getString(R.string.music_source_from);
                    context.getResources().getString(R.string.music_qq_music);
                }
                tv_src_name.setText(audioInfo.getArtist());
                // A playing qplay track gets no cover here; otherwise loadCover is asked, which
                // loads images only for local, xmly and radio albums.
                if (isPlaying) {
                    showDefaultCover(false);
                } else {
                    loadCover();
                }
            }
        }

    }

    /**
     * Replaces the local list and the window contents on the UI thread, then hands mAudioList to
     * MusicPlaying with index -1. Nothing happens when the fragment is not attached or the list is
     * null.
     */
    @Override
    public void refreshList(final List<AudioInfo> musicAudioList) {
        if (!isAdded() || getActivity() == null || musicAudioList == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (mAudioList != null) {
                mAudioList.clear();
            }
            if (mAudioList != null) {
                mAudioList.addAll(musicAudioList);
            }
            if (mWindow != null) {
                mWindow.refreshAdapterList(musicAudioList);
            }
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                musicPlaying.setAudioInfoList(mAudioList, -1);
            }
        });

    }

    /**
     * Updates only the local list, not the window or MusicPlaying; an empty result makes init
     * rebuild the screen for an empty list.
     */
    @Override
    public void onlyRefreshList(final List<AudioInfo> musicAudioList) {
        if (musicAudioList == null || getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (mAudioList != null) {
                mAudioList.clear();
                mAudioList.addAll(musicAudioList);
            }
            if (musicAudioList.size() == 0) {
                updatePlayingListSuccess();
            }
        });
    }

    /**
     * Switches the collection icon between the collected and uncollected images.
     */
    @Override
    public void updateIsFavi(boolean isFavi) {
        if (isFavi) {
            mIvCollection.setImageResource(R.drawable.xmly_play_collected);
        } else {
            mIvCollection.setImageResource(R.drawable.xmly_play_uncollected);
        }
    }

    /**
     * Shows the play icon; for qplay the icon is set by onStateChanged instead.
     */
    @Override
    public void pause(boolean fromUser) {
        if (!presenter.isQQMusicPlay()) {
            img_music_playpause.setImageResource(R.drawable.music_playing_play_selector);
        }
    }


    /**
     * Shows the pause icon; for qplay the icon is set by onStateChanged instead.
     */
    @Override
    public void resume() {
        if (!presenter.isQQMusicPlay()) {
            img_music_playpause.setImageResource(R.drawable.music_playing_pause_selector);
        }
    }

    @Override
    public void setLoadingMoreList(int state) {

    }

    @Override
    public void serverError() {

    }

    /**
     * Runs on the UI thread while attached: netErr -1 shows a network message, any other value
     * shows the end-of-list toast.
     */
    @Override
    public void loadNoMore(final int netErr) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (netErr == -1) {
                Toast.makeText(context, R.string.stander_network_avoid, Toast.LENGTH_SHORT).show();
            } else {
                CToast.show(R.string.the_curr_is_the_last_position);
            }
        });
    }

    @Override
    public void onExecuteError(String msg, int nErr) {
    }


    @Override
    public void onError(String msg) {
        CToast.show(msg);
    }

    /**
     * Active means attached to an activity.
     */
    @Override
    public boolean isActive() {
        return this.isAdded();
    }

    /**
     * bufferPos is a percentage scaled to the bar's maximum in seconds; multiplying before
     * dividing keeps integer precision, so a maximum of 240 at 33% gives 240 * 33 / 100 = 79.
     */
    @Override
    public void playingBufferProgress(int bufferPos) {
        if (presenter.isQQMusicPlay()) {
            return;
        }
        int dur = sb_progress.getMax();
        int pos = dur * bufferPos / 100;
        sb_progress.setSecondaryProgress(pos);
    }

    /**
     * Sets the icon for Order, Single or Random; any other model leaves it unchanged. Radio albums
     * and the qplay source are skipped, the latter being updated through onPlayModeChanged.
     */
    @Override
    public void playingModel(MusicPlaying.MusicPlayModel playModel, String source) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        AudioAlbum jsonAudioAlbum = null;
        if (musicPlaying == null) {
            jsonAudioAlbum = null;
        } else {
            jsonAudioAlbum = musicPlaying.getPlayingAudioAlbum();
        }
        if (jsonAudioAlbum != null && "radio".equalsIgnoreCase(jsonAudioAlbum.getSource())) {
            return;
        }
        if (TextUtils.equals("qplay", mPlaySource)) {
            return;
        }
        if (playModel == MusicPlaying.MusicPlayModel.Order) {
            img_model.setImageResource(R.drawable.music_order_selector);
        } else if (playModel == MusicPlaying.MusicPlayModel.Single) {
            img_model.setImageResource(R.drawable.music_single_selector);
        } else if (playModel == MusicPlaying.MusicPlayModel.Random) {
            img_model.setImageResource(R.drawable.music_random_selector);
        }
    }

    /**
     * currentDur is in milliseconds: the label shows it formatted and the bar shows whole seconds.
     * A 0 is still drawn but does not reset currentLength.
     */
    @Override
    public void playingProgress(long currentDur, int percentPos) {
        if (presenter.isQQMusicPlay()) {
            return;
        }
        if (currentDur != 0) {
            currentLength = currentDur;
        }
        L.d(TAG, "currentLength playingProgress " + currentLength);
        tv_start.setText(MusicUtils.convertMusicDur2Time((int) currentDur));
        sb_progress.setProgress((int) (currentDur / 1000));
    }

    /**
     * Sets the end label and the bar maximum in seconds, the scale that playingProgress and the
     * seek methods use.
     */
    @Override
    public void playingTotalLength(long totalDur) {
        if (presenter.isQQMusicPlay()) {
            return;
        }
        tv_end.setText(MusicUtils.convertMusicDur2Time((int) totalDur));
        sb_progress.setMax((int) totalDur / 1000);
    }

    /**
     * Marks the playing entry in the ordinary list window.
     */
    @Override
    public void playingPosition(int pos) {
        if (mWindow != null) {
            mWindow.setPlayingPosition(pos);
        }
    }

    @Override
    public int getRangeView() {
        return R.layout.fragment_music_playing;
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }

    /**
     * Once the presenter is set up, shows the pause icon if the service is already playing;
     * otherwise the icon keeps its default.
     */
    @Override
    public void initSuccess() {
        if (MusicServiceManager.get().isPlaying()) {
            resume();
        }
    }

    /**
     * Empties the list and window and resets the bar; skipped for qplay or before init has built
     * mAudioList.
     */
    @Override
    public void clearAllStatus() {
        if (mAudioList == null || presenter.isQQMusicPlay()) {
            return;
        }
        mAudioList.clear();
        if (mWindow != null) {
            mWindow.clearAllStatus();
        }
        sb_progress.setProgress(0);
    }

    /**
     * Registration is guarded because EventBus throws when the same subscriber registers twice;
     * onDestroyView unregisters.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Back first closes the ordinary list window if it is open and consumes the press; otherwise
     * the base class decides.
     */
    @Override
    public boolean onBackPressed() {
        if (mWindow != null && mWindow.getVisibility() == View.VISIBLE) {
            mWindow.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Slides in from the bottom when entering and out toward the bottom when leaving.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter) {
            return AnimationUtils.loadAnimation(context, R.anim.bottom_top_in);

        } else {
            return AnimationUtils.loadAnimation(context, R.anim.top_bottom_out);
        }
    }

    /**
     * Releases the presenter, EventBus, the presenter link on MusicPlaying, and then every pending
     * handler post, including a queued seek or cover reload, so none of them touches views that no
     * longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.destroy();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            musicPlaying.setPlayingPresenter(null);
        }
        mHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Prefers mPlaySource; while it is empty, asks MusicPlaying for the current type, and returns
     * the empty value itself when there is no MusicPlaying.
     */
    public String getPlaySource() {
        if (TextUtils.isEmpty(mPlaySource)) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                return musicPlaying.getCurrentMusicType();
            } else {
                return mPlaySource;
            }
        }
        return mPlaySource;
    }

    /**
     * Handles the qplay path: shows title, singer and a round album cover with a blurred backdrop
     * for the new song, then tells the qplay list window. The default cover is set first so the
     * previous song's image does not linger during the load. A null song is ignored.
     */
    @Override
    public void onSongChanged(Data.Song song) {
        if (song == null) {
            return;
        }
        L.d(TAG, "onSongChanged : " + song.getTitle());
        img_music_cover.setImageResource(R.drawable.music_cover_default);
        tv_name.setText(song.getTitle());
        tv_src_name.setText(song.getSinger().getTitle());
        Glide.with(mActivity).asBitmap().load(song.getAlbum().getCoverUri()).apply(RequestOptions.bitmapTransform(new RoundedCorners(mImageSize / 2)).error(R.drawable.music_cover_default).
                placeholder(R.drawable.music_cover_default)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                img_music_cover_bg.setVisibility(View.VISIBLE);
                img_music_cover.setImageBitmap(resource);
                BlurUtil.getForegroundDrawable(resource, 5,
                        15, mActivity)
                        .subscribe(new SingleObserver<Drawable>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onSuccess(@NonNull Drawable drawable) {
                                vBackground.setBackground(drawable);
                                vBackground.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {

                            }
                        });
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
        mQQWindow.onSongChanged();
    }

    /**
     * Unlike playingProgress, the value goes to the bar unchanged, on the same scale as the
     * maximum set in onTotalTimeGet.
     */
    @Override
    public void onCurrentTimeGet(int currentTime) {
        tv_start.setText(MusicUtils.convertMusicDur2Time(currentTime));
        sb_progress.setProgress(currentTime);
    }

    /**
     * Sets the end label and the bar maximum without dividing, matching the values
     * onCurrentTimeGet passes to the bar.
     */
    @Override
    public void onTotalTimeGet(int totalTime) {
        tv_end.setText(MusicUtils.convertMusicDur2Time(totalTime));
        sb_progress.setMax(totalTime);
    }

    /**
     * Runs on the main thread for string events: download completion refreshes the download list,
     * a speech list change re-runs init, and a finished picture fetch reloads the cover.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if (EventConstants.DOWNLOAD_COMPLETE.VALUE.equals(event)) {
            presenter.refreshDownloadList();
        } else if (EventConstants.MUSIC_SPEECH_CHANGE_AUDIOLIST.VALUE.equals(event)) {
            init();
        } else if (EventConstants.ON_GET_PIC_COMPLETE.VALUE.equals(event)) {
            // Posted rather than called, so the reload runs on a later main-loop turn and is
            // dropped if onDestroyView clears the handler first.
            mHandler.post(this::loadCover);
        }
    }

    /**
     * Resets both bar values and both labels to zero for the new track until its progress and
     * length arrive.
     */
    @Override
    public void onPlayNewSong() {
        if (presenter.isQQMusicPlay()) {
            return;
        }
        sb_progress.setProgress(0);
        sb_progress.setSecondaryProgress(0);
        tv_start.setText(MusicUtils.convertMusicDur2Time(0));
        tv_end.setText(MusicUtils.convertMusicDur2Time(0));
    }

    /**
     * State 4 shows the pause icon; any other value shows the play icon.
     */
    @Override
    public void onStateChanged(int state) {

        L.i(TAG, "onStateChanged->" + state);
        if (state == 4) {
            img_music_playpause.setImageResource(R.drawable.music_playing_pause_selector);
        } else {
            img_music_playpause.setImageResource(R.drawable.music_playing_play_selector);
        }
    }

    /**
     * Mode 0 shows the order icon, 1 the single icon, and any other value the random icon.
     */
    @Override
    public void onPlayModeChanged(int mode) {

        if (mode == 0) {
            img_model.setImageResource(R.drawable.music_order_selector);
        } else if (mode == 1) {
            img_model.setImageResource(R.drawable.music_single_selector);
        } else {
            img_model.setImageResource(R.drawable.music_random_selector);
        }
    }

    /**
     * Passes the list change on to the qplay window when it exists.
     */
    @Override
    public void onPlayListChanged() {
        if (mQQWindow != null) {
            mQQWindow.onPlayListChanged();
        }
    }

    @Override
    public void onHlsException() {

    }

    /**
     * Each timer tick asks the presenter for the current time.
     */
    @Override
    public void onTimerSchedule() {
        presenter.getCurrentTime();
    }

    /**
     * For qplay, leaves the screen at once when the presenter is not connected. Otherwise qplay
     * refreshes through presenter.onSongPlayError, and other sources redraw through
     * playingInfo(false).
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mActivity != null && presenter != null
                && presenter.isQQMusicPlay() && !presenter.isConnected()) {
            mActivity.onBackPressed();
            return;
        }
        L.d(TAG, "MusicPlayingFragment-->onResume");
        if (presenter.isQQMusicPlay()) {
            presenter.onSongPlayError();
        } else {
            playingInfo(false);
        }
    }

    @Override
    public boolean onLeftUpKey(int keyCode) {
        // The listener is installed before the call, so MUSIC_PALYER_PRE_F is reported through
        // MobclickAgent.onAction only when the presenter signals success. Returning true marks the
        // key as handled.
        presenter.setClickStatusListener(new ClickPlayStatusListener() {
            @Override
            public void clickPlayFail() {
            }

            @Override
            public void clickPlaySuccess(AudioAlbum audioAlbum, AudioInfo audioInfo) {
                MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MUSIC_PALYER_PRE_F.toString());
            }
        });
        presenter.prevous("WRC_CLICK");
        return true;
    }

    /**
     * Only reports the key action; playback is not changed.
     */
    @Override
    public boolean onLeftDownKey(int keyCode) {
        MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MUSIC_PALYER_MORE_F.toString());
        return true;
    }

    @Override
    public boolean onRightUpKey(int keyCode) {
        // Same pattern as onLeftUpKey for the next track, reporting MUSIC_PALYER_NEXT_F on
        // success.
        presenter.setClickStatusListener(new ClickPlayStatusListener() {
            @Override
            public void clickPlayFail() {
            }

            @Override
            public void clickPlaySuccess(AudioAlbum audioAlbum, AudioInfo audioInfo) {
                MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MUSIC_PALYER_NEXT_F.toString());
            }
        });
        presenter.next("WRC_CLICK");
        return true;
    }

    @Override
    public boolean onRightDownKey(int keyCode) {
        // Same pattern for play and pause, reporting MUSIC_PALYER_PLAYPAUSE_F on success.
        presenter.setClickStatusListener(new ClickPlayStatusListener() {
            @Override
            public void clickPlayFail() {
            }

            @Override
            public void clickPlaySuccess(AudioAlbum audioAlbum, AudioInfo audioInfo) {
                MobclickAgent.onAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MUSIC_PALYER_PLAYPAUSE_F.toString());
            }
        });
        presenter.pauseOrResume("WRC_CLICK", 1);
        return true;
    }

    /**
     * The center and mini keys are not handled here; they return -1 or false.
     */
    @Override
    public int onCenterKey(int keyCode) {
        return -1;
    }

    @Override
    public int onMiniCenterKey(int keyCode) {
        return -1;
    }

    @Override
    public boolean onMiniLeftKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onMiniRightKey(int keyCode) {
        return false;
    }

    /**
     * Applies theme colours to the four text views, swaps the seek bar drawable and passes the
     * theme on to both list windows.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        tv_name.setTextColor(theme.color(R.color.C_Text_Main));
        tv_src_name.setTextColor(theme.color(R.color.C_Text_Scend));
        tv_start.setTextColor(theme.color(R.color.C_Text_Scend));
        tv_end.setTextColor(theme.color(R.color.C_Text_Scend));
        Drawable seekBarDrawable = theme.drawable(getContext(), R.drawable.theme_music_playback_playingbar_seekbar_style);
        sb_progress.setProgressDrawable(seekBarDrawable);
        mWindow.onThemeChanged(theme);
        mQQWindow.onThemeChanged(theme);
    }

    @Override
    public void onSettingChangeListener(String key, int value) {

    }
}
