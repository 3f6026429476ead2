/*
 * Forwards map-view show and hide requests to a delegate loaded by reflection, so callers need no
 * compile-time link to the map code. One shared instance is built lazily. If the delegate class
 * can't be loaded, every call becomes a no-op.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.utils.L;

public class BMapBridge implements BMapBridgeInterface {

    private BMapBridgeInterface impl;

    public BMapBridge() {

        // Appends "Impl" to the runtime class name, so here this resolves to BMapBridgeImpl in the
        // same package.
        String class_name = String.format("%sImpl", this.getClass().getName());
        try {
            impl = (BMapBridgeInterface) Class.forName(class_name).newInstance();
        } catch (Exception e) {
            L.e("BaiduBridge", String.format("not support %s", class_name));
        }
    }

    public static BMapBridge getImpl() {
        return BMapBridgeHolder.instance;
    }


    private static class BMapBridgeHolder {
        private static final BMapBridge instance = new BMapBridge();
    }

    @Override
    public void hideBaiduMapView() {
        if (impl != null) {
            impl.hideBaiduMapView();
        }
    }

    @Override
    public void showBaiduMapContainer() {
        if (impl != null) {
            impl.showBaiduMapContainer();
        }
    }

    @Override
    public void showBaiduMapView() {
        if (impl != null) {
            impl.showBaiduMapView();
        }
    }

    @Override
    public void showGoneBaiduMapView() {
        if (impl != null) {
            impl.showGoneBaiduMapView();
        }
    }
}
