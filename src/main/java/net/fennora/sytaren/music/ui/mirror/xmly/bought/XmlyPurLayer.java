/*
 * Shows the albums the user has bought. onCreate wires up the empty view, the loading view and a
 * vertical list, then calls getDatas; the empty view also calls getDatas when tapped, which makes
 * it the retry action. getDatas either shows the no-network content at once or subscribes to
 * MusicSource's bought list, and the result decides whether the list or the empty view stays
 * visible. Each successful load attaches a new PurLayerAdapter with this layer as its click
 * listener, and tapping an openable album adds an XmlyAlbumListLayer. Theme changes and resumes
 * rebind the current adapter so rows take on the current theme.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.bought;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.alubumlist.XmlyAlbumListLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;

/**
 * @Description 已购界面
 */

public class XmlyPurLayer extends MusicChildLayer implements PurLayerAdapter.ItemClickListener {
    private RecyclerView recyclerView;
    /**
     * Null until the first successful load, which is why onThemeChanged and onResume check it
     * before notifying.
     */
    private PurLayerAdapter mPurLayerAdapter;
    private MirrorCommonEmptyView mEmptyView;
    private MirrorLoadingView vLoadingView;

    /**
     * 获取已购数据
     */
    private void getDatas() {
        // When offline no request is made; the no-network content replaces the list at once.
        if (NetUtils.isOpenNetWork(getContext())) {
            // The list is shown and the empty view hidden before the request starts, with the
            // loading view visible until a result or an error arrives.
            mEmptyView.setVisible(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            vLoadingView.setVisibility(View.VISIBLE);
            MusicSource.get().getBought().subscribe(new SingleObserver<List<AudioAlbum>>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {

                }

                @Override
                public void onSuccess(@NonNull List<AudioAlbum> list) {
                    vLoadingView.setVisibility(View.GONE);
                    // Every successful load, retries included, attaches a new adapter, so this
                    // field always refers to the list shown last.
                    mPurLayerAdapter = new PurLayerAdapter(list, getContext());
                    recyclerView.setAdapter(mPurLayerAdapter);
                    mPurLayerAdapter.setItemClickListener(XmlyPurLayer.this);
                    // A null or empty result hides the list and shows the empty view with the
                    // no-purchase text set in onCreate.
                    if (list == null || list.isEmpty()) {
                        mEmptyView.setVisible(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        mEmptyView.setVisible(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Any load error shows the same no-network content as the offline case,
                    // whatever its cause.
                    mEmptyView.switchNoNetworkContent();
                    recyclerView.setVisibility(View.GONE);
                    vLoadingView.setVisibility(View.GONE);
                }
            });

        } else {
            mEmptyView.switchNoNetworkContent();
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"ximalaya_list"};
    }

    @Override
    public void onCreate(View contentView) {
        super.onCreate(contentView);
        mEmptyView = (MirrorCommonEmptyView) contentView.findViewById(R.id.empty_view);
        // The empty view starts with the no-purchase text; switchNoNetworkContent replaces it in
        // the offline and error cases.
        mEmptyView.initContent(R.string.xmly_no_pur, 3, ThemeManager.get().getTheme());
        // Tapping the empty view runs the whole load again, after an offline state, an error or an
        // empty result alike.
        mEmptyView.setClickListener(this::getDatas);
        vLoadingView = (MirrorLoadingView) contentView.findViewById(R.id.loading_view);
        recyclerView = contentView.findViewById(R.id.layer_xmly_pur_recycle_view);
        // Set before getDatas runs, so the adapter attached on success already has a layout
        // manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        getDatas();
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_xmly_pur;
    }

    @Override
    public void itemClick(AudioAlbum audioAlbum) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("album", audioAlbum);
        // The album goes under "album" and Boolean true under "brought", both stored as
        // Serializable values for the added layer.
        bundle.putSerializable("brought", true);
        LayerManagerImpl layerManager = getFragmentLayerManager();
        // Without a fragment layer manager the tap has no effect.
        if (layerManager != null) {
            layerManager.add(new XmlyAlbumListLayer(), bundle);
        }
    }

    @Override
    public String TAG() {
        return "XmlyPurLayer";
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vLoadingView.onThemeChanged(theme);
        mEmptyView.onThemeChanged(theme);
        // Before the first successful load there is no adapter; the loading and empty views are
        // restyled either way.
        if (mPurLayerAdapter != null) {
            mPurLayerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on resume reapplies row colours and backgrounds from the current theme.
        if (mPurLayerAdapter != null) {
            mPurLayerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }
}
