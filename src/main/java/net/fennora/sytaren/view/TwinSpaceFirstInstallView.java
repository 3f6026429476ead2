/*
 * Lets the user pick apps from the VM mirror app list in a paged grid. The constructor collects
 * candidate apps into appInfoList. Once a size change yields grid page info, notifyPage3 splits
 * the list into pages, PageAdapter builds one GridPageView per page, and ItemAdapter binds each
 * app cell. Tapping an icon flips that app's clickAdded flag and reports getTwinSelectList to the
 * registered listener. The pager and the indicator view keep each other in step through listeners,
 * and onDestroy must be called to remove the pager listener.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.AppIconLoadListener;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;

public class TwinSpaceFirstInstallView extends ConstraintLayout implements OnThemeChangedListener {

    private static final String TAG = "TwinSpaceFirstInstallView";

    private final PageAdapter pageAdapter;
    private final List<PageAppInfo> appInfoList = new ArrayList<>(); //app info List
    /**
     * Chunks of appInfoList, one per pager page; empty until pageInfo is known.
     */
    private final List<List<PageAppInfo>> pageList = new ArrayList<>();
    private final ManagerAppLayout pageLayout;
    private final PalaceGridIndicatorView indicatorView;
    /**
     * Grid geometry from ManagerAppLayout; null until the first delayed size calculation
     * completes.
     */
    private ManagerAppLayout.PageInfo pageInfo;
    private final OnPageChangeAdapter pageChangeListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TwinSpaceCheckedListener checkedListener;

    public TwinSpaceFirstInstallView(Context context) {
        this(context, null);
    }

    public TwinSpaceFirstInstallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinSpaceFirstInstallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_third_app_manager, this);
        pageLayout = findViewById(R.id.manager_app_layout);
        indicatorView = findViewById(R.id.indicator_view);
        indicatorView.setOnSelectedIndexChanged((index) -> {
            // The pager's own onPageSelected also moves the indicator, so the early return stops a
            // selection that is already current from jumping the pager again. Otherwise the pager
            // switches without animation and the pages are rebuilt, which recreates the indicators
            // at the new current item.
            if (index == pageLayout.getCurrentItem()) return;
            L.d(TAG, "vIndicatorView.setOnSelectedIndexChanged(index): index = " + index);
            pageLayout.setCurrentItem(index, false);
            notifyPage3();
        });

        pageChangeListener = new OnPageChangeAdapter() {
            @Override
            public void onPageSelected(int position) {
                indicatorView.onPageSelected(position);
            }
        };
        pageLayout.addOnPageChangeListener(pageChangeListener);
        pageAdapter = new PageAdapter();
        pageLayout.setAdapter(pageAdapter);

        List<PageAppInfo> pageInfos = new ArrayList<>();
        List<PageAppInfo> add360Infos = new ArrayList<>();
        // 360-download apps are kept whatever their install state. Local-download apps are kept
        // only when vmInstallState is 0, and other apps are dropped. Local apps come first: L1, A,
        // L2 (A being 360) become L1, L2, A.
        for (VMBridge.InstallAppInfo app : VmMirrorAppHelper.getInstance().getVmAppList()) {
            if (VmMirrorAppHelper.getInstance().isApkType360Download(app)) {
                PageAppInfo appInfo = new PageAppInfo(app, false);
                add360Infos.add(appInfo);
                continue;
            }

            if (VmMirrorAppHelper.getInstance().isApkTypeLocalDownload(app) && app.vmInstallState == 0) {
                PageAppInfo appInfo = new PageAppInfo(app, false);
                pageInfos.add(appInfo);
            }

        }
        appInfoList.clear();
        appInfoList.addAll(pageInfos);

        appInfoList.addAll(add360Infos);

    }

    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and reinstantiate every page.
            // notifyPage3 replaces pageList wholesale, so existing pages would otherwise keep
            // showing stale chunks.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            List<PageAppInfo> it = pageList.get(position);
            L.d(TAG, "instantiateItem() position:" + position + ", data:" + it.size());
            GridPageView view = new GridPageView(container.getContext());
            // With no pageInfo yet, the GridPageView keeps its own default grid parameters.
            if (pageInfo != null) {
                view.setParams(pageInfo.colCount, pageInfo.rowCount, pageInfo.horizontalSpace, pageInfo.verticalSpace);
            }
            view.setAdapter(new ItemAdapter(it));
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            L.d(TAG, "destroyItem() position:" + position + ", object:" + object);
            container.removeView((View) object);
        }
    }

    private class ItemAdapter extends BaseAdapter {

        private final ShapeAppearanceModel shapeModel;
        private List<PageAppInfo> appList;

        public ItemAdapter(List<PageAppInfo> it) {
            this.appList = it;
            int cornerSize = DimenUtil.getDimensionPixelSize(getContext(), R.dimen.r_2);
            shapeModel = new ShapeAppearanceModel.Builder().setAllCorners(CornerFamily.ROUNDED, cornerSize).build();
        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Cells are recycled through the holder, so every field below, including the checkbox
            // state, is rebound on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_manager_app, parent, false);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.iv_icon);
                holder.checkBox = convertView.findViewById(R.id.cb_selected);
                holder.title = convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PageAppInfo appInfo = appList.get(position);
            // The theme drawable and color are read on every bind, so rebound cells pick up the
            // current theme. onThemeChanged itself only updates the indicator.
            holder.checkBox.setBackground(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_app_ic_select));
            holder.title.setText(appInfo.app.appName);
            holder.title.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t1));
            if (appInfo.clickAdded) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // A non-empty iconPath is loaded as a bitmap with Glide. Otherwise the icon comes from
            // the app icon cache by package name.
            if(!TextUtils.isEmpty(appInfo.app.iconPath)){
                Glide.with(getContext()).asBitmap().load(appInfo.app.iconPath).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        holder.icon.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
            }else{
                AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(getContext(), appInfo.app.packageName, new AppIconLoadListener() {
                    @Override
                    public void onAppIconLoad(Bitmap bitmap) {
                        holder.icon.setImageBitmap(bitmap);
                    }
                }, true, appInfo.app.iconPath);
            }
            
            holder.icon.setShapeAppearanceModel(shapeModel);
            // Only the icon is clickable. The new state is taken from the checkbox and written to
            // both checkbox and flag, so they stay equal. The listener receives the selection
            // across all pages, not just this one.
            OnSingleClickListener listener = new OnSingleClickListener(0) {
                @Override
                public void onSingleClick(View view) {
                    boolean checked = !holder.checkBox.isChecked();
                    holder.checkBox.setChecked(checked);
                    appInfo.clickAdded = checked;
                    if (null != checkedListener) {
                        checkedListener.onCheckedChanged(getTwinSelectList());
                    }
                }
            };
            holder.icon.setOnClickListener(listener);
            return convertView;
        }

        public void setCurrentPageAppInfo(List<PageAppInfo> appList) {
            this.appList.clear();
            this.appList=appList;
        }
    }

    private static class ViewHolder {
        ShapeableImageView icon;
        CheckBox checkBox;
        TextView title;
    }

    /**
     * Pairs an app with its selection flag. The constructor creates every entry with clickAdded
     * false.
     */
    private static class PageAppInfo {
        public final VMBridge.InstallAppInfo app;
        public boolean clickAdded;

        public PageAppInfo(VMBridge.InstallAppInfo app, boolean clickAdded) {
            this.app = app;
            this.clickAdded = clickAdded;

        }
    }
    /**
     * Does nothing while the list is empty or pageInfo is null. With no candidate apps, pageList
     * stays empty and no indicators are created.
     */
    private void notifyPage3() {
        L.d(TAG, String.format("notifyPage() appInfoList:%s, mPageInfo:%s", appInfoList.size(), pageInfo));
        if (appInfoList.size() > 0 && pageInfo != null) {
            List<List<PageAppInfo>> it = pageLayout.convertPageList(appInfoList, pageInfo.colCount, pageInfo.rowCount);
            L.d(TAG, String.format("notifyPage() pageList:%s", it.size()));
            pageList.clear();
            pageList.addAll(it);
            indicatorView.createIndicators(pageList.size(), pageLayout.getCurrentItem());
            pageAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds a new list on each call, in appInfoList order (local apps before 360 apps); it is
     * empty when nothing is checked.
     */
    public List<VMBridge.InstallAppInfo> getTwinSelectList() {
        List<VMBridge.InstallAppInfo> appInfos = new ArrayList<>();
        for (PageAppInfo pageAppInfo : appInfoList) {
            if (pageAppInfo.clickAdded) {
                appInfos.add(pageAppInfo.app);
            }
        }
        return appInfos;
    }

    /**
     * Must be called by the owner; nothing else in this class removes the pager listener.
     */
    public void onDestroy() {
        pageLayout.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Debounces layout changes: each call cancels the pending calculation. Three size changes
        // 20 ms apart therefore give one calculation, 60 ms after the last. PageInfo is compared
        // by reference, so any new object returned by calculatePageInfo triggers a rebuild.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            ManagerAppLayout.PageInfo pageInfo1 = pageLayout.calculatePageInfo();
            if (pageInfo1 != pageInfo) {
                L.d(TAG, String.format("onSizeChanged() pageInfo:%s, mPageInfo:%s", pageInfo1, pageInfo));
                pageInfo = pageInfo1;
                notifyPage3();
            }
        }, 60);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        indicatorView.onThemeChanged(theme);
    }

    public interface TwinSpaceCheckedListener{
        void onCheckedChanged(List<VMBridge.InstallAppInfo> appInfos);
    }

    /**
     * A null listener is allowed; clicks then only update the checkbox and flag.
     */
    public void setOnCheckedChangeListener(TwinSpaceCheckedListener listener){
        this.checkedListener=listener;
    }
    
}
