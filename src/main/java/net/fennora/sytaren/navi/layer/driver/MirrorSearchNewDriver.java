/*
 * Runs a destination search layer with three tabs (history, nearby, favorites) and a live
 * suggestion list that replaces the tabs while the user types. Typed text goes through the
 * debounced Rx stream built in addEditTextWatcher: onInputChanged swaps the tab panel and the
 * result container, an AMap Inputtips request builds a SearchResult, and showSearchResult turns it
 * into SearchAddressBinder rows and name/district pairs for BacKMirrorTools. Taps, the search key
 * and voice words lead to keyword, nearby or POI-id lookups, which end by starting a
 * MirrorSearchDetailDriver or MirrorRouteDriver, starting navigation, or returning a way point
 * when searchType is 9. onCreate must run first, because it binds every view field that the
 * watcher and listeners use.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.common.view.OnTouchClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.PoiItemSearchResult;
import net.fennora.sytaren.navi.driver.bean.PoiResultData;
import net.fennora.sytaren.navi.driver.bean.SearchResultDriverData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.driver.model.SearchResult;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.adapter.MirrorSearchAdapter;
import net.fennora.sytaren.navi.layer.adapter.MirrorSearchBinder;
import net.fennora.sytaren.navi.layer.adapter.MirrorSearchHolder;
import net.fennora.sytaren.navi.layer.model.EditTextObservable;
import net.fennora.sytaren.navi.layer.model.MirrorBaseModel;
import net.fennora.sytaren.navi.layer.model.MirrorDestinationModel;
import net.fennora.sytaren.navi.layer.view.HideInputViewAnimator;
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
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.DisposedObserver;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.MirrorInputEmptyView;
import net.fennora.sytaren.view.NumberKeyboardView;

/**
 * Search layer driver; the base class drives it through onCreate, onResume, onPause, onDestroy,
 * onThemeChanged, onLayerResult and the voice callback mvwSuccess.
 */
public class MirrorSearchNewDriver extends MirrorBaseDriver {

    /**
     * Argument read in onCreate to pick the first tab: 1 selects nearby, 2 selects favorites, and
     * any other value selects history, including a missing key because Bundle.getInt then returns
     * 0.
     */
    public static final String KEY_PAGE = "page";
    /**
     * Every voice pattern is tested with matches(), so the whole recognized text must fit, not
     * just a part of it; mvwSuccess tries them in a fixed order and the first match wins.
     */
    private static final Pattern favoritePattern = Pattern.compile("((我的)|(打开))?收藏");
    private static final Pattern listPattern = Pattern.compile("((收起)|(关闭))?列表");
    private static final Pattern backPattern = Pattern.compile("返回");
    private static final Pattern nearbyPattern = Pattern.compile("(打开)?周边(搜索)?");
    private static final Pattern historyPattern = Pattern.compile("(打开)?(搜索)?历史(搜索)?");
    private static final Pattern historyRecordPattern = Pattern.compile("历史记录");
    /**
     * Food words map to nearby index 4; "周边美食" is listed as its own alternative, so it fits this
     * pattern and not nearbyPattern.
     */
    private static final Pattern foodPattern = Pattern.compile("(搜索)?((餐饮)|(美食)|(餐馆)|(饭店)|(美食餐厅)|(周边美食))");
    private static final Pattern toiletPattern = Pattern.compile("(搜索|周边)?公厕");
    private static final Pattern parkingPattern = Pattern.compile("(搜索|周边)?停车场");
    /**
     * The two phrases after the first alternative are matched as whole phrases with no optional
     * prefix.
     */
    private static final Pattern gasStationPattern = Pattern.compile("((搜索)?加油站)|(车子没油了)|(我要加油)");
    private static final Pattern chargingPattern = Pattern.compile("(搜索|周边)?充电站");
    /**
     * Only the all-lowercase and all-uppercase spellings match, so "Atm" is not recognized.
     */
    private static final Pattern atmPattern = Pattern.compile("(搜索)?((atm)|(ATM))");
    private static final Pattern supermarketPattern = Pattern.compile("(搜索)?(超市)");
    private static final Pattern repairPattern = Pattern.compile("(搜索)?(维修)");
    private static final Pattern hospitalPattern = Pattern.compile("(搜索)?(医院)");
    private static final Pattern hotelPattern = Pattern.compile("(搜索)?(酒店)");

    // view
    private View searchContainer;
    private MirrorInputEmptyView emptyErrorView;
    private EditText inputEditText;
    private View inputBgView;
    private RadioGroup tabRadioGroup;
    private RadioButton historyTab;
    private RadioButton nearbyTab;
    private RadioButton favoriteTab;
    private ImageView backButton;
    private ImageView searchIcon;
    private RelativeLayout destBgLayout;
    private TextView searchTextView;
    private HideInputViewAnimator inputViewAnimator;
    private MirrorSearchHistoryView historyView;
    private MirrorNearbyView nearbyView;
    private MirrorFaviView favoriteView;

    /**
     * Created in onCreate with this driver; navigateTo uses it to start navigation when no way
     * point is being picked.
     */
    private MirrorDestinationModel destinationModel;
    /**
     * Holds the suggestion rows; showSearchResult adds only SearchAddressBinder items, which the
     * keyboard item-click callback relies on when it casts.
     */
    private final MirrorSearchAdapter searchAdapter = new MirrorSearchAdapter();

    /**
     * Non-null while the text watcher subscription is active; addEditTextWatcher subscribes only
     * when this is null, and the stream's error handler resets it so a later onResume can
     * subscribe again.
     */
    private Disposable searchDisposable;

    /**
     * Last keyword that the search stream processed; it is written on the IO scheduler and
     * compared case-insensitively with the next keyword to skip repeated requests.
     */
    private String lastKeyword;
    /**
     * Read from the "search_type" argument with a default of -1; 9 makes every pick return a way
     * point, 8 gives result code 111 in openResultDetail, and 0 or 1 change when the keyboard is
     * raised in onResume.
     */
    private int searchType;
    /**
     * Context captured in onCreate; the network checks and nearby queries in the listeners use it.
     */
    private Context appContext;

