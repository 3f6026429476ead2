/*
 * Shows installed apps as a paged grid in which each app's checkbox adds it to or removes it from
 * the list held by MirrorManageAppNewPresenter, with an optional first tile that opens the
 * orientation settings layer. After the first layout pass has measured the view, the grid's column
 * and row counts are worked out and the presenter is asked for the app list. onLoadAppInfoList
 * then cuts the list into pages and installs a fresh PageAdapter, whose pages each hold a
 * GridPageView fed by an ItemAdapter. Per-item state lives in the shared PageAppInfo objects in
 * pageList, which clicks, getAddedApps, getPendingAddedApps and markAddedApps all read or write.
 * The owner must call onDestroy to detach the pager listener and shut down the presenter.
 */
package net.fennora.sytaren.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.inter.ThirdAppOrientationChangeListener;
import net.fennora.sytaren.layer.SettingAppOrientationLayer;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.MirrorManageAppNewPresenter;
import net.fennora.sytaren.thirdapp.ui.mirror.IManagerAppUI;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.AppIconLoadListener;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;

public class ThirdAppManagerView extends ConstraintLayout implements IManagerAppUI, OnThemeChangedListener {

    /**
     * Flat list handed to the pager: the optional orientation tile first, then the presenter's
     * apps in the order given.
     */
    private final List<IManagerAppUI.PageAppInfo> appInfoList = new ArrayList<>();

    /**
     * The same PageAppInfo objects as appInfoList, cut into pages by appLayout.convertPageList
     * using the grid's column and row counts; the add/remove helpers walk this list, not
     * appInfoList.
     */
    private final List<List<IManagerAppUI.PageAppInfo>> pageList = new ArrayList<>();

    private final ManagerAppLayout appLayout;
    private final PalaceGridIndicatorView indicatorView;
    private final OnPageChangeAdapter pageChangeListener;
    private final MirrorManageAppNewPresenter presenter;
    /**
     * Replaced by a new instance on every load that gets past the early return, and null until the
     * first such load, which onThemeChanged checks.
     */
    private PageAdapter pageAdapter;

    /**
     * Grid geometry from appLayout.calculatePageInfo(). It is null until the first global layout,
     * and while it is null onLoadAppInfoList stores the list but builds no pages.
     */
    private ManagerAppLayout.PageInfo pageInfo;

    public ThirdAppManagerView(Context context) {
        this(context, null);
    }

