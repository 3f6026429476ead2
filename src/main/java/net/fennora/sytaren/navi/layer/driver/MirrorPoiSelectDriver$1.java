package net.fennora.sytaren.navi.layer.driver;

import android.view.View;

import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.layer.MirrorMapView;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.speech.presenter.VoicePresenter;

/**
 * Click handler for the POI selection map controls of its driver.
 */
class MirrorPoiSelectDriver$1 extends OnSingleClickListener {
    final MirrorPoiSelectDriver driver;

    MirrorPoiSelectDriver$1(MirrorPoiSelectDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onSingleClick(View view) {
        if (R.id.iv_back == view.getId()) {
            // Back tears down the voice session, pops every layer and dismisses the speech dialog,
            // in that order.
            VoicePresenter.getPresenter().destroy(true);
            LayerManager.get().popAll();
            VoiceBridge.getImpl().dismissSpeechDialog();
        } else if (R.id.iv_location == view.getId()) {
            this.driver.moveToLocation(LocationProviderProxy.get().getCurrentLocation());
        } else if (view.getId() == R.id.iv_zoomin) {
            // Zoom is skipped when the driver has no map view yet.
            MirrorMapView mapView = this.driver.getMapView();
            if (mapView != null) {
                mapView.zoomIn();
            }
        } else if (view.getId() == R.id.iv_zoomout) {
            MirrorMapView mapView2 = this.driver.getMapView();
            if (mapView2 != null) {
                mapView2.zoomOut();
            }
        }
    }
}
