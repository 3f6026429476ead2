/*
 * Lists collected tracks as rows with title, album name, duration and cover, and highlights the
 * row whose track is currently playing from the "xmly" source. Rows arrive through setData, which
 * replaces the list, or addData, which appends; both pass the merged list through
 * MusicUtils.removeSameItem. A row tap checks the network, the album's presence and its
 * paid/authorized state, and does nothing if a MusicPlayingFragment is already on top. Otherwise
 * it loads the shared MusicPlaying state with a synthetic collection album and this adapter's
 * list, starting at the tapped position, then opens MusicPlayingFragment. The highlight is worked
 * out on every bind, so callers refresh it by notifying the adapter.
 */
package net.fennora.sytaren.music.ui.normal.xmly.collection;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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

import java.util.ArrayList;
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

class CollectionFragmentAdapter extends RecyclerView.Adapter<CollectionFragmentAdapter.ViewHolder> {
    /**
     * Created lazily by addData or setData, so getItemCount returns 0 before either is called; on
     * a row tap this same list is handed to MusicPlaying.
     */
    private List<AudioInfo> mList;
    private Context mContext;
    private RequestOptions options;

    CollectionFragmentAdapter(Context mContext) {
        this.mContext = mContext;
        this.options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    /**
     * Appends and then de-duplicates the combined list; a null or empty argument leaves the rows
     * unchanged and triggers no redraw.
     */
    public void addData(List<AudioInfo> audioAlbumList) {
        if (mList == null) {
            mList = new ArrayList<>();
        }
        if (audioAlbumList != null && audioAlbumList.size() > 0) {
            mList.addAll(audioAlbumList);
            MusicUtils.removeSameItem(mList);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * Unlike addData, this always clears first and always notifies, so passing null or an empty
     * list empties the view.
     */
    public void setData(List<AudioInfo> audioAlbumList) {
        if (mList == null) {
            mList = new ArrayList<>();
        }
        mList.clear();
        if (audioAlbumList != null && audioAlbumList.size() > 0) {
            mList.addAll(audioAlbumList);
            MusicUtils.removeSameItem(mList);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        final AudioInfo data = mList.get(position);
        viewHolder.mTitle.setText(data.getTitle());
        final AudioAlbum album = data.getAlbum();

        // current music playing content, item set selected color
        MusicPlaying playingBean = MusicPlayingManager.get().getMusicPlaying();
        Theme theme = ThemeManager.get().getPhoneTheme();
        // Highlights only when the player's current type is "xmly" and its playing AudioInfo
        // equals this row's data; every other case resets the title to the main color.
        if (playingBean != null && ("xmly".equals(playingBean.getCurrentMusicType()))) {
            if (data.equals(playingBean.getPlayingAudioInfo())) {
                viewHolder.mTitle.setTextColor(theme.color(R.color.C_Text_Focus));
            } else {
                viewHolder.mTitle.setTextColor(theme.color(R.color.C_Text_Main));
            }
        } else {
            viewHolder.mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        }

        viewHolder.mIntro.setTextColor(theme.color(R.color.C_Text_Scend));
        viewHolder.mTime.setTextColor(theme.color(R.color.C_Text_Focus));
        viewHolder.mDivide.setBackgroundColor(theme.color(R.color.C_List_Line));
        viewHolder.mLayout.setBackground(theme.drawable(mContext, R.drawable.selector_xmly_item));

        // The intro text is written only when the track has an album.
        if (album != null) {
            viewHolder.mIntro.setText(album.getName());
        }
        // Duration is divided by 1000 before formatting, e.g. 185000 becomes 185; integer division
        // drops the remainder, so 185999 also gives 185.
        long time = data.getDuration() / 1000;
        viewHolder.mTime.setText(MusicUtils.getStrOfSeconds(time));
        String path = data.getCover();
        // The track's own cover is preferred; the album cover is used when the track's cover is
        // null or empty.
        if (TextUtils.isEmpty(path) && album != null) {
            path = album.getCover();
        }
        Glide.with(mContext)
                .load(path)
                .apply(options)
                .into(viewHolder.mImageView);

        viewHolder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                //network confirm
                if (!NetUtils.isOpenNetWork(mContext)) {
                    //check network
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                // A track without an album cannot be checked for payment, so the tap is ignored
                // after the network check.
                if (album == null) return;
                //pay confirm
                if (album.isIs_paid() && !album.isIs_authorized()) {
                    CToast.show(R.string.xmly_buy);
                    return;
                }
                // Stops a second player page from being stacked when a tap arrives while one is
                // already on top.
                BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
                if (topFragment instanceof MusicPlayingFragment) {
                    L.d("CollectionFragmentAdapter", "already add MusicPlayingFragment");
                    return;
                }
                // A synthetic album marks the queue as the collection: a fixed id and name,
                // is_collection true, a track count of Integer.MAX_VALUE and source "xmly".
                AudioAlbum audioAlbum = new AudioAlbum();
                audioAlbum.setId("1000000001");
                audioAlbum.setName("wodeshoucang");
                audioAlbum.setIs_collection(true);
                audioAlbum.setInclude_track_count(Integer.MAX_VALUE);
                audioAlbum.setSource("xmly");
                //保存数据
                //set default data
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                // If there is no MusicPlaying, the player page still opens, but this click sets no
                // queue.
                if (musicPlaying != null) {
                    musicPlaying.checkAndSetMusicType("xmly");
                    musicPlaying.setAudioAlbum(audioAlbum);
                    // Passes mList itself along with the tapped index as the starting position.
                    musicPlaying.setAudioInfoList(mList, position);
                }
                BaseFragment fragment = new MusicPlayingFragment();
                Bundle bundle = new Bundle();
                // The tapped position goes to MusicPlayingFragment together with need_refresh set
                // to false.
                bundle.putInt("position", position);
                bundle.putBoolean("need_refresh", false);
                fragment.setArguments(bundle);
                ActivityBridge.getImpl().addFragment(fragment);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_fragment_xmly_collection, viewGroup, false);
        return new ViewHolder(view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView mImageView;
        private ConstraintLayout mLayout;
        private TextView mTitle;
        private TextView mIntro;
        private TextView mTime;
        private View mDivide;


        ViewHolder(@NonNull View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.fragment_xmly_col_item_iv);
            mLayout = itemView.findViewById(R.id.fragment_xmly_col_item_cl);
            mTitle = itemView.findViewById(R.id.fragment_xmly_col_item_title);
            mIntro = itemView.findViewById(R.id.fragment_xmly_col_item_intro);
            mTime = itemView.findViewById(R.id.fragment_xmly_col_item_time);
            mDivide = itemView.findViewById(R.id.view_divide);
        }
    }
}
