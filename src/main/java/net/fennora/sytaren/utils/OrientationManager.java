/*
 * Decides whether the projected mirror display counts as landscape or portrait, and picks a screen
 * type and a home card layout from its size. calculateMirrorOrientation works out an orientation
 * code from the capture request, then from the connected client's info, then from width against
 * height. Callers store results on the lazily created singleton through setMirrorOrientation and
 * setMirrorSize. isMirrorLand, isPort, isLand and getMirrorScreenType then read that shared state.
 * The static helpers read the capture and view area configuration afresh on every call.
 */
package net.fennora.sytaren.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;

public class OrientationManager {

    /**
     * Values returned by getMirrorScreenType; the three landscape values come first, followed by
     * the two portrait ones.
     */
    public static final int MIRROR_SCREEN_TYPE_OF_LAND_DEFAULT = 0;
    public static final int MIRROR_SCREEN_TYPE_OF_LAND_WIDE = 1; //宽屏 2.2 及以上
    public static final int MIRROR_SCREEN_TYPE_OF_LAND_SQUARE = 2; //方屏 1.33 及以内
    public static final int MIRROR_SCREEN_TYPE_OF_PORT_DEFAULT = 3;
    public static final int MIRROR_SCREEN_TYPE_OF_PORT_SQUARE = 4; //竖向方屏

    /**
     * Marker with no members, kept at runtime, put on ints, parameters and methods that hold one
     * of the MIRROR_SCREEN_TYPE_OF_ constants.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
    public @interface MirrorScreenType {
    }

    /**
     * Created on first use by get(); every caller shares this one instance and its mirror
     * orientation and size fields.
     */
    private static OrientationManager mInstance;

    // 0 未知, 1 横屏, 2 竖屏
    private int mirrorOrientation = 0;

    private OrientationManager() {

    }

    /**
     * The null check is repeated inside the class lock, so two threads that both see null still
     * create only one instance.
     */
    public static OrientationManager get() {
        if (mInstance == null) {
            synchronized (OrientationManager.class) {
                if (mInstance == null) {
                    mInstance = new OrientationManager();
                }
            }
        }
        return mInstance;
    }

    //计算屏幕方向
    public static int calculateMirrorOrientation(int width, int height, int displayId) {
        L.d("OrientationManager", String.format("getVirtualDisplayOrientation() width:%s height:%s displayId:%s", width, height, displayId));

        // request orientation
        Protocol.ReqConfigCapture config = MediaProjectService.getInstance().getReqConfigCapture(displayId);
        // The capture request wins when it gives a nonzero orientation: its codes 1 and 3 map to
        // landscape (1), and 2 and 4 map to portrait (2). Any other nonzero code falls through to
        // the next source.
        if (config != null && config.getOrientation() != 0) {
            int orientation = config.getOrientation();
            switch (orientation) {
                case 1:
                case 3: {
                    return 1;
                }
                case 2:
                case 4: {
                    return 2;
                }
            }
        }

        // phone settings
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        // Client info is consulted only while the connection is in progress, and a nonzero screen
        // type from it is returned unchanged. If no source decides, a wider than tall size gives 1
        // and anything else gives 2, e.g. 800x1280 gives 2.
        if (pxcForCar.isConnecting()) {
            ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
            if (clientInfo != null) {
                int type = clientInfo.getScreenType();
                if (type != 0) {
                    return type;
                }
            }
        }

        // auto fill
        return width > height ? 1 : 2;
    }

    /**
     * 设置镜像的投影仪的视图方向
     */
    public void setMirrorOrientation(int orientation, String from) {
        // Stores the code without range checks; only a value of exactly 1 makes isMirrorLand true.
        this.mirrorOrientation = orientation;
        L.d("OrientationManager", String.format("setMirrorOrientation() mirrorOrientation:%s from:%s", formatMirrorOrientation(orientation), from));
    }

    public int getMirrorOrientation() {
        return this.mirrorOrientation;
    }

    /**
     * Any Activity context is treated as portrait whatever the mirror state is; other contexts,
     * including null, go by the stored mirror orientation.
     */
    public boolean isPort(Context context) {
        if (context instanceof Activity) {
            return true;
        }
        return isMirrorPort();
    }

    public boolean isLand(Context context) {
        boolean isLand = !isPort(context);
        L.d("OrientationManager", "isLand: " + isLand);
        return isLand;
    }

    private boolean isMirrorPort() {
        return !isMirrorLand();
    }

    public boolean isMirrorLand() {
        // On an LHU build the mirror is always landscape, ignoring the stored orientation.
        if (BuildConfigBridge.getImpl().isLHU()) {
            return true;
        }
        return 1 == mirrorOrientation;
    }

