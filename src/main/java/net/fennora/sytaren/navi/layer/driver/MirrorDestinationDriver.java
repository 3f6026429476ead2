/*
 * Drives the mirrored destination-picker layer: a page with three tabs (history, nearby,
 * favorites) under a search box, with a different layout for each orientation. onCreate binds the
 * views, wires the listeners and picks the starting tab from the arguments. onResume reloads
 * history and favorites, and onThemeChanged restyles every view. Taps, and voice phrases routed
 * through mvwSuccess, end in one of three ways: MirrorSearchDetailDriver opens with results,
 * navigation starts through MirrorDestinationModel or MirrorRouteDriver, or, when searchType is 9,
 * the chosen SearchAddress goes back to the caller under KEY_WAY_POINT and this layer finishes.
 * Results from child layers return through onLayerResult and are forwarded upward.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.PoiItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.PoiItemSearchResult;
import net.fennora.sytaren.navi.driver.bean.PoiResultData;
import net.fennora.sytaren.navi.driver.bean.SearchResultDriverData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorMapDriverManager;
import net.fennora.sytaren.navi.layer.model.MirrorBaseModel;
import net.fennora.sytaren.navi.layer.model.MirrorDestinationModel;
import net.fennora.sytaren.navi.layer.view.MirrorFaviView;
import net.fennora.sytaren.navi.layer.view.MirrorNearbyView;
import net.fennora.sytaren.navi.layer.view.MirrorSearchHistoryView;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.DisposedObserver;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

/**
 * 设置终点界面
 */
public class MirrorDestinationDriver extends MirrorBaseDriver {

    /**
     * Argument key read in onCreate to choose the starting tab. Its value is expected to be one of
     * the TYPE_ constants below.
     */
    public static final String KEY_PAGE = "page";

    /**
     * Values for KEY_PAGE. TYPE_NULL, like any value other than the three tab types, falls through
     * to the history tab in onCreate.
     */
    public static final int TYPE_NULL = -1;
    public static final int TYPE_HISTORY = 0;
    public static final int TYPE_ROUND = 1;
    public static final int TYPE_COLLECT = 2;

    /**
     * Voice-command patterns that mvwSuccess tests with matches(), so the whole recognised text
     * must fit. The optional groups let a bare word and its prefixed or suffixed forms reach the
     * same branch.
     */
    private static final Pattern favoritePattern = Pattern.compile("((我的)|(打开))?收藏");
    private static final Pattern closeListPattern = Pattern.compile("((收起)|(关闭))?列表");
    private static final Pattern backPattern = Pattern.compile("返回");
    private static final Pattern nearbyPattern = Pattern.compile("(打开)?周边(搜索)?");
    private static final Pattern historyPattern = Pattern.compile("(打开)?(搜索)?历史(搜索)?");
    private static final Pattern historyRecordPattern = Pattern.compile("历史记录");
    /**
     * Food phrases map to nearby category index 4, between categoryPattern3 and categoryPattern5,
     * so the indices sent to speechClick run from 0 to 9.
     */
    private static final Pattern foodPattern = Pattern.compile("(搜索)?((餐饮)|(美食)|(餐馆)|(饭店)|(美食餐厅)|(周边美食))");
    private static final Pattern categoryPattern0 = Pattern.compile("(搜索|周边)?公厕");
    private static final Pattern categoryPattern1 = Pattern.compile("(搜索|周边)?停车场");
    private static final Pattern categoryPattern2 = Pattern.compile("((搜索)?加油站)|(车子没油了)|(我要加油)");
    private static final Pattern categoryPattern3 = Pattern.compile("(搜索|周边)?充电站");
    /**
     * Accepts the ATM token only in all upper or all lower case, so a mixed form such as Atm does
     * not match.
     */
    private static final Pattern categoryPattern5 = Pattern.compile("(搜索)?((atm)|(ATM))");
    private static final Pattern categoryPattern6 = Pattern.compile("(搜索)?(超市)");
    private static final Pattern categoryPattern7 = Pattern.compile("(搜索)?(维修)");
    private static final Pattern categoryPattern8 = Pattern.compile("(搜索)?(医院)");
    private static final Pattern categoryPattern9 = Pattern.compile("(搜索)?(酒店)");

