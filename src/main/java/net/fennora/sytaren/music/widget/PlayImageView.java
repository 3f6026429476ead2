/*
 * An image button that, on click, opens the playing page with position -1 in the bundle. It adds a
 * radio card type when the music type is "radio". The target depends on which codes were set: a
 * car-display layer if a layer code was set, else a phone fragment for a result, else a plain
 * phone fragment.
 */
package net.fennora.sytaren.music.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.normal.MusicPlayingFragment;

/**
 * The button of a PlayBall: opens the playing page of its music source, on the phone (as a
 * fragment, with a request code when one was given) or on the car display (as a layer).
 */
public class PlayImageView extends AppCompatImageView {
    /**
     * Defaults to "qplay". Only "radio" changes what the click sends.
     */
    private String mMusicType = "qplay";
    private BaseFragment mFragment;
    /**
     * -1 means unset; any code of 0 or more turns on its route.
     */
    private int mFragmentCode = -1;
    private int mLayerCode = -1;

    public PlayImageView(Context context) {
        this(context, null);
    }

    public PlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.floating_button);
        // Set in the constructor, so every instance opens the playing page without extra wiring.
        setOnClickListener(this::openPlaying);
    }

    public void setMusicType(String musicType) {
        mMusicType = musicType;
    }

    public void setFragmentCode(BaseFragment fragment, int fragmentCode) {
        mFragment = fragment;
        mFragmentCode = fragmentCode;
    }

    public void setLayerCode(int layerCode) {
        mLayerCode = layerCode;
    }

    private void openPlaying(View v) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", -1);
        if ("radio".equals(mMusicType)) {
            bundle.putString("xmly_card_type", "radio");
        }
        // The layer route wins when both codes are set. The result route needs both a fragment and
        // a code; otherwise the page opens without a result.
        if (mLayerCode >= 0) {
            LayerManager.get().startForResult(new MusicPlayingLayer(), bundle, mLayerCode);
        } else if (mFragment != null && mFragmentCode >= 0) {
            ActivityBridge.getImpl().addFragmentForResult(new MusicPlayingFragment(), mFragment, mFragmentCode, bundle);
        } else {
            ActivityBridge.getImpl().addFragment(new MusicPlayingFragment(), bundle);
        }
    }
}
