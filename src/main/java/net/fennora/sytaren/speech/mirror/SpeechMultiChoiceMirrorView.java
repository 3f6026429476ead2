/*
 * Shows a paged list of speech choices on the mirror screen and turns a tap, a wake word or a
 * hardware key into a selection. Every selection is sent to VoicePresenter.fakeAsrSuccess as a
 * built recognition result, as if the user had spoken its ordinal. The full list sits in items,
 * and the visible page is copied into pageItems from pageIndex and pageSize. pageSize is measured
 * once from the layout's height, and setItemData waits for that (the ready flag), retrying every
 * 100 ms. Swipes, page words and the voice selection path all keep pageIndex, cursorIndex and
 * pageCount in step before the adapter redraws.
 */
package net.fennora.sytaren.speech.mirror;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.sytaren.speech.view.MoveRecycleView;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * Acts as the list view behind SpeechChoiceActionListener and as a page-break wake-word listener;
 * the same instance is added to and removed from MvWDispatcher.
 */
public class SpeechMultiChoiceMirrorView extends FrameLayout implements OnThemeChangedListener,SpeechChoiceActionListener, MVWListener {

    public static final String TAG = "SpeechMultiChoiceMirrorView";

    /**
     * Its touch listener detects vertical swipes to flip pages; see setupTouchListener.
     */
    private MoveRecycleView recyclerView;

    /**
     * Full choice list, replaced by setItemData; every index and cursor in this class is measured
     * in this list.
     */
    private List<SpeechConstant.ItemEntry> items = new ArrayList<>();
    /**
     * Slice of items shown on the current page; the adapter binds only this list, so it must be
     * refilled before each notifyDataSetChanged.
     */
    private List<SpeechConstant.ItemEntry> pageItems = new ArrayList<>();
    private ChoiceAdapter adapter = null;
    /**
     * Zero-based index into items of the chosen entry; -1 means nothing chosen, and the tap path
     * only acts while it is 0 or less.
     */
    private int selectedIndex = -1;
    /**
     * Zero-based current page; page p shows items from p * pageSize up to the next pageSize
     * entries.
     */
    private int pageIndex = 0;
    /**
     * Zero-based position in items that the hardware keys move; page flips reset it to the first
     * entry of the new page.
     */
    private int cursorIndex = 0;
    /**
     * Rows per page; 3 is only a starting value until onLayoutSized computes it from the measured
     * height.
     */
    private int pageSize = 3;
    private int pageCount = 0;      //总页数

    /**
     * Set once the view really leaves the window; only onRightUpKey checks it, so the right-up key
     * is ignored from then on.
     */
    private boolean detached = false;

    private LinearLayout pageLayout;
    private TextView pageText;
    private TextView searchResultText;
    private SpeechConstant.CustomItem customItem;

    public SpeechMultiChoiceMirrorView(Context context){
        this(context, null);
    }

    /**
     * Set only by onLayoutSized; until then setItemData keeps rescheduling itself, because
     * pageSize is not known yet.
     */
    private boolean ready = false; //标记是否可以初始化列表
    private Context context;
    private ViewGroup parentLayout;
    private LinearLayout rootLayout;


    public SpeechMultiChoiceMirrorView(Context context,final AttributeSet attrs) {
        this(context,attrs,0);
    }

    /**
     * Order matters here: initViews must run first, because registerListeners uses parentLayout
     * and setupTouchListener uses recyclerView.
     */
    public SpeechMultiChoiceMirrorView(Context context,final AttributeSet attrs,final int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        this.context = context;
        initViews();
        registerListeners();
        setupTouchListener();
    }

