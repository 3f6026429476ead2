/*
 * Shows voice POI search results as a paged list next to an AMap map, with one numbered marker per
 * result on the current page. It turns touch and voice picks into selections for the active speech
 * engine. A search listener given through setSpeechPoiSearchListener or
 * refreshSpeechPoiSearchContent is pushed into the list view by searchRunnable, which runs once
 * the map has loaded and again on every refresh. The list view reports each page through
 * pageActionListener, which rebuilds the markers, selects the first item and has Zoom2SpanRunnable
 * fit the camera to them, waiting for map load and a laid-out rightView. Marker taps, list taps
 * and voice picks meet in onClickMarker and selectSpeechItem, and onDestroy removes listeners and
 * markers and may end the voice session.
 */
package net.fennora.sytaren.navi.virtual;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Space;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.reflect.AMapReflectUtil;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.RunnableWithParameter;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.layer.driver.MirrorPoiSelectDriver;
import net.fennora.sytaren.navi.layer.view.VirtualMapPoiSelectView;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.txz.OnTxzCancelListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as map-load listener, speech-engine cancel listener and speech-choice target; the last
 * two are registered in setSpeechPoiSearchListener and removed again in onDestroy.
 */
public class PoiContent extends IMapContent implements AMap.OnMapLoadedListener, OnTxzCancelListener, SpeechChoiceActionListener {
    private AMap aMap;
    private VirtualMap virtualMap;
    private VirtualMapPoiSelectView poiSelectView;
    private View contentBg;
    private View titleBg;
    private TextView titleText;
    private View rightView;
    private TextView pageText;
    private View titleLine;
    private NaviSpeechItem currentItem;
    private View mapShadowView;
    private FollowOverlayManager followOverlayManager;
    /**
     * Bit flags copied from the search listener; only the bit with value 2 is read, in
     * onEventMainThread. The default 1 leaves that bit clear, so back events are acted on until a
     * listener sets it.
     */
    private int customItemType = 1;
    /**
     * Last marker chosen by a tap or by setSelect; nothing in this class sets it back to null, so
     * it survives clearMarkers.
     */
    private Marker selectedMarker;
    /**
     * Markers in the order addMarkers2 added them for the current page, which onClickItem relies
     * on to map a list position to a marker; setSelect may append one more.
     */
    private List<Marker> markers = new ArrayList<>();
    /**
     * Set by onMapLoaded; until then addMarkers2 only flags a pending zoom instead of moving the
     * camera.
     */
    private boolean mapLoaded = false;
    private OnExitListener exitListener;
    private MirrorPoiSelectDriver.SpeechPoiSearchListener speechPoiSearchListener;
    /**
     * Its parameter must already be set when the map finishes loading, because onMapLoaded runs it
     * directly and run reads parameter without a check.
     */
    private final RunnableWithParameter<MirrorPoiSelectDriver.SpeechPoiSearchListener> searchRunnable = new RunnableWithParameter<MirrorPoiSelectDriver.SpeechPoiSearchListener>() {
        private MirrorPoiSelectDriver.SpeechPoiSearchListener parameter;

        @Override
        public void run() {
            // Before onCreate the list view is null, so only updatePageItems runs, and that also
            // returns early.
            if (poiSelectView != null) {
                poiSelectView.setItems(parameter.getItemEntries(), parameter.getCurrentPage());
                addToHistory();
            }
            updatePageItems();
        }

        @Override
        public MirrorPoiSelectDriver.SpeechPoiSearchListener getParameter() {
            return parameter;
        }

        @Override
        public void setParameter(MirrorPoiSelectDriver.SpeechPoiSearchListener parameter) {
            this.parameter = parameter;
        }
    };

    public PoiContent(IMapParent iMapParent, boolean isTemp) {
        super(iMapParent, isTemp);
    }

