/*
 * Builds and themes a standalone "play all" header row as a plain holder object, not a
 * RecyclerView.ViewHolder. The constructor inflates the layout, caches the child views and wires
 * clicks. onThemeChanged repaints the text, the icon and the rounded pressed/normal background
 * from a given Theme. setAudioInfoListener supplies the IPlayAllListener that clicks are forwarded
 * to. The listener field is read at click time, so it may be set before or after the row is shown;
 * while it is null, clicks do nothing.
 */
package net.fennora.sytaren.music.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.view.IPlayAllListener;
import net.fennora.sytaren.theme.Theme;

/**
 * 播放所有 viewHolder
 */
public final class PlayAllViewHolder {

    /**
     * Root of the inflated layout; it carries this holder as its tag and is what callers add to
     * their hierarchy.
     */
    private View itemView;
    private ViewGroup vPlayAll;
    private ImageView img_play_select;
    private TextView tv_play_select;
    private ImageView img_play_more;

    /**
     * Receives play-all and more clicks; may stay null, in which case both click handlers return
     * without effect.
     */
    private IPlayAllListener mPlayAllListener;

    public PlayAllViewHolder(Context context, ViewGroup viewGroup) {
        // Inflated with attachToRoot false, so the caller decides where the row is added;
        // viewGroup only supplies the layout params.
        itemView = LayoutInflater.from(context).inflate(R.layout.view_play_all_layout, viewGroup, false);
        // Tagging the root lets code that holds only the view get back to this holder through
        // getTag.
        itemView.setTag(this);
        vPlayAll = itemView.findViewById(R.id.ll_play_all);
        img_play_select = itemView.findViewById(R.id.img_play_select);
        tv_play_select = itemView.findViewById(R.id.tv_play_select);
        img_play_more = itemView.findViewById(R.id.img_play_more);
        vPlayAll.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mPlayAllListener != null) {
                    mPlayAllListener.playAll();
                }
            }
        });

        // Consumes clicks on the item itself without doing anything
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // getDimensionPixelSize already resolves the dimension to whole pixels, so it is applied
        // in COMPLEX_UNIT_PX to avoid scaling it a second time.
        tv_play_select.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.t_2));
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * The constructor sets no colors or backgrounds, so call this once after construction and
     * again on every theme change.
     */
    public void onThemeChanged(Context mContext, Theme theme) {
        tv_play_select.setTextColor(theme.color(R.color.c_t2));
        Drawable drawable = theme.drawable(mContext, R.drawable.theme_ivi_music_title_ic_playall);
        // The play icon is tinted with the same c_t2 color as the label so the icon and the text
        // always match.
        drawable.setTint(theme.color(R.color.c_t2));
        img_play_select.setImageDrawable(drawable);

        GradientDrawable solidDrawable = new GradientDrawable();
        solidDrawable.setColor(theme.color(R.color.c_b6));
        solidDrawable.setShape(GradientDrawable.RECTANGLE);
        solidDrawable.setCornerRadius(mContext.getResources().getDimensionPixelSize(R.dimen.r_4));

        GradientDrawable pressDrawable = new GradientDrawable();
        pressDrawable.setColor(theme.color(R.color.c_b6_p));
        pressDrawable.setShape(GradientDrawable.RECTANGLE);
        pressDrawable.setCornerRadius(mContext.getResources().getDimensionPixelSize(R.dimen.r_4));

        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so the pressed entry must be added first or it would never show.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
        stateListDrawable.addState(new int[]{}, solidDrawable);
        vPlayAll.setBackground(stateListDrawable);
        // Only the inner play-all area gets the rounded background; the outer row stays
        // transparent.
        itemView.setBackgroundResource(android.R.color.transparent);
    }

    public void setAudioInfoListener(IPlayAllListener listener) {
        mPlayAllListener = listener;
    }

    /**
     * Shows the more icon and attaches its click handler; calling it again only replaces the
     * handler with an equivalent one.
     */
    public void setMoreVisible() {
        img_play_more.setVisibility(View.VISIBLE);
        img_play_more.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mPlayAllListener != null) {
                    mPlayAllListener.moreSetting(v);
                }
            }
        });
    }

}
