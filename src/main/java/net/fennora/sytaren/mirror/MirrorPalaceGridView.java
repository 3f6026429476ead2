/*
 * Builds the home grid of feature tiles once, at construction, from configuration and car
 * capability checks, and hands them to the PalaceGridHolder of the inflated PalaceGridLayout. The
 * holder owns paging. Two listeners keep PalaceGridIndicatorView in step with it: one rebuilds the
 * dots when the layout changes, and one moves the selected dot on page changes. Taps on the
 * indicator page the grid in turn. Theme changes reach the indicator directly and reach the tiles
 * as a message sent through the holder. onDestroy undoes the constructor's registrations and
 * releases the holder.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.util.AppCommonUtils;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PalaceGridSizeUtil;
import net.fennora.sytaren.view.PalaceGridIndicatorView;
import net.fennora.custom.home.palace_grid.OnPageChangeAdapter;
import net.fennora.custom.home.palace_grid.OnPalaceGridClickListener;
import net.fennora.custom.home.palace_grid.PalaceGrid;
import net.fennora.custom.home.palace_grid.PalaceGridHolder;
import net.fennora.custom.home.palace_grid.PalaceGridLayout;

/**
 * Home page of app tiles (navigation, music sources, phone, talkie, browser, ...) in a paged grid
 * with a page indicator; which tiles show follows the configuration and what the car supports.
 * The tiles are PalaceGridItem classes that open their layer when clicked.
 */
public class MirrorPalaceGridView extends AbstractHomeCardView implements OnThemeChangedListener {
    private static final String TAG = "MirrorPalaceGridView";

    PalaceGridIndicatorView indicatorView;
    private PalaceGridHolder palaceGridHolder;
    private boolean displayed = false;

    public MirrorPalaceGridView(Context context) {
        this(context, null);
    }

