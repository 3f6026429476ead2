/*
 * Reaches into the AMap map and navigation SDK by reflection, loading its internal classes by
 * joining the static PACKAGE_PREFIX to short class names, then reading, replacing or nulling
 * private fields on AMap, AMapNaviView and their delegates. Most map calls walk one chain: AMap,
 * then its mapDelegate field, then the overlay view group in field "C", then the GL thread in
 * field "c" of that group's superclass. Navi-view calls go from the view's field "c" to an
 * AMapNaviCoreEyrieViewManager. The static prefix, class name and resource id are read at call
 * time, so their setters must run before the lookups that depend on them. Reflective failures are
 * caught and logged, and the method then returns null or does nothing.
 */
package com.amap.api.reflect;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CrossOverlayOptions;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.view.AMapModeCrossOverlay;
import com.amap.api.navi.view.AbstractNaviView;
import com.amap.api.navi.view.AmapCameraOverlay;
import com.amap.api.services.core.ServiceSettings;
import com.autonavi.base.ae.gmap.gloverlay.AVectorCrossAttr;
import com.autonavi.ae.maps.CoreMapViewPadding;
import com.autonavi.amap.mapcore.interfaces.IUiSettings;
import com.autonavi.amap.navicore.eyrie.AMapNaviCoreEyrieViewManager;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;
import com.autonavi.base.amap.mapcore.MapConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * 高德地图反射工具类.
 *
 */
public class AMapReflectUtil {

    /**
     * Opaque light grey (235, 235, 235) used as the day shadow color; getMapShadowColor(boolean)
     * picks it when isNight is false.
     */
    public static final int SHADOW_COLOR_DAY = Color.argb(255, 235, 235, 235);
    /**
     * Opaque near-black (21, 21, 21) returned by getMapShadowColor(boolean) when isNight is true.
     */
    public static final int SHADOW_COLOR_NIGHT = Color.argb(255, 21, 21, 21);

    /**
     * Names of static methods on the resource-util class. Three of them share "a", but getMethod
     * tells them apart by parameter list: none for release, (Context) for changeContext, and
     * (Context, int, ViewGroup) for inflate.
     */
    private static final String METHOD_releaseResources = "a";
    private static final String METHOD_getResources = "b";
    private static final String METHOD_inflate = "a";
    private static final String METHOD_changeContext = "a";
    private static final String TAG = "AMapReflectUtil";

    /**
     * Drawable id decoded into the bitmap for the model cross overlay in
     * getModelCrossOverlayOptions. It can be replaced at runtime through setModelCrossRes.
     */
    private static int MODEL_CROSS_RES = 2130837836;

    /**
     * Joined directly to each short class name, so it must end with a dot. For example, the prefix
     * plus "hx" gives "com.amap.api.col.3nl.hx". setPackagePrefix replaces it for every later
     * lookup.
     */
    private static String PACKAGE_PREFIX = "com.amap.api.col.3nl.";

    /**
     * Short class name joined to PACKAGE_PREFIX in getResourceUtilClass. Changing it through
     * setResourcesUtilClassName redirects the getResources, inflate, changeContext and
     * releaseResources calls.
     */
    private static String CLASS_NAME_ResourceUtil = "hx";


