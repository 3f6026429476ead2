/*
 * Declares the operations the map module asks of its host engine: map activation, navigation
 * protocol prompts, keyboard control, the car number page, home and back buttons, TTS playback and
 * status, navigation status and several display queries. EngineBaiduBridge implements it by
 * forwarding to a class loaded at runtime.
 */
package net.sytaren.baidumap.bridge;

import android.content.Context;
import android.widget.EditText;

import net.sytaren.baidumap.model.SafeAreaConfig;

public interface EngineBaiduBridgeInterface {
    void activeBMap(EngineBaiduBridge.OnActiveBaiduCallBack callback);

    void getBMapActive(EngineBaiduBridge.OnActiveBaiduCallBack callback);
    /**
     * 判断是否需要弹出导航协议
     *
     */
    boolean showNaviProtocol(OnActionListener listener);

    void setOnNaviProtocolListener(EngineBaiduBridge.onShowListener listener);

    void openAppInputKeyboard(EditText mEditText);

    void closeAppInputKeyboard();

    /**
     * motorCC is an int while the car type, car number and province are Strings.
     */
    void openCarNumSettingPage(String carType, String carNumber, String prov, int motorCC);

    void onHomeBtnClick(Context context);

    void onBackBtnClick(boolean isAppOnBackground);

    void onPlayTTSText(String tips, int queueMode, String utteranceId);

    int onTTSStatus();

    void notifyNaviStatus(boolean isOnNaviRouteGuider);

    boolean isScreenCircle();

    void onMemberLeftBcst();

    boolean isMirrorLand();

    SafeAreaConfig getSafeAreaConfig();

    float getNaviCardRatio(Context context);

    /**
     * Unlike EngineBaiduBridge.onShowListener, both methods here are abstract, so implementers
     * must supply each one.
     */
    interface OnActionListener {
        void onAgree();

        void onRefuse();
    }
}
