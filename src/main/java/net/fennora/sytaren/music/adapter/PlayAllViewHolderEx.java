/*
 * Binds the "play all" header row inside a RecyclerView, working on an item view that the caller
 * has already inflated. The constructor caches the child views and attaches one shared click
 * handler to both the play-all area and the more icon. The handler forwards to the
 * IPlayAllListener given through setAudioInfoListener. onThemeChanged chooses the theme itself and
 * repaints the text, the icons and the pressed/normal background. setMoreVisible only reveals the
 * more icon, because its click handling is already in place.
 */
package net.fennora.sytaren.music.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.view.IPlayAllListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Config;

/**
 * 播放所有 View Holder
 */
public final class PlayAllViewHolderEx extends RecyclerView.ViewHolder {
    private ImageView img_play_select;
    private TextView tv_play_select;
    private ImageView img_play_more;
    private ViewGroup vPlayAll;
    private IPlayAllListener mPlayAllListener;

    /**
     * item must contain ll_play_all, img_play_select, tv_play_select and img_play_more; context is
     * used only to resolve the text size dimension.
     */
    public PlayAllViewHolderEx(View item, Context context) {
        super(item);
        img_play_select = item.findViewById(R.id.img_play_select);
        tv_play_select = item.findViewById(R.id.tv_play_select);
        img_play_more = item.findViewById(R.id.img_play_more);
        vPlayAll = item.findViewById(R.id.ll_play_all);
        // This listener is attached to the play-all area and the more icon. Which listener method runs depends on
        // the id of the clicked view, and nothing happens until setAudioInfoListener is called.
        OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != mPlayAllListener) {
                    if (v.getId() == R.id.img_play_more) {
                        mPlayAllListener.moreSetting(v);
                    } else {
                        mPlayAllListener.playAll();
                    }
                }
            }
        };
        vPlayAll.setOnClickListener(clickListener);
        img_play_more.setOnClickListener(clickListener);
        // getDimensionPixelSize already yields whole pixels, so the size is set in COMPLEX_UNIT_PX
        // to avoid a second scaling.
        tv_play_select.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.t_2));
    }

    /**
     * The theme is chosen here rather than passed in: the phone theme when Config.isMoto() or
     * Config.isEasyRide() is true, otherwise the current ThemeManager theme. Call this after
     * binding and on each theme change.
     */
    public void onThemeChanged(Context mContext) {
        Theme theme = (Config.isMoto() || Config.isEasyRide()) ? ThemeManager.get().getPhoneTheme() : ThemeManager.get().getTheme();
        tv_play_select.setTextColor(theme.color(R.color.c_t2));
        Drawable drawable = theme.drawable(mContext, R.drawable.theme_ivi_music_title_ic_playall);
        // Tinting with c_t2 keeps the play icon the same color as the label text.
        drawable.setTint(theme.color(R.color.c_t2));
        img_play_select.setImageDrawable(drawable);
        // The more icon takes the theme drawable untinted, whether or not it is currently visible.
        img_play_more.setImageDrawable(theme.drawable(mContext, R.drawable.theme_ivi_music_title_ic_more));

        GradientDrawable solidDrawable = new GradientDrawable();
        solidDrawable.setColor(theme.color(R.color.c_b6));
        solidDrawable.setShape(GradientDrawable.RECTANGLE);
        solidDrawable.setCornerRadius(mContext.getResources().getDimensionPixelSize(R.dimen.r_4));

        GradientDrawable pressDrawable = new GradientDrawable();
        pressDrawable.setColor(theme.color(R.color.c_b6_p));
        pressDrawable.setShape(GradientDrawable.RECTANGLE);
        pressDrawable.setCornerRadius(mContext.getResources().getDimensionPixelSize(R.dimen.r_4));

        // The pressed entry must come before the empty state set, because StateListDrawable picks
        // the first match and the empty set matches every state.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
        stateListDrawable.addState(new int[]{}, solidDrawable);
        // Only the play-all area gets the rounded background; the item view's own background is
        // left as the layout defines it.
        vPlayAll.setBackground(stateListDrawable);
    }

    public void setAudioInfoListener(IPlayAllListener listener) {
        mPlayAllListener = listener;
    }

    /**
     * Only visibility changes here, since the constructor already attached the shared click
     * handler to this icon.
     */
    public void setMoreVisible() {
        img_play_more.setVisibility(View.VISIBLE);
    }
}
