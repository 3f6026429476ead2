/*
 * Decides whether navigation may run under an AMap navigation license and binds or unbinds the
 * device through AMapNaviLicense. The constructor probes for the SDK's license classes; when they
 * are absent, binding and unbinding report success at once without touching the SDK. setupBinding
 * checks device id, login and map activation, then either sets up the license directly or first
 * asks a binding backend through MidetoLicenseUtil. A successful bind is saved as device id and
 * user id JSON in SpUtil and reloaded by the next instance. setMotoAuthUser must supply the user
 * before setupBinding, since the paths that reach a bind fail with a login error while it is null.
 */
package net.fennora.sytaren.navi.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviLicense;
import com.amap.api.navi.enums.AMapLicenseState;
import com.amap.api.reflect.AMapReflectUtil;
import com.baidu.bmfmap.R;

import java.util.Arrays;
import java.util.Objects;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.entity.EcMotoAuthUser;
import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.response.GaoDeBindingInfoResponse;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.map_license.MapLicenseManager;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.DeviceInfoUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AMapLicenseUtil {

    /**
     * App-defined failure codes given to OnResultCallBack.onFailure; BIND_FAIL and UNBIND_FAIL
     * otherwise pass the SDK's own code through unchanged.
     */
    public static final int ERROR_CODE_MOTO_NEED_CONNECT = -6;
    public static final int ERROR_CODE_MOTO_NEED_LOGIN = -5;
    public static final int ERROR_CODE_MOTO_NEED_MANUAL_CONFIRM_BIND = -7;
    public static final int ERROR_CODE_MOTO_EC_CHECK_BIND_FAIL = -8;
    public static final int ERROR_CODE_MOTO_ACTIVE_COUNT_NO_REMAIN = -9;
    public static final int ERROR_CODE_MOTO_NO_LICENSE_COUNT = -10;

    static {
        Arrays.asList("com.lxt.cfmoto", "com.lxt.cfmoto.dev", "com.cfmoto", "com.cfmoto.dev");
    }

    /**
     * Identity of the last successful bind, persisted under the AMapLicenseUtil preference key and
     * compared with the current device and user to decide whether the backend check can be
     * skipped.
     */
    static class LocalLicenseState {
        String deviceId;
        String userId;

        LocalLicenseState(String deviceID, String userId) {
            this.deviceId = deviceID;
            this.userId = userId;
        }

        /**
         * Returns null for null or empty input and for JSON that cannot be parsed or lacks either
         * key, so a first run yields no stored state.
         */
        public static LocalLicenseState parseJson(String json) {
            try {
                if (json != null && json.length() > 0) {
                    JSONObject obj = new JSONObject(json);
                    String deviceId = obj.getString("deviceID");
                    String userId = obj.getString("userId");
                    return new LocalLicenseState(deviceId, userId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Uses the same two keys parseJson reads, so convertJson output round-trips through
         * parseJson.
         */
        public JSONObject convertJson(){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceID", deviceId);
                jsonObject.put("userId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            LocalLicenseState that = (LocalLicenseState) obj;
            // Both fields must match; states that are equal here also share a hashCode because
            // hashCode uses the same two fields.
            return this.deviceId.equals(that.deviceId) && this.userId.equals(that.userId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceId, userId);
        }

        @Override
        public String toString() {
            return convertJson().toString();
        }
    }

    private MidetoLicenseUtil midetoLicenseUtil;

    /**
     * Adapts the map activation callback: a true activation is reported as success, false as
     * ERROR_CODE_MOTO_NO_LICENSE_COUNT with a localized message.
     */
    private static final class AMapActivateCallImpl extends MapLicenseManager.ActivateCallBackImpl {

        private final OnResultCallBack callback;

        public AMapActivateCallImpl(OnResultCallBack callback) {
            super(1);
            this.callback = callback;
        }

        @Override
        public boolean callActivate(boolean isActivate) {
            if (isActivate) {
                callback.onSuccess();
            } else {
                callback.onFailure(ERROR_CODE_MOTO_NO_LICENSE_COUNT,
                        MainApplication.getInstance().getString(net.fennora.sytaren.navi.R.string.ec_amap_no_count));
            }
            return true;
        }
    }

    /**
     * Receives the outcome of setupBinding and unBindDevice; some SDK states and an absent device
     * id lead to neither method being called.
     */
    public interface OnResultCallBack {
        void onSuccess();

        void onFailure(int code, String msg);
    }

    /**
     * Set only by setMotoAuthUser; null means no logged-in user for binding.
     */
    private EcMotoAuthUser motoAuthUser;
    /**
     * When non-empty, replaces the car id from SpUtil.getCarHuid as the device id used for binding
     * and unbinding.
     */
    private String customDeviceId;

    /**
     * Fixed in the constructor; false makes binding and unbinding succeed immediately and
     * isBindMoto return true.
     */
    private boolean naviLicenseSupported;
    /**
     * In-memory copy of the persisted bind; null when nothing is stored or license support is off,
     * and replaced on each BIND_SUCCESS.
     */
    private LocalLicenseState localLicenseState = null;

    /**
     * Becomes true only on BIND_SUCCESS; afterwards setupBinding reports success on the direct
     * path without calling the SDK again for the life of this object.
     */
    private boolean setupLicenseInvoked = false;

    public AMapLicenseUtil() {
        try {
            // Calling init loads that class so its static block applies its reflect settings
            // first; the setters below run afterwards and overwrite the package prefix, resource
            // class name and cross resource whenever the listener class exists.
            CFMOTOAMapLicenseUtil.init();
            // If the license listener class is missing, license support is off and
            // localLicenseState and midetoLicenseUtil stay null.
            Class.forName("com.amap.api.navi.AMapLicenseListener");
            AMapReflectUtil.setPackagePrefix("com.amap.api.col.3nsl.");
            AMapReflectUtil.setResourcesUtilClassName("hy");
            AMapReflectUtil.setModelCrossRes(R.drawable.bn_ic_normal_hd_setting);
            naviLicenseSupported = true;
            localLicenseState = loadLocalLicenseState();
            midetoLicenseUtil = new MidetoLicenseUtil();
        } catch (ClassNotFoundException exception) {
            L.e("AMapLicenseUtil", "not support new moto navi");
            naviLicenseSupported = false;
        }
    }

    /**
     * Only the user id is compared, not the device: stored user A with current user A counts as
     * bound on any device, while a null user or no stored state counts as unbound unless license
     * support is off.
     */
    public boolean isBindMoto() {
        if (localLicenseState != null && motoAuthUser != null &&
                TextUtils.equals(localLicenseState.userId, motoAuthUser.getUserId())) {
            return true;
        }
        return !naviLicenseSupported;
    }

    public void setMotoAuthUser(EcMotoAuthUser motoAuthUser, String customDeviceId) {
        this.motoAuthUser = motoAuthUser;
        this.customDeviceId = customDeviceId;
        L.d("AMapLicenseUtil", "setMotoAuthUser() user = " + motoAuthUser + ", deviceID = " + customDeviceId);
    }

    public void setupBinding(AMapNavi aMapNavi, boolean isManual, OnResultCallBack callback) {
        if (!naviLicenseSupported) {
            L.e("AMapLicenseUtil", "setupBinding() not support navi License");
            callback.onSuccess();
            return;
        }

        Context context = MainApplication.getInstance();

        // An empty custom id falls back to the stored car id, which may itself be null or empty.
        String deviceID = (customDeviceId != null && customDeviceId.length() != 0) ? customDeviceId : SpUtil.getCarHuid(context);
        String phoneId = AppUtil.getImei(context);

        String deviceName = DeviceInfoUtil.getDeviceName();
        // A null or empty device name falls back to the build brand and model joined by a space.
        String bindName = deviceName != null && deviceName.length() != 0 ? deviceName : (Build.BRAND + " " + Build.MODEL);
        String linkChannel = ChannelUtil.getLinkChannel(context);
        L.d("AMapLicenseUtil", String.format("setupBinding() customDeviceID(%s) deviceID(%s) phoneId(%s) deviceName(%s) channel(%s) manualConfirmBind(%s) (%s)",
                customDeviceId, deviceID, phoneId, bindName, linkChannel, isManual, motoAuthUser));

        // Without a provider key a missing device id means the vehicle must connect first; with
        // one the same gap is reported as a login failure just below.
        if (!KeyConfig.sdkConfig().isProviderAmapKey() && (deviceID == null || deviceID.length() == 0)) {
            callback.onFailure(ERROR_CODE_MOTO_NEED_CONNECT, context.getString(net.fennora.sytaren.navi.R.string.ec_moto_connect_first));
            return;
        }

        if (KeyConfig.sdkConfig().isProviderAmapKey()) {
            if (deviceID == null || deviceID.length() == 0) {
                callback.onFailure(ERROR_CODE_MOTO_NEED_LOGIN, context.getString(net.fennora.sytaren.navi.R.string.ec_moto_need_login));
                return;
            }

            if (motoAuthUser == null || TextUtils.isEmpty(motoAuthUser.getUserId())) {
                callback.onFailure(ERROR_CODE_MOTO_NEED_LOGIN, context.getString(net.fennora.sytaren.navi.R.string.ec_moto_need_login));
                return;
            }
        }

        // In non-provider mode an inactive map license is activated first; this call then ends
        // with the activation result and no binding is attempted.
        if (naviLicenseSupported && !MapLicenseManager.getManager().isActiveAmap() && !KeyConfig.sdkConfig().isProviderAmapKey()) {
            MapLicenseManager.getManager().activeMap(new AMapActivateCallImpl(callback));
            return;
        }

        // Reached in non-provider mode after activation is confirmed; a user id is needed both for
        // the state match and for the SDK setup.
        if (motoAuthUser == null || TextUtils.isEmpty(motoAuthUser.getUserId())) {
            callback.onFailure(ERROR_CODE_MOTO_NEED_LOGIN, context.getString(net.fennora.sytaren.navi.R.string.ec_moto_need_login));
            return;
        }

        // Provider mode always takes the direct path; otherwise it is taken only when the stored
        // device and user equal the current pair, so the same user on a new device fails the match
        // and goes to the backend query.
        if (KeyConfig.sdkConfig().isProviderAmapKey() || (localLicenseState != null && localLicenseState.equals(new LocalLicenseState(deviceID, motoAuthUser.getUserId())))) {
            L.d("AMapLicenseUtil", "setupBinding() localLicenseState = " + localLicenseState + ", setupLicenseInvoked = "
                    + setupLicenseInvoked);
            if (!setupLicenseInvoked) {
                doSetupLicense(aMapNavi, motoAuthUser, deviceID, phoneId, bindName, linkChannel, callback);
            } else {
                callback.onSuccess();
            }
        } else {
            // A manual confirmation skips the backend query and binds at once.
            if (isManual) {
                doSetupLicense(aMapNavi, motoAuthUser, deviceID, phoneId, bindName, linkChannel, callback);
            } else {
                midetoLicenseUtil.getBindingInfo(motoAuthUser, deviceID, phoneId, bindName, linkChannel, new BaseJsonHttpResponseListener<GaoDeBindingInfoResponse>() {
                    @Override
                    public void onSuccess(GaoDeBindingInfoResponse result, String tag) {
                        int gaoDeBindResult = result.getBind_status();
                        int leftCount = result.getAvailable_count();
                        // A bind_status of 1 goes straight to SDK setup; any other status is
                        // judged by available_count.
                        if (gaoDeBindResult == 1) {
                            doSetupLicense(aMapNavi, motoAuthUser, deviceID, phoneId, bindName, linkChannel, callback);
                            return;
                        }
                        // E.g. 2 remaining gives NEED_MANUAL_CONFIRM_BIND with 2 formatted into
                        // the message; 0 or less gives ACTIVE_COUNT_NO_REMAIN.
                        if (leftCount > 0) {
                            String message = String.format(MainApplication.getInstance().getString(net.fennora.sytaren.navi.R.string.ec_moto_active_count), leftCount);
                            callback.onFailure(ERROR_CODE_MOTO_NEED_MANUAL_CONFIRM_BIND, message);
                        } else {
                            callback.onFailure(ERROR_CODE_MOTO_ACTIVE_COUNT_NO_REMAIN, context.getString(net.fennora.sytaren.navi.R.string.ec_moto_active_count_remain_none));
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String tag) {
                        // Any failure of the backend query maps to
                        // ERROR_CODE_MOTO_EC_CHECK_BIND_FAIL with a fixed message.
                        callback.onFailure(ERROR_CODE_MOTO_EC_CHECK_BIND_FAIL, "后台查询超时，请稍后重试");
                    }
                });
            }
        }
    }

    public boolean supportLicense() {
        return naviLicenseSupported;
    }

    public void unBindDevice(AMapNavi aMapNavi, OnResultCallBack callBack) {
        if (!naviLicenseSupported) {
            L.e("AMapLicenseUtil", "not support navi License");
            callBack.onSuccess();
            return;
        }
        // Same device id choice as setupBinding: a non-empty custom id, else the stored car id.
        String iccidDeviceId = customDeviceId != null && customDeviceId.length() != 0 ? customDeviceId : SpUtil.getCarHuid(MainApplication.getInstance());
        // With no device id the method returns without calling either callback method.
        if (iccidDeviceId == null) {
            L.e("AMapLicenseUtil", "deviceID is null");
            return;
        }
        AMapNaviLicense.unBindDeviceLicense(aMapNavi, iccidDeviceId, (aMapLicenseState, code, message) -> {
            L.d("AMapLicenseUtil", "unBindDevice() aMapLicenseState = " + aMapLicenseState + ", code = " + code + ", message = "
                    + message);
            // States other than the two unbind results are only logged.
            switch (aMapLicenseState) {
                case UNBIND_SUCCESS:
                    callBack.onSuccess();
                    break;
                case UNBIND_FAIL:
                    callBack.onFailure(code, message);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Turns on native-library logging, then asks the SDK to bind deviceID to the user's id; phone
     * id, name and channel are only carried through for the backend reports in applyLicenseResult.
     */
    private void doSetupLicense(AMapNavi aMapNavi, EcMotoAuthUser motoAuthUser, String deviceID, String phoneId, String deviceName,
                                String channelId,
                                OnResultCallBack callback) {
        AMapNaviLicense.setLicenseNativeLibLog(aMapNavi, true);
        AMapNaviLicense.setupLicense(aMapNavi, deviceID, motoAuthUser.getUserId(), (aMapLicenseState, code, message) -> applyLicenseResult(callback, deviceID, motoAuthUser, phoneId, deviceName, channelId, aMapLicenseState, code, message));
    }

    private void applyLicenseResult(OnResultCallBack callback, String deviceID, EcMotoAuthUser motoAuthUser, String phoneId, String deviceName, String channelId, AMapLicenseState aMapLicenseState, int code, String message) {
        L.d("AMapLicenseUtil", "setupLicense() aMapLicenseState = " + aMapLicenseState + ", code = " + code + ", message = " + message);
        switch (aMapLicenseState) {
            // Success is reported before the state is saved, so the callback runs while
            // localLicenseState still holds the previous bind.
            case BIND_SUCCESS: {
                setupLicenseInvoked = true;
                callback.onSuccess();
                localLicenseState = new LocalLicenseState(deviceID, motoAuthUser.getUserId());
                // Saved under the key loadLocalLicenseState reads, so the next instance starts
                // with this bind.
                SpUtil.put(MainApplication.getInstance(), "AMapLicenseUtil", localLicenseState.convertJson().toString());
                if (!KeyConfig.sdkConfig().isProviderAmapKey()) {
                    midetoLicenseUtil.uploadBindingInfo(motoAuthUser, deviceID, phoneId, deviceName, channelId);
                }
            }
            break;
            case BIND_FAIL: {
                // SDK code 3 is mapped to the no-remaining-count error and, outside provider mode,
                // reported to the backend; other codes pass through with the SDK message.
                if (code == 3) {
                    callback.onFailure(ERROR_CODE_MOTO_ACTIVE_COUNT_NO_REMAIN, MainApplication.getInstance().getString(net.fennora.sytaren.navi.R.string.ec_moto_active_count_remain_none));
                    if (!KeyConfig.sdkConfig().isProviderAmapKey()) {
                        midetoLicenseUtil.reportNoCount(motoAuthUser, deviceID, phoneId, deviceName, channelId);
                    }
                } else {
                    callback.onFailure(code, message);
                }
            }
            break;
            // Other states change nothing and invoke no callback.
            default:
                break;
        }
    }

    private LocalLicenseState loadLocalLicenseState() {
        // An unset preference yields the empty default, which parseJson turns into null.
        return LocalLicenseState.parseJson(SpUtil.getString(MainApplication.getInstance(), "AMapLicenseUtil", ""));
    }
}
