/*
 * Popup layout that lists the current play queue in a RecyclerView, toggles ascending and
 * descending order, fetches more tracks on pull-to-refresh and load-more, and answers voice
 * phrases. initData copies the album and list for a play source from MusicPlayingManager's
 * MusicPlaying, and reads the sort order from SpMusicUtil preferences. Fetched tracks from getList
 * or getFavourite are appended to mList, deduplicated and reordered. refreshPlayList then writes
 * mList back into MusicPlaying and re-highlights the playing row. Views exist only after the
 * two-argument constructor has run initView and then initListener.
 */
package net.fennora.sytaren.music.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.layer.MusicPlayingLayer;
import net.fennora.sytaren.music.ui.normal.xmly.play.PlayingListAdapter;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PagingScrollHelper;
import net.fennora.sytaren.view.BaseListRefreshView;

public class PlayingListWindow extends RelativeLayout implements IVoiceController {
	private final String TAG = this.getClass().getSimpleName();

	public static final String SORT_OF_ASC = "asc";
	public static final String SORT_OF_DESC = "desc";
	/**
	 * Phrases are tested with matches(), so the whole recognized text must equal the phrase; the
	 * two sort patterns also accept the optional second group after the first.
	 */
	private static final Pattern PRE_PAGE = Pattern.compile("(上一页)");
	private static final Pattern NEXT_PAGE = Pattern.compile("(下一页)");
	private static final Pattern SORT_ASC = Pattern.compile("(正序)(排列)?");
	private static final Pattern SORT_DESC = Pattern.compile("(倒序)(排列)?");



	private ImageView vListSwitch;
	private TextView tvTitle;
	private View vContent;
	private View vSwitchBar;
	private View vSort;
	private ImageView vSortIcon;
	private TextView vSortText;
	private View vShadow;
	private RecyclerView recyclerView;
	private SmartRefreshLayout mRefreshLayout;
	private BaseListRefreshView headerRefreshView;
    private BaseListRefreshView footerRefreshView;
    private PlayingListAdapter adapter;
	private LinearLayoutManager linearLayoutManager;


	private Context mContext;
	/**
	 * The same instance is handed to PlayingListAdapter in initView, and every change here is made
	 * in place (clear, addAll, sort, reverse) before notifyDataSetChanged.
	 */
	private List<AudioInfo> mList = new ArrayList<>();
	private AudioAlbum album;
	/**
	 * Holds SORT_OF_ASC or SORT_OF_DESC; it drives the comparator in sortList, the request
	 * direction in refreshMore and loadMore, and the sort button's icon.
	 */
	private String sort = SORT_OF_ASC;
    /**
     * Page size passed to getTracks on every refresh or load-more request.
     */
    private int limit = 20;
    private String mPlaySource;
    /**
     * Set only by startPageMode, which initView calls when EngineManager.isTxz(); setPagePreOrNext
     * does nothing while it is false.
     */
    private boolean isPageModel = false;
	private PagingScrollHelper scrollHelper = new PagingScrollHelper();


	@Override
	public List<String> getMvwWords() {
		return null;
	}

	@Override
	public String[] getBizTypes() {
		// Voice commands are routed to this window for these four player business types.
		return new String[]{"qqmusic_player", "ximalaya_player", "audio_player", "localmusic_player"};
	}

	@Override
	public String getStatFriendlyName() {
		return "PlayingListWindow";
	}