    /**
     * The layout is inflated with this view as its root, so the later findViewById calls search
     * the inflated children.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.speech_mirror_multi_choice_list_land, this);
        recyclerView = (MoveRecycleView) view.findViewById(R.id.speech_multi_choice_listview);

        pageLayout = (LinearLayout)findViewById(R.id.ll_page);
        pageText = (TextView)findViewById(R.id.tv_page_now);
        searchResultText = (TextView)findViewById(R.id.tv_search_result);      //语音搜索结果显示
        parentLayout = (ViewGroup)findViewById(R.id.rll_parent);
        rootLayout = (LinearLayout)findViewById(R.id.ll_root);
    }

    private void registerListeners() {
        parentLayout.addOnLayoutChangeListener(layoutChangeListener);
        // The page-break listener is added only for the iFlytek engine, so with other engines
        // mvwSuccess is not reached through MvWDispatcher.
        if(EngineManager.isIFlytek()){
            MvWDispatcher.get().addPageBreakListener(this);
        }
        // Refreshes the wake-word page domain now that this list is on screen;
        // onDetachedFromWindow calls it again after unregistering.
        MVWPresenter.getInstance().updatePageDomain();
    }

    /**
     * Swipe paging: the Y position at touch down is stored, and at touch up a move longer than the
     * system touch slop flips one page. Up past the slop goes to the next page and down goes to
     * the previous one.
     */
    private void setupTouchListener() {
        final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        recyclerView.setOnTouchListener(new MoveRecycleView.OnDownListener() {

            private float y;

            private boolean isMove = false;

            // Entry point that MoveRecycleView exposes for the down event; it resets the same
            // state that ACTION_DOWN resets.
            @Override
            public void onDownClick(float mDownY) {
                y = mDownY;
                isMove = false;
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        y = event.getRawY();
                        isMove = false;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // 滑动距离超过slop时按方向翻页
                        if(!isMove && Math.abs(y - event.getRawY()) > touchSlop){
                            // Example: down at raw Y 500 and up at 400 with a slop of 16 gives 100
                            // > 16 and a positive difference, so flag 1 means next page; up at 600
                            // gives flag -1.
                            int flag = y - event.getRawY() > 0?1:-1;
                            //停止当前播报
                            VoicePresenter.getPresenter().stopSpeak();
                            // The page-hint code returned here is ignored, so a swipe flips the
                            // page without any spoken hint.
                            refreshItemData(flag,0);
                            isMove = true;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Returning false leaves the event to the RecyclerView, so normal scrolling and
                // item clicks still work.
                return false;
            }
        });
    }

    /**
     * Holds one row's views; the click handler reads pageIndex and pageSize when the tap happens,
     * so it matches whatever page is showing.
     */
    private class ViewHolder extends RecyclerView.ViewHolder{

        TextView indexText;    //展示索引的text
        ImageView headImage;
        TextView titleText;
        TextView subtitleText;
        TextView descriptionText;
        LinearLayout itemBackground;

        ViewHolder(View itemView) {
            super(itemView);
            indexText = (TextView) itemView.findViewById(R.id.speech_multi_choice_index_text);
            headImage = (ImageView) itemView.findViewById(R.id.speech_multi_choice_head_image);
            titleText = (TextView) itemView.findViewById(R.id.speech_multi_choice_title_text);
            subtitleText = (TextView) itemView.findViewById(R.id.speech_multi_choice_subtitle_text);
            descriptionText = (TextView) itemView.findViewById(R.id.speech_multi_choice_description_text);
            itemBackground = (LinearLayout)itemView.findViewById(R.id.ll_item_bg);
            bindClickListener(itemView);
        }

        private void bindClickListener(final View itemView) {
            itemView.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    final int index = getAdapterPosition();
                    // One-based position in the full list; for example, row index 1 on pageIndex 1
                    // with pageSize 3 gives 2 + 3 = 5.
                    int tag = (index + 1) + pageIndex * pageSize; //获取正确位置
                    // With the Txz engine the choice goes straight to customItem and nothing is
                    // sent to the recogniser; if customItem is null, the tap does nothing.
                    if(EngineManager.isTxz()){
                        if (null != customItem) {
                            customItem.setSelectIndex(tag);
                            return;
                        }
                    }else {
                        // Only acts while no item is chosen (or the first item is, index 0);
                        // resetSelectIndex sets it back to -1 so taps work again.
                        if(selectedIndex <= 0){
                            selectedIndex = index + pageIndex * pageSize;
                            VoicePresenter.getPresenter().setMultiContinueListening(true);

                            SRData srData = new SRData();
                            // The text and serial copy what a spoken "第N个" would produce, so later
                            // handling cannot tell a tap from speech.
                            final String raw = "第" +  tag + "个";
                            srData.setRawText(raw);
                            SRData.ASR_Result asr_result = new SRData.ASR_Result();
                            SRData.ResultObject resultObject = new SRData.ResultObject();
                            resultObject.setSerial(String.valueOf(tag));
                            asr_result.setResultObject(resultObject);
                            srData.setResult(asr_result);
                            VoicePresenter.getPresenter().fakeAsrSuccess(srData);
                        }
                    }
                }
            });
        }
    }

    /**
     * Binds pageItems only; row numbers are offset by the page so they show positions in the full
     * list.
     */
    private class ChoiceAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.speech_multi_choice_list_item_mirror, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            SpeechConstant.ItemEntry item = pageItems.get(position);
            // For example, position 0 on pageIndex 2 with pageSize 3 is labelled 7.
            viewHolder.indexText.setText(String.format(Locale.ENGLISH, "%d", (position + 1 + pageIndex * pageSize)));
            if (item != null) {
                // The head image is made visible only when the entry has a drawable and
                // getDrawable returns a ColorDrawable. For any other drawable, visibility is left
                // as the recycled row had it.
                if(item.hasDrawable(position))
                {
                    Drawable drawable = item.getDrawable(viewHolder.headImage);
                    if (drawable != null && drawable instanceof ColorDrawable) {
                        viewHolder.headImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.headImage.setVisibility(View.GONE);
                }

            }

            // A null entry or a null field hides that text view, so recycled rows never show stale
            // text.
            String title = (item != null) ? item.getTitle() : null;

            if (title != null) {
                viewHolder.titleText.setVisibility(View.VISIBLE);
                viewHolder.titleText.setText(title);
            } else {
                viewHolder.titleText.setVisibility(View.GONE);
            }
            String subtitle = (item != null) ? item.getSubTitle() : null;
            if (subtitle != null) {
                viewHolder.subtitleText.setVisibility(View.VISIBLE);
                viewHolder.subtitleText.setText(subtitle);
            } else {
                viewHolder.subtitleText.setVisibility(View.GONE);
            }
            String description = (item != null) ? item.getDescription() : null;
            if (description != null) {
                viewHolder.descriptionText.setVisibility(View.VISIBLE);
                viewHolder.descriptionText.setText(description);
            } else {
                viewHolder.descriptionText.setVisibility(View.GONE);
            }
            // The custom background is applied first, but when a theme is present the selector
            // background set below replaces it.
            if (customItem != null) {
                if(customItem.getMirrorItemBackGroundColor(getContext()) != null){
                    viewHolder.itemBackground.setBackground(customItem.getMirrorItemBackGroundColor(getContext()));
                }
            }

            Theme theme = ThemeManager.get().getTheme();
            if(theme != null){
                viewHolder.indexText.setTextColor(theme.color(R.color.c_t1));
                viewHolder.titleText.setTextColor(theme.color(R.color.c_t1));
                viewHolder.subtitleText.setTextColor(theme.color(R.color.c_t2));
                viewHolder.descriptionText.setTextColor(theme.color(R.color.c_t1));
                Drawable drawable = theme.drawable(SpeechMultiChoiceMirrorView.this.getContext(),R.drawable.theme_mul_sel_bg_selector);
                viewHolder.itemBackground.setBackground(drawable);
            }
        }

        @Override
        public int getItemCount() {
            return pageItems.size();
        }

        /**
         * Row ids are the on-page position, so the same id is reused for different entries on
         * different pages.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Before ready, only customItem is stored and the whole call is retried after 100 ms. Once
     * ready, it replaces the list, restores the previous selection and page, and builds the first
     * page slice.
     */
    @Override
    public void setItemData(List<SpeechConstant.ItemEntry> itemList,SpeechConstant.CustomItem customItem, int pageIndex,int lastSelectedIndex) {
        this.customItem = customItem;
        if(ready){
            items = itemList;
            if(adapter == null){
                adapter = new ChoiceAdapter();
            }
            if(recyclerView != null && items != null){
                // The selection is restored before the page bounds are checked, so it stays set
                // even when the early return below fires.
                selectedIndex = lastSelectedIndex; //程序跳转需要置于选中状态
                cursorIndex = 0;                   //切换列表后移动游标
                this.pageIndex = pageIndex;

                //越界校验
                int start = pageSize * pageIndex;
                // The end is clamped to the list size. For example, with 7 items and pageSize 3,
                // pageIndex 2 gives start 6 and end 7 (one row), and pageIndex 1 gives start 3 and
                // end 6.
                int end =  (start + pageSize) > items.size() - 1 ? items.size() : start + pageSize;
                if(start >= 0 && start < items.size()){
                    pageItems.clear();
                    pageItems.addAll(items.subList(start, end));
                }else{
                    // A page outside the list, or an empty list, returns here before the adapter,
                    // pageCount and page label are updated.
                    return;
                }

                if (recyclerView.getLayoutManager() == null) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
                        @Override
                        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                            // Scrolls at a fixed speed and places the target row at the top of the
                            // list whatever snap preference is asked for.
                            LinearSmoothScroller linearSmoothScroller =
                                    new LinearSmoothScroller(recyclerView.getContext()) {
                                        // 返回：滑过1px时经历的时间(ms)。
                                        @Override
                                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                            // Milliseconds per pixel; at 480 dpi this is 150 / 480
                                            // = 0.3125 ms per pixel, so speed is the same in dp on
                                            // every screen.
                                            return 150f / displayMetrics.densityDpi;
                                        }

                                        @Override
                                        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                                            // Moves the row's start to the box start, so the
                                            // target always snaps to the top edge.
                                            return boxStart - viewStart;
                                        }
                                    };
                            linearSmoothScroller.setTargetPosition(position);
                            startSmoothScroll(linearSmoothScroller);
                        }
                    });
                }
                recyclerView.setAdapter(adapter);
                //刷新分页数
                if(items != null) {
                    // Rounds up; 7 items with pageSize 3 gives 2 full pages plus a remainder, so 3
                    // pages.
                    pageCount = (items.size() % pageSize == 0) ? items.size() / pageSize : items.size()/pageSize + 1;
                }

                updatePageInfo();
            }
        }else {
            // Re-posts itself with the same arguments until onLayoutSized has set ready; it never
            // gives up.
            postDelayed(() -> setItemData(itemList, customItem, pageIndex, lastSelectedIndex),100);
        }
    }

    /**
     * Flag 1 means next page and -1 means previous page; any other value does nothing. It returns
     * the code speakPageHint reads: 0 after a flip, 1 at the last page, -1 at the first page, and
     * 3 when there is only one page.
     */
    @Override
    public int refreshItemData(int flag,int continueCount) {
        if(flag == 0) return 0;
        if(flag == 1){
            // On the last page there is no flip; with a single page, 3 is returned so the hint
            // says there is only one page.
            if(pageIndex == pageCount - 1){
                if(pageCount == 1){//单页情况提示下一页返回onlypage
                    return 3;
                }else {
                    return flag;
                }
            } else{
                //翻页
                pageIndex++;
                // Moves the key cursor to the first entry of the new page, so the keys continue
                // from the page being shown.
                cursorIndex = pageIndex * pageSize;
                if(pageIndex >= pageCount){
                    pageIndex = pageCount;
                }
            }
        } else {
            // Only -1 reaches the previous-page branch; other values such as 2 return 0 and change
            // nothing.
            if(flag != -1){
                return 0;
            }
            if(pageIndex == 0){
                if(pageCount == 1){//单页情况提示上一页返回onlypage
                    return 3;
                }else {
                    return -1;
                }
            } else{
                //翻页
                pageIndex--;
                cursorIndex = pageIndex * pageSize;
                if(pageIndex <= 0){
                    pageIndex = 0;
                }
            }
        }
        L.e(TAG, "-----------refreshItemData----------");
        // The page index is updated at once, but the slice refill and redraw are posted to the
        // view's UI thread, because this is also called from the wake-word callback.
        post(() -> {
            if(adapter != null && items != null ){
                //越界校验
                int start = pageSize * pageIndex;
                int end =  (start + pageSize) > items.size() - 1 ? items.size() : start + pageSize;
                if(start >= 0 && start < items.size()){
                    pageItems.clear();
                    pageItems.addAll(items.subList(start, end));
                    adapter.notifyDataSetChanged();
                }
            }
            updatePageInfo();
        });
        // Returns 0 before the posted refresh runs, so callers speak the continue hint while the
        // list is still changing.
        return 0;
    }

    /**
     * Treats the argument as a zero-based index into items, then moves to the page that holds it
     * and makes that page visible.
     */
    @Override
    public void setSelectedByVoice(int selectedIndex) {
        // Index 0 and anything past the end are rejected, so this method can never select the
        // first entry.
        if (selectedIndex <= 0 || selectedIndex >= items.size()) {
            L.e(TAG, "skip setSelectedByVoice by index = " + selectedIndex);
            return;
        }
        this.selectedIndex = selectedIndex;
        // Scans the pages in order. For example, index 4 with pageSize 3 misses page 0 (entries
        // 0–2) and falls in page 1 (entries 3–5), so pageIndex becomes 1 and the cursor 3.
        post(() -> {
            for(int i = 0; i < pageCount; i++){
                int start = pageSize * i;
                int end =  start + pageSize;
                if(items != null){
                    if(end > items.size() - 1) {
                        end = items.size();
                    }
                    // The end was clamped to the list size above, so end - 1 is the last entry
                    // that really exists on this page.
                    if(selectedIndex >= start && selectedIndex <= end - 1){
                        if(start >= 0 && start < items.size()){
                            pageIndex = i;
                            cursorIndex = i * pageSize;
                            pageItems.clear();
                            pageItems.addAll(items.subList(start, end));
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }else {
                                adapter = new ChoiceAdapter();
                                recyclerView.setAdapter(adapter);
                            }
                            updatePageInfo();
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
     public void onVoiceState(boolean isStart) {
    }

    /**
     * Clears the selection so taps act again; the redraw happens only when the context is a
     * BaseActivity, otherwise just the field changes.
     */
    @Override
    public void resetSelectIndex() {
        L.e(TAG, "-----------resetSelectIndex----------" + cursorIndex);
        selectedIndex = -1;
        Context context = this.context;
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).runOnUiThread(()-> {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * These words must match the strings mvwSuccess compares against; a word added here without a
     * branch there falls through to key -1 and is not handled.
     */
    @Override
    public List<String> getMvwWords() {
        return Arrays.asList("第一个","最前面那个","最上面那个","第二个","第三个",
                "第四个","第五个","第六个","第七个","第八个","第九个","第十个",
                "最后面那个","最下面那个","最后一个","上一页","下一页","翻页",
                "返回","取消","退出");
    }

    /**
     * startInPage is the offset in items of the first row shown, and countInPage is the number of
     * rows in the current slice.
     */
    @Override
    public PageDataInfo getPageInfo() {
        final PageDataInfo info = new PageDataInfo();
        info.startInPage = pageSize * pageIndex;
        info.pageTotal = pageCount;
        info.pageCur = pageIndex;
        if(this.adapter != null){
            info.countInPage = adapter.getItemCount();
        }else{
            info.countInPage = 0;
        }
        L.e(TAG, "getPageInfo startInPage: " + info.startInPage + " mSelectedIndex:" + selectedIndex);
        return info;
    }

    /**
     * Maps a matched wake word to one action: pick an entry by its ordinal, go to the previous or
     * next page, or go back. It returns true when the word was handled and false when it is
     * unknown or MvWDispatcher does not support breaking in.
     */
    @Override
    public boolean mvwSuccess(final String words,IProcessInterceptor processInterceptor) {
        final MvWDispatcher mvWDispatcher = MvWDispatcher.get();
        final VoicePresenter presenter = VoicePresenter.getPresenter();
        // Only logged; whether speech is playing does not change what happens.
        boolean supportMvw = presenter.isSpeaking();
        L.d(TAG, "mvwSuccess = " + words + ",supportMvw = " + supportMvw);
        if(mvWDispatcher.supportMvwBreak() ){
            int index = -1;
            final int key;
            if("第一个".equalsIgnoreCase(words) || "最前面那个".equalsIgnoreCase(words) || "最上面那个".equalsIgnoreCase(words)){
                key = 1;
                index = 1;
            }else if("第二个".equalsIgnoreCase(words)){
                key = 1;
                index = 2;
            }else if("第三个".equalsIgnoreCase(words)){
                key = 1;
                index = 3;
            }else if("第四个".equalsIgnoreCase(words)){
                key = 1;
                index = 4;
            }else if("第五个".equalsIgnoreCase(words)){
                key = 1;
                index = 5;
            }else if("第六个".equalsIgnoreCase(words)){
                key = 1;
                index = 6;
            }else if("第七个".equalsIgnoreCase(words)){
                key = 1;
                index = 7;
            }else if("第八个".equalsIgnoreCase(words)){
                key = 1;
                index = 8;
            }else if("第九个".equalsIgnoreCase(words)){
                key = 1;
                index = 9;
            }else if("第十个".equalsIgnoreCase(words)){
                key = 1;
                index = 10;
            }else if("最后面那个".equalsIgnoreCase(words) || "最下面那个".equalsIgnoreCase(words) || "最后一个".equalsIgnoreCase(words)){
                key = 1;
                // Last means the list size, but at least 1, so an empty list still yields a number
                // that the bounds check below rejects.
                index = Math.max(items.size(), 1);
            }else if("上一页".equalsIgnoreCase(words)){
                key = 2;
            }else if("下一页".equalsIgnoreCase(words) || "翻页".equalsIgnoreCase(words)){
                key = 3;
            }else if("返回".equalsIgnoreCase(words) || "取消".equalsIgnoreCase(words) || "退出".equalsIgnoreCase(words)){
                key = 4;
            }else {
                key = -1;
            }
            if(key != -1){
                switch (key) {
                    case 1:
                        // The ordinal counts in the whole list and is not offset by the current
                        // page, unlike the tap path; an ordinal past the end is dropped, yet the
                        // method still returns true.
                        if (index > 0 && index <= items.size()) {
                            VoicePresenter.getPresenter().setMultiContinueListening(true);
                            SRData srData = new SRData();
                            srData.isFakeResult = true;
                            // Built like the tap result, but marked with isFakeResult.
                            String raw = "第" +  index + "个";
                            srData.setRawText(raw);
                            SRData.ASR_Result asr_result = new SRData.ASR_Result();
                            SRData.ResultObject resultObject = new SRData.ResultObject();
                            resultObject.setSerial(""+index);
                            asr_result.setResultObject(resultObject);
                            srData.setResult(asr_result);
                            VoicePresenter.getPresenter().fakeAsrSuccess(srData);
                        }
                        break;
                    case 2:
                        // The return code of the page flip picks the spoken hint; for example, at
                        // page 0 of several pages it returns -1 and the first-page hint is spoken.
                        speakPageHint(refreshItemData(-1,0));
                        break;
                    case 3:
                        speakPageHint(refreshItemData(1,0));
                        break;
                    // Stops speech before leaving, so no prompt keeps playing over the previous
                    // layer.
                    case 4:
                        VoicePresenter.getPresenter().stopSpeak();
                        LayerManager.get().pressMirrorBack();
                        break;
                }
                // Every recognised word counts as handled, including an out-of-range ordinal that
                // did nothing.
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // While a view switch is in progress the whole teardown is skipped, so the page-break
        // listener stays registered and detached stays false.
        if(BaseProjectableActivity.sSwitchingView.get()){
            return;
        }
        super.onDetachedFromWindow();
        MvWDispatcher.get().removePageBreakListener(this);
        MVWPresenter.getInstance().updatePageDomain();
        detached = true;
    }

    @Override
    public void exitSpeechMultiPage(boolean isExit) {

    }



    /**
     * Moves the key cursor one entry forward through the whole list, wrapping at the end, and
     * speaks that entry. The visible page slice is not changed, so the cursor can point past the
     * rows on screen.
     */
    public boolean onRightUpKey(int keyCode) {
        if(detached){
            return false;
        }
        if(null == items || items.size() == 0) {
            return false;
        }
        // For example, with 5 items a cursor at 4 becomes 5, which is past the last index, so it
        // wraps to 0.
        cursorIndex ++;
        //游标越界后回到首项
        if(cursorIndex > items.size() - 1){
            cursorIndex = 0;
        }
        if( adapter != null){
            adapter.notifyDataSetChanged(); //更新标记
        }
        // The text is captured now, so the spoken text does not change if cursorIndex moves before
        // playback.
        final String head = items.get(cursorIndex).ttsContent();
        //停止语音识别
        VoicePresenter.getPresenter().endASR();
        // Recognition is ended and continuous listening turned off so that the spoken item text is
        // not picked up as a new command.
        VoicePresenter.getPresenter().setMultiContinueListening(false);
        final Context ctx = context == null ? MainApplication.getInstance() : context;
        final TTSPlayEntry entry = new TTSPlayEntry() {
            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return TTS_SPEAK_LEVEL.SELF;
            }

            @Override
            public String ttsContentHead() {
                L.i(TAG, "------------" + items.size() + "----------" + cursorIndex);
                return head;
            }

        };
        // Queued with level SELF through the presenter for this context, falling back to the
        // application context when none is held.
        TTSPresenter.getPresenter(ctx).addEntry(entry);
        return false;
    }

    /**
     * Selects the entry under the key cursor by sending its one-based ordinal as a recognition
     * result; the cursor is zero-based, so cursor 2 is sent as "第3个".
     */
    public boolean onRightDownKey(int keyCode) {
        //选中
        VoicePresenter.getPresenter().setMultiContinueListening(true);
        // The cursor counts in the whole list, so selectedIndex gets a zero-based index into
        // items, as the tap path does.
        selectedIndex = cursorIndex;
        SRData srData = new SRData();
        String raw = "第" +  (cursorIndex + 1) + "个";
        srData.setRawText(raw);
        SRData.ASR_Result asr_result = new SRData.ASR_Result();
        SRData.ResultObject resultObject = new SRData.ResultObject();
        resultObject.setSerial(""+(cursorIndex + 1));
        asr_result.setResultObject(resultObject);
        srData.setResult(asr_result);
        VoicePresenter.getPresenter().fakeAsrSuccess(srData);

        if(items != null && items.size() != 0){
            SpeechConstant.ItemEntry item = items.get(0);
            item.hasDrawable(0);
        }
        return false;
    }

    /**
     * Moves the key cursor one entry back, wrapping from the first entry to the last, and speaks
     * that entry the same way onRightUpKey does.
     */
    public boolean onLeftUpKey(int keyCode) {
        cursorIndex--;
        //游标越界后回到末项
        if(cursorIndex < 0){
            // With a null list the cursor is left at -1; the empty check below returns before it
            // is used as an index.
            if(items != null){
                cursorIndex = items.size() - 1;
            }
        }
        if( adapter != null){
            adapter.notifyDataSetChanged(); //更新标记
        }
        final String head;
        // The redraw above has already run, so an empty list still repaints and then returns
        // without speaking.
        if(items == null || items.isEmpty()){
            return false;
        }
        head = items.get(cursorIndex).ttsContent();
        //停止语音识别
        VoicePresenter.getPresenter().endASR();
        VoicePresenter.getPresenter().setMultiContinueListening(false);
        final Context ctx = context == null ? MainApplication.getInstance() : context;
        final TTSPlayEntry entry = new TTSPlayEntry() {
            @Override
            public TTS_SPEAK_LEVEL playLevel() {
                return TTS_SPEAK_LEVEL.SELF;
            }

            @Override
            public String ttsContentHead() {
                return head;
            }

        };
        TTSPresenter.getPresenter(ctx).addEntry(entry);
        return false;
    }

    private void updatePageInfo() {
        // INVISIBLE rather than GONE, so the page indicator keeps its space when there is only one
        // page.
        pageLayout.setVisibility(pageCount == 1 ? INVISIBLE : VISIBLE);
        // Shows a one-based page number; for example, pageIndex 1 with pageCount 3 reads "2/3页".
        pageText.setText(String.format(Locale.getDefault(), "%d/%d页", pageIndex + 1, pageCount));
    }

    /**
     * Turns a refreshItemData code into a spoken prompt and keeps listening; a code with no prompt
     * stops speech instead.
     */
    private void speakPageHint(int flag) {
        String hint = "";
        switch (flag) {
            case 0:
                hint = MainApplication.getInstance().getString(R.string.continue_select_text);
                break;
            case 1:
                hint = getContext().getString(R.string.speech_multi_page_last);
                break;
            case -1:
                hint = getContext().getString(R.string.speech_multi_page_first);
                break;
            case 3:
                hint = getContext().getString(R.string.speech_multi_page_only_one);
                break;
        }
        // Codes other than 0, 1, -1 and 3 leave the hint empty, so only stopSpeak runs.
        if (!TextUtils.isEmpty(hint)) {
            VoicePresenter.getPresenter().breakAndContinueListening(hint);
        } else {
            VoicePresenter.getPresenter().stopSpeak();
        }
    }

    /**
     * Applies the theme's backgrounds and text colours; rows are recoloured only by rebinding
     * through the adapter.
     */
    @Override
    public void onThemeChanged(final Theme theme) {
        //进横屏竖屏切背景色
        Context context = getContext();
        // An Activity context means a phone layout; any other context is treated as the car mirror
        // display, whose background depends on what PXCService reports for speech text display.
        if(context instanceof Activity){
            rootLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default_phone));
        }else {
            // This branch reads the colour from ThemeManager's current theme rather than the theme
            // passed in.
            if (PXCService.getInstance(context).getPXCForCar().isSupportSpeechVrShowText()) {
                rootLayout.setBackgroundColor(ThemeManager.get().getTheme().color(R.color.c_dock));
            }else {
                rootLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default));
            }
        }

        pageText.setTextColor(theme.color(R.color.c_t2));
        searchResultText.setTextColor(theme.color(R.color.c_t2));

        // Setting the same adapter again rebinds every row, so onBindViewHolder reapplies the new
        // theme colours.
        if(adapter != null){
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public String getStatFriendlyName() {
       return "虚拟屏列表选项";
    }

    /**
     * Each layout change of the parent schedules a size reading 100 ms later, after the layout has
     * settled; the reading then removes this listener.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        postDelayed(() -> onLayoutSized(bottom, top), 100);
    };

    // 根据布局高度计算每页显示的条数
    private void onLayoutSized(int bottom, int top) {
        // Row count comes from dividing the parent's height by an 80 dp row, rounding down. For
        // example, 600 px at density 2 (160 px per row) gives 3 rows. A parent under 80 dp tall
        // gives pageSize 0, and the page arithmetic that divides by pageSize would then throw
        // ArithmeticException.
        int height = bottom - top;
        parentLayout.removeOnLayoutChangeListener(layoutChangeListener);
        pageSize = height / (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                80, getResources().getDisplayMetrics());
        L.d(TAG, "height = " + height + ",itemHeight = " + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                80, getResources().getDisplayMetrics()));
        // Opens the gate that setItemData polls; from here its retries go on to fill the list.
        ready = true;
    }

}
