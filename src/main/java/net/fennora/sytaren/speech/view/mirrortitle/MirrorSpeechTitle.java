/*
 * Builds a speech title bar that shows one of three animated indicator views (listening, loading
 * or broadcasting), plus optional back and done buttons. The constructor reads size attributes
 * from XML and inflates the layout. It then hands itself to each indicator view so they can read
 * diameter, margin and distance values through the getters. Order matters: findViews must run
 * before dispatchData and bindClickListeners, because both use the views it looks up. Callers
 * switch indicators with setSpeechState, feed volume to the listening view and receive button
 * clicks through an optional action listener.
 */
package net.fennora.sytaren.speech.view.mirrortitle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.view.mirrortitle.SpeechLoading.VoiceBroadcastingView;
import net.fennora.sytaren.speech.view.mirrortitle.SpeechLoading.VoiceListeningView;
import net.fennora.sytaren.speech.view.mirrortitle.SpeechLoading.VoiceLoadingView;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.ScreenUtils;

public class MirrorSpeechTitle extends RelativeLayout implements OnThemeChangedListener {
    public static final int BLACK_MODE = 0;
    public static final int WHITE_MODE = 1;
    private VoiceLoadingView loadingView;
    private VoiceListeningView listeningView;
    private VoiceBroadcastingView broadcastingView;
    private int speechState;
    private float maxMoveDistance;
    private float maxScaleDistance;
    private float diameter;
    private float dotMargin;
    private ImageView backButton;
    private ImageView doneButton;
    private OnMirrorSpeechActionListener actionListener;

    /**
     * Routes clicks by view id to the matching listener method. While no listener is set, clicks
     * on either button are silently ignored.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_back) {
                if (MirrorSpeechTitle.this.actionListener != null) MirrorSpeechTitle.this.actionListener.onBackClick(v);
            } else if (id == R.id.iv_done) {
                if (MirrorSpeechTitle.this.actionListener != null) MirrorSpeechTitle.this.actionListener.onDoneClick(v);
            }
        }
    };

    public MirrorSpeechTitle(Context context) {
        this(context, null);
    }

    public MirrorSpeechTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorSpeechTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The two distances default to 0 when the attribute is absent. The diameter defaults to
        // 10dp and the margin to 15dp, both converted to pixels by ScreenUtils.dp2px. The
        // TypedArray is recycled once all four values are read.
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MirrorSpeechTitle);
        this.maxMoveDistance = ta.getDimension(R.styleable.MirrorSpeechTitle_maxMoveDistance, 0);
        this.maxScaleDistance = ta.getDimension(R.styleable.MirrorSpeechTitle_maxScaleDistance, 0);
        this.diameter = ta.getDimension(R.styleable.MirrorSpeechTitle_voiceChildWidth, ScreenUtils.dp2px(context, 10));
        this.dotMargin = ta.getDimension(R.styleable.MirrorSpeechTitle_voiceChildMargin, ScreenUtils.dp2px(context, 15));
        ta.recycle();
        // Inflating with this as root attaches the layout's children directly to the title, so the
        // findViewById calls that follow can find them.
        View.inflate(context, R.layout.view_mirror_title_for_second, this);
        findViews();
        // Runs after all four size fields are assigned, so each indicator view reads final values
        // through the getters.
        dispatchData();
        bindClickListeners();
        // Both buttons start hidden, whatever visibility the inflated layout gives them.
        setBackVisible(false);
        setDownVisible(false);
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);
    }

    private void findViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        doneButton = (ImageView) findViewById(R.id.iv_done);
        loadingView = (VoiceLoadingView) findViewById(R.id.view_voice_loading);
        listeningView = (VoiceListeningView) findViewById(R.id.view_voice_listening);
        broadcastingView = (VoiceBroadcastingView) findViewById(R.id.view_voice_broadcasting);
    }

    public float getDiameter() {
        return diameter;
    }

    public float getDotMargin() {
        return dotMargin;
    }

    public float getMaxMoveDistance() {
        return maxMoveDistance;
    }

    public float getMaxScaleDistance() {
        return maxScaleDistance;
    }

    public int getSpeechState() {
        return speechState;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.voice_bg));
    }

    public void setBackVisible(boolean isShow) {
        if (isShow) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the done button's image; it does not change the button's visibility.
     */
    public void setDownSource(int resId) {
        doneButton.setImageResource(resId);
    }

    public void setDownVisible(boolean isShow) {
        if (isShow) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Both modes set a solid background and hide the back button. Any other value falls through
     * the switch and changes nothing.
     */
    public void setMode(@Mode int mode) {
        switch (mode) {
            case BLACK_MODE:
                setBackgroundColor(Color.BLACK);
                setBackVisible(false);
                break;
            case WHITE_MODE:
                setBackgroundColor(Color.WHITE);
                setBackVisible(false);
                break;
        }
    }

    public void setOnActionListener(OnMirrorSpeechActionListener listener) {
        this.actionListener = listener;
    }

    // 0: listening, 1: loading, 2: broadcasting
    public void setSpeechState(int speechState) {
        // The field starts at 0, so a first call with 0 returns here and leaves the visibilities
        // as inflated. A value other than 0, 1 or 2 is still stored but matches no case, so every
        // indicator keeps its current visibility.
        if (this.speechState == speechState) return;
        this.speechState = speechState;
        switch (speechState) {
            case 2:
                loadingView.setVisibility(GONE);
                broadcastingView.setVisibility(VISIBLE);
                listeningView.setVisibility(GONE);
                break;
            case 1:
                loadingView.setVisibility(VISIBLE);
                broadcastingView.setVisibility(GONE);
                listeningView.setVisibility(GONE);
                break;
            case 0:
                loadingView.setVisibility(GONE);
                broadcastingView.setVisibility(GONE);
                listeningView.setVisibility(VISIBLE);
                break;
        }

    }

    /**
     * Always forwarded to the listening view, even while it is hidden by the current speech state.
     */
    public void setVoiceVolume(int volume) {
        listeningView.setVolume(volume);
    }

    /**
     * Passes this title to each of the three indicator views in turn, so they can pull sizing
     * values from it.
     */
    private void dispatchData() {
        listeningView.onDispatchData(this);
        loadingView.onDispatchData(this);
        broadcastingView.onDispatchData(this);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {

    }

    /**
     * Both methods are empty, so a subclass overrides only the callbacks it needs.
     */
    public static class OnMirrorSpeechActionListener {
        protected void onBackClick(View v) {
        }

        protected void onDoneClick(View v) {
        }
    }

    /**
     * Callback shape through which a view receives the owning title, so it can read the title's
     * size values.
     */
    public interface OnDispatchListener {
        void onDispatchData(MirrorSpeechTitle title);
    }
}
