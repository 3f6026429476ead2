/*
 * Renders the app list from AppListNewPositionHelper, which the code also treats as a List (it is
 * swapped in place), as typed rows: a landscape-setting row (type 0), app cells (types 1 and 5)
 * and titles (type 3). Entries before the helper's landscape position show a delete icon; later
 * ones show an add icon while AppInfoManager reports the page is not full. Icon taps run on a pool
 * thread and go to AppInfoManager. The string-based onDeleteAction/onInsertAction move an entry
 * across the boundary by adjacent swaps, refresh every row and shift the helper's bookkeeping,
 * while the deleting flag blocks further taps. Custom-made config read in the constructor decides
 * the orientation given to newly added apps.
 */
package net.fennora.sytaren.thirdapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.httpapi.model.PortAppInfo;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.thirdapp.R;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.entity.AppListNewEntity;
import net.fennora.sytaren.thirdapp.inter.AppListNewView;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.thirdapp.present.AppListNewPositionHelper;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.AppIconLoadListener;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenUtils;

public class AppListNewAdapter extends RecyclerView.Adapter<AppListNewAdapter.AppListBaseViewHolder> {
    private Context context;
    private AppListNewPositionHelper positionHelper;
    private boolean pageFull;
    private boolean deleting;
    private AppListNewView view;
    /**
     * Stays false and null until the custom-made callback sets them; portraitPackageNames stays
     * null when the config lists no portrait apps.
     */
    private boolean thirdPartyLandscape = false;
    private List<String> portraitPackageNames;

