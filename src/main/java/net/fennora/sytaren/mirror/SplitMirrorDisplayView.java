/*
 * Shows a phone's mirrored screen inside a split area of a larger display, and animates that area
 * as mirroring starts, stops or changes orientation. setPalaceHolderView stores the two
 * placeholder views and posts initViews, which inflates the children, computes the portrait and
 * landscape mirror sizes and registers this view as the listener of SplitMirrorManager. The
 * manager then drives the view through onStartMirror, onMirror and onStopMirror. Those callbacks
 * resize this view and a placeholder with ValueAnimators, play a rotate-and-fade overlay after an
 * orientation switch, and report the mirrored area and control bar to MediaProjectService so it
 * can track them.
 */
package net.fennora.sytaren.mirror;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.OpenMirrorAppBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.OnSplitMirrorListener;
import net.fennora.sytaren.common.base.SplitMirrorConfig;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.SplitMirrorManagerInterface;
import net.fennora.sytaren.common.base.SplitMirrorPosition;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorPoiSelectDriver;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ProjectionFloatWindowUtil;
import net.fennora.sytaren.utils.RtlUtils;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

/**
 * The view is clickable from construction, so touches on the mirror area are consumed by it and do
 * not reach views underneath.
 */
public class SplitMirrorDisplayView extends ConstraintLayout implements OnSplitMirrorListener {

    private static final String TAG = "SplitMirrorDisplayView";
    /**
     * Receives every mirrored frame through onMirror and supplies the bitmap that the orientation
     * button captures as the snapshot.
     */
    private SplitMirrorImageView imageView;
    private SplitMirrorControlLayout controlLayout;
    private View startPlaceholder, endPlaceholder;
    /**
     * Set by setOnSplitMirrorStatusListener and cleared in onDestroy; every callback checks it for
     * null before use.
     */
    private OnSplitMirrorStatusListener statusListener;
    /**
     * At most one of each is kept; a new start or stop cancels whichever animator is still
     * running, so only the latest resize applies to the layout params.
     */
    private ValueAnimator startAnimator, stopAnimator;
    /**
     * Captured only when the orientation button is pressed and recycled in onStopMirror, so the
     * rotate overlay in onStartMirror plays only for a start that follows an orientation switch.
     */
    private Bitmap snapshot;
    private Rect portraitRect, landscapeRect;

    /**
     * Non-null only between onStartMirror and onStopMirror; onMoveFinish and
     * checkSetMirrorOverlayPosition use it, and null means the overlay position is released.
     */
    private Rect mirrorRect;
    private boolean portrait;
    private SplitMirrorPosition position;

    public SplitMirrorDisplayView(Context context) {
        this(context, null);
    }

