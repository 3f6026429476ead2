/*
 * Fills a page container either with a single card view or with a two-page ViewPager. In the
 * pager, page 0 is a custom home (the SDK list layout in mode 1, CustomScreenSmallMapWideLand
 * otherwise) and page 1 is the card view. pageMode is the shared state that routes lifecycle
 * calls: in mode 3 they go to the card only; otherwise they go to whichever pager page is current.
 * Each show or mode switch calls resetViews, which tears down the custom home and the pager but
 * keeps cardView, so the card survives mode changes. A launcher-mode listener and
 * autoSwitchPolymerizeMode both rebuild the pager through setViewPageMode.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.custom.AbstractCustomHome;
import net.fennora.sytaren.mirror.custom.CustomScreenSmallMapWideLand;
import net.fennora.sytaren.mirror.vm.MirrorVmHomeCardView;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LauncherUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.custom.home.CustomHomeSdk;

public class PalaceGridContainerManager extends PageContainerManager {


    /**
     * Read once from OrientationManager at construction and not refreshed afterwards.
     */
    private final int screenType;

    /**
     * Kept across resetViews and mode switches; only onDestroy releases it.
     */
    private AbstractHomeCardView cardView;
    private ViewPager viewPager;
    private AbstractCustomHome customHome;
    private int pageMode;

    public PalaceGridContainerManager(FrameLayout vPageContainer) {
        super(vPageContainer);
        // Computed from the container's context before any view is built.
        this.screenType = OrientationManager.get().getMirrorScreenType(getContext());
        Log.i("PageContainerManager", "初始化屏幕类型: screenType: " + screenType);
    }

    @Override
    public void show(boolean showPolymerize) {
        L.d("PageContainerManager", "show() -> showPolymerize: " + showPolymerize + ", this.showPolymerize: " + this.showPolymerize);
        // showPolymerize stays null until the first accepted call, so the first call never returns
        // here. Repeating the same value is a no-op.
        if (this.showPolymerize != null && this.showPolymerize.get() == showPolymerize) {
            return;
        }

        // In moto-home mode the call is skipped before the state is recorded, so a later call with
        // the same value is not treated as a repeat.
        if (KeyConfig.get().supportMotoHome()) {
            L.d("PageContainerManager", "skip show() Polymerize when motoHome: ");
            return;
        }
        if (this.showPolymerize == null) {
            this.showPolymerize = new AtomicBoolean(showPolymerize);
        } else {
            this.showPolymerize.set(showPolymerize);
        }

        // The container is cleared before the only-mirror check, so in that case it is left empty.
        resetViews();

        if (Config.isOnlySupportMirror()) {
            L.w("PageContainerManager", "show() -> isOnlySupportMirror, not show Main Page!");
            return;
        }

        if (showPolymerize) {
            L.d("PageContainerManager", "show:车机横屏 ");
            // The configured home page mode picks the pager layout: 1 for the list layout, any
            // other value for the small-map layout.
            int homePageMode = CustomMadeManager.config().getHomePageMode(getContext());
            setViewPageMode(homePageMode);
        } else {
            L.d("PageContainerManager", "show: 不显示聚合首页 ");
            // With no pager, pageMode becomes 3 for an Activity context and 0 otherwise. Only 3
            // sends onPause and onResume straight to the card.
            pageMode = getContext() instanceof Activity ? 3 : 0;
            // An existing card from an earlier pager mode is reused and moved into the container
            // directly.
            if (cardView == null) {
                if (Config.supportVmGongGePage()) {
                    cardView = new MirrorVmHomeCardView(mContext);
                } else {
                    cardView = new MirrorPalaceGridView(mContext);
                    ((MirrorPalaceGridView) cardView).setOnPalaceGridClickListener(mPalaceGridClickListener);
                }

            }


            vPageContainer.addView(cardView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * The custom home is paused before being destroyed and then dropped. The pager reference is
     * cleared, and removeAllViews detaches cardView so it can be added to a new parent.
     */
    private void resetViews() {
        if (customHome != null) {
            customHome.onPause();
            customHome.onDestroy();
            customHome = null;
        }

        if (viewPager != null) {
            viewPager = null;
        }

        pageViews.clear();
        vPageContainer.removeAllViews();
    }

    @Override
    public void autoSwitchPolymerizeMode() {
        // Toggles between the two pager modes: 1 becomes 2 and 2 becomes 1. Any other current mode
        // is left as is.
        final int currentMode = LauncherUtils.getInstance().getCurrentMode(getContext());
        if (currentMode == 1) {
            setViewPageMode(2);
        } else if (currentMode == 2) {
            setViewPageMode(1);
        }
    }

    @Override
    public int getPageIndex() {
        // Returns -1 while the custom home page is showing. Otherwise it returns the card's own
        // index, or -100 if there is no card.
        if (viewPager != null && viewPager.getCurrentItem() == 0)
            return -1;
        else
            return cardView != null ? cardView.getCurrentItem() : -100;
    }

    @Override
    public int getPageSize() {
        // The custom page counts as one page only while it is current. For example, a card with 3
        // pages gives 4 on page 0, 3 on page 1, and 3 without a pager.
        int size = viewPager != null && viewPager.getCurrentItem() == 0 ? 1 : 0;
        return cardView != null ? size + cardView.getPageSize() : size;
    }

    @Override
    public void onDestroy() {
        // Unlike resetViews, the custom home is destroyed here without a preceding onPause.
        if (customHome != null) {
            customHome.onDestroy();
            customHome = null;
        }
        if (cardView != null) {
            cardView.onDestroy();
            cardView = null;
        }
    }

    @Override
    public void onPXCConnectStateChange(boolean connected) {
        if (cardView != null) {
            cardView.onPXCConnectStateChange(connected);
        }
    }

    @Override
    public void onPause() {
        L.d("PageContainerManager", "onPause");
        // Mode 3 has no pager, so the card is paused directly.
        if (pageMode == 3) {
            if (cardView != null) {
                cardView.onPause();
            }
        } else {
            try {
                if (viewPager != null) {
                    // Only the page currently visible in the pager is paused; the hidden page gets
                    // nothing.
                    int currentItem = viewPager.getCurrentItem();
                    if (currentItem == 0) {
                        if (customHome != null) {
                            customHome.onPause();
                        }
                    } else if (currentItem == 1) {
                        if (cardView != null) {
                            cardView.onPause();
                        }
                    }
                }
            } catch (Exception e) {
                L.e("PageContainerManager", e);
            }
        }

    }

    @Override
    public void onPlayImEnd() {
        if (cardView != null) {
            cardView.onPlayImEnd();
        }
    }

    @Override
    public void onPlayImPause() {
        if (cardView != null) {
            cardView.onPlayImPause();
        }
    }

    @Override
    public void onPlayImStart(String userId) {
        if (cardView != null) {
            cardView.onPlayImStart(userId);
        }
    }

    @Override
    public void onReceivePxcState(int pxcState) {
        super.onReceivePxcState(pxcState);
        if (cardView != null) {
            cardView.onReceivePxcState(pxcState);
        }
    }

    @Override
    public void onResume() {
        L.d("PageContainerManager", "onResume");
        if (pageMode == 3) {
            if (cardView != null) {
                cardView.onResume();
            }
        } else {
            try {
                int currentItem = viewPager.getCurrentItem();
                if (currentItem == 0) {
                    if (customHome != null) {
                        customHome.onResume();
                    }
                } else if (currentItem == 1) {
                    if (cardView != null) {
                        cardView.onResume();
                    }
                }
            } catch (Exception e) {
                L.e("PageContainerManager", e);
            }
        }


        // When the pager's paging-out rect has a zero center X, the custom home's no-paging rect
        // is applied again after the next layout pass.
        if (customHome != null && viewPager != null && viewPager.getPagingOutRect().getCenterX() == 0) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the posted task because resetViews may have cleared
                    // customHome before it runs.
                    if (customHome != null) {
                        L.d("PageContainerManager", "onResume setHorizontalNoPagingORect" + customHome.getHorizontalNoPagingRect().getCenterY());
                        viewPager.setHorizontalNoPagingORect(customHome.getHorizontalNoPagingRect());
                    }
                }
            });
        }
    }

    @Override
    public void refreshContainerMargin(boolean isSingleScreen) {
        int topMargin;

        if (isSingleScreen) {
            topMargin = 0;
        } else {
            // Split screen uses the margin_split_screen_main offset; single screen uses no top
            // margin.
            topMargin = vPageContainer.getResources().getDimensionPixelOffset(R.dimen.margin_split_screen_main);
        }

        // The existing params object is changed in place.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vPageContainer.getLayoutParams();
        params.topMargin = topMargin;
    }

    @Override
    public void refreshMenuIconType(boolean zoomOut) {
        if (mChangedListener != null && viewPager != null) {
            int currentItem = viewPager.getCurrentItem();
            // The icon type depends on page and zoom. Page 0 gives 4 when zoomed out and 3
            // otherwise; page 1 is the reverse. Nothing is sent without a listener or a pager.
            if (currentItem == 0) {
                mChangedListener.onMenuIconTypeChanged(zoomOut ? 4 : 3);
            } else if (currentItem == 1) {
                mChangedListener.onMenuIconTypeChanged(zoomOut ? 3 : 4);
            }
        }
    }


    public void registerLauncherChangeListener() {
        // Every launcher mode change rebuilds the pager through setViewPageMode with the new
        // status.
        LauncherUtils.getInstance().addLauncherModeChangeListener(new LauncherUtils.LauncherModeChangeListener() {
            @Override
            public void onChange(int status) {
                setViewPageMode(status);
            }
        });
    }


    /**
     * Index 0 holds customHome and index 1 holds cardView. onPageSelected, onPause, onResume and
     * switchPage rely on this order.
     */
    ArrayList<View> pageViews = new ArrayList<>();
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            L.d("PageContainerManager", "onPageSelected() position:" + position + ",  vCardView:" + cardView);
            // The newly shown page gets onDisplay and the other gets onHidden.
            if (position == 0) {
                if (customHome != null) {
                    customHome.onDisplay();
                }

                if (cardView != null) {
                    cardView.onHidden();
                }
            } else if (position == 1) {
                if (cardView != null) {
                    cardView.onDisplay();
                }
                if (customHome != null) {
                    customHome.onHidden();
                }

            } else {
                // Positions other than 0 and 1 skip the menu icon refresh.
                return;
            }
            // Called with zoomOut false, so page 0 reports 3 and page 1 reports 4.
            refreshMenuIconType(false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void setViewPageMode(int mode) {
        // Must run first: it destroys the previous custom home and detaches the reused card before
        // the card is added to the new pager.
        resetViews();

        pageMode = mode;
        // The new mode is saved through LauncherUtils, where autoSwitchPolymerizeMode reads the
        // current mode.
        LauncherUtils.getInstance().saveLauncherMode(getContext(), mode);

        viewPager = new ViewPager(mContext);
        if (mode == 1) {
            // Mode 1 takes the "custom_wide_land_list" layout from CustomHomeSdk, cast to
            // AbstractCustomHome. Every other mode uses CustomScreenSmallMapWideLand.
            customHome = (AbstractCustomHome) CustomHomeSdk.INSTANCE.createLayout(getContext(), "custom_wide_land_list");
        } else {
            customHome = new CustomScreenSmallMapWideLand(getContext());
        }
        if (cardView == null) {  // the card page is kept across mode switches
            if (Config.supportVmGongGePage()) {
                cardView = new MirrorVmHomeCardView(getContext());
            } else {
                cardView = new MirrorPalaceGridView(getContext());
                ((MirrorPalaceGridView) cardView).setOnPalaceGridClickListener(mPalaceGridClickListener);
            }
        } else if (cardView instanceof MirrorPalaceGridView) {
            ((MirrorPalaceGridView) cardView).setToStarPage();  //滚动到首页
        }

        pageViews.add(customHome);
        pageViews.add(cardView);

        vPageContainer.addView(viewPager);
        viewPager.setUserInputEnabled(true);
        // The page listener is attached before the adapter is set.
        viewPager.addOnPageChangeListener(pageChangeListener);
        MainPageWidgetAdapter pageWidgetAdapter = new MainPageWidgetAdapter(pageViews);
        viewPager.setAdapter(pageWidgetAdapter);

        // The minimum horizontal page offset is set to 0.02f.
        viewPager.setHorizontalMinPageOffset(0.02f);
        // Posted so the no-paging rect is read from the custom home after it has been laid out in
        // the pager.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (customHome != null) {
                    L.d("PageContainerManager", "setViewPageMode setHorizontalNoPagingORect" + customHome.getHorizontalNoPagingRect().getCenterY());
                    viewPager.setHorizontalNoPagingORect(customHome.getHorizontalNoPagingRect());
                }
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        vPageContainer.setVisibility(visibility);
    }

    @Override
    public void switchPage() {
        // Only pager modes 1 and 2 toggle. Page 0 goes to 1 and any other page goes to 0, both
        // with smooth scrolling.
        if (pageMode != 3) {//聚合模式1, 2
            if (pageMode == 1 || pageMode == 2) {
                if (viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(1, true);
                } else {
                    viewPager.setCurrentItem(0, true);
                }
            }
        }
    }

    public void unRegisterLauncherChangeListener() {
        // Removes the listener added by registerLauncherChangeListener, so mode changes stop
        // rebuilding the pager.
        LauncherUtils.getInstance().removeLauncherModeChangeListener();
    }
}
