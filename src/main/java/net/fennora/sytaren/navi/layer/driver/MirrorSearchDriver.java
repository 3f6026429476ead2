/*
 * Runs the destination search layer of the mirrored map screen. Typed text is debounced into map
 * input-tip lookups, and the points of interest they return fill a list. An explicit search runs a
 * keyword POI query and opens the detail driver with its hits. Text reaches tips through the Rx
 * chain built in addEditTextWatcher, which calls requestTips and hands each SearchResult to
 * showSearchResult; a list row or an item picked from the BacKMirrorTools soft-input bar goes
 * through openAddress. searchType, read from the arguments in onCreate, picks the input hint and
 * the detail driver's request code, and onLayerResult passes matching results back.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.common.view.OnTouchClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.PoiResultData;
import net.fennora.sytaren.navi.driver.bean.SearchResultDriverData;
import net.fennora.sytaren.navi.driver.model.SearchResult;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.adapter.MirrorSearchAdapter;
import net.fennora.sytaren.navi.layer.adapter.MirrorSearchBinder;
import net.fennora.sytaren.navi.layer.adapter.MirrorSearchHolder;
import net.fennora.sytaren.navi.layer.model.EditTextObservable;
import net.fennora.sytaren.navi.layer.model.MirrorBaseModel;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.sdk_communication.PXCService;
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
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.NumberKeyboardView;

public class MirrorSearchDriver extends MirrorBaseDriver {

    /**
     * Also used as a visibility value for inputTipsView; 0 equals View.VISIBLE, so passing it
     * shows the view.
     */
    public static final int DEFAULT_TYPE = 0;
    /**
     * Holds one SearchAddressBinder per tip; removeAll empties it before every new result, on
     * explicit search and in onPause.
     */
    final MirrorSearchAdapter adapter = new MirrorSearchAdapter();
    TextView inputTipsView;
    View searchContainer;
    private View searchBgLayout;
    private View inputBg;
    private ImageView backButton;
    private EditText inputEdit;
    private TextView searchButton;
    private MirrorCommonEmptyView emptyView;
    private ImageView searchIcon;
    /**
     * Keyword of the previous requestTips call, compared case-insensitively to skip a repeat
     * lookup while results are still shown.
     */
    private String lastKeyword;
    private RecyclerView recyclerView;
    /**
     * Read from the "search_type" argument in onCreate, with -1 when absent; 0, 1, 8 and 9 get
     * their own hints, and 8 and 9 also pick the request codes in openSearchDetail.
     */
    private int searchType;
    /**
     * Shared by all binders to print distances in kilometres with exactly one decimal, for example
     * 800 m as "0.8".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.0");
    /**
     * Subscription of the text-watch chain; null means no watcher is active, so addEditTextWatcher
     * builds one and onPause disposes it and clears it.
     */
    private Disposable disposable;

    @Override
    public String TAG() {
        return "MirrorSearchDriver";
    }

    @Override
    public String[] getBizTypes() {
        return new String[] {
                "navigation_search",
        };
    }

    @Override
    public int getLayoutId() {
        return R.layout.mirror_search_result_land;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    /**
     * Binds the views, sets up the list and input, then chooses a hint from searchType; listeners
     * are bound last, after every view field has been assigned.
     */
    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        searchBgLayout = rootView.findViewById(R.id.ll_search_bg);
        searchContainer = rootView.findViewById(R.id.cl_search_container);
        inputBg = rootView.findViewById(R.id.bg_input);
        backButton = rootView.findViewById(R.id.iv_back);
        searchIcon = rootView.findViewById(R.id.iv_search);
        inputEdit = rootView.findViewById(R.id.et_input);
        searchButton = rootView.findViewById(R.id.tv_search);
        emptyView = rootView.findViewById(R.id.tv_empty_error);
        inputTipsView = rootView.findViewById(R.id.tv_input_tips);

        // In landscape the card gets fixed dp margins of 12 left, 16 top, 12 right and 10 bottom;
        // the change is made on the live LayoutParams object without calling setLayoutParams.
        if (OrientationManager.get().isLand(getContext())) {
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchBgLayout.getLayoutParams();
            params.leftMargin = DimenUtil.dp2PixelSize(getContext(), 12);
            params.topMargin = DimenUtil.dp2PixelSize(getContext(), 16);
            params.rightMargin = DimenUtil.dp2PixelSize(getContext(), 12);
            params.bottomMargin = DimenUtil.dp2PixelSize(getContext(), 10);
        }
        OutlineProvider.clipRoundRect(inputBg, R.dimen.r_3);
        recyclerView = rootView.findViewById(R.id.mirror_search_result_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        BacKMirrorTools.Companion.addOnCloseInputWhenScrolled(recyclerView);
        // Outside a BaseActivity the system keyboard is suppressed, because typing there goes
        // through the soft input registered via BacKMirrorTools.
        if (!(getContext() instanceof BaseActivity))
            NumberKeyboardView.hideEditTextKeyboard(inputEdit);
        inputEdit.requestFocus();
        initInput();
        // With no argument, -1 falls through to the end-point hint; for example type 9 shows the
        // way-point hint and type 8 the room-destination hint.
        searchType = getArguments().getInt("search_type", -1);
        if (searchType == 0){
            inputEdit.setHint(R.string.please_input_home);
        } else if (1 == searchType){
            inputEdit.setHint(R.string.please_input_company);
        } else if (9 == searchType){
            inputEdit.setHint(R.string.please_input_way_point_address);
        }else if(8 == searchType){
            inputEdit.setHint(R.string.please_input_room_destination);
        }else {
            inputEdit.setHint(R.string.please_input_end_point);
        }
        bindListeners();
    }

    @Override
    protected boolean needAutoCheckLocationPermission() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        hideSoftInput(inputEdit);
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        BacKMirrorTools.Companion.unRegitSoftInput();
        hideSoftInput(inputEdit);
        super.onDestroy();
    }

    /**
     * Result codes 110 and 109 are forwarded for any request code, and the layer is popped with a
     * mirror back press. RESULT_OK from request 35 or 111, the codes openSearchDetail uses for
     * search types 9 and 8, is passed up with its data before finishing. Returns false when
     * nothing matched.
     */
    @Override
    public boolean onLayerResult(int requestCode, int resultCode, Bundle data) {
        super.onLayerResult(requestCode, resultCode, data);
        if (110 == resultCode ||
            109 == resultCode) {
            setResult(resultCode);
            LayerManager.get().pressMirrorBack();
            return true;
        } else if (35 == requestCode && resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data);
            finish();
            return true;
        } else if (111 == requestCode && resultCode == Activity.RESULT_OK){
            setResult(resultCode, data);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Restores focus, marks the field activated for onResumeAttach, schedules cursor and
     * soft-input setup, and attaches the text watcher.
     */
    @Override
    public void onResume() {
        super.onResume();
        inputEdit.requestFocus();
        inputEdit.setActivated(true);
        // Moves the cursor to the end of the text. It registers the mirror soft input only when
        // not truly mirroring and this driver is the top driver of the top AMapLayer, so a late
        // run after navigation away does nothing.
        final Runnable runnable = () -> {
            final Editable text = inputEdit.getText();
            if (text != null) {
                int length = text.length();
                inputEdit.setSelection(length, length);
            }
            if (!MediaProjectService.getInstance().isTrueMirror()) {
                Layer top = LayerManager.get().getTop();
                if (top instanceof AMapLayer) {
                    if (((AMapLayer) top).getTopDriver() instanceof MirrorSearchDriver) {
                        registerSoftInput(inputEdit);
                    }
                }
            }
        };
        // For home and company (types 0 and 1) the setup runs only on an empty field; if text is
        // already present, the keyboard stays hidden outside a BaseActivity. Every other type
        // always schedules it 250 ms later.
        if (searchType == 0 || searchType == 1) {
            if (TextUtils.isEmpty(inputEdit.getText().toString())) {
                CBThreadPoolExecutor.runOnMainThread(runnable, 250);
            } else {
                if (!(getContext() instanceof BaseActivity))
                    NumberKeyboardView.hideEditTextKeyboard(inputEdit);
            }
        } else {
            CBThreadPoolExecutor.runOnMainThread(runnable, 250);
        }
        // Safe to call on every resume: a new chain is built only while disposable is null, which
        // onPause ensures.
        addEditTextWatcher();
    }

    @Override
    public void onResumeAttach() {
        super.onResumeAttach();
        L.d(TAG(), "onResumeAttach() ->>> hasFocus: " + inputEdit.hasFocus() + " activated: " + inputEdit.isActivated());
        // The activated flag is set in onResume, so the soft input is re-registered only after
        // that has run.
        if (inputEdit.isActivated()) {
            inputEdit.requestFocus();
            registerSoftInput(inputEdit);
        }
    }

    /**
     * Disposes the watcher and nulls the field so the next onResume subscribes again, then clears
     * the list and hides the keyboard.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
            disposable = null;
        }
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
        adapter.removeAll();
        hideSoftInput(inputEdit);
    }

    /**
     * Chooses the card background by orientation, and in portrait by whether the context is an
     * Activity. notifyDataSetChanged makes binders rebind, and onBindView reads its colors from
     * the current map theme.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        if (OrientationManager.get().isLand(getContext())) {
            searchBgLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
        } else {
            if (getContext() instanceof Activity) {
                searchBgLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default_phone));
            } else {
                searchBgLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default));
            }
        }
        inputBg.setBackground(theme.drawable(getContext(), R.drawable.theme_search_input_bg));
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        searchIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_searchbar_ic_search));
        inputEdit.setHintTextColor(theme.color(R.color.c_t8));
        inputEdit.setTextColor(theme.color(R.color.c_t1));
        GeneralUtil.setEditTextCursorDrawable(inputEdit,
                theme.drawable(getContext(), R.drawable.theme_edittext_cursor));
        searchButton.setTextColor(theme.colorStateList(R.color.theme_title_input_search_color));
        searchButton.setBackground(theme.drawable(getContext(), R.drawable.theme_button_rect));
        emptyView.onThemeChanged(theme);
        adapter.notifyDataSetChanged();
        inputTipsView.setTextColor(theme.color(R.color.c_t12));
    }

    private void bindListeners() {
        // Retry from the empty view: clearing the text and restoring it makes the text-change
        // stream emit again, so tips are requested anew. The adapter is empty at that point, so
        // requestTips does not skip the same keyword. The cursor is moved to the end in a task on
        // the main thread.
        emptyView.setClickListener(() -> {
            final CharSequence keyword = inputEdit.getText();
            inputEdit.setText("");
            inputEdit.setText(keyword);
            CBThreadPoolExecutor.runOnMainThread(() -> inputEdit.setSelection(keyword.length()));
        });
        inputEdit.setOnTouchListener(touchListener);
        backButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
    }


    /**
     * Posts the request to the view's queue so the keyboard is asked for only after pending view
     * work has run; flags 0 give a plain show request.
     */
    private void showSoftInput2(final View view) {
        if(view == null) {
            return;
        }
        view.post(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        });
    }

    /**
     * Only for an LHU build or a BaseActivity context: the keyboard gets a search action key
     * without extract or fullscreen UI, and the keyboard is shown at once only when fine location
     * permission is granted.
     */
    private void initInput() {
        if (Config.isLHU() || getContext() instanceof BaseActivity) {
            inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            inputEdit.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                // The search action is always consumed by returning true; the keyboard closes only
                // when text was present, because clickSearch2 shows a toast and returns on blank
                // input.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    clickSearch2(inputEdit);
                    if (!TextUtils.isEmpty(inputEdit.getText())) {
                        hideSoftInput(inputEdit);
                    }
                    return true;
                }
                return false;
            });
            if (PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
                showSoftInput2(inputEdit);
            }
        }
    }

    /**
     * Text changes are debounced by 300 ms on the main thread, and updateSearchButton drops blank
     * text. switchMap disposes a pending tips request when newer text arrives, so only the latest
     * keyword's result reaches showSearchResult on the main thread. The city code is read once,
     * when the chain is built.
     */
    public void addEditTextWatcher() {
        if (disposable == null) {
            final String cityCode = SpUtil.getCityCode(getContext());
            disposable = EditTextObservable.onTextChange(inputEdit).debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .filter(this::updateSearchButton).observeOn(Schedulers.io()).map(CharSequence::toString)
                    .switchMap(keyword -> Observable.<SearchResult>create(emitter -> requestTips(keyword, cityCode, emitter))
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()))
                    .subscribe(this::showSearchResult, throwable -> showSearchResult(null));
        }
    }

    /**
     * Hooks the field to the BacKMirrorTools soft input and hides the tips view whenever car input
     * is supported, the build is LHU or the context is a BaseActivity. With the screen off or
     * locked and no car input, a toast is shown, but registration still goes ahead.
     */
    private void registerSoftInput(EditText editText) {
        if ((PXCService.getInstance(getContext()).getPXCForCar().supportCarInput() || Config.isLHU()) || getContext() instanceof BaseActivity) {
            inputTipsView.setVisibility(View.GONE);
        }
        if (ScreenBrightnessUtils.isScreenOffOrLocked() && !PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
            MToast.show(R.string.not_support_operation_unlock_screen);
        }
        BacKMirrorTools.Companion.registSoftInput(editText, new BacKMirrorTools.EditFinishCallBack() {
            @Override
            public void onEditDown() {
                L.d(TAG(), "onEditDown() ->");
                clickSearch2(editText);
            }

            // Maps a position in the soft-input list to the adapter binder at that index; every
            // binder added by showSearchResult is a SearchAddressBinder, which the cast depends
            // on. Positions at or past the list size are ignored.
            @Override
            public Void onItemClick(int position) {
                L.d(TAG(), "onItemClick()");
                List<MirrorSearchBinder> result = adapter.getViewBinders();
                if(result == null) {
                    return null;
                }
                if(result.size() > 0 && result.size() > position) {
                    SearchAddressBinder binder = (SearchAddressBinder) (result.get(position));
                    if(binder != null && binder.getAddress() != null) {
                        openAddress(binder.getAddress());
                    }
                }
                return null;
            }

            @Override
            public void onTextChanged(String text) {
                // Emptied text hides the result container and, without car input support, shows
                // the tips view; non-empty text changes nothing here.
                if (TextUtils.isEmpty(text) || text.length() <= 0) {
                    searchContainer.setVisibility(View.GONE);
                    if (!PXCService.getInstance(getContext()).getPXCForCar().supportCarInput()) {
                        inputTipsView.setVisibility(DEFAULT_TYPE);
                    }
                }
            }

            @Override
            public void setShadeState(boolean isNeedShade) {
                if (PXCService.getInstance(getContext()).getPXCForCar().supportCarInput() || Config.isLHU()
                        || getContext() instanceof BaseActivity) {
                    inputTipsView.setVisibility(View.GONE);
                } else {
                    inputTipsView.setVisibility(isNeedShade ? DEFAULT_TYPE : View.GONE);
                    if (isNeedShade) {
                        adapter.getViewBinders().clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public boolean getShadeState() {
                return false;
            }

            @Override
            public Void onLoadMore() {
                return null;
            }
        });
    }

    /**
     * Closes the keyboard through the map view's window token rather than the field's own token;
     * this requires getMapView to return a TextureMapView, or the cast throws.
     */
    private void hideSoftInput(EditText editText) {
        if (editText == null) return;
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        L.d(TAG(), "imm.isActive()  ==  " + imm.isActive());
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(((TextureMapView) getMapView()).getWindowToken(), 2);
        }
    }


    /**
     * Single-click guard shared by the back and search buttons; the view id picks the action.
     */
    private final OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (R.id.iv_back == view.getId()) {
                LayerManager.get().pressMirrorBack();
            } else if (R.id.tv_search == view.getId()) {
                BacKMirrorTools.Companion.stopSafeDriveOverlay();
                clickSearch2(inputEdit);
            }
        }
    };

    /**
     * Every touch-down on the field hides the pop-up selection first; the default handling of the
     * event is then returned.
     */
    private OnTouchClickListener touchListener = new OnTouchClickListener() {
        @Override
        public boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                BacKMirrorTools.Companion.hidePopSelect(inputEdit);
            }
            return super.onTouch(v, event);
        }

        @Override
        public void onSingleClick(@NonNull View v, boolean isTouchEvent) {
            // Registering the soft input is delayed 10 ms behind the click. An empty field also
            // shows the tips view, unless the build is LHU, the context is a BaseActivity, or car
            // input is supported.
            v.postDelayed(() -> {
                registerSoftInput(inputEdit);
            }, 10);
            if (TextUtils.isEmpty(inputEdit.getText().toString()) && !Config.isLHU() && !(getContext() instanceof BaseActivity)) {
                inputTipsView.setVisibility(PXCService.getInstance(getContext()).getPXCForCar().supportCarInput() ? View.GONE : View.VISIBLE);
            }
        }
    };

    /**
     * Explicit search: a trimmed blank keyword shows a toast and stops; otherwise it shows
     * loading, clears the list, shows the container, and runs a POI keyword search on a type 0
     * address that is also saved to history.
     */
    private void clickSearch2(EditText editText) {
        String keyword = editText.getText().toString().trim();
        L.d(TAG(), "clickSearch() ->>> keyword: " + keyword);
        if (TextUtils.isEmpty(keyword) || keyword.replaceAll(" ", "").isEmpty()) {
            MToast.show(getContext(), R.string.please_input_search_content);
            return;
        }
        MirrorLoadingUtils.show(getContext());
        adapter.removeAll();
        searchContainer.setVisibility(View.VISIBLE);
        SearchAddress address = new SearchAddress();
        address.setName(keyword);
        address.setType(0);
        searchPoi(address);
        UserHistoryDao.get().addHistory(getContext(), address);
    }

    /**
     * Used as the Rx filter predicate, so it runs for every debounced text. Only spaces are
     * stripped, so "   " counts as empty: the button is disabled, tips may be shown, and false
     * drops the text from the chain.
     */
    private boolean updateSearchButton(CharSequence s) throws Throwable {
        boolean isEmpty = s.toString().replaceAll(" ", "").isEmpty();
        searchButton.setEnabled(!isEmpty);
        if (isEmpty && !Config.isLHU() && !(getContext() instanceof BaseActivity)) {
            inputTipsView.setVisibility(PXCService.getInstance(getContext()).getPXCForCar().supportCarInput() ? View.GONE : View.VISIBLE);
        }
        return !isEmpty;
    }

    /**
     * Runs on the io scheduler inside Observable.create and must end the emitter on every branch.
     * A same keyword while results are shown completes with no item, so the list stays as it is.
     * Blank input emits an empty SearchResult, which showSearchResult turns into the no-result
     * view. Otherwise an input-tip query is sent.
     */
    private void requestTips(String keyWord, String cityCode, ObservableEmitter emitter) throws Throwable {
        boolean isSameKeyWord = !TextUtils.isEmpty(lastKeyword) && lastKeyword.equalsIgnoreCase(keyWord);
        boolean isAlreadySearched = searchContainer.getVisibility() == View.VISIBLE && adapter.getItemCount() > 0;
        boolean isWordEmpty = keyWord == null || keyWord.length() <= 0 || keyWord.replaceAll(" ", "").isEmpty()
                || inputEdit.getText() == null || inputEdit.getText().length() == 0;
        L.d(TAG(), "inputKeyWord: " + keyWord + ",isSameWord = " + isSameKeyWord + ",isAlreadySearched = " + isAlreadySearched + ", isWordEmpty = " + isWordEmpty);
        if (isSameKeyWord && isAlreadySearched) {
            emitter.onComplete();
        } else if (isWordEmpty) {
            if (!Config.isLHU() && !(getContext() instanceof BaseActivity))
                CBThreadPoolExecutor.runOnMainThread(() -> inputTipsView.setVisibility(PXCService.getInstance(getContext()).getPXCForCar().supportCarInput() ? View.GONE : View.VISIBLE));
            final SearchResult entity = new SearchResult();
            entity.setAddresses(new ArrayList<>());
            emitter.onNext(entity);
            emitter.onComplete();
        } else {
            // The query is limited to the cached city code and, when a location is known, biased
            // toward the current position.
            final InputtipsQuery query = new InputtipsQuery(keyWord, cityCode);
            final LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
            if (locationInfo != null) {
                query.setLocation(new LatLonPoint(locationInfo.latitude, locationInfo.longitude));
            }
            final Inputtips inputtips = new Inputtips(getContext(), query);
            // Every callback emits exactly one result carrying rCode. Addresses are added only for
            // code 1000 with a non-empty list, and only tips that SearchResultUtil.isPoi accepts
            // become SearchAddress entries.
            inputtips.setInputtipsListener((list, rCode) -> {
                SearchResult result = new SearchResult();
                result.setCode(rCode);
                if (rCode == 1000 && list != null && !list.isEmpty()) {
                    SearchResultUtil.printTips(list);
                    ArrayList<SearchAddress> addresses = new ArrayList<>();
                    for (Tip tip : list) {
                        if (SearchResultUtil.isPoi(tip)) {
                            addresses.add(SearchResultUtil.convert(tip));
                        }
                    }
                    result.addAll(addresses);
                    inputTipsView.setVisibility(View.GONE);
                }
                emitter.onNext(result);
                emitter.onComplete();
            });
            // Both timeouts are 5000 ms and are set on the shared ServiceSettings instance just
            // before the asynchronous request.
            ServiceSettings.getInstance().setConnectionTimeOut(5000);
            ServiceSettings.getInstance().setSoTimeOut(5000);
            inputtips.requestInputtipsAsyn();
        }
        // Recorded on every branch, including blank and skipped ones, so the next call compares
        // against this keyword.
        lastKeyword = keyWord;
    }

    /**
     * Always resets the list, shows the container, and sends an empty list to the cover. A closed
     * network shows the no-network state; a null result, from the error path, or a missing map
     * view leaves the list empty.
     */
    private void showSearchResult(SearchResult result) {
        recyclerView.scrollToPosition(0);
        adapter.removeAll();
        searchContainer.setVisibility(View.VISIBLE);
        final List<Pair<String, String>> pairList = new ArrayList<>();
        BacKMirrorTools.Companion.sendListToCover(pairList);
        if (getContext() != null && !NetUtils.isOpenNetWork(getContext())) {
            emptyView.setContent(R.string.empty_no_network, 1, ThemeManager.get().getMapTheme());
            return;
        } else if (result == null || getMapView() == null) {
            return;
        }
        // Distances in the rows are measured from the map's current centre when the result
        // arrives, not from the device location.
        LatLng centerPoint = getMapView().getCurrentCoord();
        List<SearchAddress> addresses = result.getAddresses();
        if (addresses.isEmpty()) {
            emptyView.setContent(R.string.no_search_result, 2, ThemeManager.get().getMapTheme());
            BacKMirrorTools.Companion.sendNoResultToCover();
            return;
        } else {
            MirrorBaseModel.mirrorToastSearchResult(getContext(), result.getCode(), result.getKeyWord());
        }
        emptyView.setVisible(View.GONE, ThemeManager.get().getMapTheme());
        // Each address becomes one row and one name/district pair, and the filled pair list is
        // sent to the cover after the rows are added.
        for (SearchAddress address : addresses) {
            adapter.addView(new SearchAddressBinder(result.getKeyWord(), centerPoint, address));
            pairList.add(new Pair<>(address.getName(), address.getDistrict()));
        }
        BacKMirrorTools.Companion.sendListToCover(pairList);
    }

    /**
     * Errors are turned into a null item by onErrorReturn, so failures normally arrive in onNext
     * as null, which dismisses the loading and stops without a toast.
     */
    private void searchPoi(SearchAddress address) {
        MirrorBaseModel.getPoiByKeyWord(getContext(), address).map(poiResultData -> poiResultData).onErrorReturn(throwable -> null)
                .subscribe(new DisposedObserver<PoiResultData>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        MirrorLoadingUtils.dismiss();
                        MToast.show(getContext(), R.string.search_result_null);
                    }

                    @Override
                    public void onNext(PoiResultData poiResultData) {
                        MirrorLoadingUtils.dismiss();
                        if (poiResultData == null) return;
                        int code = poiResultData.getCode();
                        // Only code 1000 with at least one address opens the detail driver, titled
                        // with the searched name; code 1000 with no addresses shows the
                        // empty-result toast, and any other code goes to mirrorToastSearchResult
                        // with an empty keyword.
                        if (poiResultData.getCode() == 1000) {
                            List<SearchAddress> addresses = poiResultData.getAddresses();
                            if (addresses != null && !addresses.isEmpty()) {
                                UserHistoryDao.get().addHistory(getContext(), address);
                                openSearchDetail(address.getName(), addresses);
                            } else {
                                MToast.show(getContext(), R.string.search_result_null);
                            }
                        } else {
                            MirrorBaseModel.mirrorToastSearchResult(getContext(), code, "");
                        }
                    }
                });
    }

    /**
     * Types 0 and 1 run a keyword POI search on the address, type 2 opens the detail driver with
     * just that address, and any other type does nothing. The safe-drive overlay is stopped for
     * any non-null address.
     */
    private void openAddress(SearchAddress address) {
        if (address != null) {
            if (getContext() != null) {
                switch (address.getType()) {
                    case 0:
                    case 1:
                        searchPoi(address);
                        break;
                    case 2:
                        openSearchDetail(address.getName(), Collections.singletonList(address));
                        break;
                }
            }
            BacKMirrorTools.Companion.stopSafeDriveOverlay();
        }
    }

    /**
     * Packs the keyword, addresses and searchType into the bundle. The request code is 35 for type
     * 9, 111 for type 8 and 0 otherwise, which is what onLayerResult checks.
     */
    private void openSearchDetail(String keyWord, List<SearchAddress> addresses) {
        final SearchResultDriverData searchResultData = new SearchResultDriverData();
        searchResultData.setKeyWord(keyWord);
        searchResultData.setPoiItems(addresses);
        Bundle bundle = new Bundle();
        bundle.putParcelable("SEARCH_DATA", searchResultData);
        bundle.putInt("search_type", searchType);
        bundle.putBoolean("KEY_SHOW_NEARBY_SEARCH", true);
        int requestCode = 0;
        if (searchType == 9) {
            requestCode = 35;
        } else if(searchType == 8){
            requestCode = 111;
        }
        if (getDriverManager() != null)
            getDriverManager().startForResult(new MirrorSearchDetailDriver(), bundle, requestCode);
    }

    /**
     * One list row for a tip; keeps the address for position-based picks and the centre captured
     * when the result was shown, for distances.
     */
    class SearchAddressBinder extends MirrorSearchBinder<SearchAddress> {

        LatLng center;
        SearchAddress address;

        SearchAddressBinder(String keyword, LatLng center, SearchAddress address) {
            super(address);
            this.center = center;
            this.address = address;
        }

        public SearchAddress getAddress() {
            return address;
        }

        @Override
        public int getLayoutId() {
            return R.layout.mirror_destination_search_item_view;
        }

        /**
         * Rebinding reapplies the current map theme's colors, so a theme change only needs
         * notifyDataSetChanged. The district line is hidden when empty.
         */
        @Override
        public void onBindView(MirrorSearchHolder holder, SearchAddress address) {
            TextView name = (TextView) holder.getView(R.id.tv_address);
            TextView district = (TextView) holder.getView(R.id.tv_district);
            RelativeLayout rlBg = (RelativeLayout) holder.getView(R.id.rl_search_bg);
            TextView distance = (TextView) holder.getView(R.id.tv_distance);
            Theme theme = ThemeManager.get().getMapTheme();
            name.setTextColor(theme.color(R.color.c_t1));
            district.setTextColor(theme.color(R.color.c_t2));
            distance.setTextColor(theme.color(R.color.c_t2));
            rlBg.setBackground(theme.drawable(MirrorSearchDriver.this.getContext(), R.drawable.theme_selector_mirror_music_item));
            name.setText(address.getName());
            String dis = address.getDistrict();
            if (TextUtils.isEmpty(dis)) {
                district.setVisibility(View.GONE);
            } else {
                district.setText(dis);
                district.setVisibility(View.VISIBLE);
            }

            LatLng latLng = address.getLatLng();
            // Distance is shown only when both points exist; for example 1260 m becomes 1.26 and
            // is printed as "1.3km".
            if (center != null && latLng != null) {
                float distance2 = MapUtil.calculateTowPointDistance(center, latLng);
                distance.setText(String.format("%skm",
                        decimalFormat.format(distance2 / 1000f)));
                distance.setVisibility(View.VISIBLE);
            } else {
                distance.setVisibility(View.GONE);
            }

            // A click reuses the same path as a soft-input item pick, through openAddress.
            holder.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    openAddress(address);
                }
            });
        }
    }

}
