/*
 * Floating group panel with a title showing the room number and a horizontal strip of member
 * cards. It also has back, exit, "see all members" and "recenter on me" controls. onResume
 * registers with GroupInfoManager and onRemoved unregisters. Member changes from the manager
 * arrive through onGroupUserChange, updateGroupMark or the list-loaded callback, and all go to
 * initList, which refills the shared list on the UI thread and notifies the adapter. "See all" and
 * "recenter" switch the map between NORMAL and FOLLOWING location modes and start or stop the
 * manager's looper, while onLocationModeChanged shows the recenter button only in NORMAL mode.
 * initView must run before onResume or any list callback, since they use the views and list it
 * sets up.
 */
package net.sytaren.baidumap.view.group;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.MyLocationConfiguration;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.inter.GroupInfoUserChangeListener;
import net.sytaren.baidumap.model.GroupUserInfo;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.DisplayUtil;
import net.sytaren.baidumap.utils.GroupInfoManager;
import net.sytaren.baidumap.utils.KeybordUtil;
import net.sytaren.baidumap.utils.SpUtil;
import net.sytaren.baidumap.view.group.adapter.GroupCardAdapter;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class GroupTalkView extends BaseFloatChildView implements GroupInfoUserChangeListener {

    private static final String TAG = "GroupTalkView";

    /**
     * Grayscale color matrix: each of R, G and B becomes 0.213R + 0.715G + 0.072B, and alpha is
     * kept.
     */
    private static final float[] OFFLINE_VALUES = {
            0.213f, 0.715f, 0.072f, 0, 0,
            0.213f, 0.715f, 0.072f, 0, 0,
            0.213f, 0.715f, 0.072f, 0, 0,
            0, 0, 0, 1.0f, 0};
    private static final ColorMatrixColorFilter OFFLINE_FILTER = new ColorMatrixColorFilter(OFFLINE_VALUES);
    private static final Paint CIRCLE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The adapter is built on this same instance, so initList clears and refills it in place and
     * then notifies the adapter. CopyOnWriteArrayList iterators work on a snapshot, so iteration
     * is not disturbed by these writes.
     */
    private CopyOnWriteArrayList<GroupUserInfo> list;
    private GroupCardAdapter mGroupCardAdapter;
    private ViewGroup img_cr, img_look_all;
    private ImageView im_exit, im_back;
    private TextView tv_title;
    private ConstraintLayout ct_layout, ct_title_lay;

    private RecyclerView mRecyclerView;
    private int index = 0;

    public GroupTalkView(Context context) {
        this(context, null);
    }

    public GroupTalkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupTalkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_group_talk;
    }

    @Override
    protected void initView(Context context) {
        // The list is created only when absent, so a repeated initView keeps the instance already
        // handed to an adapter.
        if (list == null)
            list = new CopyOnWriteArrayList<>();
        mRecyclerView = findViewById(R.id.rc_list);
        ct_layout = findViewById(R.id.ct_layout);
        im_back = findViewById(R.id.im_back);
        img_cr = findViewById(R.id.img_cr_layout);
        tv_title = findViewById(R.id.tv_title);
        // Returning true consumes every touch on the title, so touches never reach views
        // underneath.
        tv_title.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        im_exit = findViewById(R.id.im_exit);
        img_look_all = findViewById(R.id.img_look_all_layout);
        img_look_all.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network, a toast is shown but the action still goes ahead; there is no
                // early return here, unlike the exit button.
                if (!NetUtils.isOpenNetWork(getContext())) {
                    DialogUtils.INSTANCE.showToast(getContext().getString(R.string.map_sdk_no_network));
                }
                // The top padding adds the title bar height to the base padding. If 60dp comes to
                // 120px and the title bar is 100px tall, markers are fitted with 120 on the left,
                // right and bottom and 220 on top. ct_title_lay is assigned further down, but
                // before any click can arrive.
                int padding = DimenUtil.dp2PixelSize(getContext(), 60f);
                BdSearchManager.get().onSeeAllGroupMarkers(padding, padding + ct_title_lay.getHeight(), padding, padding, 4);
                presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
                // The looper is started only when moving from the not-see-all state, so repeated
                // clicks don't start it again; the flag is set afterwards.
                if (!GroupInfoManager.get().isSeeAllOnPhone()) {
                    GroupInfoManager.get().startOnphoneLooper();
                }
                GroupInfoManager.get().setSeeAllOnPhone(true);
            }
        });
        ct_title_lay = findViewById(R.id.ct_title_lay);
        // An empty click listener makes the title bar clickable, so taps on it are consumed
        // instead of falling through.
        ct_title_lay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        im_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EngineBaiduBridge.getImpl().onBackBtnClick(true);
            }
        });
        im_exit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetUtils.isOpenNetWork(getContext())) {
                    DialogUtils.INSTANCE.showToast(getContext().getString(R.string.map_sdk_no_network));
                    return;
                }
                // On confirmation, the exit-by-self flag is set and stored, a member-left
                // broadcast is sent, the panel navigates back and see-all is turned off. onResume
                // resets the flag to false.
                DialogUtils.INSTANCE.showConfirmDialog(null, getContext().getString(R.string.exit_group), null, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        GroupInfoManager.isExitBySelf = true;
                        SpUtil.put(getContext(), "IS_EXIT_BY_SHELF_GROUP", GroupInfoManager.isExitBySelf);
                        EngineBaiduBridge.getImpl().onMemberLeftBcst();
                        EngineBaiduBridge.getImpl().onBackBtnClick(false);
                        GroupInfoManager.get().setSeeAllOnPhone(false);
                        return null;
                    }
                });
            }
        });
        img_cr.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                // The map bounds start just below the title bar plus 10dp and run to the view's
                // measured size. For example, a title bottom of 150px plus 20px for 10dp gives a
                // top of 170.
                int topPad = ct_title_lay.getBottom() + DisplayUtil.dp2Px(getContext(), 10);
                if (presenter.mapUpdateListener != null) {
                    presenter.mapUpdateListener.onSetMapBounds(0, topPad,
                            width, height);
                }
                if (presenter.mapUpdateListener != null) {
                    presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.FOLLOWING);
                }
                // This undoes the see-all button: see-all is cleared and the manager's looper is
                // stopped.
                GroupInfoManager.get().setSeeAllOnPhone(false);
                GroupInfoManager.get().stopOnPhoneLooper();
            }
        });

        ViewGroup parentViewGroup = findViewById(R.id.layout_root);
        ConstraintSet constraintSet = new ConstraintSet();
        // The constraint set copies the root layout's constraints and sets rc_list to 100% of the
        // parent width.
        constraintSet.clone((ConstraintLayout) parentViewGroup);
        constraintSet.constrainPercentWidth(R.id.rc_list, 1.0f);
        constraintSet.applyTo((ConstraintLayout) parentViewGroup);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        // 8 is in dp; SpacesItemDecoration converts it to pixels for each item.
        SpacesItemDecoration decoration = new SpacesItemDecoration(8);
        mRecyclerView.addItemDecoration(decoration);
        mGroupCardAdapter = new GroupCardAdapter(list);
        mRecyclerView.setAdapter(mGroupCardAdapter);

        // The list-loaded callback passes a nonzero id, so a nonempty list always reaches
        // notifyDataSetChanged.
        GroupInfoManager.get().setOnGroupListCallback(() -> {
            L.d(TAG, "onGroupListLoaded size:" + GroupInfoManager.get().getGroupUserInfoList().size());
            initList(1L);
        });


    }

    /**
     * synchronized only covers posting. The list swap runs later on the UI thread, in post order,
     * while onUpDateGroup runs at once, before that refresh.
     */
    private synchronized void initList(long id) {
        L.d(TAG, "initList():" + id);
        KeybordUtil.closeKeybord(ct_layout);
        ct_layout.post(new Runnable() {
            @Override
            public void run() {
                list.clear();
                list.addAll(GroupInfoManager.get().getGroupUserInfoList());
                for (GroupUserInfo groupUserInfo : list) {
                    L.d(TAG, "initList() groupUserInfo: " + groupUserInfo.toString());
                }
                L.d(TAG, "initList() size: " + list.size());
                if (mRecyclerView != null && list != null && list.size() > 0) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ct_layout.getLayoutParams();
                    // With more than five members the strip gets a 16dp left margin; with five or
                    // fewer the margin is 0.
                    if (list.size() > 5) {
                        layoutParams.leftMargin = DimenUtil.dp2PixelSize(getContext(), 16f);
                        ct_layout.setLayoutParams(layoutParams);
                    } else {
                        layoutParams.leftMargin = 0;
                        ct_layout.setLayoutParams(layoutParams);
                    }
                    L.d(TAG, "id：" + id);
                    // An id of 0 skips the notify for a nonempty list. updateGroupMark passes
                    // userId here, so a userId of 0 leaves the cards unrefreshed.
                    if (id != 0L) {
                        mGroupCardAdapter.notifyDataSetChanged();
                    }
                } else if (mRecyclerView != null) {
                    // An empty list still notifies, so old cards are removed.
                    mGroupCardAdapter.notifyDataSetChanged();
                }

            }
        });
        BdSearchManager.get().onUpDateGroup();
    }

    @Override
    public void onLocationModeChanged(MyLocationConfiguration.LocationMode mode) {
        // INVISIBLE keeps the button's space in the layout, so the layout doesn't shift when the
        // mode changes.
        img_cr.setVisibility(mode == MyLocationConfiguration.LocationMode.NORMAL ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        GroupInfoManager.get().removeListener(this);
        // Removal unregisters this listener and clears markers with the same argument 4 that the
        // see-all button passes.
        BdSearchManager.get().onClearGroupMarkers(4);
    }

    @Override
    public boolean onBackPressed() {
        // Back press follows the same path as tapping the back button, then returns the base class
        // result.
        im_back.performClick();
        return super.onBackPressed();
    }

    @Override
    public String selfTag() {
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onGroupUserChange() {
        initList(1);
    }

    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        final int mSpace;

        SpacesItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The first item gets no left gap. Every later item is offset by mSpace dp, converted
            // to pixels by DimenUtil.
            int position = parent.getChildLayoutPosition(view);
            super.getItemOffsets(outRect, view, parent, state);
            if (position == 0) {
                outRect.left = 0;
            } else {
                outRect.left = DimenUtil.dp2PixelSize(parent.getContext(), mSpace);
            }
            L.d("SpacesItemDecoration", "left: " + outRect.left + ",right:" + outRect.right);
        }
    }

    @Override
    public void onAdded(Bundle data) {
        super.onAdded(data);
    }

    @Override
    public void updateGroupMark(Location location, String markerId, long userId, boolean isClear) {
        initList(userId);
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d(TAG, "onResume()");
        // Each resume clears the exit-by-self flag and stores it, registers this view for group
        // changes, refreshes the group and sets the title to the room number.
        GroupInfoManager.isExitBySelf = false;
        SpUtil.put(MainApplication.getInstance(), "IS_EXIT_BY_SHELF_GROUP", GroupInfoManager.isExitBySelf);
        boolean isSGroupTop = presenter.getTopView() instanceof GroupTalkView;
        GroupInfoManager.get().setListener(this);
        BdSearchManager.get().onUpDateGroup();
        tv_title.setText("群号：" + GroupInfoManager.get().getRoomId());
    }


    public synchronized void onNotifyChange() {
        L.d(TAG, "onNotifyChange()");
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    @Override
    public void seeAll(boolean seeAll) {
        // These replay button clicks, so they share the buttons' toast and looper behavior; false
        // does nothing.
        if (seeAll) {
            img_look_all.performClick();
        }
    }

    @Override
    public void exitSeeAll(boolean seeAll) {
        if (seeAll) {
            img_cr.performClick();
        }

    }
}
