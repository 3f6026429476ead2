/*
 * Shows the user's purchased albums in a vertical list, with a back button, a floating image, and
 * placeholder views for no data and no network. onViewCreated looks up every view and then calls
 * checkNetwork, which either shows the no-network view or calls getDatas. getDatas shows a loading
 * dialog, subscribes to MusicSource's bought list and, on success, builds a fresh
 * PurFragmentAdapter around the result. The adapter field stays null until the first successful
 * load, which is why the resume and theme hooks test it before rebinding rows. Tapping the
 * no-network view repeats the check, so the list can still be loaded without leaving the page.
 */
package net.fennora.sytaren.music.ui.normal.xmly.bought;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.widget.XmlyFloatImageview;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.NetUtils;

public class XmlyPurFragment extends BaseFragment {

    /**
     * Null until getDatas succeeds; each successful load replaces it with a new instance.
     */
    private PurFragmentAdapter mPurFragmentAdapter;
    private XmlyFloatImageview mFloatImageview;
    private ImageView vBack;
    private TextView mTitle;
    private View mDivide;

    private RecyclerView recyclerView;
    private TextView vNoData;
    /**
     * Also serves as the retry control, since its click listener reruns checkNetwork.
     */
    private View vNoNetwork;

    @Override
    public void _onResume() {
        super._onResume();
        // On resume the floating image updates itself, and any loaded rows are rebound so their
        // colors follow the current theme.
        mFloatImageview.updateStatus();
        if (mPurFragmentAdapter != null) {
            mPurFragmentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With a network the no-network view is hidden and getDatas decides the list's visibility;
     * without one the list is hidden too and no request is made.
     */
    private void checkNetwork() {
        if (NetUtils.isOpenNetWork(mActivity)) {
            vNoNetwork.setVisibility(View.GONE);
            getDatas();
        } else {
            vNoNetwork.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void getDatas() {
        // The dialog is dismissed in both onSuccess and onError, so a load that reaches either
        // callback closes it.
        SytarenDialogUtil.show();
        MusicSource.get()
                .getBought()
                .subscribe(new SingleObserver<List<AudioAlbum>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<AudioAlbum> audioAlbumList) {
                        SytarenDialogUtil.dismiss();
                        // The adapter is rebuilt even for a null or empty result, which
                        // PurFragmentAdapter treats as zero rows.
                        mPurFragmentAdapter = new PurFragmentAdapter(audioAlbumList, getContext());
                        recyclerView.setAdapter(mPurFragmentAdapter);
                        // Example: a result of 3 albums hides the no-data text and shows the list;
                        // null or an empty list does the opposite.
                        if (audioAlbumList == null || audioAlbumList.isEmpty()) {
                            vNoData.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            vNoData.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed load is shown the same way as an empty result, with the no-data
                        // text.
                        vNoData.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        SytarenDialogUtil.dismiss();
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String getSelfTag() {
        return "XmlyPurFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xmly_pur, container, false);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        mDivide.setBackgroundColor(theme.color(R.color.C_List_Line));
        // Rows read their colors from the theme at bind time, so rebinding them is enough to
        // re-theme the list.
        if (mPurFragmentAdapter != null) {
            mPurFragmentAdapter.notifyDataSetChanged();
        }
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFloatImageview = view.findViewById(R.id.fragment_xmly_pur_float);
        vBack = view.findViewById(R.id.fragment_xmly_pur_back);
        vBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                mActivity.onBackPressed();
            }
        });
        mTitle = view.findViewById(R.id.fragment_xmly_pur_title);
        mDivide = view.findViewById(R.id.fragment_xmly_pur_view1);
        recyclerView = view.findViewById(R.id.fragment_xmly_pur_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        vNoData = view.findViewById(R.id.tv_no_data);
        // The shared no-data view gets the purchase-specific message here.
        vNoData.setText(R.string.xmly_no_pur);
        vNoNetwork = view.findViewById(R.id.view_touch);
        vNoNetwork.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                checkNetwork();
            }
        });
        // Runs only after every view field is assigned, because checkNetwork and getDatas touch
        // vNoNetwork, recyclerView and vNoData.
        checkNetwork();
        mFloatImageview.setSourceType("xmly");
    }
}
