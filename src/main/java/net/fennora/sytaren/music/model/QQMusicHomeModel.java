/*
 * Connects the home screen's view to the QQ Music API: connection callbacks from the API become
 * view calls, and syncData starts or resumes a connection. The model registers for connection and
 * playback events when it is built, and onDestroy must be called to remove both registrations.
 * Playback events are accepted but ignored here. GridAdapter fills a grid of folder tiles, each
 * with a bundled cover image and a title, and sends tile clicks back to the view with the tile's
 * adapter position.
 */
package net.fennora.sytaren.music.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.view.IQQMusicHomeView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SpUtil;

public class QQMusicHomeModel implements QQMusicApi.OnConnectListener, QQMusicApi.SongChangeListener {
    private static final String TAG = "QQMusicHomeModel";
    private final Context mContext;
    private final QQMusicApi mQQMusicApi;
    private final IQQMusicHomeView iView;

    public QQMusicHomeModel(Context context, IQQMusicHomeView iView) {
        this.mContext = context;
        this.iView = iView;
        mQQMusicApi = QQMusicApi.getInstance(context);
        // Both registrations go to the object returned by getInstance, and onDestroy undoes them
        // in the same pair.
        mQQMusicApi.addConnectListener(this);
        mQQMusicApi.addStateChangeListener(this);
    }

    /**
     * Returns false unconditionally, whatever the connection state.
     */
    public boolean isDiscovering() {
        return false;
    }

    public boolean isConnected() {
        return mQQMusicApi.isConnected();
    }

    @Override
    public void onConnect() {
        // A stored value of 0, which is also the default when the key is absent, means no
        // connection time has been saved yet. So only the first successful connection writes the
        // current time, and later connections leave it unchanged.
        if (SpUtil.getLong(mContext, "AUTOCONNECTQQMUSICSYNC", 0L) == 0L) {
            SpUtil.put(mContext, "AUTOCONNECTQQMUSICSYNC", System.currentTimeMillis());
        }
        iView.onConnected();
    }

    @Override
    public void onConnectFailed() {
        iView.onConnectFailed();
    }

    @Override
    public void onConnecting() {
        // The API's connecting phase is shown to the view as the discovered state.
        iView.onDiscovered();
    }

    public void onDestroy() {
        mQQMusicApi.removeConnectListener(this);
        mQQMusicApi.removeStateChangeListener(this);
    }

    @Override
    public void onDisconnect() {
        iView.onDisconnected();
    }

    /**
     * Needs an unlocked screen: when the screen is off or locked, it shows a toast and does
     * nothing else. Otherwise it brings the app's activity forward, puts the view in the
     * discovered state, and then either greets the bound service or tries to bind it.
     */
    public void syncData() {
        L.d(TAG, "syncData");
        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
            MToast.show(R.string.not_support_operation_unlock_screen);
            return;
        }