    /**
     * 唤醒等待GLTextureView锁的线程.
     */
    public static void GLTextureView_notifyAll() {
        try {
            // The lock is the static field "a" of the prefixed class "m". It is null if that
            // lookup fails, and then nothing is notified.
            Object glTextureViewLock = getGLTextureViewLock();
            if (glTextureViewLock != null) {
                try {
                    // notifyAll may only be called while holding the object's monitor; calling it
                    // outside synchronized would throw IllegalMonitorStateException.
                    synchronized (glTextureViewLock) {
                        glTextureViewLock.notifyAll();
                    }
                    L.d(TAG, "GLTextureView lock notifyAll");
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * 切换高德地图的上下文.
     *
     * @param context 上下文
     */
    public static void change2AppContext(Context context, String from) {

        // When the build has no navigation support, the method returns before any SDK class is
        // touched.
        if (!CustomMadeManager.config().supportNavi()) return;

        // The no-argument release call runs before the new context is installed, so any later
        // resource lookup starts after the release.
        releaseResources("change2AppContext() context: " + context);
        changeContext(context.getApplicationContext(), from);
    }


    /**
     * 切换高德地图的上下文.
     *
     * @param context 上下文
     */
    public static void change2PresentationContext(final Context context, String from) {

        if (!CustomMadeManager.config().supportNavi()) return;

        releaseResources("change2PresentationContext() context: " + context);
        //创建上下文给高德地图用
        Context contextApp = new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                return context;
            }
        };
        changeContext(contextApp, from);
    }

    /**
     * 切换高德地图的上下文.
     */
    private static void changeContext(Context context, String from) {

        try {
            Class<?> resourceUtilClass = getResourceUtilClass();
            // getMethod finds only public methods. The null receiver in invoke works because the
            // target is static.
            Method method = resourceUtilClass.getMethod(METHOD_changeContext, Context.class);
            method.invoke(null, context);
            // The log reads getApplicationContext from the installed context; for the presentation
            // wrapper this prints the presentation context.
            L.d(TAG, String.format(
                    "changeContext() %s.%s(%s) invoke from:%s",
                    resourceUtilClass.getName(),
                    METHOD_changeContext,
                    context.getApplicationContext(), from));
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * 更换高德地图的电子眼图层资源.
     */
    public static void changeNaviOverlayResources(AMapNaviView naviView, String from) {
        try {
            // Walks four private fields in turn: naviView.core, then "q" on class "ib", "w" on
            // class "ie" and "d" on class "id". A missing field or a wrong type at any step throws
            // and is logged before anything is changed.
            Field coreFiled = AMapNaviView.class.getDeclaredField("core");
            coreFiled.setAccessible(true);
            Object aMapNaviViewCore = coreFiled.get(naviView);
            Field cField = Class.forName(PACKAGE_PREFIX + "ib").getDeclaredField("q");
            cField.setAccessible(true);
            Object naviCoreEyrieViewManager = cField.get(aMapNaviViewCore);
            Field dField = Class.forName(PACKAGE_PREFIX + "ie").getDeclaredField("w");
            dField.setAccessible(true);
            Object oNaviCameraManager = dField.get(naviCoreEyrieViewManager);
            Field cameraOverlayField = Class.forName(PACKAGE_PREFIX + "id").getDeclaredField("d");
            cameraOverlayField.setAccessible(true);
            AmapCameraOverlay oAmapCameraOverlay = (AmapCameraOverlay) cameraOverlayField.get(oNaviCameraManager);
            // The old overlay is destroyed before being replaced; a null slot is simply filled.
            if (oAmapCameraOverlay != null) {
                oAmapCameraOverlay.destroy();
            }
            // The new overlay is built from the navi view's current context, so it uses whatever
            // context is installed at this moment.
            cameraOverlayField.set(oNaviCameraManager, new AmapCameraOverlay(naviView.getContext()));
            L.d(TAG, "changeNaviCameraResource() from:" + from);
        } catch (Exception e) {
            L.e(TAG, e);
        }

    }

    public static void clearQueueEvent(AMap aMap, String from) {
        try {
            Object glThread = getGLThread(aMap);
            if (glThread != null) {
                // Logs every declared field of the GL thread's runtime class, but clears only the
                // field named "q", and only when it holds an ArrayList. Other fields are read and
                // never changed.
                Field[] fields = glThread.getClass().getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    String fieldName = field.getName();
                    Object fieldValue = field.get(glThread);
                    L.d(TAG, String.format("from:%s filed(%s) = %s", from, fieldName, fieldValue));
                    if (fieldName.equals("q") && fieldValue instanceof ArrayList) {
                        ArrayList eventQueue = (ArrayList) fieldValue;
                        eventQueue.clear();
                        L.d(TAG, "clearQueueEvent()");
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * 创建高德地图导航视图.
     *
     * @param context 上下文
     * @return 高德地图导航视图
     */
    public static AbstractNaviView createAMapNaviCoreEyrieView(Context context) {

        Object naviView = null;
        try {
            // Loads the prefixed class "ha" and uses its public (Context) constructor. A missing
            // class or constructor is caught, and the method returns null.
            Class<?> aMapNaviCoreEyrieViewClass = Class.forName(PACKAGE_PREFIX + "ha");
            Constructor<?> navViewConstructor = aMapNaviCoreEyrieViewClass.getConstructor(Context.class);
            naviView = navViewConstructor.newInstance(context);
            if (naviView instanceof AbstractNaviView) {
                // mContext is declared on AbstractNaviView itself, so the lookup uses that class
                // rather than the runtime subclass. Its display metrics are only logged.
                Field mContextField = AbstractNaviView.class.getDeclaredField("mContext");
                mContextField.setAccessible(true);
                Object mContext = mContextField.get(naviView);
                if (mContext instanceof Context) {
                    DisplayMetrics displayMetrics = ((Context) mContext).getResources().getDisplayMetrics();
                    L.d(TAG, "navi displayMetrics: " + displayMetrics);
                }
                // A new instance that is not an AbstractNaviView falls through to the null return.
                return (AbstractNaviView) naviView;
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return null;
    }

    /**
     * 打开Link日志，代理日志接口并输出其第三个参数.
     */
    public static void enableLinkLog() {
        try {
            // Reads the static map in field "a" of class "dp", which holds entries keyed "normal"
            // and "overlay".
            Class<?> linkClass = Class.forName(PACKAGE_PREFIX + "dp");
            Field interfaceMapField = linkClass.getDeclaredField("a");
            interfaceMapField.setAccessible(true);
            Object interfaceMapValue = interfaceMapField.get(null);
            L.d(TAG, linkClass.getName() + " a: " + interfaceMapValue);
            if (interfaceMapValue instanceof Map) {
                Map aMap = (Map) interfaceMapValue;
                final Object normalInterface = aMap.get("normal");
                Object overlayInterface = aMap.get("overlay");
                Class<?> interfaceClass = Class.forName(PACKAGE_PREFIX + "dq");
                ClassLoader classLoader = interfaceClass.getClassLoader();
                Class<?>[] interfaces = new Class[]{interfaceClass};
                // The proxy implements interface "dq", logs the third argument of any
                // three-argument call, and forwards every call unchanged to the original "normal"
                // object. Calling enableLinkLog twice wraps the proxy again, so each
                // three-argument call is then logged twice.
                Object proxyInterface = Proxy.newProxyInstance(classLoader, interfaces, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (args != null && args.length == 3) {
                            L.d(TAG, args[2] + "");
                        }
                        return method.invoke(normalInterface, args);
                    }
                });
                // The replacement map holds only "overlay" and the proxied "normal"; any other
                // keys in the old map are not copied. ConcurrentHashMap rejects null values, so a
                // missing "overlay" entry throws here and the old map stays in place.
                Map interfaceMap = new ConcurrentHashMap();
                interfaceMap.put("overlay", overlayInterface);
                interfaceMap.put("normal", proxyInterface);
                // The field is static, so a null receiver sets it for all users of class "dp".
                interfaceMapField.set(null, interfaceMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开地图logcat日志.
     *
     * @param enabled 是否开启日志
     */
    public static void enableLog(boolean enabled) {
        try {
            Class<?> logClass = Class.forName(PACKAGE_PREFIX + "dm");
            // getField finds only public fields. If "a" is set but "b" is missing, "a" keeps the
            // new value and the exception is logged.
            Field firstSwitchField = logClass.getField("a");
            firstSwitchField.setBoolean(null, enabled);
            L.d(TAG, String.format("enableLog(%s) set a = %s", logClass.getName(), enabled));
            Field secondSwitchField = logClass.getField("b");
            secondSwitchField.setBoolean(null, enabled);
            L.d(TAG, String.format("enableLog(%s) set b = %s", logClass.getName(), enabled));
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    private static AMapNaviCoreEyrieViewManager getAMapNaviCoreEyrieViewManager(AbstractNaviView naviView) {
        try {
            // Field "c" is declared on class "ha". If naviView is not an instance of that class,
            // Field.get throws and null is returned, so every setter that uses this manager does
            // nothing.
            Class<?> aMapNaviCoreEyrieViewClass = Class.forName(PACKAGE_PREFIX + "ha");
            Field cField = aMapNaviCoreEyrieViewClass.getDeclaredField("c");
            cField.setAccessible(true);
            Object cObj = cField.get(naviView);
            if (cObj instanceof AMapNaviCoreEyrieViewManager) {
                return (AMapNaviCoreEyrieViewManager) cObj;
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return null;
    }

    private static Object getGLTextureViewLock() {
        try {
            // Static field, read with a null receiver.
            Field aField = Class.forName(PACKAGE_PREFIX + "m").getDeclaredField("a");
            aField.setAccessible(true);
            Object lock = aField.get(null);
            return lock;
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return null;
    }

    private static Object getGLThread(AMap aMap) {
        try {
            Object mapOverlayViewGroup = getMapOverlayViewGroup(aMap);
            if (mapOverlayViewGroup != null) {
                // getDeclaredField does not search parent classes, so field "c" is looked up on
                // the superclass of the overlay group's runtime class.
                Field gField = mapOverlayViewGroup.getClass().getSuperclass().getDeclaredField("c");
                gField.setAccessible(true);
                Object glThread = gField.get(mapOverlayViewGroup);
                L.d(TAG, "glThread: " + glThread);
                return glThread;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Object getInfoWindowDelegate(AMap aMap) {
        try {
            IAMapDelegate mapDelegate = getMapDelegate(aMap);
            if (mapDelegate != null) {
                // Field "w" is looked up on the delegate's runtime class, not on IAMapDelegate.
                Field iField = mapDelegate.getClass().getDeclaredField("w");
                iField.setAccessible(true);
                Object infoWindowDelegate = iField.get(mapDelegate);
                return infoWindowDelegate;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static MapConfig getMapConfig(AMap aMap) {
        try {
            IAMapDelegate mapDelegate = getMapDelegate(aMap);
            if (mapDelegate != null) {
                // Uses the public getMapConfig method of the delegate. A result of another type
                // gives null.
                Method getMapConfigMethod = mapDelegate.getClass().getMethod("getMapConfig");
                if (getMapConfigMethod != null) {
                    Object config = getMapConfigMethod.invoke(mapDelegate);
                    if (config instanceof MapConfig) {
                        return (MapConfig) config;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static IAMapDelegate getMapDelegate(AMap aMap) {
        try {
            // getDeclaredField searches only aMap's runtime class, so a subclass of AMap that does
            // not declare mapDelegate itself leads to null. Every map-side helper below depends on
            // this lookup.
            Field mapDelegateField = aMap.getClass().getDeclaredField("mapDelegate");
            mapDelegateField.setAccessible(true);
            Object mapDelegate = mapDelegateField.get(aMap);
            if (mapDelegate instanceof IAMapDelegate) {
                IAMapDelegate iamapDelegate = (IAMapDelegate) mapDelegate;
                return iamapDelegate;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Object getMapOverlayViewGroup(AMap aMap) {
        try {
            IAMapDelegate mapDelegate = getMapDelegate(aMap);
            if (mapDelegate != null) {
                // Upper-case "C" on the delegate is the overlay view group. It is a different
                // field from the lower-case "c" later read on that group's superclass.
                Field cField = mapDelegate.getClass().getDeclaredField("C");
                cField.setAccessible(true);
                Object mapOverlayViewGroup = cField.get(mapDelegate);
                return mapOverlayViewGroup;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static int getMapShadowColor() {
        // Uses the current map theme's night flag, so the color follows theme changes at call
        // time.
        return getMapShadowColor(ThemeManager.get().getMapTheme().isMapNight());
    }

    /**
     * 获取模型路口放大图配置
     */
    public static CrossOverlayOptions getModelCrossOverlayOptions(Context context, final AMap map,
                                                                  Rect crossRect) {
        try {
            // The overlay is sized and placed from crossRect; for example, a rect from (0,0) to
            // (400,300) gives width 400 and height 300. It is forced to day mode before its
            // attribute is read.
            AMapModeCrossOverlay amapCrossOverlay = new AMapModeCrossOverlay(context, map);
            amapCrossOverlay.setWidth(crossRect.width());
            amapCrossOverlay.setHeight(crossRect.height());
            amapCrossOverlay.setCrossOverlayLocation(crossRect);
            amapCrossOverlay.setDayMode(true);
            Field attrField = AMapModeCrossOverlay.class.getDeclaredField("attr");
            attrField.setAccessible(true);
            // The private attr built by the overlay is reused as the options attribute, paired
            // with a bitmap decoded from MODEL_CROSS_RES through the SDK resource lookup.
            AVectorCrossAttr attr = (AVectorCrossAttr) attrField.get(amapCrossOverlay);
            CrossOverlayOptions options = new CrossOverlayOptions().setAttribute(attr).setRes(BitmapFactory.decodeResource(getResources(context), MODEL_CROSS_RES));
            return options;
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return null;
    }

    private static Object getQueueArray(AMap aMap) {
        try {
            Object glThread = getGLThread(aMap);
            if (glThread != null) {
                // Reads the same "q" field of the GL thread that clearQueueEvent empties.
                Field qField = glThread.getClass().getDeclaredField("q");
                qField.setAccessible(true);
                Object queueArray = qField.get(glThread);
                return queueArray;
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return null;
    }

    private static Class<?> getResourceUtilClass() throws Exception {
        // Declares a checked exception, so each caller wraps it in its own catch.
        return Class.forName(PACKAGE_PREFIX + CLASS_NAME_ResourceUtil);
    }

    /**
     * 获取合法的Resources.
     *
     * @param context 上下文
     * @return Resources
     */
    public static Resources getResources(Context context) {
        try {
            Class<?> resourceUtilClass = getResourceUtilClass();
            Method method = resourceUtilClass.getMethod(METHOD_getResources, Context.class);
            L.d(TAG, String.format("getResources() %s.%s(%s) invoke",
                    resourceUtilClass.getName(),
                    METHOD_getResources,
                    context));
            // Calls the static method "b" with the given context and casts the result to
            // Resources. Any failure returns null.
            return (Resources) method.invoke(null, context);
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return null;
    }

    private static IUiSettings getUiSettings(AMap aMap) {
        try {
            UiSettings uiSettings = aMap.getUiSettings();
            // Field "uiSettingsDelegate" is looked up on the runtime class of the UiSettings that
            // aMap returns.
            Field uiSettingsDelegateField = uiSettings.getClass().getDeclaredField("uiSettingsDelegate");
            uiSettingsDelegateField.setAccessible(true);
            Object uiSettingsDelegate = uiSettingsDelegateField.get(aMap.getUiSettings());
            if (uiSettingsDelegate instanceof IUiSettings) {
                IUiSettings mapUiSetting = (IUiSettings) uiSettingsDelegate;
                return mapUiSetting;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 填充界面元素.
     *
     * @param context        上下文
     * @param resourceId     界面样式
     * @param naviViewParent 父容器
     */
    public static View inflate(Context context, int resourceId, ViewGroup naviViewParent) {
        try {
            Class<?> resourceUtilClass = getResourceUtilClass();
            // int.class matches the primitive parameter, and invoke unboxes the boxed resourceId
            // when it makes the call.
            Method method = resourceUtilClass.getMethod(METHOD_inflate, Context.class, int.class, ViewGroup.class);
            L.d(TAG, String.format("inflate() %s.%s(%s, %s, %s) invoke",
                    resourceUtilClass.getName(),
                    METHOD_inflate,
                    context,
                    resourceId,
                    naviViewParent));
            return (View) method.invoke(null, context, resourceId, naviViewParent);
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return null;
    }

    public static void printGlThreadField(AMap aMap, String from) {
        try {
            Object glThread = AMapReflectUtil.getGLThread(aMap);
            if (glThread != null) {
                Class<?> glThreadClass = glThread.getClass();
                // Same traversal and logging as clearQueueEvent, but read-only.
                Field[] fields = glThreadClass.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    String fieldName = field.getName();
                    Object fieldValue = field.get(glThread);
                    L.d(TAG, String.format("from:%s filed(%s) = %s", from, fieldName, fieldValue));
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    public static void queueEvent(AMap aMap, Runnable r) {
        try {
            Object mapOverlayViewGroup = getMapOverlayViewGroup(aMap);
            if (mapOverlayViewGroup != null) {
                // Posts the runnable through the overlay group's public queueEvent method. If the
                // group cannot be found, for example after releaseMapOverlayViewGroup, the
                // runnable is dropped and never runs.
                Method queueEvent = mapOverlayViewGroup.getClass().getMethod("queueEvent", Runnable.class);
                queueEvent.invoke(mapOverlayViewGroup, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseInfoWindowDelegate(AMap aMap) {
        try {
            Object infoWindowDelegate = getInfoWindowDelegate(aMap);
            if (infoWindowDelegate != null) {
                // Nulls field "i" of the delegate found by getInfoWindowDelegate. Nothing happens
                // when that delegate is null.
                Field iField = infoWindowDelegate.getClass().getDeclaredField("i");
                iField.setAccessible(true);
                iField.set(infoWindowDelegate, null);
                L.d(TAG, "releaseInfoWindowDelegate() i:" + iField.toGenericString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseMapDelegate(AMap aMap) {
        try {
            IAMapDelegate mapDelegate = getMapDelegate(aMap);
            if (mapDelegate != null) {
                // Nulls field "B" on the map delegate's runtime class.
                Field BField = mapDelegate.getClass().getDeclaredField("B");
                BField.setAccessible(true);
                BField.set(mapDelegate, null);
                L.d(TAG, "releaseInfoWindowDelegate() B:" + BField.toGenericString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseMapOverlayViewGroup(AMap aMap) {
        try {
            IAMapDelegate mapDelegate = getMapDelegate(aMap);
            if (mapDelegate != null) {
                // Fields "f" to "l" of the overlay group are nulled one by one, and the group is
                // detached from the delegate last. A missing field stops the sequence there and
                // leaves "C" attached.
                Field cField = mapDelegate.getClass().getDeclaredField("C");
                cField.setAccessible(true);
                Object mapOverlayViewGroup = cField.get(mapDelegate);
                if (mapOverlayViewGroup != null) {
                    Field fField = mapOverlayViewGroup.getClass().getDeclaredField("f");
                    fField.setAccessible(true);
                    fField.set(mapOverlayViewGroup, null);

                    Field gField = mapOverlayViewGroup.getClass().getDeclaredField("g");
                    gField.setAccessible(true);
                    gField.set(mapOverlayViewGroup, null);

                    Field hField = mapOverlayViewGroup.getClass().getDeclaredField("h");
                    hField.setAccessible(true);
                    hField.set(mapOverlayViewGroup, null);

                    Field iField = mapOverlayViewGroup.getClass().getDeclaredField("i");
                    iField.setAccessible(true);
                    iField.set(mapOverlayViewGroup, null);

                    Field jField = mapOverlayViewGroup.getClass().getDeclaredField("j");
                    jField.setAccessible(true);
                    jField.set(mapOverlayViewGroup, null);

                    Field kField = mapOverlayViewGroup.getClass().getDeclaredField("k");
                    kField.setAccessible(true);
                    kField.set(mapOverlayViewGroup, null);

                    Field lField = mapOverlayViewGroup.getClass().getDeclaredField("l");
                    lField.setAccessible(true);
                    lField.set(mapOverlayViewGroup, null);

                    // Once "C" is null, getMapOverlayViewGroup returns null, so queueEvent,
                    // getGLThread, clearQueueEvent and printGlThreadField all stop doing anything.
                    cField.set(mapDelegate, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 地图资源清理工作，释放地图资源占用
     *
     * @param from 请求来源，用于日志追踪
     */
    public static void releaseResources(String from) {

        try {
            Class<?> resourceUtilClass = getResourceUtilClass();
            // Resolves the no-argument static "a" on the resource-util class and invokes it with a
            // null receiver.
            Method method = resourceUtilClass.getMethod(METHOD_releaseResources);
            method.invoke(null);
            L.d(TAG, String.format("releaseResources() %s.%s() invoke from:%s",
                    resourceUtilClass.getName(),
                    METHOD_releaseResources,
                    from));
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }


    public static void setCarCompassRadius(AbstractNaviView naviView, int radius) {
        // This and the other navi-view setters below follow the same pattern: they forward to the
        // manager and do nothing when it cannot be found. Exceptions thrown by the manager call
        // itself are not caught here.
        AMapNaviCoreEyrieViewManager naviCoreEyrieViewManager = getAMapNaviCoreEyrieViewManager(naviView);
        if (naviCoreEyrieViewManager != null) {
            naviCoreEyrieViewManager.setCarCompassRadius(radius);
        }
    }

    public static void setEaglePosition(AbstractNaviView naviView, float x, float y) {
        AMapNaviCoreEyrieViewManager naviCoreEyrieViewManager = getAMapNaviCoreEyrieViewManager(naviView);
        if (naviCoreEyrieViewManager != null) {
            naviCoreEyrieViewManager.setEaglePosition(x, y);
        }
    }


    public static void setModelCrossRes(int resId) {
        // Affects only later getModelCrossOverlayOptions calls; options already built keep their
        // bitmap.
        MODEL_CROSS_RES = resId;
    }


    public static void setPackagePrefix(String packagePrefix) {
        // Replaces the prefix for every later class lookup in this class, including the
        // resource-util class.
        PACKAGE_PREFIX = packagePrefix;
    }

    public static void setPagePadding(AbstractNaviView naviView, CoreMapViewPadding padding) {
        AMapNaviCoreEyrieViewManager naviCoreEyrieViewManager = getAMapNaviCoreEyrieViewManager(naviView);
        if (naviCoreEyrieViewManager != null) {
            naviCoreEyrieViewManager.setPagePadding(padding);
        }
    }


    public static void setResourcesUtilClassName(String curClassName) {

        // Only the short name is replaced; the current PACKAGE_PREFIX is still joined in front of
        // it.
        CLASS_NAME_ResourceUtil = curClassName;
    }

    public static void setShowCameraDistance(AbstractNaviView naviView, boolean isShow) {
        AMapNaviCoreEyrieViewManager naviCoreEyrieViewManager = getAMapNaviCoreEyrieViewManager(naviView);
        if (naviCoreEyrieViewManager != null) {
            naviCoreEyrieViewManager.setShowCameraDistance(isShow);
        }

    }

    public static void setWidgetSpeedEffective(AbstractNaviView naviView, boolean isShow) {
        AMapNaviCoreEyrieViewManager naviCoreEyrieViewManager = getAMapNaviCoreEyrieViewManager(naviView);
        if (naviCoreEyrieViewManager != null) {
            naviCoreEyrieViewManager.setWidgetSpeedEffective(isShow);
        }
    }


    public static void showLogoEnabled(boolean enable, AMap aMap) {
        // The flag is applied to both the UI settings delegate and the map delegate. The logo is
        // then marked as not hidden and refreshed so the change shows. These map-delegate calls
        // are not wrapped in a catch.
        IAMapDelegate mapDelegate = getMapDelegate(aMap);
        IUiSettings iUiSettings = getUiSettings(aMap);
        if (iUiSettings != null) {
            iUiSettings.setLogoEnable(enable);
        }
        L.d(TAG, "mapDelegate:" + mapDelegate);
        if (mapDelegate != null) {
            mapDelegate.showLogoEnabled(enable);
            mapDelegate.setHideLogoEnble(false);
            mapDelegate.refreshLogo();
        }
    }


    public static void updateMapViewIsNight(AbstractNaviView naviView, boolean isNight) {
        AMapNaviCoreEyrieViewManager naviCoreEyrieViewManager = getAMapNaviCoreEyrieViewManager(naviView);
        if (naviCoreEyrieViewManager != null) {
            naviCoreEyrieViewManager.updateMapViewIsNight(isNight);
        }
    }


    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        // The same agreement flag is passed to the map, search service, navigation and location
        // entry points. None of them is called when navigation is unsupported.
        if (CustomMadeManager.config().supportNavi()) {
            MapsInitializer.updatePrivacyAgree(context, isAgree);
            ServiceSettings.updatePrivacyAgree(context, isAgree);
            NaviSetting.updatePrivacyAgree(context, isAgree);
            AMapLocationClient.updatePrivacyAgree(context, isAgree);
        }
    }


    public static void updatePrivacyShow(Context context, boolean showPrivacy, boolean showContentView) {
        // The same two show flags go to all four SDK entry points, gated like updatePrivacyAgree.
        if (CustomMadeManager.config().supportNavi()) {
            MapsInitializer.updatePrivacyShow(context, showPrivacy, showContentView);
            ServiceSettings.updatePrivacyShow(context, showPrivacy, showContentView);
            NaviSetting.updatePrivacyShow(context, showPrivacy, showContentView);
            AMapLocationClient.updatePrivacyShow(context, showPrivacy, showContentView);
        }
    }

    public static int getMapShadowColor(boolean isNight) {
        if (isNight) {
            return SHADOW_COLOR_NIGHT;
        }
        return SHADOW_COLOR_DAY;
    }
}
