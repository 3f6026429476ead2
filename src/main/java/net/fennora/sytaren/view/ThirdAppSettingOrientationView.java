/*
 * Shows the apps that the presenter delivers after receiving the given Bundle as a paged grid,
 * where each checkbox picks landscape (checked) or not for that app, and reports the choices when
 * the view is destroyed. The presenter is started in the constructor and returns items through
 * onDataLoad, while onSizeChanged works out the grid geometry after a short delay. Whichever of
 * the two finishes last lets notifyPage2 split the list into pages and refresh the single
 * PageAdapter. Clicks change only each PageAppInfo's isClicked and clickLandSpace; the AppInfo
 * objects are written in onDestroy, which collects the changed apps and passes them to the
 * presenter and the listener.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.inter.ThirdAppOrientationChangeListener;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.MirrorSetAppOrientationPresenter;
import net.fennora.sytaren.thirdapp.ui.mirror.ISetAppOrientationUI;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.AppIconLoadListener;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;

public class ThirdAppSettingOrientationView extends ConstraintLayout
        implements ISetAppOrientationUI, OnThemeChangedListener {

    /**
     * Full item list from the last onDataLoad, kept so it can be paged again when the grid size
     * changes.
     */
    private final List<ISetAppOrientationUI.PageAppInfo> appInfoList = new ArrayList<>();

    /**
     * Pages cut from appInfoList; these PageAppInfo objects are what clicks edit and what
     * onDestroy reads.
     */
    private final List<List<ISetAppOrientationUI.PageAppInfo>> pageList = new ArrayList<>();

    private final ManagerAppLayout appLayout;
    private final PalaceGridIndicatorView indicatorView;
    private final OnPageChangeAdapter pageChangeListener;
    /**
     * Created once; pages are rebuilt through notifyDataSetChanged rather than by swapping
     * adapters.
     */
    private final PageAdapter pageAdapter;
    private final MirrorSetAppOrientationPresenter presenter;
    /**
     * Main-thread handler used only to debounce size changes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Called from onDestroy with the apps whose orientation changed; may be null.
     */
    ThirdAppOrientationChangeListener orientationListener;

    /**
     * Grid geometry. It stays null until the first delayed size-change task runs, and notifyPage2
     * builds no pages while it is null.
     */
    private ManagerAppLayout.PageInfo pageInfo;

    public ThirdAppSettingOrientationView(Context context, Bundle bundle, ThirdAppOrientationChangeListener listener) {
        this(context, null, bundle, listener);
    }

    public ThirdAppSettingOrientationView(Context context, AttributeSet attrs, Bundle bundle, ThirdAppOrientationChangeListener listener) {
        this(context, attrs, 0, bundle, listener);
    }

    public ThirdAppSettingOrientationView(Context context, AttributeSet attrs, int defStyleAttr, Bundle bundle, ThirdAppOrientationChangeListener listener) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_third_app_manager, this);

        appLayout = findViewById(R.id.manager_app_layout);
        indicatorView = findViewById(R.id.indicator_view);

        indicatorView.setOnSelectedIndexChanged(appLayout::setCurrentItem);

        // 页面切换回调
        pageChangeListener = new OnPageChangeAdapter() {
            @Override
            public void onPageSelected(int position) {
                indicatorView.onPageSelected(position);
            }
        };
        appLayout.addOnPageChangeListener(pageChangeListener);

        pageAdapter = new PageAdapter();
        appLayout.setAdapter(pageAdapter);

        presenter = new MirrorSetAppOrientationPresenter(this, context);
        // Loading starts before the view is measured, so onDataLoad may arrive while pageInfo is
        // still null; the size-change task then pages the list.
        presenter.loadAppInfoList(bundle);
        this.orientationListener = listener;
    }

    /**
     * Commits the user's choices. An app is reported only when it was clicked at least once and
     * its final pending value differs from the stored one; for example, stored 1 and clicked twice
     * (2, then back to 1) is not reported. For reported apps the AppInfo itself is changed:
     * is_user_set takes isClicked (1) and the landscape field takes clickLandSpace. The list,
     * possibly empty, goes to presenter.update and then to the listener.
     */
    public void onDestroy() {
        appLayout.removeOnPageChangeListener(pageChangeListener);
        presenter.onDestroy();
        ArrayList<AppInfo> appInfos = new ArrayList<>();
        for (List<PageAppInfo> appInfoList : pageList) {
            for (PageAppInfo appInfo : appInfoList) {
                if (appInfo.isClicked == 1 && (appInfo.app.getIs_landscape_srceen() != appInfo.clickLandSpace)) {
                    appInfo.app.setIs_user_set(appInfo.isClicked);
                    appInfo.app.setIs_landscape_srceen(appInfo.clickLandSpace);
                    L.d("ThirdAppSettingOrientationView", "getChangedList() " + appInfo.app);
                    appInfos.add(appInfo.app);
                }
            }
        }
        presenter.update(appInfos);
        if (null != orientationListener) {
            orientationListener.onAppOrientationChange(appInfos);
        }
    }

    /**
     * Splits appInfoList into pages and refreshes the pager. It needs both a non-empty list and
     * pageInfo, so it is called from onDataLoad and from the size-change task, and whichever comes
     * second does the work.
     */
    private void notifyPage2() {
        L.d("ThirdAppSettingOrientationView", String.format("notifyPage() appInfoList:%s, mPageInfo:%s", appInfoList.size(), pageInfo));

        if (appInfoList.size() <= 0) {
            return;
        }

        if (pageInfo != null) {
            List pageList = appLayout.convertPageList(appInfoList, pageInfo.colCount, pageInfo.rowCount);
            L.d("ThirdAppSettingOrientationView", String.format("notifyPage() pageList:%s", pageList.size()));

            this.pageList.clear();
            this.pageList.addAll(pageList);

            indicatorView.createIndicators(this.pageList.size(), appLayout.getCurrentItem());

            // Because getItemPosition returns POSITION_NONE, every page is torn down and rebuilt
            // with the new sublists and grid parameters.
            pageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataLoad(List<PageAppInfo> appInfos) {
        L.d("ThirdAppSettingOrientationView", String.format("onLoadAppInfoList() appInfoList:%s", appInfos.size()));

        appInfoList.clear();
        appInfoList.addAll(appInfos);

        notifyPage2();
    }

    @Override
    public void onPackageAdd(AppInfo packageInfo) {
    }

    @Override
    public void onPackageRemove(AppInfo packageInfo) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 计算页面信息，计算好后再刷新分页
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            ManagerAppLayout.PageInfo pageInfo = appLayout.calculatePageInfo();
            // Compared by reference, not with equals().
            if (pageInfo != ThirdAppSettingOrientationView.this.pageInfo) {
                L.d("ThirdAppSettingOrientationView", String.format("onSizeChanged() pageInfo:%s, mPageInfo:%s",
                        pageInfo, ThirdAppSettingOrientationView.this.pageInfo));
                ThirdAppSettingOrientationView.this.pageInfo = pageInfo;
                notifyPage2();
            }
        }, 60);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Only the indicators are recolored here; items pick up theme colors the next time their
        // pages are built.
        indicatorView.onThemeChanged(theme);
    }

    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            List<PageAppInfo> data = pageList.get(position);
            L.d("ThirdAppSettingOrientationView", "instantiateItem() position:" + position + ", data:" + data.size());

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
            L.d("ThirdAppSettingOrientationView", "destroyItem() position:" + position + ", object:" + object);
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Binds one page's items. The PageAppInfo objects are shared with pageList, so click state
     * survives page rebuilds until onDestroy reads it.
     */
    private class ItemAdapter extends BaseAdapter {

        private final List<ISetAppOrientationUI.PageAppInfo> appInfos;
        private final ShapeAppearanceModel itemShape;

        public ItemAdapter(List<ISetAppOrientationUI.PageAppInfo> data) {
            this.appInfos = data;
            // 初始化应用图标形状，四角都留有 @{r.2}dp 圆角
            int cornerSize = DimenUtil.getDimensionPixelSize(getContext(), R.dimen.r_2);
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

            // Unlike the manager grid there is no special tile here: every cell reads
            // pageAppInfo.app.
            final PageAppInfo pageAppInfo = appInfos.get(position);
            viewHolder.titleView.setText(pageAppInfo.app.getName());
            viewHolder.titleView.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t1));
            viewHolder.iconView.setShapeAppearanceModel(itemShape);
            viewHolder.checkBox.setBackground(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_third_ic_orientation));
            // Checked means landscape (2). Once the user has clicked, the pending choice
            // (clickLandSpace) is shown; otherwise the stored value is shown.
            viewHolder.checkBox.setChecked(pageAppInfo.isClicked == 1 ? pageAppInfo.clickLandSpace == 2 : pageAppInfo.app.getIs_landscape_srceen() == 2);
            final String packageName = pageAppInfo.app.getPackage_name();
            AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(getContext(), packageName, new AppIconLoadListener() {
                @Override
                public void onAppIconLoad(Bitmap bitmap) {
                    viewHolder.iconView.setImageBitmap(bitmap);
                }
            }, false, null);

            OnSingleClickListener onSingleClickListener = new OnSingleClickListener(0) {
                @Override
                public void onSingleClick(View v) {
                    // The new value is the inverse of what the checkbox shows, which is the
                    // pending choice after a first click or the stored value before it.
                    boolean isChecked = !viewHolder.checkBox.isChecked();
                    L.d("ThirdAppSettingOrientationView", "onSingleClick() isChecked=" + isChecked);
                    viewHolder.checkBox.setChecked(isChecked);
                    // isClicked only goes from 0 to 1 and never back, so an app stays clicked even
                    // if it is toggled back to its stored value; onDestroy filters those out by
                    // comparing the values.
                    if (pageAppInfo.isClicked == 0) {
                        pageAppInfo.isClicked = 1;
                    }
                    // Unchecked stores 1, so the value can be compared directly with
                    // getIs_landscape_srceen() in onDestroy.
                    pageAppInfo.clickLandSpace = isChecked ? 2 : 1;
                    L.d("ThirdAppSettingOrientationView", "OnSingleClickListener() clickLandSpace=" + pageAppInfo.clickLandSpace + " " + pageAppInfo.app);
                }
            };
            viewHolder.clickView.setOnClickListener(onSingleClickListener);

            return convertView;
        }


    }


    /**
     * Cached cell children, kept in the cell's tag so recycled views skip findViewById.
     */
    private static class ViewHolder {
        ShapeableImageView iconView;
        CheckBox checkBox;
        View clickView;
        TextView titleView;
    }

}
