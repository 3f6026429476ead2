/*
 * Shows the menu screen whose rows come from MainFragemntAdapter; a tap goes through onClick,
 * which pushes the matching fragment with ActivityBridge. Each tap first requires an open network.
 * Row 0 opens without a login check, while the other rows check HttpSource.needLogin and post an
 * EventBus event instead of navigating while it holds. Views are bound in onViewCreated, and
 * onThemeChanged recolors them and rebinds the adapter rows. Resuming syncs playback history and
 * refreshes the floating image view, and pausing dismisses any dialog shown through
 * SytarenDialogUtil.
 */
package net.fennora.sytaren.music.ui.normal.xmly.main;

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

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.data.source.http.HttpSource;
import net.fennora.sytaren.music.ui.normal.xmly.XmlyMyXmlyFragment;
import net.fennora.sytaren.music.ui.normal.xmly.bought.XmlyPurFragment;
import net.fennora.sytaren.music.ui.normal.xmly.collection.XmlyCollectionFragment;
import net.fennora.sytaren.music.ui.normal.xmly.daily.XmlyDailyListenFragment;
import net.fennora.sytaren.music.ui.normal.xmly.history.XmlyHistoryFragment;
import net.fennora.sytaren.music.ui.normal.xmly.recommenddations.XmlyRecommendFragment;
import net.fennora.sytaren.music.ui.normal.xmly.search.XmlyMusicSearchFragment;
import net.fennora.sytaren.music.ui.normal.xmly.subscribe.XmlySubscribeFragment;
import net.fennora.sytaren.music.widget.XmlyFloatImageview;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;

public class XmlyMainFragment extends BaseFragment {

    public static final String TAG = "XmlyMainFragment";
    private TextView mTitle;
    private ImageView vBack;
    private View mDivider;
    private MainFragemntAdapter adapter;
    private XmlyFloatImageview mFloatImageview;

    /**
     * Maps an adapter position to a destination fragment, so the branches must follow the order of
     * the adapter's arrays. For example, index 6 holds the search icon and opens
     * XmlyMusicSearchFragment. A logged-in tap on any position outside 1 to 7 does nothing.
     */
    private void onClick(int position) {
        // The network check comes before everything else, so while offline even row 0 only shows a
        // toast.
        if (!NetUtils.isOpenNetWork(mActivity)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        if (position == 0) {
            ActivityBridge.getImpl().addFragment(new XmlyDailyListenFragment());
        } else {
            // Only rows 1 to 7 reach this check. When a login is needed, the event is posted and
            // the method returns without adding any fragment; subscribers of the default EventBus
            // decide what happens next.
            if (HttpSource.needLogin(getActivity())) {
                // 去登录页面
                EventCenter<String> event = new EventCenter<>(1400, "xmly_login_none");
                EventBus.getDefault().post(event);
                return;
            }
            if (position == 1) {
                ActivityBridge.getImpl().addFragment(new XmlyRecommendFragment());
            } else if (position == 2) {
                ActivityBridge.getImpl().addFragment(new XmlyHistoryFragment());
            } else if (position == 3) {
                ActivityBridge.getImpl().addFragment(new XmlySubscribeFragment());
            } else if (position == 4) {
                ActivityBridge.getImpl().addFragment(new XmlyCollectionFragment());
            } else if (position == 5) {
                ActivityBridge.getImpl().addFragment(new XmlyPurFragment());
            } else if (position == 6) {
                ActivityBridge.getImpl().addFragment(new XmlyMusicSearchFragment());
            } else if (position == 7) {
                ActivityBridge.getImpl().addFragment(new XmlyMyXmlyFragment());
            }
        }
    }

    @Override
    public void _onPause() {
        super._onPause();
        // A dialog still showing is dismissed when the fragment pauses; onPause does the same for
        // the platform lifecycle callback.
        SytarenDialogUtil.dismiss();
    }

    @Override
    public void _onResume() {
        super._onResume();
        // mFloatImageview is assigned in onViewCreated, so this call depends on the view having
        // been created first.
        mFloatImageview.updateStatus();
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xmly_main, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        SytarenDialogUtil.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次进入此界面都同步历史
        MusicSource.get().justSyncHistory(mActivity);
    }

    @Override public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // The adapter only exists after onViewCreated. notifyDataSetChanged makes each row rebind,
        // and onBindViewHolder reads the new theme colors.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        mDivider.setBackgroundColor(theme.color(R.color.C_List_Line));
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = view.findViewById(R.id.fragment_xmly_main_title);
        mDivider = view.findViewById(R.id.fragment_xmly_main_view1);
        mFloatImageview = view.findViewById(R.id.fragment_xmly_main_float);

        RecyclerView recyclerView = view.findViewById(R.id.fragment_xmly_main_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        adapter = new MainFragemntAdapter();
        // The method reference routes each row tap to onClick with the row index.
        adapter.setListener(this::onClick);
        recyclerView.setAdapter(adapter);
        vBack = view.findViewById(R.id.fragment_xmly_main_back);
        vBack.setOnClickListener(new OnSingleClickListener() {
            @Override public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        // Tags the floating view with the source string that the rest of this screen is built
        // around.
        mFloatImageview.setSourceType("xmly");
    }
}