    /**
     * 是否是安全竖屏区域
     */
    public boolean isSafeAreaPort(Context context) {
        // The size starts as the capture request's device size. It is replaced by the first view
        // area's size, then by that area's safe area when one exists, so the most specific area
        // decides. Without a capture request the answer falls back to isPort.
        Protocol.ReqConfigCapture reqConfig = MediaProjectService.getInstance().getReqConfigCapture();
        if (reqConfig != null) {
            int supportWidth = reqConfig.getDeviceWidth();
            int supportHeight = reqConfig.getDeviceHeight();
            Protocol.ViewAreaConfig viewAreaConfig = MediaProjectService.getInstance().getViewAreaConfig();
			if (viewAreaConfig != null && viewAreaConfig.getViewAreas() != null) {
				Protocol.ViewArea viewArea = viewAreaConfig.getViewAreas().get(0);
				if (viewArea != null) {
					supportWidth = viewArea.getWidth();
					supportHeight = viewArea.getHeight();
					Protocol.ViewArea safeArea = viewArea.getSafeArea();
					if (safeArea != null) {
						supportWidth = safeArea.getWidth();
						supportHeight = safeArea.getHeight();
					}
				}
			}
            // Portrait means strictly taller than wide, e.g. a 720x1280 safe area gives 1.78 and
            // returns true, while a square area returns false.
            return 1.0f * supportHeight / supportWidth > 1;
        }
        return OrientationManager.get().isPort(context);
    }

    /**
     * Set together by setMirrorSize; getMirrorScreenType reads the width and height, and
     * mirrorRatio is only returned by getMirrorRatio.
     */
    private float mirrorRatio;
    private int mirrorWidth;
    private int mirrorHeight;

    public float getMirrorRatio() {
        return this.mirrorRatio;
    }

    public void setMirrorSize(int width, int height) {
        this.mirrorWidth = width;
        this.mirrorHeight = height;
        // Float division, so 1920x720 gives a ratio of about 2.67.
        this.mirrorRatio = width * 1.0f / height;
    }

    public int getMirrorWidth() {
        return this.mirrorWidth;
    }

    public int getMirrorHeight() {
        return this.mirrorHeight;
    }

    @OrientationManager.MirrorScreenType
    public int getMirrorScreenType() {
        // Passes null so the Activity shortcut never applies and the type comes only from the
        // stored size and orientation.
        int type = getMirrorScreenType(null);
        L.d("OrientationManager", "getMirrorScreenType: " + type);
        return type;
    }

    @OrientationManager.MirrorScreenType
    public int getMirrorScreenType(Context context) {
        if (context instanceof Activity) {
            return MIRROR_SCREEN_TYPE_OF_PORT_DEFAULT;
        }
        float width = mirrorWidth;
        float height = mirrorHeight;
        // Until setMirrorSize has stored a positive width and height, the landscape default is
        // returned, whatever the orientation.
        if (width <= 0 || height <= 0) {
            return MIRROR_SCREEN_TYPE_OF_LAND_DEFAULT;
        }
        boolean isLand = isMirrorLand();
        // Worked cases: landscape 1920x720 gives 2.67, which is at least 2.2, so WIDE; landscape
        // 1280x720 gives 1.78, so DEFAULT; landscape 1024x768 gives 1.33, which is not above 1.33,
        // so SQUARE.
        float ratio = width / height;
        if (isLand) {
            if (ratio >= 2.2f) {
                //超宽屏
                return MIRROR_SCREEN_TYPE_OF_LAND_WIDE;
            } else if (ratio > 1.33f) {
                //16:9
                return MIRROR_SCREEN_TYPE_OF_LAND_DEFAULT;
            } else {
                //接近方屏
                return MIRROR_SCREEN_TYPE_OF_LAND_SQUARE;
            }
        } else {
            // In portrait the ratio is still width over height, so 1080x1200 gives 0.9 and returns
            // PORT_SQUARE, while 720x1280 gives 0.56 and returns PORT_DEFAULT.
            if (ratio > 0.84f) {
                //3:4 square
                return MIRROR_SCREEN_TYPE_OF_PORT_SQUARE;
            } else {
                //窄屏
                return MIRROR_SCREEN_TYPE_OF_PORT_DEFAULT;
            }
        }
    }

    /**
     * 根据宽高比计算首页卡片数量，横屏和竖屏分别计算
     */
    public static int calculateHomeCardSize(boolean isLand, int width, int height) {
        // Landscape divides width by height: 1024x768 (1.33) gives 3 cards, 1280x720 (1.78) gives
        // 4, 1920x720 (2.67) gives 6.
        if (isLand) {
            //横屏
            float ratio = width * 1.0f / height;
            if (ratio <= 1.4f) {
                return 3;
            } else if (ratio <= 1.9f) {
                return 4;
            } else if (ratio <= 2.2f) {
                return 5;
            } else {
                return 6;
            }
        } else {
            //竖屏
            float ratio = height * 1.0f / width;
            // Portrait divides height by width, so taller screens give larger ratios and fewer
            // cards: 720x1280 gives 1.78 and 3 cards, while 1280x720 passed as portrait gives 0.56
            // and 4.
            if (ratio <= 0.5f) {
                return 5;
            } else if (ratio <= 0.85f) {
                return 4;
            } else {
                return 3;
            }
        }
    }