    public AppListNewAdapter(Context context, AppListNewPositionHelper appListNewPositionHelper,
                             AppListNewView appListNewView) {
        this.context = context;
        this.view = appListNewView;
        this.positionHelper = appListNewPositionHelper;
        pageFull = isPageFull();

        CustomMadeManager.get().getCustomMade(customMade -> {//读取定制配置：第三方应用是否默认横屏及竖屏应用包名列表
            thirdPartyLandscape = customMade.isThirdPartyLandscape();
            List<PortAppInfo> portAppInfos = customMade.getPortrait_applications();
            if(portAppInfos != null && portAppInfos.size() > 0){
                portraitPackageNames = new ArrayList<>();
                for(PortAppInfo portAppInfo : portAppInfos){
                    portraitPackageNames.add(portAppInfo.getApp_package_name());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return positionHelper.size();
    }

    @Override
    public int getItemViewType(int position) {
        AppListNewEntity newEntity = positionHelper.get(position);
        // A position with no entry is treated as a title row (type 3).
        return newEntity != null ? newEntity.getType() : 3;
    }

    /**
     * Bubbles the app forward by adjacent swaps, from its index up to endPosition, which is its
     * local position in the manager plus the helper's local start. Example: index 2 and
     * endPosition 5 give swaps (2,3), (3,4), (4,5), leaving it at 5; a swap past the last index is
     * skipped. An unknown package (-1) changes nothing.
     */
    public void onDeleteAction(String pkg) {
        deleting = true;
        L.d("AppListNewAdapter", "onDeleteAction packageName = " + pkg);
        int index = positionHelper.getAppPosition(pkg);
        if (index != -1) {
            int startPosition = AppInfoManager.getInstance().findLocalPosition(pkg);
            int endPosition = startPosition + positionHelper.findLocalPosition();
            for (int i = index; i < endPosition; i++) {
                if (i + 1 < positionHelper.size()) {
                    Collections.swap(positionHelper, i, i + 1);
                }
            }
            // A full refresh is used because many rows shifted. refreshPageState() runs before
            // onAppDelete(), so any range it rebinds starts at the boundary as it was before this
            // delete.
            notifyDataSetChanged();
            refreshPageState();
            positionHelper.onAppDelete(endPosition);
            positionHelper.resetPosition();
        }
        deleting = false;
    }

    public void onInsertAction(String pkg) {
        deleting = true;
        L.d("AppListNewAdapter", "onInsertAction packageName = " + pkg);
        // Moves the app backward until it sits at the landscape position: index 7 with
        // startPosition 4 gives swaps (7,6), (6,5), (5,4). An index not above startPosition causes
        // no swap.
        int index = positionHelper.getAppPosition(pkg);
        int startPosition = positionHelper.findLandscapePosition();
        for (int i = index; i > startPosition; i--) {
            if (i < positionHelper.size()) {
                Collections.swap(positionHelper, i, i - 1);
            }
        }
        notifyDataSetChanged();
        refreshPageState();
        positionHelper.onAppAdd(startPosition);
        positionHelper.resetPosition();
        deleting = false;
    }

    /**
     * Synchronized on the adapter, the same lock used by insertAppInfo and by the delete branch of
     * the tap handler. The helper returns -1 when it inserted nothing, and then no notice is sent.
     */
    public synchronized void onPackageAdd(AppInfo info) {
        if (info != null) {
            L.d("AppListNewAdapter", "add" + info.toString());
            int position = positionHelper.onPackageAdd(info);
            if (position != -1) {
                notifyItemInserted(position);
                notifyItemRangeChanged(position, getItemCount() + 1);
            }
        }
    }

    public synchronized void onPackageRemove(AppInfo info) {
        if (info != null) {
            L.d("AppListNewAdapter", "del" + info.toString());
            int position = positionHelper.onPackageRemove(info);
            // Only an actual removal re-checks fullness, because removing an app may free room and
            // bring back the add icons.
            if (position != -1) {
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, getItemCount() + 1);
                refreshPageState();
            }
        }
    }

    private boolean isPageFull() {
        return AppInfoManager.getInstance().pageIsFull();
    }

    @Override
    public void onBindViewHolder(@NonNull AppListBaseViewHolder holder, int position) {
        holder.bindData(position);
    }

    @NonNull
    @Override
    public AppListBaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 1 and 5 share one layout and holder; any unlisted type falls back to the
        // landscape-setting row.
        switch (viewType) {
            case 0:
                View view0 = LayoutInflater.from(context).inflate(R.layout.view_app_list_landscape_setting, parent, false);
                return new LandScapeViewHolder(view0);
            case 1:
                View view1 = LayoutInflater.from(context).inflate(R.layout.view_list_new_app_item, parent, false);
                return new AppListViewHolder(view1);
            case 3:
                View view3 = LayoutInflater.from(context).inflate(R.layout.view_app_list_tittle, parent, false);
                return new MoreViewHolder(view3);
            case 5:
                View view5 = LayoutInflater.from(context).inflate(R.layout.view_list_new_app_item, parent, false);
                return new AppListViewHolder(view5);
            default:
                View defaultView = LayoutInflater.from(context).inflate(R.layout.view_app_list_landscape_setting, parent, false);
                return new LandScapeViewHolder(defaultView);
        }
    }

    private void refreshPageState() {
        boolean refreshedFull = AppInfoManager.getInstance().pageIsFull();
        // Rebinds from the helper's local position to the end only when fullness flips, e.g. size
        // 20 and local position 12 give notifyItemRangeChanged(12, 8), so add icons appear or
        // vanish together.
        if (refreshedFull != pageFull) {
            pageFull = refreshedFull;
            int start = positionHelper.findLocalPosition();
            notifyItemRangeChanged(start, positionHelper.size() - start);
        }
    }

    /**
     * The base bind does nothing, so a row type without an override keeps its inflated layout
     * unchanged.
     */
    static class AppListBaseViewHolder extends RecyclerView.ViewHolder {
        AppListBaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        void bindData(int position) {
        }
    }

    // 标题
    private class MoreViewHolder extends AppListBaseViewHolder {

        private TextView titleView;

        MoreViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.tv_title);
        }

        @Override
        void bindData(int pos) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            // With the landscape row shown, the title gets no top gap and 14dp below; otherwise it
            // gets 7dp above and below.
            if (AppInfoManager.getInstance().showLandScape()) {
                params.topMargin = 0;
                params.bottomMargin = ScreenUtils.dp2px(context, 14);
            } else {
                params.topMargin = ScreenUtils.dp2px(context, 7);
                params.bottomMargin = ScreenUtils.dp2px(context, 7);
            }

            titleView.setLayoutParams(params);
        }

    }

    // 横屏显示
    private class LandScapeViewHolder extends AppListBaseViewHolder {

        TextView landScapeText;

        LandScapeViewHolder(View itemView) {
            super(itemView);
            landScapeText = itemView.findViewById(R.id.tv_landScape);
            setupClick();
        }

        private void setupClick() {
            landScapeText.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (view != null) {
                        view.onOpenLandScape();
                    }
                }
            });
        }

        @Override
        void bindData(int position) {
            // The row is hidden when Config.isMoto() is true, even if showLandScape() allows it.
            if (AppInfoManager.getInstance().showLandScape() && !Config.isMoto()) {
                landScapeText.setVisibility(View.VISIBLE);
            } else {
                landScapeText.setVisibility(View.GONE);
            }
        }
    }

    private class AppListViewHolder extends AppListBaseViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private ImageView deleteIcon;


        AppListViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.iv_app_icon);
            this.deleteIcon = itemView.findViewById(R.id.iv_delete);
            this.nameView = itemView.findViewById(R.id.tv_app_name);
            setupDeleteClick();
        }

        @Override
        protected void bindData(int position) {
            AppListNewEntity entity = positionHelper.get(position);
            Object t = entity.getT();
            // Entries whose payload is not an AppInfo are not bound.
            if (!(t instanceof AppInfo)) {
                return;
            }

            AppInfo appInfo = (AppInfo) t;
            nameView.setText(appInfo.getName());
            AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(context, appInfo.getPackage_name(), new AppIconLoadListener() {
                @Override
                public void onAppIconLoad(Bitmap iconBitmap) {
                    iconView.setImageBitmap(iconBitmap);
                }
            }, false, null);

            // Rows before the landscape position get the delete icon; later rows get the add icon
            // while the page is not full, and none once it is full.
            int landscapePosition = positionHelper.findLandscapePosition();
            deleteIcon.setVisibility(View.VISIBLE);
            if (landscapePosition > position) {
                Glide.with(context)
                        .load(R.drawable.list_item_delete_selector)
                        .into(deleteIcon);
            } else if (!pageFull) {
                Glide.with(context)
                        .load(R.drawable.selector_app_list_add1)
                        .into(deleteIcon);
            } else {
                deleteIcon.setVisibility(View.GONE);
            }
        }

        private void setupDeleteClick() {
            deleteIcon.setOnClickListener(new OnSingleClickListener(100) {
                @Override
                public void onSingleClick(View v) {
                    // Taps are ignored while a swap-based reorder is running; the real work is
                    // handed to the pool thread.
                    if (deleting) return;
                    CBThreadPoolExecutor.getThreadPoolExecutor().execute(this::handleDelete);
                }

                private void handleDelete() {
                    // Read on the pool thread, so the row may already be detached and report
                    // NO_POSITION.
                    int position = AppListViewHolder.this.getAdapterPosition();

                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    AppListNewEntity entity = positionHelper.get(position);
                    Object t = entity.getT();

                    if (!(t instanceof AppInfo)) {
                        return;
                    }
                    AppInfo appInfo = (AppInfo) t;
                    // Rows at or after the helper's local position are added; earlier rows are
                    // deleted through the manager, using the position stored in the AppInfo.
                    if (position >= positionHelper.findLocalPosition()) {
                        AppListNewAdapter.insertAppInfo(AppListNewAdapter.this, appInfo);
                    } else {
                        synchronized (AppListNewAdapter.this) {
                            if (appInfo != null) {
                                L.d("AppListNewAdapter", "del" + appInfo.toString());
                                AppInfoManager.getInstance().onDeleteAction(appInfo.getPosition(), appInfo, null);
                            }
                        }
                    }
                }
            });
        }
    }

    static void insertAppInfo(AppListNewAdapter appListNewAdapter, AppInfo appInfo) {
        synchronized (appListNewAdapter) {
            if (appInfo != null) {
                L.d("AppListNewAdapter", "add" + appInfo.toString() + " thirdPartyLandSpace: " + appListNewAdapter.thirdPartyLandscape
                        + " portraitPackageNameList: " + appListNewAdapter.portraitPackageNames);
                int orientation;
                // Landscape is the default only when thirdPartyLandscape is set, and a package in
                // the portrait list still gets 1. For example, with the list [a], package a gets 1
                // and b gets 2; without the setting, every app gets 1.
                if (appListNewAdapter.thirdPartyLandscape) {//默认横屏(2) 如果存在竖屏列表中，改为竖屏(1)
                    orientation = (appListNewAdapter.portraitPackageNames != null && appListNewAdapter.portraitPackageNames.contains(appInfo.getPackage_name()))
                            ? 1 : 2;
                } else {
                    orientation = 1;
                }
                appInfo.setIs_landscape_srceen(orientation);
                L.d("AppListNewAdapter", String.format("pre onInsertAction() %s orientation: %s", appInfo.getPackage_name(), orientation));
                // Gives the new app the current last index of the manager's list, e.g. 10 apps
                // give position 9.
                int position = AppInfoManager.getInstance().getAllAppInfos().size() - 1;
                appInfo.setPosition(position);
                AppInfoManager.getInstance().onInsertAction(appInfo.getPosition(), appInfo, null);
            }
        }
    }
}