    /**
     * 监听EditText用来进行搜索操作
     */
    public void addEditTextWatcher() {
        // Clears stale rows on each call; onResume calls this every time, so the list is emptied
        // even when the subscription already exists.
        searchAdapter.removeAll();
        // Guards against a second subscription; onPause does not dispose it, so the same stream
        // lives across pause and resume.
        if (searchDisposable == null) {
            // City code is read once, when the subscription is made, and every later Inputtips
            // query uses that value.
            String cityCode = SpUtil.getCityCode(getContext());
            // Pipeline: debounce 300 ms on the main thread, so only text that stays unchanged for
            // 300 ms passes; onInputChanged runs there and drops blank text; the lookup runs on
            // IO. switchMap disposes the previous keyword's inner observable, so a late answer for
            // an old keyword is dropped. The inner onErrorResumeNext turns a failed lookup into an
            // empty stream, which keeps the outer stream alive.
            searchDisposable = EditTextObservable.onTextChange(inputEditText)
                    .debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .filter(this::onInputChanged)
                    .observeOn(Schedulers.io())
                    .map(CharSequence::toString)
                    .switchMap(keyWord -> Observable.create((ObservableOnSubscribe<SearchResult>) emitter -> {

                        // An empty or null lastKeyword never counts as the same word; for example
                        // "Cafe" after "cafe" is the same word.
                        boolean isSameWord = TextUtils.isEmpty(lastKeyword) ? false : lastKeyword.equalsIgnoreCase(keyWord);

                        // Counts as already searched only when the result container is visible and
                        // holds at least one row.
                        boolean isAlreadySearched = searchContainer.getVisibility() == View.VISIBLE && searchAdapter.getItemCount() > 0;

                        // The keyword has already passed the blank filter, so this mostly fires
                        // when the field was emptied between the debounce and this point; only
                        // spaces are stripped, not other whitespace.
                        boolean isWordEmpty = keyWord == null || keyWord.length() <= 0 || keyWord.replaceAll(" ", "").isEmpty() || inputEditText.getText() == null || inputEditText.getText().length() == 0;

                        L.d(TAG(), "inputKeyWord: " + keyWord + ",isSameWord = " + isSameWord + ",isAlreadySearched = " + isAlreadySearched + ", isWordEmpty = " + isWordEmpty);

                        // Tags the field with the keyword in flight; showSearchResult compares
                        // this tag with the current text to drop a result that arrives after the
                        // field was cleared.
                        inputEditText.setTag(keyWord);
                        // Same keyword with rows already shown: the stream completes without an
                        // item, so the visible list stays as it is.
                        if (isSameWord && isAlreadySearched){
                            emitter.onComplete();
                            lastKeyword = keyWord;
                            return;
                        }
                        // Blank input emits a result with an empty list and no request, which
                        // showSearchResult then renders as its no-result or no-network state.
                        if (isWordEmpty) {
                            SearchResult result = new SearchResult();
                            result.setAddresses(new ArrayList<>());
                            emitter.onNext(result);
                            emitter.onComplete();
                            lastKeyword = keyWord;
                            return;
                        }

                        // Query limited to the saved city code and biased toward the current
                        // location when one is known.
                        InputtipsQuery query = new InputtipsQuery(keyWord, cityCode);
                        LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
                        if (location != null) {
                            query.setLocation(new LatLonPoint(location.latitude, location.longitude));
                        }
                        Inputtips inputTips = new Inputtips(getContext(), query);
                        // The listener emits exactly one result and then completes, whatever the
                        // outcome; a non-success code or an empty tip list gives a result that
                        // carries only the code. Tips that SearchResultUtil.isPoi rejects are
                        // skipped, so a list of non-POI tips yields no addresses.
                        inputTips.setInputtipsListener((tipList, rCode) -> {
                            SearchResult result = new SearchResult();
                            result.setCode(rCode);
                            if (rCode == AMapException.CODE_AMAP_SUCCESS && tipList != null && !tipList.isEmpty()) {
                                SearchResultUtil.printTips(tipList);
                                ArrayList<SearchAddress> list = new ArrayList<>();
                                for (Tip tip : tipList) {
                                    if (!SearchResultUtil.isPoi(tip)) continue;
                                    list.add(SearchResultUtil.convert(tip));
                                }
                                result.addAll(list);
                            }
                            emitter.onNext(result);
                            emitter.onComplete();
                        });
                        // 把http请求的timeout时间设置为5S
                        ServiceSettings.getInstance().setConnectionTimeOut(5000);
                        // 把socket timeout时间设置为5S
                        ServiceSettings.getInstance().setSoTimeOut(5000);
                        // Sends the request asynchronously; lastKeyword is updated right after
                        // sending, before any answer arrives.
                        inputTips.requestInputtipsAsyn();
                        lastKeyword = keyWord;
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onErrorResumeNext(t -> Observable.empty()))
                    .subscribe(MirrorSearchNewDriver.this::showSearchResult, t -> {
                        // An error that reaches the outer stream ends the subscription; clearing
                        // the field lets the next addEditTextWatcher call, from the next onResume,
                        // build a new one.
                        L.e(TAG(), "search stream error: " + t);
                        searchDisposable = null;
                    });
        }
    }


    /**
     * The three business type keys this driver answers for: search, nearby and favorites.
     */
    @Override
    public String[] getBizTypes() {
        return new String[]{
                "navigation_search",
                "navigation_nearby",
                "navigation_favor"};
    }


    @Override
    public int getLayoutId() {
        // Picks the landscape or portrait layout; both must contain every id that onCreate looks
        // up, or the view fields stay null.
        return OrientationManager.get().isLand(getContext()) ? R.layout.driver_mirror_destination_land3 : R.layout.driver_mirror_destination_port3;
    }


    @Override
    public List<String> getMvwWords() {
        // Wake words offered to the speech engine; each is meant to fit one of the patterns in
        // mvwSuccess, for example "历史记录" fits historyRecordPattern and "车子没油了" fits
        // gasStationPattern.
        return Arrays.asList("搜索历史", "历史记录", "打开周边", "周边搜索", "我的收藏", "打开收藏", "收起列表", "关闭列表",
                "公厕", "搜索公厕",
                "停车场", "搜索停车场", "周边停车场",
                "加油站", "搜索加油站", "车子没油了", "我要加油",
                "充电站",
                "餐饮", "ATM", "超市", "维修", "医院", "酒店");
    }

    @Override
    public String getStatFriendlyName() {
        // Uses the log tag as the statistics name.
        return TAG();
    }


    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor speechProcess) {
        L.d(TAG(), "text = " + text);
        if (favoritePattern.matcher(text).matches()) {
            favoriteTab.post(() -> favoriteTab.performClick());
            return true;
        } else if (listPattern.matcher(text).matches() || backPattern.matcher(text).matches()) {
            // "List" and "back" words both press the back button, which calls
            // LayerManager.pressMirrorBack.
            backButton.post(() -> backButton.performClick());
            return true;
        } else if (nearbyPattern.matcher(text).matches()) {
            nearbyTab.post(() -> nearbyTab.performClick());
            return true;
        } else if (historyPattern.matcher(text).matches() || historyRecordPattern.matcher(text).matches()) {
            historyTab.post(() -> historyTab.performClick());
            return true;
        } else if (toiletPattern.matcher(text).matches()) {
            // Indexes 0 to 9 follow the order toilet, parking, gas station, charging, food, ATM,
            // supermarket, repair, hospital, hotel, and must match the item order in the nearby
            // view.
            nearbyView.speechClick(0);
            return true;
        } else if (parkingPattern.matcher(text).matches()) {
            nearbyView.speechClick(1);
            return true;
        } else if (gasStationPattern.matcher(text).matches()) {
            nearbyView.speechClick(2);
            return true;
        } else if (chargingPattern.matcher(text).matches()) {
            nearbyView.speechClick(3);
            return true;
        } else if (foodPattern.matcher(text).matches()) {
            nearbyView.speechClick(4);
            return true;
        } else if (atmPattern.matcher(text).matches()) {
            nearbyView.speechClick(5);
            return true;
        } else if (supermarketPattern.matcher(text).matches()) {
            nearbyView.speechClick(6);
            return true;
        } else if (repairPattern.matcher(text).matches()) {
            nearbyView.speechClick(7);
            return true;
        } else if (hospitalPattern.matcher(text).matches()) {
            nearbyView.speechClick(8);
            return true;
        } else if (hotelPattern.matcher(text).matches()) {
            nearbyView.speechClick(9);
            return true;
        }
        return super.mvwSuccess(text, speechProcess);
    }

    @Override
    public boolean onBackPressed() {
        // The first back press clears non-blank text and consumes the event; the change then
        // reaches onInputChanged after the debounce and brings the tabs back. A press with blank
        // text hides the keyboard and lets the base class handle back.
        if (!TextUtils.isEmpty(inputEditText.getText().toString().trim())) {
            inputEditText.setText("");
            return true;
        }
        hideSoftInput(inputEditText);
        return super.onBackPressed();
    }

    @Override
    public void onCreate(View layerView) {
        super.onCreate(layerView);
        // Kept for listeners that need a context, such as the network checks and the nearby query.
        appContext = getContext();

        // Pan mode shifts the window so the focused field stays visible, instead of resizing the
        // layout when the keyboard opens; it is set only when hosted directly by an Activity.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        destinationModel = new MirrorDestinationModel(this);
        tabRadioGroup = layerView.findViewById(R.id.group_radio);
        historyTab = tabRadioGroup.findViewById(R.id.rb_history);
        nearbyTab = tabRadioGroup.findViewById(R.id.rb_nearby);
        favoriteTab = tabRadioGroup.findViewById(R.id.rb_favorite);
        searchIcon = layerView.findViewById(R.id.iv_search);
        searchTextView = layerView.findViewById(R.id.tv_search);
        inputViewAnimator = layerView.findViewById(R.id.view_animator_follow);
        nearbyView = layerView.findViewById(R.id.nearby);
        historyView = layerView.findViewById(R.id.history_list);
        favoriteView = layerView.findViewById(R.id.favorite);
        searchContainer = layerView.findViewById(R.id.cl_search_container);
        destBgLayout = layerView.findViewById(R.id.rl_des_bg);
        backButton = layerView.findViewById(R.id.iv_back);
        emptyErrorView = layerView.findViewById(R.id.tv_empty_error);
        inputEditText = layerView.findViewById(R.id.et_input);
        inputBgView = layerView.findViewById(R.id.bg_input);
        inputEditText.setHint(R.string.search_end_point);


        // The history view takes the delete container from the layer root, because that container
        // lives outside the history list.
        View deleteRootView = layerView.findViewById(R.id.rl_delete_container);
        historyView.initDeleteContent(deleteRootView);

        // Listeners are bound after every view field is assigned, because the listener bodies use
        // those fields.
        bindListeners();

        // Arguments must be present; the page value picks the tab that is checked first.
        Bundle bundle = getArguments();
        int page = bundle.getInt(KEY_PAGE);
        int checkId;
        if (page == 1) {
            checkId = R.id.rb_nearby;
        } else if (page == 2) {
            checkId = R.id.rb_favorite;
        } else {
            checkId = R.id.rb_history;
        }
        // Checked after bindListeners so the group's change listener can set the matching panel in
        // the animator when the checked id changes.
        tabRadioGroup.check(checkId);
        // A missing "search_type" gives -1, which uses none of the way point or result-code
        // branches.
        searchType = bundle.getInt("search_type", -1);

        OutlineProvider.clipRoundRect(inputBgView, R.dimen.r_3);
        RecyclerView resultRecyclerView = layerView.findViewById(R.id.mirror_search_result_view);
        resultRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        resultRecyclerView.setAdapter(searchAdapter);

        // Portrait only: the tab spacing depends on the container width, so if that is not
        // measured yet the work waits for the first global layout, and the listener removes itself
        // so it runs once.
        if (OrientationManager.get().isPort(getContext())) {
            Rect containerSize = getContainerSize();
            if (containerSize.isEmpty()) {
                tabRadioGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        tabRadioGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setDividerDrawable2(getContainerSize());
                    }
                });
            } else {
                setDividerDrawable2(containerSize);
            }
        }
        // Outside a BaseActivity the field is handed to NumberKeyboardView.hideEditTextKeyboard, a
        // rule onResume applies again.
        if (!(getContext() instanceof BaseActivity)) {
            NumberKeyboardView.hideEditTextKeyboard(inputEditText);
        }
        // Focus is taken before initEditor, which may show the soft keyboard for this field.
        inputEditText.requestFocus();
        initEditor();
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard after base teardown; the search subscription is not disposed here.
        super.onDestroy();
        hideSoftInput(inputEditText);
    }

    @Override
    public boolean onLayerResult(int requestCode, int resultCode, Bundle data) {
        if (resultCode == Activity.RESULT_OK) {
            data.putString("call_back_type", "MirrorDestinationDriver");
            setResult(resultCode, data);
            finish();
            return true;
        } else {
            super.onLayerResult(requestCode, resultCode, data);
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        searchAdapter.removeAll();
        hideSoftInput(inputEditText);
        historyView.resetSelectState();
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d(TAG(), "onResume  visible = " + tabRadioGroup.getVisibility());
        if (tabRadioGroup.getVisibility() == View.VISIBLE) {
            historyView.reloadHistory();
            favoriteView.loadFavi();
        } else {
            if (!TextUtils.isEmpty(inputEditText.getText())) {
                String content = inputEditText.getText().toString();
                inputEditText.setText(content);
                inputEditText.setSelection(content.length());
            }
        }
        inputEditText.requestFocus();
        inputEditText.setActivated(true);
        // Types other than 0 and 1 always request the keyboard; for 0 and 1 it is requested only
        // when the field is empty, so a prefilled query does not pop the keyboard up.
        if (searchType != 0 && searchType != 1) {
            requestKeyboard(inputEditText);
        } else {
            if (TextUtils.isEmpty(inputEditText.getText().toString())) {
                requestKeyboard(inputEditText);
            } else {
                if (!(getContext() instanceof BaseActivity)) {
                    NumberKeyboardView.hideEditTextKeyboard(inputEditText);
                }
            }
        }
        // Runs last in onResume, after focus and keyboard state are settled.
        addEditTextWatcher();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        historyView.onMapModeChanged(theme);
        nearbyView.onMapModeChanged(theme);
        favoriteView.onMapModeChanged(theme);
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        inputBgView.setBackground(theme.drawable(getContext(), R.drawable.theme_search_input_bg));
        searchIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_searchbar_ic_search));
        searchTextView.setTextColor(theme.colorStateList(R.color.theme_title_input_search_color));
        searchTextView.setBackground(theme.drawable(getContext(), R.drawable.theme_button_rect));
        inputEditText.setHintTextColor(theme.color(R.color.c_t8));
        inputEditText.setTextColor(theme.color(R.color.c_t1));
        GeneralUtil.setEditTextCursorDrawable(inputEditText, theme.drawable(getContext(), R.drawable.theme_edittext_cursor));
        searchAdapter.notifyDataSetChanged();
        boolean isLand = OrientationManager.get().isLand(getContext());
        // Background: the card background in landscape; in portrait, the phone background inside
        // an Activity and the default layer background otherwise.
        if (isLand) {
            destBgLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
        } else {
            if (getContext() instanceof Activity) {
                destBgLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default_phone));
            } else {
                destBgLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default));
            }
        }
        historyTab.setTextColor(theme.colorStateList(R.color.theme_color_phone_text));
        nearbyTab.setTextColor(theme.colorStateList(R.color.theme_color_phone_text));
        favoriteTab.setTextColor(theme.colorStateList(R.color.theme_color_phone_text));
        Drawable historyTabDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_map_tab_ic_history);
        Drawable nearbyTabDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_map_tab_ic_nearby);
        Drawable favoriteTabDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_map_tab_ic_favorite);
        // Tab icons sit to the left of the text in landscape and above it in portrait; passing
        // null clears the other sides.
        if (isLand) {
            historyTab.setCompoundDrawablesWithIntrinsicBounds(historyTabDrawable, null, null, null);
            nearbyTab.setCompoundDrawablesWithIntrinsicBounds(nearbyTabDrawable, null, null, null);
            favoriteTab.setCompoundDrawablesWithIntrinsicBounds(favoriteTabDrawable, null, null, null);
        } else {
            historyTab.setCompoundDrawablesWithIntrinsicBounds(null, historyTabDrawable, null, null);
            nearbyTab.setCompoundDrawablesWithIntrinsicBounds(null, nearbyTabDrawable, null, null);
            favoriteTab.setCompoundDrawablesWithIntrinsicBounds(null, favoriteTabDrawable, null, null);
        }
    }

    /**
     * Registers soft-input callbacks with BacKMirrorTools and is called on every requestKeyboard
     * pass. The callbacks work as follows: the edit-done key runs clickSearch3; an item pick by
     * position is routed through onHistoryItemClick; empty text hides the result container; shade
     * on clears the rows unless car input is supported, the unit is LHU, or the host is a
     * BaseActivity. getShadeState always returns false.
     */
    protected void showRealMethod(final EditText editText) {
        // 注册软键盘回调，处理搜索、结果选择与遮罩状态
        BacKMirrorTools.Companion.registSoftInput(editText, new BacKMirrorTools.EditFinishCallBack() {
            @Override
            public Void onLoadMore() {
                return null;
            }

            @Override
            public void onEditDown() {
                L.d(TAG(), "onEditDown() ->");
                clickSearch3(editText);
            }

            @Override
            public Void onItemClick(int position) {
                L.d(TAG(), "onItemClick()");
                List<MirrorSearchBinder> searchBinders = searchAdapter.getViewBinders();
                if (searchBinders == null) {
                    return null;
                }
                // A position beyond the row count is ignored; the cast assumes every row is a
                // SearchAddressBinder, as showSearchResult builds them.
                if (searchBinders != null && searchBinders.size() > 0 && searchBinders.size() > position) {
                    SearchAddressBinder binder = (SearchAddressBinder) searchBinders.get(position);
                    if (!(binder != null && binder.getAddress() != null)) {

                    } else {
                        SearchAddress address = binder.getAddress();
                        onHistoryItemClick(address);
                    }
                }
                return null;
            }

            @Override
            public void onTextChanged(String text) {
                if (text == null || text.length() <= 0) {
                    searchContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void setShadeState(boolean shadeState) {
                if (PXCService.getInstance(getContext()).getPXCForCar().supportCarInput() || Config.isLHU()) {

                } else {
                    if (!(getContext() instanceof BaseActivity)) {
                        if (shadeState) {
                            // Empties the adapter's binder list directly and then redraws, so the
                            // list under the shade becomes blank.
                            searchAdapter.getViewBinders().clear();
                            searchAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public boolean getShadeState() {
                return false;
            }
        });
    }

    private void bindListeners() {
        // Back goes through LayerManager rather than onBackPressed, so the text-clearing step
        // there is skipped.
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                LayerManager.get().pressMirrorBack();
            }
        });

        // Tapping the input background only warns when the screen is locked and car input is not
        // supported.
        inputBgView.setOnClickListener(inputBgClickListener);
        inputEditText.setOnTouchListener(editTouchListener);
        searchTextView.setOnClickListener(searchClickListener);
        // Tab ids map to animator children 0, 1 and 2; leaving history resets its selection, and
        // every tab change hides the keyboard.
        tabRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (null == inputViewAnimator) return;
            if (checkedId == R.id.rb_history) {
                inputViewAnimator.setDisplayedChild(0);
            } else if (checkedId == R.id.rb_nearby) {
                inputViewAnimator.setDisplayedChild(1);
                historyView.resetSelectState();
            } else if (checkedId == R.id.rb_favorite) {
                inputViewAnimator.setDisplayedChild(2);
                historyView.resetSelectState();
            }
            hideSoftInput(inputEditText);
        });

        // Lets the animator hide the keyboard when it asks for it.
        inputViewAnimator.setOnHideInputListener(() -> hideSoftInput(inputEditText));
        historyView.setActionListener(new MirrorSearchHistoryView.OnActionListener() {
            @Override
            public void onItemNavigationClick(SearchAddress address) {
                if (!NetUtils.isOpenNetWork(appContext)) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                    return;
                }
                String poiId = address.getPoi_id();
                if (poiId == null || poiId.length() == 0) {
                    navigateTo(MirrorSearchNewDriver.this, address, true);
                    return;
                }
                MirrorLoadingUtils.show(getContext());
                // A failed lookup ends in the error handler, which only dismisses the loading
                // dialog. The loading dialog is dismissed first in every path.
                MirrorBaseModel.searchPoiItemById(getContext(), address).subscribe(poiItemResult -> {
                    MirrorLoadingUtils.dismiss();
                    PoiItemSearchResult result = poiItemResult.get();
                    // A null result ends quietly after the loading dialog is gone.
                    if (result == null) return;
                    int errorCode = result.getCode();
                    if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                        PoiItem poiItem = result.getPoiItem();
                        if (poiItem == null) {
                            MToast.show(getContext(), R.string.search_result_null);
                            return;
                        }
                        navigateTo(MirrorSearchNewDriver.this, SearchResultUtil.convert(poiItem), true);
                    } else {
                        MirrorBaseModel.mirrorToastSearchResult(getContext(), errorCode, "");
                    }
                }, t -> MirrorLoadingUtils.dismiss());
            }

            @Override
            public void onKeywordItemClick(SearchAddress address) {
                MirrorLoadingUtils.show(getContext());
                MirrorBaseModel.getPoiByKeyWord(getContext(), address)
                        .map(poiResultData -> poiResultData)
                        .onErrorReturn(t -> null)
                        .subscribe(new DisposedObserver<PoiResultData>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                MToast.show(getContext(), R.string.search_result_null);
                                MirrorLoadingUtils.dismiss();
                            }

                            @Override
                            public void onNext(PoiResultData data) {
                                MirrorLoadingUtils.dismiss();
                                if (data == null) return;
                                int rCode = data.getCode();
                                if (data.getCode() == AMapException.CODE_AMAP_SUCCESS) {
                                    List<SearchAddress> list = data.getAddresses();
                                    if (list == null || list.isEmpty()) {
                                        MToast.show(getContext(), R.string.search_result_null);
                                        return;
                                    }
                                    openSearchDetail(MirrorSearchNewDriver.this, address.getName(), list, true);
                                } else {
                                    MirrorBaseModel.mirrorToastSearchResult(getContext(), rCode, "");
                                }
                            }
                        });
            }

            @Override
            public void onLongClickDelete(SearchAddress address) {
                MirrorStandardDialog deleteDialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                if (deleteDialog != null) {
                    deleteDialog.setContent(getString(R.string.history_delete_desc));
                    deleteDialog.setActionListener(new StandardDialog.OnActionListener() {
                        @Override
                        public void onEnterClick() {
                            BaseSearchModel.deleteHistory(getContext(), address);
                            historyView.reloadHistory();
                        }
                    });
                    deleteDialog.show();
                }
            }

            @Override
            public void onPoiItemClick(SearchAddress address) {
                openSearchDetail(MirrorSearchNewDriver.this, address.getName(), Collections.singletonList(address), false);
            }
        });

        // Nearby category tap: needs a network, shows loading, queries by the category name and
        // its radius, and opens the detail layer with the results.
        nearbyView.setActionListener((index, item) -> {
            if (!NetUtils.isOpenNetWork(appContext)) {
                MToast.show(getContext(), R.string.stander_network_avoid);
                return;
            }
            MirrorLoadingUtils.show(getContext());
            MirrorBaseModel.queryByNearby(appContext, item.getName(), item.getRadiusInMeters(), 1, 10)
                    .subscribe(poiItemSearchNearbyResult -> {
                        MirrorLoadingUtils.dismiss();
                        PoiResultData result = poiItemSearchNearbyResult.get();
                        if (result == null) return;
                        int rCode = result.getCode();
                        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                            List<SearchAddress> poiItems = result.getAddresses();
                            if (poiItems == null || poiItems.isEmpty()) {
                                // Integer division gives whole kilometres for the toast, for
                                // example 3000 m gives 3 and 500 m gives 0.
                                int radius = item.getRadiusInMeters() / 1000;
                                String text = String.format(appContext.getString(R.string.no_search_nearby), Integer.toString(radius), item.getName());
                                MToast.show(getContext(), text);
                                return;
                            }
                            SearchResultDriverData searchDatas = new SearchResultDriverData();
                            searchDatas.setKeyWord(item.getName());
                            searchDatas.setPoiItems(poiItems);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("SEARCH_DATA", searchDatas);
                            bundle.putBoolean("KEY_SHOW_NEARBY_SEARCH", true);
                            int resultCode = 0;
                            // In way point mode the detail layer gets result code 35 plus the way
                            // point flag; otherwise search_type 2 is passed, not this driver's own
                            // type.
                            if (searchType == 9) {
                                resultCode = 35;
                                bundle.putBoolean("KEY_NEARBY_SET_WAY_POINT", true);
                                bundle.putInt("search_type", 9);
                            } else {
                                bundle.putInt("search_type", 2);
                            }
                            // Without a driver manager nothing is started, but the loading dialog
                            // has already been dismissed.
                            if (getDriverManager() != null) {
                                MirrorSearchDetailDriver driver = new MirrorSearchDetailDriver();
                                getDriverManager().startForResult(driver, bundle, resultCode);
                            }
                        } else {
                            MirrorBaseModel.mirrorToastSearchResult(getContext(), rCode, item.getName());
                        }
                    }, t -> MirrorLoadingUtils.dismiss());
        });

        favoriteView.setActionListener(new MirrorFaviView.OnActionListener() {
            @Override
            public void onDeleteFavoriteClick(SearchAddress address) {
                // Removes the favorite, then toasts and reloads the list when the removal emits.
                if (address != null) {
                    BaseSearchModel.removeFavorite(appContext, address).subscribe(integer -> {
                        MToast.show(getContext(), R.string.has_cancel_saved);
                        favoriteView.loadFavi();
                    });
                }
            }


            @Override
            public void onFavoriteItemClick(SearchAddress address) {
                L.d(TAG(), "onFavoriteItemClick  favorite == " + address);
                if (address != null) {
                    selectFavorite(address);
                }
            }

            @Override
            public void onTopFavoriteClick(SearchAddress address) {
                if (address != null) {
                    // Toggles the stick flag: 1 becomes 0 with stick time 0, and any other value
                    // becomes 1 with the current time, so the new order can be set by time.
                    address.setIsStick(address.getIsStick() == 1 ? 0 : 1);
                    if (address.getIsStick() == 1) {
                        address.setStickTime(System.currentTimeMillis());
                    } else {
                        address.setStickTime(0L);
                    }
                    BaseSearchModel.updateFavorite(appContext, address).subscribe(integer -> favoriteView.loadFavi());
                }
            }
        });
        // Retry from the empty or error view sets the same text again to trigger a new search; the
        // selection is posted to the main thread so it runs after the text update.
        emptyErrorView.setClickListener(() -> {
            String content = inputEditText.getText().toString();
            inputEditText.setText(content);
            CBThreadPoolExecutor.runOnMainThread(() -> inputEditText.setSelection(content.length()));
        });
    }

    /**
     * The lock warning is only a toast, and the keyboard is still requested. When a top activity
     * exists and fine location is not granted, permission check 6 runs and the callbacks are
     * registered only if permission is granted; otherwise they are registered at once.
     */
    private void requestKeyboard(EditText editText) {
        if (ScreenBrightnessUtils.isScreenOffOrLocked() && !PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
            MToast.show(R.string.not_support_operation_unlock_screen);
        }
        if (ActivityStackManager.getInstance().getTopActivity() != null) {
            if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionCheck.startCheckPermission(6, (isGranded) -> {
                    if (isGranded) {
                        showRealMethod(editText);
                    }
                });
                return;
            }
        }
        showRealMethod(editText);
    }

    /**
     * Spacing equals (container width minus three tab widths) divided by 4, for example (1000 - 3
     * * 200) / 4 = 100 px; a transparent square of that size becomes the group divider. An
     * unmeasured, empty rect only logs.
     */
    private void setDividerDrawable2(Rect containerSize) {
        if (containerSize.isEmpty()) {
            L.ps(TAG(), "setDividerDrawable() containerSize empty");
            return;
        }
        float dividerWidth = (containerSize.width() - DimenUtil.getDimension(getContext(), R.dimen.layer_phone_radio_button_width) * 3) / 4.0f;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.TRANSPARENT);
        gradientDrawable.setSize(((int) dividerWidth), ((int) dividerWidth));
        tabRadioGroup.setDividerDrawable(gradientDrawable);
    }

    /**
     * Runs on the main thread inside the debounce-filter step. Non-blank text hides the tabs and
     * shows the result container; blank text clears the rows, reloads history and favorites and
     * shows the tabs. The search button is enabled only for non-blank text, and the return value
     * keeps blank text out of the request path; only spaces count as blank, for example "  " is
     * blank.
     */
    private boolean onInputChanged(CharSequence charSequence) throws Throwable {
        boolean isEmpty = charSequence.toString().replaceAll(" ", "").isEmpty();
        if (!isEmpty) {
            tabRadioGroup.setVisibility(View.GONE);
            searchContainer.setVisibility(View.VISIBLE);
            historyView.resetSelectState();
            inputViewAnimator.setVisibility(View.GONE);
        } else {
            searchAdapter.removeAllFast();
            searchContainer.setVisibility(View.GONE);
            historyView.reloadHistory();
            favoriteView.loadFavi();
            tabRadioGroup.setVisibility(View.VISIBLE);
            inputViewAnimator.setVisibility(View.VISIBLE);
        }
        searchTextView.setEnabled(!isEmpty);
        return !isEmpty;
    }

    /**
     * Shows one search result. A late result is dropped when the tag holds a keyword but the field
     * is now empty, for example tag "caf" with an empty field. Otherwise the rows are rebuilt: no
     * network shows the network empty state, an empty address list shows no-result and tells the
     * cover, and each address becomes a row whose distance is measured from the map's current
     * coordinate.
     */
    private void showSearchResult(SearchResult searchResult) {
        Object tag = inputEditText.getTag();
        if (tag instanceof String) {
            String editText = "";
            if (inputEditText.getText() != null) {
                editText = inputEditText.getText().toString();
            }

            if (!TextUtils.isEmpty((CharSequence) tag) && TextUtils.isEmpty(editText)) {
                L.e(TAG(), "nowShowWord = " + editText + ", tag = " + tag);
                return;
            }
        }

        searchAdapter.removeAll();
        searchContainer.setVisibility(View.VISIBLE);

        ArrayList<Pair<String, String>> tipsArray = new ArrayList<>();
        // An empty list goes to the cover first, so an early return leaves the cover without stale
        // entries.
        BacKMirrorTools.Companion.sendListToCover(tipsArray);
        if (getContext() != null && !NetUtils.isOpenNetWork(getContext())) {
            emptyErrorView.setContent(R.string.empty_no_network, 1, ThemeManager.get().getMapTheme());
            return;
        }
        // A null result or a missing map view leaves the container visible with no rows.
        if (searchResult == null || getMapView() == null) {
            return;
        }
        LatLng currentLatLng = getMapView().getCurrentCoord();
        List<SearchAddress> addresses = searchResult.getAddresses();
        if (addresses.isEmpty()) {
            emptyErrorView.setContent(R.string.no_search_result, 2, ThemeManager.get().getMapTheme());
            BacKMirrorTools.Companion.sendNoResultToCover();
            return;
        }
        MirrorBaseModel.mirrorToastSearchResult(getContext(), searchResult.getCode(), searchResult.getKeyWord());
        emptyErrorView.setVisible(View.GONE, ThemeManager.get().getMapTheme());
        for (SearchAddress address : addresses) {
            searchAdapter.addView(new SearchAddressBinder(searchResult.getKeyWord(), currentLatLng, address));
            tipsArray.add(new Pair<>(address.getName(), address.getDistrict()));
        }
        BacKMirrorTools.Companion.sendListToCover(tipsArray);
    }

    /**
     * 点击键盘搜索按钮 触发点击搜索
     *
     * @param editText 编辑框
     */
    private void clickSearch3(EditText editText) {
        // Blank text only shows a toast. Otherwise a keyword address of type 0 is built, which
        // onHistoryItemClick also treats as a keyword search, and it is searched and saved to
        // history at once; searchKeyword dismisses the loading dialog.
        String keyword = editText.getText().toString().trim();
        L.d(TAG(), "clickSearch() ->>> keyword: " + keyword);
        if (TextUtils.isEmpty(keyword) || keyword.replaceAll(" ", "").isEmpty()) {
            MToast.show(getContext(), R.string.please_input_search_content);
            return;
        }
        searchAdapter.removeAll();
        searchContainer.setVisibility(View.VISIBLE);
        MirrorLoadingUtils.show(getContext());
        SearchAddress address = new SearchAddress();
        address.setName(keyword);
        address.setType(0);
        searchKeyword(address);
        UserHistoryDao.get().addHistory(getContext(), address);
    }

    /**
     * 显示软键盘
     *
     * @param editText 触发的编辑框
     */
    private void showSoftInput3(View editText) {
        // Posted so the keyboard request runs after the view has finished its current layout and
        // focus work.
        if (editText == null) return;
        editText.post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        });
    }

    /**
     * 隐藏虚拟键盘
     */
    private void hideSoftInput(EditText editText) {
        // Hides the keyboard using the map view's window token, so getMapView must return a
        // TextureMapView here; nothing is done while the input method manager is not active.
        if (editText == null) return;
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        L.d(TAG(), "imm.isActive()  ==  " + manager.isActive());
        if (manager.isActive()) {

            manager.hideSoftInputFromWindow(((TextureMapView) getMapView()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Shared handler for the back id and the search button id; a search first stops the safe-drive
     * overlay.
     */
    private final OnSingleClickListener searchClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (R.id.iv_back == v.getId()) {
                LayerManager.get().pressMirrorBack();
            } else if (R.id.tv_search == v.getId()) {
                BacKMirrorTools.Companion.stopSafeDriveOverlay();
                clickSearch3(inputEditText);
            }
        }
    };

    /**
     * Only warns when the screen is locked and the car cannot take input; it does not open the
     * keyboard.
     */
    OnSingleClickListener inputBgClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (R.id.bg_input == v.getId() || R.id.et_input == v.getId()) {
                boolean isLocked = ScreenBrightnessUtils.isScreenOffOrLocked();
                //锁屏时点击输入框，车机不支持输入则提示解锁
                if (isLocked && !PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
                    MToast.show(getContext(), R.string.not_support_operation_unlock_screen);
                }

            }
        }
    };
    /**
     * A tap requests the keyboard after a 10 ms delay; ACTION_DOWN first hides the pop-up
     * selection, and the base class still decides whether the touch is consumed.
     */
    private OnTouchClickListener editTouchListener = new OnTouchClickListener() {
        @Override
        public void onSingleClick(View v, boolean shouldCheckTime) {
            v.postDelayed(() -> {
                requestKeyboard(inputEditText);
            }, 10);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                BacKMirrorTools.Companion.hidePopSelect(inputEditText);
            }
            return super.onTouch(v, event);
        }
    };

    /**
     * Types 0 and 1 run a keyword search, type 2 opens the detail layer with the address alone,
     * and other types do nothing. The safe-drive overlay is stopped for every non-null address,
     * even when the context is null.
     */
    private void onHistoryItemClick(SearchAddress address) {
        if (address == null) return;
        if (getContext() != null) {
            int type = address.getType();
            if (type == 0 || type == 1) {
                searchKeyword(address);
            } else if (type == 2) {
                openResultDetail(address, Collections.singletonList(address));
            }
        }
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
    }

    /**
     * Applies only on LHU or inside a BaseActivity; other hosts use the BacKMirrorTools callbacks
     * instead. The IME search action runs clickSearch3 and is consumed; the keyboard is hidden
     * only when text is present, so a blank search leaves it open for typing.
     */
    private void initEditor() {

        if (!Config.isLHU() && !(getContext() instanceof BaseActivity)) {
            return;
        }

        inputEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        inputEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                clickSearch3(inputEditText);
                if (!TextUtils.isEmpty(inputEditText.getText()))
                    hideSoftInput(inputEditText);
                return true;
            }
            return false;
        });

        showSoftInput3(inputEditText);
    }

    /**
     * In way point mode the favorite is returned and the layer closes. Otherwise a route layer is
     * added from the current location to the favorite's exit point, unless the location is unknown
     * or the distance is 200 m or less; for example 150 m gives the nearby toast and 250 m opens
     * the route.
     */
    private void selectFavorite(SearchAddress address) {
        if (searchType == 9) {
            Bundle data = new Bundle();
            data.putParcelable("KEY_WAY_POINT", address);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            NaviLatLng end = address.getExitNaviPoint();
            LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
            if (location == null) {
                MToast.show(R.string.current_location_has_failure);
            } else if (MapUtil.calculateTowPointDistance(location.naviPoint, end) <= 200f) {
                MToast.show(R.string.destination_is_nearby);
            } else {
                Runnable goTask = () -> {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("ROUTE_START", location.naviPoint);
                    bundle.putParcelable("ROUTE_END", end);
                    bundle.putParcelable("ROUTE_DESTINATION_INFO", address);
                    bundle.putBoolean("KEY_IS_FAVORITE_DATA", true);
                    if (getDriverManager() != null) {
                        MirrorRouteDriver driver = new MirrorRouteDriver();
                        getDriverManager().add(driver, bundle);
                    }
                };
                goTask.run();
            }
        }
    }

    /**
     * Row binder that keeps the address and the coordinate captured when the row was built;
     * distance is measured from that coordinate.
     */
    private class SearchAddressBinder extends MirrorSearchBinder<SearchAddress> {

        SearchAddress address;
        LatLng currentCoord;

        SearchAddressBinder(String keyword, LatLng currentCoord, SearchAddress address) {
            super(address);
            this.currentCoord = currentCoord;
            this.address = address;
        }

        public SearchAddress getAddress() {
            return address;
        }

        @Override
        public int getLayoutId() {
            return R.layout.mirror_destination_search_item_view;
        }

        @Override
        public void onBindView(MirrorSearchHolder holder, SearchAddress address) {
            TextView textAddress = (TextView) holder.getView(R.id.tv_address);
            TextView districtView = (TextView) holder.getView(R.id.tv_district);
            RelativeLayout relativeLayout = (RelativeLayout) holder.getView(R.id.rl_search_bg);
            TextView distanceView = (TextView) holder.getView(R.id.tv_distance);
            Theme theme = ThemeManager.get().getMapTheme();
            textAddress.setTextColor(theme.color(R.color.c_t1));
            districtView.setTextColor(theme.color(R.color.c_t2));
            distanceView.setTextColor(theme.color(R.color.c_t2));
            relativeLayout.setBackground(theme.drawable(MirrorSearchNewDriver.this.getContext(), R.drawable.theme_selector_mirror_music_item));
            textAddress.setText(address.getName());
            String district = address.getDistrict();
            if (TextUtils.isEmpty(district)) {
                districtView.setVisibility(View.GONE);
            } else {
                districtView.setText(district);
                districtView.setVisibility(View.VISIBLE);
            }
            LatLng locationCoord = address.getLatLng();
            if (currentCoord != null && locationCoord != null) {
                float distance = MapUtil.calculateTowPointDistance(currentCoord, locationCoord);
                distanceView.setText(String.format("%skm", distanceFormat.format(distance / 1000)));
                distanceView.setVisibility(View.VISIBLE);
            } else {
                distanceView.setVisibility(View.GONE);
            }

            holder.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    onHistoryItemClick(address);
                }
            });
        }
    }

    @Override
    public String TAG() {
        return "MirrorSearchNewDriver";
    }

    /**
     * Static helper that takes the driver: way point mode returns the address and finishes, and
     * otherwise the destination model starts navigation, with hasHistory passed through.
     */
    static void navigateTo(MirrorSearchNewDriver that, SearchAddress address, boolean hasHistory) {
        if (that.searchType == 9) {
            Bundle data = new Bundle();
            data.putParcelable("KEY_WAY_POINT", address);
            that.setResult(Activity.RESULT_OK, data);
            that.finish();
        } else {
            that.destinationModel.navigation(that.getContext(), address, hasHistory);
        }
    }

    /**
     * Shared one-decimal formatter, used only in SearchAddressBinder.onBindView.
     */
    private static final DecimalFormat distanceFormat = new DecimalFormat("0.0");

    /**
     * Opens the detail layer with this driver's search type. It is skipped when the top driver is
     * already a detail or route layer, so repeated taps do not stack layers; result code 35 is
     * used in way point mode and 0 otherwise.
     */
    static void openSearchDetail(MirrorSearchNewDriver that, String name, List<SearchAddress> addresses, boolean canLoadMore) {
        SearchResultDriverData searchDatas = new SearchResultDriverData();
        searchDatas.setKeyWord(name);
        searchDatas.setPoiItems(addresses);
        Bundle bundle = new Bundle();
        bundle.putParcelable("SEARCH_DATA", searchDatas);
        bundle.putInt("search_type", that.searchType);
        bundle.putBoolean("KEY_SHOW_NEARBY_SEARCH", true);
        bundle.putBoolean("canLoadMore", canLoadMore);
        int resultCode = 0;
        if (that.searchType == 9) {
            resultCode = 35;
        }
        if (that.getDriverManager() == null) {
            return;
        }
        Object top = that.getDriverManager().getTop();
        boolean isTop = top instanceof MirrorSearchDetailDriver || top instanceof MirrorRouteDriver;
        if (!isTop) {
            MirrorSearchDetailDriver driver = new MirrorSearchDetailDriver();
            that.getDriverManager().startForResult(driver, bundle, resultCode);
        }
    }

    /**
     * Keyword POI search: the loading dialog is dismissed first in each handler. Only a success
     * code with a non-empty list saves history and opens the detail layer; an empty list shows the
     * no-result toast, and other codes go to mirrorToastSearchResult.
     */
    private void searchKeyword(SearchAddress item) {
        MirrorBaseModel.getPoiByKeyWord(getContext(), item)
                .map(poiResultData -> poiResultData)
                .onErrorReturn(t -> null)
                .subscribe(new DisposedObserver<PoiResultData>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        MToast.show(getContext(), R.string.search_result_null);
                        MirrorLoadingUtils.dismiss();
                    }

                    @Override
                    public void onNext(PoiResultData data) {
                        MirrorLoadingUtils.dismiss();
                        if (data == null) return;
                        int rCode = data.getCode();
                        if (data.getCode() == AMapException.CODE_AMAP_SUCCESS) {
                            List<SearchAddress> list = data.getAddresses();
                            if (list == null || list.isEmpty()) {
                                MToast.show(getContext(), R.string.search_result_null);
                                return;
                            }
                            UserHistoryDao.get().addHistory(getContext(), item);
                            openResultDetail(item, list);
                        } else {
                            MirrorBaseModel.mirrorToastSearchResult(getContext(), rCode, "");
                        }
                    }
                });
    }

    /**
     * Starts the detail layer for result: code 35 when searchType is 9, 111 when it is 8, and 0
     * otherwise. History is saved before starting, and a RESULT_OK coming back is handled in
     * onLayerResult.
     */
    private void openResultDetail(SearchAddress address, List<SearchAddress> searchList) {
        SearchResultDriverData searchDatas = new SearchResultDriverData();
        searchDatas.setKeyWord(address.getName());
        searchDatas.setPoiItems(searchList);
        Bundle bundle = new Bundle();
        bundle.putParcelable("SEARCH_DATA", searchDatas);
        bundle.putInt("search_type", searchType);
        bundle.putBoolean("KEY_SHOW_NEARBY_SEARCH", true);
        int resultCode = 0;
        if (searchType == 9) {
            resultCode = 35;
        } else if (searchType == 8) {
            resultCode = 111;
        }
        UserHistoryDao.get().addHistory(getContext(), address);
        if (getDriverManager() != null) {
            MirrorSearchDetailDriver driver = new MirrorSearchDetailDriver();
            getDriverManager().startForResult(driver, bundle, resultCode);
        }
    }

}
