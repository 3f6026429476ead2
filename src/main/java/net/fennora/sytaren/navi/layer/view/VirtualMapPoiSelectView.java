/*
 * A vertical RecyclerView that shows navigation result items four rows at a time and lets the user
 * page and pick entries by swiping, tapping or saying wake-word phrases. setItems copies the items
 * and slices the current page into pageNavSpeechItems. It then posts updateAdapter, which
 * recomputes totalPages and reports the page to the OnPageActionListener. onMovePage shifts
 * currentPage, clears the page slice and posts appendPage to refill it. mvwSuccess maps recognised
 * phrases to item clicks, page moves or a fake recognition result, with a separate path for each
 * of the two speech engines it checks. selectedPosition holds an absolute index that the adapter
 * compares against to recolour the chosen row.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * @Description: 语音poi选择
 */
public class VirtualMapPoiSelectView extends RecyclerView implements OnThemeChangedListener, IVoiceController {

    /**
     * Used only on the TXZ path; matches() requires the whole text to match, and itemIndexPattern
     * captures whatever lies between the ordinal markers so SpeechUtils can turn it into a number.
     */
    private static final Pattern firstPagePattern = Pattern.compile("第一页");
    private static final Pattern itemIndexPattern = Pattern.compile("第(.*)个");
    private static final Pattern prevPagePattern = Pattern.compile("上一页");
    private static final Pattern nextPagePattern = Pattern.compile("(下一页)|翻页");
    /**
     * allNavSpeechItems holds every item and pageNavSpeechItems only the slice for currentPage;
     * the adapter binds the slice, so adapter positions run from 0 to itemsPerPage - 1 on every
     * page.
     */
    private final List<NaviSpeechItem> allNavSpeechItems = new ArrayList<>();
    private final List<NaviSpeechItem> pageNavSpeechItems = new ArrayList<>();
    private ChoiceAdapter adapter;
    private OnPageActionListener pageActionListener;
    /**
     * Zero-based; totalPages is written only in updateAdapter, and selectedPosition is an index
     * into the full list, with -1 meaning nothing is selected.
     */
    private int currentPage;
    private int totalPages;
    private int selectedPosition = -1;
    private float touchStartY;
    private int itemsPerPage;
    private int touchSlop;
    /**
     * Limits one gesture to at most one page move; reset on every ACTION_DOWN.
     */
    private boolean pageScrolled = false;