	/**
	 * initView must run before initListener, because the listeners are attached to views that
	 * initView looks up.
	 */
	public PlayingListWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(context);
		initListener();
	}

	public PlayingListWindow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * If MusicPlaying is null the list is left untouched. If the album is null, mList is refilled
	 * but the method returns before notifying the adapter or changing the refresh controls.
	 */
	public void initData(String mPlaySource) {
	    this.mPlaySource = mPlaySource;
		MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
		if (musicPlaying == null) return;
		album = musicPlaying.getPlayingAudioAlbumByType(mPlaySource);
		if (adapter != null) {
			adapter.setPlaySource(mPlaySource);
			adapter.setAlbum(album);
		}
		List<AudioInfo> list = musicPlaying.getAudioListByType(mPlaySource);
		mList.clear();
		mList.addAll(list);
        if (album == null) {
        	return;
		}
        // The global key wins. Only when it is empty is the album-specific key read, for example
        // album id 42 gives "42ALBUM_LIST_MODE" with ascending as the default, and that value is
        // then copied into the global key.
        String sortStr = SpMusicUtil.getString(mContext, "ALBUM_XMLY_LIST_MODE", "");
		if(TextUtils.isEmpty(sortStr)) {
			sort = SpMusicUtil.getString(mContext, String.format("%s%s", album.getId(), "ALBUM_LIST_MODE"), SORT_OF_ASC);
			SpMusicUtil.put(mContext, "ALBUM_XMLY_LIST_MODE", sort);
		} else {
			sort = sortStr;
		}
		setSortViewTheme();

		// For "xmly" albums both pull directions start enabled. Load-more is switched off once the
		// list holds include_track_count items (20 of 20, say). Special albums lose both
		// directions, and collections hide the sort button and lose pull-refresh.
		if ("xmly".equals(album.getSource())) {
			mRefreshLayout.setEnableRefresh(true);
			mRefreshLayout.setEnableLoadMore(true);
			if (album.getInclude_track_count() <= mList.size()) {
				mRefreshLayout.setEnableLoadMore(false);
			}
			if (album.is_special()) {
				mRefreshLayout.setEnableRefresh(false);
				mRefreshLayout.setEnableLoadMore(false);
			}
			if (album.is_collection()) {
				vSort.setVisibility(GONE);
				mRefreshLayout.setEnableRefresh(false);
			} else {
				vSort.setVisibility(VISIBLE);
			}

			// For ordinary xmly albums sortList persists and applies the order, then
			// refreshPlayList highlights and scrolls, so the position code below is skipped.
			if(!album.is_special() && !album.is_collection()) {
				sortList(true, true);
				return;
			}
		} else {
			vSort.setVisibility(GONE);
			mRefreshLayout.setEnableLoadMore(false);
			mRefreshLayout.setEnableRefresh(false);

		}
        // Reached for non-xmly sources and for special or collection albums; the playing row is
        // highlighted and scrolled to the top with no offset.
        int currentPosition = musicPlaying.getCurrentPosition();
        adapter.setPlayingPosition(currentPosition);
        adapter.notifyDataSetChanged();
        if (currentPosition != -1) {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (linearLayoutManager != null) {
				linearLayoutManager.scrollToPositionWithOffset(currentPosition, 0);
			}
		}

	}

	/**
	 * Highlighting goes through setMusicPlayingPosition, which resolves -1 by track id, while the
	 * scroll below uses the argument as given.
	 */
	public void setPlayingPosition(int playingPosition) {
		if (adapter == null) return;
		setMusicPlayingPosition(playingPosition);
		printList("setPlayingPosition");
		adapter.notifyDataSetChanged();
		LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		if (linearLayoutManager != null) {
			linearLayoutManager.scrollToPositionWithOffset(playingPosition, 0);
		} else {
			recyclerView.smoothScrollToPosition(playingPosition);

		}
	}


	public void setMusicPlayingPosition(int position) {
		// -1 means "find it": the first row whose id equals the playing track's id ignoring case
		// is highlighted. For example, playing id "A7" and row 3 with id "a7" gives position 3;
		// with no match the adapter keeps its old position.
		if (position == -1) {
			MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
			AudioInfo musicPlayingAudioInfo = null;
			if (musicPlaying != null) {
				musicPlayingAudioInfo = musicPlaying.getMPlayingAudioInfo();
			}
			for (int i = 0; i < mList.size(); i++) {
				AudioInfo audioInfo = mList.get(i);
				if (audioInfo == null) continue;
				if (musicPlayingAudioInfo == null) continue;
				if (audioInfo.getId() == null) continue;
				if (audioInfo.getId().equalsIgnoreCase(musicPlayingAudioInfo.getId())) {
					PlayingListAdapter playingListAdapter = adapter;
					if (playingListAdapter != null) {
						playingListAdapter.setPlayingPosition(i);
					}
					break;
				}
			}
		} else {
			PlayingListAdapter playingListAdapter = adapter;
			if (playingListAdapter != null) {
				playingListAdapter.setPlayingPosition(position);
			}
		}
	}

	/**
	 * Replaces the contents in place and then writes them back into MusicPlaying through
	 * refreshPlayList, scrolling to the playing row.
	 */
	public void refreshAdapterList(List<AudioInfo> list) {
		mList.clear();
		mList.addAll(list);
		refreshPlayList(true);
	}

	public void refreshDataAndSmoothScrollTo(String mPlaySource) {
		// Clearing first leaves the list empty when no MusicPlaying exists, since initData returns
		// before refilling it.
		mList.clear();
		initData(mPlaySource);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
        // On show, the adapter's playing row is scrolled to the top. updatePageDomain is called on
        // every visibility change, hiding included.
        if (visibility == View.VISIBLE && adapter != null) {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (linearLayoutManager != null) {
				linearLayoutManager.scrollToPositionWithOffset(adapter.getPlayingPosition(), 0);
			}
		}
		MVWPresenter.getInstance().updatePageDomain();
	}

	/**
	 * Empties only this view's list and refreshes the adapter; MusicPlaying is not changed.
	 */
	public void clearAllStatus() {
		mList.clear();
		if (adapter != null) {
			printList("clearAllStatus");
			adapter.notifyDataSetChanged();
		}
	}

	public void onThemeChanged(Theme theme) {
	    // The super-wide layout uses c_0 and leaves the switch bar and list icon alone. Those two
	    // are null-checked because findViewById returns null when the inflated layout lacks the
	    // id.
	    if (MusicPlayingLayer.isSuperWide()) {
            vContent.setBackgroundColor(theme.color(R.color.c_0));
        } else {
            vContent.setBackgroundColor(theme.color(R.color.c_popup_bg));
            if (vSwitchBar != null) {
                vSwitchBar.setBackgroundColor(theme.color(R.color.c_popup_bg));
            }
            if (vListSwitch != null) {
                vListSwitch.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_player_ic_list_putaway));
            }
        }
		vShadow.setBackgroundColor(theme.color(R.color.c_s));
		tvTitle.setTextColor(theme.color(R.color.c_t1));
		headerRefreshView.onThemeChanged(theme);
		footerRefreshView.onThemeChanged(theme);
		if (adapter != null) {
				adapter.notifyDataSetChanged();
		}
		setSortViewTheme();
	}

	/**
	 * Any sort value other than SORT_OF_ASC shows the descending icon and label.
	 */
	private void setSortViewTheme() {
		Theme theme = ThemeManager.get().getTheme(getContext());
		vSortText.setTextColor(theme.color(R.color.c_t12));
		if (SORT_OF_ASC.equals(sort)) {
			vSortIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_list_ic_postive));
			vSortText.setText("正序");
		} else {
			vSortIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_music_list_ic_negative));
			vSortText.setText("倒序");
		}
	}

	private void initListener() {
		vShadow.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				setVisibility(GONE);
			}
		});

		// Offline, the refresh indicator is closed at once rather than left spinning with no
		// request behind it.
		mRefreshLayout.setOnRefreshListener(refreshLayout -> {
			if (!MusicUtils.checkNetwork(mContext, true)) {
				mRefreshLayout.finishRefresh();
				return;
			}
			refreshMore();
		});

		mRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
			if (!MusicUtils.checkNetwork(mContext, true)) {
				mRefreshLayout.finishLoadMore();
				return;
			}
			loadMore();
		});

		vSort.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Taps are ignored offline or while a refresh or load is in progress, so the order
				// cannot flip while fetched results are about to be resorted.
				if (!MusicUtils.checkNetwork(mContext, true)) {
					return;
				}
				if (mRefreshLayout.getState() == RefreshState.Refreshing || mRefreshLayout.getState() == RefreshState.Loading) {
					return;
				}
				if (SORT_OF_ASC.equals(sort)) {
					sort = SORT_OF_DESC;
				} else {
					sort = SORT_OF_ASC;
				}
				setSortViewTheme();
				if (mList.size() > 0) {
					// Non-special albums are resorted by order_position. Special albums, or a null
					// album, turn off both pull directions and have the list simply reversed.
					if (album != null && !album.is_special()) {
						mRefreshLayout.setEnableRefresh(true);
						mRefreshLayout.setEnableLoadMore(true);
						sortList(true, true);
					} else {
						mRefreshLayout.setEnableRefresh(false);
						mRefreshLayout.setEnableLoadMore(false);
						sortList(false, true);
					}
				} else {
					L.e(TAG, "vSort click but mList = null");
				}
			}
		});
        if (vSwitchBar != null) {
            vSwitchBar.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    setVisibility(GONE);
                }
            });
        }
	}

	/**
	 * The order is persisted globally before sorting. For example, order positions [0,1,2] become
	 * [2,1,0] for descending, and a list whose positions are all -1 is just reversed.
	 */
	private void sortList(boolean shouldRequestList, boolean shouldRefreshScroll) {
		SpMusicUtil.put(mContext, "ALBUM_XMLY_LIST_MODE", sort);
		L.d(TAG, "sortList comparable = " + shouldRequestList);
		if (isComparable(shouldRequestList, mList)) {
			Collections.sort(mList, (o1, o2) -> {
				if (SORT_OF_ASC.equals(sort)) {
					return Integer.compare(o1.getOrder_position(), o2.getOrder_position());
				} else {
					return Integer.compare(o2.getOrder_position(), o1.getOrder_position());
				}
			});
		} else {
			Collections.reverse(mList);
		}
		refreshPlayList(shouldRefreshScroll);
	}

	/**
	 * True only when requesting is allowed, the list is non-empty, and at least one non-null item
	 * has an order_position other than -1.
	 */
	private boolean isComparable(boolean shouldRequestList, List<AudioInfo> list) {
		if (!shouldRequestList) return false;
		if (list == null || list.isEmpty()) return false;
		for (AudioInfo audioInfo : list) {
			if (audioInfo == null) continue;
			if (audioInfo.getOrder_position() != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The request is built from the first row. In ascending order it always asks DESC, with
	 * order_id = itemCount unless that row sits at position 0 (then -1). In descending order it
	 * asks ASC from the first row's position + 1, for example 59 + 1 = 60 with total 60 gives -1.
	 */
	private void refreshMore() {
	    int order_id = -1;
		int itemCount = mList.size();
		AudioInfo audioInfo = itemCount > 0 ? mList.get(0) : null;
		String finalSort;
		if (SORT_OF_ASC.equals(sort)) {
			if (audioInfo == null || audioInfo.getOrder_position() != 0) {
				finalSort = SORT_OF_DESC;
				order_id = itemCount;
			} else {
				finalSort = SORT_OF_DESC;
			}
		} else {
			if (audioInfo == null) {
			    order_id = 0;
            } else {
                order_id = audioInfo.getOrder_position() + 1;
                if (order_id >= audioInfo.getTotal()) {
                    order_id = -1;
                }
            }
			finalSort = SORT_OF_ASC;
		}
		getList(order_id, limit, finalSort);
	}

	/**
	 * Without an album no request is made. An empty result only closes the indicator. Appended
	 * results are deduplicated and resorted with shouldRefreshScroll false, so the list does not
	 * jump to the playing row.
	 */
	private void getList(int order_id, int limit, String finalSort) {
		if (album == null)
			return;
		MusicSource.get().getTracks(album.getId(), order_id, limit, finalSort).subscribe(new SingleObserver<List<AudioInfo>>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onSuccess(List<AudioInfo> audioInfos) {
                stopLoading();
				if (audioInfos.size() > 0) {
					mList.addAll(audioInfos);
					MusicUtils.removeSameItem(mList);
					sortList(true, false);
				}
			}

			@Override
			public void onError(Throwable e) {
				stopLoading();
			}
		});
	}

    /**
     * Each state is checked separately, so whichever indicator started the request is the one
     * closed.
     */
    private void stopLoading() {
        if(mRefreshLayout.getState() == RefreshState.Refreshing) {
            mRefreshLayout.finishRefresh();
        }
        if(mRefreshLayout.getState() == RefreshState.Loading) {
            mRefreshLayout.finishLoadMore();
        }
    }

    /**
     * Collections page by offset through getFavourite. Otherwise, ascending order asks for the
     * position after the last row (last 19 of total 50 gives 20, and a result ≥ total gives -1).
     * Descending order asks from itemCount, or -1 when the last row is position 0.
     */
    private void loadMore() {
        int order_id = -1;
        String finalSort;
        if (album != null && album.is_collection()) {
            getFavourite(mList.size());
        } else {
            int itemCount = mList.size();
            AudioInfo audioInfo = itemCount > 0 ? mList.get(itemCount - 1) : null;
            if (SORT_OF_ASC.equals(sort)) {
                order_id = 0;
                if (audioInfo != null) {
                    order_id = audioInfo.getOrder_position() + 1;
                    if (order_id >= audioInfo.getTotal()) {
                        order_id = -1;
                    }
                }
                finalSort = SORT_OF_ASC;
            } else {
                order_id = itemCount;
                if (audioInfo != null && audioInfo.getOrder_position() == 0) {
                    order_id = -1;
                }
                finalSort = SORT_OF_DESC;
            }
            getList(order_id, limit, finalSort);
        }
    }

    /**
     * Total reported by the last favourites response; -1 until one arrives. Once known, a list of
     * at least that size makes getFavourite just close the indicator.
     */
    private int mTotal = -1;
    private void getFavourite(int itemCount) {
		if (mTotal > 0 && itemCount >= mTotal) {
			stopLoading();
			return;
		}

        // The response Bundle carries the total under "total" and the items under "list"; a
        // missing total resets mTotal to -1.
        MusicSource.get().getFavourite(itemCount).subscribe(new SingleObserver<Bundle>() {
            @Override
            public void onSuccess(Bundle bundle) {
                stopLoading();
				mTotal = bundle.getInt("total", -1);
				List<AudioInfo> audioInfos = bundle.getParcelableArrayList("list");
                if (audioInfos != null && audioInfos.size() > 0) {
                    mList.addAll(audioInfos);
                    MusicUtils.removeSameItem(mList);
                    refreshPlayList(false);
                }
            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {
                stopLoading();
            }
        });
    }

    /**
     * mList is written into MusicPlaying with index -1, and the current position is read back for
     * highlighting. With no MusicPlaying the adapter keeps its old position. Scrolling happens
     * only when the position is known, the caller asks for it and EngineManager.isTxz().
     */
    private void refreshPlayList(boolean shouldRefreshScroll) {
		int playingPosition = -1;
		MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
			musicPlaying.setAudioInfoList(mList, -1, false, mPlaySource);
            playingPosition = musicPlaying.getCurrentPosition();
			adapter.setPlayingPosition(playingPosition);
		}
		printList("refreshPlayList");
		adapter.notifyDataSetChanged();
		if (playingPosition != -1 && shouldRefreshScroll && EngineManager.isTxz()) {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (linearLayoutManager != null) {
				linearLayoutManager.scrollToPositionWithOffset(playingPosition, 0);
			}
		}
	}

	/**
	 * identityHashCode shows whether successive logs refer to the same list instance.
	 */
	private void printList(String from) {
		if (mList != null) {
			L.d(TAG, "from = " + from + " refreshPlayList List = @" + System.identityHashCode(mList) + ",List Size = "+ mList.size());
		} else {
			L.d(TAG, "from = mList = null");
		}
	}

	private void initView(Context context) {
        // Landscape picks the wide layout when MusicPlayingLayer.isSuperWide() and the plain
        // landscape layout otherwise; portrait always uses the portrait layout.
        int layoutId = OrientationManager.get().isLand(getContext()) ? (MusicPlayingLayer.isSuperWide() ? R.layout.pop_playing_list_land_wide : R.layout.pop_playing_list_land) : R.layout.pop_playing_list_port;
        inflate(getContext(), layoutId, this);
		vContent = findViewById(R.id.v_content);
		tvTitle = findViewById(R.id.tv_title);
		vShadow = findViewById(R.id.v_shadow);
		vSwitchBar = findViewById(R.id.v_switch_bar);
		vSort = findViewById(R.id.v_sort);
		vSortIcon = findViewById(R.id.iv_sort);
		vSortText = findViewById(R.id.tv_sort);
		headerRefreshView = findViewById(R.id.header_refresh_view);
		footerRefreshView = findViewById(R.id.footer_refresh_view);
		mRefreshLayout = findViewById(R.id.smart_refresh);
		recyclerView = findViewById(R.id.recycler_view);
		linearLayoutManager = new LinearLayoutManager(mContext);
		recyclerView.setLayoutManager(linearLayoutManager);
		adapter = new PlayingListAdapter(context, mList);
		recyclerView.setAdapter(adapter);
		vListSwitch = findViewById(R.id.iv_list_switch);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.t_1));
        if (EngineManager.isTxz()) {
            startPageMode();
        }
	}

	@Override
	public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
		L.e(TAG, "text === " + text);
		if (BACK.matcher(text).matches()) {
			if (vSwitchBar != null) {
				vSwitchBar.post(() -> vSwitchBar.performClick());
			} else {
				post(() -> setVisibility(GONE));
			}
			return true;
		} else if (PRE_PAGE.matcher(text).matches()) {
            post(() -> setPagePreOrNext(PagingScrollHelper.PRE_PAGE));
			return true;
		} else if (NEXT_PAGE.matcher(text).matches()) {
            post(() -> setPagePreOrNext(PagingScrollHelper.NEXT_PAGE));
			return true;
		} else if (SORT_ASC.matcher(text).matches()) {
			post(() -> asrSort(SORT_OF_ASC));
			return true;
		} else if (SORT_DESC.matcher(text).matches()) {
			post(() -> asrSort(SORT_OF_DESC));
			return true;
		}
		return false;
	}

	/**
	 * Works only when the sort button is visible and the requested order differs, and it goes
	 * through the button's click handler so the same network and loading checks apply.
	 */
	public void asrSort(String sort) {
		if (vSort != null && vSort.getVisibility() == VISIBLE && !this.sort.equals(sort)) {
			vSort.performClick();
		}

	}

	private void startPageMode() {
        scrollHelper.setUpRecycleView(recyclerView);
		isPageModel = true;
	}

	/**
	 * Pages only in page mode. The page turn also needs the last visible position to differ from
	 * the adapter's item count and EngineManager.isTxz().
	 */
	private void setPagePreOrNext(int pageIndex) {
        if (!isPageModel)
            return;
        if (linearLayoutManager.findLastVisibleItemPosition() != adapter.getItemCount() && EngineManager.isTxz()) {
			scrollHelper.turnPage(pageIndex);
        }
	}

	private void closePageMode() {
        isPageModel = false;
	}
}
