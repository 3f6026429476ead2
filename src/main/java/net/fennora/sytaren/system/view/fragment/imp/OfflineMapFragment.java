/*
 * Offline map screen with two pager pages, a city list and a download manager, plus a search list
 * that can replace the city list on the first page. The radio buttons and pager keep each other in
 * sync, and each switch asks the presenter to refresh the lists. doAction builds the state: paths,
 * the shared download manager, the AMap manager and the located city, then the presenter builds
 * the city data, adapters and pager in that order. Download and remove callbacks from
 * MyOffLineMapManager refresh the lists while the view exists. The set-path dialog stores the
 * chosen folder in preferences and hands a copy job to a handler; a successful copy restarts the
 * app.
 */
package net.fennora.sytaren.system.view.fragment.imp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.trinea.android.common.util.FileUtils;

import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;

import java.io.File;
import java.util.ArrayList;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.MyOffLineMapManager;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.adapter.OfflineMapCityListFragmentAdapter;
import net.fennora.sytaren.system.adapter.OfflineMapDownManagerFragmentAdapter;
import net.fennora.sytaren.system.adapter.OfflineMapPagerAdapter;
import net.fennora.sytaren.system.adapter.OfflineMapSearchListViewAdapter;
import net.fennora.sytaren.system.dialogs.SetPathDialog;
import net.fennora.sytaren.system.present.impl.OfflineMapFragmentPresent;
import net.fennora.sytaren.system.view.fragment.SystemBaseFragment;
import net.fennora.sytaren.system.view.sub_inter.IOfflineMapView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PendingIntentUtil;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WeakReferenceHandler;

/**
 * Acts as the view for OfflineMapFragmentPresent and also listens for download events, pager page
 * changes and radio group changes, so one object keeps tabs, pages and lists consistent.
 */
