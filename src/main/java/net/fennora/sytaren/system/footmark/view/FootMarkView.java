/*
 * Shows a list of past navigation trips beside a map and draws the route of whichever trip the
 * user taps. The list is fed from the static cache in FootMarkUiHelper, filled from the local
 * database or from the "show_list" service call, and paged by passing the last navigation code.
 * Tapping a row loads that trip's point string from a local file or the "show_details" call and
 * then draws it on the map. A long press enters a delete mode in which each row's delete icon
 * sends a delete request and removes the row from the cache. The host must call onCreate before
 * any row is tapped, and the context must be an Activity, because callbacks are run through
 * runOnUiThread.
 */
package net.fennora.sytaren.system.footmark.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.amap3d.database.FootMarkUiHelper;
import net.fennora.sytaren.amap3d.database.dao.UserFootMarkDao;
import net.fennora.sytaren.amap3d.database.model.FootMarkModel;
import net.fennora.sytaren.amap3d.database.model.FootMarkResult;
import net.fennora.sytaren.amap3d.util.UserFootMarkUtil;
import net.fennora.sytaren.common.ScreenParams;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.FootMark;
import net.fennora.sytaren.common.httpapi.request.FootMarkRequest;
import net.fennora.sytaren.common.httpapi.response.FootMarkResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.footmark.http.FootMarkDeleteHttp;
import net.fennora.sytaren.system.footmark.http.FootMarkDeleteRequest;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

public class FootMarkView extends FrameLayout {
    private static final String TAG = "FootMarkView";
    private RefreshListView mListView;
    private TextureMapView mMapView;
    /**
     * Created in onCreate together with the two markers; showPlanOnMap uses all three, so a row
     * tap before onCreate would hit null references.
     */
    private AMap mAMap;
    /**
     * Route currently drawn on the map; showPlanOnMap removes it before adding the next, so at
     * most one route from this view is on the map.
     */
    private Polyline mCurrentPolyline;
    private Marker mStartMarker;
    private Marker mEndMarker;
    private FootMarkAdapter mAdapter;
    private Context mContext;
    private OnFootMarkActionListener mActionListener;
    /**
     * Set while the first page is being loaded so repeated display calls do not start a second
     * request; showResult, the failure callback and the no-network branch clear it.
     */
    private boolean isOnGetFootMarkData = false;
    /**
     * Cache index of the row whose route is on the map. getView compares it with its own position
     * to disable that row, and a delete of the same row resets it to -1.
     */
    private int mCurrentCheckedItem = -1;//上一次选中条目，-1表示当前不在域中

    private UserFootMarkRanking mRanking;
    private RelativeLayout mListLayout;
    private RelativeLayout mDetailLayout;

    private RelativeLayout mFootmarkLayout;