    /**
     * Shows one content page at a time. Children 0, 1 and 2 must be history, nearby and favorites
     * in that order, because the radio listener in bindListeners selects them by index.
     */
    private ViewAnimator contentAnimator;
    private MirrorNearbyView nearbyView;
    private MirrorSearchHistoryView historyView;
    private MirrorFaviView faviView;

    private RelativeLayout backgroundLayout;
    private RadioGroup radioGroup;
    private RadioButton historyRadio;
    private RadioButton nearbyRadio;
    private RadioButton favoriteRadio;
    private ImageView backButton;
    private View inputBackground;
    private EditText inputEdit;
    private ImageView searchIcon;

    /**
     * Created in onCreate. startNavigation hands every case except searchType 9 to it.
     */
    private MirrorDestinationModel model;
    /**
     * Read from the search_type argument, and -1 when that argument is absent. The value 9 makes
     * every selection path return a KEY_WAY_POINT result instead of navigating, and the value is
     * forwarded to child search layers.
     */
    private int searchType;
    /**
     * Cached in onCreate. Some listeners use this field, while others call getContext() directly.
     */
    private Context context;

    @Override
    public String[] getBizTypes() {
        return new String[]{"navigation_search", "navigation_nearby", "navigation_favor"};
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public int getLayoutId() {
        // Landscape and portrait use different layouts, so every view id looked up in onCreate
        // must exist in both.
        return OrientationManager.get().isLand(getContext()) ? R.layout.driver_mirror_destination_land2 :
                R.layout.driver_mirror_destination_port2;
    }

    /**
     * Maps recognised voice text onto the same UI actions as touch. Tab and back commands post
     * performClick to the view, so the click runs later on the UI thread through the normal
     * listeners. Category commands call nearbyView.speechClick with an index from 0 to 9. Branches
     * are tested from top to bottom, and the first full match wins and returns true. Text that
     * matches none goes to the base class. Example: 搜索加油站 fails every earlier branch, then matches
     * categoryPattern2 and gives speechClick(2).
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor iProcessInterceptor) {
        L.d(TAG(), "text = " + text);
        if (favoritePattern.matcher(text).matches()) {
            favoriteRadio.post(() -> favoriteRadio.performClick());
            return true;
        } else if (closeListPattern.matcher(text).matches()||backPattern.matcher(text).matches()) {
            backButton.post(() -> backButton.performClick());
            return true;
        }else if (nearbyPattern.matcher(text).matches()) {
            nearbyRadio.post(() -> nearbyRadio.performClick());
            return true;
        }else if (historyPattern.matcher(text).matches() || historyRecordPattern.matcher(text).matches()) {
            historyRadio.post(() -> historyRadio.performClick());
            return true;
        } else if (categoryPattern0.matcher(text).matches()) {
            nearbyView.speechClick(0);
            return true;
        } else if (categoryPattern1.matcher(text).matches()) {
            nearbyView.speechClick(1);
            return true;
        } else if (categoryPattern2.matcher(text).matches()) {
            nearbyView.speechClick(2);
            return true;
        } else if (categoryPattern3.matcher(text).matches()) {
            nearbyView.speechClick(3);
            return true;
        } else if (foodPattern.matcher(text).matches()) {
            nearbyView.speechClick(4);
            return true;
        }else if (categoryPattern5.matcher(text).matches()) {
            nearbyView.speechClick(5);
            return true;
        }else if (categoryPattern6.matcher(text).matches()) {
            nearbyView.speechClick(6);
            return true;
        }else if (categoryPattern7.matcher(text).matches()) {
            nearbyView.speechClick(7);
            return true;
        }else if (categoryPattern8.matcher(text).matches()) {
            nearbyView.speechClick(8);
            return true;
        }else if (categoryPattern9.matcher(text).matches()) {
            nearbyView.speechClick(9);
            return true;
        }
        return super.mvwSuccess(text, iProcessInterceptor);
    }

    /**
     * Phrases handed to the recogniser for this page. Arrays.asList returns a fixed-size list, so
     * callers cannot add or remove entries. Each word here is accepted by one of the patterns in
     * mvwSuccess, and some patterns also accept forms that are not listed.
     */
    @Override
    public List<String> getMvwWords() {
        return Arrays.asList(new String[] {
                "搜索历史",
                "历史记录",
                "打开周边",
                "周边搜索",
                "我的收藏",
                "打开收藏",
                "收起列表",
                "关闭列表",
                "公厕",
                "搜索公厕",
                "停车场",
                "搜索停车场",
                "周边停车场",
                "加油站",
                "搜索加油站",
                "车子没油了",
                "我要加油",
                "充电站",
                "餐饮",
                "ATM",
                "超市",
                "维修",
                "医院",
                "酒店"
        });
    }

    /**
     * Binds the views and wires the listeners before selecting the starting tab. This order
     * matters: a change made by radioGroup.check must reach the checked-change listener so the
     * animator shows the matching page. The other callbacks here all use the fields set in this
     * method.
     */
    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        context = getContext();
        model = new MirrorDestinationModel(this);

        radioGroup = rootView.findViewById(R.id.group_radio);
        historyRadio = radioGroup.findViewById(R.id.rb_history);
        nearbyRadio = radioGroup.findViewById(R.id.rb_nearby);
        favoriteRadio = radioGroup.findViewById(R.id.rb_favorite);
        searchIcon = rootView.findViewById(R.id.iv_search);
        contentAnimator = rootView.findViewById(R.id.view_animator_follow);
        nearbyView = rootView.findViewById(R.id.nearby);
        historyView = rootView.findViewById(R.id.history_list);
        faviView = rootView.findViewById(R.id.favorite);
        backgroundLayout = rootView.findViewById(R.id.rl_des_bg);
        backButton = rootView.findViewById(R.id.iv_back);
        inputEdit = rootView.findViewById(R.id.et_input);
        inputBackground = rootView.findViewById(R.id.bg_input);
        inputEdit.setHint(R.string.search_end_point);

        // The delete container sits outside the history view in the layout, so it is passed to the
        // history view here.
        historyView.initDeleteContent(rootView.findViewById(R.id.rl_delete_container));
        bindListeners();
        // Arguments are required, because a null bundle would throw on the next line. A missing
        // KEY_PAGE reads as 0, which is TYPE_HISTORY, and any unknown value also lands on the
        // history tab.
        Bundle bundle = getArguments();
        int page = bundle.getInt(KEY_PAGE);
        if (page == TYPE_HISTORY) {
            radioGroup.check(R.id.rb_history);
        } else if (page == TYPE_ROUND) {
            radioGroup.check(R.id.rb_nearby);
        } else if (page == TYPE_COLLECT) {
            radioGroup.check(R.id.rb_favorite);
        } else {
            radioGroup.check(R.id.rb_history);
        }

        searchType =  bundle.getInt("search_type", -1);
        OutlineProvider.clipRoundRect(inputBackground, R.dimen.r_3);

        // Only portrait sizes the tab dividers. If the container has not been measured yet, the
        // size is computed on the first global layout. The listener removes itself first, so it
        // runs once and not on every later layout.
        if (OrientationManager.get().isPort(getContext())) {
            Rect rect = getContainerSize();
            if (rect.isEmpty()) {
                radioGroup.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                radioGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                setDividerSize(getContainerSize());
                            }
                        });
            } else {
                setDividerSize(rect);
            }
        }
    }

    /**
     * Handles results from child layers that were started with startForResult. On -1, the value of
     * Activity.RESULT_OK, the data is tagged with call_back_type and passed to this layer's own
     * caller before finishing, so a pick made deeper in search reaches whoever opened this page.
     * In that case data must be non-null. Other codes go to the base class and are reported as
     * unhandled.
     */
    @Override
    public boolean onLayerResult(int requestCode, int resultCode, Bundle data) {
        if (resultCode == -1) {
            data.putString("call_back_type", "MirrorDestinationDriver");
            setResult(resultCode, data);
            finish();
            return true;
        }
        super.onLayerResult(requestCode, resultCode, data);
        return false;
    }

    /**
     * Clears any selection in the history list while the page is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        historyView.resetSelectState();
    }

    /**
     * Reloads both lists on every resume, so deletions or favorite changes made in other layers
     * appear here.
     */
    @Override
    public void onResume() {
        super.onResume();
        historyView.reloadHistory();
        faviView.loadFavi();
    }

    /**
     * Passes the theme to the three child views and restyles this layer's own views. Landscape
     * uses a card background and places the tab icons left of the text. Portrait places the icons
     * above the text and chooses its background from the host context, as the branch below shows.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        historyView.onMapModeChanged(theme);
        nearbyView.onMapModeChanged(theme);
        faviView.onMapModeChanged(theme);
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        inputBackground.setBackground(theme.drawable(getContext(), R.drawable.theme_search_input_bg));
        searchIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_searchbar_ic_search));
        inputEdit.setHintTextColor(theme.color(R.color.c_t8));
        inputEdit.setTextColor(theme.color(R.color.c_t1));
        boolean isLand = OrientationManager.get().isLand(getContext());
        if (isLand) {
            backgroundLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
        } else {
            // The context type decides between the two portrait backgrounds: an Activity host gets
            // the phone background, and any other context gets the default one.
            if (getContext() instanceof Activity) {
                backgroundLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default_phone));
            } else {
                backgroundLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default));
            }
        }
        historyRadio.setTextColor(theme.colorStateList(R.color.theme_color_phone_text));
        nearbyRadio.setTextColor(theme.colorStateList(R.color.theme_color_phone_text));
        favoriteRadio.setTextColor(theme.colorStateList(R.color.theme_color_phone_text));

        Drawable historyDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_map_tab_ic_history);
        Drawable nearbyDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_map_tab_ic_nearby);
        Drawable favoriteDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_map_tab_ic_favorite);

        if (isLand) {
            historyRadio.setCompoundDrawablesWithIntrinsicBounds(historyDrawable, null, null, null);
            nearbyRadio.setCompoundDrawablesWithIntrinsicBounds(nearbyDrawable, null, null, null);
            favoriteRadio.setCompoundDrawablesWithIntrinsicBounds(favoriteDrawable, null, null, null);
        } else {
            historyRadio.setCompoundDrawablesWithIntrinsicBounds(null, historyDrawable, null, null);
            nearbyRadio.setCompoundDrawablesWithIntrinsicBounds(null, nearbyDrawable, null, null);
            favoriteRadio.setCompoundDrawablesWithIntrinsicBounds(null, favoriteDrawable, null, null);
        }

    }

    /**
     * Wires every listener. onCreate calls it once, before the first tab is selected.
     * inputClickListener is a field initialiser, so it is already set when it is assigned here.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                LayerManager.get().pressMirrorBack();
            }
        });
        inputBackground.setOnClickListener(inputClickListener);
        inputEdit.setOnClickListener(inputClickListener);
        // Child indices must follow the ViewAnimator's order. Leaving the history tab clears the
        // history selection state, and the null check covers a layout without the animator.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (contentAnimator != null) {
                if (checkedId == R.id.rb_history) {
                    contentAnimator.setDisplayedChild(0);
                } else if (checkedId == R.id.rb_nearby) {
                    contentAnimator.setDisplayedChild(1);
                    historyView.resetSelectState();
                } else if (checkedId == R.id.rb_favorite) {
                    contentAnimator.setDisplayedChild(2);
                    historyView.resetSelectState();
                }
            }
        });
        historyView.setActionListener(new MirrorSearchHistoryView.OnActionListener() {
            // Turns a keyword history entry into search results. The loading overlay is shown
            // first, so both onError and onNext dismiss it. A null item or an empty address list
            // gives the no-result toast. Code 1000 with addresses opens the detail list with
            // canLoadMore set to true, and any other code goes to mirrorToastSearchResult with an
            // empty keyword.
            @Override
            public void onKeywordItemClick(SearchAddress record) {
                MirrorLoadingUtils.show(getContext());
                MirrorBaseModel.getPoiByKeyWord(getContext(), record)
                        .map(data -> data)
                        .onErrorReturn(throwable -> null)
                        .subscribe(new DisposedObserver<PoiResultData>() {
                            @Override
                            public void onError(Throwable throwable) {
                                super.onError(throwable);
                                MToast.show(getContext(), R.string.search_result_null);
                                MirrorLoadingUtils.dismiss();
                            }

                            @Override
                            public void onNext(PoiResultData poiResultData) {
                                MirrorLoadingUtils.dismiss();
                                // The overlay is dismissed before the null check, so it closes on
                                // every path.
                                if (poiResultData == null) return;
                                int code = poiResultData.getCode();
                                if (poiResultData.getCode() == 1000) {
                                    List<SearchAddress> addresses = poiResultData.getAddresses();
                                    if (addresses == null || addresses.isEmpty()) {
                                        MToast.show(getContext(), R.string.search_result_null);
                                    } else {
                                        startSearchDetail(MirrorDestinationDriver.this, record.getName(), addresses, true);
                                    }
                                } else {
                                    MirrorBaseModel.mirrorToastSearchResult(getContext(), code, "");
                                }
                            }
                        });
            }

            // A single stored POI needs no search. It opens the detail layer with a one-element
            // list and no further pages.
            @Override
            public void onPoiItemClick(SearchAddress record) {
                startSearchDetail(MirrorDestinationDriver.this, record.getName(),
                        Collections.singletonList(record), false);
            }

            // Asks for confirmation before deleting. If the factory returns no dialog, nothing
            // happens. On confirm the entry is deleted and the list is reloaded.
            @Override
            public void onLongClickDelete(SearchAddress record) {
                MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                if (dialog != null) {
                    dialog.setContent(getString(R.string.history_delete_desc));
                    dialog.setActionListener(new StandardDialog.OnActionListener() {
                        @Override
                        public void onEnterClick() {
                            BaseSearchModel.deleteHistory(getContext(), record);
                            historyView.reloadHistory();
                        }
                    });
                    dialog.show();
                }
            }

            // Navigates straight to a history entry, or only shows a toast when there is no
            // network. Without a poi_id, the stored record is used as it is. Otherwise the POI is
            // first fetched by id; on code 1000 with an item, it is converted with
            // SearchResultUtil.convert before navigating. Both paths add the entry to history.
            @Override
            public void onItemNavigationClick(SearchAddress record) {
                if (!NetUtils.isOpenNetWork(context)) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                    return;
                }
                String poi_id = record.getPoi_id();
                if (poi_id == null || poi_id.length() == 0) {
                    startNavigation(MirrorDestinationDriver.this, record, true);
                    return;
                }
                MirrorLoadingUtils.show(getContext());
                MirrorBaseModel.searchPoiItemById(getContext(), record)
                        .subscribe(searchResultJson -> {
                                    MirrorLoadingUtils.dismiss();
                                    PoiItemSearchResult searchResult = searchResultJson.get();
                                    if (searchResult == null) return;
                                    int code = searchResult.getCode();
                                    if (code == 1000) {
                                        PoiItem poiItem = searchResult.getPoiItem();
                                        if (poiItem == null)
                                            MToast.show(getContext(), R.string.search_result_null);
                                        else
                                            startNavigation(MirrorDestinationDriver.this,
                                                    SearchResultUtil.convert(poiItem), true);
                                    } else {
                                        MirrorBaseModel.mirrorToastSearchResult(getContext(), code, "");
                                    }

                                }
                        );

            }
        });

        // Runs a nearby category search with the bean's name and radius and the literal arguments
        // 1 and 10. A null result from onErrorReturn ends silently, after the overlay has already
        // been dismissed.
        nearbyView.setActionListener((v, bean) -> {
            if (!NetUtils.isOpenNetWork(context)) {
                MToast.show(getContext(), R.string.stander_network_avoid);
                return;
            }
            MirrorLoadingUtils.show(getContext());
            MirrorBaseModel.queryByNearby(context, bean.getName(), bean.getRadiusInMeters(),
                    1, 10)
                    .onErrorReturn(throwable -> null)
                    .subscribe(searchResultJson -> {
                        MirrorLoadingUtils.dismiss();
                        PoiResultData poiResultData = searchResultJson.get();
                        if (poiResultData == null) return;
                        int code = poiResultData.getCode();
                        if (code == 1000) {
                            List<SearchAddress> addresses = poiResultData.getAddresses();
                            // Stays 0 unless searchType is 9. In that case the detail layer is
                            // started with request code 35, and the bundle carries the
                            // KEY_NEARBY_SET_WAY_POINT flag and search_type 9. Otherwise
                            // search_type is sent as 2.
                            int resultType = 0;
                            if (addresses == null || addresses.isEmpty()) {
                                // The radius is shown in whole kilometres by integer division:
                                // 3000 m gives 3, and 1500 m gives 1.
                                MToast.show(getContext(), String.format(context.getString(R.string.no_search_nearby), Integer.toString(bean.getRadiusInMeters() / 1000), bean.getName()));
                            }else {
                                SearchResultDriverData data = new SearchResultDriverData();
                                data.setKeyWord(bean.getName());
                                data.setPoiItems(addresses);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("SEARCH_DATA", data);
                                bundle.putBoolean("KEY_SHOW_NEARBY_SEARCH", true);
                                if (searchType == 9) {
                                    resultType = 35;
                                    bundle.putBoolean("KEY_NEARBY_SET_WAY_POINT", true);
                                    bundle.putInt("search_type", 9);
                                }else {
                                    bundle.putInt("search_type", 2);
                                }

                                // If a search detail layer is already on top, no second one is
                                // added, so repeated taps or voice commands do not stack duplicate
                                // layers.
                                MirrorMapDriverManager driverManager = getDriverManager();
                                if (driverManager!=null){
                                    MirrorBaseDriver top = driverManager.getTop();
                                    L.d(TAG(),"top == "+top);
                                    if (top instanceof MirrorSearchDetailDriver){
                                        L.w(TAG(),"current top is MirrorSearchDetailDriver, skip add new one");
                                    }else{
                                        MirrorSearchDetailDriver searchDetailDriver = new MirrorSearchDetailDriver();
                                        getDriverManager().startForResult(searchDetailDriver, bundle,resultType);
                                    }
                                }
                            }

                        } else {
                            // Unlike the history path, this path passes the category name as the
                            // keyword for the toast.
                            MirrorBaseModel.mirrorToastSearchResult(getContext(), code, bean.getName());
                        }
                    }, throwable -> MirrorLoadingUtils.dismiss());
        });

        // Handles the favorite list actions: toggling stick, opening an item and removing it. The
        // stick and remove actions reload the list once their database call emits.
        faviView.setActionListener(new MirrorFaviView.OnActionListener() {
            @Override
            public void onTopFavoriteClick(SearchAddress record) {
                if (record != null) {
                    // Toggles the stick flag: 1 becomes 0, and any other value becomes 1. A stuck
                    // record gets the current time as stickTime, and an unstuck record gets 0.
                    record.setIsStick(record.getIsStick() == 1 ? 0 : 1);
                    if (record.getIsStick() == 1) {
                        record.setStickTime(System.currentTimeMillis());
                    } else {
                        record.setStickTime(0L);
                    }
                    BaseSearchModel.updateFavorite(context, record)
                            .subscribe(integer -> faviView.loadFavi());
                }
            }

            @Override
            public void onFavoriteItemClick(SearchAddress record) {
                L.d(TAG(), "onFavoriteItemClick  favorite == " + record);
                if (record != null)
                    navigateToFavorite(record);
            }

            @Override
            public void onDeleteFavoriteClick(SearchAddress record) {
                if (record != null) {
                    // The toast and the reload run only after the removal emits.
                    BaseSearchModel.removeFavorite(context, record)
                            .subscribe(integer -> {
                                MToast.show(getContext(), R.string.has_cancel_saved);
                                faviView.loadFavi();
                            });

                }
            }
        });
    }

    /**
     * Spaces three fixed-width radio buttons with a transparent square divider. The width left
     * after the buttons is divided by four. Example: a 1080 px container with 200 px buttons
     * leaves 480 px, which gives 120 px dividers. An empty rect changes nothing.
     */
    private void setDividerSize(Rect containerSize) {
        if (containerSize.isEmpty()) {
            L.ps(TAG(), "setDividerDrawable() containerSize empty");
            return;
        }
        int divWidth = (int) ((containerSize.width() - (DimenUtil.getDimension(getContext(), R.dimen.layer_phone_radio_button_width) * 3.0F)) / 4.0F);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.TRANSPARENT);
        shape.setSize(divWidth, divWidth);
        radioGroup.setDividerDrawable(shape);
    }

    /**
     * Uses a favorite as the destination. With searchType 9, the favorite goes back to the caller
     * under KEY_WAY_POINT and this layer finishes. Otherwise a current location is required, and
     * targets within 200 m of it are refused: a distance of 200 gives the nearby toast, while 201
     * proceeds. The route ends at the favorite's exit point.
     */
    private void navigateToFavorite(SearchAddress favoriteData) {
        if (searchType == 9) {
            Bundle data = new Bundle();
            data.putParcelable("KEY_WAY_POINT", favoriteData);
            setResult(-1, data);
            finish();
            return;
        }

        NaviLatLng end = favoriteData.getExitNaviPoint();
        LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
        if (info == null) {
            MToast.show(R.string.current_location_has_failure);
            return;
        }

        float distanceToEnd = MapUtil.calculateTowPointDistance(info.naviPoint, end);
        if (distanceToEnd <= 200) {
            MToast.show(R.string.destination_is_nearby);
            return;
        }

        // Built and run at once. It adds a MirrorRouteDriver that carries the start, the end, the
        // favorite itself and the favorite flag, and it does nothing if there is no driver
        // manager.
        final Runnable navigation = () -> {
            Bundle data = new Bundle();
            data.putParcelable("ROUTE_START", info.naviPoint);
            data.putParcelable("ROUTE_END", end);
            data.putParcelable("ROUTE_DESTINATION_INFO", favoriteData);
            data.putBoolean("KEY_IS_FAVORITE_DATA", true);
            MirrorMapDriverManager driverManager = getDriverManager();
            if (driverManager != null)
                driverManager.add(new MirrorRouteDriver(), data);
        };
        navigation.run();
    }

    /**
     * Static but package-visible, so code in this package can start navigation through a given
     * driver; it reads that driver's private searchType and model. In the 9 case it returns the
     * address the same way navigateToFavorite does. Otherwise the model starts navigation and uses
     * addToHistory to decide whether to record the entry.
     */
    static void startNavigation(MirrorDestinationDriver driver,
                                SearchAddress searchAddress, boolean addToHistory) {
        if (driver.searchType == 9) {
            Bundle data = new Bundle();
            data.putParcelable("KEY_WAY_POINT", searchAddress);
            driver.setResult(-1, data);
            driver.finish();
            return;
        }
        driver.model.navigation(driver.getContext(), searchAddress, addToHistory);
    }

    /**
     * Opens MirrorSearchDetailDriver with the given keyword and list, forwarding this layer's
     * searchType unchanged. The request code is 35 for searchType 9 and 0 otherwise, so results
     * come back through onLayerResult. The callers in this file pass canLoadMore as true for
     * keyword searches and false for a single stored POI.
     */
    static void startSearchDetail(MirrorDestinationDriver driver,
                                  String keyWord, List<SearchAddress> poiItems, boolean canLoadMore) {
        SearchResultDriverData data = new SearchResultDriverData();
        data.setKeyWord(keyWord);
        data.setPoiItems(poiItems);
        Bundle bundle = new Bundle();
        bundle.putParcelable("SEARCH_DATA", data);
        bundle.putInt("search_type", driver.searchType);
        bundle.putBoolean("KEY_SHOW_NEARBY_SEARCH", true);
        bundle.putBoolean("canLoadMore", canLoadMore);
        int result = 0;
        if (driver.searchType == 9) {
            result = 35;
        }
        MirrorMapDriverManager driverManager = driver.getDriverManager();
        if (driverManager != null){
            MirrorSearchDetailDriver searchDetailDriver = new MirrorSearchDetailDriver();
            driver.getDriverManager().startForResult(searchDetailDriver, bundle, result);
        }
    }

    /**
     * Shared by the input box and its background, and the id check limits it to those two views.
     * When the screen is off or locked and the car side does not support input, it shows a toast
     * instead of opening the search page. In the 9 case MirrorSearchDriver is started with request
     * code 35, so its pick returns through onLayerResult; otherwise it is added on top.
     */
    OnSingleClickListener inputClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (R.id.bg_input == v.getId() || R.id.et_input == v.getId()) {
                if (ScreenBrightnessUtils.isScreenOffOrLocked() && !PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
                    MToast.show(getContext(), R.string.not_support_operation_unlock_screen);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("search_type", searchType);
                    L.d(TAG(), "startForResult MirrorSearchDriver");
                    if (getDriverManager() != null){
                        if (searchType == 9)
                            getDriverManager().startForResult(new MirrorSearchDriver(), bundle, 35);
                        else
                            getDriverManager().add(new MirrorSearchDriver(), bundle);
                    }
                }
            }
        }
    };

    /**
     * Fixed tag used for logging, and also returned as the stat name by getStatFriendlyName.
     */
    @Override
    public String TAG() {
        return "MirrorDestinationDriver";
    }

}
