/*
 * Shows a voice-driven list of choices three rows per page and keeps the visible page in step with
 * voice and touch input. setItemData stores the full list and copies a window of up to three
 * entries into pageItems, which ChoiceAdapter renders; refreshItemData moves that window back or
 * forward, and setSelectedByVoice jumps to the page holding a given index and highlights it. Wake
 * words from getMvwWords are matched in mvwSuccess and turned into fake recognition results, page
 * turns or back navigation. The constructor registers with the voice bridge and page-break
 * dispatcher, and destroy undoes that. Page rebuilds are posted to the UI thread, while pageIndex
 * and selectedIndex are shared with the adapter and row holders.
 */
package net.fennora.sytaren.speech.mirror;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.view.MoveRecycleView;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class VirtualMapMultiChoiceView extends FrameLayout implements OnThemeChangedListener, SpeechChoiceActionListener, MVWListener {
	public static final String TAG = "VirtualMapMultiChoiceView";
	private MoveRecycleView listView;
	private TextView titleText;
	private View lineView;
	/**
	 * Full list handed over by setItemData; mvwSuccess and the paging code both read its size.
	 */
	private List<SpeechConstant.ItemEntry> items = new ArrayList<>();
	/**
	 * Window of up to three entries taken from items; the adapter reads this same list instance,
	 * so it is cleared and refilled rather than replaced.
	 */
	private final List<SpeechConstant.ItemEntry> pageItems = new ArrayList<>();
	private ChoiceAdapter adapter = null;
	/**
	 * Row height in pixels, set in setItemData to a third of 160dp and read when rows are created;
	 * it is zero before setItemData runs.
	 */
	private float itemHeight;
	private SpeechConstant.CustomItem customItem;
	private View titleBg;
	private View contentBg;
	private TextView pageText;
	/**
	 * Zero-based index into items of the highlighted row, or -1 when nothing is selected.
	 */
	private int selectedIndex = -1;
	private int pageIndex = 0;//当前页
	private int pageStart = 0;//当前页的开始
	private int pageCount = 0;//总页数


	public VirtualMapMultiChoiceView(Context context) {
		this(context, null);
	}

	public VirtualMapMultiChoiceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	/**
	 * Hides the indicator when there is only one page; with pageIndex 1 and pageCount 4 it shows
	 * "2/4页".
	 */
	private void updatePageIndicator() {
		this.pageText.setVisibility(pageCount == 1 ? View.INVISIBLE : View.VISIBLE);
		this.pageText.setText(String.format(Locale.getDefault(),"%d/%d页", pageIndex + 1, pageCount));
	}

	public VirtualMapMultiChoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The layout is chosen by the safe-area portrait check and inflated with this view as
		// root, so the plain findViewById calls in bindViews find its children.
		View view = LayoutInflater.from(getContext()).inflate(OrientationManager.get().isSafeAreaPort(getContext()) ? R.layout.virtual_map_multi_choice_port : R.layout.virtual_map_multi_choice, this);
		bindViews(view);
		registerListeners();
	}

	private void registerListeners() {
		VoiceBridge.getImpl().registerSpeechChoiceAction(this);
		// The page-break listener is only added for this engine, while destroy removes it in every
		// case.
		if(EngineManager.isIFlytek()) {
			MvWDispatcher.get().addPageBreakListener(this);
		}
		MVWPresenter.getInstance().updatePageDomain();
	}

	private void bindViews(View view) {
		listView = view.findViewById(R.id.speech_multi_choice_listview);
		titleText = findViewById(R.id.mirror_speech_search_poi_title);
		lineView = findViewById(R.id.line_title);

		titleBg = findViewById(R.id.v_title);
		contentBg = findViewById(R.id.view_content_bg);
		pageText = findViewById(R.id.tv_page);
		titleText.setTypeface(Typeface.DEFAULT_BOLD);

	}


	/**
	 * Resetting the adapter makes every row rebind, and binding calls applyTheme, which reads the
	 * newly active theme.
	 */
	@Override
	public void onThemeChanged(Theme theme) {
		if (titleText != null) {
			titleText.setTextColor(theme.color(R.color.c_map_navi));
		}
		if (pageText != null) {
			pageText.setTextColor(theme.color(R.color.c_t7));
		}
		if (lineView != null) {
			lineView.setBackgroundColor(theme.color(R.color.c_l5));
		}
		if (titleBg != null) {
			titleBg.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_virtual_map_poi_select_tittle_bg));
		}
		if (contentBg != null) {
			contentBg.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_virtual_map_poi_select_bg));
		}
		if (adapter != null) {
			listView.setAdapter(adapter);
		}

	}

	/**
	 * Undoes the registrations made in the constructor; without it this view stays registered with
	 * the voice bridge.
	 */
	public void destroy() {
		MvWDispatcher.get().removePageBreakListener(this);
		VoiceBridge.getImpl().unRegisterMulSpeechChoiceAction(this);
	}

	@Override
	public List<String> getMvwWords() {
		// Every word here has a branch in mvwSuccess; a word added here without one makes
		// mvwSuccess return false.
		return Arrays.asList("第一个", "最前面那个", "最上面那个", "第二个", "第三个", "第四个",
				"第五个", "第六个", "第七个", "第八个", "第九个", "第十个", "最后面那个",
				"最下面那个", "最后一个", "上一页", "下一页", "翻页", "返回", "取消", "退出");
	}

	public void onVoiceState(boolean isVoice) {

	}

	@Override
	public void setSelectedByVoice(int serial) {
		// Here serial is used as a zero-based index into items, so 0 and values at or above the
		// size are rejected; with 7 items only 1 to 6 pass.
		if (serial <= 0 || serial >= items.size()) {
			L.e(TAG, "skip setSelectedByVoice by index = " + serial);
			return;
		}
		selectedIndex = serial;
		post(() -> {
			int start, end;
			// Page i covers indexes 3i to 3i+2, clipped to the list size; with 7 items, serial 4
			// lands on page 1, so pageItems becomes items 3, 4 and 5.
			for (int i = 0; i < pageCount; i++) {
				start = i * 3;
				end = start + 3;
				if (null == items) {
					continue;
				}
				// Clips the window end to the list size: with 7 items on page 2, start is 6 and
				// end 9 becomes 7.
				if (end > items.size() - 1) {
					end = items.size();
				}
				if (serial >= start && serial <= end - 1) {
					if (start < 0 || start >= items.size()) {
						return;
					}
					pageIndex = i;
					pageStart = start;
					pageItems.clear();
					pageItems.addAll(items.subList(start, end));
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						adapter = new ChoiceAdapter();
						listView.setAdapter(adapter);
					}
					//更新页码
					updatePageIndicator();
					return;
				}
			}

		});
	}

	@Override
	public void refreshText(String text) {
		// Runs on the main thread because callers may not be on it; the marquee only scrolls while
		// the view is selected and focusable, hence the extra flags.
		CBThreadPoolExecutor.runOnMainThread(() -> {
			titleText.setText(text);
			titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			titleText.setSingleLine(true);
			titleText.setSelected(true);
			titleText.setFocusable(true);
			titleText.setMarqueeRepeatLimit(Integer.MAX_VALUE);
			titleText.setFocusableInTouchMode(true);
		});
	}

	@Override
	public void resetSelectIndex() {
		L.e(TAG, "-----------resetSelectIndex----------" + pageStart);
		// Clears the highlight, and the posted refresh rebinds rows so highlightSelected restores
		// the theme colors.
		selectedIndex = -1;
		CBThreadPoolExecutor.runOnMainThread(() -> {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void exitSpeechMultiPage(boolean needResetView) {

	}

	@Override
	public void setItemData(List<SpeechConstant.ItemEntry> items, SpeechConstant.CustomItem item, int page, int totalCount) {
		// The item and list are stored before the null checks, so a null list still replaces the
		// previous one while leaving the old window on screen.
		customItem = item;
		this.items = items;
		if (adapter == null) {
			adapter = new ChoiceAdapter();
		}
		if (listView == null || items == null) {
			return;
		}
		selectedIndex = -1;
		// A new list always clears the selection; page comes from the caller, so the first window
		// can be any page.
		pageStart = 0;
		int start, end;
		pageIndex = page;
		start = pageIndex * 3;
		end = start + 3;
		if (end > items.size() - 1) {
			end = items.size();
		}
		// An out-of-range page returns before pageCount, the layout manager and the adapter are
		// set up.
		if (start < 0 || start >= items.size()) {
			return;
		}
		pageItems.clear();
		pageItems.addAll(items.subList(start, end));
		if (listView.getLayoutManager() == null) {
			// The layout manager is installed once; its smooth scroll aligns the target row's top
			// with the list top and uses 150/densityDpi milliseconds per pixel, about 0.94 at 160
			// dpi.
			listView.setLayoutManager(new LinearLayoutManager(getContext()) {
				@Override
				public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
					LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
						@Override
						protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
							return 150f / displayMetrics.densityDpi;
						}

						// 指定平滑滚动位置
						@Override
						public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
							return boxStart - viewStart;
						}
					};
					linearSmoothScroller.setTargetPosition(position);
					startSmoothScroll(linearSmoothScroller);
				}
			});
		}
		if (items != null) {
			// Ceiling division by three: 7 items give 3 pages, 6 items give 2.
			pageCount = items.size()%3==0?items.size()/3:items.size()/3+1;
		}
		updatePageIndicator();
		// Three rows fill 160dp, and onCreateViewHolder applies this height to each new row.
		itemHeight = DimenUtil.dp2Pixel(getContext(), 160f) / 3f;
		// Setting the adapter again drops existing rows so they are recreated with the current
		// itemHeight.
		listView.setAdapter(adapter);
	}

	@Override
	public String getStatFriendlyName() {
		return "虚拟屏列表选项";
	}

	/**
	 * Reports the current page to the caller; startInPage is the zero-based index of its first row
	 * in items and countInPage the rows now shown.
	 */
	public PageDataInfo getPageInfo() {
		PageDataInfo pageDataInfo = new PageDataInfo();
		pageDataInfo.startInPage = pageIndex*3;
		pageDataInfo.pageTotal = pageCount;
		pageDataInfo.pageCur = pageIndex;
		if (adapter != null) {
			pageDataInfo.countInPage = adapter.getItemCount();
		} else {
			pageDataInfo.countInPage = 0;

		}
		L.e(TAG, "getPageInfo startInPage: " + pageDataInfo.startInPage+" mSelectedIndex:"+selectedIndex);
		return pageDataInfo;
	}

	/**
	 * orientation -1 goes back a page and 1 goes forward; the return value feeds speakPageHint: -1
	 * at the first page, 1 at the last, 3 when there is only one page, and 0 after a move or for
	 * any other orientation.
	 */
	@Override
	public int refreshItemData(int orientation, int index) {
		switch (orientation) {
			case -1:
				if (pageIndex == 0){
					// With a single page the code is 3 instead of -1, so the prompt says there is
					// only one page; with 4 pages on page 0 it returns -1.
					return pageCount != 1 ? -1 : 3;
				}else {
					pageIndex--;
					pageStart = pageIndex * 3;
					if (pageIndex <= 0) {
						pageIndex = 0;
					}
				}
				break;
			case 1:
				if (pageIndex == pageCount-1){
					return pageCount != 1 ? 1 : 3;
				}else {
					pageIndex++;
					pageStart = pageIndex * 3;
					if (pageIndex >= pageCount) {
						pageIndex = pageCount;
					}
				}

				break;
			default:
				return 0;
		}
		L.e(TAG, "-----------refreshItemData----------");
		// pageIndex changes at once, but the window and indicator are rebuilt on the UI thread, so
		// getPageInfo right after a turn already reports the new page.
		post(() -> {
			if (adapter != null && items != null) {
				int start, end;
				start = pageIndex * 3;
				end = start + 3;
				if (end > items.size() - 1) {
					end = items.size();
				}
				if (start >= 0 && start < items.size()) {
					pageItems.clear();
					pageItems.addAll(items.subList(start, end));
					adapter.notifyDataSetChanged();
				}
			}
			//更新页码
			updatePageIndicator();

		});
		return 0;
	}

	@Override
	public boolean mvwSuccess(String keyword, IProcessInterceptor iProcessInterceptor) {
		MvWDispatcher mvWDispatcher = MvWDispatcher.get();
		VoicePresenter vp = VoicePresenter.getPresenter();
		L.d(TAG, "mvwSuccess = "+keyword +",supportMvw = " + vp.isSpeaking());
		if (!mvWDispatcher.supportMvwBreak()) {
			return false;
		}
		int operation = -1;
		int serial = -1;
		if ("第一个".equalsIgnoreCase(keyword) || "最前面那个".equalsIgnoreCase(keyword) ||
				"最上面那个".equalsIgnoreCase(keyword)) {
			operation = 1;
			serial = 1;
		} else if ("第二个".equalsIgnoreCase(keyword)) {
			operation = 1;
			serial = 2;
		} else if ("第三个".equalsIgnoreCase(keyword)) {
			operation = 1;
			serial = 3;
		} else if ("第四个".equalsIgnoreCase(keyword)) {
			operation = 1;
			serial = 4;
		} else if ("第五个".equalsIgnoreCase(keyword)) {
			operation = 1;
			serial = 5;
		} else if ("第六个".equalsIgnoreCase(keyword)) {
			operation = 1;
			serial = 6;
		} else if ("第七个".equalsIgnoreCase(keyword)) {
			operation = 1;
			serial = 7;
		} else if ("第八个".equalsIgnoreCase(keyword)) {
			operation = 1;
			serial = 8;
		} else if ("第九个".equalsIgnoreCase(keyword)) {
			operation = 1;
			serial = 9;
		} else if ("第十个".equalsIgnoreCase(keyword)) {
			operation = 1;
			serial = 10;
		} else if ("最后面那个".equalsIgnoreCase(keyword) || "最下面那个".equalsIgnoreCase(keyword)
				|| "最后一个".equalsIgnoreCase(keyword)) {
			operation = 1;
			// "Last" means the final entry of the whole list, so 7 items give serial 7; Math.max
			// keeps it at least 1.
			serial = Math.max(items.size(), 1);
		} else if ("上一页".equalsIgnoreCase(keyword)) {
			operation = 2;
		} else if ("下一页".equalsIgnoreCase(keyword) || "翻页".equalsIgnoreCase(keyword)) {
			operation = 3;
		} else if ("返回".equalsIgnoreCase(keyword) || "取消".equalsIgnoreCase(keyword) || "退出".equalsIgnoreCase(keyword)) {
			operation = 4;
		}
		switch (operation) {
			case 1://选择
				// Here serial is 1-based and must not exceed the list size; the choice goes on as
				// a recognition result marked fake, with raw text such as "第3个", and listening
				// continues afterward.
				if (serial > 0 && serial <= items.size()) {
					VoicePresenter.getPresenter().setMultiContinueListening(true);
					SRData.ASR_Result result = new SRData.ASR_Result();
					SRData.ResultObject resultObj = new SRData.ResultObject();
					resultObj.setSerial(serial + "");
					result.setResultObject(resultObj);
					SRData srData = new SRData();
					srData.isFakeResult = true;
					srData.setRawText("第" + serial + "个");
					srData.setResult(result);
					VoicePresenter.getPresenter().fakeAsrSuccess(srData);
				}
				break;
			case 2://上一页
				// The code returned by refreshItemData picks the prompt that is spoken.
				speakPageHint(refreshItemData(-1, 0));
				break;
			case 3://下一页和翻页
				speakPageHint(refreshItemData(1, 0));
				break;
			case 4://返回
				VoicePresenter.getPresenter().stopSpeak();
				LayerManager.get().pressMirrorBack();
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Maps refreshItemData codes to prompts: 1 last page, -1 first page, 3 only one page, 0
	 * continue choosing; any other value leaves the message empty and speech just stops.
	 */
	private void speakPageHint(int direction) {
		String message = "";
		switch (direction) {
			case 1:
				message = getContext().getString(R.string.speech_multi_page_last);
				break;
			case -1:
				message = getContext().getString(R.string.speech_multi_page_first);
				break;
			case 3:
				message = getContext().getString(R.string.speech_multi_page_only_one);
				break;
			case 0:
				message = MainApplication.getInstance().getString(R.string.continue_select_text);
				break;
		}
		if (!TextUtils.isEmpty(message)) {
			VoicePresenter.getPresenter().breakAndContinueListening(message);
		}else {
			VoicePresenter.getPresenter().stopSpeak();
		}
	}

	/**
	 * Adapter over pageItems, so positions run from 0 to 2 within the current page.
	 */
	private class ChoiceAdapter extends RecyclerView.Adapter<ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.virtual_map_multi_choice_list_item, parent, false);
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			// The row is inflated with its parent, so it has layout params whose height can be set
			// to itemHeight.
			layoutParams.height = (int) itemHeight;
			view.setLayoutParams(layoutParams);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.bindData(position);
			// bindData resets colors to the theme first, and highlightSelected then recolors the
			// row if it is the selected one.
			holder.highlightSelected(position);
		}


		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public int getItemCount() {
			return pageItems.size();
		}
	}

	private class ViewHolder extends RecyclerView.ViewHolder {
		TextView indexText;
		TextView titleText;
		TextView descText;
		ConstraintLayout itemBg;

		ViewHolder(View itemView) {
			super(itemView);
			bindViews(itemView);
			setItemClickListener(itemView);
		}

		private void bindViews(View itemView) {
			itemBg = itemView.findViewById(R.id.ll_item_bg);
			indexText = itemView.findViewById(R.id.speech_multi_choice_index_text);
			titleText = itemView.findViewById(R.id.speech_multi_choice_title_text);
			descText = itemView.findViewById(R.id.speech_multi_choice_description_text);
		}

		/**
		 * A click turns the row position into a 1-based serial across the whole list: row 1 on
		 * page 2 gives 1+1+6 = 8.
		 */
		private void setItemClickListener(View itemView) {
			itemView.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					int index = getBindingAdapterPosition() ;
					int serial = index + 1+ pageIndex*3;
					// For this engine the serial goes to the custom item; otherwise a recognition
					// result is built only while selectedIndex is 0 or below, and selectedIndex
					// then takes the zero-based index.
					if (EngineManager.isTxz()) {
						if(customItem!=null){
							customItem.setSelectIndex(serial);
						}
					}else {
						if (selectedIndex <= 0) {
							selectedIndex = index + pageIndex*3;
							VoicePresenter.getPresenter().setMultiContinueListening(true);
							SRData.ASR_Result result = new SRData.ASR_Result();
							SRData.ResultObject resultObj = new SRData.ResultObject();
							resultObj.setSerial(String.valueOf(serial));
							result.setResultObject(resultObj);
							SRData srData = new SRData();
							srData.setRawText("第" + serial + "个");
							srData.setResult(result);
							VoicePresenter.getPresenter().fakeAsrSuccess(srData);
						}
					}

				}
			});
		}

		void highlightSelected(int index) {
			// Compares the row's zero-based index in the full list with selectedIndex; row 0 on
			// page 1 matches selectedIndex 3.
			if (index + pageIndex*3 == selectedIndex) {
				int themeColor = ThemeManager.get().getTheme().color(R.color.c_map_navi);
				indexText.setTextColor(themeColor);
				titleText.setTextColor(themeColor);
				descText.setTextColor(themeColor);
			} else {
				applyTheme();
			}
		}

		void bindData(int position) {
			SpeechConstant.ItemEntry entry = pageItems.get(position);
			// The shown number is 1-based across the whole list: row 0 on page 1 shows 4.
			indexText.setText(String.format(Locale.ENGLISH, "%d", position + 1+pageIndex*3));
			String titleStr = null;
			String descStr = null;
			if (entry != null) {
				titleStr = entry.getTitle();
			}
			// The entry's title fills descText and its description fills titleText; each view is
			// hidden when its string is null.
			if (titleStr != null) {
				descText.setVisibility(View.VISIBLE);
				descText.setText(titleStr);
			} else {
				descText.setVisibility(View.GONE);
			}
			if (entry != null) {
				descStr = entry.getDescription();
			}
			if (descStr != null) {
				titleText.setVisibility(View.VISIBLE);
				titleText.setText(descStr);
			} else {
				titleText.setVisibility(View.GONE);
			}
			if (customItem != null && customItem.getMirrorItemBackGroundColor(getContext()) != null) {
				itemBg.setBackground(customItem.getMirrorItemBackGroundColor(getContext()));
			}
			// Resets text colors, fonts and row background to the theme on every bind, so reused
			// rows lose any earlier highlight.
			applyTheme();
		}

		/**
		 * The theme is read from ThemeManager at bind time, so rows follow whichever theme is
		 * active then.
		 */
		private void applyTheme() {
			Theme theme = ThemeManager.get().getTheme();
			indexText.setTextColor(theme.color(R.color.c_t14));
			titleText.setTextColor(theme.color(R.color.c_t14));
			descText.setTextColor(theme.color(R.color.c_t7));
			indexText.setTypeface(Typeface.DEFAULT_BOLD);
			titleText.setTypeface(Typeface.DEFAULT_BOLD);
			itemBg.setBackground(theme.drawable(getContext(), R.drawable.theme_c_popup_bg_p2_selector));
		}
	}

}