        ActivityBridge.getImpl().showOwnActivityIfHidden();
        // Called before any binding work, so the view leaves its idle state even if binding later
        // fails.
        onConnecting();
        if (mQQMusicApi.isServiceConnected()) {
            mQQMusicApi.sayHi(false);
        } else {
            // When binding fails, the reconnect timer is started rather than reporting a failure
            // to the view.
            if (!mQQMusicApi.bindService()) {
                L.w(TAG, "bind service failed");
                mQQMusicApi.startReconnectTimer();
            } else {
                L.i(TAG, "bind service success");
                // Binding can succeed while the API already counts as connected. In that case the
                // view is told at once rather than waiting for a new onConnect.
                if (isConnected()) {
                    iView.onConnected();
                }
            }
        }
    }

    /**
     * Builds a fixed folder descriptor (empty id, type 0, not a song folder) and requests its
     * first page, page 0. The results go straight to the caller's listener, not through this
     * model.
     */
    public void getList(QQMusicApi.DataReceiveListener listener, int screenIndex) {
        Data.FolderInfo folderInfo = new Data.FolderInfo();
        folderInfo.setId("");
        folderInfo.setType(0);
        folderInfo.setSongFolder(false);
        mQQMusicApi.getNormalList(folderInfo, 0, listener, screenIndex);
    }

    @Override
    public void onSongChanged(Data.Song song) {

    }

    @Override
    public void onPlayModeChanged(int mode) {

    }

    @Override
    public void onPlayListChanged() {

    }

    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void onSongPlayError() {

    }

    public static class GridAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * Tile covers are picked by position modulo the array length. For example, position 5
         * gives 5 % 4 = 1, the second image, so lists longer than four reuse the images in cycles.
         */
        private static final int[] RES = new int[]{R.drawable.theme_ivi_music_qqmusic_img_local, R.drawable.theme_ivi_music_qqmusic_img_mine, R.drawable.theme_ivi_music_qqmusic_img_leaderboard, R.drawable.theme_ivi_music_qqmusic_img_recommend};
        private static final int[] RES_PHONE = new int[]{R.drawable.ico_qq_download, R.drawable.ico_qq_mine, R.drawable.ico_qq_rank, R.drawable.ico_qq_recomend};
        private final List<Data.FolderInfo> mDatas;
        private final IQQMusicHomeView iView;
        private final Context mContext;

        public GridAdapter(List<Data.FolderInfo> datas, IQQMusicHomeView iView, Context context) {
            this.mDatas = datas;
            this.iView = iView;
            this.mContext = context;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // The layout is chosen from the parent's context, so orientation is checked each time
            // a holder is created, not once per adapter.
            if (OrientationManager.get().isLand(parent.getContext())) {
                view = LayoutInflater.from(mContext).inflate(R.layout.common_grid_layout_mirror_land, parent, false);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.common_grid_layout_mirror_port, parent, false);
            }
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            final Data.FolderInfo info = mDatas.get(position);
            holder.vTitle.setText(info.getMainTitle());
            Context context = holder.itemView.getContext();
            // The r_2 dimension in pixels, used as the rounding radius for the cover bitmap.
            int corner = mContext.getResources().getDimensionPixelSize(R.dimen.r_2);
            Theme theme = ThemeManager.get().getTheme();
            Glide.with(context)
                    .load(RES[position % RES.length])
                    .placeholder(theme.drawable(holder.itemView.getContext(), R.drawable.theme_shape_cover_shade))
                    .error(theme.drawable(holder.itemView.getContext(), R.drawable.theme_ivi_music_cdcover_default))
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(corner)))
                    .into(holder.vCover);
            holder.vTitle.setTextColor(theme.color(R.color.c_t12));
            // iv_shape may be absent from the inflated layout, in which case findViewById left
            // this field null.
            if (holder.mShape != null) {
                holder.mShape.setImageDrawable(theme.drawable(holder.itemView.getContext(), R.drawable.theme_shape_cover_shade));
            }
            // The whole item and its title both report the same position, so a click on the title
            // also reaches onItemClick.
            holder.itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    iView.onItemClick(position);
                }
            });
            holder.vTitle.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    iView.onItemClick(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView vTitle;
        ImageView vCover;
        ImageView mShape;
        View vLine;

        public ViewHolder(View itemView) {
            super(itemView);
            vTitle = itemView.findViewById(R.id.tv_title);
            vCover = itemView.findViewById(R.id.iv_cover);
            mShape = itemView.findViewById(R.id.iv_shape);
            vLine = itemView.findViewById(R.id.view_divide);
        }
    }

    public static final String MY_FOLDER_ID = "MY_FOLDER";
    public static final String ONLINE_RADIO_ID = "ONLINE_RADIO";
    public static final int INDEX_FOLDER = 0;
    public static final int INDEX_MYCREATE = 1;
    public static final int INDEX_SEARCH = 2;
    public static final int INDEX_RANK = 3;
    public static final int INDEX_RADIO_FIRST = 4;
    public static final int INDEX_RADIO_NEXT = 5;
    public static final int ITEM_SIZE = 6;
    private static final String ROOT_PID = "-1";
}
