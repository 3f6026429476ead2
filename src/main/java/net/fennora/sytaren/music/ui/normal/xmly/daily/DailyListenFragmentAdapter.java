/*
 * Binds each AudioInfo in a shared list into a row that shows a cover, title, album name and
 * duration, and starts playback of the whole list when a row is tapped. The title is highlighted
 * when the row's item equals the item MusicPlaying is playing in the "xmly" type. A tap hands
 * MusicPlaying a built album, the full list and the tapped position, then adds a
 * MusicPlayingFragment on top. The list is held by reference, so its owner changes it in place and
 * calls notifyDataSetChanged.
 */
package net.fennora.sytaren.music.ui.normal.xmly.daily;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.normal.MusicPlayingFragment;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.widget.RoundImageView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class DailyListenFragmentAdapter extends RecyclerView.Adapter<DailyListenFragmentAdapter.ViewHolder> {

    /**
     * Looks up the row's child views once for each inflated row, so binding does not search the
     * view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private RoundImageView mImageView;
        private TextView mTitle;
        private TextView mIntro;
        private TextView mTime;
        private ConstraintLayout mLayout;
        private View mDivide;

        ViewHolder(View v) {
            super(v);
            mLayout = v.findViewById(R.id.fragment_xmly_daily_listen_item_cl);
            mImageView = v.findViewById(R.id.fragment_xmly_daily_listen_item_iv);
            mTitle = v.findViewById(R.id.fragment_xmly_daily_listen_item_title);
            mIntro = v.findViewById(R.id.fragment_xmly_daily_listen_item_intro);
            mTime = v.findViewById(R.id.fragment_xmly_daily_listen_item_time);
            mDivide = v.findViewById(R.id.view_divide);
        }
    }

    /**
     * This is the caller's list instance, not a copy. getItemCount treats a null list as empty.
     */
    private List<AudioInfo > mList;
    private Context mContext;
    private RequestOptions options;

    DailyListenFragmentAdapter(List<AudioInfo> list, Context context) {
        mList = list;
        mContext = context;
        // One RequestOptions object is shared by every cover load. AUTOMATIC leaves the disk-cache
        // choice to Glide.
        options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_xmly_daily_listen, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final AudioInfo audioInfo = mList.get(position);
        final AudioAlbum album = audioInfo.getAlbum();

        // Every branch sets a title color, because a recycled holder would otherwise keep the
        // highlight from an earlier row. Only a "xmly" player whose playing item equals this row
        // gets the focus color.
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        Theme phoneTheme = ThemeManager.get().getPhoneTheme();
        if (musicPlaying!=null && "xmly".equals(musicPlaying.getCurrentMusicType())) {
            if (audioInfo.equals(musicPlaying.getPlayingAudioInfo())) {
                holder.mTitle.setTextColor(phoneTheme.color(R.color.C_Text_Focus));
            } else {
                holder.mTitle.setTextColor(phoneTheme.color(R.color.C_Text_Main));
            }
        } else {
            holder.mTitle.setTextColor(phoneTheme.color(R.color.C_Text_Main));
        }

        if (album != null) {
            holder.mIntro.setText(album.getName());
        }
        holder.mTitle.setText(audioInfo.getTitle());
        // The duration is in milliseconds and is cut to whole seconds before formatting, for
        // example 125500 becomes 125.
        long temp = audioInfo.getDuration();
        temp /= 1000;
        holder.mTime.setText(MusicUtils.getStrOfSeconds(temp));
        // When the item has no cover of its own, the album's cover is used, if there is an album.
        String cover =audioInfo.getCover();
        if(TextUtils.isEmpty(cover)){
            if(album != null)
            {
                cover =album.getCover();
            }
        }
        Glide.with(mContext).load(cover).apply(options).into(holder.mImageView);
        holder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The tap does nothing beyond a toast when there is no network. It is also ignored
                // when the item has no album, or when a MusicPlayingFragment is already the top
                // fragment, which stops the player from being added twice.
                if(!NetUtils.isOpenNetWork(mContext))
                {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                if(album ==null)
                {
                    return;
                }

                if(ActivityBridge.getImpl().getTopFragment() instanceof MusicPlayingFragment)
                {
                    L.d("DailyListenFragmentAdapter","already add MusicPlayingFragment");
                    return;
                }

                // A new album object, not the item's own album, describes the playlist. It is
                // flagged as daily-listen and not a collection, and its track count is the list
                // size.
                AudioAlbum mAlbum = new AudioAlbum();
                mAlbum.setId("1000000002");
                mAlbum.setName("dailyListen");
                mAlbum.setSource("xmly");
                mAlbum.setIs_daily_listen(true);
                mAlbum.setIs_collection(false);
                mAlbum.setInclude_track_count(mList.size());

                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                // The playback state is set before the fragment is added, so the fragment opens
                // with the list and the tapped index already in place.
                if (musicPlaying != null) {
                    musicPlaying.checkAndSetMusicType("xmly");
                    musicPlaying.setAudioAlbum(mAlbum);
                    musicPlaying.setAudioInfoList(mList, position);
                }
                BaseFragment fragment2 = new MusicPlayingFragment();
                Bundle bundle = new Bundle();
                // The same index also goes to the fragment as "position", with "need_refresh" set
                // to false.
                bundle.putInt("position", position);
                bundle.putBoolean("need_refresh", false);
                fragment2.setArguments(bundle);
                ActivityBridge.getImpl().addFragment(fragment2);
            }
        });
        /** this is theme color **/
        holder.mIntro.setTextColor(phoneTheme.color(R.color.C_Text_Scend));
        holder.mTime.setTextColor(phoneTheme.color(R.color.C_Text_Focus));
        holder.mDivide.setBackgroundColor(phoneTheme.color(R.color.C_List_Line));

        holder.mLayout.setBackgroundResource(R.drawable.selector_xmly_item);

    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }
}
