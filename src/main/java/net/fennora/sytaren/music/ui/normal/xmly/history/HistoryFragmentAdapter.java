/*
 * Shows listening-history entries as rows with the album cover, album name, track title and a
 * played percentage, and starts playback when a row is tapped. onBindViewHolder fills each row
 * from the shared AudioInfo list and installs a click handler that runs network, album and
 * purchase checks, then fetches the album's tracks through MusicSource. On success,
 * getPositionInList finds the tapped track in the fetched list, the global MusicPlaying state is
 * loaded with the album and tracks, and a MusicPlayingFragment is pushed with that position. Row
 * colors come from the current phone theme and mark the album that is playing now.
 */
package net.fennora.sytaren.music.ui.normal.xmly.history;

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

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Objects;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.normal.MusicPlayingFragment;
import net.fennora.sytaren.music.widget.RoundImageView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

class HistoryFragmentAdapter extends RecyclerView.Adapter<HistoryFragmentAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Holds the caller's list by reference, so changes the owner makes to it appear after a notify
     * call; null counts as empty in getItemCount.
     */
    private List<AudioInfo> mList;
    /**
     * Built once with automatic disk caching and reused for every cover load.
     */
    private RequestOptions options;

    HistoryFragmentAdapter(List<AudioInfo> list, Context context){
        this.mList = list;
        this.mContext = context;
        options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        AudioInfo info = mList.get(i);
        AudioAlbum album = info.getAlbum();
        // Intro and title text are only written when the entry has an album.
        if (album != null) {
            viewHolder.mIntro.setText(info.getTitle());
            viewHolder.mTitle.setText(album.getName());
        }

        // Truncated whole percent: 30000 of 600000 ms gives 5, while 1000 of 600000 gives 0.16,
        // which truncates to 0; any value below 1 is then shown as 1.
        int percent = (int) (info.getPlayed_mills() * 100d / info.getDuration());
        String albumProgress = "已播" + (percent < 1 ? 1 : percent) + "%";
        viewHolder.mProgress.setText(albumProgress);
        // The track's own cover is used first; the album cover is the fallback only when the track
        // cover is null or empty and an album exists.
        String cover = info.getCover();
        if (TextUtils.isEmpty(cover) && album != null) {
            cover = album.getCover();
        }

        Glide.with(mContext)
                .load(cover)
                .apply(options)
                .into(viewHolder.mImageView);
        viewHolder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The guards run in order, and each one returns early: no network shows a toast, a
                // missing album does nothing, a paid album that is not authorized shows the
                // purchase toast, and a MusicPlayingFragment already on top blocks a second one.
                if (!NetUtils.isOpenNetWork(mContext)) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                if (album == null) {
                    return;
                }
                if (album.isIs_paid() && !album.isIs_authorized()) {
                    CToast.show(R.string.xmly_buy);
                    return;
                }
                if (ActivityBridge.getImpl().getTopFragment() instanceof MusicPlayingFragment) {
                    L.d("HistoryFragmentAdapter", "already add MusicPlayingFragment");
                    return;
                }
                // The dialog shown here is dismissed in both onSuccess and onError; the request
                // passes the album id, the tapped track id and ascending order.
                SytarenDialogUtil.show();
                MusicSource.get()
                        .getTracks(album.getId(), info.getId(), "asc")
                        .subscribe(new SingleObserver<List<AudioInfo>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {

                            }

                            @Override
                            public void onSuccess(@NonNull List<AudioInfo> audioInfos) {
                                SytarenDialogUtil.dismiss();
                                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                                // Computed outside the null check because the same index also goes
                                // into the fragment arguments.
                                int position = getPositionInList(info, audioInfos);
                                // Without a MusicPlaying the fragment still opens, only without
                                // the new album and track list.
                                if (musicPlaying != null) {
                                        musicPlaying.checkAndSetMusicType("xmly");
                                        musicPlaying.setAudioAlbum(album);
                                        musicPlaying.setAudioInfoList(audioInfos, position);
                                }
                                BaseFragment nextFragment = new MusicPlayingFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("position", position);
                                bundle.putBoolean("need_refresh", true);
                                nextFragment.setArguments(bundle);
                                ActivityBridge.getImpl().addFragment(nextFragment);
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                SytarenDialogUtil.dismiss();
                            }
                        });
            }
        });
        // The title gets the focus color only while xmly is the current type and the playing track
        // has the same album id (Objects.equals, so two null ids also match); otherwise it gets
        // the main color.
        Theme theme = ThemeManager.get().getPhoneTheme();
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null && "xmly".equals(musicPlaying.getCurrentMusicType())) {
            AudioInfo infoP = musicPlaying.getPlayingAudioInfo();
            if (infoP != null) {
                if (Objects.equals(info.getAlbumId(), infoP.getAlbumId())) {
                    viewHolder.mTitle.setTextColor(theme.color(R.color.C_Text_Focus));
                } else {
                    viewHolder.mTitle.setTextColor(theme.color(R.color.C_Text_Main));
                }
            }
        } else {
            viewHolder.mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        }
        viewHolder.mIntro.setTextColor(theme.color(R.color.C_Text_Scend));
        viewHolder.mProgress.setTextColor(theme.color(R.color.C_Text_Focus));
        viewHolder.mDivider.setBackgroundColor(theme.color(R.color.C_List_Line));
        viewHolder.mLayout.setBackgroundResource(R.drawable.selector_xmly_item);
    }

    /**
     * Linear search by id that skips null entries; on a match the history entry's played time is
     * copied onto the fetched entry before its index is returned. Example: fetched ids [7, 9, 12]
     * and history id 9 give 1, while an absent id gives 0.
     */
    private int getPositionInList(AudioInfo info, List<AudioInfo> list) {
        for (int h = 0; h < list.size(); h++) {
            AudioInfo i = list.get(h);
            if (i == null) continue;
            if (Objects.equals(i.getId(), info.getId())) {
                i.setPlayed_mills(info.getPlayed_mills());
                return h;
            }
        }
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_fragment_xmly_history, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up each row view once when the holder is created, so binding does not repeat
     * findViewById.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        private RoundImageView mImageView;
        private TextView mTitle;
        private TextView mIntro;
        private TextView mProgress;
        private View mDivider;
        private ConstraintLayout mLayout;
        ViewHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.fragment_xmly_history_item_cl);
            mImageView = itemView.findViewById(R.id.fragment_xmly_history_item_iv);
            mTitle = itemView.findViewById(R.id.fragment_xmly_history_item_title);
            mIntro = itemView.findViewById(R.id.fragment_xmly_history_item_intro);
            mProgress = itemView.findViewById(R.id.fragment_xmly_history_item_progress);
            mDivider = itemView.findViewById(R.id.view_divide);
        }
    }

}
