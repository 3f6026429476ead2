/*
 * Shows the current QQ music play list as a popup over other content, highlights the song whose id
 * matches QQConstant.CURRENT_PLAY_SONG, and scrolls that row to the top. onPlayListChanged fills
 * the inner SongAdapter from the shared QQConstant.PLAY_LIST, fetching it through QQMusicApi first
 * when it is empty. onSongChanged and setVisibility(VISIBLE) rebind and scroll again. Tapping a
 * row plays or resumes through QQMusicApi when the network is open. As an IVoiceController it
 * handles back, previous-page and next-page keywords, and the page keywords act only when
 * EngineManager.isTxz() turned on paging in the constructor.
 */
package net.fennora.sytaren.music.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PagingScrollHelper;

public class QQPlayingListWindow extends FrameLayout implements IVoiceController {
    private static final String TAG = "QQMusicListWindow";
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private View vContent;
    private TextView tvTitle;
    private View vShadow;
    private View vSwitchBar;
    private ImageView vListSwitch;
    private final QQMusicApi mQQMusicApi;
    private final SongAdapter mAdapter;
    /**
     * Keywords are tested with matches(), so the whole recognised keyword must equal the page
     * phrase, not just contain it.
     */
    private static final Pattern PRE_PAGE = Pattern.compile("(上一页)");
    private static final Pattern NEXT_PAGE = Pattern.compile("(下一页)");
    /**
     * Set only by startPageMode and checked first in setPagePreOrNext, so page keywords do nothing
     * until paging has been started.
     */
    private boolean isPageModel = false;
    private PagingScrollHelper scrollHelper = new PagingScrollHelper();

