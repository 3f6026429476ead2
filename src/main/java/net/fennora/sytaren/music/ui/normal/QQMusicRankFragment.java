/*
 * Shows the folders of one QQ Music ranking, chosen by the "id", "type" and "title" arguments, in
 * a three-column grid. QQMusicRankModel loads page 1 and reports back through the IQQMusicRankView
 * callbacks. onGetFolderInfo adds entries one at a time, while onEmpty and onApiError swap the
 * grid for a message or a retry view. mList is shared by reference with QQRankAdapter, so the
 * fragment changes it and then notifies the adapter. Tapping a folder opens QQMusicListFragment,
 * and tapping the no-network view reloads from page 1 once the network is back.
 */
package net.fennora.sytaren.music.ui.normal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.model.QQMusicRankModel;
import net.fennora.sytaren.music.view.IQQMusicRankView;
import net.fennora.sytaren.music.widget.PlayBall;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class QQMusicRankFragment extends QQMusicBaseFragment implements IQQMusicRankView {
    
    private RecyclerView recyclerView;
    private ViewGroup vRoot;
    private ImageView vBack;
    private TextView vTitle;
    private PlayBall vPlayBall;
    private TextView vNoData;
    private View vNoNetwork;

    private String mId;
    private int mType;
    /**
     * The adapter reads this same list instance, so every change must be followed by an adapter
     * notification.
     */
    private final List<Data.FolderInfo> mList = new ArrayList<>();
    private QQMusicRankModel.QQRankAdapter mAdapter;
    private QQMusicRankModel qqMusicRankModel;

    @Override
    public void _onResume() {
        super._onResume();
        // Runs on each resume, and directly from onViewCreated, so the play ball matches the
        // current playback state.
        vPlayBall.checkVisibility();
    }

    @Override
    public String getSelfTag() {
        return "QQMusicRankFragment";
    }

    @Override
    public void onApiError(int errCode) {
        // Only codes 201, 7 and 203 change the views; any other code leaves the screen as it is.
        // The 7 branch shows its message without hiding the grid.
        if (errCode == 201) {
            vNoNetwork.setVisibility(View.VISIBLE);
            vNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else if(errCode == 7) {
            vNoData.setText(R.string.qq_music_not_login);
            vNoData.setVisibility(View.VISIBLE);
        } else if (errCode == 203) {
            vNoData.setText(R.string.qq_music_auth_failed);
            vNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickItem(Data.FolderInfo info) {
        Bundle bundle = new Bundle();
        // These keys match the ones this fragment reads from its own arguments in onViewCreated.
        bundle.putString("title", info.getMainTitle());
        bundle.putString("id", info.getId());
        bundle.putInt("type", info.getType());
        ActivityBridge.getImpl().addFragment(new QQMusicListFragment(), bundle);
    }

    @Override
    public void onLoadFinish() {
        // ignored
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the host.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qq_music_rank, container, false);
    }

    @Override
    public void onEmpty() {
        L.w(getSelfTag(), "data is null");
        vNoData.setVisibility(View.VISIBLE);
        vNoNetwork.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onGetFolderInfo(Data.FolderInfo info) {
        // Every arriving folder forces the list state, so the first result replaces any empty or
        // no-network view.
        vNoData.setVisibility(View.GONE);
        vNoNetwork.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        mList.add(info);
        // The request in onViewCreated is sent before mAdapter exists, so an early callback only
        // fills mList. The adapter then picks up those entries because it is built on the same
        // list.
        if (mAdapter != null) {
            mAdapter.notifyItemInserted(mAdapter.getItemCount());
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        vTitle.setTextColor(theme.color(R.color.C_Text_Main));
        vNoData.setTextColor(theme.color(R.color.C_Text_Main));
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        vRoot = view.findViewById(R.id.rl_root);
        vBack = view.findViewById(R.id.img_back);
        vBack.setOnClickListener(mClickListener);
        recyclerView = view.findViewById(R.id.rv_qq_list);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        vNoData = view.findViewById(R.id.tv_no_data);
        vNoNetwork = view.findViewById(R.id.view_touch);
        vNoNetwork.setOnClickListener(mClickListener);
        vTitle = view.findViewById(R.id.tv_album_name);
        // With no arguments, mId stays null and mType stays 0, and those values still go to
        // requestData.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mId = bundle.getString("id");
            mType = bundle.getInt("type");
            vTitle.setText(bundle.getString("title"));
        }
        qqMusicRankModel = new QQMusicRankModel(getContext(), this);

        // When offline, no request is sent and the retry view is shown instead.
        if (NetUtils.isOpenNetWork(mActivity)) {
            mList.clear();
            qqMusicRankModel.requestData(mId, mType, 1);
        } else {
            vNoNetwork.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        vPlayBall = (PlayBall) view.findViewById(R.id.play_ball);
        mAdapter = new QQMusicRankModel.QQRankAdapter(mActivity, mList, this);
        recyclerView.setAdapter(mAdapter);

        super.onViewCreated(view, savedInstanceState);
        _onResume();
    }

    View.OnClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.img_back) {
                mActivity.onBackPressed();
            } else if (v.getId() == R.id.view_touch) {
                // A tap while still offline does nothing, so the retry view stays up.
                if (!NetUtils.isOpenNetWork(mActivity)) return;
                vNoNetwork.setVisibility(View.GONE);
                // The old entries are dropped and the adapter is refreshed before asking for page
                // 1 again, so a reload does not append to stale results.
                mList.clear();
                mAdapter.notifyDataSetChanged();
                qqMusicRankModel.requestData(mId, mType, 1);
            }
        }
    };

}
