/*
 * Shows a two-section reference of voice commands (general commands and navigation commands) as
 * three-column grids. initData builds the two string lists according to whether navigation is
 * supported and the stored speech engine setting, and hides the navigation section when it is not
 * supported. initRecycleView then attaches an adapter to each list and, after the first layout,
 * adds one shared spacing decoration computed from the general grid's width. onCreate must bind
 * the views before initData, because initData can hide them.
 */
package net.fennora.sytaren.system.layer;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.adapter.FastInstructAdapter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;

public class SpeechFastInstructLayer extends BaseLayer {
    private static final String TAG = "SpeechFastInstructLayer";

    private TextView tvCommonTag, tvNaviTag;
    private RecyclerView rcvItem, rcvNav;
    private final List<String> itemList = new ArrayList<>();
    private final List<String> navList = new ArrayList<>();
    private int rightMargin;

    /**
     * The layout is picked from the orientation at the moment the layout id is requested.
     */
    @Override
    public int getLayoutId() {
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.layer_speech_fast_instruct_land;
        } else {
            return R.layout.layer_speech_fast_instruct_port;
        }
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        tvCommonTag.setTextColor(theme.color(R.color.c_t12));
        tvNaviTag.setTextColor(theme.color(R.color.c_t12));
    }

    @Override
    public void onCreate(View parentView) {
        super.onCreate(parentView);
        tvCommonTag = (TextView) parentView.findViewById(R.id.tv_common_tag);
        rcvItem = (RecyclerView) parentView.findViewById(R.id.rcv_item);
        rcvNav = (RecyclerView) parentView.findViewById(R.id.rcv_nav);
        tvNaviTag = (TextView) parentView.findViewById(R.id.tv_navi_tag);
        initData();
        initRecycleView();
    }

    private boolean supportNav() {
        return CustomMadeManager.config().supportNavi();

    }

    private void initData() {
        // A missing setting reads as -1, so the commands that take an argument are shown unless
        // the stored engine value is exactly 2.
        boolean supportItem = SpUtil.getInt(getContext(), "KEY_SPEECH_ENGINE", -1) != 2;
        // The navigation-target command needs both conditions. With both supported the list holds
        // 1+2+2+8 = 13 entries; with neither it holds only the 8 unconditional ones.
        if (supportNav() && supportItem) {
            itemList.add("导航去XXX");
        }
        if (supportItem) {
            itemList.add("我想听XXX");
            itemList.add("打电话给XXX");
        }
        if (supportNav()) {
            itemList.add("打开地图");
            itemList.add("打开导航");
        }
        itemList.add("打开电话");
        itemList.add("打开QQ音乐");
        itemList.add("打开本地音乐");
        itemList.add("打开网络电台");
        itemList.add("打开喜马拉雅");
        itemList.add("返回首页/主页");
        itemList.add("回到首页/主页");
        itemList.add("打开播放器");

        // 导航栏指令
        navList.add("放大/缩小地图");
        navList.add("打开/关闭路况");
        navList.add("重新规划");
        navList.add("查看全程");
        navList.add("预览全程");
        navList.add("车头朝上/北朝上");
        navList.add("取消/退出导航");
        navList.add("关闭/结束导航");
        // navList is still filled and given an adapter; only its tag and grid are hidden.
        if (!supportNav()) {
            tvNaviTag.setVisibility(View.GONE);
            rcvNav.setVisibility(View.GONE);
        }
    }

    /**
     * Both grids use three columns, matching the modulo-3 column test in the decoration below; the
     * decoration waits for the first global layout because it needs the measured width.
     */
    private void initRecycleView() {
        GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        rcvItem.setLayoutManager(manager);

        GridLayoutManager manager1 = new GridLayoutManager(getContext(), 3);
        rcvNav.setLayoutManager(manager1);

        FastInstructAdapter adapter = new FastInstructAdapter(getContext(), itemList);
        rcvItem.setAdapter(adapter);

        FastInstructAdapter adapter1 = new FastInstructAdapter(getContext(), navList);
        rcvNav.setAdapter(adapter1);
        rcvItem.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 移除观察者，避免重复回调
                rcvItem.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 获取 RecyclerView 的宽度
                final int width = rcvItem.getWidth();
                // Columns 0 and 1 get a right gap of width/30 and column 2 gets none. For example,
                // a width of 900 px gives 30 px gaps, and positions 2, 5, 8… get no gap.
                RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                        if (itemPosition % 3 == 2) {
                            outRect.right = 0;
                        } else {
                            outRect.right = width / 30;
                        }
                    }
                };
                rcvItem.addItemDecoration(itemDecoration);
                // The same instance serves both grids, so the navigation grid's gaps also come
                // from the general grid's width.
                rcvNav.addItemDecoration(itemDecoration);
            }
        });
    }
}
