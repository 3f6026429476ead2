package net.fennora.sytaren.mirror.custom;

import android.app.Application;

import net.fennora.custom.home.CustomHomeSdk;

/**
 * For the run and the car-display tests: the car home's layouts and widgets, registered as
 * EcManager.preInit does after the SDK licence check (which refuses here).
 */
public final class CarHomeSetup {
    /**
     * Holds only a static helper and is never instantiated.
     */
    private CarHomeSetup() {
    }

    /**
     * The SDK is initialised with the app before any layout or widget class is registered.
     */
    public static void register(Application app) {
        CustomHomeSdk.INSTANCE.init(app);
        CustomHomeSdk.INSTANCE.registerCustomLayouts(new Class<?>[]{CustomScreenDefaultLand.class, CustomScreenDefaultPort.class,
                CustomScreenPhonePort.class, CustomScreenWideLand.class, CustomScreenSmallMapWideLand.class, CustomScreenLandList.class});
        CustomHomeSdk.INSTANCE.registerCustomWidget(new Class<?>[]{WidgetMapBig.class, WidgetMapSmall.class, WidgetWeather.class,
                WidgetMusic.class, WidgetMirror.class, WidgetTwin.class, WidgetMapInfo.class, WidgetMapHud.class, WidgetCarControl.class,
                WidgetTirePressure.class, WidgetAirConditioner.class, WidgetAirConditioner3_2.class, WidgetMusic_32.class});
    }
}
