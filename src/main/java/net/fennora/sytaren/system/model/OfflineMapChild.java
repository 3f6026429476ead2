/*
 * Builds and drives one row view for an AMap offline city map, shown either as a city-list entry
 * or as a download-manager entry. The constructor inflates both layouts, creates the presenter,
 * attaches one click listener to the three action buttons and loads the string and drawable beans.
 * A caller then passes a city to setmMapCity, which themes the row and hands the city through an
 * RxJava stream to the main thread. There the city is stored, its name and size are filled in, and
 * the SDK status code picks which buttons and labels appear. Clicks call the OfflineMapManager to
 * download, pause or remove the city.
 */
package net.fennora.sytaren.system.model;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapStatus;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.present.impl.OfflineMapChildPresent;
import net.fennora.sytaren.system.source_bean.DrawableBean;
import net.fennora.sytaren.system.source_bean.StringBean;
import net.fennora.sytaren.system.utils.GlobTool;
import net.fennora.sytaren.system.view.sub_inter.IOfflineMapChildView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.PendingIntentUtil;

public class OfflineMapChild implements IOfflineMapChildView {
    public static final String TAG = "OfflineMapChild";
    protected View mChildView;
    protected boolean isDownloadManagePager;
    protected Context mContext;
    protected OfflineMapChildPresent mPresent;
    protected RelativeLayout mRlCitylistRoot;
    protected RelativeLayout mRlDownManageRoot;
    protected TextView mTvCityListCityName;
    protected TextView mTvCityListCitySize;
    protected TextView mTvCityListDown;
    protected TextView mTvDownManageCityName;
    protected TextView mTvDownManageCitySize;
    protected TextView mTvDownManageCancel;
    protected TextView mTvDownManagePauseContinue;
    protected TextView mTvDownNamagePercent;
    protected OfflineMapCity mMapCity;
    protected boolean isDownloadedItem = true;
    private OfflineMapManager amapManager;
    /**
     * Set when a check-updates or new-version status arrives; nothing in this private field's
     * class clears it, so every later update display on this row also hides the pause/continue
     * button.
     */
    private boolean has_update = false;
    /**
     * One disposable per city name; a second subscription for the same name replaces the earlier
     * entry in the map.
     */
    private HashMap<String, Disposable> mSubscriptions = new HashMap<>();
    private boolean isProvince = false;
    protected StringBean mStringBean;
    protected DrawableBean mDrawableBean;

    /**
     * Order matters: views must exist before listeners attach, and the string bean is loaded last,
     * so no status method may run before the constructor returns.
     */
    public OfflineMapChild(OfflineMapManager amapManager, Activity context){
        this.mContext = context;
        this.amapManager = amapManager;
        assignViews(null);
        setupPresent();
        setupListener();
        doAction();
    }

    /**
     * The null checks make this create at most one presenter per instance; the lock is class-wide,
     * so it also serialises construction across rows.
     */
    private void setupPresent() {
        if(mPresent == null) {
            synchronized (OfflineMapChild.class) {
                if(mPresent == null) {
                    mPresent = new OfflineMapChildPresent(this);
                }
            }
        }
    }

    public View getmChildView() {
        return mChildView;
    }

    public void setIsProvince(boolean isProvince){
        this.isProvince = isProvince;
    }
    /**
     * Returns null until a city has reached onNext, because mMapCity is only assigned there.
     */
    public String getCityName(){
        if (mMapCity != null) {
            return mMapCity.getCity();
        }
        return null;
    }


    /**
     * A null city returns at once and leaves the row showing whatever it showed before. Theme
     * colours are reapplied on every bind, so a theme change shows up the next time the row is
     * bound.
     */
    public synchronized void setmMapCity(OfflineMapCity mapCity, boolean isDownloadManagePager) {
        if(mapCity == null){
            return;
        }

        Theme theme = ThemeManager.get().getPhoneTheme();
        mTvCityListCityName.setTextColor(theme.color(R.color.C_Text_Main));
        mTvCityListCitySize.setTextColor(theme.color(R.color.C_Text_Scend));
        mTvDownManageCityName.setTextColor(theme.color(R.color.C_Text_Main));
        mTvDownManageCitySize.setTextColor(theme.color(R.color.C_Text_Scend));
        mRlCitylistRoot.setBackgroundColor(theme.color(R.color.C_List_Bg));
        mRlDownManageRoot.setBackgroundColor(theme.color(R.color.C_List_Bg));


        // The city and the page mode travel together in one model, so onNext applies both from the
        // same bind even if another bind follows.
        final OfflineMapChildModel model = new OfflineMapChildModel(mapCity, isDownloadManagePager);
        runObserable(model);
    }

