/*
 * Process-wide forwarding layer to the map engine's bridge implementation. getImpl lazily creates
 * one EngineBaiduBridge, whose constructor loads the implementation class reflectively by name and
 * keeps it in mImpl. Each interface call is then passed to mImpl unchanged; when the class could
 * not be loaded, calls do nothing and queries return fixed defaults (false, 0, null or -1), so
 * callers need not check whether the engine is present.
 */
package net.sytaren.baidumap.bridge;

import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import net.sytaren.baidumap.model.SafeAreaConfig;

public class EngineBaiduBridge implements EngineBaiduBridgeInterface {
    private static final String TAG = "BleNewBridge";
    /**
     * Null when the implementation class is missing or fails to construct; every method tests it
     * before forwarding.
     */
    private EngineBaiduBridgeInterface mImpl;

    private static EngineBaiduBridgeInterface sInstance = null;

    /**
     * Double-checked locking: the first test skips the lock once an instance exists, and the
     * second test inside the lock stops two threads that both saw null from building two bridges.
     */
    public static EngineBaiduBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (EngineBaiduBridge.class) {
                if (sInstance == null) {
                    sInstance = new EngineBaiduBridge();
                }
            }
        }
        return sInstance;
    }


    /**
     * Protected so that only subclasses or getImpl create instances; each construction repeats the
     * reflective load.
     */
    protected EngineBaiduBridge() {
        String tempClazz = "net.sytaren.engine.map.baidu.bridge.EngineBaiduBridge";
        StringBuffer buffer = new StringBuffer(tempClazz);
        // The loaded name is the base name plus the Impl suffix, so that class must exist under
        // exactly this name and implement EngineBaiduBridgeInterface.
        buffer.append("Impl");

        try {
            Class<? extends EngineBaiduBridgeInterface> clazz = (Class<? extends EngineBaiduBridgeInterface>) Class
                    .forName(buffer.toString());
            // newInstance needs an accessible no-argument constructor; any failure, including a
            // missing class or an exception thrown by that constructor, lands in the catch below.
            mImpl = clazz.newInstance();
        } catch (Exception e) {
            // The failure is only logged; the bridge stays usable as a no-op.
            Log.e(TAG, String.format("not support %s", buffer.toString()));
        }
    }

    public void activeBMap(OnActiveBaiduCallBack callback) {

        if (mImpl != null) {
            mImpl.activeBMap(callback);
        }
    }

    public void getBMapActive(OnActiveBaiduCallBack callback) {

        if (mImpl != null) {
            mImpl.getBMapActive(callback);
        }
    }

    /**
     * Returns false without calling the listener when no implementation is loaded.
     */
    public boolean showNaviProtocol(OnActionListener listener) {
        if (mImpl != null) {
            return mImpl.showNaviProtocol(listener);
        }
        return false;
    }

    @Override
    public void setOnNaviProtocolListener(onShowListener listener) {
        if (mImpl != null) {
            mImpl.setOnNaviProtocolListener(listener);
        }
    }

    @Override
    public void openAppInputKeyboard(EditText mEditText) {
        if (mImpl != null) {
            mImpl.openAppInputKeyboard(mEditText);
        }
    }

    @Override
    public void closeAppInputKeyboard() {
        if (mImpl != null) {
            mImpl.closeAppInputKeyboard();
        }
    }

    @Override
    public void openCarNumSettingPage(String carType, String carNumber, String prov, int motorCC) {
        if (mImpl != null) {
            mImpl.openCarNumSettingPage(carType, carNumber, prov, motorCC);
        }
    }

    @Override
    public void onHomeBtnClick(Context context) {
        if (mImpl != null) {
            mImpl.onHomeBtnClick(context);
        }
    }

    @Override
    public void onBackBtnClick(boolean isAppOnBackground) {
        if (mImpl != null) {
            mImpl.onBackBtnClick(isAppOnBackground);
        }
    }

    @Override
    public void onPlayTTSText(String text, int queueMode, String utteranceId) {
        if (mImpl != null) {
            mImpl.onPlayTTSText(text, queueMode, utteranceId);
        }
    }

    @Override
    public int onTTSStatus() {
        if (mImpl != null) {
            return mImpl.onTTSStatus();
        }
        return 0;
    }

    @Override
    public void notifyNaviStatus(boolean naviStatus) {
        if (mImpl != null) {
            mImpl.notifyNaviStatus(naviStatus);
        }
    }

    @Override
    public boolean isScreenCircle() {
        if (mImpl != null) {
            return mImpl.isScreenCircle();
        }
        return false;
    }

    @Override
    public void onMemberLeftBcst() {
        if (mImpl != null) {
            mImpl.onMemberLeftBcst();
        }
    }

    @Override
    public boolean isMirrorLand() {
        if (mImpl != null) {
            return mImpl.isMirrorLand();
        }
        return false;
    }

    @Override
    public SafeAreaConfig getSafeAreaConfig() {
        if (mImpl != null) {
            return mImpl.getSafeAreaConfig();
        }
        return null;
    }

    @Override
    public float getNaviCardRatio(Context context) {
        if (mImpl != null) {
            return mImpl.getNaviCardRatio(context);
        }
        return -1;
    }

    /**
     * Both callbacks have empty defaults, so implementers override only what they need; onError
     * receives an int and a String from the implementation.
     */
    public interface OnActiveBaiduCallBack {
        default void onSuccess() {
        }

        default void onError(int paramInt1, String paramString) {
        }
    }

    /**
     * All three hooks default to no-ops, so a listener may implement any subset of onShow, onAgree
     * and onRefuse.
     */
    public interface onShowListener {
        default void onShow(boolean isShow) {
        }

        default void onAgree() {
        }

        default void onRefuse() {
        }

    }

}
