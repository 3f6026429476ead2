/*
 * Presents a full-page text input that mirrors an edit field bound through a
 * BackMirrorEditListener. setListenerObject copies that field's text, maximum length and search
 * visibility into the local EditText. Each text change or cursor tap is reported back through
 * onEditContentChange, and the trimmed length decides the shade state and whether search is
 * enabled. setShadeState debounces shade changes through a main-thread Handler, which forwards the
 * final state to the listener's callback and clears the results. sendDatas accumulates
 * title/description pairs that SearchAdapter renders, and item clicks and list scrolling are
 * passed back to the same callback. onShow and onHide are a pair: register and unregister the
 * theme listener, schedule and cancel the reminder task, and take and return focus.
 */
package net.fennora.sytaren.view.cover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.dialog.VirtualShadeFactory;
import net.fennora.sytaren.common.inter.BackMirrorEditListener;
import net.fennora.sytaren.common.inter.CoverInputView;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.music.utils.RecyclerViewUtils;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OutlineProvider;

/**
 * support edittext input from phone to hu。
 */
public class CoverInputLayout extends CoverInputView implements OnThemeChangedListener {

    public static final String TAG = "CoverInputLayout";
    /**
     * Rows shown by SearchAdapter. sendDatas appends to it, while an empty list from sendDatas or
     * a delivered shade message clears it.
     */
    private final ArrayList<Pair<String, String>> searchResults = new ArrayList<>();
    private ImageView backButton;
    private TextView contentText;
    private EditText inputEdit;
    private View inputBackground;
    private RecyclerView searchList;
    private ImageView logoView;
    private ImageView searchIcon;
    private View rootView;
    private TextView searchButton;
    private SearchAdapter searchAdapter;
    private BackMirrorEditListener editListener;
    /**
     * Last state passed to setShadeState, starting false; comparing against it means repeated
     * equal values post nothing.
     */
    private boolean shadeShown;
    /**
     * Set after the first focus request in onShow so later shows skip it; onHide resets it.
     */
    private boolean focusRequested = false;
    /**
     * Main-looper handler that applies the debounced shade state; message what 1 carries a Boolean
     * in obj.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                L.d(tag(), "handleMessage setShadeState isShow = " + msg.obj);
                // Messages arriving with no bound listener or a non-Boolean payload are dropped.
                // Applying either state also empties the result list.
                if (editListener != null && msg.obj instanceof Boolean) {
                    boolean isShow = (boolean) msg.obj;
                    editListener.getCallBack().setShadeState(isShow);
                    searchResults.clear();
                    searchAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    public CoverInputLayout(Context context) {
        super(context);
    }

    /**
     * Finds the views, attaches the adapter with a vertical LinearLayoutManager and binds
     * listeners. Search starts disabled until afterTextChanged enables it.
     */
    @Override
    protected void onCreate() {
        L.d(tag(), "onCreate: ");
        KeyboardStatus.hideKeyboard(mActivity);
        rootView = findViewById(R.id.c_root);
        backButton = (ImageView) findViewById(R.id.iv_cover_back);
        inputBackground = findViewById(R.id.bg_input);
        searchIcon = (ImageView) findViewById(R.id.iv_search);
        inputEdit = (EditText) findViewById(R.id.et_cover_input);
        searchButton = (TextView) findViewById(R.id.tv_cover_search);
        logoView = (ImageView) findViewById(R.id.iv_logo);
        contentText = (TextView) findViewById(R.id.tv_show_content);
        searchList = (RecyclerView) findViewById(R.id.rv_search_list);
        searchAdapter = new SearchAdapter(mActivity);
        searchList.setAdapter(searchAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        searchList.setLayoutManager(layoutManager);
        OutlineProvider.clipRoundRect(inputBackground, R.dimen.r_3);
        bindListeners();
        inputEdit.requestFocus();
        searchButton.setEnabled(false);
    }

    /**
     * Undoes onShow: closes shades, hides the keyboard, cancels the reminder and returns focus to
     * the listener with the shade forced off. It then drops the theme listener and, when mirroring
     * while the app is started, moves the app to the background.
     */
    @Override
    public void onHide() {
        L.d(tag(), "onHide: ");
        VirtualShadeFactory.dismissAll();
        KeyboardStatus.hideKeyboard(mActivity);
        // Cancels the reminder scheduled by onShow so it cannot fire after the page is hidden.
        CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(hideKeyboardTask);
        if (editListener != null) {
            editListener.setFocus(true);
            if (this.editListener.getCallBack() != null) {
                // Calls the callback directly, so it skips the 200 ms debounce and leaves
                // shadeShown unchanged.
                editListener.getCallBack().setShadeState(false);
            }
        }
        focusRequested = false;
        ThemeManager.get().removeThemeChangeListener(this);
        boolean isStart = ActivityStackManager.getInstance().isAppStarted();
        if (SplitMirrorManager.getInstance().onMirroring() && isStart) {
            CheckFrontAppUtils.moveToBackGround("CoverInputLayout onHide");
        }
    }

    /**
     * Back, search and logo share one single-click listener that dispatches by view id. The logo
     * id matches neither branch, so logo clicks do nothing here.
     */
    private void bindListeners() {
        OnSingleClickListener singleClickHelper = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                int id = view.getId();
                if (R.id.tv_cover_search == id) {
                    // Whitespace-only input counts as empty: a toast is shown and onEditDown is
                    // not called.
                    if (TextUtils.isEmpty(inputEdit.getText().toString().trim())) {
                        CToast.show(R.string.please_enter_content);
                        return;
                    }
                    if (editListener != null) {
                        if (editListener.getCallBack() != null) {
                            editListener.getCallBack().onEditDown();
                        }
                    }
                    hideKeyboard();
                } else if (R.id.iv_cover_back == id) {
                    hideKeyboard();
                    // Returns to the cover page the same way onBackPressed does, and also forces
                    // the shade off on the callback.
                    BaseCoverLayout coverRoot = mActivity.getCoverRoot();
                    if (coverRoot != null) {
                        coverRoot.addToCover();
                    }
                    if (editListener != null) {
                        if (editListener.getCallBack() != null) {
                            editListener.getCallBack().setShadeState(false);
                        }
                    }
                }
            }
        };
        backButton.setOnClickListener(singleClickHelper);
        searchButton.setOnClickListener(singleClickHelper);
        // The keyboard's search action goes through performClick, so it gets the same empty check
        // and onEditDown call as a tap.
        inputEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchButton.performClick();
                return true;
            }
            return false;
        });
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Reports the text and selection to the listener, then sets the shade. When the
            // minimum length is 0, or no listener is bound, the shade shows only for empty trimmed
            // text. Otherwise the shade hides and search enables once the trimmed length reaches
            // the minimum. Example with minimum 2: "a " trims to length 1, so the shade shows and
            // search stays disabled; "ab" hides the shade and enables search.
            @Override
            public void afterTextChanged(Editable s) {
                int filterLen = 0;
                if (editListener != null && s != null) {
                    editListener.onEditContentChange(s.toString(), inputEdit.getSelectionStart(), inputEdit.getSelectionEnd());
                    filterLen = editListener.getMinLen();
                }
                // Only this null branch reaches the final disable below, because both other
                // branches return.
                if (s == null) {
                    setShadeState(true);
                } else {
                    final String text = s.toString();
                    int curLen = text.trim().length();
                    if (filterLen == 0) {
                        final boolean isShadeShow = curLen == 0;
                        setShadeState(isShadeShow);
                        searchButton.setEnabled(!isShadeShow);
                        return;
                    } else {
                        final boolean isShadeShow = curLen >= filterLen;
                        setShadeState(!isShadeShow);
                        searchButton.setEnabled(isShadeShow);
                        return;
                    }
                }
                searchButton.setEnabled(false);
            }
        });
        // On finger up, the text and selection are reported in a posted task so they are read
        // after the current touch event has been handled. Returning false keeps the EditText's
        // default touch handling.
        inputEdit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                inputEdit.post(() -> {
                    if (editListener != null) {
                        editListener.onEditContentChange(inputEdit.getText().toString(), inputEdit.getSelectionStart(), inputEdit.getSelectionEnd());
                    }
                });
            }
            return false;
        });
        logoView.setOnClickListener(singleClickHelper);
        // The scroll callback from RecyclerViewUtils asks the listener's callback to load more
        // results.
        RecyclerViewUtils.onScrollState(searchList, () -> {
            if (editListener != null && editListener.getCallBack() != null) {
                editListener.getCallBack().onLoadMore();
            }
        });
    }

    @Override
    public void clearInputContent() {
        if (inputEdit != null) {
            // Clearing goes through setText, so afterTextChanged runs and reports the new text to
            // the listener.
            inputEdit.setText(R.string.nullstring);
        }
    }

    @Override
    public String getInputContent() {
        return inputEdit.getText().toString();
    }

    /**
     * 获取编辑者的id
     */
    @Override
    public int getInputId() {
        // Returns -1 when no listener is bound.
        return editListener != null ? editListener.getViewId() : -1;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cover_input;
    }

    @Override
    public BaseCoverLayout.CoverPageType getPage() {
        return BaseCoverLayout.CoverPageType.PAGE_INPUT;
    }

    /**
     * Always consumes the back press and returns to the cover page instead of the default
     * handling.
     */
    @Override
    public boolean onBackPressed() {
        L.d(tag(), "onBackPressed: ");
        BaseCoverLayout coverRoot = mActivity.getCoverRoot();
        if (coverRoot != null) {
            coverRoot.addToCover();
        }
        return true;
    }

    /**
     * Focus is taken only on the first show. Every show then raises the soft keyboard, lights the
     * screen, schedules the 2-second reminder and registers for theme changes.
     */
    @Override
    public void onShow() {
        L.d(tag(), "onShow: ");
        if (!focusRequested) {
            inputEdit.requestFocus();
            inputEdit.setFocusable(true);
            focusRequested = true;
        }
        showSoftInput();
        mActivity.lightScreenAndDarkLater();
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(hideKeyboardTask, 2000);
        ThemeManager.get().addThemeChangeListener(this);
    }

    /**
     * Runs 2000 ms after onShow unless onHide cancels it. If the activity is not showing, it
     * toasts a prompt to open the app on the phone.
     */
    private final Runnable hideKeyboardTask = () -> {
        if (!mActivity.isShowing()) {
            MToast.show(R.string.please_open_app_on_phone);
        }
    };

    /**
     * Recolors each view held by this layout. List rows take their colors when they are bound
     * instead.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        L.d(tag(), "onThemeChanged: ");
        rootView.setBackgroundColor(theme.color(R.color.c_bg));
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        inputBackground.setBackground(theme.drawable(getContext(), R.drawable.theme_search_input_bg));
        searchIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_searchbar_ic_search));
        inputEdit.setHintTextColor(theme.color(R.color.c_t8));
        inputEdit.setTextColor(theme.color(R.color.c_t1));
        GeneralUtil.setEditTextCursorDrawable(inputEdit, theme.drawable(getContext(), R.drawable.theme_edittext_cursor));
        searchButton.setTextColor(theme.colorStateList(R.color.theme_title_input_search_color));
        searchButton.setBackground(theme.drawable(getContext(), R.drawable.theme_button_rect));
        contentText.setTextColor(theme.color(R.color.c_t1));
    }

    /**
     * A null list shows the empty state: a 128dp logo at an 80dp top margin plus the content text.
     * It does nothing if results are already shown. An empty list clears the results without
     * restoring the empty state. A non-empty list is appended, so calls with 10 and then 5 pairs
     * leave 15 rows.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void sendDatas(ArrayList<Pair<String, String>> datas) {
        if (datas == null) {
            if (!searchResults.isEmpty()) {
                return;
            }
            logoView.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) logoView.getLayoutParams();
            // Converts dp to pixels with the display density; at density 2.0, 128dp becomes 256 px
            // and the 80dp margin becomes 160 px.
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128, getResources().getDisplayMetrics());
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128, getResources().getDisplayMetrics());
            layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
            logoView.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_common_img_search));
            contentText.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.GONE);
            return;
        }
        if (datas.size() == 0) {
            searchResults.clear();
        } else {
            L.d(tag(), "datas.size:" + datas.size());
            searchResults.addAll(datas);
        }
        if (searchResults.size() > 0) {
            logoView.setVisibility(View.GONE);
            contentText.setVisibility(View.GONE);
            searchList.setVisibility(View.VISIBLE);
        }
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Releases the previous listener's focus and shows the shade if the field is empty. It then
     * binds the new listener before calling setText, so the resulting afterTextChanged reports to
     * the new listener and recomputes the shade and search button. The cursor is placed at the end
     * of the copied text.
     */
    public void setListenerObject(BackMirrorEditListener editListener) {
        if (inputEdit != null) {
            if (this.editListener != null) {
                this.editListener.setFocus(false);
                this.editListener = null;
            }
            L.d(tag(), "text in Edit =" + inputEdit.getText() + ", isEmpty = " + TextUtils.isEmpty(inputEdit.getText()));
            if (TextUtils.isEmpty(inputEdit.getText())) {
                setShadeState(true);
            }
            this.editListener = editListener;
            // Filters are cleared first so a length limit left by the previous listener cannot
            // truncate the incoming text.
            inputEdit.setFilters(new InputFilter[0]);
            inputEdit.setText(editListener.getText()); //set edittext text value
            inputEdit.setSelection(editListener.getText().length());
            final int maxLen = editListener.getMaxLen();
            // A maximum of -1 means no length limit, so no length filter is set.
            if (maxLen != -1) {
                InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(maxLen)};
                inputEdit.setFilters(filters); //set filter edittext len
            }
        }
        // Runs only once the views are ready, and dereferences the new listener without a
        // null check.
        if (inputEdit != null && editListener.getCallBack() != null && editListener.getCallBack().hideSearch()) {
            // Replaces the hint with a fixed text and hides search when the callback asks;
            // INVISIBLE keeps the button's layout space.
            inputEdit.setHint("请输入");
            searchButton.setVisibility(View.INVISIBLE);
        }
        // Also assigns the listener when the views are not yet created, so one set before onCreate
        // is kept.
        this.editListener = editListener;
    }

    /**
     * Debounces changes: shadeShown updates at once, while delivery waits 200 ms, and each change
     * cancels the pending message. Setting true and then false within 200 ms delivers only false.
     */
    @Override
    public void setShadeState(final boolean isShow) {
        if (shadeShown != isShow) {
            L.d(tag(), "setShadeState isShow = " + isShow);
            shadeShown = isShow;
            messageHandler.removeMessages(1);
            Message message = messageHandler.obtainMessage(1, isShow);
            messageHandler.sendMessageDelayed(message, 200);
        }
    }

    /**
     * If the home activity is not on top, asks the activity to come to the foreground and calls
     * itself again after 600 ms, repeating until the check passes. Only then does it request the
     * soft keyboard for the EditText.
     */
    public void showSoftInput() {
        L.d(tag(), "showSoftInput: ");
        if (!CheckFrontAppUtils.isHomeActivityRunningOnTop(mActivity)) {
            mActivity.switchForegroundIfOnBackground();
            postDelayed(this::showSoftInput, 600);
        } else {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(inputEdit, 0);
            }
        }
    }

    private void hideKeyboard() {
        KeyboardStatus.hideKeyboard(mActivity);
    }

    @Override
    public String tag() {
        return TAG;
    }

    private static class NormalHolder extends RecyclerView.ViewHolder {
        private final View itemRoot;
        TextView titleView;
        TextView descView;

        private NormalHolder(@NonNull View itemView) {
            super(itemView);
            itemRoot = itemView.findViewById(R.id.rl_item_root);
            itemView.findViewById(R.id.view_divide);
            titleView = itemView.findViewById(R.id.tv_title);
            descView = itemView.findViewById(R.id.tv_desc);
        }
    }

    /**
     * Inner adapter that reads the enclosing layout's searchResults and editListener directly.
     */
    public class SearchAdapter extends RecyclerView.Adapter<NormalHolder> {

        private final Context context;

        public SearchAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return searchResults.size();
        }

        @Override
        public void onBindViewHolder(@NonNull final NormalHolder holder, int position) {
            // A null or empty description hides the second line.
            Pair<String, String> data = searchResults.get(holder.getBindingAdapterPosition());
            holder.titleView.setText(data.first);
            if (TextUtils.isEmpty(data.second)) {
                holder.descView.setVisibility(View.GONE);
            } else {
                holder.descView.setVisibility(View.VISIBLE);
                holder.descView.setText(data.second);
            }
            final Theme theme = ThemeManager.get().getTheme();
            holder.titleView.setTextColor(theme.color(R.color.c_t1));
            holder.descView.setTextColor(theme.color(R.color.c_t2));
            // Theme colors and background are applied on every bind, so recycled rows follow the
            // current theme.
            holder.itemRoot.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
            holder.itemRoot.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (editListener != null) {
                        if (editListener.getCallBack() != null) {
                            // The position is read at click time, so the index sent reflects the
                            // row's current place in the list.
                            editListener.getCallBack().onItemClick(holder.getBindingAdapterPosition());
                        }
                    }
                }
            });
        }

        @NonNull
        @Override
        public NormalHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View contentView = inflater.inflate(R.layout.item_input_cover_search, parent, false);
            return new NormalHolder(contentView);
        }
    }
}
