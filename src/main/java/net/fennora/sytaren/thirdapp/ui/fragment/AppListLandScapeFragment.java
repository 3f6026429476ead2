/*
 * Shows the app list for the landscape setting page. onCreateView inflates the layout, registers
 * the fragment for install broadcasts and starts a presenter that reports back through
 * onDataLoaded. onDataLoaded builds the adapter and switches to the empty view when the list is
 * null or empty. Package removals are passed to the adapter on the UI thread, and additions are
 * ignored. The listener registered in onCreateView is removed again in onDestroy.
 */
package net.fennora.sytaren.thirdapp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.CommonTittleStyle1View;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.thirdapp.R;
import net.fennora.sytaren.thirdapp.adapter.AppListLandScapeAdapter;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.AppListLandScapeView;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.present.AppListLandScapePresenter;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;

public class AppListLandScapeFragment extends BaseFragment implements AppListLandScapeView, InstallPackageAction {

    private RecyclerView recyclerView;
    private View emptyView;
    private CommonTittleStyle1View titleView;
    private AppListLandScapeAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list_for_landscpe, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rcv_app);
        titleView = (CommonTittleStyle1View) view.findViewById(R.id.tittle_view);
        emptyView = view.findViewById(R.id.empty_root);
        titleView.setTittleText(mActivity.getString(R.string.landscape_setting));
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);

        // Paired with the unregister in onDestroy; a removal that arrives before onDataLoaded
        // finds adapter null and is dropped.
        InstallAppBroadcastReceiver.registInstallPackageListener(this);

        // The presenter is not kept in a field; its only link back is this view's onDataLoaded.
        new AppListLandScapePresenter(mActivity, this).init();

        return view;
    }

    @Override
    public void onDataLoaded(List<AppInfo> data) {
        // The adapter is set even for a null or empty list, before the list is hidden.
        adapter = new AppListLandScapeAdapter(mActivity, data);
        recyclerView.setAdapter(adapter);
        // Only the empty case changes visibility; nothing here makes the list visible again after
        // a later non-empty load.
        if (data == null || data.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(this);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if (titleView != null) {
            titleView.onThemeChanged(theme);
        }
    }

    /**
     * Fixed order value of 3 reported through the install-package listener contract.
     */
    @Override
    public int getInstallActionOrder() {
        return 3;
    }

    @Override
    public void onPackageAdd(final AppInfo appInfo) {

    }

    @Override
    public void onPackageRemove(final AppInfo appInfo) {
        // isAdded skips events once the fragment is detached. The adapter change is posted with
        // runOnUiThread because the calling thread is not assumed to be the UI thread.
        if (isAdded() && appInfo != null && adapter != null) {
            mActivity.runOnUiThread(() -> adapter.onPackageRemove(appInfo));
        }
    }

    @Override
    public String getSelfTag() {
        return "AppListLandScapeFragment";
    }
}