    public QQPlayingListWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mQQMusicApi = QQMusicApi.getInstance(context);
        // The layout depends on orientation and, in landscape, on the super-wide mode; vSwitchBar
        // and vListSwitch are null-checked later because findViewById returns null when the chosen
        // layout has no such id.
        boolean isLand =OrientationManager.get().isLand(getContext());
        int layoutId;
        if (isLand) {
            layoutId=MusicPlayingLayer.isSuperWide()?R.layout.pop_qq_playing_list_land_wide:R.layout.pop_qq_playing_list_land;
        } else {
            layoutId=R.layout.pop_qq_playing_list_port;
        }
        inflate(context, layoutId, this);
        recyclerView = findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new SongAdapter();
        recyclerView.setAdapter(mAdapter);
        vContent = findViewById(R.id.v_content);
        vShadow = findViewById(R.id.v_shadow);
        vSwitchBar = findViewById(R.id.v_switch_bar);
        tvTitle = findViewById(R.id.tv_title);
        vShadow.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                QQPlayingListWindow.this.setVisibility(GONE);
            }
        });
        vListSwitch = findViewById(R.id.iv_list_switch);
        if (null != vSwitchBar) {
            vSwitchBar.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    QQPlayingListWindow.this.setVisibility(GONE);
                }
            });
        }
        // getDimensionPixelSize already converts the dimension to pixels, so the size is passed as
        // COMPLEX_UNIT_PX to avoid scaling it a second time.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.t_1));
        // Outside the TXZ engine the paging helper is never attached and isPageModel stays false.
        if (EngineManager.isTxz()) {
            startPageMode();
        }
    }

    public void onPlayListChanged() {
        L.ps(TAG, "onPlayListChanged");
        // PLAY_LIST is static shared state; the async callback reads QQConstant.PLAY_LIST again
        // instead of the captured empty local, so it uses whatever the field holds once the fetch
        // answers.
        List<Data.Song> playList = QQConstant.PLAY_LIST;
        if (playList.isEmpty()) {
            mQQMusicApi.getPlayList(() -> {
                mAdapter.addData(QQConstant.PLAY_LIST);
                scrollToPlayPosition();
            });
        } else {
            mAdapter.addData(playList);
            scrollToPlayPosition();
        }
    }

    public void onSongChanged() {
        // Rebinding every row recomputes which id matches the current song, which moves the
        // highlight to the new song.
        mAdapter.notifyDataSetChanged();
        scrollToPlayPosition();
    }

    public void onThemeChanged(Theme theme) {
        if (MusicPlayingLayer.isSuperWide()) {
            vContent.setBackgroundColor(theme.color(R.color.c_0));
        } else {
            vContent.setBackgroundColor(theme.color(R.color.c_popup_bg));
            if (null != vSwitchBar) {
                vSwitchBar.setBackgroundColor(theme.color(R.color.c_popup_bg));
            }
            if (null != vListSwitch) {
                vListSwitch.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_list_putaway));
            }
        }
        vShadow.setBackgroundColor(theme.color(R.color.c_s));
        tvTitle.setTextColor(theme.color(R.color.c_t1));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            // Each time the window becomes visible it scrolls back to the playing song, so manual
            // scrolling is lost after hiding and reopening.
            scrollToPlayPosition();
        }
        // Runs on every visibility change, hiding included, so the voice presenter sees the page
        // state as it is after the change.
        MVWPresenter.getInstance().updatePageDomain();
    }

    /**
     * Linear search by song id; for example, if the playing song is at index 7 of 20, row 7 is
     * aligned to the top edge with offset 0. It returns without scrolling when the list is null or
     * empty, no song is playing, or no id matches.
     */
    private void scrollToPlayPosition() {
        List<Data.Song> list = mAdapter.getAdapterData();
        if (null == list || list.isEmpty() || null == QQConstant.CURRENT_PLAY_SONG) {
            return;
        }
        for (int i = 0, size = list.size(); i < size; i++) {
            if (TextUtils.equals(list.get(i).getId(), QQConstant.CURRENT_PLAY_SONG.getId())) {
                mLayoutManager.scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView vTitle;
        ImageView vIcon;
        ImageView vPlaying;

        /**
         * vIcon and vPlaying both resolve R.id.iv_playing and so hold the same ImageView; its
         * final visibility at bind time comes from setItemTheme, which runs after the vIcon call
         * in onBindViewHolder.
         */
        ViewHolder(View itemView) {
            super(itemView);
            vTitle = itemView.findViewById(R.id.tv_title);
            vIcon = itemView.findViewById(R.id.iv_playing);
            vPlaying = itemView.findViewById(R.id.iv_playing);
        }
    }

    private class SongAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Null until the first addData; getItemCount and isDataEmpty treat null as empty.
         */
        private List<Data.Song> mDatas;

        /**
         * Replaces the contents rather than appending: the list is cleared and the given elements
         * copied in, so later changes to the source list are not seen until the next call. A null
         * argument leaves an empty list.
         */
        void addData(List<Data.Song> dataList) {
            if (null == mDatas) {
                mDatas = new ArrayList<>();
            }
            mDatas.clear();
            if (null != dataList) {
                mDatas.addAll(dataList);
            }
            L.d(TAG, "addData, size:" + mDatas.size());
            notifyDataSetChanged();
        }

        List<Data.Song> getAdapterData() {
            return mDatas;
        }

        @Override
        public int getItemCount() {
            return null == mDatas ? 0 : mDatas.size();
        }

        boolean isDataEmpty() {
            return mDatas == null || mDatas.isEmpty();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pop_item_playing_list, parent, false));
        }

        /**
         * The background selector follows super-wide mode; the playing row gets title colour c_t17
         * and a shown indicator, every other row gets c_t12 and a GONE indicator.
         */
        private void setItemTheme(ViewHolder holder, boolean isPlaying) {
            Theme theme = ThemeManager.get().getTheme();
            if (MusicPlayingLayer.isSuperWide()) {
                holder.itemView.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_list_item_bg3));
            } else {
                holder.itemView.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_list_item_bg2));
            }
            holder.vIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_list_playing));
            holder.vPlaying.setImageDrawable(theme.drawable(holder.itemView.getContext(), R.drawable.theme_ivi_music_list_playing));
            if (isPlaying) {
                holder.vTitle.setTextColor(theme.color(R.color.c_t17));
                holder.vPlaying.setVisibility(View.VISIBLE);
            } else {
                holder.vTitle.setTextColor(theme.color(R.color.c_t12));
                holder.vPlaying.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Data.Song song = mDatas.get(position);
            holder.vTitle.setText(song.getTitle());
            // TextUtils.equals treats two null ids as equal, so a song without an id matches a
            // current song without an id.
            boolean isPlaying = QQConstant.CURRENT_PLAY_SONG != null && TextUtils.equals(song.getId(), QQConstant.CURRENT_PLAY_SONG.getId());
            // The selected state stores the playing flag on the view so the click listener can
            // read it when the click happens.
            holder.vTitle.setSelected(isPlaying);
            holder.vIcon.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
            setItemTheme(holder, isPlaying);
            // A tap on the playing row while audio plays is ignored, and a tap on that row while
            // paused resumes it. A tap on any other row plays mDatas from the bound position.
            // Without a network only a toast is shown.
            OnSingleClickListener clickListener = new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (holder.vTitle.isSelected() && mQQMusicApi.isPlaying()) {
                        L.w(TAG, "click selected position return");
                        return;
                    }
                    if(NetUtils.isOpenNetWork(getContext())) {
                        if (holder.vTitle.isSelected()) {
                            mQQMusicApi.playOrResume("BTN_CLICK", 2);
                        } else {
                            mQQMusicApi.playSongAtIndex("BTN_CLICK", mDatas, position, null, 2);
                        }
                    } else {
                        MToast.show(R.string.stander_network_avoid);
                    }
                }
            };
            holder.itemView.setOnClickListener(clickListener);
        }
    }

    @Override
    public List<String> getMvwWords() {
        return null;
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"qqmusic_player", "ximalaya_player", "audio_player", "localmusic_player"};
    }

    @Override
    public boolean mvwSuccess(String keyword, IProcessInterceptor interceptor) {
        L.e(TAG, "text === " + keyword);
        // BACK is not declared in this class, so it comes from IVoiceController. Back is routed
        // through a click on the switch bar when present, which hides the window. When the landscape
        // layout has no switch bar, vSwitchBar is null here and the window is hidden directly.
        if (BACK.matcher(keyword).matches()) {
            if (null != vSwitchBar) {
                vSwitchBar.post(() -> vSwitchBar.performClick());
            } else {
                post(() -> QQPlayingListWindow.this.setVisibility(GONE));
            }
            return true;
        } else if (PRE_PAGE.matcher(keyword).matches()) {
            // Page turns are posted onto this view's message queue, and the keyword is reported as
            // handled even when paging is off and nothing moves.
            post(() -> setPagePreOrNext(PagingScrollHelper.PRE_PAGE));
            return true;
        } else if (NEXT_PAGE.matcher(keyword).matches()) {
            post(() -> setPagePreOrNext(PagingScrollHelper.NEXT_PAGE));
            return true;
        }
        return false;
    }

    @Override
    public String getStatFriendlyName() {
        return "QQPlayingListWindow";
    }

    private void closePageMode() {
        isPageModel = false;
    }

    private void setPagePreOrNext(int direction) {
        if (!isPageModel) {
            return;
        }
        // Besides the isPageModel check, the engine is tested again before the helper turns a
        // page.
        if (mLayoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() || !EngineManager.isTxz()) {
            return;
        }
        scrollHelper.turnPage(direction);
    }

    private void startPageMode() {
        // The helper is bound to recyclerView before the flag is set, so setPagePreOrNext only
        // calls turnPage after this binding.
        scrollHelper.setUpRecycleView(recyclerView);
        isPageModel = true;
    }
}
