/*
 * Lets the user reorder the home-page cards in a drag-sortable list and saves the new order when
 * leaving. FixCardPresenter is built on the shared entityList, and cloneList copies that list
 * straight away as the starting order. The adapter and the ItemTouchHelper callback then work on
 * the same entityList, so each drag changes it in place. On back, the current list is compared
 * with the copy, and PageSetting is updated and told to reset only if the order changed. If the
 * car connection reports mirror mode, the page closes itself when it is on top.
 */
package net.fennora.sytaren.system.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.CommonTittleStyle1View;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.adapter.FixCardSortAdapter;
import net.fennora.sytaren.system.adapter.SimpleItemTouchHelperCallback;
import net.fennora.sytaren.system.model.FixEntity;
import net.fennora.sytaren.system.present.impl.FixCardPresenter;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PageSetting;

/**
 * *******************************************
 * <P>
 * 修改主页面卡片位置
 * </p>
 * *****************************************
 */
public class FixCardFragment extends BaseFragment {
    private static final String TAG = "FixCardFragment";
    private RecyclerView rcvFix;
    private FixCardPresenter presenter;
    private CommonTittleStyle1View tittleStyle1View;
    /**
     * Shared by reference with the presenter and the adapter; dragging rows reorders this very
     * list.
     */
    private List<FixEntity> entityList = new ArrayList<>();
    private FixCardSortAdapter adapter;
    /**
     * Snapshot of the order at start, compared in onBackPressed to tell whether anything moved.
     */
    private List<FixEntity> cloneList = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fix_card, container, false);
        initView(view);
        // Must run before initRecycler, because the adapter needs the presenter's type list and
        // the filled entityList.
        initPresenter();
        initRecycler();
        return view;
    }

    @Override
    public void onEasyConnect(boolean success) {
        super.onEasyConnect(success);
        // Closes the page in mirror mode, but only when this fragment is the top one, so other
        // fragments on the stack are left alone.
        if (PXCService.getInstance(mActivity).getPXCForCar().isMirrorMode()) {
            if (ActivityBridge.getImpl().getTopFragment() instanceof FixCardFragment) {
                ActivityBridge.getImpl().popTopFragment();
            }
        }
    }

    private void initPresenter() {
        presenter = new FixCardPresenter(mActivity, entityList);
        // Copies the entries, not the list object: later drags reorder entityList but leave
        // cloneList in its first order.
        cloneList.addAll(entityList);
    }

    private void initView(View view) {
        rcvFix = view.findViewById(R.id.rcv_fix);
        tittleStyle1View = view.findViewById(R.id.tittle_view);
    }

    /**
     * 初始化RecycleView
     */
    private void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        rcvFix.setLayoutManager(layoutManager);
        rcvFix.setMotionEventSplittingEnabled(false);
        adapter = new FixCardSortAdapter(mActivity, entityList, presenter.getTypeList());
        // The callback gets the item count taken now; it is not updated if the list later grows or
        // shrinks.
        SimpleItemTouchHelperCallback helperCallback = new SimpleItemTouchHelperCallback(adapter, entityList.size());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(helperCallback);
        itemTouchHelper.attachToRecyclerView(rcvFix);
        // The adapter gets the same callback that ItemTouchHelper uses, so both work from one drag
        // state.
        adapter.addTouchCallBack(helperCallback);
        rcvFix.setAdapter(adapter);
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }

    @Override
    public boolean onBackPressed() {
        presenter.onDestroy();
        // List.equals compares element by element in order. For example, [A, B, C] against [B, A,
        // C] is unequal, so moving a card and putting it back to the same place saves nothing.
        if (!cloneList.equals(entityList)) {
            // Stores the order from presenter.getTypeList(), which is read after
            // presenter.onDestroy() has run.
            PageSetting.getInstance().updatePosition(presenter.getTypeList());
            L.d(TAG, "reset card =" + PageSetting.getHomeArray());
            PageSetting.getInstance().notifyReset(1);
        }
        // Returning false lets the normal back handling pop the fragment after the order is saved.
        return false;
    }
}
