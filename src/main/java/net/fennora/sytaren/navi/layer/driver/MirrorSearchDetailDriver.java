/*
 * Drives a map layer that lists place-search results and shows them as numbered markers on an
 * AMap, keeping the list row, the checked marker and the camera on the same selected result.
 * onCreate reads the search arguments, keeps at most the first 10 results as page 1, draws their
 * markers, fills the adapter and selects the first result. onResume frames the results, re-binds
 * listeners and shows the markers; onPause removes the marker-click listener and hides them.
 * Marker taps, row taps and paging all update the shared selectedIndex, selectedAddress and
 * selectedMarker fields. The route button, also reached by voice, acts on the selected result
 * according to the search type: home, company, way point, end point or route planning.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.PoiItem;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.PoiItemSearchResult;
import net.fennora.sytaren.navi.driver.bean.PoiResultData;
import net.fennora.sytaren.navi.driver.bean.RouteSelectDriverData;
import net.fennora.sytaren.navi.driver.bean.SearchResultDriverData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorMapView;
import net.fennora.sytaren.navi.layer.MirrorPoiDriver;
import net.fennora.sytaren.navi.layer.model.MirrorBaseModel;
import net.fennora.sytaren.navi.layer.model.MirrorSearchDetailModel;
import net.fennora.sytaren.navi.layer.view.MirrorSearchResultItem;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.RxJavaNonNull;
import net.fennora.sytaren.view.BaseListRefreshView;
import net.fennora.sytaren.view.ListRefreshHeaderView;

/**
 * Pages are cached in memory by number, and going back or forward to a page already fetched makes
 * no new request.
 */
public class MirrorSearchDetailDriver extends MirrorBaseDriver {

    /**
     * Argument key for the Parcelable search result (keyword plus result list) that onCreate reads
     * to build page 1.
     */
    public static final String KEY_SEARCH_DATA = "SEARCH_DATA";
    /**
     * Argument key for a boolean that decides whether loading more is allowed when the search type
     * is 9.
     */
    public static final String KEY_NEARBY_SET_WAY_POINT = "KEY_NEARBY_SET_WAY_POINT";
    private View leftBgView;
    private TextView titleView;
    private ImageView backIcon;
    private TextView routeLineView;
    private View portTitleBgView;
    private View contentBgView;
    private ImageView zoomOutView;
    private ImageView zoomInView;
    private RecyclerView resultRecyclerView;
    private ImageView locationView;
    private SmartRefreshLayout refreshLayout;
    private View rightView;
    private View titleLineView;
    private MirrorSearchDetailModel detailModel;
    private ListRefreshHeaderView headerRefreshView;
    private BaseListRefreshView footerLoadMoreView;

    private ResultAdapter adapter;
    private List<SearchAddress> poiList;
    /**
     * Position of the highlighted row in the current page; ViewHolder compares it with each row's
     * position to set the checked state, and showPageResults resets it to 0.
     */
    private int selectedIndex;
    private Context context;
    /**
     * Marker for the user's position, added once in onCreate when a location is known and removed
     * in onDestroy.
     */
    private Marker locationMarker;
    /**
     * Marker currently drawn with the checked icon; its object holds its page position, which is
     * used to restore its normal icon when another one is chosen.
     */
    private Marker selectedMarker;
    /**
     * Uses matches(), so the whole recognised text must be one of the two phrases; a phrase
     * followed by other words does not match.
     */
    private static final Pattern mvwWordPattern = Pattern.compile("去这里|查看路线");
    private boolean nearbySetWayPoint = false;
    /**
     * 1-based number of the page being shown; it is the key into pages.
     */
    private int pageIndex = 1;
    /**
     * Cache of each page's result list by page number; the refresh and load-more listeners read it
     * before asking the server for anything.
     */
    private Map<Integer, List<SearchAddress>> pages = new HashMap<>();
    private String keyWord;
    /**
     * POI markers of the page on screen, added in page order, each tagged with its page position
     * as its object.
     */
    private final List<Marker> poiMarkers = new ArrayList<>();
    /**
     * Fixed in onCreate; bindListeners only installs the load-more listener when this is true.
     */
    private boolean loadMoreEnabled = false;

