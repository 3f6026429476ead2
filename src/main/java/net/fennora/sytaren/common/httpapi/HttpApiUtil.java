/*
 * Holds request header names and builds the client and device metadata sent with HTTP calls.
 * Client data (package, version name and code, build hash, channel) and device data (IMEI) are put
 * into JSON objects, and the JSON text is Base64-encoded into header-ready strings. If filling a
 * JSON object fails, the error is printed and the partly filled object is still returned, so a
 * header can lack fields instead of failing.
 */
package net.fennora.sytaren.common.httpapi;

import android.text.TextUtils;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.utils.Base64Encoder;
import net.fennora.sytaren.utils.ChannelUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpApiUtil {
    private static final String TAG = "HttpApiUtil";

    /**
     * Header names under which the encoded strings and other values are sent.
     */
    public static final String XCLIENT = "X-CLIENT";
    public static final String XTOKEN = "X-TOKEN";
    public static final String XSIGN = "X-SIGN";
    public static final String XLANGUAGE = "X-LANGUAGE";
    public static final String XDEVICE = "X-DEVICE";
    public static final String XBIZ = "X-BIZ";
    public static final String XUSERID = "X-USERID";
    public static final String XAPPID = "X-APP-ID";
    public static final String XPROJECT = "X-PROJECT";

    public static final String VERSION = "v3.3.3";
    public static final String BIZ = "android";
    /**
     * Keys used inside the X-CLIENT JSON object.
     */
    public static final String PACKAGE_NAME="package_name";
    public static final String VERSION_NAME="version_name";
    public static final String VERSION_CODE="version_code";
    public static final String BUILD_NUMBER="build_number";
    public static final String CHANNEL="channel";

    public static final String UUID="uuid";
    public static final String OS="OS";
    public static final String MODEL="model";
    public static final String IMEI="imei";

    public static final String format = ".json";
    public static final String SEPARATOR = "/";
    public static final String appKey = "abc123";

    /**
     * Each put can throw JSONException; the catch lets the fields added before the failure survive
     * in the returned object.
     */
    public static JSONObject getXClientJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PACKAGE_NAME, AppUtil.getPackageName());
            jsonObject.put(VERSION_NAME, AppUtil.getAppVersionName());
            jsonObject.put(VERSION_CODE, AppUtil.getAppVersionCode());
            jsonObject.put(BUILD_NUMBER, BuildConfigBridge.getImpl().getBuildHash());
            jsonObject.put(CHANNEL, ChannelUtil.getCachedLinkChannel());
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Encodes the compact JSON text, for example {"package_name":...,"channel":...}, for use as a
     * header value.
     */
    public static String getEncodeXClientStr(){
        return Base64Encoder.encode(getXClientJson().toString());
    }

    public static JSONObject getXDeviceJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            // Catching Exception rather than only JSONException means a failure while reading the
            // IMEI leaves an empty object instead of propagating.
            jsonObject.put(IMEI, AppUtil.getImei(MainApplication.getInstance()));
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static String getEncodeXDeviceStr(){
        return Base64Encoder.encode(getXDeviceJson().toString());
    }

    /**
     * Instance method, unlike the static helpers. It returns the package name, plus "-" and the
     * channel when the channel is non-empty; package "a.b" with channel "store" gives "a.b-store".
     */
    public String getXProject(){
        String project = MainApplication.getInstance().getPackageName();
        String channel = ChannelUtil.getCachedLinkChannel();
        if(!TextUtils.isEmpty(channel)){
            project += "-"+channel;
        }

        return project;
    }




}
