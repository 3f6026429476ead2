/*
 * A floating image button that is shown only while the last-played source, stored or announced,
 * equals its own source type. That type is "xmly" unless setSourceType changes it. A click opens
 * the music playing screen with position -1, either as a MusicPlayingFragment through
 * ActivityBridge or as a MusicPlayingLayer through LayerManager, depending on the type attribute.
 * Visibility is set once during construction from SpMusicUtil. After that it follows
 * ReplaceMusicSourcesEvent, delivered on the main thread through EventBus while the view is
 * attached.
 */
package net.fennora.sytaren.music.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.ReplaceMusicSourcesEvent;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.normal.MusicPlayingFragment;
import net.fennora.sytaren.utils.L;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XmlyFloatImageview extends AppCompatImageView {

    private static final String TAG = "XmlyFloatImageview";

    /**
     * This chooses the click path: 0 adds a fragment, and any other value adds a layer. Only the
     * two-argument constructor reads it from XML; the other constructors leave it at 0.
     */
    private int type = 0;
    private String mSourceType = "xmly";

    public XmlyFloatImageview(Context context) {
        super(context);
        init(context);
    }

    public XmlyFloatImageview(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.XmlyFloatImageview);
        type = array.getInt(R.styleable.XmlyFloatImageview_type, 0);
        array.recycle();
        init(context);
    }

    public XmlyFloatImageview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        // This runs during construction, before setSourceType can be called, so the first
        // visibility check always compares the stored played type against "xmly".
        updateStatus();
        setImageResource(R.drawable.floating_button);
        setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (type == 0) {
                    // When the context is not a BaseActivity, a type-0 click does nothing.
                    if (context instanceof BaseActivity) {
                        // If the playing fragment is already on top, the add is skipped, so
                        // repeated clicks do not stack copies.
                        if (ActivityBridge.getImpl().getTopFragment() instanceof MusicPlayingFragment) {
                            L.d(TAG, "already add MusicPlayingFragment");
                            return;
                        }
                        BaseFragment fragment = new MusicPlayingFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", -1);
                        // mSourceType is read at click time, so a later setSourceType still
                        // affects the bundle. For example, "radio" adds xmly_card_type=radio.
                        if("radio".equals(mSourceType)){
                            bundle.putString("xmly_card_type", "radio");
                        }
                        fragment.setArguments(bundle);
                        ActivityBridge.getImpl().addFragment(fragment);
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", -1);
                    if("radio".equals(mSourceType)){
                        bundle.putString("xmly_card_type", "radio");
                    }
                    // The layer path has no Activity check, but it builds the same bundle as the
                    // fragment path.
                    LayerManager.get().add(new MusicPlayingLayer(), bundle);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with the unregister in onDetachedFromWindow, so events reach only
        // an attached view.
        EventBus.getDefault().register(this);
        L.d(TAG, "onAttachedToWindow() EventBus register");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        L.d(TAG, "onDetachedFromWindow() EventBus unregister");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReplaceMusicSourcesEvent event) {
        L.d(TAG, "onEvent() event:" + event);
        updateStatus(event.getSources());
    }

    /**
     * Visibility is not recalculated here; the new type takes effect at the next updateStatus call
     * or source event.
     */
    public void setSourceType(String sourceType) {
        this.mSourceType = sourceType;
    }

    public void updateStatus() {
        String playedType = SpMusicUtil.getString(getContext(), "SP_MUSIC_PLAYED_TYPE", "");
        updateStatus(playedType);
    }

    public void updateStatus(String sourceType) {
        // mSourceType must be non-null here. A null sourceType hides the view; with "xmly" set,
        // "xmly" shows it and "radio" hides it.
        if (mSourceType.equals(sourceType)) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

}
