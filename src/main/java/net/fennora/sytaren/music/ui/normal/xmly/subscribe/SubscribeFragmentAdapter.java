/*
 * Shows subscribed albums as list rows, each with a title, intro, update count, relative update
 * time and cover image. The hosting view supplies the album list and an IXmlSubscribeView
 * callback. onBindViewHolder reads the current phone theme on every bind, so calling
 * notifyDataSetChanged re-colours the visible rows. A row tap is passed to the callback only when
 * the network is open and the album is not paid-but-unauthorized.
 */
package net.fennora.sytaren.music.ui.normal.xmly.subscribe;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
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

import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.view.IXmlSubscribeView;
import net.fennora.sytaren.music.widget.RoundImageView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;

public class SubscribeFragmentAdapter extends RecyclerView.Adapter<SubscribeFragmentAdapter.ViewHolder> {
    /**
     * Held by reference and never copied here, so the owner's later changes to this list appear
     * after it calls notifyDataSetChanged.
     */
    private List<AudioAlbum> mList;
    private Context mContext;
    /**
     * Receives row taps through showFragment; it may be null, and then a valid tap does nothing.
     */
    private IXmlSubscribeView view;
    private RequestOptions options;
    private SimpleDateFormat mDateFormat  = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public SubscribeFragmentAdapter(List<AudioAlbum> list, Context context, IXmlSubscribeView view) {
        mList = list;
        mContext = context;
        this.view = view;
        // One options object is shared by every cover load, so all covers use Glide's automatic
        // disk-cache strategy.
        options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    public int getItemCount() {
        return this.mList == null ? 0 : mList.size();
    }


    /**
     * Converts the elapsed milliseconds to whole seconds and picks the largest unit whose strict
     * threshold is exceeded. For example, 90,000 s gives 90000 / 86400 = 1 and returns "1天前".
     * Exactly 60 s is not above 60, so it returns "60秒前". A future time makes t negative, and that
     * value falls through to the seconds branch.
     */
    public String getTimeString(long time) {
        long t = (System.currentTimeMillis() - time) / 1000;
        // Above 2,592,000 s (30 days), the absolute date is shown in yyyy-MM-dd form instead of a
        // relative label.
        if (t > 30 * 24 * 60 * 60) {
            return mDateFormat.format(time);
        } else if (t > 24 * 60 * 60) {
            return t / (24 * 60 * 60) + "天前";
        } else if (t > 60 * 60) {
            return t / (60 * 60) + "小时前";
        } else if (t > 60) {
            return t / 60 + "分钟前";
        } else {
            return t + "秒前";
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AudioAlbum item = mList.get(position);
        String subscribeName = item.getName();
        int isFinished = item.getIs_finished();
        Theme theme = ThemeManager.get().getPhoneTheme();

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The focus-coloured "完|" prefix is added only when is_finished equals 2. The name span
        // that follows always keeps the main text colour.
        if (isFinished == 2) {
            SpannableString spannableString = new SpannableString("完|");
            spannableString.setSpan(new ForegroundColorSpan(theme.color(R.color.C_Text_Focus)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
        }

        SpannableString subscribeNameSS = new SpannableString(subscribeName);
        subscribeNameSS.setSpan(new ForegroundColorSpan(theme.color(R.color.C_Text_Main)), 0, subscribeNameSS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(subscribeNameSS);

        holder.mTitle.setText(builder);

        holder.mIntro.setText(item.getLast_update_track());

        int count = item.getUpdated_tracks_count();
        // A count of zero or less hides the badge. GONE also removes its space from the layout.
        if (count > 0) {
            holder.mTvCount.setVisibility(View.VISIBLE);
            holder.mTvCount.setText(count + "更新");
        } else {
            holder.mTvCount.setVisibility(View.GONE);
        }
        holder.mTvTime.setText(getTimeString(item.getUpdate_at()));

        Glide.with(mContext).load(item.getCover()).apply(options).into(holder.mImageView);

        // A new listener is set on every bind, so it replaces the one left by the album this
        // recycled holder showed before.
        holder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The network check comes first, so an offline tap shows only the network toast,
                // even for a locked album.
                if (!NetUtils.isOpenNetWork(mContext)) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                } else if (item.isIs_paid() && !item.isIs_authorized()) {
                    CToast.show(R.string.xmly_buy);
                } else {
                    if (view != null) {
                        view.showFragment(item);
                    }
                }
            }
        });

        // Colours are set on each bind rather than once at creation, so a theme change reaches
        // recycled rows too.
        holder.mTvTime.setTextColor(theme.color(R.color.C_Text_Scend));
        holder.mIntro.setTextColor(theme.color(R.color.C_Text_Scend));
        holder.mTvCount.setTextColor(theme.color(R.color.C_Text_Focus));
        holder.mDivider.setBackgroundColor(theme.color(R.color.C_List_Line));
        holder.mLayout.setBackgroundResource(R.drawable.selector_xmly_item);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_fragment_xmly_subscribe, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Looks up each child view once when the holder is created, so binds don't need to search the
     * layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mLayout;
        private RoundImageView mImageView;
        private TextView mTitle;
        private TextView mIntro;
        private TextView mTvCount;
        private TextView mTvTime;
        private View mDivider;

        ViewHolder(View v) {
            super(v);
            mLayout = v.findViewById(R.id.fragment_xmly_subscribe_item_cl);
            mImageView = v.findViewById(R.id.fragment_xmly_subscribe_item_iv);
            mTitle = v.findViewById(R.id.fragment_xmly_subscribe_item_title);
            mIntro = v.findViewById(R.id.fragment_xmly_subscribe_item_intro);
            mTvCount = v.findViewById(R.id.fragment_xmly_subscribe_item_update_count);
            mTvTime = v.findViewById(R.id.fragment_xmly_subscribe_item_update_time);
            mDivider = v.findViewById(R.id.view_divide);
        }
    }
}
