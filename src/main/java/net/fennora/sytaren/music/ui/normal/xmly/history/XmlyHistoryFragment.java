/*
 * Screen that lists the user's xmly listening history, with a no-data text, a tappable no-network
 * view and a floating play-status image. Each resume refreshes the float image and runs
 * checkNetwork, which either shows the offline view or calls getDatas after a 100 ms delay.
 * getDatas opens the progress dialog and uploads local history, and whatever the upload result,
 * getHistory then fetches the synced list, closes the dialog and refills mList, the same list
 * object the adapter reads.
 */
package net.fennora.sytaren.music.ui.normal.xmly.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.presenter.XMLYPlayingCallback;
import net.fennora.sytaren.music.widget.XmlyFloatImageview;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.NetUtils;

public class XmlyHistoryFragment extends BaseFragment{


    private TextView mTitle;
    private View mDivider;
    private ImageView vBack;
    private RecyclerView recyclerView;
    private HistoryFragmentAdapter mAdapter;
    private TextView vNoData;
    private View vNoNetwork;
    private XmlyFloatImageview mFloatImageview;

    /**
     * Created once in the constructor and handed to the adapter by reference; getHistory refills
     * it in place with clear and addAll, so reassigning it would leave the adapter showing the old
     * list.
     */
    private List<AudioInfo> mList;

    @Override
    public String getSelfTag() {
        return "XmlyHistoryFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public XmlyHistoryFragment() {
        mList = new ArrayList<>();
    }

    @Override
    public void _onResume() {
        super._onResume();
        mFloatImageview.updateStatus();
        checkNetwork();
    }

    /**
     * Also runs from the no-network view's click handler, so a tap retries the whole load; the
     * offline branch hides the list but leaves mList unchanged.
     */
    private void checkNetwork() {
        if (NetUtils.isOpenNetWork(mActivity)) {
            vNoNetwork.setVisibility(View.GONE);
            XMLYPlayingCallback.get().playingResume();
            // Posted on the float image view with a 100 ms delay instead of being called directly.
            mFloatImageview.postDelayed(this::getDatas, 100);
        } else {
            recyclerView.setVisibility(View.GONE);
            vNoNetwork.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog opened here stays up through both requests and is closed only in getHistory's
     * callbacks.
     */
    private void getDatas() {
        SytarenDialogUtil.show();
        MusicSource.get()
                .uploadHistory()
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onSuccess(@NonNull Boolean aBoolean) {
                        // Upload success and failure both continue to the history fetch, so the
                        // dialog is always closed by getHistory.
                        getHistory();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        getHistory();
                    }
                });
    }

    private void getHistory() {
        MusicSource.get()
                .getAndSyncHistory()
                .subscribe(new SingleObserver<List<AudioInfo>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onSuccess(@NonNull List<AudioInfo> list) {
                        SytarenDialogUtil.dismiss();
                        vNoNetwork.setVisibility(View.GONE);
                        // A null or empty result shows the no-data text and keeps the old items in
                        // mList behind the hidden list.
                        if (list != null && !list.isEmpty()) {
                            vNoData.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            mList.clear();
                            mList.addAll(list);
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }else {
                            recyclerView.setVisibility(View.GONE);
                            vNoData.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Errors show the same no-data state as an empty result; the no-network
                        // view's visibility is left as it is.
                        vNoData.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        SytarenDialogUtil.dismiss();
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xmly_history, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mFloatImageview.updateStatus();
        checkNetwork();
    }
    @Override
    public void onThemeChanged(@NonNull Theme theme) {
        super.onThemeChanged(theme);
        // Rebinding every row reapplies the theme colors that onBindViewHolder reads on each bind.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        mDivider.setBackgroundColor(theme.color(R.color.C_List_Line));
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFloatImageview = view.findViewById(R.id.fragment_xmly_history_float);
        mTitle = view.findViewById(R.id.fragment_xmly_history_title);
        mDivider = view.findViewById(R.id.fragment_xmly_history_view1);
        vBack = view.findViewById(R.id.fragment_xmly_history_back);
        vBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        recyclerView = view.findViewById(R.id.fragment_xmly_history_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter wraps mList, which is still empty at this point and is filled later by
        // getHistory.
        mAdapter = new HistoryFragmentAdapter(mList, getContext());
        recyclerView.setAdapter(mAdapter);
        vNoData = view.findViewById(R.id.tv_no_data);
        vNoData.setText(R.string.xmly_no_history);
        vNoNetwork = view.findViewById(R.id.view_touch);
        vNoNetwork.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                checkNetwork();
            }
        });
        // Tags the float image with the same xmly type string that the adapter writes into
        // MusicPlaying.
        mFloatImageview.setSourceType("xmly");
    }
}
