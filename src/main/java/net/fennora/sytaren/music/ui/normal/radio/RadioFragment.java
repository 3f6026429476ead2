/*
 * Shows one list of radio stations, where the "LIST_POSITION" argument picks the source: stations
 * for the saved province, national stations, network stations, or the recent-listening history
 * saved on the device. onViewCreated finds the views and then calls initdata, which sets the
 * title. If a network is open, initdata shows a loading dialog and calls getRadios; otherwise it
 * shows a touch-to-retry view. getRadios hands off to one loader. Each remote loader passes its
 * result to updateList on success and calls setNoData on failure, and both paths go through
 * stopLoading to close the dialog. mRadioAuidos is shared with AreaRadioAdapter, so every loader
 * changes it in place and then notifies the adapter.
 */
package net.fennora.sytaren.music.ui.normal.radio;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.constant.EventConstants;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.ui.normal.radio.adapter.AreaRadioAdapter;
import net.fennora.sytaren.music.widget.XmlyFloatImageview;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioFragment extends BaseFragment {
    public static final String TAG = "RadioFragment";
    /**
     * Sorts by play count, highest first: with o1 at 9 plays and o2 at 5, the result is 5 - 9 =
     * -4, so the 9-play station comes first; updateList applies it to each fetched batch.
     */
    public static Comparator<AudioInfo> mPlayCountSort = new Comparator<AudioInfo>() {
        @Override
        public int compare(AudioInfo o1, AudioInfo o2) {
            return (int) (o2.getPlay_count() - o1.getPlay_count());
        }
    };
    private TextView mTitle;
    private ImageView mIvBack;
    private AreaRadioAdapter areaRadioAdapter;
    /**
     * This is the same list object handed to AreaRadioAdapter in onViewCreated, so it is cleared
     * and filled in place; assigning a new list would leave the adapter showing the old one.
     */
    private List<AudioInfo> mRadioAuidos = new ArrayList<>();
    /**
     * Starts at 0 and is passed to every remote request; while it is 0, updateList replaces the
     * list contents instead of appending to them.
     */
    private int offset = 0;
    /**
     * Each entry has an id, a code and a name; getRadios looks for a name inside the saved
     * province text and sends that entry's code, so when several names could match, the earliest
     * entry in this array wins.
     */
    private static final String JSON_PROVINCE = "[{\"id\":1,\"code\":110000,\"name\":\"北京\"},{\"id\":2,\"code\":120000,\"name\":\"天津\"},{\"id\":5,\"code\":130000,\"name\":\"河北\"},{\"id\":6,\"code\":140000,\"name\":\"山西\"},{\"id\":32,\"code\":150000,\"name\":\"内蒙古\"},{\"id\":8,\"code\":210000,\"name\":\"辽宁\"},{\"id\":9,\"code\":220000,\"name\":\"吉林\"},{\"id\":10,\"code\":230000,\"name\":\"黑龙江\"},{\"id\":3,\"code\":310000,\"name\":\"上海\"},{\"id\":11,\"code\":320000,\"name\":\"江苏\"},{\"id\":12,\"code\":330000,\"name\":\"浙江\"},{\"id\":13,\"code\":340000,\"name\":\"安徽\"},{\"id\":14,\"code\":350000,\"name\":\"福建\"},{\"id\":15,\"code\":360000,\"name\":\"江西\"},{\"id\":16,\"code\":370000,\"name\":\"山东\"},{\"id\":17,\"code\":410000,\"name\":\"河南\"},{\"id\":18,\"code\":420000,\"name\":\"湖北\"},{\"id\":19,\"code\":430000,\"name\":\"湖南\"},{\"id\":20,\"code\":440000,\"name\":\"广东\"},{\"id\":28,\"code\":450000,\"name\":\"广西\"},{\"id\":24,\"code\":460000,\"name\":\"海南\"},{\"id\":4,\"code\":500000,\"name\":\"重庆\"},{\"id\":22,\"code\":510000,\"name\":\"四川\"},{\"id\":23,\"code\":520000,\"name\":\"贵州\"},{\"id\":25,\"code\":530000,\"name\":\"云南\"},{\"id\":29,\"code\":540000,\"name\":\"西藏\"},{\"id\":27,\"code\":610000,\"name\":\"陕西\"},{\"id\":21,\"code\":620000,\"name\":\"甘肃\"},{\"id\":26,\"code\":630000,\"name\":\"青海\"},{\"id\":30,\"code\":640000,\"name\":\"宁夏\"},{\"id\":31,\"code\":650000,\"name\":\"新疆\"}]";
    private int mRadioType = 0; //0:本地电台, 1:国家台, 2:网络台, 其他:最近收听
    private XmlyFloatImageview mFloatImageview;
    private SmartRefreshLayout refreshLayout;
    private View vNoNetwork;
    private TextView vNoData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_radio_country, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Only the MUSIC_START_PLAYING event is handled; it rebinds all rows, and any other string
     * event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if (EventConstants.MUSIC_START_PLAYING.VALUE.equals(event)) {
            if (areaRadioAdapter != null) {
                areaRadioAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initListener() {
        mIvBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        // The retry view reacts only once a network is open again; it then hides itself, shows the
        // dialog and reloads using the current offset, and otherwise a tap does nothing.
        vNoNetwork.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (NetUtils.isOpenNetWork(mActivity)) {
                    vNoNetwork.setVisibility(View.GONE);
                    SytarenDialogUtil.show();
                    getRadios(offset);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the floating player view and rebinds the rows each time the fragment comes
        // back to the front.
        mFloatImageview.updateStatus();
        if (areaRadioAdapter != null) {
            areaRadioAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFloatImageview = view.findViewById(R.id.fragment_radio_float);
        mIvBack = view.findViewById(R.id.img_radio_back);
        refreshLayout = view.findViewById(R.id.fragment_radio_refresh);
        // Pull-to-refresh and load-more are both turned off, so the list is filled only by
        // initdata and by the retry tap.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableRefresh(false);
        mTitle = view.findViewById(R.id.fragment_xmly_rec_title);
        RecyclerView mRecyclerView = view.findViewById(R.id.fragment_xmly_rec_recycle_view);
        // The adapter receives the shared backing list and this fragment.
        areaRadioAdapter = new AreaRadioAdapter(mRadioAuidos, getContext(), this);
        mRecyclerView.setAdapter(areaRadioAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        vNoNetwork = view.findViewById(R.id.view_touch);
        vNoData = view.findViewById(R.id.tv_no_data);
        // initdata uses mTitle, vNoData, refreshLayout and vNoNetwork, so it must run after all
        // the findViewById calls above; initListener likewise needs mIvBack and vNoNetwork.
        initdata();
        initListener();
        mFloatImageview.setSourceType("radio");
    }

    @Override
    public String getSelfTag() {
        return "XmlyRecommendFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private void initdata() {
        // Registers here and unregisters in onDestroy. A second onViewCreated on the same instance
        // keeps the existing registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        vNoData.setVisibility(View.GONE);
        vNoData.setText(getString(R.string.play_no_data));
        // Requires arguments to be set; getInt returns 0 for a missing key, so a fragment opened
        // without "LIST_POSITION" behaves as the local type.
        mRadioType = getArguments().getInt("LIST_POSITION");
        //获取定位权限
        if (mRadioType == 0 && !PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionCheck.startCheckPermission(6);
        }
        if (mRadioType == 0) {
            mTitle.setText("本地台");
        } else if (1 == mRadioType) {
            mTitle.setText("国家台");
        } else if (2 == mRadioType) {
            mTitle.setText("网络台");
        } else {
            mTitle.setText("最近收听");
        }
        // Without an open network nothing is requested, and only the retry view shows, even for
        // the history type, which does not need a network.
        if (NetUtils.isOpenNetWork(mActivity)) {
            SytarenDialogUtil.show();
            getRadios(offset);
        } else {
            refreshLayout.setVisibility(View.GONE);
            vNoNetwork.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取电台列表
     *
     * @param offset
     */
    private void getRadios(int offset) {
        // Local stations need a province code, which comes from matching the saved province text
        // against JSON_PROVINCE.
        if (mRadioType == 0) { //本地电台
            try {
                JSONArray jsonArray = new JSONArray(JSON_PROVINCE);
                String province = SpUtil.getString(getActivity(), "province", "");
                // If no province is saved, or none matches, no request is made and the no-data
                // view is shown, which also closes the loading dialog.
                boolean requested = false;
                if (!TextUtils.isEmpty(province)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // The check is a substring test on the saved text; for a matching entry,
                        // String.valueOf turns a code such as 320000 into "320000" for the
                        // request.
                        if (province.contains(String.valueOf(object.get("name")))) {
                            String provinceId = String.valueOf(object.get("code"));
                            getLocalRadios(provinceId);
                            requested = true;
                            break;
                        }
                    }
                }
                if (!requested) {
                    setNoData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (1 == mRadioType) {  //国家台
            // The parameter here shadows the offset field, though both carry the same value when
            // called from getRadios.
            getCountryRadios(offset);
        } else if (2 == mRadioType) {
            getNetworkRadios(offset);
        } else {
            getHistory();
        }
    }

    /**
     * 获取历史播放
     */
    private void getHistory() {
        // History comes from local storage, so the retry view is hidden and the dialog is closed
        // at once, before parsing.
        vNoNetwork.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        stopLoading();
        String json = SpMusicUtil.getString(getActivity(), "SP_RADIO_PLAYING_HISTORY_LIST", "");
        // parseArray may return null, for example for the empty default, which is why the result
        // is checked before use.
        List<AudioInfo> audioInfoList = GsonUtils.parseArray(json, AudioInfo.class);
        if (audioInfoList != null && audioInfoList.size() > 0) {
            // Unlike updateList, this appends without clearing the list first and does not sort by
            // play count, so the saved order is kept.
            mRadioAuidos.addAll(audioInfoList);
        }
        if (mRadioAuidos.isEmpty()) {
            vNoData.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            vNoData.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
        if (areaRadioAdapter != null) {
            areaRadioAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取本地广播
     *
     * @param provinceCode
     */
    private void getLocalRadios(String provinceCode) {
        // Unlike the other loaders, this one reads the offset field directly rather than taking it
        // as a parameter.
        MusicSource.get().getLocalRadios(offset, provinceCode)
                .subscribe(new SingleObserver<List<AudioInfo>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onSuccess(@NonNull List<AudioInfo> audioInfoList) {
                        updateList(audioInfoList);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        setNoData();
                    }
                });
    }

    /**
     * 获取国家台
     *
     * @param offset
     */
    private void getCountryRadios(int offset) {
        MusicSource.get().getAreaRadios(offset, "")
                .subscribe(new SingleObserver<List<AudioInfo>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onSuccess(@NonNull List<AudioInfo> audioInfos) {
                        updateList(audioInfos);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        setNoData();
                    }
                });
    }

    /**
     * 获取网络台
     *
     * @param offset
     */
    private void getNetworkRadios(int offset) {
        MusicSource.get().getNetWorkRadios(offset)
                .subscribe(new SingleObserver<List<AudioInfo>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onSuccess(@NonNull List<AudioInfo> audioInfoList) {
                        updateList(audioInfoList);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        setNoData();
                    }
                });
    }


    /**
     * 停止 刷新 、 加载 ， 弹出视图
     */
    private void stopLoading() {
        // Each step checks its own state first, so stopLoading can be called when no dialog or
        // refresh is active.
        if (SytarenDialogUtil.isShowing()) {
            SytarenDialogUtil.dismiss();
        }
        if (refreshLayout.getState() == RefreshState.Refreshing) {
            refreshLayout.finishRefresh();
        }
        if (refreshLayout.getState() == RefreshState.Loading) {
            refreshLayout.finishLoadMore();
        }
    }

    /**
     * 显示无数据视图
     */
    private void setNoData() {
        // Hides the whole refresh layout, and with it the list, so the no-data text is the only
        // content shown.
        stopLoading();
        vNoData.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
    }

    /**
     * 更新列表
     *
     * @param audioInfoList
     */
    private void updateList(List<AudioInfo> audioInfoList) {
        stopLoading();
        vNoNetwork.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        // At offset 0 the old contents are dropped, so a fresh load replaces the list instead of
        // stacking on top of it.
        if (offset == 0) {
            mRadioAuidos.clear();
        }
        // Only the incoming batch is sorted, in place, before being appended; rows already in the
        // list keep their positions.
        Collections.sort(audioInfoList, mPlayCountSort);
        mRadioAuidos.addAll(audioInfoList);
        // The empty check runs after the append, so an empty first page shows the no-data view and
        // hides the list.
        if (mRadioAuidos.isEmpty()) {
            vNoData.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            vNoData.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
        if (areaRadioAdapter != null) {
            areaRadioAdapter.notifyDataSetChanged();
        }
    }
}
