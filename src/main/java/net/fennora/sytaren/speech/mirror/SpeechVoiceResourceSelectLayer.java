/*
 * Lists the available voice resources in a vertical RecyclerView and forwards the user's choice to
 * a SpeechResourceSelectPresenter. onCreate builds the presenter with this layer as its view and
 * asks it to initialise. The presenter then reports data through onResourceLoaded and the title
 * entry through onLoadTittle. The adapter receives this layer too, and it calls useSource and
 * getLoadTittle on it. onDestroy unregisters the downloader listener.
 */
package net.fennora.sytaren.speech.mirror;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.adapter.SpeechResourceAdapter;
import net.fennora.sytaren.speech.engine.OnSetRoleResultListener;
import net.fennora.sytaren.speech.inter.SpeechResourceView;
import net.fennora.sytaren.speech.model.VoiceResourceEntity;
import net.fennora.sytaren.speech.presenter.SpeechResourceSelectPresenter;
import net.fennora.sytaren.speech.utils.SpeechResourceDownloader;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

public class SpeechVoiceResourceSelectLayer extends BaseLayer implements SpeechResourceView {
    private RecyclerView resourceList;
    private SpeechResourceAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so it is changed in place and never
     * replaced.
     */
    private final List<VoiceResourceEntity> resources = new ArrayList<>();
    private SpeechResourceSelectPresenter presenter;
    private VoiceResourceEntity loadTitle;

    @Override
    public String TAG() {
        return "SpeechVoiceResourceSelectLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_speech_resource;
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        resourceList = rootView.findViewById(R.id.rcv_resource);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        resourceList.setLayoutManager(layoutManager);
        presenter = new SpeechResourceSelectPresenter(this);
        presenter.initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SpeechResourceDownloader.getInstance().unRegisterDownLoadListener();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
    }

    @Override
    public void onResourceLoaded(List<VoiceResourceEntity> data) {
        // Copies the data on the calling thread, so later changes to the caller's list cannot
        // reach the posted update. The clear-and-refill then runs on the list view's message
        // queue. The adapter is created on the first load only. Later loads notify it, which works
        // because it shares the resources list.
        final List<VoiceResourceEntity> loaded = new ArrayList<>(data);
        resourceList.post(() -> {
            resources.clear();
            resources.addAll(loaded);
            if (adapter == null) {
                adapter = new SpeechResourceAdapter(getContext(), resources, this);
                resourceList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

        });
    }

    @Override
    public void onLoadTittle(VoiceResourceEntity res) {
        // Holds the entry the adapter reads back through getLoadTittle. It is null until the
        // presenter first supplies one.
        loadTitle = res;
    }

    @Override
    public void useSource(VoiceResourceEntity entity, OnSetRoleResultListener listener) {
        L.d(TAG(), "useSource = " + entity);
        presenter.useSource(entity, listener);
    }

    @Override
    public VoiceResourceEntity getLoadTittle() {
        return this.loadTitle;
    }
}