    @Override
    protected View createRootView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Portrait safe areas get their own layout; zoomToSpan repeats the same check to choose
        // its padding.
        return inflater.inflate(OrientationManager.get().isSafeAreaPort(mContext) ? R.layout.virtual_map_poi_view_port : R.layout.virtual_map_poi_view, null);
    }

    @Override
    public int refreshItemData(int resDataKey, int resReqKey) {
        // Only the data key is used: it is passed to the list view as the page move and that
        // result is returned.
        return poiSelectView.onMovePage(resDataKey);
    }

    @Override
    public void refreshText(final String text) {
        if (titleText != null) {
            // Posted so the text and marquee settings apply on the view's UI thread; the view must
            // be selected and focusable for the marquee to scroll, and the repeat limit keeps it
            // looping in practice.
            titleText.post(() -> {
                titleText.setText(text);
                titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                titleText.setSingleLine(true);
                titleText.setSelected(true);
                titleText.setFocusable(true);
                titleText.setMarqueeRepeatLimit(Integer.MAX_VALUE);
                titleText.setFocusableInTouchMode(true);
            });
        }
    }

    @Override
    public void resetSelectIndex() {
    }

    @Override
    public void setLogoMargin(int marginLeftPx) {
        this.logoLeftMargin = marginLeftPx;
    }

    /**
     * Returns the map's visible area in its own coordinates, or an empty rect with zero width and
     * height when the map is not bound yet; zoomToSpan subtracts rightView's size from it.
     */
    public Rect getContainerSize() {
        Rect rect = new Rect();
        if (virtualMap != null) {
            virtualMap.getLocalVisibleRect(rect);
        }
        return rect;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        titleText = (TextView) findViewById(R.id.mirror_speech_search_poi_title);
        poiSelectView = (VirtualMapPoiSelectView) findViewById(R.id.rcv_voice);
        titleBg = findViewById(R.id.view_title_bg);
        contentBg = findViewById(R.id.view_content_bg);
        titleLine = findViewById(R.id.line_title);
        pageText = (TextView) findViewById(R.id.tv_page);
        rightView = findViewById(R.id.v_right);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        mapShadowView = findViewById(R.id.v_map_shadow);
        Space spaceTitle = (Space) findViewById(R.id.v_title);
        mapShadowView.setBackgroundColor(AMapReflectUtil.getMapShadowColor());

        virtualMap = (VirtualMap) findViewById(R.id.virtual_map);
        // The shadow covers the map until its first action, then the listener clears itself so
        // this runs only once.
        virtualMap.setActionListener(() -> {
            mapShadowView.setVisibility(View.GONE);
            virtualMap.setActionListener(null);
        });
        // The map must be created before getMap is called and the listeners are attached.
        virtualMap.create(savedInstanceState);
        aMap = virtualMap.getMap();
        aMap.addOnMapLoadedListener(this);
        aMap.setOnMarkerClickListener(markerClickListener);
        aMap.setRenderFps(15);
        aMap.setTrafficEnabled(NaviDataManager.get().isTrafficOpen());
        aMap.showBuildings(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        poiSelectView.setChangListener(pageActionListener);
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Applied only after the views and map exist, since onThemeChanged skips any target that
        // is still null.
        onThemeChanged(ThemeManager.get().getMapTheme());
        followOverlayManager = new FollowOverlayManager(virtualMap, getResources());
        // The overlay is set north-up and the car overlay zoom reset before the camera moves to
        // the current position.
        followOverlayManager.setNorthUp();
        if (null != followOverlayManager.getmCarOverlay()) {
            followOverlayManager.getmCarOverlay().resetVirtualMapZoom();
        }
        virtualMap.move2Current();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        if (aMap != null) {
            aMap.setMapType(theme.isMapNight() ? AMap.MAP_TYPE_NIGHT : AMap.MAP_TYPE_NORMAL);
        }
        if (titleText != null) {
            titleText.setTextColor(theme.color(R.color.c_map_navi));
        }
        if (pageText != null) {
            pageText.setTextColor(theme.color(R.color.c_t7));
        }
        if (titleLine != null) {
            titleLine.setBackgroundColor(theme.color(R.color.c_l5));
        }
        if (titleBg != null) {
            titleBg.setBackground(theme.drawable(mContext, R.drawable.theme_ivi_virtual_map_poi_select_tittle_bg));
        }
        if (contentBg != null) {
            contentBg.setBackground(theme.drawable(mContext, R.drawable.theme_ivi_virtual_map_poi_select_bg));
        }if (poiSelectView != null) {
            poiSelectView.onThemeChanged(theme);
        }
    }

    @Override
    public void onMapLoaded() {
        if (followOverlayManager != null) {
            followOverlayManager.onMapLoaded();
        }
        // Set before searchRunnable runs, so any addMarkers2 call from here on zooms at once
        // instead of deferring.
        mapLoaded = true;
        L.d("PoiContent", "onMapLoaded");
        searchRunnable.run();

        // A zoom requested before load is replayed once with the stored bounds; the flag is
        // cleared first so it does not repeat.
        if (zoomRunnable.needsZoom) {
            zoomRunnable.setNeedsZoom(false);
            zoomRunnable.run();
        }
    }

    @Override
    public void onResume() {
        if (virtualMap != null) {
            virtualMap.onResume();
        }
    }

    @Override
    public void onDestroy() {
        L.d("MapContent", "onDestroy() isTrueMirrorFlag: " + MediaProjectService.getInstance().isTrueMirrorFlag());
        if (aMap != null) {
            aMap.removeOnMapLoadedListener(this);
        }
        if (virtualMap != null) {
            virtualMap.destroy();
        }
        if (followOverlayManager != null) {
            followOverlayManager.release();
            followOverlayManager = null;
        }
        if (selectedMarker != null) {
            selectedMarker.remove();
        }

        for (Marker marker : markers) {
            if (marker != null) {
                marker.remove();
            }
        }

        VoiceBridge.getImpl().unRegisterMulSpeechChoiceAction(this);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        EngineManager.getInstance().removeCancelListener(this);
        AMap map = ((TextureMapView) virtualMap).getMap();
        if (map != null) {
            map.setOnMarkerClickListener(null);
        }
        L.d("PoiContent", "destroyVoice = " + destroyVoice + ", isWaitToLayer = " + VoiceStateProxy.get().isWaitToLayer());
        // The voice session ends only when the last exit asked for it (destroyVoice, true by
        // default) and the voice state is not waiting for a layer. The exit callback that
        // onEventMainThread may have queued is dropped first, so it does not fire for this
        // content.
        if (destroyVoice && !VoiceStateProxy.get().isWaitToLayer()) {
            VoicePresenter.getPresenter().removeOnDestroyRunnable(exitRunnable);
            VoicePresenter.getPresenter().destroy(true);
        }
    }

    /**
     * Re-applies the current listener's items; both fields are checked, so it is harmless before
     * onCreate or before any listener is set.
     */
    private void updatePageItems() {
        if (poiSelectView != null && speechPoiSearchListener != null) {
            poiSelectView.setItems(speechPoiSearchListener.getItemEntries(), speechPoiSearchListener.getCurrentPage());
        }
    }

    /** Moves the camera so that the given bounds fit beside the result panel, once its size is known. */
    private class Zoom2SpanRunnable implements Runnable {
        /**
         * Bounds of the latest marker set; every addMarkers2 call replaces them.
         */
        private LatLngBounds bounds;
        /**
         * True while a zoom waits for the map to load; onMapLoaded consumes it.
         */
        private boolean needsZoom;

        @Override
        public void run() {
            int width = rightView.getWidth();
            int height = rightView.getHeight();

            L.d("PoiContent", "zoom2Span() width: " + width + " height: " + height);

            // A zero width or height means rightView has not been laid out yet, so the zoom waits
            // for the next layout pass.
            if (width > 0 && height > 0) {
                zoomToSpan();
                return;
            }

            rightView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //我们要监测View的高宽，渲染完成了要在监测中remove掉观察者
                    rightView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Sizes are read again inside zoomToSpan, after layout has set them.
                    zoomToSpan();
                }
            });

        }

        void setBounds(LatLngBounds bounds) {
            this.bounds = bounds;
        }

        void setNeedsZoom(boolean needsZoom) {
            this.needsZoom = needsZoom;
        }

        /**
         * Padding is in pixels. Portrait uses 30dp left, 120dp top, 80dp right and container
         * height minus rightView height plus 80dp at the bottom; landscape uses 30dp left, and
         * 120dp top and bottom, with the right computed from widths. Example, landscape at density
         * 2 with a 1920px container and a 600px rightView: right = 1920 - 600 + 60 = 1380, left
         * 60, top and bottom 240.
         */
        private void zoomToSpan() {
            int width = rightView.getWidth();
            int height = rightView.getHeight();
            int left, top, right, bottom;
            if (OrientationManager.get().isSafeAreaPort(mContext)) {
                left = (int) dpToPx(PoiContent.this, 30);
                top = (int) dpToPx(PoiContent.this, 120);
                right = (int) dpToPx(PoiContent.this, 80);
                bottom = getContainerSize().height() - height + (int) dpToPx(PoiContent.this, 80);
            } else {
                left = (int) dpToPx(PoiContent.this, 30);
                top = (int) dpToPx(PoiContent.this, 120);
                right = getContainerSize().width() - width + (int) dpToPx(PoiContent.this, 30);
                bottom = top;
            }

            if (aMap != null) {
                L.d("PoiContent", String.format("left:%s right:%s top:%s bottom:%s", left, right, top, bottom));
                // Argument order is bounds, then left, right, top and bottom padding, as AMap's
                // newLatLngBoundsRect expects.
                aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, left, right, top, bottom));
            }
        }

    }

    /**
     * An empty list leaves markers and camera unchanged, which also keeps the bounds builder from
     * building with no points. Every point joins the bounds even if the map is unavailable, so the
     * zoom still spans all items.
     */
    private void addMarkers2(List<NaviSpeechItem> list) {
        if (list.size() > 0 && virtualMap != null) {
            L.d("PoiContent", "addMarkers() size:" + list.size());
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (int i = 0; i < list.size(); i++) {
                NaviSpeechItem item = list.get(i);
                LatLng latLng = new LatLng(item.getLat(), item.getLng());
                boundsBuilder.include(latLng);
                TextureMapView view = virtualMap;
                AMap aMap = view.getMap();
                if (aMap != null) {
                    Marker marker = aMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), markerIconFor(item.getId()))))
                            .position(latLng)
                            .zIndex(0.6f)
                            .visible(true));
                    // The item id is stored as an Integer tag; marker clicks and setSelect read it
                    // back through instanceof Integer.
                    marker.setObject(item.getId());
                    markers.add(marker);
                }
            }
            LatLngBounds bounds = boundsBuilder.build();

            L.d("PoiContent", "onMapLoaded() ->>>> isMapLoaded: " + mapLoaded);

            zoomRunnable.setBounds(bounds);
            // Before the map has loaded, the zoom is only flagged, and onMapLoaded runs it later
            // with these bounds.
            if (mapLoaded) {
                zoomRunnable.run();
            } else {
                zoomRunnable.setNeedsZoom(true);
            }
        }
    }


    /**
     * Removes every marker from the map and empties the list; selectedMarker keeps its old
     * reference.
     */
    private void clearMarkers() {
        for (Marker marker : markers) {
            if (marker != null) {
                marker.remove();
            }
        }
        markers.clear();
    }

    /**
     * Maps a zero-based item id to its numbered icon: an id n from 0 to 19 gives icon n+1, so id 4
     * gives _05. Any other id, negative or 20 and above, falls back to the first icon.
     */
    private int markerIconFor(int index) {
        int icon;
        switch (index) {
            case 1:
                icon = R.drawable.general_map_marker_search_result_normal_02;
                break;
            case 2:
                icon = R.drawable.general_map_marker_search_result_normal_03;
                break;
            case 3:
                icon = R.drawable.general_map_marker_search_result_normal_04;
                break;
            case 4:
                icon = R.drawable.general_map_marker_search_result_normal_05;
                break;
            case 5:
                icon = R.drawable.general_map_marker_search_result_normal_06;
                break;
            case 6:
                icon = R.drawable.general_map_marker_search_result_normal_07;
                break;
            case 7:
                icon = R.drawable.general_map_marker_search_result_normal_08;
                break;
            case 8:
                icon = R.drawable.general_map_marker_search_result_normal_09;
                break;
            case 9:
                icon = R.drawable.general_map_marker_search_result_normal_10;
                break;
            case 10:
                icon = R.drawable.general_map_marker_search_result_normal_11;
                break;
            case 11:
                icon = R.drawable.general_map_marker_search_result_normal_12;
                break;
            case 12:
                icon = R.drawable.general_map_marker_search_result_normal_13;
                break;
            case 13:
                icon = R.drawable.general_map_marker_search_result_normal_14;
                break;
            case 14:
                icon = R.drawable.general_map_marker_search_result_normal_15;
                break;
            case 15:
                icon = R.drawable.general_map_marker_search_result_normal_16;
                break;
            case 16:
                icon = R.drawable.general_map_marker_search_result_normal_17;
                break;
            case 17:
                icon = R.drawable.general_map_marker_search_result_normal_18;
                break;
            case 18:
                icon = R.drawable.general_map_marker_search_result_normal_19;
                break;
            case 19:
                icon = R.drawable.general_map_marker_search_result_normal_20;
                break;
            case 0:
            default:
                icon = R.drawable.general_map_marker_search_result_normal_01;
                break;
        }
        return icon;
    }

    /**
     * Declared below its users, but field initializers run during construction, before any method
     * can reach it.
     */
    private final Zoom2SpanRunnable zoomRunnable = new Zoom2SpanRunnable();

    /**
     * Like setSpeechPoiSearchListener, but shows the items at once and does not register the
     * cancel or speech-choice listeners.
     */
    public void refreshSpeechPoiSearchContent(MirrorPoiSelectDriver.SpeechPoiSearchListener searchListener) {
        this.speechPoiSearchListener = searchListener;
        this.customItemType = searchListener.getCustomItemType();
        searchRunnable.setParameter(searchListener);
        searchRunnable.run();
    }

    /**
     * Stores the listener without showing it; the items appear when onMapLoaded runs
     * searchRunnable. It also registers the cancel listener and speech-choice target that
     * onDestroy removes.
     */
    public void setSpeechPoiSearchListener(MirrorPoiSelectDriver.SpeechPoiSearchListener searchListener) {
        this.speechPoiSearchListener = searchListener;
        this.customItemType = searchListener.getCustomItemType();
        searchRunnable.setParameter(searchListener);
        EngineManager.getInstance().addCancelListener(this);
        VoiceBridge.getImpl().registerSpeechChoiceAction(this);
    }

    /**
     * Every call adds a history entry of type 0, named by the keywords when they are present and
     * otherwise left without a name.
     */
    private void addToHistory() {
        if (speechPoiSearchListener != null) {
            SearchAddress address = new SearchAddress();
            SpeechConstant.CustomItem customItem = speechPoiSearchListener.getCustomItem();
            if (customItem != null && !TextUtils.isEmpty(customItem.keyWords)) {
                address.setName(customItem.keyWords);
            }
            address.setType(0);
            UserHistoryDao.get().addHistory(mContext, address);
        }
    }


    /**
     * Returns 0 when no resources are available. Example: 30dp at density 2.0 gives 60px.
     */
    static float dpToPx(PoiContent poiContent, int dp) {
        Resources resources = poiContent.getResources();
        return resources == null ? 0 : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    private final VirtualMapPoiSelectView.OnPageActionListener pageActionListener = new VirtualMapPoiSelectView.OnPageActionListener() {
        @Override
        public void changeData(List<NaviSpeechItem> items, int currentPage, int totalPage) {
            // An empty page changes nothing, so the previous markers and page label stay.
            if (items.size() > 0) {
                // currentPage is zero-based, so page 0 of 3 reads 1/3.
                pageText.setText(String.format("%d/%d页", currentPage + 1, totalPage));

                clearMarkers();
                addMarkers2(items);
                // The first item on the page becomes the selection, and its id doubles as the
                // index for any fallback marker.
                currentItem = items.get(0);
                setSelect(currentItem.getId(), currentItem);
            }
        }

        @Override
        public void onClickItem(int position) {
            // A position inside the current page goes through the matching marker, so list taps
            // follow the same path as map taps. A position past the page but within all items goes
            // straight to selectSpeechItem, and negative or larger positions do nothing.
            List<NaviSpeechItem> currentItems = poiSelectView.getCurrentNavSpeechItems();
            List<NaviSpeechItem> allItems = poiSelectView.getNavSpeechItems();
            if (position < 0) {
                return;
            }
            // Relies on markers being in current-page order, as addMarkers2 adds them.
            if (position < markers.size() && position < currentItems.size()) {
                Marker marker = markers.get(position);
                markerClickListener.onMarkerClick(marker);
            } else if (position < allItems.size()){
                NaviSpeechItem item = allItems.get(position);
                selectSpeechItem(item);
            }
        }
    };

    private final AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Only markers tagged with an Integer id are handled and reported as consumed; any
            // other marker returns false.
            boolean consumed = false;
            Object object = marker.getObject();
            if (object instanceof Integer) {
                int iconIndex = (int) object;
                // The icon is rebuilt from the same id and the z-index matches addMarkers2.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), markerIconFor(iconIndex))));
                marker.setZIndex(0.6f);
                selectedMarker = marker;
                onClickMarker(iconIndex);
                consumed = true;
            }
            return consumed;
        }
    };

    /**
     * Picks the first marker tagged with item's id as the selection. A new marker tagged with
     * index is added only while selectedMarker is still null, which after the loop means no marker
     * matched and none had been selected before, and only if the map exists.
     */
    public void setSelect(int index, NaviSpeechItem item) {
        for (int i = 0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            Object object = marker.getObject();
            if (object instanceof Integer) {
                int iconIndex = (int) object;
                if (iconIndex == item.getId()) {
                    selectedMarker = marker;
                    break;
                }
            }
        }
        if (selectedMarker == null) {
            LatLonPoint latLonPoint = new LatLonPoint(item.getLat(), item.getLng());
            LatLng latlng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
            if (aMap != null) {
                Marker marker = aMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), markerIconFor(index))))
                        .position(latlng)
                        .zIndex(0.6f)
                        .visible(true));
                marker.setObject(index);
                markers.add(marker);
                selectedMarker = marker;
            }
        }
    }

    public interface OnExitListener {
        void onExit();
    }

    public void setExitListener(OnExitListener exitListener) {
        this.exitListener = exitListener;
    }

    /**
     * Queued with the voice presenter in onEventMainThread, so the page exits after the voice
     * session ends and asks for the voice to be destroyed.
     */
    private final Runnable exitRunnable = () -> exitSpeechMultiPage(true);

    /**
     * Read in onDestroy; exitSpeechMultiPage sets it, and it stays true until then.
     */
    private boolean destroyVoice = true;

    @Override
    public void exitSpeechMultiPage(boolean destroyVoice) {
        this.destroyVoice = destroyVoice;
        if ( exitListener != null) {
            exitListener.onExit();
        }
    }

    /**
     * Acts on the first non-null item on the current page whose id equals id, and only when a
     * search listener is set; the id is passed to the list view as the click position.
     */
    public void onClickMarker(int id) {
        for (NaviSpeechItem item : poiSelectView.getCurrentNavSpeechItems()) {
            if (item == null) {
                continue;
            }
            if (item.getId() == id && speechPoiSearchListener != null) {
                poiSelectView.onClickPosition(id);
                selectSpeechItem(item);
                break;
            }
        }
    }

    /**
     * Does nothing unless a voice session is alive. Ids are zero-based but the engines count from
     * 1. For iFlytek a fake recognition result is built, so id 2 gives raw text 第3个 and serial 3.
     * For TXZ the custom item's select index is set to the same id plus one.
     */
    private void selectSpeechItem(NaviSpeechItem item) {
        if (VoicePresenter.getPresenter().isAlive()) {
            if (EngineManager.isIFlytek()) {
                VoicePresenter.getPresenter().setMultiContinueListening(true);
                SRData srData = new SRData();
                srData.setRawText("第" + (item.getId() + 1) + "个");

                SRData.ASR_Result asrResult = new SRData.ASR_Result();
                SRData.ResultObject resultObject = new SRData.ResultObject();
                resultObject.setSerial(String.valueOf(item.getId() + 1));
                asrResult.setResultObject(resultObject);
                srData.setResult(asrResult);
                VoicePresenter.getPresenter().fakeAsrSuccess(srData);
            } else if (EngineManager.isTxz()) {
                if (speechPoiSearchListener != null) {
                    SpeechConstant.CustomItem customItem = speechPoiSearchListener.getCustomItem();
                    if (item != null && customItem != null) {
                        int index = item.getId() + 1;
                        customItem.setSelectIndex(index);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter event) {
        if (event.getEventCode() == 1100 || event.getEventCode() == 1101) {
            L.d("PoiContent", "onEventMainThread type = " + customItemType);
            if ((customItemType & 2) != 2) {
                if (!VoicePresenter.getPresenter().isAlive()) {
                    L.d("PoiContent", "onEventMainThread pressMirrorBack");
                    LayerManager.get().pressMirrorBack();
                } else {
                    L.d("PoiContent", "onEventMainThread pressMirrorBack");
                    VoicePresenter.getPresenter().addOnDestroy(exitRunnable);
                }
            }
        }
    }

    @Override
    public PageDataInfo getPageInfo() {
        // Delegates to the list view, so onCreate must have run first.
        return poiSelectView.getPageInfo();
    }

    @Override
    public void onVoiceState(boolean isOnVoice) {
    }

    @Override
    public void onDomainCancel(boolean isMulWakeUp) {
    }

    @Override
    public void setItemData(List<SpeechConstant.ItemEntry> list, SpeechConstant.CustomItem customItem, int currentPage, int totalPage) {
    }

    @Override
    public void setSelectedByVoice(int item) {
        // The click runs on the main thread, where the list view is changed; negative indices are
        // ignored.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            L.d("PoiContent", "speechSelect index = " + item);
            if (poiSelectView != null && item >= 0) {
                poiSelectView.onClickPosition(item);
            }
        });
    }
}