    public MirrorPalaceGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation must come before the findViewById calls, which would otherwise find nothing and
     * leave palaceGridHolder unset. The item size and both listeners are set before
     * addPalaceGridList, so they are already in place when the tiles are added.
     */
    public MirrorPalaceGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.mirror_palace_grid_view, this);
        indicatorView = findViewById(R.id.indicator_view);
        PalaceGridLayout palaceGridLayout = findViewById(R.id.view_pager);
        palaceGridHolder = palaceGridLayout.getHolder();
        Rect itemSize = PalaceGridSizeUtil.getPalaceGridSize(getContext());
        palaceGridHolder.setItemSize(itemSize.width(), itemSize.height());
        palaceGridHolder.setHorizontalMinPageOffset(0.01f);
        palaceGridHolder.setOnLayoutChangedListener((pageCount, currentItem) -> {
            L.d(TAG, "onLayoutChanged() pageCount:" + pageCount + " currentItem:" + currentItem);
            if (indicatorView != null) {
                // post defers createIndicators to the indicator's message queue, so the dots are
                // rebuilt on the main thread after this callback returns, with the page count and
                // current page it reported.
                indicatorView.post(() -> indicatorView.createIndicators(pageCount, currentItem));
            }
        });
        // Both flags are false, so IndicatorPageListener takes its last branch and the indicator
        // gets the same page index the grid reports.
        palaceGridHolder.setOnPageChangeListener(new IndicatorPageListener(this, false, false));
        if (indicatorView != null) {
            // A dot chosen on the indicator pages the grid to the same index.
            indicatorView.setOnSelectedIndexChanged(position -> palaceGridHolder.setCurrentItem(position));
        }
        // The tile list is built only here and nothing in this class adds or removes tiles later,
        // so a capability that changes after construction shows only in a newly made view.
        palaceGridHolder.addPalaceGridList(createPalaceGrids(context));
        // Paired with removeThemeChangeListener in onDestroy, which must be called to undo this
        // registration.
        ThemeManager.get().addThemeChangeListener(this);
    }

    /**
     * Tiles of the page, in order; a tile shows only where its function is configured and
     * supported.
     */
    static List<PalaceGrid> createPalaceGrids(Context context) {
        List<PalaceGrid> list = new ArrayList<>();
        // Read once and used for both the screen mirroring and the car desktop checks below.
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (CustomMadeManager.config().supportNavi()) {
            list.add(new PalaceGrid(PalaceGridItemLocal.KEY_NAVI, context.getString(R.string.palace_navi), R.drawable.theme_ivi_home_ic_navi, PalaceGridItemLocal.class));
        }
        if (KeyConfig.get().supportLocalMusic()) {
            list.add(new PalaceGrid(PalaceGridItemLocal.KEY_LOCAL_MUSIC, context.getString(R.string.palace_local_music), R.drawable.theme_ivi_home_ic_localmusic, PalaceGridItemLocal.class));
        }
        if (QQMusicApi.getInstance(context).supportQQMusic()) {
            list.add(new PalaceGrid(PalaceGridItemLocal.KEY_QQ_MUSIC, context.getString(R.string.palace_qq_music), R.drawable.theme_ivi_home_ic_qqmusic, PalaceGridItemLocal.class));
        }
        if (KeyConfig.get().supportXMLY()) {
            list.add(new PalaceGrid(PalaceGridItemLocal.KEY_XMLY, context.getString(R.string.palace_xmly), R.drawable.theme_ivi_home_ic_himalaya, PalaceGridItemLocal.class));
        }
        if (KeyConfig.get().supportRadio()) {
            list.add(new PalaceGrid(PalaceGridItemLocal.KEY_RADIO, context.getString(R.string.palace_radio), R.drawable.theme_ivi_home_ic_radio, PalaceGridItemLocal.class));
        }
        // The phone tile always shows when Config.isSdk() is false; only in SDK mode does it
        // depend on supportTelephone.
        if (!Config.isSdk() || KeyConfig.get().supportTelephone()) {
            list.add(new PalaceGrid(PalaceGridItemLocal.KEY_PHONE, context.getString(R.string.palace_phone), R.drawable.theme_ivi_home_ic_tel, PalaceGridItemLocal.class));
        }
        // Talkie needs both the talkie switch and navigation support, so it is hidden whenever the
        // navi tile is.
        if (ImDispatcher.get().isTalkieEnabled() && CustomMadeManager.config().supportNavi()) {
            list.add(new PalaceGrid(PalaceGridItemLocal.KEY_TALKIE, context.getString(R.string.palace_talkie), R.drawable.theme_ivi_home_ic_voice, PalaceGridItemLocal.class));
        }
        if (CustomMadeManager.config().supportWeather()) {
            list.add(new PalaceGrid(PalaceGridItemLocal.KEY_WEATHER, context.getString(R.string.palace_weather), R.drawable.theme_ivi_home_ic_weather, PalaceGridItemLocal.class));
        }
        // Browse and Setting are the only tiles added unconditionally; in SDK mode with every
        // check false, the grid holds just these two, Browse then Setting.
        list.add(new PalaceGrid(PalaceGridItemLocal.KEY_BROWSE, context.getString(R.string.palace_browse), R.drawable.theme_ivi_home_ic_web, PalaceGridItemLocal.class));
        if (pxcForCar.supportScreenMirroring()) {
            // Screen mirroring adds two tiles together: the split mirror tile, and the mirror
            // manager tile, which opens through PalaceGridItemLocal.
            list.add(new PalaceGrid(PalaceGridItemSplitMirror.KEY_SPLIT_MIRROR, context.getString(R.string.palace_split_mirror), R.drawable.theme_ivi_home_ic_phone_mirror, PalaceGridItemSplitMirror.class));
            list.add(new PalaceGrid(PalaceGridItemLocal.KEY_PHONE_MIRROR_MANAGER, context.getString(R.string.palace_phone_mirror_manager), R.drawable.theme_ivi_home_ic_more, PalaceGridItemLocal.class));
        }
        if (VMBridge.getImpl().supportVM()) {
            list.add(new PalaceGrid(PalaceGridItemTwinSpaceMore.KEY_TWIN_SPACE, AppCommonUtils.getMoreAppTitle(), R.drawable.theme_ivi_home_ic_add, PalaceGridItemTwinSpaceMore.class));
        }
        list.add(new PalaceGrid(PalaceGridItemLocal.KEY_SETTING, context.getString(R.string.palace_setting), R.drawable.theme_ivi_home_ic_personal, PalaceGridItemLocal.class));
        if (pxcForCar.supportBackDesktop()) {
            list.add(new PalaceGrid(PalaceGridItemCarDesktop.KEY_CAR_DESKTOP, context.getString(R.string.palace_car_desktop), R.drawable.theme_ivi_home_ic_central, PalaceGridItemCarDesktop.class));
        }
        return list;
    }

    public PalaceGridHolder getPalaceGridHolder() {
        return palaceGridHolder;
    }

    /**
     * Scrolls back to the first page.
     */
    public void setToStarPage() {
        resetPosition();
    }

    @Override
    public void resetPosition() {
        // A page change is requested only when the grid is not already on page 0.
        if (palaceGridHolder.getCurrentItem() != 0) {
            palaceGridHolder.setCurrentItem(0);
        }
    }

    @Override
    public void setOnPalaceGridClickListener(OnPalaceGridClickListener listener) {
        palaceGridHolder.setOnPalaceGridClickListener(listener);
    }

    @Override
    public int getCurrentItem() {
        return palaceGridHolder.getCurrentItem();
    }

    @Override
    public int getPageSize() {
        return palaceGridHolder.getPageCount();
    }

    @Override
    public void onResume() {
        // onResume and onPause report page start and end unconditionally, while onDisplay and
        // onHidden go through the displayed flag.
        L.d(TAG, "onResume()");
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause()");
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDisplay() {
        // The displayed flag collapses repeats. For example, onDisplay, onDisplay, onHidden
        // reports one start and one end, and an onHidden without an earlier onDisplay reports
        // nothing.
        if (displayed) return;
        displayed = true;
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onHidden() {
        if (!displayed) return;
        displayed = false;
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy()");
        ThemeManager.get().removeThemeChangeListener(this);
        // The holder's three listeners are cleared before release(), undoing what the constructor
        // and setOnPalaceGridClickListener installed.
        palaceGridHolder.setOnPageChangeListener(null);
        palaceGridHolder.setOnLayoutChangedListener(null);
        palaceGridHolder.setOnPalaceGridClickListener(null);
        palaceGridHolder.release();
    }

    /**
     * The grid does not react to connection or talkie playback events, and these overrides keep no
     * state.
     */
    @Override
    public void onReceivePxcState(int pxcState) {
    }

    @Override
    public void onPlayImStart(String userId) {
    }

    @Override
    public void onPlayImPause() {
    }

    @Override
    public void onPlayImEnd() {
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The indicator is restyled directly; the tiles get the change only through the message
        // sent below.
        if (indicatorView != null) {
            indicatorView.onThemeChanged(theme);
        }
        // tiles restyle themselves on this message (PalaceGridThemeItem)
        palaceGridHolder.sendMessage2AllItem(Message.obtain(null, PalaceGridThemeItem.MESSAGE_WHAT_THEME_CHANGED));
    }

    /**
     * Forwards the selected page to the indicator 50 ms later, only while the indicator exists and
     * is visible.
     */
    static class IndicatorPageListener extends OnPageChangeAdapter {
        /**
         * indicatorView is read through this reference both when the event arrives and again when
         * the delayed task runs, so a change to that field in between is seen.
         */
        final MirrorPalaceGridView palaceGridView;

        /**
         * When true, this takes precedence over useNextPosition, and the page index is forwarded
         * as reported.
         */
        final boolean useExactPosition;

        /**
         * When true and useExactPosition is false, the next page is forwarded: position 2 selects
         * indicator index 3.
         */
        final boolean useNextPosition;

        IndicatorPageListener(MirrorPalaceGridView gridView, boolean exactPosition, boolean nextPosition) {
            palaceGridView = gridView;
            useExactPosition = exactPosition;
            useNextPosition = nextPosition;
        }

        @Override
        public void onPageSelected(int position) {
            L.d("MirrorPalaceGridView", "onPageSelected() position:" + position);
            // A hidden or missing indicator drops the event. Nothing queues it, so the dot stays
            // where it was until the next selection or rebuild.
            if (palaceGridView.indicatorView != null && palaceGridView.indicatorView.getVisibility() == View.VISIBLE) {
                PalaceGridIndicatorView view = palaceGridView.indicatorView;
                if (useExactPosition) {
                    view.postDelayed(() -> this.palaceGridView.indicatorView.onPageSelected(position), 50L);
                } else if (useNextPosition) {
                    view.postDelayed(() -> this.palaceGridView.indicatorView.onPageSelected(position + 1), 50L);
                } else {
                    view.postDelayed(() -> this.palaceGridView.indicatorView.onPageSelected(position), 50L);
                }
            }
        }
    }
}