    /**
     * 根据宽高比计算首页卡片网格（列数 x, 行数 y），横屏和竖屏分别计算
     */
    public static Point calculateHomeCardGrid(boolean isLand, int width, int height) {
        // The returned Point holds columns in x and rows in y; landscape always uses two rows and
        // only the width-over-height ratio picks 4 or 5 columns.
        Point ret = new Point();
        if (isLand) {
            //横屏
            float ratio = width * 1.0f / height;
            if (ratio >= 2.2f) {
                ret.x = 5;
                ret.y = 2;
            } else {
                ret.x = 4;
                ret.y = 2;
            }
        } else {
            //竖屏
            float ratio = width * 1.0f / height;
            // Portrait also divides width by height: 1024x768 (1.33) gives 3x4, 1200x1000 (1.2)
            // gives 4x4, and 720x1280 (0.56) gives 4x3.
            if (ratio >= 1.3f) {
                ret.x = 3;
                ret.y = 4;
            } else if (ratio > 1.1) {
                ret.x = 4;
                ret.y = 4;
            } else {
                ret.x = 4;
                ret.y = 3;
            }
        }
        return ret;
    }

    /**
     * 是否使用简易布局（圆形仪表或根据配置计算）
     */
    public static boolean isSimpleLayout(){
        boolean isSimple = false;
        boolean isLogSimple1 = false;
        boolean isLogSimple2 = false;
        boolean isLogSimple3 = false;
        // 是否是圆形仪表
        Protocol.ReqConfigCapture reqConfig = MediaProjectService.getInstance().getReqConfigCapture();
        // Three sources are tried in order, and each later one runs only while the result is still
        // false, so the first true answer wins. The capture request counts only when it gives a
        // nonzero orientation, and it is simple only for screen shape code 2.
        if (reqConfig != null && reqConfig.getOrientation() != 0) {
            isLogSimple1 = reqConfig.getScreenShape() == 2;
            isSimple = isLogSimple1;
            L.d("OrientationManager", "isSimpleLayout 01是否是圆形仪表: " + isLogSimple1);
        }


        // 是否是简易布局
        if (!isSimple) {
            // When the view area config has a physical screen size, the layout is simple whenever
            // calShowNorMode returns false for that size, the mirror feature and the safe area.
            Protocol.ViewAreaConfig viewAreaConfig = MediaProjectService.getInstance().getViewAreaConfig();
            if (viewAreaConfig != null && viewAreaConfig.getScreenPhysicsSize() != null) {
                boolean showNorMode = viewAreaConfig.calShowNorMode(viewAreaConfig.getScreenPhysicsSize(),
                        viewAreaConfig.getMirrorFeature(),
                        viewAreaConfig.getSafeArea());
                isSimple =  !showNorMode;
                isLogSimple2 = isSimple;
                L.d("OrientationManager", "isSimpleLayout 02根据配置来计算是否是简易布局: " + isLogSimple2);
            }
        }

        // The client info is read without checking isConnecting, unlike in
        // calculateMirrorOrientation; a missing client info counts as not simple.
        if (!isSimple) {
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
            isLogSimple3 = clientInfo != null && clientInfo.getScreenShape() == 2;
            isSimple = isLogSimple3;
            L.d("OrientationManager", "isSimpleLayout 03是否是圆形仪表: " + isLogSimple3);
        }

        return isSimple;
    }

    @Deprecated
    public static boolean isScreenCircle() {
        // request orientation
        Protocol.ReqConfigCapture config = MediaProjectService.getInstance().getReqConfigCapture();
        // Unlike isSimpleLayout, each source's answer here is final: a capture request with a
        // nonzero orientation returns its shape test even when that is false, and the client info
        // is read only when the view area config lacks a physical size.
        if (config != null && config.getOrientation() != 0) {
            L.d("OrientationManager", "isScreenCircle 01 " + config.getScreenShape());
            return config.getScreenShape() == 2;
        }

        Protocol.ViewAreaConfig viewAreaConfig = MediaProjectService.getInstance().getViewAreaConfig();
        if (viewAreaConfig != null && viewAreaConfig.getScreenPhysicsSize() != null) {
            L.d("OrientationManager", "isScreenCircle 02 ");
            return !viewAreaConfig.calShowNorMode(viewAreaConfig.getScreenPhysicsSize(),
                    viewAreaConfig.getMirrorFeature(),
                    viewAreaConfig.getSafeArea());
        } else {
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
            L.d("OrientationManager", "isScreenCircle 03 ");
            return clientInfo != null && clientInfo.getScreenShape() == 2;
        }
    }

    public static String formatMirrorOrientation(int orientation) {
        // Used in log messages; codes other than 0, 1 and 2 are printed as their plain number.
        switch (orientation) {
            case 1: {
                return "LAND";
            }
            case 2: {
                return "PORT";
            }
            case 0: {
                return "UNKNOWN";
            }
            default: {
                return Integer.toString(orientation);
            }
        }
    }
}