    /**
     * One listener for all buttons, dispatching on the view id.
     */
    private final OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (R.id.iv_back == view.getId()) {
                LayerManager.get().pressMirrorBack();
            } else if (R.id.iv_location == view.getId()) {
                centerOnLocation(LocationProviderProxy.get().getCurrentLocation());
            } else if (view.getId() == R.id.zoom_in) {
                MirrorMapView mapView = getMapView();
                if (mapView != null) {
                    mapView.zoomIn();
                }
            } else if (view.getId() == R.id.zoom_out) {
                MirrorMapView mapView = getMapView();
                if (mapView != null) {
                    mapView.zoomOut();
                }
            } else if (R.id.tv_route_line == view.getId()) {
                // The route button does nothing until setSelect has recorded a selection.
                if (selectedAddress == null) return;
                handleSelectedAddress(selectedAddress);
            }
        }
    };
    /**
     * Reused for every page; addPoiMarkers gives it the new bounds before running it.
     */
    private final Zoom2SpanRunnable zoomToSpanRunnable = new Zoom2SpanRunnable();
    private SearchAddress selectedAddress;
    /**
     * Read from the "search_type" argument with -1 as default. 0, 1, 8 and 9 make the layer pick
     * an address (home, company, end point, way point); 2 always allows loading more; any other
     * value plans a route.
     */
    private int searchType;

    @Override
    public String TAG() {
        return "MirrorSearchDetailDriver";
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public List<String> getMvwWords() {
        // Only the first phrase is registered, though mvwSuccess also accepts the second one if it
        // arrives.
        return Arrays.asList("去这里");
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor iProcessInterceptor) {
        L.e(TAG(), "text === " + text);
        if (mvwWordPattern.matcher(text).matches()) {
            // Posts a click on the route button so voice goes through the same handler as a tap,
            // including its check for a missing selection.
            routeLineView.post(() -> routeLineView.performClick());
            return true;
        }
        // Text that is not one of the phrases is handed to the base class.
        return super.mvwSuccess(text, iProcessInterceptor);
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"navigation_result_list"};
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        MirrorBaseDriver.changeCardConstrainRadio(view, R.id.v_left_bg);
        context = getContext();
        detailModel = new MirrorSearchDetailModel(this);
        selectedIndex = 0;
        leftBgView = view.findViewById(R.id.v_left_bg);
        titleView = view.findViewById(R.id.mirror_detail_title);
        backIcon = view.findViewById(R.id.iv_back);
        routeLineView = view.findViewById(R.id.tv_route_line);
        refreshLayout = view.findViewById(R.id.list_refresh);
        locationView = view.findViewById(R.id.iv_location);
        zoomInView = view.findViewById(R.id.zoom_in);
        zoomOutView = view.findViewById(R.id.zoom_out);
        resultRecyclerView = view.findViewById(R.id.result_view);
        portTitleBgView = view.findViewById(R.id.bg_port_title);
        contentBgView = view.findViewById(R.id.bg_content);
        titleLineView = view.findViewById(R.id.v_title_line);
        rightView = view.findViewById(R.id.v_right);
        // The list can be scrolled vertically only in portrait; in landscape the layout manager
        // reports no vertical scrolling.
        RecyclerView.LayoutManager layoutManager
                = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false) {

            @Override
            public boolean canScrollHorizontally() {
                return super.canScrollHorizontally();
            }

            @Override
            public boolean canScrollVertically() {
                return OrientationManager.get().isPort(MirrorSearchDetailDriver.this.getContext());
            }
        };
        resultRecyclerView.setLayoutManager(layoutManager);

        headerRefreshView = view.findViewById(R.id.header_refresh);
        footerLoadMoreView = view.findViewById(R.id.footer_loadmore);
        Bundle bundle = getArguments();
        // Assumes arguments were passed; getArguments() is dereferenced without a null check.
        nearbySetWayPoint = bundle.getBoolean(KEY_NEARBY_SET_WAY_POINT, false);
        searchType = bundle.getInt("search_type", -1);
        // The button label follows the same type mapping that handleSelectedAddress uses for the
        // action.
        if (searchType == 0) {
            routeLineView.setText(R.string.set_home);
        } else if (1 == searchType) {
            routeLineView.setText(R.string.set_company);
        } else if (9 == searchType) {
            routeLineView.setText(R.string.set_way_point);
        } else if (8 == searchType) {
            routeLineView.setText(R.string.set_end_point);
        } else {
            routeLineView.setText(R.string.go_here);
        }
        SearchResultDriverData searchResultBean = bundle.getParcelable(KEY_SEARCH_DATA);
        if (searchResultBean != null) {
            String keyWord = searchResultBean.getKeyWord();
            this.keyWord = keyWord;
            titleView.setText(keyWord);
            // Only the first 10 results become page 1; with 15 results, entries 0 to 9 are kept. A
            // non-empty list is stored as page 1.
            poiList = searchResultBean.getPoiItems();
            if (poiList != null && poiList.size() > 0) {
                if (poiList.size() > 10) {
                    poiList = poiList.subList(0, 10);
                }
                pages.put(pageIndex, poiList);
            }
            addPoiMarkers(poiList);
            if (adapter == null) {
                adapter = new ResultAdapter();
            }
            // The adapter and the first selection are both read from page 1 in pages, so this path
            // needs a non-empty result list.
            adapter.set(pages.get(pageIndex));
            resultRecyclerView.setAdapter(adapter);
            setSelect(0, pages.get(pageIndex).get(0));

            if (searchType == 2) {
                // Type 2 always allows loading more, and type 9 only when the nearby way-point
                // flag was passed.
                loadMoreEnabled = true;
                refreshLayout.setEnableLoadMore(true);
            } else if (searchType == 9) {
                loadMoreEnabled = nearbySetWayPoint;
            } else {
                loadMoreEnabled = poiList != null && poiList.size() > 10;
            }
            // Pulling down is off on page 1, and showPageResults turns it on once pageIndex passes
            // 1. Auto load-more is off, so a new page loads only on an explicit pull up.
            refreshLayout.setEnableLoadMore(loadMoreEnabled);
            refreshLayout.setEnableRefresh(false);
            refreshLayout.setEnableAutoLoadMore(false);
            if (OrientationManager.get().isPort(getContext())) {
                int size = pages.get(pageIndex).size();
                Resources resources = getResources();
                if (resources != null) {
                    // In portrait, a short list is sized to one L_2 height per row; 2 results give
                    // a height of 2 × L_2.
                    if (size < 3) {
                        refreshLayout.getLayoutParams().height = size * resources.getDimensionPixelSize(R.dimen.L_2);
                    } else {
                        int height = resources.getDimensionPixelOffset(R.dimen.mirror_search_detail_driver_port_content_height);
                    }
                }
            }
        }
        // Without a current location the layer still opens, but shows a toast and draws no
        // position marker.
        LocationInfo currentLocation = LocationProviderProxy.get().getCurrentLocation();
        if (currentLocation == null) {
            MToast.show(R.string.current_location_has_failure);
        } else {
            AMap aMap = getAMap();
            if (aMap != null) {
                // Uses the same zIndex 0.6 as the POI markers; the position marker carries no
                // snippet, so clearPoiMarkers leaves it alone.
                MarkerOptions locationOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.theme_ivi_map_ic_position)))
                        .position(currentLocation.point)
                        .zIndex(0.6f)
                        .visible(true);
                locationMarker = aMap.addMarker(locationOptions);
            }
        }
        // When the context is an Activity, the zoom buttons are hidden.
        if (getContext() instanceof Activity) {
            zoomOutView.setVisibility(View.GONE);
            zoomInView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every POI marker and the position marker; nulling the reference makes
        // setMarkersVisible skip it afterwards.
        clearPoiMarkers();
        if (locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }
    }

    @Override
    public boolean onLayerResult(int requestCode, int resultCode, Bundle data) {
        // For an OK result from a child layer: with the nearby-search flag, the returned "data"
        // address is handled as if it had been chosen here. Otherwise the result is passed up,
        // tagged with this layer's name under "call_back_type", and this layer closes.
        if (resultCode == Activity.RESULT_OK) {
            boolean showNearbySearch = getArguments().getBoolean("KEY_SHOW_NEARBY_SEARCH");
            if (showNearbySearch) {
                SearchAddress address = data.getParcelable("data");
                handleSelectedAddress(address);
                return true;
            }
            data.putString("call_back_type", TAG());
            setResult(resultCode, data);
            finish();
            return true;
        }
        return super.onLayerResult(requestCode, resultCode, data);
    }

    @Override
    public int getLayoutId() {
        // The layout is chosen by orientation, and the views that exist in only one layout are
        // null-checked elsewhere under the same orientation test.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.driver_mirror_search_detail_land;
        }
        return R.layout.driver_mirror_search_detail_port;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds padding that leaves out the panels around the map. In landscape the left padding
        // is the container width minus the right panel width, and the other sides use 120dp and
        // 80dp. In portrait the bottom is container height − (panel height + 120dp) + 80dp; if
        // 120dp is 240px, 80dp is 160px, the container is 1000px and the panel is 600px, the
        // bottom is 1000 − 840 + 160 = 320px.
        int rightViewWidth = rightView.getWidth();
        int rightViewHeight = rightView.getHeight();
        int left, right, top, bottom;
        if (OrientationManager.get().isLand(getContext())) {
            left = getContainerSize().width() - rightViewWidth;
            right = DimenUtil.dp2PixelSize(getContext(), 120);
            top = DimenUtil.dp2PixelSize(getContext(), 80);
            bottom = right;
        } else {
            left = DimenUtil.dp2PixelSize(getContext(), 30);
            right = DimenUtil.dp2PixelSize(getContext(), 120);
            top = DimenUtil.dp2PixelSize(getContext(), 80);
            bottom = getContainerSize().height() - (rightViewHeight + right) + top;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The bounds come from poiList, which holds page 1.
        for (int i = 0; i < poiList.size(); i++) {
            SearchAddress address = poiList.get(i);
            builder.include(address.getLatLng());
        }
        AMap aMap = getAMap();
        if (aMap != null) {
            L.d(TAG(), String.format("left:%s right:%s top:%s bottom:%s", left, top, right, bottom));
            // With more than one POI marker the camera animates into the padded rectangle;
            // otherwise it jumps to the bounds with 50px padding on each side.
            if (poiMarkers.size() > 1) {
                aMap.animateCamera(CameraUpdateFactory
                        .newLatLngBoundsRect(builder.build(), left, top, right, bottom));
            } else {
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
            }
        }
        // More camera moves follow: centerOnLocation moves to the user at zoom 17, then setSelect
        // moves to the selected marker at zoom 14 when there is one.
        centerOnLocation(LocationProviderProxy.get().getCurrentLocation());
        // Listeners are attached on every resume because onPause removes the marker-click
        // listener.
        bindListeners();
        setMarkersVisible(true);
        // Puts the checked icon back on the remembered selection and moves the camera to it after
        // returning to this layer.
        setSelect(selectedIndex, selectedAddress);
        if (getAMap() != null && OrientationManager.get().isPort(getContext())) {
            // In portrait, the map logo is raised by L_2 + L_1 + 4dp so it sits above the bottom
            // list.
            getAMap().getUiSettings().setLogoBottomMargin(DimenUtil.getDimensionPixelSize(getContext(), R.dimen.L_2) + DimenUtil.getDimensionPixelSize(getContext(), R.dimen.L_1) + DimenUtil.dp2PixelSize(getContext(), 4.0f));
        }

        if (resultRecyclerView != null && adapter != null) {

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AMap aMap = getAMap();
        if (aMap != null) {
            // From now until onResume adds it again, marker taps do not reach this layer.
            aMap.removeOnMarkerClickListener(markerClickListener);
            L.d(TAG(), "removeOnMarkerClickListener() mMarkerClickListener: " + markerClickListener);
        }
        // Hides this layer's markers while another layer is on top; onResume shows them again.
        setMarkersVisible(false);
    }

    @Override
    public void onZoomOutEnabled(boolean enabled) {
        if (zoomOutView != null) {
            zoomOutView.setEnabled(enabled);
        }
    }

    @Override
    public void onZoomInEnabled(boolean enabled) {
        if (zoomInView != null) {
            zoomInView.setEnabled(enabled);
        }
    }

    @Override
    public void onSpeechZoomIn() {
        if (zoomInView != null) {
            zoomInView.performClick();
        }
    }

    @Override
    public void onSpeechZoomOut() {
        if (zoomOutView != null) {
            zoomOutView.performClick();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Card and route-button backgrounds differ by orientation because the two layouts use
        // different drawables.
        if (OrientationManager.get().isLand(getContext())) {
            if (leftBgView != null) {
                leftBgView.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
            }
            routeLineView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_button));
        } else {
            if (portTitleBgView != null) {
                portTitleBgView.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card4));
            }
            if (contentBgView != null) {
                contentBgView.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card5));
            }
            routeLineView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_button_match_parent));
        }
        routeLineView.setTextColor(theme.color(R.color.c_t3));
        backIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        titleView.setTextColor(theme.color(R.color.c_t1));
        zoomInView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_enlarge));
        zoomOutView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_lessen));
        locationView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_location));
        headerRefreshView.onThemeChanged(theme);
        footerLoadMoreView.onThemeChanged(theme);
        if (titleLineView != null) {
            titleLineView.setBackgroundColor(theme.color(R.color.c_l));
        }
        // Re-binds the visible rows after a theme change.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the markers with one numbered marker for each address that has coordinates, then
     * frames them. Framing runs at once only if the map has loaded; otherwise the bounds are only
     * stored in the runnable.
     */
    private void addPoiMarkers(List<SearchAddress> addresses) {
        clearPoiMarkers();
        if (addresses == null)
            return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < addresses.size(); i++) {
            SearchAddress address = addresses.get(i);
            LatLng point = address.getLatLng();
            builder.include(point);
            if (point != null) {
                AMap aMap = getAMap();
                if (aMap != null) {
                    MarkerOptions locationOptions = new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), getNormalMarkerRes(i))))
                            .position(point)
                            .zIndex(0.6f)
                            .visible(true);
                    Marker poiMarker = aMap.addMarker(locationOptions);
                    // The page position stored here is read back by setSelect and the marker-click
                    // listener to pick the normal or checked icon.
                    poiMarker.setObject(i);
                    // This snippet tag lets clearPoiMarkers find the POI markers on the map even
                    // if they are not in poiMarkers.
                    poiMarker.setSnippet("POI_MARKERS_SNIPPET");
                    // No info window opens on tap; taps are handled by markerClickListener.
                    poiMarker.setInfoWindowEnable(false);
                    poiMarkers.add(poiMarker);
                }
            }

        }
        boolean mapLoaded = isMapLoaded();
        L.d(TAG(), "onMapLoaded() ->>>> isMapLoaded: " + mapLoaded + ", addresses = " + addresses.size());
        zoomToSpanRunnable.setBounds(builder.build());
        if (mapLoaded) {
            zoomToSpanRunnable.run();
        }
    }

    /**
     * Removes the selected marker and every tracked marker, then every on-screen marker carrying
     * the POI snippet tag, then any tracked marker not yet removed, and finally empties the list.
     * Markers without the tag, such as the position marker, are kept.
     */
    private void clearPoiMarkers() {
        if (selectedMarker != null) {
            selectedMarker.remove();
        }
        for (Marker marker : poiMarkers) {
            if (marker != null) {
                marker.remove();
            }
        }
        AMap aMap = getAMap();
        if (aMap != null) {
            List<Marker> mapScreenMarkers = aMap.getMapScreenMarkers();
            if (mapScreenMarkers != null) {
                L.d(TAG(), "remove totalSize = " + mapScreenMarkers.size());
                for (Marker marker : mapScreenMarkers) {
                    if (TextUtils.equals(marker.getSnippet(), "POI_MARKERS_SNIPPET")) {
                        marker.remove();
                    } else {
                        L.d(TAG(), "skip remove not poi markers");
                    }
                }
            }
        }
        for (Marker marker : poiMarkers) {
            if (marker != null && !marker.isRemoved()) {
                marker.remove();
            }
        }
        poiMarkers.clear();
    }

    private void bindListeners() {
        backIcon.setOnClickListener(singleClickListener);
        locationView.setOnClickListener(singleClickListener);
        zoomOutView.setOnClickListener(singleClickListener);
        zoomInView.setOnClickListener(singleClickListener);
        routeLineView.setOnClickListener(singleClickListener);
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.addOnMarkerClickListener(markerClickListener);
            L.d(TAG(), "addOnMarkerClickListener() " + AMap.OnMarkerClickListener.class.hashCode() + " mMarkerClickListener: " + markerClickListener);
        }

        // Pulling down goes back one cached page; going from page 2 to page 1 shows pages[1].
        // Load-more is turned on again because a later page now exists. The refresh animation
        // always stops.
        refreshLayout.setOnRefreshListener(layout -> {
            if (pages.get(pageIndex - 1) != null) {
                showPageResults(pages.get(--pageIndex), false);
                refreshLayout.setEnableLoadMore(true);
            }
            layout.finishRefresh();
        });
        if (loadMoreEnabled) {
            refreshLayout.setOnLoadMoreListener(layout -> {
                // A page not in the cache is fetched from the server only for types 2 and 9. The
                // request searches near the selected result's point, with the keyword and the next
                // page number.
                if (pages.get(pageIndex + 1) == null && (2 == searchType || searchType == 9)) {
                    MirrorBaseModel.getNearbyByPoi(context, selectedAddress.getPoint(), keyWord, pageIndex + 1, 35000)
                            .doOnRequest((value) -> {

                            })
                            .subscribe((rjnn) -> {
                                // The footer animation stops first, so it stops whatever the
                                // response holds; the error callback stops it too.
                                layout.finishLoadMore();
                                PoiResultData poiResultBean = rjnn.get();
                                if (poiResultBean == null) return;
                                int code = poiResultBean.getCode();
                                // Code 1000 counts as success, as in onDetailClick; any other code
                                // goes to mirrorToastSearchResult with the keyword.
                                if (code == 1000) {
                                    List<SearchAddress> addresses = poiResultBean.getAddresses();
                                    // An empty page shows "no more" and leaves pageIndex
                                    // unchanged.
                                    if (addresses == null || addresses.isEmpty()) {
                                        MToast.show(getContext(), R.string.not_any_more);
                                    } else {
                                        if (addresses.size() < 10) {
                                            pages.put(++pageIndex, addresses);
                                            showPageResults(addresses, true);
                                        } else {
                                            pages.put(++pageIndex, addresses);
                                            showPageResults(addresses, true);
                                        }
                                    }
                                } else {
                                    MirrorBaseModel.mirrorToastSearchResult(getContext(), code, keyWord);
                                }
                                // Paging stops at two pages. Page 1 → pull up → page 2 turns
                                // load-more off; pulling down back to page 1 turns it on again,
                                // and the next pull up shows the cached page 2 through the else
                                // branch.
                                if (pageIndex >= 2) {
                                    refreshLayout.setEnableLoadMore(false);
                                }
                            }, (e) -> layout.finishLoadMore());
                } else {
                    layout.finishLoadMore();
                    // The next page is taken from the cache; pageIndex is incremented before the
                    // lookup.
                    showPageResults(pages.get(++pageIndex), true);
                    if (pageIndex >= 2) {
                        refreshLayout.setEnableLoadMore(false);
                    }
                }
            });
        }
    }

    /**
     * The four address-picking types either apply the choice here (when the nearby-search flag is
     * set) or return it to the calling layer. The default type plans a route from the current
     * location and needs that location.
     */
    private void handleSelectedAddress(SearchAddress poi) {
        boolean showNearbySearch = getArguments().getBoolean("KEY_SHOW_NEARBY_SEARCH");
        L.d(TAG(), "showNearbySearch = " + showNearbySearch + ",address = " + poi);
        if (searchType == 0) {
            // 设置住家
            if (showNearbySearch) {
                onSetHome(poi);
            } else {
                // 返回
                returnSelectedAddress(poi);
            }
        } else if (1 == searchType) {
            // 设置公司
            if (showNearbySearch) {
                onSetCompany(poi);
            } else {
                returnSelectedAddress(poi);
            }
        } else if (9 == searchType) {
            if (showNearbySearch) {
                onSetWayPoint(poi);
            } else {
                returnSelectedAddress(poi);
            }
        } else if (8 == searchType) {
            if (showNearbySearch) {
                onSetRoomDestination(poi);
            } else {
                returnSelectedAddress(poi);
            }
        } else {
            LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
            if (locationInfo == null) {
                MToast.show(getContext(), R.string.current_location_has_failure);
            } else {
                // Errors from the history write are turned into 0, so a failed write does not end
                // in an error.
                detailModel.addHistoryByPoi(context, poi).onErrorReturn((e) -> {
                    return 0;
                }).subscribe((integer -> {
                    RouteSelectDriverData data = new RouteSelectDriverData();
                    data.setStart(locationInfo.naviPoint);
                    data.setEnd(poi.getExitNaviPoint());
                    data.setAddress(poi.getName());
                }));
                // The route ends at the result's exit navigation point, not at its display
                // coordinates.
                final NaviLatLng end = poi.getExitNaviPoint();
                Runnable runnable = () -> {
                    Bundle params = new Bundle();
                    params.putParcelable("ROUTE_START", locationInfo.naviPoint);
                    params.putParcelable("ROUTE_END", end);
                    params.putParcelable("ROUTE_DESTINATION_INFO", poi);
                    if (getDriverManager() != null) {
                        getDriverManager().add(new MirrorRouteDriver(), params);
                    }
                };
                // Runs straight away and does not wait for the history write.
                runnable.run();
            }
        }
    }


    /**
     * Returns the way point under "KEY_WAY_POINT" and closes the layer.
     */
    public void onSetWayPoint(SearchAddress address) {
        Bundle result = new Bundle();
        result.putParcelable("KEY_WAY_POINT", address);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Saves home through BaseSearchModel; onSetHomeSuccess runs when the save emits.
     */
    public void onSetHome(SearchAddress address) {
        BaseSearchModel.setHomeDestination(context, address).subscribe(this::onSetHomeSuccess);
    }

    /**
     * Returns the end point under "KEY_ROOM_DESTINATION" and shows the success toast before
     * closing.
     */
    public void onSetRoomDestination(SearchAddress address) {
        Bundle result = new Bundle();
        result.putParcelable("KEY_ROOM_DESTINATION", address);
        setResult(Activity.RESULT_OK, result);
        MToast.show(R.string.set_address_success);
        finish();
    }

    /**
     * Saves company through BaseSearchModel; onSetCompanySuccess runs when the save emits.
     */
    public void onSetCompany(SearchAddress address) {
        BaseSearchModel.setCompanyDestination(context, address).subscribe(this::onSetCompanySuccess);
    }

    private void scrollResultToTop() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) resultRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }

    /**
     * The parameter shadows the pages field, while this.pages is the cache. Callers change
     * pageIndex before calling, so this.pages.get(this.pageIndex) is the same list as the
     * argument. Selection goes back to the first row, and pulling down is allowed only past page
     * 1.
     */
    private void showPageResults(List<SearchAddress> pages, boolean fromLoadMore) {
        selectedIndex = 0;
        addPoiMarkers(pages);
        adapter.set(pages);
        adapter.notifyDataSetChanged();
        refreshLayout.setEnableRefresh(pageIndex > 1);
        setSelect(0, this.pages.get(this.pageIndex).get(0));
        if (fromLoadMore) {
            // After load-more, the list scrolls to the top after a 1000ms delay.
            resultRecyclerView.postDelayed(this::scrollResultToTop, 1000);
        }
    }

    /**
     * Hands the chosen address back to the calling layer under "data"; onLayerResult in the caller
     * reads it with that key.
     */
    private void returnSelectedAddress(SearchAddress address) {
        Bundle data = new Bundle();
        data.putParcelable("data", address);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void onSetCompanySuccess(RxJavaNonNull rjnn) throws Throwable {
        MToast.show(R.string.set_address_success);
        // Result code 110 marks company, and onSetHomeSuccess uses 109 for home.
        setResult(110);
        LayerManager.get().pressMirrorBack();
    }

    private void onSetHomeSuccess(RxJavaNonNull rjnn) throws Throwable {
        MToast.show(R.string.set_address_success);
        setResult(109);
        LayerManager.get().pressMirrorBack();
    }

    /**
     * Brings the list in line with a marker tap: it records the index, re-binds rows and scrolls
     * the row into view.
     */
    public void onClickMarker(int index) {
        selectedIndex = index;
        adapter.notifyDataSetChanged();
        LinearLayoutManager layoutManager = (LinearLayoutManager) resultRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Records the address used by the route button and restores the previous marker's normal icon
     * from its stored index. It then checks the marker at index if one exists and centers the
     * camera on the selected marker at zoom 14.
     */
    public void setSelect(int index, SearchAddress address) {
        selectedAddress = address;
        if (selectedMarker != null) {
            Object object = selectedMarker.getObject();
            if (object instanceof Integer) {
                Integer lastIndex = (Integer) object;
                selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                        getNormalMarkerRes(lastIndex))));
                selectedMarker.setZIndex(0.6f);
            }
        }
        if (poiMarkers.size() > index) {
            Marker marker = poiMarkers.get(index);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                    getCheckedMarkerRes(index))));
            // All POI markers share zIndex 0.6, so setToTop is what draws the checked one above
            // the others.
            marker.setToTop();
            marker.setZIndex(0.6f);
            selectedMarker = marker;
        }
        if (selectedMarker != null) {
            AMap aMap = getAMap();
            if (aMap != null) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), 14f));
            }
        }
    }

    /**
     * Changes only the row highlight and re-binds rows; it does not touch the markers.
     */
    static void updateSelectedIndex(MirrorSearchDetailDriver driver, int poiIndex) {
        driver.selectedIndex = poiIndex;
        driver.adapter.notifyDataSetChanged();
    }

    /**
     * Positions 0 to 9 map to checked icons 01 to 10, so position 3 gives checked_04; any other
     * position gets icon 01.
     */
    private int getCheckedMarkerRes(int poiIndex) {
        int resId;
        switch (poiIndex) {
            case 0:
                resId = R.drawable.general_map_marker_search_result_checked_01;
                break;
            case 1:
                resId = R.drawable.general_map_marker_search_result_checked_02;
                break;
            case 2:
                resId = R.drawable.general_map_marker_search_result_checked_03;
                break;
            case 3:
                resId = R.drawable.general_map_marker_search_result_checked_04;
                break;
            case 4:
                resId = R.drawable.general_map_marker_search_result_checked_05;
                break;
            case 5:
                resId = R.drawable.general_map_marker_search_result_checked_06;
                break;
            case 6:
                resId = R.drawable.general_map_marker_search_result_checked_07;
                break;
            case 7:
                resId = R.drawable.general_map_marker_search_result_checked_08;
                break;
            case 8:
                resId = R.drawable.general_map_marker_search_result_checked_09;
                break;
            case 9:
                resId = R.drawable.general_map_marker_search_result_checked_10;
                break;
            default:
                resId = R.drawable.general_map_marker_search_result_checked_01;
        }

        return resId;
    }

    /**
     * Same numbering as the checked icons: position 3 gives normal_04, and anything outside 0 to 9
     * gets 01.
     */
    private int getNormalMarkerRes(int poiIndex) {
        int resId;
        switch (poiIndex) {
            case 0:
                resId = R.drawable.general_map_marker_search_result_normal_01;
                break;
            case 1:
                resId = R.drawable.general_map_marker_search_result_normal_02;
                break;
            case 2:
                resId = R.drawable.general_map_marker_search_result_normal_03;
                break;
            case 3:
                resId = R.drawable.general_map_marker_search_result_normal_04;
                break;
            case 4:
                resId = R.drawable.general_map_marker_search_result_normal_05;
                break;
            case 5:
                resId = R.drawable.general_map_marker_search_result_normal_06;
                break;
            case 6:
                resId = R.drawable.general_map_marker_search_result_normal_07;
                break;
            case 7:
                resId = R.drawable.general_map_marker_search_result_normal_08;
                break;
            case 8:
                resId = R.drawable.general_map_marker_search_result_normal_09;
                break;
            case 9:
                resId = R.drawable.general_map_marker_search_result_normal_10;
                break;
            default:
                resId = R.drawable.general_map_marker_search_result_normal_01;
        }

        return resId;
    }

    /**
     * Shows or hides the position marker, the selected marker and every POI marker together.
     */
    private void setMarkersVisible(boolean visibility) {
        if (locationMarker != null) {
            locationMarker.setVisible(visibility);
        }
        if (selectedMarker != null) {
            selectedMarker.setVisible(visibility);
        }
        for (Marker marker : poiMarkers) {
            if (marker != null) {
                marker.setVisible(visibility);
            }
        }
    }

    /**
     * With a known location, moves to it at zoom 17 and enables both zoom buttons. After the map
     * view's queued work it shifts the map's center point off the panels. In landscape x = map
     * width − panel width + panel width / 2, so a 1920px map with a 1200px panel gives 1320 at
     * half height. In portrait y = title height + panel height / 2, so 100 + 800 / 2 = 500 at half
     * width.
     */
    private void centerOnLocation(LocationInfo myLocation) {
        if (myLocation != null) {
            moveToPoint(new LatLng(myLocation.latitude, myLocation.longitude), 17f);
            onZoomInEnabled(true);
            onZoomOutEnabled(true);
        }
        MirrorMapView mapView = getMapView();
        if (mapView != null) {
            ((TextureMapView) mapView).post(() -> {
                AMap aMap = getAMap();
                if (aMap != null) {
                    if (OrientationManager.get().isLand(getContext())) {
                        if (rightView != null) {
                            int rightViewWidth = rightView.getWidth();
                            int x = ((TextureMapView) mapView).getWidth() - rightViewWidth + rightViewWidth / 2;
                            L.d(TAG(), "moveToCenter() rightWidth: " + rightViewWidth);
                            // Skipped while the panel has no width yet.
                            if (rightViewWidth > 0) {
                               aMap.setPointToCenter(x, ((TextureMapView) mapView).getHeight() / 2);
                            }
                        }
                    } else {
                        if (portTitleBgView != null && rightView != null) {
                            int titleHeight = portTitleBgView.getHeight();
                            int rightViewHeight = rightView.getHeight();
                            int y = titleHeight + rightViewHeight / 2;
                            // A y of 0 means neither view has been measured, so the center point
                            // is left unchanged.
                            if (y != 0) {
                               aMap.setPointToCenter(((TextureMapView) mapView).getWidth() / 2, y);
                            }
                        }
                    }
                }
            });
        }
	}

    /**
     * Frames the stored bounds in the padded rectangle. If the right panel already has a size, it
     * draws after 100ms; otherwise it waits for the first global layout, removes the listener so
     * it fires once, and draws then.
     */
    private class Zoom2SpanRunnable implements Runnable {

        private LatLngBounds bounds;

        void setBounds(LatLngBounds bounds) {
            this.bounds = bounds;
        }

        @Override
        public void run() {
            final int width = rightView.getWidth();
            final int height = rightView.getHeight();
            L.d(TAG(), "zoom2Span() width: " + width + " height: " + height);
            if ((width > 0) && (height > 0)) {
                rightView.postDelayed(this::drawSpan, 100);
            } else {
                rightView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                rightView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                                drawSpanBounds(Zoom2SpanRunnable.this);
                            }
                        });
            }
        }
        /**
         * Uses the same padding as onResume; the camera is only animated when there is more than
         * one POI marker.
         */
        private void drawSpan() {
            L.d(TAG(), "draw: ");
            int width = rightView.getWidth();
            int height = rightView.getHeight();
            int left, right, top, bottom;
            if (OrientationManager.get().isLand(getContext())) {
                left = getContainerSize().width() - width;
                right = DimenUtil.dp2PixelSize(getContext(), 120);
                top = DimenUtil.dp2PixelSize(getContext(), 80);
                bottom = right;
            } else {
                left = DimenUtil.dp2PixelSize(getContext(), 30);
                right = DimenUtil.dp2PixelSize(getContext(), 120);
                top = DimenUtil.dp2PixelSize(getContext(), 80);
                bottom = getContainerSize().height() - (height + right) + top;
            }
            AMap aMap = getAMap();
            if (aMap != null) {
                L.d(TAG(), String.format("left:%s right:%s top:%s bottom:%s", left, top, right, bottom) + " mPoiMarkers.size():" + poiMarkers.size());
                if (poiMarkers.size() > 1) {
                    aMap.animateCamera(CameraUpdateFactory
                            .newLatLngBoundsRect(bounds, left, top, right, bottom));
                }
            }
        }

        /**
         * Gives the static drawSpanBounds access to the enclosing driver.
         */
        private MirrorSearchDetailDriver getOuter() {
            return MirrorSearchDetailDriver.this;
        }
    }

    /**
     * Does the same work as drawSpan from a static context, reaching the driver through getOuter
     * and reading the runnable's bounds field directly.
     */
    private static void drawSpanBounds(Zoom2SpanRunnable zoom2SpanRunnable) {
        L.d(zoom2SpanRunnable.getOuter().TAG(), "draw: ");
        int width = zoom2SpanRunnable.getOuter().rightView.getWidth();
        int height = zoom2SpanRunnable.getOuter().rightView.getHeight();
        int left, right, top, bottom;
        if (OrientationManager.get().isLand(zoom2SpanRunnable.getOuter().getContext())) {
            left = zoom2SpanRunnable.getOuter().getContainerSize().width() - width;
            right = DimenUtil.dp2PixelSize(zoom2SpanRunnable.getOuter().getContext(), 120);
            top = DimenUtil.dp2PixelSize(zoom2SpanRunnable.getOuter().getContext(), 80);
            bottom = right;
        } else {
            left = DimenUtil.dp2PixelSize(zoom2SpanRunnable.getOuter().getContext(), 30);
            right = DimenUtil.dp2PixelSize(zoom2SpanRunnable.getOuter().getContext(), 120);
            top = DimenUtil.dp2PixelSize(zoom2SpanRunnable.getOuter().getContext(), 80);
            bottom = zoom2SpanRunnable.getOuter().getContainerSize().height() - (height + right) + top;
        }
        AMap aMap = zoom2SpanRunnable.getOuter().getAMap();
        if (aMap != null) {
            L.d(zoom2SpanRunnable.getOuter().TAG(), String.format("left:%s right:%s top:%s bottom:%s", left, top, right, bottom) + " mPoiMarkers.size():" + zoom2SpanRunnable.getOuter().poiMarkers.size());
            if (zoom2SpanRunnable.getOuter().poiMarkers.size() > 1) {
                aMap.animateCamera(CameraUpdateFactory
                        .newLatLngBoundsRect(zoom2SpanRunnable.bounds, left, top, right, bottom));
            }
        }
    }

    /**
     * Handles only markers whose object is an Integer, which are the POI markers. Other markers,
     * and a tap on the already-checked one, return false so the map keeps its default handling.
     * Dereferences selectedMarker, so a selection must exist.
     */
    private AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            Object object = marker.getObject();
            if (object instanceof Integer) {
                Integer index = (Integer) object;
                Object selectedObject = selectedMarker.getObject();
                if (selectedObject != null) {
                    Integer selectedIndex = (Integer) selectedObject;
                    if (!selectedIndex.equals(index)) {
                        selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                getNormalMarkerRes(selectedIndex))));
                        selectedMarker.setZIndex(0.6f);
                        // Swaps the icons, syncs the list, then calls setSelect, which sets the
                        // icons again and centers the camera at zoom 14.
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                                getCheckedMarkerRes(index))));
                        marker.setZIndex(0.6f);
                        selectedMarker = marker;
                        onClickMarker(index);
                        if(adapter != null) {
                            SearchAddress embPoi = adapter.getItemObject(index);
                            setSelect(index, embPoi);
                        }
                        // Returning true marks the tap as handled.
                        return true;
                    }
                }
            }
            return false;
        }
    };
    /**
     * Handles taps on list rows.
     */
    private MirrorSearchResultItem.OnActionListener actionListener = new MirrorSearchResultItem.OnActionListener() {

        // No-op passed to doOnRequest in onDetailClick.
        private void onRequest(long value) throws Throwable {

        }

        @Override
        public void onDestinationClick(int poiIndex, final SearchAddress address) {
            // A second tap on the selected row opens its details; a tap on any other row only
            // selects it.
            if (selectedIndex == poiIndex) {
                actionListener.onDetailClick(poiIndex, address);
            } else {
                setSelect(poiIndex, address);
                updateSelectedIndex(MirrorSearchDetailDriver.this, poiIndex);
            }
        }

        @Override
        public void onDetailClick(int poiIndex, final SearchAddress address) {
            // Details are blocked for the home and company types, the same rule that hides the
            // detail button in ViewHolder.
            boolean cannotEnterPoiDetailDriver = ((searchType == 0) ||
                    (searchType == 1));
            if (cannotEnterPoiDetailDriver) {
                L.d(TAG(), "cann't enter MirrorPoiDriver when search home or company !");
                return;
            }
            MirrorBaseModel.searchPoiDetail(getContext(), address).doOnRequest(this::onRequest).subscribe(
                    rjnn -> {
                        PoiItemSearchResult poiItemSearchResult = rjnn.get();
                        if (poiItemSearchResult != null) {
                            final int code = poiItemSearchResult.getCode();
                            Bundle args = new Bundle();
                            // On code 1000 the POI detail layer opens for result with request code
                            // 0, and its answer comes back through onLayerResult. "isPoi" tells it
                            // whether a full PoiItem was found. Other codes show a toast naming
                            // the place, and a null result is ignored.
                            if (code == 1000) {
                                final PoiItem item = poiItemSearchResult.getPoiItem();
                                if (item == null) {
                                    args.putBoolean("isPoi", false);
                                } else {
                                    args.putBoolean("isPoi", true);
                                    args.putParcelable("data", item);
                                }
                                args.putString("call_back_type", TAG());
                                args.putBoolean("KEY_SHOW_NEARBY_SEARCH", getArguments().getBoolean("KEY_SHOW_NEARBY_SEARCH"));
                                args.putParcelable("parent_poi", address);
                                args.putInt("position", poiIndex);
                                args.putInt("search_type", searchType);
                                if (getDriverManager() != null) {
                                    getDriverManager().startForResult(new MirrorPoiDriver(), args, 0);
                                }
                            } else {
                                MirrorBaseModel.mirrorToastSearchResult(getContext(), code, " " + address.getName());
                            }
                        }
                    }
            );
        }
    };

    /**
     * itemView is always a MirrorSearchResultItem because onCreateViewHolder creates only that
     * type.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Binds the row, sets its checked state from selectedIndex, shows or hides its detail
         * button by search type, and attaches the shared row listener.
         */
        public void set(SearchAddress address, String distance, int index) {
            ((MirrorSearchResultItem) itemView).set(address, distance, index);
            ((MirrorSearchResultItem) itemView).setChecked(selectedIndex == index);

            boolean cannotShowDetail = ((searchType == 0) ||
                    (searchType == 1));
            ((MirrorSearchResultItem) itemView).setDetailVisibility(!cannotShowDetail);
            ((MirrorSearchResultItem) itemView).setActionListener(actionListener);
        }
    }

    /**
     * Holds the rows of the page on screen; set replaces the whole list, so it must be called
     * before the RecyclerView asks for a count.
     */
    private class ResultAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<SearchAddress> items;
        /**
         * Location taken when set is called, so all rows measure distance from the same point
         * until the next set. If no location is known then, the earlier value is kept.
         */
        private LatLng userLocation;

        @Override
        public int getItemCount() {
            return items.size();
        }

        public SearchAddress getItemObject(int position) {
            return items.get(position);
        }

        /**
         * Does not notify the adapter; callers call notifyDataSetChanged or setAdapter themselves.
         */
        public void set(List<SearchAddress> items) {
            this.items = items;
            LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
            if (locationInfo != null) {
                userLocation = locationInfo.point;
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            SearchAddress address = items.get(position);
            // Stays empty when there is no user location, no result point or no context.
            String distance = "";
            LatLng currentLocation = userLocation;
            if (currentLocation != null) {
                LatLng point = address.getLatLng();
                if (point != null) {
                    Context context = getContext();
                    if (context != null) {
                        // The distance is truncated to an int before formatting.
                        distance = MapUtil.getFormatDistance(context, (int) MapUtil.calculateTowPointDistance(currentLocation, point));
                    }
                }
            }
            holder.set(address, distance, position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return new ViewHolder(new MirrorSearchResultItem(parent.getContext()));
        }
    }

}
