/*
 * Loads a list of music folders, then each folder's songs, and reports the results to an
 * IQQMusicRankView. requestData sends the folder-list request through requstApi. For user folders,
 * requstApi asks QQMusicApi for authorization first. When the list arrives, mFolderListener resets
 * the shared counters, skips repeated ids and starts one song request per folder, each with its
 * own SongDataListner. Those listeners count replies against mFolderCount and tell the view when
 * every reply is in or every folder came back empty. QQRankAdapter and NormalHolder show the
 * reported folders in a RecyclerView and pass taps on to the view.
 */
package net.fennora.sytaren.music.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.qq.QQMusicApiHandler;
import net.fennora.sytaren.music.view.IQQMusicRankView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class QQMusicRankModel {

    private static final String TAG = "QQMusicRankModel";
    private final QQMusicApi mQQMusicApi;
    private final IQQMusicRankView iView;
    private final Context mContext;

    /**
     * Ids already requested from the current folder list. It is cleared on each folder-list reply
     * and is used only to skip a repeated id within that reply.
     */
    private final List<String> mFolderIdList = new ArrayList<>();

    /**
     * The three counters are reset together per folder list; mFolderCount is the list size less
     * skipped duplicates.
     */
    private int mFolderCount;
    private int mEmptyCount;
    private int currentCount;

    public QQMusicRankModel(Context context, IQQMusicRankView view) {
        iView = view;
        mQQMusicApi = QQMusicApi.getInstance(context);
        mContext = context;
    }

    /**
     * Builds a folder descriptor from id and type and requests its folder list. The answer goes to
     * mFolderListener, and via is passed to QQMusicApi unchanged.
     */
    public void requestData(String id, int type, int via) {
        Data.FolderInfo folderInfo = new Data.FolderInfo();
        folderInfo.setId(id);
        folderInfo.setType(type);
        requstApi(folderInfo, mFolderListener, via);
    }

    private void requstApi(final Data.FolderInfo folderInfo, final QQMusicApi.DataReceiveListener listener, final int from) {

        // User folders need authorization before the list call, so getUserList runs from the auth
        // success callback; other types go straight to getNormalList. Both ask for page 0. Auth
        // failures reach the same listener as request errors, with code 7 for onAuthError, so
        // callers handle a single error path.
        if (QQMusicApiHandler.isUserFolder(folderInfo.getType())) {
            mQQMusicApi.requestAuth(new QQMusicApi.AuthListener() {

                @Override
                public void onSuccess() {
                    mQQMusicApi.getUserList(folderInfo, 0, listener, from);
                }

                @Override
                public void onAuthError() {
                    listener.onError(folderInfo.isSongFolder(), 7);
                }

                @Override
                public void onError(int error) {
                    listener.onError(folderInfo.isSongFolder(), error);
                }
            }, from);
        } else {
            mQQMusicApi.getNormalList(folderInfo, 0, listener, from);
        }
    }

    /**
     * Per-folder song listener. Every reply, error or data, adds one to currentCount, and empty
     * results add one to mEmptyCount, so the shared counters track progress across all folders of
     * the current list.
     */
    private class SongDataListner implements QQMusicApi.DataReceiveListener {
        private final Data.FolderInfo mFolderInfo;

        SongDataListner(Data.FolderInfo songFolder) {
            mFolderInfo = songFolder;
        }

        /**
         * Both checks run on every callback, so onEmpty and onLoadFinish fire only when the counts
         * exactly equal mFolderCount. A skipped duplicate never reports, so it is taken out of
         * mFolderCount.
         */
        private void checkFinishState() {
            if (mEmptyCount == mFolderCount) {
                L.d(TAG, "all folder is empty");
                iView.onEmpty();
            }

            if (currentCount == mFolderCount) {
                iView.onLoadFinish();
            }
        }

        @Override
        public void onError(boolean isSong, int errorCode) {
            currentCount++;

            // Only codes 201 and 202 mark the folder as empty. Any other error still counts toward
            // the finish but not toward onEmpty.
            if (errorCode == 202 || errorCode == 201) {
                L.d(TAG, mFolderInfo.getMainTitle() + " folder get song error: " + errorCode);
                mEmptyCount++;
            }

            checkFinishState();
        }

        @Override
        public void onReceive(boolean isSong, String jsonData) {
            currentCount++;
            List<Data.Song> songList = GsonUtils.fromJson(jsonData, new TypeToken<List<Data.Song>>() {
            }.getType());
            if (songList == null || songList.isEmpty()) {
                L.d(TAG, mFolderInfo.getMainTitle() + " folder song list is empty");
                mEmptyCount++;
            } else {
                // The first song's album cover becomes the folder's picture, which the adapter
                // later loads. When that song has no album, the folder keeps the pic URL it
                // already had.
                Data.Album album = songList.get(0).getAlbum();
                if (album != null) {
                    mFolderInfo.setPicUrl(album.getCoverUri());
                }
                iView.onGetFolderInfo(mFolderInfo);
            }

            checkFinishState();
        }
    }

    private final QQMusicApi.DataReceiveListener mFolderListener = new QQMusicApi.DataReceiveListener() {

        @Override
        public void onError(boolean isSong, int errorCode) {
            iView.onApiError(errorCode);
        }

        @Override
        public void onReceive(boolean isSong, String jsonData) {

            // Clearing the id list here and resetting the counters below gives each folder-list
            // reply a fresh count.
            mFolderIdList.clear();

            List<Data.FolderInfo> folderList = GsonUtils.fromJson(jsonData, new TypeToken<List<Data.FolderInfo>>() {
            }.getType());

            // A null or empty list reports onEmpty only; onLoadFinish is not called on this path.
            if (folderList == null || folderList.isEmpty()) {
                iView.onEmpty();
            } else {
                // Example: 4 folders where the third repeats the first one's id give mFolderCount
                // 3 and three song requests. If two come back empty and one has songs,
                // currentCount reaches 3 and onLoadFinish fires, while mEmptyCount 2 triggers no
                // onEmpty.
                mFolderCount = folderList.size();
                mEmptyCount = 0;
                currentCount = 0;
                for (int i = 0; i < folderList.size(); i++) {
                    Data.FolderInfo folderInfo = folderList.get(i);
                    if (mFolderIdList.contains(folderInfo.getId())) {
                        L.w(TAG, "song folder repetition, skip id: " + folderInfo.getId() + ", title: " + folderInfo.getMainTitle());
                        mFolderCount--;
                        continue;
                    }
                    L.d(TAG, "add folder, id: " + folderInfo.getId() + ", title: " + folderInfo.getMainTitle());
                    mFolderIdList.add(folderInfo.getId());
                    // Song requests always pass 0 as via, not the value the caller gave to
                    // requestData.
                    requstApi(folderInfo, new SongDataListner(folderInfo), 0);
                }
            }
            L.d(TAG, "get folder list success");
        }
    };

    /**
     * Holder for one folder row. It keeps the adapter's own list, so a click reads the folder at
     * the row's current adapter position.
     */
    private static class NormalHolder extends RecyclerView.ViewHolder {

        ImageView vIcon;
        TextView vTitle;
        View vLine;

        private NormalHolder(View itemView, final IQQMusicRankView rankView, final List<Data.FolderInfo> folders) {
            super(itemView);
            vTitle = itemView.findViewById(R.id.tv_title);
            vIcon = itemView.findViewById(R.id.iv_cover);
            vLine = itemView.findViewById(R.id.view_divide);

            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {

                    // getAdapterPosition returns NO_POSITION (-1) while the row is not bound, so
                    // folders.get throws IndexOutOfBoundsException; the exception is logged and
                    // the click is dropped.
                    try {
                        int position = getAdapterPosition();
                        rankView.onClickItem(folders.get(position));
                    } catch (IndexOutOfBoundsException e) {
                        L.e(QQMusicRankModel.TAG, e);
                    }
                }
            });

            // The title gets the same handler as the row, so a tap on either one opens the same
            // folder.
            vTitle.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {

                    try {
                        int position = getAdapterPosition();
                        rankView.onClickItem(folders.get(position));
                    } catch (IndexOutOfBoundsException e) {
                        L.e(QQMusicRankModel.TAG, e);
                    }

                }
            });
            // findViewById returns null when the inflated layout has no such view, so the view is
            // hidden only when it is found.
            View shapeView = itemView.findViewById(R.id.iv_shape);
            if (null != shapeView) {
                shapeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adapter for the folder grid. mDatas holds the list reference passed in, and the same
     * reference goes to every holder, so binds and clicks read one list.
     */
    public static class QQRankAdapter extends RecyclerView.Adapter<NormalHolder> {

        private static final String TAG = "QQRankAdapter";

        private final Context mContext;
        private final List<Data.FolderInfo> mDatas;
        private final IQQMusicRankView iView;

        public QQRankAdapter(Context context, List<Data.FolderInfo> datas, IQQMusicRankView view) {
            mContext = context;
            mDatas = datas;
            iView = view;
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        @Override
        public void onBindViewHolder(NormalHolder holder, int position) {
            Data.FolderInfo folderInfo = mDatas.get(position);
            holder.vTitle.setText(folderInfo.getMainTitle());
            Theme theme = ThemeManager.get().getTheme();
            // A folder without a picture URL gets the built-in default cover. Otherwise Glide
            // loads the URL, uses the theme's default cover as placeholder and error image, and
            // rounds the corners by the r_2 dimension in pixels.
            if (TextUtils.isEmpty(folderInfo.getPicUrl())) {
                holder.vIcon.setImageResource(R.drawable.qq_default_cover);
            } else {
                int radius = mContext.getResources().getDimensionPixelSize(R.dimen.r_2);
                Glide.with(mContext).load(folderInfo.getPicUrl())
                        .placeholder(theme.drawable(holder.itemView.getContext(),
                                R.drawable.theme_ivi_music_cdcover_default))
                        .error(theme.drawable(holder.itemView.getContext(),
                                R.drawable.theme_ivi_music_cdcover_default))
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(radius)))
                        .into(holder.vIcon);
            }
            // The title color is read from the current theme on every bind, so rebinding picks up
            // a theme change.
            holder.vTitle.setTextColor(theme.color(R.color.c_t12));
        }

        @Override
        public NormalHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View root;

            // The layout is chosen per holder from the parent's orientation: landscape and
            // portrait inflate different grid layouts.
            if (OrientationManager.get().isLand(parent.getContext())) {
                root = inflater.inflate(R.layout.common_grid_layout_mirror_land, parent, false);
            } else {
                root = inflater.inflate(R.layout.common_grid_layout_mirror_port, parent, false);
            }
            return new NormalHolder(root, iView, mDatas);
        }

    }
}
