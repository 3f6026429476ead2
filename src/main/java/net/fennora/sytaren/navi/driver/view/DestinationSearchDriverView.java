/*
 * A destination search screen: typing in the edit box is debounced into AMap input-tip queries,
 * and the results are listed in a RecyclerView as SearchAddressBinder rows. initView inflates and
 * binds the views, then bindListeners wires the controls and starts the live-search subscription
 * through addEditTextWatcher, and finally the view registers for map theme changes. onAddToMap
 * sets the hint and go-here mode from the order id and opens the keyboard. onRemove hides the
 * keyboard and disposes the subscription; addEditTextWatcher must be called again before live
 * search resumes. Row taps, the enter key and the search button reach the host through
 * OnActionListener.
 */
package net.fennora.sytaren.navi.driver.view;

import android.Manifest;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.inter.CoverInputView;
import net.fennora.sytaren.common.recycler.RecyclerViewHolder;
import net.fennora.sytaren.common.recycler.ViewBinder;
import net.fennora.sytaren.common.recycler.ViewRecyclerAdapter;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.driver.model.SearchResult;
import net.fennora.sytaren.navi.layer.model.EditTextObservable;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 目的地搜索界面
 */
public class DestinationSearchDriverView extends RelativeLayout implements OnThemeChangedListener {
    /**
     * Emptied and refilled on every showResult call; it holds one binder per listed address.
     */
    private ViewRecyclerAdapter adapter = new ViewRecyclerAdapter();
    private View topContainer;
    private ImageView backIcon;
    private EditText searchEditText;
    private ImageView deleteIcon;
    private ProgressBar progressBar;
    private TextView enterView;
    private RecyclerView resultList;
    private OnActionListener actionListener;
    /**
     * True only when the last onAddToMap order id was -1. Binders read it while binding, so rows
     * already on screen are not refreshed when it changes.
     */
    private boolean isGoHereMode;

    public interface OnActionListener {
        void onBackClick();

        void onKeywordItemClick(SearchAddress address);

        void onPoiItemClick(SearchAddress address);

        void onItemNavigationClick(SearchAddress address);
    }

