/*
 * A floating play control that is visible only while the last-played music source matches its own
 * source name. The constructor inflates the layout and takes the name from the sources attribute,
 * keeping "qplay" if the attribute is absent. It then passes the name to the inner PlayImageView
 * and starts hidden. While attached, the control receives ReplaceMusicSourcesEvent on the main
 * thread through EventBus and repeats the match. Callers can also run the match against stored
 * preferences through checkVisibility().
 */
package net.fennora.sytaren.music.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.ReplaceMusicSourcesEvent;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayBall extends ConstraintLayout {

    private static final String TAG = "PlayBall";

    private PlayImageView vPlayImageView;

    /**
     * This is the source name the control answers to, and both checkVisibility overloads compare
     * against it.
     */
    private String mDefaultSources = "qplay";

    public PlayBall(Context context) {
        this(context, null);
    }

    public PlayBall(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PlayBall(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        inflate(context, R.layout.layout_play_ball, this);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.PlayBall);
        CharSequence sources = a.getText(R.styleable.PlayBall_sources);
        a.recycle();
        // An absent or empty attribute keeps the "qplay" default, so this field is never null.
        if (sources != null && sources.length() > 0) {
            mDefaultSources = sources.toString();
        }
        vPlayImageView = findViewById(R.id.play_image_view);
        vPlayImageView.setMusicType(mDefaultSources);
        // The control stays hidden until an event or a checkVisibility call finds a matching
        // source.
        setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attachment, so a detached control gets no events;
        // onDetachedFromWindow undoes it, which keeps each register paired with one unregister.
        EventBus.getDefault().register(this);
        L.d(TAG, "onAttachedToWindow() EventBus register");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        L.d(TAG, "onAttachedToWindow() EventBus unregister");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReplaceMusicSourcesEvent event) {
        L.d(TAG, "onEvent() event:" + event);
        checkVisibility(event.getSources());
    }

    public void checkVisibility() {
        if (getContext() instanceof Activity) {
            // Outside an Activity context the stored played type is never read, and the control
            // simply hides.
            checkVisibility(SpMusicUtil.getString(getContext(), "SP_MUSIC_PLAYED_TYPE", ""));
        } else {
            setVisibility(GONE);
        }
    }

    public void checkVisibility(String sources) {
        // TextUtils.equals accepts null. With the default "qplay", a value of "qplay" shows the
        // control, while "xmly" or null hides it.
        if (TextUtils.equals(mDefaultSources, sources)) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    public void setPlayBallPositionForQQSearch() {
        if (vPlayImageView != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) vPlayImageView.getLayoutParams();
            // Clears the bottom-to-top constraint and ties the bottom to the parent, pinning the
            // image to the bottom corner with 4dp margins.
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.rightMargin = ScreenUtils.dp2px(getContext(), 4);
            layoutParams.bottomMargin = ScreenUtils.dp2px(getContext(), 4);
            // Setting the params again is what applies the changed constraints and margins.
            vPlayImageView.setLayoutParams(layoutParams);
        }
    }

    public void setFragmentCode(BaseFragment fragment, int fragmentCode) {
        // This delegates to the inner image view, which the constructor assigns before any caller
        // can reach this method.
        vPlayImageView.setFragmentCode(fragment, fragmentCode);
    }

    public void setLayerCode(int layerCode) {
        vPlayImageView.setLayerCode(layerCode);
    }
}
