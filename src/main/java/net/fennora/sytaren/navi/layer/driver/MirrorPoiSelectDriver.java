/*
 * Shows a voice search's POI results as a paged list beside numbered map markers, and turns a pick
 * into a home or company address update, a route page, or an answer fed back into the live voice
 * session. setPoiSearchListener supplies the entries, current page, title and type bits. Whichever
 * of it and onCreate runs second loads the list. onCreate also wires the click, marker, EventBus,
 * engine and wake-word listeners that onDestroy removes again. Each page change from PoiSelectView
 * redraws the markers and zooms the camera to fit them through zoomToSpanRunnable, which waits for
 * onMapLoaded and for rightView's layout when needed. List clicks and marker taps both end in
 * handleItemSelected, which uses customItemType to decide what a pick does.
 */
package net.fennora.sytaren.navi.layer.driver;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorMapView;
import net.fennora.sytaren.navi.layer.view.PoiSelectView;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataCallback;
import net.fennora.sytaren.navi.presenter.NaviDataEvent;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.navi.utils.UpdateAddressUtils;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.txz.OnTxzCancelListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MirrorPoiSelectDriver extends MirrorBaseDriver implements SpeechChoiceActionListener, OnTxzCancelListener, MVWListener {
    /**
     * Markers for the page now shown, each tagged through setObject with its entry id so taps can
     * be mapped back to an item; clearMarkers empties it on every page change, and setSelect may
     * append one more.
     */
    private List<Marker> markers = new ArrayList<>();
    /**
     * First item of the current page, reset by changeData each time the page changes.
     */
    private NaviSpeechItem selectedItem;
    /**
     * Set by setSelect and by marker taps; it is not cleared between pages, so setSelect adds its
     * fallback marker only while this is still null.
     */
    private Marker selectedMarker;
    private ImageView backButton;
    private TextView  titleText;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView locationButton;
    private View      titleLine;
    private View      titleBackground;
    private View      contentBackground;
    private View      rightView;
    private TextView  pageText;
    private PoiSelectView poiSelectView;
    /**
     * Current-position icon added once in onCreate; it carries no Integer tag, so
     * markerClickListener ignores taps on it.
     */
    private Marker locationMarker;
    private SpeechPoiSearchListener searchListener;
    // Bit flags: 2 = pick a route destination, 4 = set home, 8 = set company
    private int customItemType = 1;
    /**
     * Read by onDestroy: when true, and VoiceStateProxy is not waiting to change layer, leaving
     * this page ends the voice session. onDomainCancel sets it to false, and exitSpeechMultiPage
     * sets it from its argument.
     */
    private boolean destroyVoice = true;

    /**
     * Source of the result data. Its getCustomItemType is cached into customItemType once, in
     * setPoiSearchListener, but handleItemSelected reads it again live for the home and company
     * bits.
     */
    public interface SpeechPoiSearchListener {
        List<SpeechConstant.ItemEntry> getItemEntries();
        int getCurrentPage();
        int getCustomItemType();
        SpeechConstant.CustomItem getCustomItem();
        String getSearchText();
    }

    @Override
    public String TAG() {
        return "MirrorPoiSelectDriver";
    }

    @Override
    public int getLayoutId() {
        // The layout is chosen by orientation when the driver inflates; zoomToSpan and onResume
        // re-check the orientation on their own to match it.
        return OrientationManager.get().isLand(getContext()) ? R.layout.driver_mirror_poi_select_land : R.layout.driver_mirror_poi_select_port;
    }

    /**
     * Centers on the given fix at zoom 17 and re-enables both zoom buttons, then shifts the map's
     * screen anchor. The anchor step is posted so the view's width and height are read on its own
     * thread. It runs even when location is null. The map view is cast to TextureMapView, so any
     * other MirrorMapView type would throw here.
     */
    private void moveToLocation(LocationInfo location) {
        if(location != null){
            moveToPoint(new LatLng(location.latitude, location.longitude), 17.0f);
            onZoomInEnabled(true);
            onZoomOutEnabled(true);
        }
        MirrorMapView mapView = getMapView();
        if(mapView != null){
            ((TextureMapView) mapView).post(()->{
                AMap aMap = getAMap();
                if(aMap != null){
                    if(OrientationManager.get().isLand(getContext())){
                        // In landscape the anchor sits at 60% of the width and half the height; a
                        // 1920x720 view gives (1152, 360).
                        aMap.setPointToCenter((int) (((TextureMapView) mapView).getWidth() * 0.6), ((TextureMapView) mapView).getHeight() / 2);
                    }else{
                        int height = ((TextureMapView) mapView).getHeight();
                        // The zero check keeps the division below from dividing by zero before
                        // layout. With integer math, a 1000 px high view gives
                        // 1000*(1000-216)/1000/2 = 392.
                        if(height != 0){
                            aMap.setPointToCenter(((TextureMapView) mapView).getWidth() / 2, ((TextureMapView) mapView).getHeight() * (height - 216) / height / 2);
                        }
                    }
                }
            });
        }
    }

    /**
     * Records one history row of type 0 named after the custom item's keywords; when the item or
     * its keywords are missing, the row is saved without a name.
     */
    private void saveSearchHistory() {
        if(searchListener != null){
            SearchAddress address = new SearchAddress();
            SpeechConstant.CustomItem item = searchListener.getCustomItem();
            if(item != null && !TextUtils.isEmpty(item.keyWords))
                address.setName(item.keyWords);
            address.setType(0);
            UserHistoryDao.get().addHistory(getContext(), address);
        }
    }

    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        changeCardConstrainRadio(root, R.id.view_content_bg);
        titleText          = root.findViewById(R.id.mirror_speech_search_poi_title);
        backButton         = root.findViewById(R.id.iv_back);
        poiSelectView      = root.findViewById(R.id.ll_page);
        titleBackground    = root.findViewById(R.id.view_title_bg);
        contentBackground  = root.findViewById(R.id.view_content_bg);
        titleLine          = root.findViewById(R.id.line_title);
        zoomInButton       = root.findViewById(R.id.iv_zoomin);
        zoomOutButton      = root.findViewById(R.id.iv_zoomout);
        locationButton     = root.findViewById(R.id.iv_location);
        pageText           = root.findViewById(R.id.tv_page);
        rightView          = root.findViewById(R.id.v_right);

        // Zoom buttons are hidden when hosted directly in an Activity; onSpeechZoomIn and
        // onSpeechZoomOut still click them.
        if (getContext() instanceof Activity) {
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
        }
        // One listener shared by all four buttons, dispatched on view id, so speech zoom commands
        // that call performClick take the same path as touch.
        View.OnClickListener onClickListener = v -> {
            int id = v.getId();
            AMap map = getAMap();
            if(id == R.id.iv_zoomin){
                if(map != null){
                    map.animateCamera(CameraUpdateFactory.zoomIn());
                }
            }else if(id == R.id.iv_zoomout){
                if(map != null){
                    map.animateCamera(CameraUpdateFactory.zoomOut());
                }
            }else if(id == R.id.iv_location){
                // The location button re-centers only when a fix exists; otherwise it shows a
                // toast and the camera stays where it is.
                LocationInfo lastRefreshLocation = LocationProviderProxy.get().getCurrentLocation();
                if(lastRefreshLocation == null){
                    MToast.show(R.string.current_location_has_failure);
                }else{
                    moveToLocation(lastRefreshLocation);
                }
            }else if(id == R.id.iv_back){
                // With the TXZ engine, a live voice session is destroyed, while with no session
                // the page exit is posted to the main thread. Other engines just swap in a fresh
                // AMapLayer.
                if(EngineManager.isTxz()){
                    if(VoicePresenter.getPresenter().isAlive()){
                        VoicePresenter.getPresenter().destroy(true);
                    }else{
                        CBThreadPoolExecutor.runOnMainThread(exitVoicePageRunnable);
                    }
                }else{
                    LayerManager.get().replace(new AMapLayer());
                }
            }
        };

        // The marker listener is set on the shared map and cleared again in onDestroy, so taps
        // stop reaching this driver once it is gone.
        AMap aMap = getAMap();
        if(aMap != null){
            aMap.setOnMarkerClickListener(markerClickListener);
        }

        poiSelectView.setChangListener(pageActionListener);

        zoomInButton.setOnClickListener(onClickListener);
        zoomOutButton.setOnClickListener(onClickListener);
        locationButton.setOnClickListener(onClickListener);
        backButton.setOnClickListener(onClickListener);

        // EventBus throws if the same subscriber registers twice, hence the check; onDestroy
        // unregisters under the same guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The page-break listener is added only for iFlytek, while onDestroy removes it for every
        // engine.
        if(EngineManager.isIFlytek()){
            MvWDispatcher.get().addPageBreakListener(this);
        }
        // Loads the list here only when setPoiSearchListener already ran before the views existed;
        // otherwise setPoiSearchListener loads it once the views are bound.
        if(searchListener != null){
            List<SpeechConstant.ItemEntry> entries = searchListener.getItemEntries();
            poiSelectView.setItems(entries, searchListener.getCurrentPage());
            updateSearchTitle();
            saveSearchHistory();
        }
        // With no fix yet, the page opens without a position marker and shows a toast instead.
        LocationInfo current = LocationProviderProxy.get().getCurrentLocation();
        if(current == null){
            MToast.show(R.string.current_location_has_failure);
        }else{
            AMap available = getAMap();
            if(available != null){
                locationMarker = available.addMarker(new MarkerOptions().
                        icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.theme_ivi_map_ic_position))).
                        position(current.point).zIndex(0.6f).visible(true));
            }
        }
        if(poiSelectView != null){
            if(searchListener != null){
                poiSelectView.setItems(searchListener.getItemEntries(), searchListener.getCurrentPage());
                updateSearchTitle();
            }
        }

        // Both registrations have matching removal calls in onDestroy.
        EngineManager.getInstance().addCancelListener(this);
        VoiceBridge.getImpl().registerSpeechChoiceAction(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(locationMarker != null){
            locationMarker.remove();
        }
        if(selectedMarker != null){
            selectedMarker.remove();
        }
        for(Marker marker : markers){
            if(marker != null){
                marker.remove();
            }
        }
        VoiceBridge.getImpl().unRegisterMulSpeechChoiceAction(this);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        EngineManager.getInstance().removeCancelListener(this);
        AMap aMap = getAMap();
        if(aMap != null){
            aMap.setOnMarkerClickListener(null);
        }
        MvWDispatcher.get().removePageBreakListener(this);
        L.d(TAG(), "destroyVoice = " + destroyVoice + ", isWaitToLayer = " + VoiceStateProxy.get().isWaitToLayer());
        // exitVoicePageRunnable is dropped before destroy(true) because onEventMainThread may have
        // queued it with addOnDestroy, and this teardown should not start another page exit.
        if(destroyVoice && !VoiceStateProxy.get().isWaitToLayer()) {
            VoicePresenter.getPresenter().removeOnDestroyRunnable(exitVoicePageRunnable);
            VoicePresenter.getPresenter().destroy(true);
        }
    }

    /**
     * Kept as one field so the same reference can be queued with addOnDestroy, posted by the back
     * button, and removed in onDestroy.
     */
    private final Runnable exitVoicePageRunnable = ()-> exitSpeechMultiPage(true);

    @Override
    public void exitSpeechMultiPage(boolean needBackTop) {
        this.destroyVoice = needBackTop;
        if(NaviDataManager.isOnNavigation()){
            LayerManager.get().pressMirrorBack();
        } else {
            LayerManager.get().replaceAll(new AMapLayer());
        }
    }

    @Override
    public String[] getBizTypes() {
        return poiSelectView.getBizTypes();
    }

    @Override
    public int refreshItemData(int page, int totalPage) {
        return poiSelectView.onMovePage(page);
    }

    @Override
    public void onSpeechZoomIn() {
        if(zoomInButton != null){
            zoomInButton.performClick();
        }
    }

    @Override
    public void onSpeechZoomOut() {
        if(zoomOutButton != null){
            zoomOutButton.performClick();
        }
    }

    @Override
    public void onDomainCancel(boolean isTouch) {
        L.d(TAG(), "onDomainCancel()");
        this.destroyVoice = false;
        if(NaviDataManager.isOnNavigation()){
            LayerManager.get().pressMirrorBack();
        } else {
            LayerManager.get().replace(new AMapLayer());
        }
    }

    @Override
    public void setItemData(List<SpeechConstant.ItemEntry> entries, SpeechConstant.CustomItem customItem, int totalPage, int currentPage) {

    }

    /**
     * Looks for an existing marker whose Integer tag equals the entry's id and stops at the first
     * match. If none is found and selectedMarker is still null, it adds a marker at the entry's
     * coordinates, tagged and iconed by customSelectIndex. changeData passes the entry's own id
     * for both.
     */
    public void setSelect(int customSelectIndex, NaviSpeechItem selectedEntry) {
        for(int i = 0; i < markers.size(); ++i){
            Marker marker = markers.get(i);
            Object object = marker.getObject();
            if (object instanceof Integer) {
                Integer id = (Integer) object;
                if(id == selectedEntry.getId()){
                    selectedMarker = marker;
                    break;
                }
            }
        }
        if(selectedMarker == null){
            LatLonPoint latLonPoint = new LatLonPoint(selectedEntry.getLat(), selectedEntry.getLng());
            LatLng point = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
            AMap aMap = getAMap();
            if(aMap != null){
                Marker marker = aMap.addMarker(new MarkerOptions().
                        icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), getMarkerIconRes(customSelectIndex)))).
                        position(point).zIndex(0.6f).visible(true));
                marker.setObject(customSelectIndex);
                markers.add(marker);
                selectedMarker = marker;
            }
        }
    }

    /**
     * listener must not be null, because it is read at once. If onCreate has already bound the
     * views, the list, title and history are refreshed now; otherwise onCreate does it.
     */
    public void setPoiSearchListener(SpeechPoiSearchListener listener){
        this.searchListener = listener;
        this.customItemType = listener.getCustomItemType();
        if(poiSelectView != null){
            poiSelectView.setItems(listener.getItemEntries(), listener.getCurrentPage());
            updateSearchTitle();
            saveSearchHistory();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter eventCenter) {
        if (eventCenter.getEventCode() == 1100
                || eventCenter.getEventCode() == 1101) {
            L.d(TAG(), "onEventMainThread type = " + customItemType);
            if((customItemType & 2) != 2){
                if(!VoicePresenter.getPresenter().isAlive()){
                    L.d(TAG(), "onEventMainThread pressMirrorBack");
                    LayerManager.get().pressMirrorBack();
                } else {
                    L.d(TAG(), "onEventMainThread pressMirrorBack");
                    VoicePresenter.getPresenter().addOnDestroy(exitVoicePageRunnable);
                }
            }
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if(backButton != null){
            backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        }

        if(titleText != null){
            titleText.setTextColor(theme.color(R.color.c_t1));
        }

        if(pageText != null){
            pageText.setTextColor(theme.color(R.color.c_t2));
        }
        if(zoomInButton != null){
            zoomInButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_enlarge));
        }
        if(zoomOutButton != null){
            zoomOutButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_lessen));
        }
        if(locationButton != null){
            locationButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_location));
        }
        if(titleLine != null){
            titleLine.setBackgroundColor(theme.color(R.color.c_l));
        }
        if(titleBackground != null){
            titleBackground.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card4));
        }
        if(contentBackground != null){
            if(OrientationManager.get().isLand(getContext())){
                contentBackground.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
            }else{
                contentBackground.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card5));
            }
        }
        if(poiSelectView != null){
            poiSelectView.onThemeChanged(theme);
        }
    }

    @Override
    public void onZoomInEnabled(boolean enabled) {
        if(zoomInButton != null){
            zoomInButton.setEnabled(enabled);
        }
    }

    @Override
    public void onZoomOutEnabled(boolean enabled) {
        if(zoomOutButton != null){
            zoomOutButton.setEnabled(enabled);
        }
    }


    @Override
    public List<String> getMvwWords() {
        String[] words = new String[]{"最前面那个", "最上面那个", "第一个", "第二个",
                "第三个", "第四个", "第五个", "第六个", "第七个", "第八个",
                "第九个", "第十个", "最后面那个", "最下面那个", "最后一个",
                "上一页", "下一页", "翻页", "返回", "取消", "退出"};
        return Arrays.asList(words);
    }

    @Override
    public boolean mvwSuccess(String s, IProcessInterceptor iProcessInterceptor) {
        L.d(TAG(), "words = " + s + ",isSpeaking = " + VoicePresenter.getPresenter().isSpeaking());
        if(IVoiceController.BACK.matcher(s).matches() && EngineManager.isTxz()){
            if(VoicePresenter.getPresenter().isAlive()){
                LayerManager.get().removeBackground("AMapLayer");
            }else{
                backButton.post(()-> backButton.performClick());
            }
            return true;
        }
        return poiSelectView.mvwSuccess(s, iProcessInterceptor);
    }

    @Override
    public void setSelectedByVoice(int index) {
        CBThreadPoolExecutor.runOnMainThread(()-> {
            if(poiSelectView != null){
                if(index >= 0)
                    poiSelectView.onClickPosition(index);
            }
        });
    }

    /**
     * Acts only when a current-page item has the tapped id and searchListener is set. It passes
     * that id to onClickPosition and to handleItemSelected for the first match only.
     */
    public void onClickMarker(int id) {
        List<NaviSpeechItem> entries = poiSelectView.getCurrentNavSpeechItems();
        for(NaviSpeechItem item : entries){
            if(item != null && item.getId() == id && searchListener != null){
                poiSelectView.onClickPosition(id);
                handleItemSelected(item);
                break;
            }
        }
    }

    /**
     * Only the page markers are removed; locationMarker and selectedMarker are left on the map.
     */
    void clearMarkers(){
        for(Marker marker : markers){
            if(marker != null){
                marker.remove();
            }
        }
        this.markers.clear();
    }

    /**
     * The title is set later through post, and searchListener is read when the post runs, so both
     * callers invoke this only once a listener is set.
     */
    private void updateSearchTitle(){
        if(this.titleText != null){
            this.titleText.post(()-> titleText.setText(searchListener.getSearchText()));
        }
    }

    @Override
    public void onVoiceState(boolean voiceState) {

    }

    /**
     * Adds one marker per entry, iconed and tagged by the entry id, and widens the bounds with
     * every point even when the map is unavailable. An empty list changes nothing. The camera fit
     * runs now if the map has loaded; otherwise it is flagged pending for onMapLoaded.
     */
    private void addMarkers(List<NaviSpeechItem> entries){
        if(entries.size() > 0){
            L.d(TAG(), "addMarkers() size:" + entries.size());
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for(int i = 0, n = entries.size(); i < n; ++i){
                NaviSpeechItem entry = entries.get(i);
                LatLng latLng = new LatLng(entry.getLat(), entry.getLng());
                boundsBuilder.include(latLng);
                AMap aMap = getAMap();
                if(aMap != null){
                    Marker marker = aMap.addMarker(new MarkerOptions().
                            icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), getMarkerIconRes(entry.getId())))).
                            position(latLng).zIndex(0.6f).visible(true));
                    marker.setObject(entry.getId());
                    markers.add(marker);
                }
            }
            boolean mapLoaded = isMapLoaded();
            L.d(TAG(), "onMapLoaded() ->>>> isMapLoaded: " + mapLoaded);
            zoomToSpanRunnable.setBounds(boundsBuilder.build());
            if(mapLoaded){
                zoomToSpanRunnable.run();
            }else{
                zoomToSpanRunnable.setPendingZoom(true);
            }
        }
    }

    @Override
    public void resetSelectIndex() {

    }

    @Override
    public void onMapLoaded() {
        super.onMapLoaded();
        L.d(TAG(), "onMapLoaded() ->>>>");
        if(zoomToSpanRunnable.pendingZoom){
            zoomToSpanRunnable.setPendingZoom(false);
            zoomToSpanRunnable.run();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Rect containerSize = getContainerSize();
        if(containerSize.width() > 0){
            if(getAMap() != null){
                if(OrientationManager.get().isLand(getContext())){
                    getAMap().getUiSettings().setLogoLeftMargin((int) (containerSize.width() * 0.65f));
                }else{
                    getAMap().getUiSettings().setLogoLeftMargin((int) (containerSize.width() * 0.65f));
                    if(getResources() != null){
                        getAMap().getUiSettings().setLogoBottomMargin(getResources().getDimensionPixelSize(R.dimen.mirror_route_driver_port_content_height));
                    }
                }
            }
        }
    }

    /**
     * One shared instance: each page replaces its bounds, so a deferred run always fits the latest
     * page.
     */
    private final Zoom2SpanRunnable zoomToSpanRunnable = new Zoom2SpanRunnable();

    /**
     * Needs rightView's size for padding. If it has none yet, the fit waits for the next global
     * layout, and the listener removes itself so it fires only once.
     */
    private class Zoom2SpanRunnable implements Runnable{

        private boolean pendingZoom;

        LatLngBounds bounds;

        @Override
        public void run() {
            int width = rightView.getWidth();
            int height = rightView.getHeight();
            L.d(TAG(), "zoom2Span() width: " + width + " height: " + height);
            if(width <= 0 || height <= 0){
                rightView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rightView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        zoomToSpan();
                    }
                });
            }else{
                zoomToSpan();
            }
        }

        void setBounds(LatLngBounds bounds) {
            this.bounds = bounds;
        }

        void setPendingZoom(boolean pendingZoom) {
            this.pendingZoom = pendingZoom;
        }

        /**
         * Pads the camera fit so the points land inside rightView's area; newLatLngBoundsRect
         * takes padding in the order left, right, top, bottom.
         */
        private void zoomToSpan() {
            Rect containerSize = getContainerSize();
            int width = containerSize.width();
            int rightWidth = rightView.getWidth();
            int rightHeight = rightView.getHeight();
            int left, top, right, bottom;
            if(OrientationManager.get().isLand(getContext())){
                // Landscape example at density 1, with a 1920 container and rightView 1100 wide:
                // left = 1920 - 1100 + 48 = 868, top = bottom = 120, right = 96.
                left = width - rightWidth + DimenUtil.dp2PixelSize(getContext(), 48);
                top = DimenUtil.dp2PixelSize(getContext(), 120);
                right = DimenUtil.dp2PixelSize(getContext(), 96);
                bottom = top;
            }else{
                left = DimenUtil.dp2PixelSize(getContext(), 30);
                top = DimenUtil.dp2PixelSize(getContext(), 120);
                right = DimenUtil.dp2PixelSize(getContext(), 80);
                int containerHeight = getContainerSize().height();
                // Portrait example at density 1, with container height 1920 and rightView 1000
                // high: bottom = 1920 - (1000 + 120) + 80 = 880. The 80 is the value just stored
                // in right.
                bottom = containerHeight - (rightHeight + top) + right;
            }
            AMap aMap = getAMap();
            if(aMap != null){
                L.d(TAG(), String.format("left:%s right:%s top:%s bottom:%s", left, right, top, bottom));
                aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, left, right, top, bottom));
            }
        }
    }

    private PoiSelectView.OnPageActionListener pageActionListener = new PoiSelectView.OnPageActionListener() {
        @Override
        public void changeData(List<NaviSpeechItem> navSpeechItems, int currentPage, int totalPage) {
            if(navSpeechItems.size() > 0){
                String pageText = String.format("%d/%d页", currentPage + 1, totalPage);
                MirrorPoiSelectDriver.this.pageText.setText(pageText);
                clearMarkers();
                addMarkers(navSpeechItems);
                selectedItem = navSpeechItems.get(0);
                setSelect(selectedItem.getId(), selectedItem);
            }
        }

        @Override
        public void onClickItem(int index) {
            List<NaviSpeechItem> displayNaviSpeechItems = poiSelectView.getCurrentNavSpeechItems();
            List<NaviSpeechItem> navSpeechItems = poiSelectView.getNavSpeechItems();
            if(index >= 0){
                if(index < markers.size() && index < displayNaviSpeechItems.size()){
                    Marker marker = markers.get(index);
                    markerClickListener.onMarkerClick(marker);
                }else{
                    if(index < navSpeechItems.size()){
                        NaviSpeechItem item = navSpeechItems.get(index);
                        handleItemSelected(item);
                    }
                }
            }
        }
    };

    private AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            Object object = marker.getObject();
            if (object instanceof Integer) {
                Integer id = (Integer) object;
                int iconRes = getMarkerIconRes(id);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), iconRes)));
                marker.setZIndex(0.6f);
                selectedMarker = marker;
                onClickMarker(id);
                return true;
            }
            return false;
        }
    };

    /**
     * With a live iFlytek session, the pick is fed back as a fake recognition of "第N个" with N = id
     * + 1, and listening continues; id 2 becomes serial 3 and text "第3个". With TXZ it records id +
     * 1 as the custom item's select index.
     */
    private void handleItemSelected(NaviSpeechItem item) {
        if(VoicePresenter.getPresenter().isAlive()){
            if(EngineManager.isIFlytek()){
                VoicePresenter.getPresenter().setMultiContinueListening(true);
                SRData data = new SRData();
                int serial = item.getId() + 1;
                data.setRawText("第" + serial + "个");
                SRData.ASR_Result asr_result = new SRData.ASR_Result();
                SRData.ResultObject result_object = new SRData.ResultObject();
                result_object.setSerial(String.valueOf(serial));
                asr_result.setResultObject(result_object);
                data.setResult(asr_result);
                VoicePresenter.getPresenter().fakeAsrSuccess(data);
            }else if(EngineManager.isTxz()){
                if(this.searchListener != null){
                    SpeechConstant.CustomItem customItem = this.searchListener.getCustomItem();
                    if(item != null && customItem != null){
                        customItem.setSelectIndex(item.getId() + 1);
                    }
                }
            }
        }else{
            Context applicationContext = MainApplication.getInstance();
            if(!VoicePresenter.getPresenter().isAlive() || !EngineManager.isIFlytek()){
                // Home (bit 4) and company (bit 8) are checked separately, so a type with both
                // bits updates both addresses and speaks both messages.
                boolean pickHome = (searchListener.getCustomItemType() & 4) == 4;
                if (pickHome) {
                    String message = applicationContext.getString(R.string.speech_navi_update_home_success);
                    UpdateAddressUtils.updateAddress(getContext(), 0, item);
                    TTSPresenter.getPresenter(applicationContext).directionSpeak(message);
                }
                boolean pickCompany = (searchListener.getCustomItemType() & 8) == 8;
                if (pickCompany) {
                    String message = applicationContext.getString(R.string.speech_navi_update_company_success);
                    UpdateAddressUtils.updateAddress(getContext(), 1, item);
                    TTSPresenter.getPresenter(applicationContext).directionSpeak(message);
                }
            }
            // The route bit is read from the cached customItemType, while the home and company
            // bits above are read live from the listener.
            boolean fromRoute = (customItemType & 2) == 2;
            if(fromRoute){
                LocationInfo currentLocation = LocationProviderProxy.get().getCurrentLocation();
                // A route needs a start point, so without a fix only a toast is shown and nothing
                // changes.
                if(currentLocation != null){
                    Bundle args = new Bundle();
                    args.putInt("Type", 6);
                    args.putParcelable("ROUTE_START", currentLocation.naviPoint);
                    args.putParcelable("ROUTE_END", new NaviLatLng(item.getLat(), item.getLng()));
                    args.putString("ROUTE_FROM", VoicePresenter.getPresenter().isAlive() ? "voice" : "click");
                    args.putParcelable("ROUTE_DESTINATION_INFO", SearchResultUtil.convert(item));
                    VoiceStateProxy voiceStateProxy = VoiceStateProxy.get();
                    // The voice session is ended before the route page opens, whichever branch
                    // below runs.
                    voiceStateProxy.destroyVoice();
                    if(NaviDataManager.isOnNavigation()){
                        // Open the route page once the running navigation has stopped
                        NaviDataManager.get().registerDataCallback(new NaviDataCallback() {
                            @Override
                            public void onDataChanged(NaviDataEvent event) {
                                NaviDataManager.get().unRegisterDataCallback(this);
                                if(getDriverManager() != null){
                                    getDriverManager().replace(new MirrorRouteDriver(), args);
                                }
                            }
                        });
                        NaviDataManager.get().stopNavigation(NavigationPage.SPEECH, NavigationStopType.AUTO,
                                new AgainNavigationData());
                    }else{
                        if(getDriverManager() != null){
                            getDriverManager().replace(new MirrorRouteDriver(), args);
                        }
                    }
                }else{
                    MToast.show(R.string.current_location_has_failure);
                }
            }
        }
    }

    /**
     * Ids 0 to 19 map to numbered icons 01 to 20, so id 4 gives icon 05. Negative ids and ids of
     * 20 or more fall back to icon 01.
     */
    private int getMarkerIconRes(int id) {
        int iconRes;
        switch (id) {
            case 0:
                iconRes = R.drawable.general_map_marker_search_result_normal_01;
                break;
            case 1:
                iconRes = R.drawable.general_map_marker_search_result_normal_02;
                break;
            case 2:
                iconRes = R.drawable.general_map_marker_search_result_normal_03;
                break;
            case 3:
                iconRes = R.drawable.general_map_marker_search_result_normal_04;
                break;
            case 4:
                iconRes = R.drawable.general_map_marker_search_result_normal_05;
                break;
            case 5:
                iconRes = R.drawable.general_map_marker_search_result_normal_06;
                break;
            case 6:
                iconRes = R.drawable.general_map_marker_search_result_normal_07;
                break;
            case 7:
                iconRes = R.drawable.general_map_marker_search_result_normal_08;
                break;
            case 8:
                iconRes = R.drawable.general_map_marker_search_result_normal_09;
                break;
            case 9:
                iconRes = R.drawable.general_map_marker_search_result_normal_10;
                break;
            case 10:
                iconRes = R.drawable.general_map_marker_search_result_normal_11;
                break;
            case 11:
                iconRes = R.drawable.general_map_marker_search_result_normal_12;
                break;
            case 12:
                iconRes = R.drawable.general_map_marker_search_result_normal_13;
                break;
            case 13:
                iconRes = R.drawable.general_map_marker_search_result_normal_14;
                break;
            case 14:
                iconRes = R.drawable.general_map_marker_search_result_normal_15;
                break;
            case 15:
                iconRes = R.drawable.general_map_marker_search_result_normal_16;
                break;
            case 16:
                iconRes = R.drawable.general_map_marker_search_result_normal_17;
                break;
            case 17:
                iconRes = R.drawable.general_map_marker_search_result_normal_18;
                break;
            case 18:
                iconRes = R.drawable.general_map_marker_search_result_normal_19;
                break;
            case 19:
                iconRes = R.drawable.general_map_marker_search_result_normal_20;
                break;
            default:
                iconRes = R.drawable.general_map_marker_search_result_normal_01;
                break;
        }
        return iconRes;
    }

    @Override
    public PageDataInfo getPageInfo() {
        return poiSelectView.getPageInfo();
    }

    @Override
    public String getStatFriendlyName() {
        return "导航POI界面";
    }

}