    private LinearLayout llSelectFootMarkDelete;
    private Button btnCancelDeleteSelect;
    private Button btnSureToDelete;
    /**
     * Delete mode: while true, getView shows a shaking delete icon on every row instead of the
     * "more" icon.
     */
    private boolean isLongClickStatus = false;
    private Map<String, Integer> toDeleteMap = new HashMap<>();
    /**
     * Click positions here are one higher than cache indexes, since getItem subtracts one and
     * getView does not.
     */
    private OnItemSingleClickListener mOnItemClickListener = new OnItemSingleClickListener() {
        @Override
        public void onItemSingleClick(AdapterView<?> view, View view1, final int position, long l) {
            // In delete mode a tap only leaves delete mode and redraws the rows; it never opens a
            // route.
            if (isLongClickStatus && mAdapter != null) {
                isLongClickStatus = false;
                mAdapter.notifyDataSetChanged();
                return;
            }
            // The row already shown on the map is disabled by getView, so tapping it again does
            // nothing.
            if (!view1.isEnabled()) {
                return;
            }
            // Ignored while a next page is loading, because the cache may be growing under the
            // list.
            if (mListView.isLoadingMore()) {
                return;
            }
            mListView.smoothScrollToPosition(position);
            // getItem returns the Integer 0 when the position is past the cache size, which the
            // instanceof check below skips.
            Object obj = mAdapter.getItem(position);
            if (obj instanceof FootMarkModel) {
                FootMarkModel footMarkModel = (FootMarkModel) obj;
                // The progress dialog is closed by showPlanOnMap or by one of the service
                // callbacks, whichever path ends the load.
                SytarenDialogUtil.show();
                // A model that lacks either real end point has no route yet, so its full point
                // string must be loaded first.
                if (footMarkModel.getRealStartPoint() == null || footMarkModel.getRealEndPoint() == null) {
                    //从sdcard读取
                    File saveFile = new File(FileStorageManager.getFootMarkDir(), "foot_mark");
                    // The file "foot_mark" in the foot mark directory holds point strings keyed by
                    // navigation code; getFootMarkAllPointByService writes to it, so a route
                    // fetched once is read from here afterwards.
                    String rs = UserFootMarkUtil.getFootMarkGeoHashStrPointsByNative(saveFile.getAbsolutePath(), footMarkModel.getNavigation_code());
                    if (TextUtils.isEmpty(rs)) {
                        //从服务器获取，
                        getFootMarkAllPointByService(footMarkModel);
                        //获取，接口回调中显示
                        //这个所有点串传过来时包含很多个逗号的，个数不定，
                    } else {
                        // Strips any number of trailing commas, for example "p1,p2,,," becomes
                        // "p1,p2", before the string is handed to the model.
                        while (rs.endsWith(",")) {
                            rs = rs.substring(0, rs.length() - 1);
                        }
                        footMarkModel.setRealAllGeoHashPoints(rs);
                        showPlanOnMap(footMarkModel);
                    }
                } else {
                    showPlanOnMap(footMarkModel);
                }
            }
            // Stored right away, before an async fetch finishes, as position minus one so it
            // matches the index getView receives.
            mCurrentCheckedItem = position - 1;

        }
    };