    /**
     * Emits the single model on a new thread and observes it on the Android main thread, so every
     * view change in onNext happens on the UI thread.
     */
    public void runObserable(final OfflineMapChildModel mapCity) {
        Scheduler scheduler = Schedulers.newThread();
        Observable.create((ObservableEmitter<OfflineMapChildModel> emitter) -> {
            emitter.onNext(mapCity);
            emitter.onComplete();
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<OfflineMapChildModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Keyed by the city name read at subscribe time; this is the entry onNext removes
                // when the download has succeeded.
                mSubscriptions.put(mapCity.mOfflineMapCity.getCity(), d);
            }

            @Override
            public void onNext(OfflineMapChildModel mapCity) {
                String cityName = mapCity.mOfflineMapCity.getCity();
                int status = mapCity.mOfflineMapCity.getState();
                int complete = mapCity.mOfflineMapCity.getcompleteCode();
                // The field isDownloadManagePager must be set before setNameAndSize and the status
                // methods run, since they read the field and not the model.
                mMapCity = mapCity.mOfflineMapCity;
                isDownloadManagePager = mapCity.isDownloadManagePager;
                String citySize = GlobTool.saveTwoDigitsAfterDecimalPoint(mapCity.mOfflineMapCity.getSize());
                setNameAndSize(cityName, citySize);
                initDefaulStatus(isDownloadManagePager);
                showDefaulStatus(status, complete, cityName);
                // a finished download needs no further updates
                if(status == OfflineMapStatus.SUCCESS) {
                    // Removing the entry before disposing keeps the map from holding subscriptions
                    // for finished cities.
                    Disposable d = mSubscriptions.remove(cityName);
                    if(d != null && !d.isDisposed()){
                        d.dispose();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged; the row keeps its previous display.
                L.e(TAG, e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Reads the field, not a parameter, so it fills the labels of whichever layout the last onNext
     * selected.
     */
    public void setNameAndSize(String cityName, String citySize){
        if(isDownloadManagePager){
            mTvDownManageCityName.setText(cityName);
            mTvDownManageCitySize.setText(citySize);
        }else{
            mTvCityListCityName.setText(cityName);
            mTvCityListCitySize.setText(citySize);
        }
    }

    /**
     * Only toggles visibility; the two layouts keep their own labels, so switching modes shows
     * whatever was last written into that layout.
     */
    public void initDefaulStatus(boolean isDownloadManagePager) {
        if(isDownloadManagePager){
            showDownManageLayout();
        }else {
            showCityListLayout();
        }
    }
    public void showCityListLayout(){
        mRlCitylistRoot.setVisibility(View.VISIBLE);
        mRlDownManageRoot.setVisibility(View.GONE);
    }

    public void showDownManageLayout(){
        mRlCitylistRoot.setVisibility(View.GONE);
        mRlDownManageRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Maps an SDK status to a display. For example LOADING with complete 42 on the manager page
     * shows "42%" and a pause button. Network-loading and start-download failures are shown as
     * paused at the current percent. STOP and unknown codes leave the layout as initDefaulStatus
     * set it. AMAP and SD card exceptions wipe all downloads and restart the app.
     */
    private void showDefaulStatus(int state, int complete, String cityName) {
        switch (state) {
            case OfflineMapStatus.SUCCESS:
                showDownloadedStatus(state, complete);
                break;
            case OfflineMapStatus.LOADING:
                showDownloadingStatus(complete);
                break;
            case OfflineMapStatus.UNZIP:
                showUnZipStatus();
                break;
            case OfflineMapStatus.WAITING:
                showWaitingStatus();
                break;
            case OfflineMapStatus.PAUSE:
                showPauseStatus(complete);
                break;
            case OfflineMapStatus.STOP:
                break;
            case OfflineMapStatus.ERROR:
                showErrorStatus();
                break;
            case OfflineMapStatus.CHECKUPDATES:
                has_update = true;
                showCheckUpdatesStatus(state, cityName);
                break;
            case OfflineMapStatus.NEW_VERSION:
                L.e(TAG, " NEW_VERSION");
                has_update = true;
                showCheckUpdatesStatus(state, cityName);
                break;
            case OfflineMapStatus.EXCEPTION_AMAP:
                // restartApp ends with System.exit(0), so code placed after this call does not
                // run.
                restartApp();
                L.e(TAG, " EXCEPTION_AMAP");
                break;
            case OfflineMapStatus.EXCEPTION_NETWORK_LOADING:
                showPauseStatus(complete);
                L.e(TAG, " EXCEPTION_NETWORK_LOADING");
                break;
            case OfflineMapStatus.EXCEPTION_SDCARD:
                restartApp();
                L.e(TAG, " EXCEPTION_SDCARD");
                break;
            case OfflineMapStatus.START_DOWNLOAD_FAILD:
                showPauseStatus(complete);
                L.e(TAG, " START_DOWNLOAD_FAILD");
                break;
            default:
                break;

        }
    }


    /**
     * Removes each city the manager lists as downloaded, one remove call per city name; an empty
     * list removes nothing.
     */
    public void deleteAllOfflineMap() {
        ArrayList<OfflineMapCity> downloadedCityList = amapManager.getDownloadOfflineMapCityList();
        for (OfflineMapCity mapcity : downloadedCityList) {
            amapManager.remove(mapcity.getCity());
        }
    }


    /**
     * Clears all offline maps, shows an error toast, then schedules the app's launch intent 500 ms
     * ahead through AlarmManager with a one-shot PendingIntent before ending the process, so the
     * app comes back fresh.
     */
    private void restartApp() {
        deleteAllOfflineMap();
        CToast.show(R.string.offlinemap_error);
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        PendingIntent restartIntent = PendingIntentUtil.getActivity(mContext.getApplicationContext(), 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager no relaunch is scheduled, but the process still exits below.
        if(mgr != null)
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500L, restartIntent); // 500 毫秒后重启应用
        // 退出程序
        System.exit(0);
    }


    /**
     * 解压
     */
    public void showUnZipStatus() {
        // During unzip the manager row offers delete, but the confirm handler skips removal while
        // the city is still in UNZIP state.
        if(isDownloadManagePager){
            mTvDownManagePauseContinue.setVisibility(View.GONE);
            mTvDownNamagePercent.setText(mStringBean.system_offline_unzipping);
            mTvDownManageCancel.setText(mStringBean.system_offline_delete);
        }else {
            mTvCityListDown.setEnabled(false);
            mTvCityListDown.setText(mStringBean.system_offline_unzipping);
        }
    }

    /**
     * 等待
     */
    private void showWaitingStatus() {
        // Both layouts disable further actions except cancel while the city is queued.
        if(isDownloadManagePager){
            mTvDownManagePauseContinue.setVisibility(View.GONE);
            mTvDownNamagePercent.setVisibility(View.VISIBLE);
            mTvDownNamagePercent.setText(mStringBean.system_offline_waiting);
            mTvDownManageCancel.setText(mStringBean.system_offline_cancel);
        }else {
            mTvCityListDown.setEnabled(false);
            mTvCityListDown.setText(mStringBean.system_offline_waiting);
        }
    }

    /**
     * 下载出错
     */
    private void showErrorStatus() {
        // The list button is re-enabled so the user can tap it to start the download again.
        if(isDownloadManagePager){
            mTvDownManagePauseContinue.setVisibility(View.GONE);
            mTvDownNamagePercent.setVisibility(View.VISIBLE);
            mTvDownNamagePercent.setText(mStringBean.system_offline_waiting);
            mTvDownManageCancel.setText(mStringBean.system_offline_cancel);
        }else {
            mTvCityListDown.setEnabled(true);
            mTvCityListDown.setText(mStringBean.system_offline_error);
        }
    }

    /**
     * 有更新包
     */
    public void showCheckUpdatesStatus(int state, String cityName) {
        String title = mStringBean.system_offline_has_update;
        String title2 = mStringBean.system_offline_download;
        mTvCityListDown.setEnabled(true);
        if(isDownloadManagePager){
            mTvDownManageCancel.setText(mStringBean.system_offline_delete);
        }
        if (has_update) {
            mTvCityListDown.setText(title2);
            mTvDownManagePauseContinue.setVisibility(View.GONE);
        } else {
            mTvCityListDown.setText(title2);
        }
    }

    /**
     * 是否已经下载过
     */
    public boolean hasDownLoaded(String cityName) {
        boolean ishasDownLoaded = false;
        ArrayList<OfflineMapCity> downloadedCityList = amapManager.getDownloadOfflineMapCityList();
        for (OfflineMapCity mapcity : downloadedCityList) {
            if (mapcity.getCity().equals(cityName)) {
                ishasDownLoaded = true;
                break;
            }
        }
        return ishasDownLoaded;
    }

    /**
     * 进行下载
     */

    public void showDownloadingStatus(int completeCode) {
        if(isDownloadManagePager){
            mTvDownNamagePercent.setVisibility(View.VISIBLE);
            mTvDownNamagePercent.setText(completeCode + "%");
            mTvDownManagePauseContinue.setVisibility(View.VISIBLE);
            mTvDownManagePauseContinue.setText(mStringBean.system_offline_pause);
            mTvDownManageCancel.setText(mStringBean.system_offline_cancel);
        }else {
            mTvCityListDown.setEnabled(false);
            mTvCityListDown.setText(mStringBean.system_offline_downloading);
        }
    }
    /**
     * 下载完成
     */
    public void showDownloadedStatus(int state, int completeCode){
        if(isDownloadManagePager){
            mTvDownManagePauseContinue.setVisibility(View.GONE);
            mTvDownNamagePercent.setVisibility(View.INVISIBLE);
            mTvDownManageCancel.setText(mStringBean.system_offline_delete);
        }else {
            mTvCityListDown.setEnabled(false);
            mTvCityListDown.setText(mStringBean.system_offline_downloaded);
        }
    }
    /**
     * 暂停下载
     */
    public void showPauseStatus(int completeCode) {
        if(mMapCity == null){
            return;
        }
        if(isDownloadManagePager){
            mTvDownManagePauseContinue.setVisibility(View.VISIBLE);
            mTvDownManagePauseContinue.setText(mStringBean.system_offline_continue);
            mTvDownManageCancel.setText(mStringBean.system_offline_cancel);
            if (completeCode != 0) {
                mTvDownNamagePercent.setVisibility(View.VISIBLE);
                mTvDownNamagePercent.setText(completeCode + "%");
            } else {
                mTvDownNamagePercent.setVisibility(View.INVISIBLE);
            }
        }else {
            mTvCityListDown.setEnabled(false);
            mTvCityListDown.setText(mStringBean.system_offline_downloading);
        }

    }



    /**
     * Inflates one item holding both the city-list and download-manager layouts, with no parent,
     * and looks up each button inside its own root, since the two roots may reuse child names.
     */
    protected void assignViews(View rootView) {
        mChildView = LayoutInflater.from(mContext).inflate(R.layout.adapter_system_offlinemap_downmanage_child_item, null);
        mRlCitylistRoot = mChildView.findViewById(R.id.rl_citylist_root);
        mTvCityListCityName = mRlCitylistRoot.findViewById(R.id.tv_city_list_city_name);
        mTvCityListCitySize = mRlCitylistRoot.findViewById(R.id.tv_city_list_city_size);
        mTvCityListDown = mRlCitylistRoot.findViewById(R.id.tv_city_list_down);

        mRlDownManageRoot = mChildView.findViewById(R.id.rl_down_manage_root);
        mTvDownManageCityName = mRlDownManageRoot.findViewById(R.id.tv_down_manage_city_name);
        mTvDownManageCitySize = mRlDownManageRoot.findViewById(R.id.tv_down_manage_city_size);
        mTvDownManageCancel = mRlDownManageRoot.findViewById(R.id.tv_down_manage_cancel);
        mTvDownManagePauseContinue = mRlDownManageRoot.findViewById(R.id.tv_down_manage_pause_continue);
        mTvDownNamagePercent = mRlDownManageRoot.findViewById(R.id.tv_down_namage_percent);
    }


    /**
     * Shared by all three buttons and dispatched on the clicked view's id.
     */
    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Without a network connection, every action stops here after a toast.
            if(!NetUtils.isOpenNetWork(mContext)){
                CToast.show(R.string.stander_network_avoid);
                return;
            }
            // Assumes a city has already been bound, since mMapCity is dereferenced without a
            // check.
            String cityName = mMapCity.getCity();
            int vId = v.getId();
            if (vId == R.id.tv_down_manage_pause_continue) {
                L.e(TAG, "----tv_down_manage_pause_continue---");
                String text = mTvDownManagePauseContinue.getText().toString();
                // The button's current label, written by the downloading and pause displays,
                // decides whether this click pauses or resumes.
                if (text.equals(mStringBean.system_offline_pause)) {
                    amapManager.pause();
                    amapManager.restart();
                } else if (text.equals(mStringBean.system_offline_continue)) {
                    try {
                        L.e(TAG, " get offlineMap path: " + MapsInitializer.sdcardDir);
                        amapManager.downloadByCityName(cityName);
                    } catch (Exception e) {
                        L.e(TAG, e);
                    }
                }
            } else if (vId == R.id.tv_down_manage_cancel) {
                L.e(TAG, "----tv_down_manage_cancel---");
                // While any city is downloading, a tap on a delete-labelled button only shows a
                // toast asking the user to try later.
                if (amapManager.getDownloadingCityList() != null && amapManager.getDownloadingCityList().size() > 0 && ((TextView) v).getText().equals(mStringBean.system_offline_delete)) {
                    CToast.show(R.string.offlinemap_downloading_try);
                } else {
                    // The confirmation text asks about cancelling while any download is in
                    // progress, otherwise about deleting.
                    boolean mark = amapManager.getDownloadingCityList() != null && amapManager.getDownloadingCityList().size() > 0;
                    String str_delete = mContext.getString(mark ? R.string.are_you_sure_cancel : R.string.are_you_sure_delete);
                    final StandardDialog dialog = VirtualDialogFactory.create(StandardDialog.class);
                    // If the factory returns no dialog, the click does nothing.
                    if (dialog != null){
                        dialog.setTitle(R.string.hint);
                        dialog.setContent(str_delete);
                        dialog.setActionListener(new StandardDialog.OnActionListener() {
                            @Override
                            public void onEnterClick() {
                                // Checks the state of mMapCity at confirm time, which may belong
                                // to a city bound after the click; the removed name is the one
                                // captured at the click.
                                if (mMapCity.getState() != OfflineMapStatus.UNZIP) {
                                    amapManager.remove(cityName);
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            } else if (vId == R.id.tv_city_list_down) {
                // Starts the download for the bound city; SDK exceptions are logged and the row
                // waits for the next status update.
                L.e(TAG, "----tv_city_list_down---");
                try {
                    L.e(TAG, " get offlineMap path: " + MapsInitializer.sdcardDir);
                    amapManager.downloadByCityName(cityName);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }
        }
    };
    /**
     * The click listener was created during field initialisation, before the constructor body ran,
     * so it is ready to attach here.
     */
    public void setupListener() {
        mTvDownManagePauseContinue.setOnClickListener(mSingleClickListener);
        mTvDownManageCancel.setOnClickListener(mSingleClickListener);
        mTvCityListDown.setOnClickListener(mSingleClickListener);
    }

    /**
     * Must run before any status display, because every label text comes from mStringBean.
     */
    public void doAction() {
        mStringBean = StringBean.getInstance(mContext);
        mDrawableBean = DrawableBean.getInstance(mContext);
    }

    /**
     * Immutable-by-use carrier for one bind: the city and whether it is shown on the
     * download-manager page.
     */
    private static class OfflineMapChildModel{
        public OfflineMapCity mOfflineMapCity;
        public boolean isDownloadManagePager;

        public OfflineMapChildModel(OfflineMapCity mapCity, boolean isDownloadManagePager) {
            this.mOfflineMapCity = mapCity;
            this.isDownloadManagePager = isDownloadManagePager;
        }
    }
}