public final class OfflineMapFragment extends SystemBaseFragment implements IOfflineMapView, MyOffLineMapManager.MyOfflineMapDownloadListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    public final static String TAG = "OfflineMapFragment";
    /**
     * Shared instance returned by newInstance; onDestroyView clears it, so the next newInstance
     * call builds a fresh fragment.
     */
    protected static OfflineMapFragment INSTANCE = null;
    /**
     * Preference key under which the chosen map folder path is stored as a string.
     */
    public static String MAP_PATH = "map_path";
    /**
     * Preference key for a boolean that is true when the external folder is the chosen map
     * location.
     */
    public static String SP_EXT_PATH = "sp_ext_path";
    /**
     * Rebuilt in place by initCityListListMap and returned as the same object by getProvinceList,
     * so a holder of the list sees each rebuild.
     */
    private ArrayList<OfflineMapProvince> provinceList = new ArrayList<>();
    /**
     * Stays empty unless doAction finds an external root; an empty value marks the external choice
     * as unavailable.
     */
    public String mExtPath = "";
    public String mInterPath = "";
    protected RelativeLayout mContainer;
    protected ImageView mIbBack;
    protected RadioGroup mRadioGroup;
    protected RadioButton mRbCityList;
    protected RadioButton mRbDownManager;
    protected ViewPager mContentViewpage;
    protected RelativeLayout mRlSearch;
    protected EditText mEtSearch;
    protected ImageView mSetPath;
    protected ListView mLvSearch;
    protected TextView mTvNoResult;
    protected ExpandableListView mCityListExpandableListView;
    protected ListView mDownLoadManageListView;
    protected TextView mTvNoDownload;
    protected View offlinemapDownmanageView;
    private View cityListIndex;//城市列表下划线
    private View downloadMangerIndex;//下载管理下划线
    protected OfflineMapManager amapManager;
    protected OfflineMapFragmentPresent mPresent;
    protected OfflineMapCityListFragmentAdapter mCityListAdapter;
    protected OfflineMapDownManagerFragmentAdapter mDownloadedAdapter;
    protected OfflineMapSearchListViewAdapter mOfflineMapSearchListViewAdapter;
    protected OfflineMapPagerAdapter mPagerAdapter;
    private OfflineMapCity mCurrLocatedCity;
    private Activity mActivity;

    /**
     * With this false, doAction always hides the set-path icon, whatever the paths are.
     */
    private final boolean SHOW_SETPATH = false;
    private MyOffLineMapManager myOffLineMapManager;
    private InputMethodManager mInputMethodManager;
    private RelativeLayout rlDownListBg;

    /**
     * Keeps the activity for hiding the keyboard, for building adapters and for the restart intent
     * in the copy handler.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    /**
     * Stops the AMap manager and detaches this fragment from the shared download manager, so later
     * download callbacks do not reach views that are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (INSTANCE != null) {
            INSTANCE = null;
        }
        if (amapManager != null) {
            amapManager.stop();
        }
        if (myOffLineMapManager != null) {
            myOffLineMapManager.setMyOffLineListener(null);
            myOffLineMapManager = null;
        }
    }

    public static OfflineMapFragment newInstance() {
        return newInstance(null);
    }

    /**
     * Returns the shared instance, creating it only when none exists; arguments are applied only
     * when a bundle is given, so a null bundle keeps earlier arguments.
     */
    public static OfflineMapFragment newInstance(Bundle b) {
        if (INSTANCE == null) {
            INSTANCE = new OfflineMapFragment();
        }
        if (b != null) INSTANCE.setArguments(b);
        return INSTANCE;
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }

    @Override
    public ArrayList<OfflineMapProvince> getProvinceList() {
        return provinceList;
    }

    /**
     * Double-checked creation, locked on the class, so the presenter is built once, with the host
     * activity and this fragment as its view.
     */
    @Override
    public void registPresent() {
        if (mPresent == null) {
            synchronized (OfflineMapFragment.class) {
                if (mPresent == null) {
                    mPresent = new OfflineMapFragmentPresent(mFragmentActivity, this);
                }
            }
        }
    }

    /**
     * Creates the presenter on demand, so callers get one even before initPresenter runs.
     */
    @Override
    public OfflineMapFragmentPresent getPresent() {
        if (mPresent == null) {
            registPresent();
        }
        return mPresent;
    }

    @Override
    public int getContentViewLayoutID() {
        return R.layout.fragment_system_offlinemap;
    }

    @Override
    public void getBundleExtras(Bundle bundle) {
    }

    @Override
    protected void initPresenter() {
        registPresent();
    }

    /**
     * The city list and download manager pages are inflated here with no parent; setAdapter later
     * hands them to the pager adapter. The underline for each tab follows the radio state the
     * layout starts with.
     */
    @Override
    public void assignViews(View v) {
        mContainer = v.findViewById(R.id.container);
        mIbBack = (ImageView) v.findViewById(R.id.ib_back);
        mRadioGroup = (RadioGroup) v.findViewById(R.id.radioGroup);
        mRbCityList = (RadioButton) v.findViewById(R.id.rb_city_list);
        mRbDownManager = (RadioButton) v.findViewById(R.id.rb_down_manager);
        mContentViewpage = (ViewPager) v.findViewById(R.id.content_viewpage);
        mRlSearch = (RelativeLayout) v.findViewById(R.id.rl_search);
        mEtSearch = (EditText) v.findViewById(R.id.et_search);
        mSetPath = (ImageView) v.findViewById(R.id.tv_set_path);

        mLvSearch = (ListView) v.findViewById(R.id.lv_search);
        mTvNoResult = (TextView) v.findViewById(R.id.tv_no_result);

        mCityListExpandableListView = (ExpandableListView) LayoutInflater.from(mFragmentActivity).inflate(R.layout.fragment_system_offlinemap_citylist, null);
        offlinemapDownmanageView = LayoutInflater.from(mFragmentActivity).inflate(R.layout.fragment_system_offlinemap_downmanage, null);
        rlDownListBg = (RelativeLayout) offlinemapDownmanageView.findViewById(R.id.rl_down_list_bg);
        mDownLoadManageListView = (ListView) offlinemapDownmanageView.findViewById(R.id.elv_down_list);
        mTvNoDownload = (TextView) offlinemapDownmanageView.findViewById(R.id.tv_no_download);

        cityListIndex = v.findViewById(R.id.view_city_list);
        downloadMangerIndex = v.findViewById(R.id.view_download_manager);
        //初始化下划线状态
        if (mRbCityList.isChecked()) {
            cityListIndex.setVisibility(View.VISIBLE);
            downloadMangerIndex.setVisibility(View.INVISIBLE);
        } else {
            cityListIndex.setVisibility(View.INVISIBLE);
            downloadMangerIndex.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checking the button also fires onCheckedChanged, which moves the pager to page 0. The
     * underlines are switched here by hand because they are separate views.
     */
    @Override
    public void setRbCityListChecked() {
        mRbCityList.setChecked(true);
        cityListIndex.setVisibility(View.VISIBLE);
        downloadMangerIndex.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showRlSearch() {
        mRlSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard first, so it does not stay open over a search bar that is now gone.
     */
    @Override
    public void hideRlSearch() {
        KeyboardStatus.hideKeyboard(mActivity);
        mRlSearch.setVisibility(View.GONE);
    }

    /**
     * A visible search list is the test for search mode, used before refreshing the city list and
     * search rows.
     */
    @Override
    public boolean isShowSearchView() {
        return mLvSearch.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isShowNoResultView() {
        return mTvNoResult.getVisibility() == View.VISIBLE;
    }

    /**
     * This and the next two methods each show one of the city list, the search results and the
     * no-result text, and hide the other two.
     */
    @Override
    public void showCityListListView() {
        mCityListExpandableListView.setVisibility(View.VISIBLE);
        mLvSearch.setVisibility(View.GONE);
        mTvNoResult.setVisibility(View.GONE);
    }

    @Override
    public void showSearchListView() {
        mLvSearch.setVisibility(View.VISIBLE);
        mCityListExpandableListView.setVisibility(View.GONE);
        mTvNoResult.setVisibility(View.GONE);
    }

    @Override
    public void showNoResult() {
        mTvNoResult.setVisibility(View.VISIBLE);
        mLvSearch.setVisibility(View.GONE);
        mCityListExpandableListView.setVisibility(View.GONE);
    }

    /**
     * Page 0 is the city list and page 1 the download manager, in the order the views are passed
     * to OfflineMapPagerAdapter in setAdapter.
     */
    @Override
    public void setVPCurrentItemToCityList() {
        mContentViewpage.setCurrentItem(0);
    }

    @Override
    public void setVPCurrentItemToDownManage() {
        mContentViewpage.setCurrentItem(1);
    }

    /**
     * The text watcher reruns the search on every edit; the radio group drives page changes
     * through onCheckedChanged.
     */
    @Override
    public void setupListener() {
        mRadioGroup.setOnCheckedChangeListener(this);
        mIbBack.setOnClickListener(mSingleClickListener);
        mSetPath.setOnClickListener(mSingleClickListener);
        mEtSearch.addTextChangedListener(mTextWatcher);
    }

    @Override
    public void hideDelete() {
    }

    @Override
    public void showDelete() {
    }

    /**
     * Order matters: amapManager must be set before getCurrLocatedCity, which looks the city up
     * through it, and the located city must be known before initCityListData, because the city
     * list puts it first.
     */
    @Override
    public void doAction() {
        if (!TextUtils.isEmpty(MyOffLineMapManager.getAvailableExtPath(mContext))) {
            // The external folder is "<ext root>/sytaren/map". It stays empty when no external root
            // is available.
            mExtPath = MyOffLineMapManager.getAvailableExtPath(mContext) + File.separator + "sytaren" + File.separator + "map";
        }
        mInterPath = FileStorageManager.getAMapDownloadDir().getAbsolutePath();
        // External storage counts as a choice only when its path is non-empty and differs from the
        // internal download folder.
        boolean extPathValid = true;
        if (mExtPath.equals(mInterPath) || TextUtils.isEmpty(mExtPath)) {
            extPathValid = false;
        }
        if (SHOW_SETPATH && extPathValid) {
            mSetPath.setVisibility(View.VISIBLE);
        } else {
            mSetPath.setVisibility(View.GONE);
        }
        // Registers this fragment for download and remove events; onDestroyView removes it again.
        myOffLineMapManager = MyOffLineMapManager.getMyOffLineMapManager(mContext);
        myOffLineMapManager.setMyOffLineListener(this);
        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Times the manager lookup and the list setup separately and logs each cost as a warning.
        long time = System.currentTimeMillis();
        amapManager = mPresent.getOfflineMapManager(); // 离线地图下载管理类
        L.w(TAG, "init doAction getOfflineMapManager cost:" + (System.currentTimeMillis() - time));
        time = System.currentTimeMillis();
        mCurrLocatedCity = getCurrLocatedCity();
        mPresent.initCityListData();
        mPresent.initCityListListAdapter();// 初始化城市列表ExpandableListViewAdapter
        mPresent.initDownloadedListAdapter();// 初始化下载管理ListViewAdapter
        mPresent.setAdapter();// 初始化ViewPager Adapter
        L.w(TAG, "init doAction cost:" + (System.currentTimeMillis() - time));
    }

    /**
     * Reads the manager from myOffLineMapManager, so it needs doAction to have set that field
     * first; it also replaces amapManager with the returned manager.
     */
    @Override
    public OfflineMapManager getOfflineMapManager() {
        amapManager = myOffLineMapManager.getOfflineMapManager(); // 离线地图下载管理类
        return amapManager;
    }

    /**
     * Matches by pinyin first and falls back to the city name when the pinyin is null or
     * different. For example, entries with pinyin "a" and "b" but the same name still match. Null
     * entries are skipped, and a null city never matches, so the result is false.
     */
    public boolean provinceContainCity(ArrayList<OfflineMapCity> provinceCity, OfflineMapCity city) {
        for (OfflineMapCity cityA : provinceCity) {
            if (cityA != null && city != null) {
                if (cityA.getPinyin() != null && cityA.getPinyin().equals(city.getPinyin())) {
                    return true;
                } else if (cityA.getCity() != null && cityA.getCity().equals(city.getCity())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the groups in display order. Example with an ordinary located city: [located,
     * national overview, placeholder] leaves the insert index at 3. Municipality goes to 3 and
     * Hong Kong/Macao to 4. Multi-city provinces are then inserted from 5 on, except that the one
     * containing the located city replaces the placeholder at 2. The merged groups are inserted
     * before the loop fills them, so a group with no matching single-city province stays an empty
     * OfflineMapProvince.
     */
    @Override
    public ArrayList<OfflineMapProvince> initCityListListMap() {
        long t = System.currentTimeMillis();
        provinceList.clear();
        ArrayList<OfflineMapProvince> allProvinceList = amapManager.getOfflineMapProvinceList();// 直辖市合并
        ArrayList<OfflineMapCity> cityListAMunicipality = new ArrayList<>();
        ArrayList<OfflineMapCity> cityListHkMacao = new ArrayList<>();
        ArrayList<OfflineMapCity> cityListNationalOverview = new ArrayList<>();
        OfflineMapProvince provinceAMunicipality = new OfflineMapProvince();
        OfflineMapProvince provinceHKMacao = new OfflineMapProvince();
        OfflineMapProvince provinceNationalOverview = new OfflineMapProvince();
        // Null when there is no located city; then the national overview group is never added to
        // the list.
        OfflineMapProvince provinceLocation = getProvince(mCurrLocatedCity);
        OfflineMapProvince provinceOtherCity = new OfflineMapProvince();
        //china第一条是当前定位城市
        int id = 0;
        int locateCityIndex = 0;
        if (provinceLocation != null) {
            ArrayList<OfflineMapCity> cityList = new ArrayList<>();
            cityList.add(mCurrLocatedCity);
            provinceLocation.setCityList(cityList);
            // getProvince named this entry after the city; here it is renamed to the
            // current-location label, and its city list is replaced by a new one holding only the
            // located city.
            provinceLocation.setProvinceName(mStringBean.system_offline_curr_locatedCity);
            provinceList.add(id, provinceLocation);
            locateCityIndex++;
            provinceList.add(locateCityIndex, provinceNationalOverview);
            locateCityIndex++;
            // The located city is non-null here, since provinceLocation exists only for a non-null
            // city. The two adcodes in the outer test choose the Hong Kong/Macao group, the four
            // in the inner test the municipality group, and any other adcode gets the placeholder
            // slot.
            if (!"820000".equals(mCurrLocatedCity.getAdcode()) && !"810000".equals(mCurrLocatedCity.getAdcode())) {
                if ("110000".equals(mCurrLocatedCity.getAdcode()) ||
                        "310000".equals(mCurrLocatedCity.getAdcode()) ||
                        "120000".equals(mCurrLocatedCity.getAdcode()) ||
                        "500000".equals(mCurrLocatedCity.getAdcode())) {
                    //直辖市
                    provinceList.add(locateCityIndex, provinceAMunicipality);
                    locateCityIndex++;
                    id = 2;
                } else {
                    // This empty placeholder marks where the located city's own province will go
                    // once the loop finds it.
                    provinceList.add(locateCityIndex, provinceOtherCity);
                    locateCityIndex++;
                    id = 0;
                }
            } else {
                //香港、澳门特别行政区
                provinceList.add(locateCityIndex, provinceHKMacao);
                locateCityIndex++;
                id = 3;
            }
        }
        // Example with a municipality adcode: the list is [located, national, municipality] and id
        // is 2, so only Hong Kong/Macao is added here, at index 3.
        if (id != 2) {
            provinceList.add(locateCityIndex, provinceAMunicipality);
            locateCityIndex++;
        }
        if (id != 3) {
            provinceList.add(locateCityIndex, provinceHKMacao);
            locateCityIndex++;
        }
        // Without a located city, no province matches it, so every multi-city province is added
        // in source order after the municipality and Hong Kong/Macao groups.
        for (int index = 0; index < allProvinceList.size(); index++) {
            OfflineMapProvince province = allProvinceList.get(index);
            // Provinces with a null city list are skipped entirely.
            if (province.getCityList() != null) {
                // Single-city provinces are merged by name against localized strings: Hong
                // Kong/Macao is tested first, then national overview, and anything else joins the
                // municipality group.
                if (province.getCityList().size() == 1) {//只有一座城市
                    String name = province.getProvinceName();
                    if (name.contains(mStringBean.system_offline_hongkang)
                            || name.contains(mStringBean.system_offline_macao)) {
                        cityListHkMacao.addAll(province.getCityList());
                        provinceHKMacao.setProvinceName(mStringBean.system_offline_hk_macao);
                        provinceHKMacao.setCityList(cityListHkMacao);

                    } else if (name.contains(mStringBean.system_offline_national_overview)) { //全国概况
                        cityListNationalOverview.addAll(province.getCityList());
                        provinceNationalOverview.setProvinceName(mStringBean.system_offline_national_overview);
                        provinceNationalOverview.setCityList(cityListNationalOverview);

                    } else { //合并直辖市
                        cityListAMunicipality.addAll(province.getCityList());
                        provinceAMunicipality.setProvinceName(mStringBean.system_offline_municipality);
                        provinceAMunicipality.setCityList(cityListAMunicipality);
                    }
                } else {
                    // After the placeholder has been replaced, indexOf returns -1, so any later
                    // matching province is inserted in order like the rest.
                    int otherCityIndex = provinceList.indexOf(provinceOtherCity);
                    if (otherCityIndex >= 0 && provinceContainCity(province.getCityList(), mCurrLocatedCity)) { //判断城市是否属于当前城市组
                        provinceList.set(otherCityIndex, province);
                    } else {
                        provinceList.add(locateCityIndex, province);
                        locateCityIndex++;
                    }
                }
            }
        }
        L.v(TAG, "initCityListListMap cost:" + (System.currentTimeMillis() - t));
        return provinceList;
    }

    /**
     * Reads the saved city name, or the default city resource, and adds the split tag suffix when
     * it is missing, so the lookup uses the same form as the manager's names. Returns null when
     * the fragment is not added.
     */
    private OfflineMapCity getCurrLocatedCity() {
        OfflineMapCity locatedCity = null;
        if (isAdded()) {
            String name = SpUtil.getString(getActivity(), "cityName", mActivity.getString(R.string.offlinemap_default_city));
            if (!name.endsWith(getString(R.string.offlinemap_split_tag))) {
                name += getString(R.string.offlinemap_split_tag);
            }
            locatedCity = amapManager.getItemByCityName(name);
        }
        return locatedCity;
    }

    /**
     * True when the first values differ by 0.1 or more, or when the first values are close and the
     * second values differ by 0.1 or more. For example, "116.40","39.90" against "116.40","40.10"
     * gives true through the second value, and against "116.45","39.95" gives false. Non-numeric
     * text throws NumberFormatException, and arrays with fewer than two entries throw an index
     * error.
     */
    private boolean getIsMoNiShuJu(String[] location, String[] otherBeijing) {
        if (Math.abs(Double.parseDouble(location[0]) - Double.parseDouble(otherBeijing[0])) < 0.1) {
            if (Math.abs(Double.parseDouble(location[1]) - Double.parseDouble(otherBeijing[1])) >= 0.1) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Wraps one city as a province, copying its name, size, completion, state and URL, so the city
     * list can show it as a group of its own; null in gives null out.
     */
    private OfflineMapProvince getProvince(OfflineMapCity city) {
        if (city == null)
            return null;
        OfflineMapProvince locatedProvince = new OfflineMapProvince();
        locatedProvince.setProvinceName(city.getCity());
        locatedProvince.setSize(city.getSize());
        locatedProvince.setCompleteCode(city.getcompleteCode());
        locatedProvince.setState(city.getState());
        locatedProvince.setUrl(city.getUrl());
        ArrayList<OfflineMapCity> cityList = new ArrayList<>();
        cityList.add(city);
        locatedProvince.setCityList(cityList);
        return locatedProvince;
    }

    /**
     * On the first call this builds the adapter and expands group 0, which is the located city
     * entry when there is one. Later calls only make the existing adapter reload its cities.
     */
    @Override
    public void initCityListListAdapter() {
        if (mCityListAdapter == null) {
            mCityListAdapter = new OfflineMapCityListFragmentAdapter(amapManager, this.getPresent(), mActivity);
            mCityListAdapter.setLocatedCity(mCurrLocatedCity);
            mCityListExpandableListView.setAdapter(mCityListAdapter);
            mCityListExpandableListView.setOnGroupCollapseListener(mCityListAdapter);
            mCityListExpandableListView.setOnGroupExpandListener(mCityListAdapter);
            mCityListExpandableListView.setGroupIndicator(null);
            mCityListExpandableListView.expandGroup(0);
        } else {
            mCityListAdapter.initCityList();
        }
    }

    /**
     * Builds the download manager adapter once; later calls make it reload its city list.
     */
    @Override
    public void initDownloadedListAdapter() {
        if (mDownloadedAdapter == null) {
            mDownloadedAdapter = new OfflineMapDownManagerFragmentAdapter(amapManager, mActivity);
            mDownLoadManageListView.setAdapter(mDownloadedAdapter);
        } else {
            mDownloadedAdapter.initCityList();
        }
    }

    /**
     * The page listener is attached after setCurrentItem(0), so the first selection does not run
     * onPageSelected.
     */
    @Override
    public void setAdapter() {
        mPagerAdapter = new OfflineMapPagerAdapter(mContentViewpage, mCityListExpandableListView, offlinemapDownmanageView);
        mContentViewpage.setAdapter(mPagerAdapter);
        mContentViewpage.setCurrentItem(0);
        mPresent.showCityListListView();
        mContentViewpage.setOnPageChangeListener(this);
    }

    /**
     * On page 0 the city list reloads only outside search mode; search rows are refreshed through
     * onDownload and onRemove. On page 1 the search bar is hidden, page 0 is reset to its city
     * list, and the empty text replaces the list when no downloads exist.
     */
    @Override
    public void notifyListviewAdapter() {
        if (mContentViewpage.getCurrentItem() == 0) {
            mPresent.showRlSearch();
            if (!mPresent.isShowSearchView()) {
                mCityListAdapter.initCityList();
            }
        } else if (mContentViewpage.getCurrentItem() == 1) {
            mDownloadedAdapter.initCityList();
            mPresent.hideRlSearch();
            mPresent.showCityListListView();
            if (mDownloadedAdapter.getCount() == 0) {
                mDownLoadManageListView.setVisibility(View.GONE);
                mTvNoDownload.setVisibility(View.VISIBLE);
            } else {
                mTvNoDownload.setVisibility(View.GONE);
                mDownLoadManageListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes each downloaded city by name through the AMap manager.
     */
    @Override
    public void deleteAllOfflineMap() {
        ArrayList<OfflineMapCity> downloadCity = amapManager.getDownloadOfflineMapCityList();
        for (OfflineMapCity city : downloadCity) {
            amapManager.remove(city.getCity());
        }
    }

    /**
     * Only hides the keyboard and returns false.
     */
    @Override
    public boolean onBackPressed() {
        KeyboardStatus.hideKeyboard(mActivity);
        return false;
    }

    /**
     * Keeps the radio buttons in step with swipes. The radio change then sets the pager to the
     * page it is already on.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 0) {//城市列表
            mPresent.setRbCityListChecked();
        } else {
            mPresent.setRbDownManagerChecked();
        }
        mPresent.notifyExpandableListviewAdapter();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Maps each radio button to its pager page, then refreshes the lists for that page.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_city_list) {
            mPresent.setVPCurrentItemToCityList();
        } else if (checkedId == R.id.rb_down_manager) {
            mPresent.setVPCurrentItemToDownManage();
        }
        mPresent.notifyExpandableListviewAdapter();
    }

    /**
     * Every status update refreshes the visible lists; in search mode only the search row named
     * downName is refreshed in place.
     */
    @Override
    public void onDownload(int status, int completeCode, String downName) {
        L.e(TAG, "onDownload downName: " + downName + ",status: " + status + ",completeCode:" + completeCode);
        mPresent.notifyExpandableListviewAdapter();
        if (mPresent.isShowSearchView()) {
            mOfflineMapSearchListViewAdapter.notifySpecifiedItem(mLvSearch, downName);
        }
    }

    @Override
    public void onCheckUpdate(boolean b, String s) {

    }

    /**
     * In search mode the results are rebuilt from the current search text, so a removed city shows
     * its new state.
     */
    @Override
    public void onRemove(boolean b, String s, String s1) {
        mPresent.notifyExpandableListviewAdapter();
        if (mPresent.isShowSearchView()) {
            mPresent.initSearchListViewAdapter(mEtSearch.getText().toString());
        }
    }

    /**
     * Clearing the text fires the text watcher, which reruns the search with an empty string.
     */
    @Override
    public void setRbDownManageChecked() {
        KeyboardStatus.hideKeyboard(mActivity);
        if (mEtSearch != null) {
            mEtSearch.setText(R.string.nullstring);
        }
        mRbDownManager.setChecked(true);
        cityListIndex.setVisibility(View.INVISIBLE);
        downloadMangerIndex.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog currently shown, if any; it is set back to null on cancel and when the handler
     * reports a failed or empty copy.
     */
    private SetPathDialog dialog;
    /**
     * The user's current choice in the dialog, true for external storage; it is reset to internal
     * each time the dialog opens.
     */
    private boolean mCopyToExt;

    /**
     * Does nothing while a dialog is already showing, and also does nothing when the factory
     * returns no dialog.
     */
    private void showSetPath() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        mCopyToExt = false;
        dialog = VirtualDialogFactory.create(SetPathDialog.class);
        L.p(TAG, "path ext: " + mExtPath + " interpath: " + mInterPath);
        if (dialog != null) {
            dialog.setPath(mInterPath, mExtPath);
            dialog.setActionListener(new SetPathDialog.OnActionListener() {
                @Override
                public void onInnerClick() {
                    mCopyToExt = false;
                }

                // Reports failure when the SDK folder is not writable and createNewFile succeeds,
                // or when createNewFile throws; it returns true after the failure toast and false
                // after choosing external.
                @Override
                public boolean onExternalClick() {
                    File out = new File(MapsInitializer.sdcardDir);
                    try {
                        if (!out.canWrite() && out.createNewFile()) {
                            CToast.show(R.string.copy_failed);
                            return true;
                        }
                    } catch (Exception e) {
                        CToast.show(R.string.copy_failed);
                        return true;
                    }
                    mCopyToExt = true;
                    return false;
                }

                @Override
                public void onCancelClick() {
                    dialog.dismiss();
                    dialog = null;
                }

                // Preferences are written before the copy starts. The pair is (source, target):
                // (internal, external) when external is chosen, and the reverse otherwise; arg1
                // carries 1 for external.
                @Override
                public void onEnterClick() {
                    Pair<String, String> path;
                    if (mCopyToExt) {
                        SpUtil.put(mContext, SP_EXT_PATH, true);
                        SpUtil.put(mContext, MAP_PATH, mExtPath);
                        path = new Pair<>(mInterPath, mExtPath);
                    } else {
                        SpUtil.put(mContext, SP_EXT_PATH, false);
                        SpUtil.put(mContext, MAP_PATH, mInterPath);
                        path = new Pair<>(mExtPath, mInterPath);
                    }
                    Message msg = mHandler.obtainMessage();
                    msg.what = UPDATE_LIST;
                    msg.arg1 = mCopyToExt ? 1 : 0;
                    msg.obj = path;
                    mHandler.sendMessage(msg);

                }

            });
            dialog.show();
        }
    }

    /**
     * Message codes: UPDATE_LIST starts the copy, 1 reports a failed copy, and 2 reports a missing
     * or unreadable source.
     */
    private static final int UPDATE_LIST = 0;
    private Handler mHandler = new OfflineMapFragmentHandler(this);

    /**
     * Holds the fragment weakly and drops any message that arrives after it has been collected.
     */
    static class OfflineMapFragmentHandler extends WeakReferenceHandler<OfflineMapFragment> {
        public OfflineMapFragmentHandler(OfflineMapFragment reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OfflineMapFragment fragment = mWeakReferenceInstance.get();
            if (fragment == null)
                return;
            Pair<String, String> paths = (Pair<String, String>) msg.obj;
            int copyResult = msg.arg1;
            switch (msg.what) {
                case UPDATE_LIST:
                    // The copy runs on the shared pool thread, and its outcome comes back as a new
                    // message on the same handler.
                    CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                        // When the manager returns no downloaded list, nothing is copied and no
                        // message is sent.
                        if (fragment.amapManager.getDownloadOfflineMapCityList() != null) {
                            File outDir = new File(paths.first);
                            String[] files = outDir.list();
                            // File.list returns null when the source is not a readable directory;
                            // that is reported as code 2.
                            if (files == null) {//复制为空
                                Message m = Message.obtain();
                                m.what = 2;
                                m.arg1 = copyResult;
                                m.obj = paths;
                                fragment.mHandler.sendMessage(m);
                                return;
                            }
                            // On success the source folder is deleted, a one-shot launch intent is
                            // set for about 500 ms later on the elapsed-realtime clock, and the
                            // process exits at once. Without the alarm service the app only exits.
                            if (MyOffLineMapManager.copyFolder(paths.first, paths.second)) {
                                FileUtils.deleteFile(paths.first);
                                Intent launchIntent = fragment.mActivity.getBaseContext()
                                        .getPackageManager().getLaunchIntentForPackage(
                                                fragment.mActivity.getBaseContext().getPackageName());
                                PendingIntent mRestartIntent = PendingIntentUtil.getActivity(
                                        fragment.mActivity.getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
                                //退出程序
                                AlarmManager mgr = (AlarmManager) fragment.mActivity.getSystemService(Context.ALARM_SERVICE);
                                if (mgr != null)
                                    mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, mRestartIntent); //重启应用
                                System.exit(0);
                            } else {
                                Message m = Message.obtain();
                                m.what = 1;
                                m.arg1 = copyResult;
                                m.obj = paths;
                                fragment.mHandler.sendMessage(m);
                            }
                        }
                    });
                    break;
                // Undoes the saved choice: if external was chosen (arg1 1), the flag becomes false
                // and the path goes back to the source folder, and the reverse for internal.
                case 1:
                    if (fragment.dialog != null) {
                        fragment.dialog.dismiss();
                    }
                    fragment.dialog = null;
                    SpUtil.put(fragment.mContext, SP_EXT_PATH, copyResult != 1);
                    SpUtil.put(fragment.mContext, MAP_PATH, paths.first);
                    CToast.show(R.string.copy_failed);
                    break;
                // Same undo as code 1, with a different toast for an empty source.
                case 2:
                    if (fragment.dialog != null) {
                        fragment.dialog.dismiss();
                    }
                    fragment.dialog = null;
                    SpUtil.put(fragment.mContext, SP_EXT_PATH, copyResult != 1);
                    SpUtil.put(fragment.mContext, MAP_PATH, paths.first);
                    CToast.show(R.string.copy_null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reruns the search on every change, lowercased, including when the text becomes empty.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            mPresent.initSearchListViewAdapter(str.toLowerCase());
        }
    };

    /**
     * Back first leaves search or no-result mode by clearing the text and showing the city list,
     * and only leaves the screen when the city list is already visible. Changing the path is
     * refused while any city is still downloading.
     */
    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.et_search) {
                mPresent.showSearchListView();
            } else if (v.getId() == R.id.ib_back) {
                if (mCityListExpandableListView.getVisibility() != View.VISIBLE) {
                    mEtSearch.setText(R.string.nullstring);
                    mPresent.showCityListListView();
                } else {
                    if (mFragmentActivity != null) {
                        mFragmentActivity.onBackPressed();
                    }
                }
            } else if (v.getId() == R.id.tv_set_path) {
                if (amapManager.getDownloadingCityList() != null && amapManager.getDownloadingCityList().size() > 0) {
                    CToast.show(R.string.downloading_forbidden_changepath);
                    return;
                }
                showSetPath();
            }
        }
    };

    /**
     * Creates the search adapter once and afterwards swaps in the new results. Each call resets
     * the located city and clears the removed flag before showing the rows.
     */
    @Override
    public void initSearchListViewAdapter(ArrayList<OfflineMapCity> provinceNameList) {
        if (mOfflineMapSearchListViewAdapter == null) {
            mOfflineMapSearchListViewAdapter = new OfflineMapSearchListViewAdapter(provinceNameList, amapManager, mActivity);
            mOfflineMapSearchListViewAdapter.setLocatedCity(mCurrLocatedCity);
            mOfflineMapSearchListViewAdapter.setRemoved(false);
            mLvSearch.setAdapter(mOfflineMapSearchListViewAdapter);
            L.ps("OfflineMapSearchListViewAdapter", "init");
        } else {
            mOfflineMapSearchListViewAdapter.setLocatedCity(mCurrLocatedCity);
            mOfflineMapSearchListViewAdapter.setRemoved(false);
            mOfflineMapSearchListViewAdapter.setmCityList(provinceNameList);
            mOfflineMapSearchListViewAdapter.notifyDataSetChanged();
            L.ps("OfflineMapSearchListViewAdapter", "notifyDataSetChanged");
        }
    }

    private void locateOnce() {
    }

    /**
     * Reads the clicked item as a string and runs the search with it.
     */
    private OnItemSingleClickListener itemSingleClickListener = new OnItemSingleClickListener() {

        @Override
        public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
            String searchStr = (String) parent.getItemAtPosition(position);
            mPresent.initSearchListViewAdapter(searchStr);
        }
    };

    /**
     * Recolors the search box, no-result text and download list background, then has each existing
     * adapter rebind its rows with the new theme.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        mEtSearch.setTextColor(theme.color(R.color.C_InputBox_Txt));
        mEtSearch.setHintTextColor(theme.color(R.color.C_InputBox_Tips));
        mTvNoResult.setTextColor(theme.color(R.color.C_Text_Focus));
        rlDownListBg.setBackgroundColor(theme.color(R.color.C_Main_BG));
        if (mCityListAdapter != null) {
            mCityListAdapter.notifyDataSetChanged();
        }
        if (mDownloadedAdapter != null) {
            mDownloadedAdapter.notifyDataSetChanged();
        }
        if (mOfflineMapSearchListViewAdapter != null) {
            mOfflineMapSearchListViewAdapter.notifyDataSetChanged();
        }
    }
}
