/*
 * Turns a list of AudioAlbum subscriptions into rows with a cover, title and intro, choosing a
 * portrait or landscape item layout from the parent's orientation when each holder is created.
 * onBindViewHolder applies the theme colours, marks albums whose is_finished equals 2 with a
 * coloured prefix, and loads the cover through Glide. It also installs a click listener that
 * checks the network before passing the album to the ItemClickListener. The list is held by
 * reference, so the owning layer changes it in place and then notifies the adapter.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.subscribe;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.widget.RoundImageView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

class SubscribeLayerAdapter extends RecyclerView.Adapter<SubscribeLayerAdapter.ViewHolder> {

    private List<AudioAlbum> mList;
    private Context mContext;
    private ItemClickListener mListener;
    /**
     * Shared by every cover load; AUTOMATIC lets Glide decide what to keep in its disk cache.
     */
    private RequestOptions options;
    /**
     * Used by getTimeString for timestamps older than 30 days; the pattern is formatted in the
     * device's default locale.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    SubscribeLayerAdapter(List<AudioAlbum> list, Context context) {
        mList = list;
        mContext = context;
        options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of failing.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Builds a relative label by converting the elapsed time to seconds and picking the largest
     * unit whose threshold is exceeded. For example, a date 5,400,000 ms ago gives 5400 s, which
     * passes the 3600 check, so 5400 / 3600 = 1 hour. Beyond 2,592,000 s (30 days), the absolute
     * date is printed instead. A future date makes the difference negative, and it falls through
     * to the seconds branch.
     */
    public String getTimeString(long date) {
        long currentTime = System.currentTimeMillis();
        // Despite its name, this holds seconds, not milliseconds.
        long timeLineMills = (currentTime - date) / 1000;
        String timeLine;
        if (timeLineMills > 30 * 24 * 60 * 60) {
            timeLine = mDateFormat.format(date);
        } else if (timeLineMills > 24 * 60 * 60) {
            long day = timeLineMills / (24 * 60 * 60);
            timeLine = day + "天前";
        } else if (timeLineMills > 60 * 60) {
            long hour = timeLineMills / (60 * 60);
            timeLine = hour + "小时前";
        } else if (timeLineMills > 60) {
            long minute = timeLineMills / 60;
            timeLine = minute + "分钟前";
        } else {
            long second = timeLineMills;
            timeLine = second + "秒前";
        }
        return timeLine;
    }

    public void setItemClickListener(ItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        Theme theme = ThemeManager.get().getTheme();
        holder.mTitle.setTextColor(theme.color(R.color.c_t12));
        holder.mIntro.setTextColor(theme.color(R.color.c_t13));
        holder.mLayout.setBackground(theme.drawable(holder.itemView.getContext(), R.drawable.theme_selector_mirror_music_item));
        AudioAlbum item = mList.get(position);
        String title = item.getName();
        int isFinished = item.getIs_finished();
        // When is_finished equals 2, the title gets a prefix. The span from index 0 to 2 covers
        // exactly that two-character prefix and colours it with the theme's music colour;
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at its edges.
        if (isFinished == 2) {
            String s = "完|" + title;
            SpannableString spannableString = new SpannableString(s);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(theme.color(R.color.c_music));
            spannableString.setSpan(foregroundColorSpan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.mTitle.setText(spannableString);
        } else {
            holder.mTitle.setText(title);
        }

        holder.mIntro.setText(item.getLast_update_track());

        // The placeholder comes from the current theme, so rebinding after a theme change
        // refreshes it too.
        Glide.with(mContext).load(item.getCover()).apply(options).placeholder(theme.drawable(holder.itemView.getContext(), R.drawable.theme_ivi_music_cdcover_default)).into(holder.mImageView);

        holder.mTitle.setTextColor(theme.color(R.color.c_t12));

        // A new listener is set on every bind so that it captures the album at the position being
        // bound, not one left over from a recycled row.
        holder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // With no network, the click only shows a toast and the listener is not called.
                if (!NetUtils.isOpenNetWork(mContext)) {
                    MToast.show(R.string.stander_network_avoid);
                    return;
                }
                if (mListener != null) {
                    mListener.itemClick(item);
                }
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (!OrientationManager.get().isLand(parent.getContext())) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_subscribe_y, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layer_xmly_subscribe, parent, false);
        }
        return new ViewHolder(view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mLayout;
        private RoundImageView mImageView;
        private TextView mTitle;
        private TextView mIntro;

        ViewHolder(View view) {
            super(view);
            this.mLayout = view.findViewById(R.id.layer_xmly_subscribe_item_cl);
            this.mImageView = view.findViewById(R.id.layer_xmly_subscribe_item_iv);
            this.mTitle = view.findViewById(R.id.layer_xmly_subscribe_item_title);
            this.mIntro = view.findViewById(R.id.layer_xmly_subscribe_item_intro);
        }
    }

    interface ItemClickListener {
        void itemClick(AudioAlbum album);
    }

}
