/*
 * Shows a list of radio items as rows with a title and cover image, and highlights the row that
 * matches the item MusicPlayingManager reports as playing in "radio" mode. Tapping a row first
 * checks that the network is up and that a playing screen is not already on top. It then loads the
 * whole list into the shared MusicPlaying state as a radio album, starting at the tapped row, and
 * pushes a MusicPlayingFragment through ActivityBridge. The list is kept by reference, so binding
 * and tapping use whatever the caller's list holds at that moment.
 */
package net.fennora.sytaren.music.ui.normal.radio.adapter;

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

import java.util.List;
import java.util.Objects;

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
import net.fennora.sytaren.music.widget.RoundImageView;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class AreaRadioAdapter extends RecyclerView.Adapter<AreaRadioAdapter.ViewHolder> {
    /**
     * Built once in the constructor and reused for every cover; AUTOMATIC lets Glide choose what
     * to cache on disk for each image.
     */
    private RequestOptions options;

    /**
     * getItemCount treats a null list as empty, and position indexes straight into this list on
     * bind and on tap.
     */
    private List<AudioInfo> mList;
    private Context mContext;


    public AreaRadioAdapter(@NonNull List<AudioInfo> list, Context context, BaseFragment fragment) {
        mList = list;
        mContext = context;
        options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // The same info is captured by the click listener below, so a tap acts on the item bound
        // to this row.
        final AudioInfo info = mList.get(position);
        String name = info.getTitle();
        // A null or empty title becomes "", so a recycled row is overwritten instead of keeping an
        // older title.
        viewHolder.mTextView.setText(TextUtils.isEmpty(name) ? "" : name);
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // Highlighting applies only in "radio" mode; no player or any other type resets the text
        // to white, which clears an accent left on a recycled row.
        if (musicPlaying != null && "radio".equals(musicPlaying.getCurrentMusicType())) {
            AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
            if (audioInfo != null) {
                // A row counts as playing only when the album IDs match (null-safe through
                // Objects.equals) and AudioInfo.equals also holds; when nothing is playing, the
                // text keeps its current color.
                boolean findInfo = Objects.equals(info.getAlbumId(), audioInfo.getAlbumId());
                boolean sameInfo = info.equals(audioInfo);
                if (findInfo && sameInfo) {
                    viewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.color_F95F41));
                } else {
                    viewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.white));
                }
            }
        } else {
            viewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        Glide.with(mContext).load(info.getCover()).apply(options).into(viewHolder.mImageView);

        viewHolder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Without a network connection the tap only shows a toast and changes no player
                // state.
                if (!NetUtils.isOpenNetWork(mContext)) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                // Stops a second playing screen from being stacked when one is already the top
                // fragment.
                if (ActivityBridge.getImpl().getTopFragment() instanceof MusicPlayingFragment) {
                    L.d("AreaRadioAdapter", "already add MusicPlayingFragment");
                    return;
                }
                // A fixed album record tags the queue as radio before it is handed to the player.
                AudioAlbum audioAlbum = new AudioAlbum();
                audioAlbum.setId("1000000003");
                audioAlbum.setName("radio");
                audioAlbum.setSource("radio");
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                // The type is switched to radio first, then the album and the full list are set
                // with the tapped index as the start; with no MusicPlaying the screen still opens,
                // but no new queue is set.
                if (musicPlaying != null) {
                    musicPlaying.checkAndSetMusicType("radio");
                    musicPlaying.setAudioAlbum(audioAlbum);
                    musicPlaying.setAudioInfoList(mList, position);
                }
                BaseFragment fragment = new MusicPlayingFragment();
                // The arguments give the playing screen the start index, turn refreshing off and
                // mark the card type as radio.
                Bundle args = new Bundle();
                args.putInt("position", position);
                args.putBoolean("need_refresh", false);
                args.putString("xmly_card_type", "radio");
                fragment.setArguments(args);
                ActivityBridge.getImpl().addFragment(fragment);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_fragment_radio_area, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Holds the row container that takes clicks, plus the cover and title views, each looked up
     * once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mLayout;
        private RoundImageView mImageView;
        private TextView mTextView;


        ViewHolder(@NonNull View itemView) {
            super(itemView);

            mLayout = itemView.findViewById(R.id.fragment_radio_country_item_cl);
            mImageView = itemView.findViewById(R.id.fragment_radio_country_item_iv);
            mTextView = itemView.findViewById(R.id.fragment_radio_country_item_tv);
        }

    }
}
