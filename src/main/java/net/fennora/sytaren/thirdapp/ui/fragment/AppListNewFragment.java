/*
 * Shows the editable app list page. onCreateView creates a presenter whose init leads to
 * onDataLoad with a position helper; the fragment keeps a clone of that helper as the starting
 * layout. The adapter is built from the original helper and receives this fragment as its view.
 * onDeleteAction and onInsertAction forward to the adapter, and onOpenLandScape opens the
 * landscape page. On destroy, the presenter's current position list is compared with the saved
 * clone, and a difference resets page 0 through PageSetting. Package events and PXC connection
 * changes refresh the adapter when it exists.
 */
package net.fennora.sytaren.thirdapp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.CommonTittleStyle1View;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.thirdapp.R;
import net.fennora.sytaren.thirdapp.adapter.AppListNewAdapter;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.AppListNewView;
import net.fennora.sytaren.thirdapp.present.AppListNewPositionHelper;
import net.fennora.sytaren.thirdapp.present.AppListNewPresenter;
import net.fennora.sytaren.utils.PageSetting;

/**
 * 新桌面
 */
public class AppListNewFragment extends BaseFragment implements AppListNewView {
    private CommonTittleStyle1View titleView;
    private RecyclerView recyclerView;
    private AppListNewPresenter presenter;
    /**
     * Clone of the helper from onDataLoad; it stays null if clone() returns something other than
     * an AppListNewPositionHelper.
     */
    private AppListNewPositionHelper positionHelper;

    private AppListNewAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the connection handler once with the current PXC state, so an existing adapter is
        // refreshed while the car side reports connecting.
        onPXCConnectStateChange(PXCService.getInstance(mActivity).getPXCForCar().isConnecting());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list_new, container, false);
        titleView = (CommonTittleStyle1View) view.findViewById(R.id.title_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.rcv_app);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);
        // Turns off split touch, so simultaneous touches are not sent to different rows.
        recyclerView.setMotionEventSplittingEnabled(false);
        presenter = new AppListNewPresenter(mActivity, this);
        presenter.init();
        return view;
    }

    @Override
    public void onDataLoad(AppListNewPositionHelper positionHelperList) {
        // The clone is the reference that onDestroy compares against; the adapter is given the
        // original helper.
        Object obj = positionHelperList.clone();
        if (obj instanceof AppListNewPositionHelper) {
            positionHelper = (AppListNewPositionHelper) obj;
        }
        adapter = new AppListNewAdapter(mActivity, positionHelperList, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is destroyed first, and its position list is still read afterwards for the
        // comparison.
        presenter.onDestroy();
        if (!presenter.getPositionList().equals(positionHelper)) {
            // 如果发生了应用位置移动，需要重置当前页面，数据重新回来
            PageSetting.getInstance().notifyReset(0);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if (titleView != null) {
            titleView.onThemeChanged(theme);
        }
    }

    @Override
    public String getSelfTag() {
        return "AppListNewFragment";
    }

    @Override
    public void onPackageAdd(final AppInfo entity) {
        if (!isAdded() || entity == null) {
            return;
        }
        // adapter is null-checked inside the posted runnable, since a package event may arrive
        // before onDataLoad.
        mActivity.runOnUiThread(() -> {
            if (adapter != null) {
                adapter.onPackageAdd(entity);
            }
        });
    }

    @Override
    public void onPackageRemove(final AppInfo entity) {
        if (!isAdded() || entity == null) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            if (adapter != null) {
                adapter.onPackageRemove(entity);
            }
        });
    }

    @Override
    public void onOpenLandScape() {
        // Adds a new AppListLandScapeFragment through ActivityBridge on each call.
        ActivityBridge.getImpl().addFragment(new AppListLandScapeFragment());
    }

    @Override
    public void onDeleteAction(final int position, String packageName) {
        // The position argument is unused; the adapter finds the entry by package name alone.
        if (adapter != null) {
            adapter.onDeleteAction(packageName);
        }
    }

    @Override
    public void onInsertAction(final int insert, String packageName) {
        // As with delete, insert is unused and only the package name reaches the adapter.
        if (adapter != null) {
            adapter.onInsertAction(packageName);
        }
    }

    @Override
    public void onPXCConnectStateChange(boolean isConnect) {
        super.onPXCConnectStateChange(isConnect);
        // The isConnect argument is not consulted; the state is read again from PXCService, and
        // the list refreshes only while it reports connecting.
        if (adapter != null && PXCService.getInstance(mActivity).getPXCForCar().isConnecting()) {
            adapter.notifyDataSetChanged();
        }
    }
}