    private void updateAdapter() {
        setAdapter(adapter);
        // Double division rounded up counts a partial page: 9 items at 4 per page gives ceil(2.25)
        // = 3 pages, and an empty list gives 0.
        int totalPages = this.totalPages = (int) Math.ceil(allNavSpeechItems.size() * 1.0 / itemsPerPage);
        if (pageActionListener != null) pageActionListener.changeData(pageNavSpeechItems, currentPage, totalPages);
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"navigation_result_list"};
    }

    @Override
    public List<String> getMvwWords() {
        return null;
    }

    @Override
    public String getStatFriendlyName() {
        return "虚拟屏列表选项";
    }

    /**
     * Returns the internal list itself rather than a copy, so callers see later page changes.
     */
    public List<NaviSpeechItem> getCurrentNavSpeechItems() {
        return pageNavSpeechItems;
    }

    public List<NaviSpeechItem> getNavSpeechItems() {
        return allNavSpeechItems;
    }

    /**
     * startInPage comes from the id of the first item on the page; an empty page gives 0, and a
     * null first item leaves the PageDataInfo default.
     */
    public PageDataInfo getPageInfo() {
        PageDataInfo info = new PageDataInfo();
        info.countInPage = pageNavSpeechItems.size();
        info.pageCur = currentPage;
        info.pageTotal = totalPages;
        if (pageNavSpeechItems.size() > 0) {
            NaviSpeechItem navSpeechItem = pageNavSpeechItems.get(0);
            if (navSpeechItem != null) {
                info.startInPage = navSpeechItem.getId();
            }
        } else {
            info.startInPage = 0;
        }
        return info;
    }

    @Override
    public boolean mvwSuccess(String mvwText, IProcessInterceptor interceptor) {
        L.d("PoiSelectView", "text = " + mvwText);
        MvWDispatcher dispatcher = MvWDispatcher.get();
        L.d("PoiSelectView", "isSpeaking = " + VoicePresenter.getPresenter().isSpeaking() + ",supportMvw = " + dispatcher.supportMvwOrder());
        if (EngineManager.isIFlytek()) {
            // Without wake-word break support, iFlytek phrases are not consumed here at all.
            if (!dispatcher.supportMvwBreak()) return false;
            // Action codes for handleMvwAction: 1 clicks the 1-based item in actionArgs, 2 goes to
            // the previous page, 3 to the next page, and 4 forwards back or cancel phrases; -1
            // means no match.
            int action = -1;
            int actionArgs = -1;
            if ("第一个".equalsIgnoreCase(mvwText) || "最前面那个".equalsIgnoreCase(mvwText) || "最上面那个".equalsIgnoreCase(mvwText)) {
                action = 1;
                actionArgs = 1;
            } else if ("第二个".equalsIgnoreCase(mvwText)) {
                actionArgs = 2;
                action = 1;
            } else if ("第三个".equalsIgnoreCase(mvwText)) {
                actionArgs = 3;
                action = 1;
            } else if ("第四个".equalsIgnoreCase(mvwText)) {
                actionArgs = 4;
                action = 1;
            } else if ("第五个".equalsIgnoreCase(mvwText)) {
                actionArgs = 5;
                action = 1;
            } else if ("第六个".equalsIgnoreCase(mvwText)) {
                actionArgs = 6;
                action = 1;
            } else if ("第七个".equalsIgnoreCase(mvwText)) {
                actionArgs = 7;
                action = 1;
            } else if ("第八个".equalsIgnoreCase(mvwText)) {
                actionArgs = 8;
                action = 1;
            } else if ("第九个".equalsIgnoreCase(mvwText)) {
                actionArgs = 9;
                action = 1;
            } else if ("第十个".equalsIgnoreCase(mvwText)) {
                actionArgs = 10;
                action = 1;
            } else if ("最后面那个".equalsIgnoreCase(mvwText) || "最下面那个".equalsIgnoreCase(mvwText) || "最后一个".equalsIgnoreCase(mvwText)) {
                // The last item of the full list; for an empty list the value is at least 1, which
                // handleMvwAction then rejects because 1 exceeds the size of 0.
                actionArgs = Math.max(allNavSpeechItems.size(), 1);
                action = 1;
            } else if ("上一页".equalsIgnoreCase(mvwText)) {
                action = 2;
            } else if ("下一页".equalsIgnoreCase(mvwText) || "翻页".equalsIgnoreCase(mvwText)) {
                action = 3;
            } else if ("返回".equalsIgnoreCase(mvwText) || "取消".equalsIgnoreCase(mvwText) || "退出".equalsIgnoreCase(mvwText)) {
                action = 4;
            }
            if (action != -1) {
                // Current speech output is stopped before the matched command runs.
                TTSPresenter.getPresenter(getContext()).stopSpeak();
                handleMvwAction(action, actionArgs, mvwText);
                return true;
            }
        } else if (EngineManager.isTxz()) {
            if (firstPagePattern.matcher(mvwText).matches()) {
                // Passes a copy because setItems clears allNavSpeechItems before iterating its
                // argument, so passing the list itself would leave it empty.
                post(() -> setItems(new ArrayList<>(allNavSpeechItems), 0));
                return true;
            } else if (prevPagePattern.matcher(mvwText).matches()) {
                // Only the sign of the offset matters to onMovePage; posting runs the page change
                // on the view's message queue.
                post(() -> onMovePage(-1));
                return true;
            } else if (nextPagePattern.matcher(mvwText).matches()) {
                post(() -> onMovePage(1));
                return true;
            } else {
                Matcher matcher = itemIndexPattern.matcher(mvwText);
                if (matcher.matches()) { // 第几个
                    String group = matcher.group(1);
                    // Converts the spoken ordinal to a 1-based number, and index - 1 makes it
                    // 0-based for the listener. The phrase counts as consumed even when no
                    // listener is set.
                    int index = SpeechUtils.getIndexFromString(group);
                    L.d("PoiSelectView", "index = " + group + ",select index = " + index);
                    if (pageActionListener != null) {
                        post(() -> pageActionListener.onClickItem(index - 1));
                    }
                    return true;
                }
            }
        }

        return false;
    }

    public interface OnPageActionListener {
        void changeData(List<NaviSpeechItem> pageNavSpeechItems, int currentPage, int totalPages);

        void onClickItem(int position);
    }

    /**
     * position is an absolute index. Example: currentPage 1 with 4 per page and position 6 gives 4
     * <= 6 < 8, so it is in range and itemPosition is 2. Rows are repainted only when the
     * selection changes and falls on the shown page.
     */
    public void onClickPosition(int position) {
        int preIndex = this.selectedPosition;
        this.selectedPosition = position;
        int currentPage = this.currentPage;
        int pageCount = this.itemsPerPage;
        boolean inCurrentPageRange = position >= currentPage * pageCount && position < (currentPage + 1) * pageCount;
        //调整position到当前页面item的位置
        int itemPosition = position % pageCount;
        L.d("PoiSelectView", "position = " + position +
                ", preIndex = " + preIndex +
                ", currentPage = " + this.currentPage +
                ", pageCount = " + this.itemsPerPage);
        if (this.selectedPosition != preIndex && inCurrentPageRange) {
            if (preIndex != -1) {
                // Adapter notifications are queued on the main thread through
                // CBThreadPoolExecutor.
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    adapter.notifyItemChanged(preIndex);
                    adapter.notifyItemChanged(itemPosition);
                });
            } else {
                CBThreadPoolExecutor.runOnMainThread(() -> adapter.notifyItemChanged(itemPosition));
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // While sSwitchingView is set, detaching skips re-enabling multi-round listening.
        if (BaseProjectableActivity.sSwitchingView.get()) {
            return;
        }
        // 语音开启多轮语音
        VoicePresenter.getPresenter().setMultiContinueListening(true);
    }

    private class PoiSelectViewHolder extends RecyclerView.ViewHolder {

        TextView indexText;
        TextView titleText;
        View itemBg;

        PoiSelectViewHolder(@NonNull View itemView) {
            super(itemView);
            indexText = itemView.findViewById(R.id.speech_multi_choice_index_text);
            titleText = itemView.findViewById(R.id.speech_multi_choice_title_text);
            itemBg = itemView.findViewById(R.id.ll_item_bg);
            setClickListener(itemView);
        }

        /**
         * set ClickListener
         *
         * @param itemView item
         */
        private void setClickListener(View itemView) {
            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // getBindingAdapterPosition is page-relative. The selection stores the
                    // absolute index while the listener receives the page-relative one: the second
                    // row on page index 1 calls onClickPosition(5) and onClickItem(1).
                    int adapterPosition = getBindingAdapterPosition();
                    onClickPosition(adapterPosition + currentPage * itemsPerPage);
                    // 点击item选择
                    if (pageActionListener != null) pageActionListener.onClickItem(adapterPosition);
                }
            });
        }
    }

    private class ChoiceAdapter extends RecyclerView.Adapter<PoiSelectViewHolder> {

        @NonNull
        @Override
        public PoiSelectViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View viewHolder = LayoutInflater.from(getContext()).inflate(net.fennora.sytaren.navi.R.layout.view_speech_nav_item_select_on_virtual_map, viewGroup, false);
            // Each row gets the view's height divided by itemsPerPage, read at inflation time, so
            // four rows fill the view.
            viewHolder.getLayoutParams().height = getHeight() / itemsPerPage;
            return new PoiSelectViewHolder(viewHolder);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return pageNavSpeechItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull PoiSelectViewHolder viewHolder, int position) {
            NaviSpeechItem navSpeechItem = pageNavSpeechItems.get(position);
            if (navSpeechItem != null) {
                // Index is 1-based across pages and zero-padded to two digits: row 0 on page index
                // 1 gives 5, shown as "05", while 12 stays "12".
                int index = (position + 1) + (currentPage * itemsPerPage);
                String indexStr = String.format(Locale.ENGLISH, index > 9 ? "%d" : "0%d", index);
                viewHolder.indexText.setText(indexStr);
                String name = navSpeechItem.getTitle();
                if (name != null) {
                    viewHolder.titleText.setText(name);
                } else {
                    // A null title hides the title view instead of showing empty text.
                    viewHolder.titleText.setVisibility(GONE);
                }
                // Colours and background are read from the map theme on every bind, so a full
                // rebind picks up a theme change.
                final Theme mapTheme = ThemeManager.get().getMapTheme();
                viewHolder.indexText.setTextColor(mapTheme.color(net.fennora.sytaren.navi.R.color.c_t14));
                viewHolder.titleText.setTextColor(mapTheme.color(net.fennora.sytaren.navi.R.color.c_t14));
                viewHolder.indexText.setTypeface(Typeface.DEFAULT_BOLD);
                viewHolder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
                viewHolder.itemBg.setBackground(mapTheme.drawable(getContext(), net.fennora.sytaren.navi.R.drawable.theme_c_popup_bg_p2_selector));
            }
            // When this row's absolute index equals the selection, its text colour is overridden
            // with the app theme's navigation colour.
            int selectedPosition = position + (currentPage * itemsPerPage);
            if (selectedPosition == VirtualMapPoiSelectView.this.selectedPosition) {
                int color = ThemeManager.get().getTheme().color(net.fennora.sytaren.navi.R.color.c_map_navi);
                viewHolder.indexText.setTextColor(color);
                viewHolder.titleText.setTextColor(color);
            }
        }
    }

    public void resetIndex() {
        this.selectedPosition = -1;
    }

    public void setChangListener(OnPageActionListener changListener) {
        this.pageActionListener = changListener;
    }

    /**
     * Keeps only NaviSpeechItem elements from the untyped list, cuts out the requested page and
     * clears the selection. A page index outside the list leaves the page slice empty. The adapter
     * is created once, and updateAdapter is posted so it runs later on the view's message queue.
     */
    public void setItems(List<?> navSpeechItems, int currentPage) {
        allNavSpeechItems.clear();
        pageNavSpeechItems.clear();
        this.currentPage = currentPage;
        for (Object navSpeechItem : navSpeechItems) {
            if (navSpeechItem instanceof NaviSpeechItem) {
                allNavSpeechItems.add((NaviSpeechItem) navSpeechItem);
            }
        }
        //默认显示第一页
        int start = currentPage * itemsPerPage;
        int tempEnd = start + itemsPerPage;
        // Caps the page end at the list size: with 6 items and page 1, start is 4 and tempEnd is
        // 8, which exceeds 5, so end becomes 6 and the page shows items 4 and 5.
        int end = tempEnd > (allNavSpeechItems.size() - 1) ? allNavSpeechItems.size() : tempEnd;
        if (start >= 0 && start < allNavSpeechItems.size()) {
            pageNavSpeechItems.clear();
            pageNavSpeechItems.addAll(allNavSpeechItems.subList(start, end));
        }
        if (adapter == null) {
            adapter = new ChoiceAdapter();
        }
        resetIndex();
        post(this::updateAdapter);
    }

    public VirtualMapPoiSelectView(@NonNull Context context) {
        this(context, null);
    }

    public VirtualMapPoiSelectView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Runs in a later message after onMovePage has already cleared the slice and notified the
     * adapter. It then fills the new page and reports it to the listener.
     */
    private void appendPage(int start, int end) {
        pageNavSpeechItems.addAll(allNavSpeechItems.subList(start, end));
        adapter.notifyDataSetChanged();
        if (pageActionListener != null) pageActionListener.changeData(pageNavSpeechItems, currentPage, totalPages);
    }

    private void setupTouchListener() {
        // Raw Y is recorded on down. On up, travel beyond touchSlop moves one page by the sign of
        // start minus end, so dragging the finger upward gives a positive offset and the next
        // page. Returning false leaves the event to the RecyclerView's normal handling.
        setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = event.getRawY();
                    pageScrolled = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (!pageScrolled) {
                        if (Math.abs(touchStartY - event.getRawY()) > touchSlop) {
                            onMovePage(touchStartY - event.getRawY());
                            pageScrolled = true;
                        }
                    }
                    break;
            }
            return false;
        });
    }

    public VirtualMapPoiSelectView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initConfig must come first because itemsPerPage is the page size and divisor used by the
        // paging, binding and row-height code.
        initConfig();
        setupLayoutManager();
        setupTouchListener();
    }

    private void initConfig() {
        // Fixed page size of 4; it is also the divisor in updateAdapter and onCreateViewHolder.
        itemsPerPage = 4;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private void setupLayoutManager() {
        setLayoutManager(new LinearLayoutManager(getContext(), VERTICAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return 150f / displayMetrics.densityDpi;
                    }

                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        // 确保滚动到列表顶部
                        return boxStart - viewStart;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        });
    }

    /**
     * Returns 3 when there is only one page, 1 when already on the last page, -1 when already on
     * the first, and 0 when the page moved or the offset was 0; speakPageHint turns these into
     * prompts. Example: on page index 2 of 3 with a positive offset, target 3 is not below 3, so
     * it returns 1 and the page is unchanged.
     */
    public int onMovePage(float offsetY) {
        if (totalPages == 1) {
            return 3; // 只有一页
        }

        if (offsetY > 0) {
            // 向下翻页
            int targetPage = currentPage + 1;
            if (targetPage < totalPages) {
                currentPage = targetPage;
            } else {
                return 1; // 已经是最后一页
            }
        } else if (offsetY < 0) {
            // 向上翻页
            int targetPage = currentPage - 1;
            if (targetPage >= 0) {
                currentPage = targetPage;

            } else {
                return -1; // 已经是第一页
            }
        } else {
            return 0; // 同一页
        }
        int start = currentPage * itemsPerPage;
        int tempEnd = start + itemsPerPage;
        int finalStart = start;
        int finalEnd = tempEnd > (allNavSpeechItems.size() - 1) ? allNavSpeechItems.size() : tempEnd;

        if (start >= 0 && start < allNavSpeechItems.size()) {
            // The slice is emptied and the adapter told before refilling, and the refill is posted
            // to appendPage rather than done here.
            pageNavSpeechItems.clear();
            adapter.notifyDataSetChanged();
            post(() -> appendPage(finalStart, finalEnd));
        }
        return 0;
    }

    private void handleMvwAction(int action, int actionArgs, String mvwText) {
        switch (action) {
            case 1: // click
                // The range check uses the full list size, and the listener receives the 0-based
                // form of the spoken number.
                if (actionArgs > 0 && actionArgs <= allNavSpeechItems.size()) {
                    int finalActionArgs = actionArgs;
                    L.d("PoiSelectView", "onClickItem changListener = " + pageActionListener);
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        if (pageActionListener != null)
                            pageActionListener.onClickItem(finalActionArgs - 1);
                    });
                }
                break;
            case 2: // prev
                speakPageHint(onMovePage(-1));
                break;
            case 3: // next
                speakPageHint(onMovePage(1));
                break;
            case 4:
                // 作为模拟识别结果交给语音流程处理
                SRData srData = new SRData();
                srData.isFakeResult = true;
                srData.setRawText(mvwText);
                VoicePresenter.getPresenter().fakeAsrSuccess(srData);
                break;
        }
    }

    /**
     * Maps onMovePage codes to prompt strings. A non-empty hint breaks current speech and keeps
     * listening; an empty one, for any code without a case, just stops speaking.
     */
    private void speakPageHint(int type) {
        String hintText = "";
        switch (type) {
            case 0:
                hintText = MainApplication.getInstance().getString(R.string.continue_select_text);
                break;
            case 1:
                // 已经是最后一页
                hintText = getContext().getString(R.string.speech_multi_page_last);
                break;
            case 3:
                // 只有一页
                hintText = getContext().getString(R.string.speech_multi_page_only_one);
                break;
            case -1:
                // 已经是第一页
                hintText = getContext().getString(R.string.speech_multi_page_first);
                break;
        }
        if (!TextUtils.isEmpty(hintText)) {
            VoicePresenter.getPresenter().breakAndContinueListening(hintText);
        } else {
            VoicePresenter.getPresenter().stopSpeak();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Setting the adapter again forces every row to rebind and re-read theme colours.
        if (adapter != null) setAdapter(adapter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // ACTION_DOWN is captured here too, because a down event that a clickable row consumes
        // does not reach this view's own OnTouchListener.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartY = e.getRawY();
            pageScrolled = false;
        }
        return super.onInterceptTouchEvent(e);
    }
}
