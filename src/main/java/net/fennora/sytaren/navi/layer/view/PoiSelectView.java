/*
 * Shows a paged, voice-controllable list of navigation results (NaviSpeechItem) as a RecyclerView,
 * and reports page changes and selections to an OnPageActionListener. setItems stores the full
 * list in navSpeechItems and copies the current page's slice into currentNavSpeechItems, which is
 * the adapter's only data. It then posts updatePageData to attach the adapter and compute
 * totalPages. Pages change through onMovePage, driven either by a vertical swipe past the touch
 * slop or by voice phrases handled in mvwSuccess; it empties the slice and refills it on a later
 * post. Clicks and voice selections set selectedIndex, a page-relative row that onBindViewHolder
 * highlights.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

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
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.ScreenUtils;

public class PoiSelectView extends RecyclerView implements OnThemeChangedListener, IVoiceController {

    private static final String TAG = "PoiSelectView";
    /**
     * Full result list; only the NaviSpeechItem entries passed to setItems are kept here.
     */
    private final List<NaviSpeechItem> navSpeechItems = new ArrayList<>();
    /**
     * Slice of navSpeechItems for currentPage; the adapter reads only this list, so every change
     * to it must be followed by a notify call.
     */
    private final List<NaviSpeechItem> currentNavSpeechItems = new ArrayList<>();
    /**
     * Rows per page, fixed in initPageCount from the screen shape.
     */
    private int pageCount;
    /**
     * Zero-based page index.
     */
    private int currentPage;
    private OnPageActionListener listener;
    /**
     * Highlighted row on the current page as an adapter position (0 to pageCount - 1), or -1 when
     * no row is highlighted.
     */
    private int selectedIndex = -1;
    private ChoiceAdapter adapter;

    /**
     * Set only in updatePageData, so it keeps the previous list's value until that posted call
     * runs after setItems.
     */
    private int totalPages;
    private static final Pattern firstPagePattern = Pattern.compile("第一页");
    /**
     * The group captures whatever stands between the two characters, and
     * SpeechUtils.getIndexFromString turns it into a number.
     */
    private static final Pattern indexPattern = Pattern.compile("第(.*)个");
    private static final Pattern previousPagePattern = Pattern.compile("上一页");
    private static final Pattern nextPagePattern = Pattern.compile("(下一页)|翻页");

    private float downY;
    private boolean touchMoved = false;//触摸事件中移动
    /**
     * Minimum finger travel in pixels before an ACTION_UP counts as a page swipe.
     */
    private int touchSlop;

    /**
     * Receives selections as a zero-based index, and every new page slice together with the
     * zero-based page and the page total.
     */
    public interface OnPageActionListener {
        void onClickItem(int position);

        void changeData(List<NaviSpeechItem> currentData, int pageCount, int totalPage);
    }

    public PoiSelectView(final Context context) {
        this(context, null);
    }

    /**
     * Re-setting the adapter rebinds every row. totalPages is rounded up: 10 items at 4 per page
     * give ceil(2.5) = 3, and an empty list gives 0. The new slice is then passed to the listener.
     */
    private void updatePageData() {
        setAdapter(adapter);
        totalPages = (int) Math.ceil(navSpeechItems.size() * 1.0 / pageCount);
        if (null != listener)
            listener.changeData(currentNavSpeechItems, currentPage, totalPages);
    }

    public PoiSelectView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"navigation_result_list"};
    }

    public List<NaviSpeechItem> getCurrentNavSpeechItems() {
        return currentNavSpeechItems;
    }

    public List<NaviSpeechItem> getNavSpeechItems() {
        return navSpeechItems;
    }

    /**
     * Snapshot of the paging state. startInPage is the id of the first visible item, or 0 for an
     * empty page, and stays at PageDataInfo's default when that item is null.
     */
    public PageDataInfo getPageInfo() {
        PageDataInfo info = new PageDataInfo();
        info.countInPage = currentNavSpeechItems.size();
        info.pageCur = currentPage;
        info.pageTotal = totalPages;
        if (currentNavSpeechItems.size() > 0) {
            NaviSpeechItem item = currentNavSpeechItems.get(0);
            if (item != null) {
                info.startInPage = item.getId();
            }
        } else {
            info.startInPage = 0;
        }

        return info;
    }

    @Override
    public List<String> getMvwWords() {
        return null;
    }

    @Override
    public boolean mvwSuccess(String value, IProcessInterceptor interceptor) {
        L.d(TAG, "text = " + value);
        MvWDispatcher dispatcher = MvWDispatcher.get();
        L.d(TAG, "isSpeaking = " + VoicePresenter.getPresenter().isSpeaking() + ",supportMvw = " + dispatcher.supportMvwOrder());
        if (EngineManager.isIFlytek()) {
            if (dispatcher.supportMvwBreak()) {
                // Type 1 selects the one-based item index, 2 and 3 go to the previous and next
                // page, and 4 hands the phrase on as a recognition result; -1 means unmatched.
                int type = -1;
                int index = -1;
                if ("第一个".equalsIgnoreCase(value) || "最前面那个".equalsIgnoreCase(value) || "最上面那个".equalsIgnoreCase(value)) {
                    type = 1;
                    index = 1;
                } else if ("第二个".equalsIgnoreCase(value)) {
                    type = 1;
                    index = 2;
                } else if ("第三个".equalsIgnoreCase(value)) {
                    type = 1;
                    index = 3;
                } else if ("第四个".equalsIgnoreCase(value)) {
                    type = 1;
                    index = 4;
                } else if ("第五个".equalsIgnoreCase(value)) {
                    type = 1;
                    index = 5;
                } else if ("第六个".equalsIgnoreCase(value)) {
                    type = 1;
                    index = 6;
                } else if ("第七个".equalsIgnoreCase(value)) {
                    type = 1;
                    index = 7;
                } else if ("第八个".equalsIgnoreCase(value)) {
                    type = 1;
                    index = 8;
                } else if ("第九个".equalsIgnoreCase(value)) {
                    type = 1;
                    index = 9;
                } else if ("第十个".equalsIgnoreCase(value)) {
                    type = 1;
                    index = 10;
                } else if ("最后面那个".equalsIgnoreCase(value) || "最下面那个".equalsIgnoreCase(value) || "最后一个".equalsIgnoreCase(value)) {
                    type = 1;
                    // The last item is numbered by the size of the whole list, e.g. 23 for 23
                    // results, or 1 when the list is empty; handleVoiceAction's range check then
                    // rejects the empty case.
                    index = navSpeechItems.size() >= 1 ? navSpeechItems.size() : 1;
                } else if ("上一页".equalsIgnoreCase(value)) {
                    type = 2;
                } else if ("下一页".equalsIgnoreCase(value) || "翻页".equalsIgnoreCase(value)) {
                    type = 3;
                } else if ("返回".equalsIgnoreCase(value) || "取消".equalsIgnoreCase(value) || "退出".equalsIgnoreCase(value)) {
                    type = 4;
                }
                if (type != -1) {
                    TTSPresenter.getPresenter(getContext()).stopSpeak();
                    handleVoiceAction(type, index, value);
                    return true;
                }
            }
        } else if (EngineManager.isTxz()) {
            //第几个
            Matcher firstPageMatcher = firstPagePattern.matcher(value);
            if (firstPageMatcher.matches()) {
                // A copy is passed because setItems clears navSpeechItems before iterating its
                // argument; passing the field itself would leave the list empty. Page 0 is then
                // rebuilt from the start.
                post(() -> setItems(new ArrayList<>(navSpeechItems), 0));
                return true;
            }
            Matcher previousPageMatcher = previousPagePattern.matcher(value);
            if (previousPageMatcher.matches()) {
                // The onMovePage return code is dropped here, so this engine speaks no first-page
                // or last-page hint.
                post(() -> onMovePage(-1));
                return true;
            }
            Matcher nextPageMatcher = nextPagePattern.matcher(value);
            if (nextPageMatcher.matches()) {
                post(() -> onMovePage(1));
                return true;
            }
            Matcher matcher = indexPattern.matcher(value);
            if (matcher.matches()) {
                String index = matcher.group(1);
                // One is subtracted from the number to give the listener a zero-based index; true
                // is returned even when no listener is set.
                int selectIndex = SpeechUtils.getIndexFromString(index);
                L.d(TAG, "index = " + index + ",select index = " + selectIndex);
                if (null != listener) {
                    post(() -> listener.onClickItem(selectIndex - 1));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Takes an absolute list index, converts it to a row on the page and refreshes the old and new
     * highlighted rows. E.g. with 4 per page, position 9 gives row 1, which is redrawn only if
     * currentPage is 2, the page holding positions 8 to 11. selectedIndex changes even when the
     * position lies on another page.
     */
    public void onClickPosition(int position) {
        boolean contain = position >= currentPage * pageCount && position < (currentPage + 1) * pageCount;
        int preSelect = selectedIndex;
        selectedIndex = position % pageCount;
        L.d(TAG, "position = " + position + ", preIndex = " + preSelect + ", currentPage = " + currentPage + ", pageCount = " + pageCount);
        if (selectedIndex != preSelect && contain) {
            if (preSelect != -1) {
                // Both notifications run on the main thread, where RecyclerView adapter updates
                // must happen. The old row loses its highlight and the new one gains it in
                // onBindViewHolder.
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    adapter.notifyItemChanged(preSelect);
                    adapter.notifyItemChanged(selectedIndex);
                });
            } else {
                CBThreadPoolExecutor.runOnMainThread(() -> adapter.notifyItemChanged(selectedIndex));
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detach during a view switch in BaseProjectableActivity leaves the voice presenter
        // untouched.
        if (BaseProjectableActivity.sSwitchingView.get()) {
            return;
        }
        VoicePresenter.getPresenter().setMultiContinueListening(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // A ViewGroup sees ACTION_DOWN here even when an item view consumes it, and in that case
        // the view's own OnTouchListener never gets that DOWN. Recording downY here keeps swipes
        // that start on an item measurable.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downY = e.getRawY();
            touchMoved = false;
        }
        return super.onInterceptTouchEvent(e);
    }

    //onMovePage-1上一页，1下一页
    public int onMovePage(float dy) {
        if (totalPages == 1) {
            return 3;
        }
        if (dy > 0) {//下一页
            boolean hasNextPage = currentPage + 1 < totalPages;
            if (!hasNextPage) {
                return 1;
            } else {
                currentPage++;
            }
        } else if (dy < 0) {//上一页
            // True from page 1 upward, i.e. currentPage >= 1.
            boolean hasPreviousPage = currentPage + 1 >= 2;
            if (!hasPreviousPage) {
                return -1;
            } else {
                currentPage--;
            }
        } else {//如果0继续听
            return 0;
        }
        // Clears the highlight so it does not carry over to the same row on the new page.
        resetIndex();
        int start = currentPage * pageCount;
        int end = start + pageCount;
        // Clamps the slice end to the list size, e.g. 10 items, 4 per page, page 2: start 8, and
        // end 12 becomes 10.
        if (end > navSpeechItems.size() - 1) {
            end = navSpeechItems.size();
        }
        if (start >= 0 && start < navSpeechItems.size()) {
            // The slice is emptied and the adapter told now, then refilled in a later post;
            // between the two the list shows no rows.
            currentNavSpeechItems.clear();
            adapter.notifyDataSetChanged();
            int finalEnd = end;
            post(() -> appendItems(start, finalEnd));
        }
        return 0;
    }

    @Override
    public String getStatFriendlyName() {
        return "虚拟屏列表选项";
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Setting the same adapter again rebinds every row, and onBindViewHolder reads its colors
        // from the current map theme.
        if (null != adapter)
            setAdapter(adapter);
    }

    public void resetIndex(){
        selectedIndex = -1;
    }

    public void setChangListener(OnPageActionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole list and shows the given page. A start beyond the list, e.g. page 3 of 10
     * items at 4 per page, leaves the slice empty. The adapter is created on first use; attaching
     * it and computing totalPages are posted to updatePageData.
     */
    public void setItems(List<?> items, int currentPage) {
        this.navSpeechItems.clear();
        this.currentNavSpeechItems.clear();
        this.currentPage = currentPage;
        for (Object o : items) {
            if (o instanceof NaviSpeechItem)
                navSpeechItems.add((NaviSpeechItem) o);
        }
        int start = currentPage * pageCount;
        int end = start + pageCount;
        if (end > navSpeechItems.size() - 1) {
            end = navSpeechItems.size();
        }
        if (start >= 0 && start < navSpeechItems.size()) {
            currentNavSpeechItems.clear();
            currentNavSpeechItems.addAll(navSpeechItems.subList(start, end));
        }
        if (null == adapter) {
            adapter = new ChoiceAdapter();
        }
        resetIndex();
        post(this::updatePageData);
    }

    /**
     * Refills the slice that onMovePage emptied, using its clamped bounds, and reports the new
     * page to the listener.
     */
    private void appendItems(int start, int end) {
        currentNavSpeechItems.addAll(navSpeechItems.subList(start, end));
        adapter.notifyDataSetChanged();
        if (listener != null)
            listener.changeData(currentNavSpeechItems, currentPage, totalPages);
    }

    public PoiSelectView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPageCount();
        initLayoutManager();
        initTouchListener();
    }

    /**
     * Portrait screens, a mirror ratio of at least 1.4545455, or Config.isLHU give 4 rows per
     * page; a ratio of at least 1.33 gives 5, and anything else 6. onCreateViewHolder divides the
     * row height by this count.
     */
    private void initPageCount() {
        if (OrientationManager.get().isPort(getContext()) || OrientationManager.get().getMirrorRatio() >= 1.4545455f
                || Config.isLHU()) {
            pageCount = 4;
        } else if (OrientationManager.get().getMirrorRatio() >= 1.33f) {
            pageCount = 5;
        } else {
            pageCount = 6;
        }
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Installs a vertical LinearLayoutManager whose smooth scroll brings the target item's top
     * edge to the list's top.
     */
    private void initLayoutManager() {
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel; at 480 dpi this is 0.3125 ms, so scrolling 1000
                        // px takes about 312 ms.
                        return 150f / displayMetrics.densityDpi;
                    }

                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        // Ignores snapPreference and always aligns the item's start with the box
                        // start, so the target lands as the first visible row.
                        return (boxStart - viewStart);
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        });
    }

    private void initTouchListener() {
        // Returns false so the RecyclerView's own touch handling still runs after this listener.
        setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    touchMoved = false;//按下开始
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    // Only the distance between DOWN and UP counts, and MOVE events are ignored.
                    // E.g. down at rawY 800 and up at 650 gives 150, which turns to the next page
                    // if it exceeds touchSlop.
                    if (!touchMoved) {
                        //从按下到现在没有移动超过阈值,判断是否滑动过
                        if (Math.abs(downY - event.getRawY()) > touchSlop) {
                            //移动距离大于最小阈值,当做翻页处理
                            onMovePage(downY - event.getRawY());
                            // Marks the gesture as handled, so a further ACTION_UP before the next
                            // DOWN cannot turn another page.
                            touchMoved = true;
                        }
                    }
                    break;
            }

            return false;
        });
    }

    /**
     * Runs an action decoded by mvwSuccess. A selection checks the one-based index against the
     * whole list, then passes index - 1 to the listener on the main thread. Paging speaks the hint
     * matching onMovePage's code.
     */
    private void handleVoiceAction(int type, int index, String value) {
        switch (type) {
            case 1:
                //选择
                if (index > 0 && index <= navSpeechItems.size()) {
                    L.d(TAG, "onClickItem changListener = " + listener);
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        if (null != listener) {
                            listener.onClickItem(index - 1);
                        }
                    });
                }
                return;
            case 2:
                //上一页
                speakPageHint(onMovePage(-1));
                return;
            case 3:
                //下一页
                speakPageHint(onMovePage(1));
                return;
            case 4:
                //兜底
                SRData srData = new SRData();
                srData.isFakeResult = true;
                srData.setRawText(value);
                VoicePresenter.getPresenter().fakeAsrSuccess(srData);
                return;
        }
    }


    /**
     * Speaks a prompt for an onMovePage code and keeps listening: 0 asks the user to go on
     * choosing, -1 and 1 report the first or last page, and 3 reports a single page. Any other
     * code has no text and only stops speech.
     */
    private void speakPageHint(int type) {
        String text = "";
        switch (type) {
            case 0:
                text = MainApplication.getInstance().getString(R.string.continue_select_text);
                break;
            case -1:
                text = getContext().getString(R.string.speech_multi_page_first);
                break;
            case 1:
                text = getContext().getString(R.string.speech_multi_page_last);
                break;
            case 3:
                text = getContext().getString(R.string.speech_multi_page_only_one);
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(text)) {
            VoicePresenter.getPresenter().breakAndContinueListening(text);
        } else {
            VoicePresenter.getPresenter().stopSpeak();
        }
    }


    /**
     * Holds one row's views; the click listener is bound once per holder, when it is created.
     */
    private class PoiSelectViewHolder extends ViewHolder {

        TextView indexText;
        TextView titleText;
        TextView subtitleText;
        TextView descriptionText;
        View itemBackground;

        PoiSelectViewHolder(View itemView) {
            super(itemView);
            indexText = itemView.findViewById(R.id.speech_multi_choice_index_text);
            titleText = itemView.findViewById(R.id.speech_multi_choice_title_text);
            subtitleText = itemView.findViewById(R.id.speech_multi_choice_subtitle_text);
            descriptionText = itemView.findViewById(R.id.speech_multi_choice_description_text);
            itemBackground = itemView.findViewById(R.id.ll_item_bg);
            setClickListener(itemView);
        }

        private void setClickListener(final View view) {
            view.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // This is the adapter position on the current page, which the listener gets;
                    // onClickPosition takes the absolute index in the whole list.
                    int index = getBindingAdapterPosition();
                    onClickPosition(currentPage * pageCount + index);
                    if (PoiSelectView.this.listener != null) {
                        PoiSelectView.this.listener.onClickItem(index);
                    }
                }
            });
        }
    }

    /**
     * Binds rows only from currentNavSpeechItems, so it always shows a single page.
     */
    private class ChoiceAdapter extends Adapter<PoiSelectViewHolder> {

        @Override
        public int getItemCount() {
            return currentNavSpeechItems.size();
        }

        @Override
        public void onBindViewHolder(final PoiSelectViewHolder holder, final int position) {
            NaviSpeechItem item = currentNavSpeechItems.get(position);
            if (item != null) {
                // One-based absolute number shown beside the row, zero-padded below 10: page 0 row
                // 0 shows "01", and page 2 row 1 at 4 per page shows "10".
                int currentIndex = currentPage * pageCount + (position + 1);
                String index = String.format(Locale.ENGLISH, currentIndex <= 9 ? "0%d" : "%d", currentIndex);
                holder.indexText.setText(index);
                String title = item.getTitle();
                if (title != null) {
                    holder.titleText.setText(title);
                    holder.titleText.setVisibility(VISIBLE);
                } else
                    holder.titleText.setVisibility(GONE);
                String subtitle = item.getSubTitle();
                if (subtitle != null) {
                    holder.subtitleText.setText(subtitle);
                    holder.subtitleText.setVisibility(VISIBLE);
                } else
                    holder.subtitleText.setVisibility(GONE);
                String description = item.getDescription();
                holder.descriptionText.setText(description);
                // Colors and background are set on every bind, so a recycled row drops an earlier
                // highlight before the selected check below.
                Theme theme = ThemeManager.get().getMapTheme();
                holder.indexText.setTextColor(theme.color(net.fennora.sytaren.navi.R.color.c_t1));
                holder.titleText.setTextColor(theme.color(net.fennora.sytaren.navi.R.color.c_t1));
                holder.subtitleText.setTextColor(theme.color(net.fennora.sytaren.navi.R.color.c_t2));
                holder.descriptionText.setTextColor(theme.color(net.fennora.sytaren.navi.R.color.c_t2));
                holder.itemBackground.setBackground(theme.drawable(PoiSelectView.this.getContext(), net.fennora.sytaren.navi.R.drawable.theme_c_popup_bg_p2_selector));
            }
            Theme theme = ThemeManager.get().getMapTheme();
            // The selected row's texts switch to a color state list, overriding the plain colors
            // set above; this part runs even when the item is null.
            if (position == selectedIndex) {
                holder.indexText.setTextColor(theme.colorStateList(net.fennora.sytaren.navi.R.color.theme_color_voice_map_search));
                holder.titleText.setTextColor(theme.colorStateList(net.fennora.sytaren.navi.R.color.theme_color_voice_map_search));
                holder.subtitleText.setTextColor(theme.colorStateList(net.fennora.sytaren.navi.R.color.theme_color_voice_map_search));
                holder.descriptionText.setTextColor(theme.colorStateList(net.fennora.sytaren.navi.R.color.theme_color_voice_map_search));
            }
        }

        @Override
        public PoiSelectViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(net.fennora.sytaren.navi.R.layout.view_speech_nav_item_select, parent, false);
            // In landscape each row gets the list height divided by pageCount, e.g. 600 px and 5
            // rows give 120 px each, so one page fills the view. Otherwise the rows share a fixed
            // 240 dp.
            if (OrientationManager.get().isLand(PoiSelectView.this.getContext())) {
                view.getLayoutParams().height = PoiSelectView.this.getHeight() / pageCount;
            } else {
                view.getLayoutParams().height = ScreenUtils.dp2px(PoiSelectView.this.getContext(), 240) / pageCount;
            }
            return new PoiSelectViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

}