    /**
     * Returning true consumes the long press, so the normal item click does not also fire for the
     * same gesture.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            L.i(TAG, "footMarkView:LongClick");
            isLongClickStatus = true;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    /**
     * Closes the delete button bar and, if the list is in delete mode, leaves it and redraws the
     * rows.
     */
    private OnSingleClickListener onCancelToDeleteListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            hideDeleteSelectBtn();
            if (isLongClickStatus() && mAdapter != null) {
                isLongClickStatus = false;
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Only onLoadingMore does work; pull-down refresh is ignored.
     */
    private RefreshListView.OnRefreshListener mOnRefreshListener = new RefreshListView.OnRefreshListener() {
        @Override
        public void onLoadingMore() {
            // Every ending of this method goes through showLoadingMoreToast, which also ends the
            // list's loading state via onRefreshFinish.
            if (NetUtils.isOpenNetWork(mContext)) {
                // When the list came from the local database there are no server pages, so paging
                // is turned off.
                if (FootMarkUiHelper.isUseNativeFootMarkData) {
                    mListView.setEnableLoadingMore(false);
                    showLoadingMoreToast(R.string.no_has_more_foot_mark);
                } else {
                    // resetTotalNum is the server's count of rows still left; zero or less means
                    // the last page has been fetched.
                    if (FootMarkUiHelper.resetTotalNum <= 0) {
                        mListView.setEnableLoadingMore(false);
                        showLoadingMoreToast(R.string.no_has_more_foot_mark);
                    } else {
                        final FootMark footMark = new FootMark();
                        FootMarkRequest footMarkRequest = new FootMarkRequest();
                        footMarkRequest.setActions("show_list");
                        // The last navigation code in the cache acts as the paging cursor, so the
                        // server returns the rows after it.
                        footMarkRequest.setLast_navi_code(FootMarkUiHelper.getLastNavigationCode());
                        footMark.setBody(footMarkRequest);
                        footMark.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<FootMarkResponse>() {
                            @Override
                            public void onSuccess(final FootMarkResponse footMarkResponse, String path) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (footMarkResponse == null) {
                                            showLoadingMoreToast(R.string.no_has_more_foot_mark);
                                        } else {
                                            final List<FootMarkResponse.NaviHistory> navi_history = footMarkResponse.getNavi_history();
                                            if (navi_history == null || navi_history.isEmpty()) {
                                                showLoadingMoreToast(R.string.no_has_more_foot_mark);
                                            } else {
                                                // New rows are stored in the database first, then
                                                // the local count is refreshed and the city count
                                                // saved for other screens.
                                                UserFootMarkDao.get().addFromService(mContext, navi_history);
                                                //更新数量
                                                UserFootMarkDao.get().queryNativeCount(mContext);
                                                footMarkResponse.getTotal_num();
                                                int over_cities = footMarkResponse.getOver_cities();
                                                SpUtil.put(mContext, "navigation_city_number", over_cities);
                                                FootMarkUiHelper.isUseNativeFootMarkData = false;
                                                // Each page replaces the remaining count, so the
                                                // next onLoadingMore call knows whether to ask
                                                // again.
                                                FootMarkUiHelper.resetTotalNum = footMarkResponse.getRest_total_num();
                                                // New rows are appended after the existing ones;
                                                // notifyDataSetChanged below makes the list show
                                                // them.
                                                FootMarkUiHelper.sCacheDisplayData.addAll(UserFootMarkUtil.getFootMarkModelTypeData(navi_history));
                                                mListView.onRefreshFinish();
                                                mAdapter.notifyDataSetChanged();
                                                //更新数据
                                                mRanking.showData();
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable ex, String path) {
                                L.p(TAG, String.format("%s onFailure:%s", footMark.getApiName(), path));
                                showLoadingMoreToast(R.string.get_foot_mark_info_failed);
                            }
                        });
                        footMark.post();
                    }
                }
            } else {
                showLoadingMoreToast(R.string.get_foot_mark_info_failed);
            }
        }

        @Override
        public void onPullDownRefresh() {

        }
    };

    public FootMarkView(Context context) {
        super(context);
        init(context);
    }

    public FootMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FootMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnActionListener(OnFootMarkActionListener actionListener) {
        mActionListener = actionListener;
    }

    /**
     * Inflates the layout into this frame, then finds the views and only after that attaches
     * listeners, since the listeners need mListView.
     */
    private void init(Context context) {
        mContext = context;
        View.inflate(context, R.layout.foot_mark_view, this);
        initView();
        initListener();
    }

    private void initView() {
        mListView = (RefreshListView) findViewById(R.id.list_view);
        mMapView = (TextureMapView) findViewById(R.id.map_view);
        mRanking = (UserFootMarkRanking) findViewById(R.id.ranking);

        mListLayout = (RelativeLayout) findViewById(R.id.rl_list_footmark);
        mDetailLayout = (RelativeLayout) findViewById(R.id.rl_detail_footmark);

        mFootmarkLayout = (RelativeLayout) findViewById(R.id.ll_footmark);

        autoLayout(false);
        // Paging starts enabled; onLoadingMore turns it off once no rows are left or the data is
        // local.
        mListView.setEnableLoadingMore(true);

    }

    /**
     * Two arrangements: side by side in halves, or the detail panel at full width on top with the
     * list below it.
     */
    public void autoLayout(boolean isShowdetial) {

        if (isShowdetial) {//显示
            RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Each panel gets half of ScreenParams.getMax(); for a value of 1920 both are 960 px
            // wide, list on the left and detail on the right.
            layoutParams.width = ScreenParams.getMax() / 2;
            layoutParams.height = -1;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mDetailLayout.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.width = ScreenParams.getMax() / 2;
            params.height = -1;
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mListLayout.setLayoutParams(params);
        } else {
            ScreenParams.getMax();
            getResources().getDimension(R.dimen.all_layout_title_height);
            RelativeLayout.LayoutParams detailParams = (RelativeLayout.LayoutParams) mDetailLayout.getLayoutParams();
            // -1 is the value of MATCH_PARENT, so the detail panel spans the full width and keeps
            // its current height.
            detailParams.width = -1;
            detailParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mDetailLayout.setLayoutParams(detailParams);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.width = -1;
            params.height = -1;
            // The list fills the space below the detail panel, so the two stack vertically.
            params.addRule(RelativeLayout.BELOW, R.id.rl_detail_footmark);
            mListLayout.setLayoutParams(params);
        }
    }

    private void initListener() {
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnRefreshListener(mOnRefreshListener);

        mListView.setOnItemLongClickListener(onItemLongClickListener);
    }


    /**
     * Called with a model whose real points are already set, either from the model itself or from
     * a point string applied just before.
     */
    private void showPlanOnMap(FootMarkModel footMarkModel) {
        L.e(TAG, "----------" + footMarkModel.getDistance() + "-------");
        // The old route is removed before the new one is added, so only one route remains on the
        // map.
        if (mCurrentPolyline == null) {
            mCurrentPolyline = mAMap.addPolyline(footMarkModel.getPolylineOptions(mContext));
        } else {
            mCurrentPolyline.remove();
            mCurrentPolyline = mAMap.addPolyline(footMarkModel.getPolylineOptions(mContext));
        }
        mStartMarker.setPosition(footMarkModel.getRealStartPoint());
        mEndMarker.setPosition(footMarkModel.getRealEndPoint());

        // 35 dp of camera padding converted to pixels, for example 70 px at a density of 2.0,
        // keeps the markers off the map edge.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                35, mContext.getResources().getDisplayMetrics());

        mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(footMarkModel.getLatLngBounds(), (int) padding));
        // Redraws the rows so the newly chosen row is drawn disabled.
        mAdapter.notifyDataSetChanged();
        // The ranking panel is hidden while a route is shown; it comes back when the route fails
        // to load or when the shown row is deleted.
        mRanking.setVisibility(View.INVISIBLE);
        SytarenDialogUtil.dismiss();
    }