    public SplitMirrorDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplitMirrorDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    /**
     * The child count guard keeps the layout from being inflated, and the listener from being
     * registered, more than once.
     */
    private void initViews() {
        if (getChildCount() > 0) {
            return;
        }
        inflate(getContext(), R.layout.view_split_mirror_display_image, this);
        imageView = findViewById(R.id.display_view);
        controlLayout = findViewById(R.id.v_split_mirror_control);
        controlLayout.setOnActionListener(new SplitMirrorControlLayout.OnActionListener() {
            @Override
            public void onMirrorHomeClick() {
                // A locked or dark screen blocks this action and shows a toast instead.
                if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                    MToast.show(getContext(), R.string.not_support_operation_unlock_screen);
                    return;
                }
                // If a voice session is running, the click only ends that session and does not
                // switch to the launcher; a second click is then needed.
                if (destroyVoice()) {
                    L.w(TAG, "return by destroyVoice()");
                    return;
                }
                OpenMirrorAppBridge.getImpl().toPhoneLauncher();
            }

            @Override
            public void onStopMirrorClick() {
                // Stopping also releases any forced orientation, by passing false to the same
                // bridge call that the orientation button uses.
                SplitMirrorManager.getInstance().stopMirror();
                ActivityBridge.getImpl().enforceLandscapeOrPortrait(false, 0);
            }

            @Override
            public void onChangeOrientationClick() {
                if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                    MToast.show(getContext(), R.string.not_support_operation_unlock_screen);
                    return;
                }
                // Switching orientation is refused while ActivityStackManager reports the app as
                // started; the same check in onStartMirror skips the overlay animation.
                if (ActivityStackManager.getInstance().isAppStarted()) {
                    MToast.show(getContext(), R.string.not_support_operation);
                    return;
                }
                if (destroyVoice()) {
                    L.w(TAG, "return by destroyVoice()");
                    return;
                }
                // The current frame is stored so that the onStartMirror call that follows the
                // rotation can play the snapshot rotating into the new shape.
                SplitMirrorDisplayView.this.snapshot = Bitmap.createBitmap(imageView.getBitmap());
                WindowManager windowManager = (WindowManager) MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
                int displayRotation = windowManager.getDefaultDisplay().getRotation();
                L.d(TAG, "ECP_BTN_ENFORCE_OR_CANCEL_LANDSCAPE displayRotation:" + SplitMirrorManager.formatRotation(displayRotation));
                // Rotation 0 or 180 means the phone is upright, so landscape is requested;
                // rotation 90 or 270 requests portrait, which makes the button a toggle.
                boolean landscape = displayRotation != Surface.ROTATION_90 && displayRotation != Surface.ROTATION_270;
                ActivityBridge.getImpl().enforceLandscapeOrPortrait(landscape, 0);
            }

            @Override
            public void onMoveFinish(Rect rect) {
                // The rect passed to the callback is not used; the stored mirrorRect is sent again
                // so that MediaProjectService gets the moved control bar's new hit and visible
                // rects.
                if (mirrorRect != null) {
                    //更新坐标
                    updateMirrorOverlayPosition(SplitMirrorDisplayView.this.mirrorRect, portrait);
                }
            }
        });
        SplitMirrorManagerInterface splitMirrorManager = SplitMirrorManager.getInstance();
        DisplayMetrics phoneRealDisplayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(phoneRealDisplayMetrics);
        final DisplayMetrics splitDisplayMetrics = getResources().getDisplayMetrics();
        L.d(TAG, "phoneRealDisplayMetrics:" + phoneRealDisplayMetrics + ", splitDisplayMetrics:" + splitDisplayMetrics);

        // The shorter and longer sides of the phone's real screen are used whatever its current
        // rotation, so the ratio is always width over height in portrait.
        final int w = Math.min(phoneRealDisplayMetrics.widthPixels, phoneRealDisplayMetrics.heightPixels);
        final int h = Math.max(phoneRealDisplayMetrics.widthPixels, phoneRealDisplayMetrics.heightPixels);
        double margin = DimenUtil.getDimension(getContext(), R.dimen.r_4);

        // The portrait mirror fills the split display's height minus a margin on top and bottom
        // and keeps the phone's aspect ratio. For example, a 1080x2400 phone gives a ratio of
        // 0.45; with a split height of 720 and a margin of 16, portraitH is 688 and portraitW
        // rounds from 309.6 to 310.
        double ratio = (double) w / (double) h;
        double portraitH = splitDisplayMetrics.heightPixels - margin * 2;
        double portraitW = ratio * portraitH;
        portraitRect = new Rect(0, 0, (int) Math.round(portraitW), (int) Math.round(portraitH));
        // Landscape mirroring uses the whole split display with no margin.
        landscapeRect = new Rect(0, 0, splitDisplayMetrics.widthPixels, splitDisplayMetrics.heightPixels);
        L.d(TAG, "ratio:" + ratio + ", portrait:" + portraitRect + ", landscape:" + landscapeRect);

        SplitMirrorConfig config = new SplitMirrorConfig.Builder()
                .setPortraitRect(portraitRect)
                .setLandscapeRect(landscapeRect)
                .setSplitDisplayMetrics(splitDisplayMetrics)
                .build();
        // The manager is configured before the listener is attached, so the sizes are in place
        // before any start callback can refer to them.
        splitMirrorManager.initSplitDisplay(config);
        SplitMirrorManager.getInstance().setOnSplitMirrorListener(this);
    }

    private boolean isStartPosition(SplitMirrorPosition position) {
        boolean isStartPosition = position == SplitMirrorPosition.START;
        return isStartPosition;
    }

    /**
     * The 600 ms delay gives the layout time to settle before the control bar is measured; nothing
     * is sent if mirroring has stopped in the meantime.
     */
    public void checkSetMirrorOverlayPosition() {
        postDelayed(() -> {
            if (SplitMirrorManager.getInstance().onMirroring()) {
                updateMirrorOverlayPosition(mirrorRect, portrait);
            }
        }, 600);
    }

    /**
     * The control bar's hit rect gives its top-left corner within this view, and its local visible
     * rect gives the part that is on screen; both are sent with the mirror rect and an origin for
     * the mirror on the split display.
     */
    private void updateMirrorOverlayPosition(Rect rect, boolean portrait) {
        if (rect == null) {
            //释放
            MediaProjectService.getInstance().setMirrorOverlayPosition(null, null, null, null);
        } else {
            Rect visibleRect = new Rect();

            Rect r = new Rect();
            controlLayout.getHitRect(r);
            Point point = new Point(r.left, r.top);
            controlLayout.getLocalVisibleRect(visibleRect);

            if (portrait) {
                if (isStartPosition(position)) {
                    // In portrait at the start position, and in all landscape cases, the mirror
                    // begins at the display's top-left corner.
                    MediaProjectService.getInstance().setMirrorOverlayPosition(new Point(0, 0), rect, point, visibleRect);
                } else {
                    // end position: the overlay is aligned to the right edge of the split display
                    DisplayMetrics bodyMetrics = getResources().getDisplayMetrics();
                    // For example, a split display 1920 pixels wide with a 310-pixel portrait
                    // mirror gives an origin of (1610, 0).
                    MediaProjectService.getInstance().setMirrorOverlayPosition(new Point(bodyMetrics.widthPixels - rect.width(), 0), rect, point, visibleRect);
                }
            } else {
                MediaProjectService.getInstance().setMirrorOverlayPosition(new Point(0, 0), rect, point, visibleRect);
            }
        }

    }

    /**
     * Sets a flag through the bridge; onStartMirror later calls checkShowMirrorControlToast in
     * portrait, which reads that state.
     */
    public void onShow() {
        OpenMirrorAppBridge.getImpl().setShowMirrorControlToast(true);
    }

    public void onDismiss() {
    }

    /**
     * The listener is detached before release, so callbacks raised during release do not reach
     * this view; the status listener is dropped as well.
     */
    public void onDestroy() {
        SplitMirrorManager.getInstance().setOnSplitMirrorListener(null);
        SplitMirrorManager.getInstance().release();
        statusListener = null;
    }

    @Override
    public void onMirror(Bitmap bitmap) {
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onSplitMirrorPositionChanged(SplitMirrorPosition position) {

    }

    @Override
    public void onStartMirror(Rect rect, boolean portrait, SplitMirrorPosition position, boolean anim) {
        L.d(TAG, "onStartMirror() size:" + rect + ", isPortrait:" + portrait + ", position:" + position);
        this.mirrorRect = rect;
        this.portrait = portrait;
        this.position = position;
        final boolean isStartPosition = isStartPosition(position);
        final int targetWidth = rect.width();

        final LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        final LayoutParams placeholderLayoutParams;
        if (portrait) {
            View appContainer = isStartPosition ? startPlaceholder : endPlaceholder;
            int appContainerId = appContainer.getId();
            layoutParams.startToStart = isStartPosition ? appContainerId : LayoutParams.UNSET;
            layoutParams.topToTop = appContainerId;
            layoutParams.endToEnd = isStartPosition ? LayoutParams.UNSET : appContainerId;
            layoutParams.bottomToBottom = appContainerId;
            // The placeholder is resized along with the view only when the view is growing. For
            // example, starting from width 0 to a target of 310, the placeholder also reaches 310;
            // if the current width is already 310 or more, the placeholder is left alone.
            placeholderLayoutParams = layoutParams.width < targetWidth ? (LayoutParams) (isStartPosition ? startPlaceholder : endPlaceholder).getLayoutParams() : null;
            controlLayout.setToHomeVisibility(VISIBLE);
        } else {
            if (isStartPosition) {
                layoutParams.startToStart = LayoutParams.PARENT_ID;
                layoutParams.topToTop = LayoutParams.PARENT_ID;
                layoutParams.endToEnd = LayoutParams.UNSET;
            } else {
                layoutParams.startToStart = LayoutParams.UNSET;
                layoutParams.topToTop = LayoutParams.PARENT_ID;
                layoutParams.endToEnd = LayoutParams.PARENT_ID;
            }
            layoutParams.bottomToBottom = LayoutParams.PARENT_ID;
            controlLayout.setToHomeVisibility(GONE);
            placeholderLayoutParams = null;
        }
        // The overlay runs only after an orientation switch has left a snapshot that is not yet
        // recycled, both rects were computed in initViews, and no app is started. This view is
        // hidden at alpha 0 and a copy of the snapshot, anchored to the same placeholder, is added
        // to the parent; the animation starts after the overlay's first layout pass.
        if (portraitRect != null && landscapeRect != null && snapshot != null && !snapshot.isRecycled() && !ActivityStackManager.getInstance().isAppStarted()) {
            setAlpha(0F);
            final SplitMirrorImageView overlayImageView = new SplitMirrorImageView(getContext());
            final LayoutParams overlayLayoutParams = new LayoutParams(layoutParams.width, layoutParams.height);
            View appContainer = isStartPosition ? startPlaceholder : endPlaceholder;
            int appContainerId = appContainer.getId();
            overlayLayoutParams.startToStart = isStartPosition ? appContainerId : LayoutParams.UNSET;
            overlayLayoutParams.topToTop = appContainerId;
            overlayLayoutParams.endToEnd = isStartPosition ? LayoutParams.UNSET : appContainerId;
            overlayLayoutParams.bottomToBottom = appContainerId;
            overlayImageView.setImageBitmap(snapshot);
            ((ConstraintLayout) getParent()).addView(overlayImageView, overlayLayoutParams);
            overlayImageView.post(new Runnable() {
                @Override
                public void run() {
                    playStartAnimation(overlayImageView, rect, portrait);
                }
            });
        }
        if (stopAnimator != null) {
            stopAnimator.cancel();
            stopAnimator = null;
        }
        if (this.startAnimator != null) {
            this.startAnimator.cancel();
            this.startAnimator = null;
        }
        final LayoutParams finalPlaceholderLayoutParams = placeholderLayoutParams;
        // The animation takes 300 ms only for an animated portrait start; otherwise it runs for 1
        // ms, so the new size is applied at once but the start and end callbacks still fire.
        startAnimator = ValueAnimator.ofInt(layoutParams.width, rect.width()).setDuration(anim && portrait ? 300 : 1);
        startAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int lastWidth;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer width = (Integer) animation.getAnimatedValue();
                // Equal integer values from consecutive frames are skipped, so layout params are
                // set only when the width actually changes.
                if (lastWidth != width) {
                    lastWidth = width;
                    if (finalPlaceholderLayoutParams != null) {
                        finalPlaceholderLayoutParams.width = lastWidth;
                        finalPlaceholderLayoutParams.height = rect.height();
                        (isStartPosition ? startPlaceholder : endPlaceholder).setLayoutParams(finalPlaceholderLayoutParams);
                    }
                    layoutParams.width = lastWidth;
                    layoutParams.height = rect.height();
                    setLayoutParams(layoutParams);
                }
            }
        });
        startAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                L.d(TAG, "onStartMirror() onAnimationEnd");
                super.onAnimationEnd(animation);
                // Layout-dependent work is done once the final size is applied: the control bar
                // gets the new parent size, and its position is reported after it lays out again
                // through post.
                controlLayout.updateParentSize(rect);
                controlLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMirrorOverlayPosition(rect, portrait);
                    }
                });

                if (portrait) {
                    OpenMirrorAppBridge.getImpl().checkShowMirrorControlToast();
                }

                // The top layer of the car layer manager is told that mirroring has started, so
                // its content can adapt to the reduced space.
                LayerManagerImpl impl = LayerManager.get().getCarImpl();
                if (impl != null) {
                    Layer top = impl.getTop();
                    if (top != null) {
                        top.onSplitMirrorStart();
                    }
                }
                if (statusListener != null) {
                    statusListener.onStartMirrorEnd(anim, position);
                }
                // Orientation is set on the image view at start for portrait and at the end for
                // landscape, so a landscape frame is only treated as landscape once the view has
                // reached full size.
                if (!portrait && imageView != null) {
                    imageView.setOrientation(false);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                L.d(TAG, "onStartMirror() onAnimationStart");
                super.onAnimationStart(animation);
                // The control bar is hidden during the resize; it is not made visible again
                // anywhere here.
                controlLayout.setVisibility(GONE);
                ProjectionFloatWindowUtil.get().checkAddFloatView();
                if (statusListener != null) {
                    statusListener.onStartMirrorBegin(anim, position, rect);
                }
                if (portrait && imageView != null) {
                    imageView.setOrientation(true);
                }
            }
        });
        startAnimator.start();
    }

    /**
     * Stops a running voice session unless it is in a state that must be kept.
     *
     * @return true if the voice session was destroyed
     */
    private static boolean destroyVoice() {
        VoicePresenter voicePresenter = VoicePresenter.getPresenter();
        Layer top = LayerManager.get().getTop();
        SpeechSource speechSource = voicePresenter.getSpeechSource();
        boolean voiceRun = voicePresenter.isAlive();
        if (voiceRun && (!(top instanceof AMapLayer) || !(((AMapLayer) top).getTopDriver() instanceof MirrorPoiSelectDriver))
                && !voicePresenter.isMultiSelect() && (speechSource != SpeechSource.ROUTE && speechSource != SpeechSource.WEIXIN &&speechSource != SpeechSource.WEIXIN_REPLY)) {
            VoiceStateProxy.get().destroyVoice();
            return true;
        }
        return false;
    }

    @Override
    public void onStopMirror(boolean portrait, SplitMirrorPosition position, boolean anim) {
        mirrorRect = null;
        this.portrait = portrait;
        if (snapshot != null && !snapshot.isRecycled()) {
            snapshot.recycle();
        }
        L.d(TAG, "onStopMirror() isPortrait:" + portrait + ", position:" + position);
        final boolean isStartPosition = isStartPosition(position);
        final LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        // The placeholder on the stop side is always fetched here, unlike onStartMirror; the
        // anchoring below makes the view follow it while both shrink.
        final LayoutParams placeholderLayoutParams = (LayoutParams) (isStartPosition ? startPlaceholder : endPlaceholder).getLayoutParams();
        final int appContainerId = (isStartPosition ? startPlaceholder : endPlaceholder).getId();
        if (startAnimator != null) {
            startAnimator.cancel();
            startAnimator = null;
        }
        if (stopAnimator != null) {
            stopAnimator.cancel();
            stopAnimator = null;
        }
        stopAnimator = ValueAnimator.ofInt(layoutParams.width, 0).setDuration(anim ? 300 : 1);
        stopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            int lastWidth;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer width = (Integer) animation.getAnimatedValue();
                if (lastWidth != width) {
                    lastWidth = width;
                    // The placeholder shrinks only once the animated width reaches its own width,
                    // and from that frame on the view is re-anchored to it. For example, a view at
                    // 1920 with a placeholder at 310 shrinks alone until the width reaches 310,
                    // then both shrink together to 0.
                    if (placeholderLayoutParams != null && lastWidth <= placeholderLayoutParams.width) {
                        placeholderLayoutParams.width = lastWidth;
                        (isStartPosition ? startPlaceholder : endPlaceholder).setLayoutParams(placeholderLayoutParams);
                        layoutParams.startToStart = isStartPosition ? appContainerId : LayoutParams.UNSET;
                        layoutParams.topToTop = appContainerId;
                        layoutParams.endToEnd = isStartPosition ? LayoutParams.UNSET : appContainerId;
                        layoutParams.bottomToBottom = appContainerId;
                    }
                    layoutParams.width = lastWidth;
                    setLayoutParams(layoutParams);
                }
            }
        });
        stopAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                L.d(TAG, "onStopMirror() onAnimationEnd");
                // The overlay position is released before the manager frees memory and the top
                // layer is notified.
                updateMirrorOverlayPosition(null, portrait);
                super.onAnimationEnd(animation);
                SplitMirrorManagerInterface splitMirrorManager = SplitMirrorManager.getInstance();
                // releaseMemory exists only on the concrete SplitMirrorManager class, so the
                // interface instance is checked and cast first.
                if (splitMirrorManager instanceof SplitMirrorManager) {
                    ((SplitMirrorManager) splitMirrorManager).releaseMemory();
                }
                LayerManagerImpl impl = LayerManager.get().getCarImpl();
                if (impl != null) {
                    Layer top = impl.getTop();
                    if (top != null) {
                        top.onSplitMirrorStop();
                    }
                }
                if (statusListener != null) {
                    statusListener.onStopMirrorEnd(anim, position);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                L.d(TAG, "onStopMirror() onAnimationStart");
                super.onAnimationStart(animation);
                controlLayout.setVisibility(GONE);
                if (statusListener != null) {
                    statusListener.onStopMirrorBegin(anim, position);
                }
            }
        });
        stopAnimator.start();
    }

    public void setOnSplitMirrorStatusListener(OnSplitMirrorStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Animates the snapshot overlay from the previous orientation into the new mirror shape. The
     * original size comes from the rect of the orientation being left, because the snapshot was
     * taken before the switch. A snapshot wider than tall gets 840 ms, and a taller one gets 600
     * ms.
     */
    private void playStartAnimation(final SplitMirrorImageView imageView, Rect rect, boolean portrait) {
        long interval = 0;
        AnimatorSet set = new AnimatorSet();
        float originalWidth;
        float originalHeight;
        if (portrait) {
            originalWidth = landscapeRect.width();
            originalHeight = landscapeRect.height();
        } else {
            originalWidth = portraitRect.width();
            originalHeight = portraitRect.height();
        }
        // originalRatio is width over height, while displayRatio is height over width. The
        // comparison allows for the quarter turn, which maps the snapshot's width onto the
        // target's height.
        float originalRatio = originalWidth / originalHeight;
        if (originalWidth > originalHeight) {
            interval = 840;
        } else {
            interval = 600;
        }
        long duration = interval;
        float displayScreenWidth = rect.width();
        float displayScreenHeight = rect.height();
        float displayRatio = displayScreenHeight / displayScreenWidth;
        // Both branches give the same scale on both axes. Portrait uses the larger of
        // displayWidth/originalHeight and displayHeight/originalWidth, and landscape uses the
        // smaller. For example, a 1280x720 landscape snapshot going to a 310x688 portrait rect
        // gives 1.78 < 2.22, so the scale is 688/1280 = 0.5375, and displayScreenWidth becomes 720
        // × 0.5375 ≈ 387.
        if (portrait) {
            if (originalRatio > displayRatio) {
                float ratio = displayScreenWidth / originalHeight;
                displayScreenHeight = originalWidth * ratio;
            } else if (originalRatio < displayRatio) {
                float ratio = displayScreenHeight / originalWidth;
                displayScreenWidth = originalHeight * ratio;
            }
        } else {
            if (originalRatio < displayRatio) {
                float ratio = displayScreenWidth / originalHeight;
                displayScreenHeight = originalWidth * ratio;
            } else if (originalRatio > displayRatio) {
                float ratio = displayScreenHeight / originalWidth;
                displayScreenWidth = originalHeight * ratio;
            }
        }
        L.d(TAG, "onStartMirror() 矫正后:" +
                "    displayScreenWidth   " + displayScreenWidth + ", displayScreenHeight:" + displayScreenHeight +
                " 原始:originalWidth " + originalWidth + "  originalHeight  " + originalHeight +
                " 动画时间: " + duration);

        // The horizontal shift is half the difference between the target width and the original
        // width. With a 310 target and a 1280 original, dx is 485, and the shift runs the other
        // way in RTL layouts.
        float dx = -(rect.width() - originalWidth) / 2f;
        // In RTL the rotation direction and the shift are mirrored; scales, alphas and duration
        // are the same in both branches.
        if (RtlUtils.isRTL(getContext(), imageView)) {
            ObjectAnimator animatorMatirx = ObjectAnimator.ofFloat(imageView, "rotation",
                    0, portrait ? -90 : 90);
            animatorMatirx.setDuration(duration);
            ObjectAnimator animatorTransX = ObjectAnimator.ofFloat(imageView, "translationX", 0, -dx);
            animatorTransX.setDuration(duration);
            ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(imageView, "scaleX",
                    1.0f, displayScreenHeight / originalWidth);
            animatorScaleX.setDuration(duration);
            ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(imageView, "scaleY",
                    1.0f, displayScreenWidth / originalHeight);
            animatorScaleY.setDuration(duration);
            // The seven keyframes are evenly spaced, so the overlay stays opaque for two thirds of
            // the run, fades out by five sixths, and stays hidden to the end. In the same window
            // this view fades in from 0 to 1; with 840 ms, the crossfade runs from 560 ms to 700
            // ms.
            ObjectAnimator imageAlpha = ObjectAnimator.ofFloat(imageView, "alpha",
                    1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f);
            imageAlpha.setDuration(duration);
            ObjectAnimator bgAlpha = ObjectAnimator.ofFloat(SplitMirrorDisplayView.this, "alpha",
                    0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f);
            bgAlpha.setDuration(duration);
            set.playTogether(animatorMatirx, animatorTransX, animatorScaleX, animatorScaleY, imageAlpha, bgAlpha);
        } else {
            ObjectAnimator animatorMatirx = ObjectAnimator.ofFloat(imageView, "rotation",
                    0, portrait ? 90 : -90);
            animatorMatirx.setDuration(duration);
            ObjectAnimator animatorTransX = ObjectAnimator.ofFloat(imageView, "translationX", 0, dx);
            animatorTransX.setDuration(duration);
            ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(imageView, "scaleX",
                    1.0f, displayScreenHeight / originalWidth);
            animatorScaleX.setDuration(duration);
            ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(imageView, "scaleY",
                    1.0f, displayScreenWidth / originalHeight);
            animatorScaleY.setDuration(duration);
            ObjectAnimator imageAlpha = ObjectAnimator.ofFloat(imageView, "alpha",
                    1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f);
            imageAlpha.setDuration(duration);
            ObjectAnimator bgAlpha = ObjectAnimator.ofFloat(SplitMirrorDisplayView.this, "alpha",
                    0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f);
            bgAlpha.setDuration(duration);
            set.playTogether(animatorMatirx, animatorTransX, animatorScaleX, animatorScaleY, imageAlpha, bgAlpha);
        }
        // At the end the overlay is removed from the parent and this view is made fully opaque, in
        // case the fade keyframes did not leave it at 1. The open-app event is published one
        // second later.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ProjectionFloatWindowUtil.get().addFloatView();
                ((ConstraintLayout) SplitMirrorDisplayView.this.getParent()).removeView(imageView);
                setAlpha(1F);
                SplitMirrorDisplayView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SplitMirrorManager.getInstance().publishOpenAppEvent();
                    }
                }, 1000);
            }
        });
        set.start();
    }

    /**
     * Begin callbacks fire when the resize animator starts and end callbacks fire when it
     * finishes; both fire even when the duration is 1 ms.
     */
    public interface OnSplitMirrorStatusListener {

        void onStartMirrorBegin(boolean anim, SplitMirrorPosition position, Rect rect);

        void onStartMirrorEnd(boolean anim, SplitMirrorPosition position);

        void onStopMirrorBegin(boolean anim, SplitMirrorPosition position);

        void onStopMirrorEnd(boolean anim, SplitMirrorPosition position);
    }

    /**
     * Only the first call is accepted, while both placeholders are still null. initViews is posted
     * rather than called directly, so inflation and metric reads happen on a later pass of the
     * view's message queue.
     */
    public void setPalaceHolderView(View startPlaceholder, View endPlaceholder) {
        if(this.startPlaceholder == null && this.endPlaceholder==null){
            this.startPlaceholder = startPlaceholder;
            this.endPlaceholder = endPlaceholder;
            post(this::initViews);
        }
    }
}
