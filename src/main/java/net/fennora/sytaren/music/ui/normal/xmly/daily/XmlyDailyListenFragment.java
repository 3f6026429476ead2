/*
 * Shows the daily-listen list and keeps the rows in step with playback. checkNetwork either shows
 * the no-network view or calls getDatas, whose result replaces the contents of mList, the same
 * list the adapter holds, before the adapter is notified. Through EventBus it reacts to the
 * start-playing string event by rebinding rows and scrolling to the player's current position when
 * the player is in the "xmly" type. Registration happens in onViewCreated and ends in onDestroy.
 */
package net.fennora.sytaren.music.ui.normal.xmly.daily;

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

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.widget.XmlyFloatImageview;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XmlyDailyListenFragment extends BaseFragment {

    private ImageView mBack;
    private TextView mTitle;
    private XmlyFloatImageview mFloatImageview;
    private DailyListenFragmentAdapter adapter;
    /**
     * This field is never reassigned, because the adapter holds this exact instance. Updates must
     * clear and refill it in place.
     */
    private List<AudioInfo> mList = new ArrayList<>();
    private View mDivide;
    private RecyclerView recyclerView;
    private TextView vNoData;
    private View vNoNetwork;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xmly_daily_listen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mFloatImageview = view.findViewById(R.id.fragment_xmly_daily_listen_float);
        mTitle = view.findViewById(R.id.fragment_xmly_daily_listen_title);
        mDivide = view.findViewById(R.id.fragment_xmly_daily_listen_view1);
        mBack = view.findViewById(R.id.fragment_xmly_daily_listen_back);
        mBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        recyclerView = view.findViewById(R.id.fragment_xmly_daily_listen_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new DailyListenFragmentAdapter(mList, getContext());
        recyclerView.setAdapter(adapter);

        vNoNetwork = view.findViewById(R.id.view_touch);
        vNoData = view.findViewById(R.id.tv_no_data);
        vNoData.setText(R.string.play_no_data);
        vNoNetwork.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                checkNetwork();
            }
        });
        checkNetwork();
        this.mFloatImageview.setSourceType("xmly");
        // The fragment is registered here and unregistered in onDestroy. If the view is recreated
        // without a destroy, the existing registration is kept.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Runs on first display and again on each tap of the no-network view. Without a network it
     * hides the list and leaves vNoData unchanged.
     */
    private void checkNetwork() {
        if (NetUtils.isOpenNetWork(mActivity)) {
            vNoNetwork.setVisibility(View.GONE);
            getDatas();
        } else {
            recyclerView.setVisibility(View.GONE);
            vNoNetwork.setVisibility(View.VISIBLE);
        }
    }


    private void getDatas() {
        // The dialog is dismissed in both onSuccess and onError, so each request closes it
        // whatever the result.
        SytarenDialogUtil.show();
        MusicSource.get().getDailyListen().subscribe(new SingleObserver<List<AudioInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(List<AudioInfo> audioInfoList) {
                // Clearing and refilling in place keeps the adapter's reference valid. The rows
                // change only once notifyDataSetChanged runs below.
                mList.clear();
                mList.addAll(audioInfoList);
                SytarenDialogUtil.dismiss();
                // An empty result shows the play_no_data text in place of the list.
                if (audioInfoList.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    vNoData.setVisibility(View.VISIBLE);
                } else {
                    vNoData.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // On success the no-network view is also hidden, so a retry from that view ends
                // with only the list or the empty text showing.
                vNoNetwork.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                SytarenDialogUtil.dismiss();
                vNoData.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public String getSelfTag() {
        return "XmlyDailyListenFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onViewCreated, so events stop arriving once the fragment
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it touches views. Any string other than the start-playing
     * value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String str) {
        if (EventConstants.MUSIC_START_PLAYING.VALUE.equals(str)) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null && "xmly".equals(musicPlaying.getCurrentMusicType())) {
                // The scroll happens only for the "xmly" type. It uses the player's current
                // position as the index into this list.
                recyclerView.smoothScrollToPosition(musicPlaying.getCurrentPosition());
            }
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Rebinding lets every row pick up the new theme colors, and the header views are
        // recolored directly.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        mDivide.setBackgroundColor(theme.color(R.color.C_List_Line)); // list divide line
        mBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override
    public void _onResume() {
        super._onResume();
        // When the fragment resumes, the rows are bound again so the title highlight follows
        // whatever item is playing now.
        this.mFloatImageview.updateStatus();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