    public ThirdAppManagerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThirdAppManagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_third_app_manager, this);

        appLayout = findViewById(R.id.manager_app_layout);
        indicatorView = findViewById(R.id.indicator_view);

        // Two-way sync: tapping an indicator moves the pager, and the listener below moves the
        // indicator when the pager is swiped.
        indicatorView.setOnSelectedIndexChanged(appLayout::setCurrentItem);

        // 页面切换回调
        pageChangeListener = new OnPageChangeAdapter() {
            @Override
            public void onPageSelected(int position) {
                indicatorView.onPageSelected(position);
            }
        };
        appLayout.addOnPageChangeListener(pageChangeListener);

        presenter = new MirrorManageAppNewPresenter(this, context);

        // The grid size can only be worked out once the view has been measured, so loading waits
        // for the first layout pass; the listener removes itself so this runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // 计算页面信息，计算好后再加载列表
                ManagerAppLayout.PageInfo pageInfo = appLayout.calculatePageInfo();
                // Compared by reference, not with equals(); on the first pass a non-null result
                // differs from the initial null and so triggers the load.
                if (pageInfo != ThirdAppManagerView.this.pageInfo) {
                    L.d("ThirdAppManagerView", String.format("pageInfo:%s, mPageInfo:%s", pageInfo, ThirdAppManagerView.this.pageInfo));
                    ThirdAppManagerView.this.pageInfo = pageInfo;
                    presenter.loadAppInfoList();
                }
            }
        });
    }

    /**
     * This view never calls it itself; the owner calls it on teardown so the pager drops this
     * view's listener and the presenter is shut down with the view.
     */
    public void onDestroy() {
        appLayout.removeOnPageChangeListener(pageChangeListener);
        presenter.onDestroy();
    }

    @Override
    public void onPackageAdd(AppInfo packageInfo) {
    }

    @Override
    public void onPackageRemove(AppInfo packageInfo) {
    }

    @Override
    public void onLoadAppInfoList(List<PageAppInfo> appInfos, List<String> addedApps, boolean showOrient) {
        L.d("ThirdAppManagerView", String.format("onLoadAppInfoList2() appInfoList:%s", appInfos.size()));
        this.appInfoList.clear();
        // The orientation tile is added only when the host context is not an Activity, split
        // mirroring is not supported and the caller asked for it; at index 0 it becomes the first
        // cell of the first page.
        if (!(getContext() instanceof Activity)
                && !SplitMirrorManager.getInstance().supportSplitMirror() && showOrient) {
            // 插入设置方向按钮
            this.appInfoList.add(0, new PageAppInfo(2));
        }
        this.appInfoList.addAll(appInfos);

        // 只有在页面布局完成后，才能计算得到 mPageInfo
        if (pageInfo == null || appInfoList.isEmpty()) {
            return;
        }

        List<List<IManagerAppUI.PageAppInfo>> pageList = appLayout.convertPageList(appInfoList, pageInfo.colCount, pageInfo.rowCount);
        L.d("ThirdAppManagerView", String.format("_notifyPage() pageList:%s", pageList.size()));

        this.pageList.clear();
        this.pageList.addAll(pageList);

        // The indicator count follows the new page count, and the pager's current page index stays
        // the selected one.
        indicatorView.createIndicators(this.pageList.size(), appLayout.getCurrentItem());

        // A fresh adapter makes the pager drop all old pages and build them again from the new
        // pageList.
        pageAdapter = new PageAdapter();
        appLayout.setAdapter(pageAdapter);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        indicatorView.onThemeChanged(theme);
        // Pages exist only after the first load; afterwards notifyDataSetChanged rebuilds every
        // page, so getView reapplies the theme's colors and drawables.
        if (pageAdapter != null) {
            pageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each page is a GridPageView with its own ItemAdapter over one sublist of pageList.
     */
    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            List<PageAppInfo> data = pageList.get(position);
            L.d("ThirdAppManagerView", "instantiateItem() position:" + position + ", data:" + data.size());

            GridPageView pageView = new GridPageView(container.getContext());
            if (pageInfo != null) {
                pageView.setParams(pageInfo.colCount, pageInfo.rowCount, pageInfo.horizontalSpace, pageInfo.verticalSpace);
            }
            ItemAdapter itemAdapter = new ItemAdapter(data);
            pageView.setAdapter(itemAdapter);
            container.addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            L.d("ThirdAppManagerView", "destroyItem() position:" + position + ", object:" + object);
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * POSITION_NONE marks every existing page as stale, so notifyDataSetChanged destroys and
         * re-instantiates them all; this is how a theme change reaches the item colors.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Binds one page's PageAppInfo items to grid cells. It holds the same objects as pageList, so
     * clicks write straight into the state the helper methods read.
     */
    private class ItemAdapter extends BaseAdapter {

        private final List<IManagerAppUI.PageAppInfo> appInfos;
        private final ShapeAppearanceModel itemShape;

        public ItemAdapter(List<IManagerAppUI.PageAppInfo> data) {
            this.appInfos = data;
            // 初始化应用图标形状，四角都留有 @{r.6}dp 圆角
            int cornerSize = DimenUtil.getDimensionPixelSize(getContext(), R.dimen.r_6);
            // One shape is built per adapter and shared by every icon on the page.
            itemShape = new ShapeAppearanceModel.Builder().setAllCorners(0, cornerSize).build();
        }

        @Override
        public int getCount() {
            return appInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return appInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_manager_app, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.iconView = convertView.findViewById(R.id.iv_icon);
                viewHolder.checkBox = convertView.findViewById(R.id.cb_selected);
                viewHolder.clickView = convertView.findViewById(R.id.v_click);
                viewHolder.titleView = convertView.findViewById(R.id.tv_title);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final IManagerAppUI.PageAppInfo pageAppInfo = appInfos.get(position);
            // An entry of type 2 without an app is the orientation-setting tile inserted by
            // onLoadAppInfoList; it hides the checkbox and reacts to taps on the icon rather than
            // on clickView.
            if (pageAppInfo.type == 2 && pageAppInfo.app == null) {
                viewHolder.titleView.setText(R.string.app_land_setting);
                viewHolder.titleView.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t1));
                viewHolder.iconView.setImageResource(R.drawable.theme_ivi_app_ic_setting_orientation_selector);
                viewHolder.iconView.setShapeAppearanceModel(itemShape);
                viewHolder.checkBox.setVisibility(GONE);
                viewHolder.iconView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // The layer opens only when at least one app counts as added. The list
                        // goes into the bundle under "addedApp", and the layer reports back
                        // through markAddedApps.
                        ArrayList<AppInfo> addedApps = getAddedApps();
                        if (addedApps.size() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("addedApp", addedApps);
                            LayerManager.get().add(new SettingAppOrientationLayer(new ThirdAppOrientationChangeListener() {
                                @Override
                                public void onAppOrientationChange(List<AppInfo> list) {
                                    markAddedApps(list);
                                }
                            }), bundle);
                        } else {
                            MToast.show(net.fennora.sytaren.thirdapp.R.string.not_has_set_orientation_app_list);
                        }
                    }
                });
            } else {
                viewHolder.titleView.setText(pageAppInfo.app.getName());
                viewHolder.titleView.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t1));
                viewHolder.iconView.setShapeAppearanceModel(itemShape);
                viewHolder.checkBox.setVisibility(VISIBLE);
                viewHolder.checkBox.setBackground(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_third_ic_install_delete));

                // clickAdded is a nullable Boolean: null means the user has not touched this app,
                // so the initial state shows; otherwise the last click wins.
                if (pageAppInfo.clickAdded == null) {
                    viewHolder.checkBox.setChecked(pageAppInfo.initAdded);
                } else {
                    viewHolder.checkBox.setChecked(pageAppInfo.clickAdded);
                }

                final String packageName = pageAppInfo.app.getPackage_name();
                // The icon is set inside a callback from AppIconCacheContainer rather than
                // returned directly.
                AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(getContext(), packageName, new AppIconLoadListener() {
                    @Override
                    public void onAppIconLoad(Bitmap bitmap) {
                        viewHolder.iconView.setImageBitmap(bitmap);
                    }
                }, false, null);

                OnSingleClickListener onSingleClickListener = new OnSingleClickListener(0) {
                    @Override
                    public void onSingleClick(View v) {
                        // The new state is the inverse of what the checkbox currently shows.
                        boolean isChecked = !viewHolder.checkBox.isChecked();
                        // 超过 50 个则不响应添加操作
                        if (isChecked) {
                            // The limit counts every app that would be added after pending clicks,
                            // including ones that were added beforehand. With 50 already counted,
                            // checking a 51st shows the hint and leaves both the checkbox and the
                            // state unchanged; unchecking never hits the limit.
                            ArrayList<AppInfo> addedApps = getPendingAddedApps();
                            if (addedApps.size() >= 50) {
                                MToast.show(R.string.app_max_add_hint);
                                return;
                            }
                        }
                        viewHolder.checkBox.setChecked(isChecked);
                        pageAppInfo.clickAdded = isChecked;

                        // Only the toggled app is sent to the presenter, together with its new
                        // state.
                        ArrayList<AppInfo> appInfos = new ArrayList<>();
                        appInfos.add(pageAppInfo.app);
                        presenter.update(appInfos, isChecked);
                    }
                };
                viewHolder.clickView.setOnClickListener(onSingleClickListener);
            }
            return convertView;
        }
    }

    /**
     * Cached child views of one cell, stored as the cell's tag so recycled views skip
     * findViewById.
     */
    private static class ViewHolder {
        ShapeableImageView iconView;
        CheckBox checkBox;
        View clickView;
        TextView titleView;
    }

    /**
     * For each app reported by the orientation layer, finds the first grid entry with the same
     * package name and makes it count as added: initAdded becomes true and clickAdded goes back to
     * null, which discards any earlier click. Entries without an app, such as the orientation
     * tile, are skipped, and reported apps with no matching entry are ignored.
     */
    private void markAddedApps(List<AppInfo> addedApps) {
        for (AppInfo addedApp : addedApps) {
            boolean isMarked = false;
            for (List<PageAppInfo> pageList : this.pageList) {
                // isMarked ends the page loop once a match is found, so only the first matching
                // entry is changed.
                if (isMarked) {
                    break;
                }
                for (PageAppInfo appInfo : pageList) {
                    if (appInfo.app != null && TextUtils.equals(appInfo.app.getPackage_name(), addedApp.getPackage_name())) {
                        isMarked = true;
                        appInfo.initAdded = true;
                        appInfo.clickAdded = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Collects every app whose effective state is added: an untouched app counts when initAdded is
     * true, a clicked one when clickAdded is true. Example: initAdded=true with clickAdded=false
     * is left out; initAdded=false with clickAdded=true is included.
     */
    private ArrayList<AppInfo> getAddedApps() {
        ArrayList<AppInfo> list = new ArrayList<>();
        for (List<PageAppInfo> pageAppInfos : pageList) {
            for (PageAppInfo pageAppInfo : pageAppInfos) {
                if (pageAppInfo.clickAdded == null && pageAppInfo.initAdded
                        || pageAppInfo.clickAdded != null && pageAppInfo.clickAdded) {
                    list.add(pageAppInfo.app);
                }
            }
        }
        return list;
    }

    /**
     * Walks the pages in order through three cases. initAdded with clickAdded null or true adds
     * the app. initAdded with clickAdded false calls remove for an equal app already in the list
     * instead of adding. Not initAdded with clickAdded true adds the app. Not initAdded with
     * clickAdded null or false is skipped. The size feeds the 50-app limit.
     */
    private ArrayList<AppInfo> getPendingAddedApps() {
        ArrayList<AppInfo> list = new ArrayList<>();
        for (List<PageAppInfo> pageAppInfos : pageList) {
            for (PageAppInfo pageAppInfo : pageAppInfos) {
                if (pageAppInfo.initAdded && (pageAppInfo.clickAdded == null || pageAppInfo.clickAdded)) {
                    list.add(pageAppInfo.app);
                } else if (pageAppInfo.initAdded && pageAppInfo.clickAdded != null && !pageAppInfo.clickAdded) {
                    list.remove(pageAppInfo.app);
                } else if (!pageAppInfo.initAdded && (pageAppInfo.clickAdded != null && pageAppInfo.clickAdded)) {
                    list.add(pageAppInfo.app);
                }
            }
        }
        return list;
    }

}