    /**
     * Must be called from the Activity's onCreate before any other map call; it creates the map,
     * its start and end markers and resets the selection.
     */
    public void onCreate(Bundle savedInstanceState) {
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();
        UiSettings uiSettings = mAMap.getUiSettings();
        // The map's zoom buttons are hidden.
        uiSettings.setZoomControlsEnabled(false);
        //起点终点
        mStartMarker = mAMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.theme_ivi_map_img_start))
                .visible(true));
        mEndMarker = mAMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.theme_ivi_map_img_end))
                .visible(true));
        mCurrentCheckedItem = -1;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * With hasCache set, nothing is loaded and the listener is told the fill finished with true.
     * Otherwise a non-empty static cache is shown as it is, and an empty one triggers one load
     * from the database or the service, as chosen by isUseNativeFootMarkData.
     */
    public void display(boolean hasCache) {
        if (hasCache){
            if (mActionListener != null) {
                mActionListener.onFootMarkDataFillFinish(true);
            }
            return;
        }
        if (FootMarkUiHelper.sCacheDisplayData.isEmpty()) {
            // Prevents a second load while the first is running; a cache that is still empty would
            // otherwise start another request.
            if (isOnGetFootMarkData) {
                return;
            }
            isOnGetFootMarkData = true;
            if (mActionListener != null) {
                mActionListener.onStartRequest(R.string.get_foot_mark_data);
            }
            if (FootMarkUiHelper.isUseNativeFootMarkData) {
                getFootMarkDataByMemory(true);
            } else {
                getFootMarkDataByService();
            }
        } else {
            showResult();
        }
    }

    /**
     * Forwards state saving to the map, as its lifecycle methods need.
     */
    public void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 请求网络获取足迹数据
     */
    private void getFootMarkDataByService() {
        // Without a network connection the loading flag is cleared and the host is told, so a
        // later display call can try again.
        if (NetUtils.isOpenNetWork(mContext)) {
            FootMarkRequest footMarkRequest = new FootMarkRequest();
            footMarkRequest.setActions("show_list");
            final FootMark footMark = new FootMark();
            footMark.setBody(footMarkRequest);
            footMark.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<FootMarkResponse>() {
                @Override
                public void onSuccess(FootMarkResponse footMarkResponse, String s) {
                    // A null response falls back to the local database and switches the view into
                    // local-data mode.
                    if (footMarkResponse == null) {
                        getFootMarkDataByMemory(true);
                    } else {
                      // The response's reupload list is passed to the DAO before the history rows
                      // are processed.
                      UserFootMarkDao.get().disposeFootMarkResponse(mContext,footMarkResponse.getReupload());
                        final List<FootMarkResponse.NaviHistory> navi_history = footMarkResponse.getNavi_history();
                        // An empty history finishes with true and does not call showResult, so the
                        // list adapter is not set on this path.
                        if (navi_history == null || navi_history.isEmpty()) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mActionListener != null) {
                                        mActionListener.onFootMarkDataFillFinish(true);
                                    }
                                }
                            });
                        } else {
                            // Service rows are written to the database; the following query reads
                            // the local list back.
                            UserFootMarkDao.get().addFromService(mContext, navi_history);
                            // 写入数据库
                            FootMarkResult footMarkResult = UserFootMarkDao.get().queryAllFromFootMark(mContext);
                            List<FootMarkModel> data = footMarkResult.getNativeData();

                            int totalNum = footMarkResponse.getTotal_num();
                            int size = 0;
                            if (data != null) {
                                size = data.size();
                            }
                            int over_cities = footMarkResponse.getOver_cities();
                            SpUtil.put(mContext, "navigation_city_number", over_cities);
                            // Server mode allows paging; resetTotalNum seeds the first
                            // onLoadingMore check.
                            FootMarkUiHelper.isUseNativeFootMarkData = false;
                            FootMarkUiHelper.resetTotalNum = footMarkResponse.getRest_total_num();

                            List<FootMarkModel> futureShowData = UserFootMarkUtil.getFootMarkModelTypeData(navi_history);
                            // The cache is filled from the service rows, not from the database
                            // query above.
                            FootMarkUiHelper.sCacheDisplayData.addAll(futureShowData);
                            FootMarkUiHelper.totalNavigationDistance = footMarkResponse.getMileage();
                            // The totals come from the server fields mileage and total_num.
                            FootMarkUiHelper.totalNavigationCount = totalNum;
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                   showResult();
                                }
                            });
                        }
                        // Reward info is saved for any non-null response, whether or not it had
                        // history rows.
                        Accounts.saveUserRewardInfo(footMarkResponse.getUser_reward_info(), -1);
                    }
                }

                @Override
                public void onFailure(Throwable error, String s) {
                    // Cleared so a later display call may retry; the host is told through
                    // onRequestFailure on the UI thread.
                    isOnGetFootMarkData = false;
                    L.p(TAG, String.format("%s onFailure:%s", footMark.getApiName(), s));
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mActionListener != null) {
                                mActionListener.onRequestFailure();
                            }
                        }
                    });
                }
            });
            footMark.post();
        } else {
            isOnGetFootMarkData = false;
            if (mActionListener != null) {
                mActionListener.onNotOpenNewWork();
            }
        }
    }

    /**
     * 读取内存数据文件
     */
    private void getFootMarkDataByMemory(boolean isUseNativeFootMarkData) {
        // Saves the chosen data source in the static flag, which later decides whether
        // onLoadingMore asks the server.
        FootMarkUiHelper.isUseNativeFootMarkData = isUseNativeFootMarkData;
        // The database is queried on the calling thread; only the cache update and showResult are
        // run on the UI thread.
        final FootMarkResult footMarkResult = UserFootMarkDao.get().queryAllFromFootMark(mContext);
        final List<FootMarkModel> data = footMarkResult.getNativeData();
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FootMarkUiHelper.totalNavigationDistance = footMarkResult.getDistance();
                // The count is the number of local rows, so getNativeData must return a non-null
                // list.
                FootMarkUiHelper.totalNavigationCount = data.size();
                // Rows are appended, so the cache is expected to be empty when this runs, as
                // display ensures.
                FootMarkUiHelper.sCacheDisplayData.addAll(data);
                showResult();
            }
        });
    }

    /**
     * Reads the static cache on every call, so any change to it must be followed by
     * notifyDataSetChanged before the list redraws.
     */
    private class FootMarkAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FootMarkAdapter() {
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return FootMarkUiHelper.sCacheDisplayData.size();
        }

        @Override
        public Object getItem(int position) {
            // Maps a click position p to cache index p - 1; for a cache of 3, positions 1 to 3
            // give indexes 0 to 2 and position 4 falls to the else branch.
            if (FootMarkUiHelper.sCacheDisplayData.size() >= position) {
                return FootMarkUiHelper.sCacheDisplayData.get(position - 1);
            } else {
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.foot_mark_list_view_item, parent, false);
                holder = new ViewHolder();

                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_start_time);
                holder.tvOriginName = (TextView) convertView.findViewById(R.id.tv_origin);
                holder.tvArrow = (TextView) convertView.findViewById(R.id.tv_arrow);
                holder.tvDestinationName = (TextView) convertView.findViewById(R.id.tv_destination);
                holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
                holder.tvUseTime = (TextView) convertView.findViewById(R.id.tv_use_time);
                holder.tvAvgSpeed = (TextView) convertView.findViewById(R.id.tv_avg_speed);
                holder.tvMaxSpeed = (TextView) convertView.findViewById(R.id.tv_max_speed);

                holder.imgDeleteFootMark = (ImageView) convertView.findViewById(R.id.img_delete_foot_mark);
                holder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Here the position is the cache index itself, with no offset.
            FootMarkModel footMarkModel = FootMarkUiHelper.sCacheDisplayData.get(position);
            holder.tvStartTime.setText(UserFootMarkUtil.getFormatNavigationTime(mContext, footMarkModel.getNavigation_start_time(), footMarkModel.getNavigation_end_time()));
            // An empty origin or destination name is shown as the fixed text "未知道路".
            if (TextUtils.isEmpty(footMarkModel.getOrigin_name())) {
                holder.tvOriginName.setText("未知道路");
            } else {
                holder.tvOriginName.setText(footMarkModel.getOrigin_name());
            }

            if (TextUtils.isEmpty(footMarkModel.getDestination_name())) {
                holder.tvDestinationName.setText("未知道路");
            } else {
                holder.tvDestinationName.setText(footMarkModel.getDestination_name());
            }
            // Units are appended to the model's formatted values: "km", "min" and "km/h".
            holder.tvDistance.setText(footMarkModel.getFormatDistance() + "km");
            holder.tvUseTime.setText(footMarkModel.getFormatUseMinute() + "min");
            holder.tvAvgSpeed.setText(footMarkModel.getFormatAverageHourSpeed() + "km/h");
            holder.tvMaxSpeed.setText(footMarkModel.getFormatMaxHourSpeed() + "km/h");
            // Only the row whose route is on the map is disabled; the click handler then ignores
            // taps on it.
            boolean enabled = position != mCurrentCheckedItem;
            convertView.setEnabled(enabled);
            holder.setEnable(enabled);

            // Rows are recycled, so both branches must set the icons and the animation, or a
            // reused row would keep the other mode's look.
            if (isLongClickStatus) {
                holder.imgDeleteFootMark.setVisibility(View.VISIBLE);
                // The animation is started on each bind in delete mode and cleared on each bind
                // outside it.
                shakeAnimation(holder.imgDeleteFootMark);
                holder.ivMore.setVisibility(View.INVISIBLE);
            } else {
                holder.imgDeleteFootMark.setVisibility(View.INVISIBLE);
                holder.imgDeleteFootMark.clearAnimation();
                holder.ivMore.setVisibility(View.VISIBLE);
            }

            // A new listener is set on each bind so it captures this row's current position.
            holder.imgDeleteFootMark.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Without a network connection only a toast is shown and nothing is deleted.
                    if (!NetUtils.isOpenNetWork(mContext)) {
                        CToast.show(R.string.stander_network_avoid);
                        return;
                    }
                    // getItem subtracts one, so position + 1 gives back this row's cache entry.
                    FootMarkModel footMarkModel = (FootMarkModel) getItem(position + 1);
                    String destinationName = footMarkModel.getDestination_name();
                    String naviCode = footMarkModel.getNavigation_code();
                    L.i(TAG, "footMarkView:position:" + position
                            + " destination_name:" + destinationName
                            + " navigation_code:" + naviCode);
                    // The dialog stays up until one of the delete callbacks dismisses it.
                    SytarenDialogUtil.show(mContext.getString(R.string.delete_my_foot_ing));
                    //请求网络
                    deleteFootMarkHttpRequest(naviCode, position, footMarkModel);
                }
            });
            return convertView;
        }
    }

    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        ImageView ivIcon;
        ImageView ivMore;
        TextView tvStartTime;
        TextView tvOriginName;
        TextView tvArrow;
        TextView tvDestinationName;
        TextView tvDistance;
        TextView tvUseTime;
        TextView tvAvgSpeed;
        TextView tvMaxSpeed;
        ImageView imgDeleteFootMark;

        /**
         * Changes the enabled state of every text and the icon except the more and delete icons,
         * so those keep their look on the row shown on the map.
         */
        void setEnable(boolean enable) {
            ivIcon.setEnabled(enable);
            tvStartTime.setEnabled(enable);
            tvOriginName.setEnabled(enable);
            tvArrow.setEnabled(enable);
            tvDestinationName.setEnabled(enable);
            tvDistance.setEnabled(enable);
            tvUseTime.setEnabled(enable);
            tvAvgSpeed.setEnabled(enable);
            tvMaxSpeed.setEnabled(enable);
        }
    }

    /**
     * Both methods toggle the delete button bar held in llSelectFootMarkDelete.
     */
    private void showDeleteSelectBtn() {
        llSelectFootMarkDelete.setVisibility(VISIBLE);
    }

    private void hideDeleteSelectBtn() {
        llSelectFootMarkDelete.setVisibility(GONE);
    }

    /**
     * Runs on the UI thread, shows the message and ends the list's loading-more state, so every
     * paging exit stops the footer from loading.
     */
    private void showLoadingMoreToast(final int resId) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CToast.show(resId);
                mListView.onRefreshFinish();
            }
        });

    }

    /**
     * 删除一条足迹发送网络请求
     */
    private void deleteFootMarkHttpRequest(String naviCode, final int position, final FootMarkModel footMarkModel) {
        // The request carries only the navigation code of the row to delete.
        FootMarkDeleteRequest footMarkDeleteRequest = new FootMarkDeleteRequest();
        footMarkDeleteRequest.setNavi_code(naviCode);
        final FootMarkDeleteHttp footMarkDeleteHttp = new FootMarkDeleteHttp();
        footMarkDeleteHttp.setBody(footMarkDeleteRequest);
        footMarkDeleteHttp.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
            @Override
            public void onSuccess(Object o, String s) {
                L.i(TAG, "->deleteFootMarkSuccess");

                // The cache index is the adapter row captured when the view was bound, and the
                // count drops by one along with it.
                // Views are touched through post so they run on the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // After removal every later row shifts up by one index.
                        FootMarkUiHelper.sCacheDisplayData.remove(position);
                        FootMarkUiHelper.totalNavigationCount--;
                        SytarenDialogUtil.dismiss();
                        mRanking.showData();
                        // If the deleted row was the one on the map, the selection is cleared and
                        // the ranking panel shown again.
                        if (mCurrentCheckedItem == position && mRanking != null) {
                            mCurrentCheckedItem = -1;
                            mRanking.setVisibility(VISIBLE);
                        }
                        //如果列表中已经没有数据
                        if (mActionListener != null) {
                            // With rows left, a page load is started, which fetches more rows or
                            // ends with a toast; with none left the host is told the list is
                            // finished.
                            if (mAdapter.getCount() != 0) {
                                mOnRefreshListener.onLoadingMore();
                            } else {
                                mActionListener.onFootMarkDataFillFinish(true);
                            }
                        }
                        mAdapter.notifyDataSetChanged();

                    }
                });
            }

            @Override
            public void onFailure(Throwable error, String s) {
                L.i(TAG, "->deleteFootMarkFailure:" + s);

                // A failed delete leaves the cache and the list as they are; only the dialog is
                // closed and a toast shown.
                post(new Runnable() {
                    @Override
                    public void run() {
                        SytarenDialogUtil.dismiss();
                        CToast.show(R.string.delete_my_foot_failure);
                    }
                });
            }
        });
        footMarkDeleteHttp.post();
    }

    /**
     * 抖动动画
     */
    private void shakeAnimation(View v) {
        // Rotates between -2 and 2 degrees about the view's top-left corner, which is the default
        // pivot of this constructor.
        RotateAnimation a = new RotateAnimation(-2.0f, 2.0f);
        a.setDuration(100);
        // Each 100 ms sweep reverses and repeats until clearAnimation is called in getView.
        a.setRepeatCount(Animation.INFINITE);
        a.setRepeatMode(Animation.REVERSE);
        v.startAnimation(a);
    }

    public void onDestroyView() {
        // Any exception from the map's onDestroy is caught and dropped so tearing down the view
        // goes on.
        try {
            mMapView.onDestroy();
        } catch (Exception e) {
        }
    }

    /**
     * Callbacks to the host screen about loading: start, network missing, request failure and fill
     * finished.
     */
    public interface OnFootMarkActionListener {
        /**
         * showResult passes whether the cache is empty; the other callers pass true.
         */
        void onFootMarkDataFillFinish(boolean empty);

        void onNotOpenNewWork();

        void onStartRequest(int resId);

        void onRequestFailure();
    }

    /**
     * 显示结果
     */
    private void showResult() {
        // Clearing the flag here ends the load started by display, whichever source filled the
        // cache.
        isOnGetFootMarkData = false;
        if (mAdapter == null) {
            // The adapter is created once and reused; it reads the static cache, so setting it
            // again shows the current data.
            mAdapter = new FootMarkAdapter();
        }
        mListView.setAdapter(mAdapter);
        mRanking.showData();

        if (mActionListener != null) {
            // The host learns whether any rows are shown, for example to show an empty-state view.
            mActionListener.onFootMarkDataFillFinish(FootMarkUiHelper.sCacheDisplayData.isEmpty());
        }
    }

    /**
     * 获取一条足迹的所有点
     */
    private void getFootMarkAllPointByService(final FootMarkModel footMarkModel) {
        // Without a network connection the dialog opened by the click is closed here and a failure
        // toast shown.
        if (NetUtils.isOpenNetWork(mContext)) {
            FootMarkRequest footMarkRequest = new FootMarkRequest();
            // The "show_details" action with the trip's navigation code returns that trip's full
            // point string.
            footMarkRequest.setActions("show_details");
            footMarkRequest.setNavi_code(footMarkModel.getNavigation_code());
            final FootMark footMark = new FootMark();
            footMark.setBody(footMarkRequest);
            footMark.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<FootMarkResponse>() {
                @Override
                public void onSuccess(final FootMarkResponse footMarkResponse, String s) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (footMarkResponse != null) {
                                final String naviAllPoint = footMarkResponse.getNavi_all_points();
                                // An empty point string means nothing can be drawn: the dialog
                                // closes, the ranking returns and the rows are redrawn.
                                if (TextUtils.isEmpty(naviAllPoint)) {
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SytarenDialogUtil.dismiss();
                                            CToast.show(R.string.no_has_navigation_all_point);
                                            mRanking.setVisibility(VISIBLE);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    //直接保存该段轨迹识别码，方便下次直接查找
                                    File saveFile = new File(FileStorageManager.getFootMarkDir(), "foot_mark");//footMark文件
                                    //直接写入sd卡
                                    UserFootMarkUtil.writeToSdCard(mContext, saveFile.getAbsolutePath(), footMarkModel.getNavigation_code(), naviAllPoint);
                                    // The point string is applied to the model after it is written
                                    // to the file, and the route is then drawn.
                                    footMarkModel.setRealAllGeoHashPoints(naviAllPoint);
                                    showPlanOnMap(footMarkModel);
                                }
                            } else {
                                // A null response only closes the dialog; the row stays selected
                                // in mCurrentCheckedItem.
                                SytarenDialogUtil.dismiss();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error, String s) {
                    // On failure a log line is written, the dialog is closed and a toast is shown.
                    L.p(TAG, String.format("%s onFailure:%s", footMark.getApiName(), s));
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SytarenDialogUtil.dismiss();
                            CToast.show(R.string.get_foot_mark_info_failed);
                        }
                    });
                }
            });
            footMark.post();
        } else {
            SytarenDialogUtil.dismiss();
            CToast.show(R.string.get_foot_mark_info_failed);
        }
    }

    public boolean isLongClickStatus() {
        return isLongClickStatus;
    }

    /**
     * Lets the host leave delete mode; it does nothing if the list is not in delete mode.
     */
    public void hideDeleteStatus() {
        if (!isLongClickStatus) {
            return;
        }
        isLongClickStatus = false;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