    public DestinationSearchDriverView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Works only when fine location is granted. Focus is requested at once, and the soft keyboard
     * is asked for 100 ms later through the view's message queue. The null check covers a missing
     * input method service.
     */
    private void showKeyboard() {
        if (PermissionCheck.checkPermissionGrant(locationPermissions)) {
            searchEditText.requestFocus();
            postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(searchEditText, 0);
                }
            }, 100);
        }
    }

    /**
     * Start point of a list drag. 0 on either axis means "not recorded", and ACTION_UP resets both
     * to 0.
     */
    private float touchDownX, touchDownY;

    /**
     * The start point is recorded on the first MOVE, not on DOWN. Later moves compare squared
     * distance with 100, a 10 px radius. Example: start (50,50) and move to (56,58) gives
     * 36+64=100, so nothing happens; moving to (57,58) gives 113 and hides the keyboard. Always
     * returns false so the RecyclerView still scrolls.
     */
    private boolean handleListTouch(View v, MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                touchDownX = 0;
                touchDownY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchDownX != 0 && touchDownY != 0) {
                    float curX = ev.getX();
                    float curY = ev.getY();
                    float offX = curX - touchDownX;
                    float offY = curY - touchDownY;
                    float distance2 = offX * offX + offY * offY;
                    if (distance2 > 100) {
                        // The keyboard is left open while the media projection service reports a
                        // connection.
                        if (!MediaProjectService.getInstance().isProjectionConnected()) {
                            KeyboardStatus.hideKeyboard(getContext());
                        }
                    }
                } else {
                    touchDownX = ev.getX();
                    touchDownY = ev.getY();
                }
                break;
        }
        return false;
    }

    public static final int DEFAULT_FLAG = 0;

    /**
     * One row per SearchAddress. The keyword is kept so the name can be highlighted.
     */
    class SearchAddressBinder extends ViewBinder<SearchAddress> {
        String keyword;

        SearchAddressBinder(String keyword, SearchAddress data) {
            super(data);
            this.keyword = keyword;
        }

        @Override
        public int getLayoutId() {
            return R.layout.driver_common_destination_item_view;
        }

        @Override
        public void onBindView(RecyclerViewHolder holder, SearchAddress data) {
            View orderView = holder.getView(R.id.ll_left_action);
            ImageView typeIcon = (ImageView) holder.getView(R.id.iv_type);
            TextView nameView = (TextView) holder.getView(R.id.tv_address);
            TextView districtView = (TextView) holder.getView(R.id.tv_district);
            TextView goNaviView = (TextView) holder.getView(R.id.tv_navigation);
            ImageView searchNearView = (ImageView) holder.getView(R.id.iv_nearby_search);
            Theme theme = ThemeManager.get().getMapTheme();
            // Both extra buttons are hidden at the start of every bind so a reused row never keeps
            // buttons from an earlier item. Only a type 2 item in go-here mode shows the navigate
            // button again.
            goNaviView.setVisibility(View.GONE);
            searchNearView.setVisibility(View.GONE);
            // Types 0 and 1 get the tip icon and type 2 the POI icon. Any other type leaves the
            // icon unchanged.
            switch (data.getType()) {
                case 0:
                case 1:
                    typeIcon.setImageDrawable(theme.drawable(DestinationSearchDriverView.this.getContext(), R.drawable.general_icon_search_item_type_tip));
                    if (isGoHereMode) {
                        goNaviView.setVisibility(View.GONE);
                        searchNearView.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    typeIcon.setImageDrawable(theme.drawable(DestinationSearchDriverView.this.getContext(), R.drawable.general_icon_search_item_type_poi));
                    if (isGoHereMode) {
                        goNaviView.setVisibility(View.VISIBLE);
                        goNaviView.setCompoundDrawablesWithIntrinsicBounds(null
                                , theme.drawable(DestinationSearchDriverView.this.getContext(), R.drawable.general_icon_search_item_go)
                                , null, null);
                        searchNearView.setVisibility(View.GONE);
                    }
                    break;
            }
            // An empty keyword shows the plain name. Otherwise the name is rendered as HTML with
            // the keyword highlighted by formatToEm.
            if (TextUtils.isEmpty(keyword)) {
                nameView.setText(data.getName());
            } else {
                String nameWithEm = DestinationSearchDriverView.this.formatToEm(data.getName(), keyword);
                nameView.setText(Html.fromHtml(nameWithEm));
            }
            String district = data.getDistrict();
            // The district line is collapsed when empty so the name takes its space.
            districtView.setVisibility(TextUtils.isEmpty(district) ? GONE : VISIBLE);
            districtView.setText(district);
            // Types 0 and 1 go to onKeywordItemClick and type 2 to onPoiItemClick. Other types do
            // nothing when tapped.
            orderView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (actionListener != null) {
                        switch (data.getType()) {
                            case 0:
                            case 1:
                                actionListener.onKeywordItemClick(data);
                                break;
                            case 2:
                                actionListener.onPoiItemClick(data);
                                break;
                        }
                    }
                }
            });
            goNaviView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (actionListener != null) {
                        actionListener.onItemNavigationClick(data);
                    }
                }
            });
            // Always routes to onKeywordItemClick, whatever the item type.
            searchNearView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (actionListener != null) {
                        actionListener.onKeywordItemClick(data);
                    }
                }
            });
        }
    }

    /**
     * Replaces every exact, case-sensitive occurrence of keyword with a font-tagged copy in
     * theme_color. For example, "Central Park" with keyword "Park" becomes "Central <font
     * color='…'>Park</font>". Null or empty text returns "".
     */
    private String formatToEm(String text, String keyword) {
        if (text == null || text.length() == 0)
            return "";
        return text.replace(keyword, "<font color='" + getResources().getColor(R.color.theme_color)
                + "'>" + keyword + "</font>");
    }

    /**
     * Non-null while live search is subscribed. addEditTextWatcher checks it so a second call does
     * not start a second pipeline.
     */
    private Disposable searchDisposable;

    public void addEditTextWatcher() {
        if (searchDisposable == null) {
            // The city code is read once per subscription, so a later city change only takes
            // effect after onRemove and a new addEditTextWatcher.
            String city = SpUtil.getCityCode(getContext());
            // The debounce emits on the main thread 300 ms after typing stops, so the filter step
            // can touch views. Work then moves to the io scheduler, and switchMap disposes the
            // previous query whenever a newer keyword arrives, so a late reply for an old keyword
            // is never shown.
            searchDisposable = EditTextObservable.onTextChange(searchEditText)
                    .debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .filter(sequence -> {
                        // This step never drops anything and exists for its side effects. The
                        // delete icon shows for any characters, even spaces. The enter button
                        // shows only for non-blank text. Blank text also stops the spinner and
                        // clears the list.
                        int totalLength = sequence.length();
                        int validLength = sequence.toString().trim().length();
                        deleteIcon.setVisibility(totalLength > 0 ? VISIBLE : GONE);
                        if (validLength > 0) {
                            enterView.setVisibility(View.VISIBLE);
                        } else {
                            enterView.setVisibility(View.GONE);
                            progressBar.setVisibility(GONE);
                            showResult(null);
                        }
                        return true;
                    })
                    .observeOn(Schedulers.io())
                    .map(CharSequence::toString)
                    .switchMap(keyword -> Observable.create((ObservableEmitter<SearchResult> emitter) -> {
                        // Blank keywords complete without a result, which leaves the list that the
                        // filter step already cleared.
                        if (keyword.trim().isEmpty()) {
                            emitter.onComplete();
                            return;
                        }
                        InputtipsQuery inputQuery = new InputtipsQuery(keyword, city);
                        // Query results are biased to the current location when one is known.
                        // Without a location only the keyword and city are sent.
                        LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
                        if (info != null) {
                            LatLonPoint point = new LatLonPoint(info.latitude, info.longitude);
                            inputQuery.setLocation(point);
                        }

                        Inputtips inputtips = new Inputtips(getContext(), inputQuery);
                        // Every reply produces exactly one SearchResult carrying the keyword and
                        // response code. Addresses are added only when the code is 1000 and the
                        // tip list is non-empty, so failures and empty replies arrive as an empty
                        // result with their code.
                        inputtips.setInputtipsListener((tipList, rCode) -> {
                            SearchResult result = new SearchResult();
                            result.setKeyWord(keyword);
                            result.setCode(rCode);
                            // 1000: request succeeded
                            if (rCode == 1000) {
                                if (tipList != null && !tipList.isEmpty()) {
                                    SearchResultUtil.printTips(tipList);
                                    List<SearchAddress> addressList = SearchResultUtil.convertTipList(tipList);
                                    result.addAll(addressList);
                                    emitter.onNext(result);
                                    emitter.onComplete();
                                } else {
                                    emitter.onNext(result);
                                    emitter.onComplete();
                                }
                            } else {
                                emitter.onNext(result);
                                emitter.onComplete();
                            }
                        });
                        // Both timeouts are set to 5000 ms on the shared ServiceSettings instance
                        // before each request.
                        ServiceSettings.getInstance().setConnectionTimeOut(5 * 1000);
                        ServiceSettings.getInstance().setSoTimeOut(5 * 1000);
                        inputtips.requestInputtipsAsyn();
                        // Posted to the main thread because this block runs on the io scheduler.
                        // The spinner replaces the delete icon until a result or error arrives.
                        post(() -> {
                            progressBar.setVisibility(VISIBLE);
                            deleteIcon.setVisibility(GONE);
                        });
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(e -> {
                                // An error in one query hides the spinner, restores the delete
                                // icon and clears the list. It is then swallowed, so the outer
                                // subscription survives and later typing still searches.
                                progressBar.setVisibility(GONE);
                                deleteIcon.setVisibility(VISIBLE);
                                showResult(null);
                            })
                            .onErrorResumeNext(e -> Observable.empty()))
                    .subscribe(data -> {
                        // Runs on the main thread for every emitted result, including empty ones.
                        progressBar.setVisibility(GONE);
                        deleteIcon.setVisibility(VISIBLE);
                        showResult(data);
                    });
        }
    }

    public void onAddToMap(DriverData data) {
        int orderId = data.getOrderId();
        // Any order id other than -1 turns go-here mode off. Hints: 7 favorite, 0 home, 1 company,
        // and every other id the general destination hint.
        isGoHereMode = orderId == -1;
        switch (orderId) {
            case 7:
                searchEditText.setHint(R.string.top_please_input_fav);
                break;
            case 0:
                searchEditText.setHint(R.string.top_please_input_home);
                break;
            case 1:
                searchEditText.setHint(R.string.top_please_input_company);
                break;
            default:
                searchEditText.setHint(R.string.please_input_destination);
                break;
        }
        showKeyboard();
    }

    /**
     * Disposes the live search and clears the field, so addEditTextWatcher can subscribe again
     * later.
     */
    public void onRemove() {
        KeyboardStatus.hideKeyboard(getContext());
        if (searchDisposable != null) {
            if (!searchDisposable.isDisposed()) {
                searchDisposable.dispose();
            }
            searchDisposable = null;
        }
    }

    /**
     * Only the screen chrome is restyled here. Result rows read the current map theme themselves
     * each time they are bound.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        backIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
        setBackgroundColor(theme.color(R.color.C_Main_BG));
        topContainer.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_map_inputbox));
        searchEditText.setTextColor(theme.color(R.color.C_InputBox_Txt));
        searchEditText.setHintTextColor(theme.color(R.color.C_InputBox_Tips));
        enterView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_map_search_enter));
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public DestinationSearchDriverView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DestinationSearchDriverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * bindListeners runs before the adapter is attached and also starts the live search. The view
     * then registers itself with ThemeManager for map theme changes.
     */
    private void initView(Context context) {
        inflate(context, R.layout.driver_destination_search_view, this);
        topContainer = findViewById(R.id.ll_top_container);
        backIcon = findViewById(R.id.iv_back);
        searchEditText = findViewById(R.id.et_search);
        deleteIcon = findViewById(R.id.iv_delete);
        progressBar = findViewById(R.id.pb_searching);
        enterView = findViewById(R.id.tv_enter);
        resultList = findViewById(R.id.search_result_view);
        bindListeners();
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultList.setAdapter(adapter);
        ThemeManager.get().addMapThemeChangeListener(this);
    }

    /**
     * Always clears first, so null simply empties the list. A non-null result passes its code and
     * keyword to BaseSearchModel.toastSearchResult and then adds one row per address.
     */
    private void showResult(SearchResult result) {
        adapter.removeAll();
        if (result != null) {
            BaseSearchModel.toastSearchResult(getContext(), result.getCode(), result.getKeyWord());
            for (SearchAddress address : result.getAddresses()) {
                adapter.addView(new SearchAddressBinder(result.getKeyWord(), address));
            }
        }
    }

    /**
     * Shared by the enter button and the hardware Enter key. A blank field only shows a toast.
     * Otherwise, when a listener is set, the keyboard is hidden and the typed text is sent as a
     * type 0 SearchAddress, the same type as a tip row.
     */
    private OnSingleClickListener searchClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            String keyword = searchEditText.getText().toString().trim();
            if (TextUtils.isEmpty(keyword)) {
                CToast.show(R.string.please_input_search_content);
            } else {
                if (actionListener != null) {
                    KeyboardStatus.hideKeyboard(getContext());
                    SearchAddress address = new SearchAddress();
                    address.setName(keyword);
                    address.setType(0);
                    actionListener.onKeywordItemClick(address);
                }
            }
        }
    };

    private final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    private void bindListeners() {
        backIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onBackClick();
                }
            }
        });
        deleteIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Clearing the text is picked up by the text watcher, which hides the delete and
                // enter views and empties the list.
                searchEditText.setText(R.string.nullstring);
                // Requires the context to be a BaseActivity. If the top cover view takes input,
                // its content is cleared too.
                BaseCoverLayout coverRoot = ((BaseActivity) getContext()).getCoverRoot();
                if (coverRoot != null) {
                    if (coverRoot.getTopView() instanceof CoverInputView) {
                        ((CoverInputView) coverRoot.getTopView()).clearInputContent();
                    }
                }
            }
        });
        enterView.setOnClickListener(searchClickListener);
        resultList.setOnTouchListener(this::handleListTouch);
        // Acts on key up only, so one Enter press triggers one search. Returning true keeps the
        // key from the edit box.
        searchEditText.setOnKeyListener((view, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                searchClickListener.onSingleClick(searchEditText);
                return true;
            }
            return false;
        });
        // While fine location is not granted, a touch down is consumed so the field gets no focus.
        // When a top activity exists, a permission check is started with 6.
        searchEditText.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean isGranted = PermissionCheck.checkPermissionGrant(locationPermissions);
                if (!isGranted) {
                    if (ActivityStackManager.getInstance().getTopActivity() != null
                            && !PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        PermissionCheck.startCheckPermission(6);
                    }
                    return true;
                }
            }
            return false;
        });
        // Live search is active from construction until onRemove.
        addEditTextWatcher();
    }
}
