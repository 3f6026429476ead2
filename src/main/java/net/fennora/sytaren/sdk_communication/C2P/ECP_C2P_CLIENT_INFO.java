/*
 * Parses the client-info command that the car side sends as JSON, keeps the capabilities it
 * reports, checks that the reported flavor may pair with this app, and builds the phone's reply.
 * process() decodes the UTF-8 payload into the fields and normalizes the screen, transport and
 * speech values, then hands off to verifyFlavor(); its success path passes this object to the
 * callback and to PXCForCar and saves several values through SpUtil. reply() is a separate step
 * that writes the phone's own description into mCmdResp and writes or deletes a stats file. The
 * feature getters test bits in the stored supportFunction, supportConnect and carMicSupportFeature
 * masks, so their answers only mean something after process() has parsed a payload.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.Constant;
import net.fennora.sytaren.common.base.ConnectType;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.SplitMirrorManagerInterface;
import net.fennora.sytaren.common.control.PhoneControlCarManager;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.sdk_communication.EcSdkManager;
import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ProjectConfigUtil;
import net.fennora.sytaren.utils.RSAUtil;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * app connect
 */
public class ECP_C2P_CLIENT_INFO extends ReceiveCmdProcessor {
    public static final String TAG = ECP_C2P_CLIENT_INFO.class.getSimpleName();
    /**
     * Command id returned by getCMD().
     */
    public static final int CMD = 0x10010;
    /**
     * Values for supportSpeechEngine. process() uses IFY when the key is absent, and it keeps
     * IFY_PRO for one channel only, lowering it to IFY_ADVANCED for every other channel.
     */
    public static final int ECP_SPEECH_ENGINE_TXZ = 1;
    public static final int ECP_SPEECH_ENGINE_IFY = 2;
    public static final int ECP_SPEECH_ENGINE_IFY_ADVANCED = 2001;
    public static final int ECP_SPEECH_ENGINE_IFY_PRO = 2002;

    private boolean mSupportBTCall;

    /**
     * Bluetooth details taken from btAddress, btName and btPin. optString gives an empty string
     * rather than null when a key is missing, so callers see "" and not null after a parse.
     */
    private String mBTAddress;
    private String mBTName;
    private String mBTPin;
    /**
     * Raw JSON text of the last non-empty payload. It is replaced only when a payload with data
     * arrives, so an empty command parses the previous text again, and toString() appends it.
     */
    private String jsonData;

    private String mSDKVersion;
    private String mLicenseId;
    private String mPxCVersion;
    private String mKey;
    private String mUUID;
    private boolean mSupportMic;
    private int mDPI;
    private boolean enableDPI;
    private String mHUID;
    private String mHUName;
    private String mChannel;
    private String mCarBrand;
    private String mCarModel;
    /**
     * Orientation after process() has normalized it. The two round variants are folded into plain
     * horizontal or vertical here, and the roundness is moved into mScreenShape.
     */
    private @ScreenType int mScreenType;

    /**
     * Starts as ECP_CAR_SCREEN_HORIZONTAL and is only changed by the screen-type branch in
     * process().
     */
    public @ScreenShape int getScreenShape() {
        return mScreenShape;
    }

    /**
     * Reuses the screen-type constants as shape markers: HORIZONTAL for ordinary screens and
     * VERTICAL for the round variants. The special channel branch in process() always sets
     * HORIZONTAL.
     */
    private @ScreenShape int mScreenShape = ECP_CAR_SCREEN_HORIZONTAL;
    private String mPackageName;
    private String mVersionCode;
    private String mVersionName;
    /**
     * Boxed flavor read with getInt, so it stays null until a payload with a flavor key has been
     * parsed. Integer.MIN_VALUE, the value of ECP_FLAVOR_APP_SDK_TEST, makes verification pass at
     * once.
     */
    private Integer mFlavor;
    /**
     * These three start true and are set back to true whenever their key is missing, so the car
     * must send false to turn a feature off.
     */
    private boolean mSupportScreenMirroring = true;
    private boolean mSupportThirdPartyApp = true;
    private boolean mSupportLandscapeAdaptive = true;
    /**
     * One of the ECP_MIRROR_MODE_* values. FIXED_NAVIGATION also makes calculateCarConnectType()
     * choose the NI product type.
     */
    private int mMirrorMode;
    /**
     * Bitmask of ECP_SUPPORT_CONNECT_* bits. When the key is absent it comes from
     * PXCForCar.getDefaultSupportConnect().
     */
    private int mSupportConnect;
    //撞名字了,这个才是传输协议
    private int mTransportType;
    /**
     * Bitmask of ECP_SUPPORT_FUNCTION_* bits. When the key is absent it comes from
     * PXCForCar.getDefaultSupportFunction(). Each feature getter tests one bit.
     */
    private int mSupportFunction;
    /**
     * One of the ECP_BLUETOOTH_POLICY_* values, or SEND_ALL_DEFAULT_A2DP_CONNECTED when the key is
     * absent.
     */
    private int mBluetoothPolicy;
    /**
     * Bitmask of ECP_CAR_MIC_SUPPORT_* bits; 0 when the key is absent.
     */
    private int mCarMicSupportFeature;
    /**
     * -1 means the car sent no wifi socket timeout, and it is also the fallback when the value is
     * not numeric.
     */
    private int socketTimeoutPeriodWifi = -1;
    private boolean supportHID;
    /**
     * -1 means unknown. calculateCarConnectType() replaces -1 with a derived value and caches it
     * here.
     */
    private int productType = -1;
    /**
     * Per-display product types. When it is non-null, process() leaves productType as it was, and
     * display index 0 takes its type from here.
     */
    private int[] productTypeExtend = null;

    /**
     * Bitmask of ECP_DISABLE_PAGEINRVMAP_* bits; 0 when the key is absent.
     */
    private int disablePageInRVMap = 0;

    private boolean mSupportBackDesktop = false;
    /**
     * Read from its own key, separately from mSupportBackDesktop. Both are false when their key is
     * absent.
     */
    private boolean supportBackDesktopNew = false;

    /**
     * Start true and return to true when their key is missing, unlike the BT setting and OTA flags
     * below, which default to false.
     */
    private boolean mSupportRVForAdb = true;
    private boolean mSupportScreenTouch = true;
    private boolean mSupportBTSetting = false;
    private boolean mSupportOTAUpdate = false;
    private boolean disableVR = false;
    private String  wakeupWord;
    private boolean mSupportTalkie;
    /**
     * Holds one of the ECP_SPEECH_ENGINE_* values after process() has adjusted it.
     */
    private int supportSpeechEngine = ECP_SPEECH_ENGINE_IFY;
    private boolean supportSyncCorrectTime = false;
    private boolean supportDownloadScreenEvt = false;
    private boolean supportPhoneSignal = false;
    private boolean disableShowCallInfo = false;
    private boolean enableSockServerAuth = false;
    private boolean supportMirrorOverlayTouch = false;

    /**
     * Unboxes mFlavor, so process() must have read a flavor before this is called.
     */
    public int getFlavor () {
        return mFlavor;
    }

    public ECP_C2P_CLIENT_INFO(IPxcCallback callBack) {
        super(callBack);
    }

    /**
     * Bits tested by the static support* helpers at the end of the class. Those helpers take any
     * supportConnect value passed in, not the stored field.
     */
    public static final int QR_ACTION_DEFAULT = 0x0000;
    public static final int QR_ACTION_WIFI_AP_MODE_CUSTOMIZED = 0x0001;
    public static final int QR_ACTION_WIFI_AP_MODE_ACCESS_INTERNET = 0x0002;
    public static final int QR_ACTION_WIFI_STATION_MODE = 0x0004;
    public static final int QR_ACTION_WIFI_P2P_MODE = 0x0008;
    public static final int QR_ACTION_BT = 0x0040;
    public static final int QR_ACTION_USB_ANDROID = 0x0010;
    public static final int QR_ACTION_USB_IPHONE = 0x0020;

    /**
     * Values of mirrorMode; DEFAULT is used when the key is absent.
     */
    public static final int ECP_MIRROR_MODE_DEFAULT = 0x00;
    public static final int ECP_MIRROR_MODE_FIXED_NAVIGATION = 0x01;
    public static final int ECP_MIRROR_MODE_TYPE_SCREEN_MIRROR = 0x02;

    /**
     * Values of bluetoothPolicy sent by the car.
     */
    public static final int ECP_BLUETOOTH_POLICY_SEND_ALL_DEFAULT_A2DP_CONNECTED = 0x00;
    public static final int ECP_BLUETOOTH_POLICY_SEND_ALL_DEFAULT_HFP_OR_A2DP_CONNECTED = 0x01;
    public static final int ECP_BLUETOOTH_POLICY_BTN_VALID_WITH_BT_CONNECTED = 0x02;

    /**
     * Bits of mSupportFunction. Every matching getter uses the same test, (mask & bit) == bit, so
     * a bit counts as supported only when it is set.
     */
    public static final int ECP_SUPPORT_FUNCTION_INPUT = 0x0000001; // 是否支持车端通过蓝牙模拟键盘输入
    public static final int ECP_SUPPORT_FUNCTION_SPEECH_WAKE = 0x0000002; // 是否支持车端语音唤醒
    public static final int ECP_SUPPORT_FUNCTION_VR_TEXT = 0x0000004; // 是否支持车端展示语音云端搜索词
    public static final int ECP_SUPPORT_FUNCTION_BT_MUSIC = 0x0000008; // 是否支持蓝牙音乐
    public static final int ECP_SUPPORT_FUNCTION_BT_AUTO_PAIR = 0x0000010; // 是否支持蓝牙自动配对
    @Deprecated
    public static final int ECP_SUPPORT_FUNCTION_HU_HOTSPOT = 0x0000020; // 是否支持开启车机热点
    public static final int ECP_SUPPORT_FUNCTION_GPS = 0x0000040; // 是否支持GPS

    /**
     * Read only by the private supportMirrorOverlay(), whose result verifyFlavorSuccess() passes
     * to SplitMirrorManager.
     */
    public static final int ECP_SUPPORT_FUNCTION_MIRROR_OVERLAY = 0x0008000; // 是否支持mirror_overlay

    /**
     * Tested by isSupportBleConnect(); the WIFI_QR_CONNECT bit is not tested by any getter here.
     */
    public static final int ECP_SUPPORT_FUNCTION_WIFI_QR_CONNECT = 0x00000080;
    public static final int ECP_SUPPORT_FUNCTION_BLE_CONNECT = 0x00002000;

    //车端是否支持通过蓝牙打电话,接电话:
    public static final int ECP_SUPPORT_FUNCTION_BT_CALL_BY_HU        = 0x00000100;


    public static final int ECP_SUPPORT_FUNCTION_ANDROID_PARALLEL_WORLD = 0x00001000;
    /**
     * Besides isSupportPhoneControlCar(), this bit is passed to PhoneControlCarManager through
     * reflection at the start of reply().
     */
    public static final int ECP_SUPPORT_FUNCTION_PHONE_CONTROL_CAR = 0x00000400;
    public static final int ECP_SUPPORT_FUNCTION_MEDIA_TRANSPORT_VIA_EC = 0x00000800;
    public static final int ECP_SUPPORT_FUNCTION_WEB_CAR_DVR = 0x00040000;
    public static final int ECP_SUPPORT_FUNCTION_CAR_MIRROR_FLOATING = 0x00080000;

    /**
     * Tested by two getters, isSupportVirtualInstrument() and supportVirtualInstrument(), which
     * return the same result.
     */
    public static final int ECP_SUPPORT_FUNCTION_VIRTUAL_INSTRUMENT = 0x00010000;
    public static final int ECP_SUPPORT_FUNCTION_BLE_HID = 0x00004000;
    public static final int ECP_SUPPORT_FUNCTION_MULT_STREAMS = 0x00020000;
    public static final int ECP_SUPPORT_FUNCTION_DLAN = 0x00000200; // 是否支持车端支持DLNA控制,投音乐

    /**
     * Bits of mSupportConnect. The WIFIDIRECT bit also makes process() save wifi_direct_support as
     * true.
     */
    public static final int ECP_SUPPORT_CONNECT_ADB = 0x0001;
    public static final int ECP_SUPPORT_CONNECT_AOA = 0x0002;
    public static final int ECP_SUPPORT_CONNECT_WIFI = 0x0004;
    public static final int ECP_SUPPORT_CONNECT_WIFIDIRECT = 0x0008;
    public static final int ECP_SUPPORT_CONNECT_LIGHTNING = 0x0080;
    public static final int ECP_SUPPORT_CONNECT_MUX = 0x0040;
    public static final int ECP_SUPPORT_CONNECT_EAP = 0x0020;
    public static final int ECP_SUPPORT_CONNECT_IPHONE_WIFI = 0x0100;
    public static final int ECP_SUPPORT_CONNECT_ANDROID_WIFI = 0x0200;
    public static final int ECP_SUPPORT_CONNECT_AIRPLAY = 0x0010;
    public static final int ECP_SUPPORT_CONNECT_USB_AIRPLAY = 0x0400;
    public static final int ECP_SUPPORT_CONNECT_WIFI_AIRPLAY = 0x0800;

    /**
     * Bits of mCarMicSupportFeature, each read by one echo-cancellation getter.
     */
    public static final int ECP_CAR_MIC_SUPPORT_ECHO_CANCELLATION = 0x0001;
    public static final int ECP_CAR_MIC_SUPPORT_ECHO_CANCELLATION_VIA_PHONE = 0x0002;
    public static final int ECP_CAR_MIC_SUPPORT_LEFT_CHANNEL_RECORD = 0x0004;

    /**
     * Flavor ids for the main app builds. isAEFlavor() treats ids 0 to 4 as one group, and
     * checkFlavor() binds each id to fixed package names.
     */
    public static final int ECP_FLAVOR_AE_AFTER_MARKET_INSTALLED = 0;
    public static final int ECP_FLAVOR_AE_FACTORY_INSTALLED = 1;
    public static final int ECP_FLAVOR_AE_OVERSEA_FACTORY_INSTALLED = 2;
    public static final int ECP_FLAVOR_AE_FREE = 3;
    public static final int ECP_FLAVOR_AE_OVERSEA_AFTER_MARKET_INSTALLED = 4;
    public static final int ECP_FLAVOR_XIANDOU_ORA = 0x11;//17
    public static final int ECP_FLAVOR_XIANDOU_HAVAL = 0x12;//18
    public static final int ECP_FLAVOR_FORD = 0x13;//19
    public static final int ECP_FLAVOR_LITE = 0x14;//20
    public static final int ECP_FLAVOR_DLNA = 0x15;//21
    public static final int ECP_FLAVOR_GWM_EC = 0x10;//16
    public static final int ECP_FLAVOR_MOTOFUN_CHINA = 0x30;//48
    public static final int ECP_FLAVOR_MOTOFUN_OVERSEA = 0x31;//49
    public static final int ECP_FLAVOR_MOTOFUN_MINI_CHINA = 0x32;//50
    public static final int ECP_FLAVOR_MOTOFUN_MINI_OVERSEA = 0x33;//51
    public static final int ECP_FLAVOR_MOTOFUN_GY = 0x34;//52
    /**
     * 0x80000000 is Integer.MIN_VALUE, which verifyFlavor() and checkFlavor() accept without any
     * further check.
     */
    public static final int ECP_FLAVOR_APP_SDK_TEST = 0x80000000;

    /**
     * Flavor ids for SDK builds, each mapped in checkFlavor() to one package name or a small group
     * of them.
     */
    public static final int ECP_FLAVOR_APP_SDK_CFMOTO = 0x10000;
    public static final int ECP_FLAVOR_APP_SDK_ZEEHO = 0x10001;
    public static final int ECP_FLAVOR_APP_SDK_LIFAN = 0x10002;
    public static final int ECP_FLAVOR_APP_SDK_QIANJIANG = 0x10003;
    public static final int ECP_FLAVOR_APP_SDK_CFMOTO_WWS = 0x10004;
    public static final int ECP_FLAVOR_APP_SDK_ZEEHO_WWS = 0x10005;
    public static final int ECP_FLAVOR_APP_SDK_LXGGX = 0x10006;
    public static final int ECP_FLAVOR_APP_SDK_CHANGAN_ZHYK = 0x10007;
    public static final int ECP_FLAVOR_APP_SDK_GWM05 = 0x10008;
    public static final int ECP_FLAVOR_APP_SDK_LIFAN_PAIFANG = 0x10009;
    public static final int ECP_FLAVOR_APP_SDK_GWMMT = 0x1000A;
    public static final int ECP_FLAVOR_APP_SDK_HAOJIN_LIEBIAN = 0x1000B;
    public static final int ECP_FLAVOR_APP_SDK_SQDT = 0x1000C;
    public static final int ECP_FLAVOR_APP_SDK_JAC_HHB = 0x1000D;
    public static final int ECP_FLAVOR_APP_SDK_YADEA = 0x1000E;
    public static final int ECP_FLAVOR_APP_SDK_BQYYB = 0x1000F;
    public static final int ECP_FLAVOR_APP_SDK_BQN61 = 0x10010;
    public static final int ECP_FLAVOR_APP_SDK_SGW01 = 0x10011;
    public static final int ECP_FLAVOR_APP_SDK_ZSJC = 0x10012;
    public static final int ECP_FLAVOR_APP_SDK_ZFMT = 0x10013;
    public static final int ECP_FLAVOR_APP_SDK_SEN_LAN = 0x10014;
    public static final int ECP_FLAVOR_APP_SDK_BTK01 = 0x10015;
    public static final int ECP_FLAVOR_APP_SDK_DYMT = 0x10016;
    public static final int ECP_FLAVOR_APP_SDK_HQZL = 0x10017;
    public static final int ECP_FLAVOR_APP_SDK_RFSWC = 0x10018;
    public static final int ECP_FLAVOR_APP_SDK_ZONTES = 0x10019;
    public static final int ECP_FLAVOR_APP_SDK_GAC = 0x10020;
    public static final int ECP_FLAVOR_APP_SDK_BDMT = 0x10021;
    public static final int ECP_FLAVOR_APP_SDK_TXJ02 = 0x10022;

    /**
     * Values of screenType. The ROUND values 3 and 4 are never stored: process() turns them into 1
     * or 2 and records the roundness as the shape.
     */
    public static final int ECP_CAR_SCREEN_UNKNOWN= 0x00;
    public static final int ECP_CAR_SCREEN_HORIZONTAL = 0x01;
    public static final int ECP_CAR_SCREEN_VERTICAL = 0x02;
    public static final int ECP_CAR_SCREEN_HORIZONTAL_ROUND = 0x03;
    public static final int ECP_CAR_SCREEN_VERTICAL_ROUND = 0x04;

    public static final int SCREEN_SHARE_DEFAULT = 1;
    public static final int SCREEN_SHARE_CIRCLE = 2;

    /**
     * Product types that calculateCarConnectType() maps to ConnectType values. NI (3) is also
     * returned for display index 1 by getDisplayProductType().
     */
    public static final int ECP_PRODUCT_TYPE_DEFAULT = 0;
    public static final int ECP_PRODUCT_TYPE_DA = 1;
    public static final int ECP_PRODUCT_TYPE_MU = 2;
    public static final int ECP_PRODUCT_TYPE_NI = 3;

    /**
     * Still mapped to ConnectType.TWICC, so a car sending 4 keeps working.
     */
    @Deprecated
    public static final int ECP_PRODUCT_TYPE_TWICC = 4;
    public static final int ECP_PRODUCT_TYPE_FWNCC = 5;
    /**
     * Values of transportType. ANDROID_WIFI_P2P is never read from the payload; process() sets it
     * itself after checking the peer's address.
     */
    public static final int ECP_TRANSPORT_ANDROID_USB_ADB = 0;
    public static final int ECP_TRANSPORT_ANDROID_USB_AOA = 1;
    public static final int ECP_TRANSPORT_ANDROID_WIFI = 2;
    public static final int ECP_TRANSPORT_IOS_USB_EAP = 3;
    public static final int ECP_TRANSPORT_IOS_WIFI = 4;
    public static final int ECP_TRANSPORT_IOS_USB_MUX = 5;
    public static final int ECP_TRANSPORT_ANDROID_WIFI_P2P = 6;

    /**
     * Bits of disablePageInRVMap.
     */
    public static final int ECP_DISABLE_PAGEINRVMAP_CALLPHONE = 0x01;
    public static final int ECP_DISABLE_PAGEINRVMAP_MUSIC = 0x02;
    public static final int ECP_DISABLE_PAGEINRVMAP_MESSAGE = 0x04;

    /**
     * Source-retention markers with no list of allowed values, so they do not limit what the
     * annotated fields hold.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScreenType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ScreenShape {
    }


    /**
     * Parses the payload into the fields and returns the verification result. A JSON error returns
     * a fixed negative code and skips verification; otherwise the result of verifyFlavor() is
     * returned.
     */
    @Override
    public int process() {
        // Decodes exactly getByteDataLength() bytes as UTF-8, and only when there is data. With no
        // data, jsonData keeps the previous payload's text.
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0)
            jsonData = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);

        // An empty or never-set payload skips parsing, clears only wakeupWord, and still runs
        // verifyFlavor() with the fields already stored.
        if (jsonData != null && jsonData.length() > 0) {
            try {
                // Fields are assigned in order, so a JSONException thrown part way (for example by
                // getInt("flavor")) leaves the fields before it updated and the later ones as they
                // were.
                JSONObject jsonObject = new JSONObject(jsonData);
                mSDKVersion = jsonObject.optString("sdkVersion");
                mLicenseId = jsonObject.optString("licenseId");
                mPxCVersion = jsonObject.optString("pxcVersion");
                mKey = jsonObject.optString("key");
                mUUID = jsonObject.optString("uuid");
                mSupportMic = jsonObject.optBoolean("supportMic");
                mDPI = jsonObject.optInt("dpi");
                // Unlike most keys, enableDPI is only assigned when present, so an absent key
                // keeps the value from an earlier payload.
                if(jsonObject.has("enableDPI")){
                    enableDPI = jsonObject.optBoolean("enableDPI");
                }
                mHUID = jsonObject.optString("HUID");
                mHUName = jsonObject.optString("HUName");
                mChannel = jsonObject.optString("channel");
                mCarBrand = jsonObject.optString("carBrand");
                mCarModel = jsonObject.optString("carModel");
                // A missing screenType counts as horizontal before the normalization below.
                if (jsonObject.has("screenType"))
                    mScreenType = jsonObject.optInt("screenType");
                else
                    mScreenType = ECP_CAR_SCREEN_HORIZONTAL;
                // One channel forces vertical type with horizontal shape whatever screenType says.
                // Otherwise screenType 3 becomes type 1 with shape 2, 4 becomes type 2 with shape
                // 2, and any other value keeps its type with shape 1.
                if("13934".equals(mChannel)) {
                    mScreenType = ECP_CAR_SCREEN_VERTICAL;
                    mScreenShape = ECP_CAR_SCREEN_HORIZONTAL;
                } else if (mScreenType == ECP_CAR_SCREEN_HORIZONTAL_ROUND) {
                    mScreenType = ECP_CAR_SCREEN_HORIZONTAL;
                    mScreenShape = ECP_CAR_SCREEN_VERTICAL;
                } else if (mScreenType == ECP_CAR_SCREEN_VERTICAL_ROUND) {
                    mScreenType = ECP_CAR_SCREEN_VERTICAL;
                    mScreenShape = ECP_CAR_SCREEN_VERTICAL;
                } else {
                    mScreenShape = ECP_CAR_SCREEN_HORIZONTAL;
                }
                mPackageName = jsonObject.optString("package_name");
                mVersionCode = jsonObject.optString("version_code");
                mVersionName = jsonObject.optString("version_name");
                // optInt returns 0 when the key is missing, which is
                // ECP_TRANSPORT_ANDROID_USB_ADB.
                mTransportType = jsonObject.optInt("transportType");
                if(mTransportType == ECP_TRANSPORT_ANDROID_WIFI){
                    // The WIFI value is upgraded to WIFI_P2P when the remote host shares its first
                    // three octets with a local interface whose name contains p2p.
                    if(checkIsP2pAddress(PXCService.getInstance(mContext).getPXCForCar().getRemoteHostAddress())){
                        mTransportType = ECP_TRANSPORT_ANDROID_WIFI_P2P;
                    }
                }
                // Saved after the P2P upgrade, so the stored value matches getTransportType().
                SpUtil.put(mContext, "transportType", mTransportType);
                // getInt rather than optInt: a missing or non-numeric flavor throws, and process()
                // then returns the parse-failure code without verifying.
                mFlavor = jsonObject.getInt("flavor");
                mSupportBTCall = jsonObject.optBoolean("supportBTCall");
                jsonObject.optBoolean("naviStatus");
                mBTAddress = jsonObject.optString("btAddress");
                mBTName = jsonObject.optString("btName");
                mBTPin = jsonObject.optString("btPin");

                // Each optional flag below is set again on every parse, either from its key or
                // from a fixed default, so a key dropped from a later payload returns the flag to
                // its default instead of keeping the old value.
                if (jsonObject.has("supportScreenMirroring"))
                    mSupportScreenMirroring = jsonObject.optBoolean("supportScreenMirroring");
                else
                    mSupportScreenMirroring = true;
                if (jsonObject.has("supportThirdPartyApp"))
                    mSupportThirdPartyApp = jsonObject.optBoolean("supportThirdPartyApp");
                else
                    mSupportThirdPartyApp = true;
                if (jsonObject.has("supportLandscapeAdaptive"))
                    mSupportLandscapeAdaptive = jsonObject.optBoolean("supportLandscapeAdaptive");
                else
                    mSupportLandscapeAdaptive = true;

                if (jsonObject.has("disableVR"))
                    disableVR = jsonObject.optBoolean("disableVR");
                else
                    disableVR = false;
                if (jsonObject.has("supportRVForAdb"))
                    mSupportRVForAdb = jsonObject.optBoolean("supportRVForAdb");
                else
                    mSupportRVForAdb = true;
                if (jsonObject.has("supportBTSetting"))
                    mSupportBTSetting = jsonObject.optBoolean("supportBTSetting");
                else
                    mSupportBTSetting = false;
                if (jsonObject.has("supportScreenTouch"))
                    mSupportScreenTouch = jsonObject.optBoolean("supportScreenTouch");
                else
                    mSupportScreenTouch = true;
                if (jsonObject.has("supportOTAUpdate"))
                    mSupportOTAUpdate = jsonObject.optBoolean("supportOTAUpdate");
                else
                    mSupportOTAUpdate = false;

                if (jsonObject.has("mirrorMode")) {
                    mMirrorMode = jsonObject.optInt("mirrorMode");
                } else {
                    mMirrorMode = ECP_MIRROR_MODE_DEFAULT;
                }

                // The default mask is only used when the key is absent; a key that is present with
                // a non-numeric value gives 0 through optInt.
                if (jsonObject.has("supportConnect")) {
                    mSupportConnect = jsonObject.optInt("supportConnect");
                } else {
                    mSupportConnect = PXCForCar.getDefaultSupportConnect();
                }
                if(jsonObject.has("supportHID")){
                    supportHID = jsonObject.optBoolean("supportHID");
                }else{
                    supportHID = false;
                }
                if (jsonObject.has("supportBackDesktop"))
                    mSupportBackDesktop = jsonObject.optBoolean("supportBackDesktop");
                else
                    mSupportBackDesktop = false;
                if (jsonObject.has("supportBackDesktopNew"))
                    supportBackDesktopNew = jsonObject.optBoolean("supportBackDesktopNew");
                else 
                    supportBackDesktopNew = false;

                //若json中有wifi长链接超时设置,则此值生效
                if (jsonObject.has("socketTimeoutPeriodWifi")) {
                    // The -1 fallback also covers a key that is present with a non-numeric value.
                    socketTimeoutPeriodWifi = jsonObject.optInt("socketTimeoutPeriodWifi", -1);
                } else {
                    socketTimeoutPeriodWifi = -1;
                }

                if (jsonObject.has("disablePageInRVMap")) {
                    disablePageInRVMap = jsonObject.optInt("disablePageInRVMap", 0);
                } else {
                    disablePageInRVMap = 0;
                }

                if (jsonObject.has("bluetoothPolicy")) {
                    mBluetoothPolicy = jsonObject.optInt("bluetoothPolicy");
                } else {
                    mBluetoothPolicy = ECP_BLUETOOTH_POLICY_SEND_ALL_DEFAULT_A2DP_CONNECTED;
                }
                if (jsonObject.has("supportFunction")) {
                    mSupportFunction = jsonObject.optInt("supportFunction");
                } else {
                    mSupportFunction = PXCForCar.getDefaultSupportFunction();
                }
                if (jsonObject.has("carMicSupportFeature")) {
                    mCarMicSupportFeature = jsonObject.optInt("carMicSupportFeature");
                } else {
                    mCarMicSupportFeature = 0;
                }
                // Only a non-empty array is kept. A missing key, an empty array or a non-array
                // value all leave productTypeExtend null. Entries that are not numbers become 0
                // through optInt.
                if (jsonObject.has("productTypeExtend")) {
                    JSONArray extendArray = jsonObject.optJSONArray("productTypeExtend");
                    if (extendArray != null && extendArray.length() != 0) {
                        productTypeExtend = new int[extendArray.length()];
                        for (int i = 0; i < extendArray.length(); i++) {
                            productTypeExtend[i] = extendArray.optInt(i);
                        }
                    } else {
                        productTypeExtend = null;
                    }
                } else {
                    productTypeExtend = null;
                }
                // productType is read only when there is no extend array; otherwise it keeps
                // whatever it held before, which starts at -1.
                if (productTypeExtend == null) {
                    if (jsonObject.has("productType")) {
                        productType = jsonObject.optInt("productType");
                    } else {
                        productType = -1;
                    }
                }
                // Only ever saves true; a car without the WIFIDIRECT bit does not clear a flag
                // saved earlier.
                if ((mSupportConnect & ECP_SUPPORT_CONNECT_WIFIDIRECT) == ECP_SUPPORT_CONNECT_WIFIDIRECT) {
                    L.i(TAG, "support wifi direct");
                    SpUtil.put(mContext, "wifi_direct_support", true);
                }

                if (jsonObject.has("wakeupWord")) {
                    wakeupWord = jsonObject.optString("wakeupWord");
                } else {
                    wakeupWord = null;
                }
                // Talkie support is assumed unless the car sends false.
                if (jsonObject.has("supportTalkie")) {
                    mSupportTalkie = jsonObject.optBoolean("supportTalkie");
                } else {
                    mSupportTalkie = true;
                }
                if (jsonObject.has("supportSpeechEngine")) {
                    supportSpeechEngine = jsonObject.optInt("supportSpeechEngine");
                } else {
                    supportSpeechEngine = ECP_SPEECH_ENGINE_IFY;
                }
                // For example, a car reporting 2002 on any channel other than the one checked ends
                // with 2001; 1 and 2 are left unchanged.
                if(supportSpeechEngine == ECP_SPEECH_ENGINE_IFY_PRO) {
                    boolean isXF06 = TextUtils.equals(mChannel, "16206");
                    if (isXF06) {
                        L.d(TAG, "XF06 support ECP_SPEECH_ENGINE_IFY_PRO");
                    }else{
                        supportSpeechEngine = ECP_SPEECH_ENGINE_IFY_ADVANCED;
                    }
                }
                if (jsonObject.has("supportSyncCorrectTime")) {
                    supportSyncCorrectTime = jsonObject.optBoolean("supportSyncCorrectTime");
                } else {
                    supportSyncCorrectTime = false;
                }
                if (jsonObject.has("supportDownloadScreenEvt")) {
                    supportDownloadScreenEvt = jsonObject.optBoolean("supportDownloadScreenEvt");
                } else {
                    supportDownloadScreenEvt = false;
                }
                if (jsonObject.has("supportPhoneSignal")) {
                    supportPhoneSignal = jsonObject.optBoolean("supportPhoneSignal");
                } else {
                    supportPhoneSignal = false;
                }

                if (jsonObject.has("disableShowCallInfo")) {
                    disableShowCallInfo = jsonObject.optBoolean("disableShowCallInfo");
                } else {
                    disableShowCallInfo = false;
                }

                if(jsonObject.has("enableSockServerAuth")) {
                    enableSockServerAuth = jsonObject.optBoolean("enableSockServerAuth");
                } else {
                    enableSockServerAuth = false;
                }

                if(jsonObject.has("supportMirrorOverlayTouch")) {
                    supportMirrorOverlayTouch = jsonObject.optBoolean("supportMirrorOverlayTouch");
                } else {
                    supportMirrorOverlayTouch = false;
                }
            } catch (JSONException e) {
                L.e(TAG, e);
                mProcessException = e;
                return -2147483647;
            }
        }else {
            wakeupWord = null;
        }
        return verifyFlavor();
    }

    /**
     * Checks run in a fixed order: the test flavor, then two build-variant bypasses, then
     * checkFlavor(). Only the success path stores the client info, so the order decides which
     * flavors get through.
     */
    private int verifyFlavor() {
        // Unboxes mFlavor, so a flavor must have been parsed earlier. The test flavor always
        // passes.
        if (mFlavor == Integer.MIN_VALUE) {
            return verifyFlavorSuccess();
        }
        if (BuildConfigBridge.getImpl().isVivo()) {
            return verifyFlavorSuccess();
        }
        // In this build variant a project configuration lookup decides. ALLOW succeeds and REFUSE
        // fails. Any other status returns its own code without calling either path, so no callback
        // fires.
        if(BuildConfigBridge.getImpl().isPipeSdk()) {
            ProjectConfigUtil.ConfigStatus status = ProjectConfigUtil.getInstance().requestConfig(mChannel, mFlavor);
            L.d(TAG, "status: " + status);

            if (status == ProjectConfigUtil.ConfigStatus.ALLOW) {
                return verifyFlavorSuccess();
            } else if (status == ProjectConfigUtil.ConfigStatus.REFUSE) {
                return verifyFlavorFailure();
            } else {
                return -2147483643;
            }
        }
        //treat as error when check flavor and channel failed
        if (checkFlavor(mFlavor, mChannel)) {
            return verifyFlavorSuccess();
        }
        return verifyFlavorFailure();
    }

    /**
     * Sets up the channel and the split-mirror overlay before asking the callback. Values are
     * saved and the client info is registered with PXCForCar only when onReceiveClientInfo returns
     * 0; any other result is returned with nothing saved.
     */
    private int verifyFlavorSuccess() {
        L.d(TAG, "verifyFlavorSuccess: ");
        ChannelUtil.initLinkChannel(mContext, getChannel());
        SplitMirrorManagerInterface manager = SplitMirrorManager.getInstance();
        if (manager instanceof SplitMirrorManager) {
            SplitMirrorManager splitMirrorManager = (SplitMirrorManager) manager;
            // Passes the overlay bit, the type of display 0 (productTypeExtend[0] or productType),
            // and whether the screen is horizontal after normalization.
            splitMirrorManager.setClientSupportOverlay(supportMirrorOverlay(), getDisplayProductType(ECP_PRODUCT_TYPE_DEFAULT), mScreenType == ECP_CAR_SCREEN_HORIZONTAL);
        }
        int result = mPxcCallback.onReceiveClientInfo(this);
        if (result == 0) {
            SpUtil.put(mContext, "support_ota", isSupportOTAUpdate());
            SpUtil.put(mContext, "sp_flavor", mFlavor);
            SpUtil.setCarHuid(mContext, mHUID);
            PXCForCar pxcForCar = PXCService.getInstance(mContext).getPXCForCar();
            // The client info is set on PXCForCar before inferProjectionScreenType() runs on it,
            // and onReceiveClientInfoEnd fires only after every value has been saved.
            pxcForCar.setClientInfo(this);
            pxcForCar.inferProjectionScreenType();
            SpUtil.putSupportFunction(mSupportFunction);
            mPxcCallback.onReceiveClientInfoEnd(this);
        }
        return result;
    }

    /**
     * Tells the callback which channel and flavor failed, then blocks the calling thread for one
     * second before returning the failure code. An interrupt only cuts the wait short.
     */
    private int verifyFlavorFailure() {
        L.d(TAG, "verifyFlavorFailure: ");
        mPxcCallback.onVerifyFlavorFailure(mChannel, mFlavor);
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -2147483642;
    }

    public String getBTName() {
        return mBTName;
    }

    public String getBTPin() {
        return mBTPin;
    }

    public int getTransportType() {
        return mTransportType;
    }

    public String getWakeupWord() {
        return wakeupWord;
    }

    public boolean isDisableVR() {
        return disableVR;
    }

    /**
     * Passing null means the extra-key merge is skipped, and supportFunction is not added to the
     * reply.
     */
    public void reply() {
        reply(null);
    }

    /**
     * Builds the reply JSON from fixed phone fields, then merges the caller's entries, then writes
     * mCmdResp. After that it writes or deletes the stats file depending on whether the car sent
     * version_code.
     */
    public void reply(Map<String, Object> extra) {
        // 手机控车 车端通道信息渠道若干
        try {
            // Calls onReceiveChannel through reflection with the channel and the phone-control
            // bit. Any failure is logged, and the rest of the reply still goes out.
            Method getPhoneControlCarManager = PhoneControlCarManager.class.getDeclaredMethod("onReceiveChannel", String.class, boolean.class);
            getPhoneControlCarManager.setAccessible(true);
            getPhoneControlCarManager.invoke(EcSdkManager.getPhoneControlCarManager(), mChannel, isSupportPhoneControlCar());
        } catch (Exception e) {
            L.e(TAG, e);
        }

        JSONObject object = new JSONObject();
        try {
            // The same literal is the threshold that comparePxcVersion() compares against.
            object.put("pxcVersion", "1.0.2");
            object.put("phoneUUID", AppUtil.getImei(mContext));
            object.put("phoneBrand", Build.BRAND);
            object.put("phoneModel", Build.MODEL);
            object.put("phoneOsVersion", Integer.toString(Build.VERSION.SDK_INT));
            object.put("phoneOs", AppUtil.getFormatOsName());
            object.put("package", AppUtil.getPackageName());
            object.put("versionCode", AppUtil.getAppVersionCode());
            object.put("token", 0);
            object.put("pubkey", RSAUtil.getPublicKey(mContext));
            // The head-unit id received from the car is sent back encrypted by RSAUtil.
            object.put("encryptedHUID", RSAUtil.encryptHUID(mContext, mHUID));
            object.put("bluetoothName", BluetoothUtil.getBlueToothAdapterName(mContext));
            object.put("supportH264IFrame", true);
            // supportFunction is echoed only when extra is non-null and does not name it. When
            // extra does name it, the merge loop below writes the caller's value instead.
            if(extra != null && !extra.containsKey("supportFunction")) {
                object.put("supportFunction", mSupportFunction);
            }
            object.put("appVersionFingerPrint", AppUtil.getAboutVersionInfo(mContext));

            // rvPath is added only for USB ADB transport. It can be "" on x86 devices, or null
            // when the path could not be prepared.
            if (getTransportType() == ECP_TRANSPORT_ANDROID_USB_ADB) {
                String path = getRvZipFilePath(mContext);
                object.put("rvPath", path);
            }
            // -1 means the setting was never stored; only 0 or 1 add the boolean key.
            int haveSysScreenInSetting = SpUtil.getInt(MainApplication.getInstance(), "client_settings_switch_adb-switch", -1);
            if (haveSysScreenInSetting == 0 || haveSysScreenInSetting == 1)
                object.put("haveSysScreenInSetting", haveSysScreenInSetting == 1);

            // Merged after the fixed keys, so an extra entry with the same name replaces the fixed
            // value. Entries with null values or empty keys are skipped.
            if (extra != null && extra.size() > 0) {
                for (Map.Entry<String, Object> entry : extra.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (key != null && key.length() > 0) {
                        if (value != null) {
                            object.put(key, value);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            L.e(TAG, e);
        }
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        mCmdResp.setByteData(object.toString().getBytes());
        L.d(TAG, "reply:" + object);
        // The stats file lives in the app-private my-bins directory. It is overwritten with the
        // car's app version data when version_code was sent, and deleted otherwise.
        File binDir = mContext.getDir("my-bins", Context.MODE_PRIVATE);
        File flagFile =  new File(binDir.getAbsolutePath() + "/net_fennora_update_5.0.json");
        if(!TextUtils.isEmpty(mVersionCode)){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("version_code", mVersionCode);
                jsonObject.put("version_name", mVersionName);
                jsonObject.put("package_name", mPackageName);
                jsonObject.put("channel", mChannel);
                updateStatsData(flagFile, jsonObject.toString(), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            if(flagFile.exists()){
                flagFile.delete();
            }
        }
    }

    /**
     * Returns "" on devices whose primary ABI is x86, and null when the asset is missing or the
     * target path cannot be created. Otherwise it returns the target path, copying the asset there
     * when the sizes differ.
     */
    public static String getRvZipFilePath(Context mContext) {
        String result = "";
        File file = null;
        InputStream inputStream = null;
        long assetLength = 0L;

        // From API 21 on, the primary entry of SUPPORTED_ABIS is checked; older releases check
        // CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS[0].startsWith("x86")) {
                return result;
            }
        } else {
            if (Build.CPU_ABI.startsWith("x86")) {
                return result;
            }
        }

        file = new File(FileStorageManager.getRvDir(), "pxc_rv.zip");

        try {
            // available() is taken as the asset's size for the size comparison below.
            inputStream = mContext.getResources().getAssets().open("pxc_rv.zip");
            assetLength = inputStream.available();
        } catch (IOException e) {
            // A missing asset sets file to null, so the method ends returning null.
            L.e(TAG, e);
            file = null;
        }
        // Creates the target path when it does not exist; if mkdirs() returns false, null is
        // returned at once.
        if (file != null)
            if (!file.exists())
                if (!file.mkdirs())
                    return null;
        // extract only when the stored copy differs in size from the asset
        if (inputStream != null && file != null && file.length() != assetLength) {
            L.e(TAG, "extract assert to " + file.getAbsoluteFile());
            // The copy runs only when delete() succeeds, and it writes with append false. A copy
            // error is logged, and the path is still returned.
            if (file.delete()) {
                try {
                    copyFile(inputStream, new FileOutputStream(file, false));
                } catch (IOException e) {
                    L.e(TAG, e);
                }
            }
        }
        result = (file != null) ? file.getAbsolutePath() : null;
        return result;
    }

    /**
     * Public entry that accepts the flavor as text. An empty or non-numeric flavor returns true,
     * and a blank channel becomes "default" before the Integer overload runs. For example, ("abc",
     * x) gives true, and ("0", null) checks flavor 0 with channel "default".
     */
    public static boolean checkFlavor(String flavorStr, String channel) {
        L.d(TAG, "checkFlavor() flavorStr: " + flavorStr + " channel: " + channel);
        if (flavorStr != null && flavorStr.length() > 0) {
            try {
                return checkFlavor(Integer.parseInt(flavorStr), (channel == null || channel.length() <= 0) ? "default" : channel);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    /**
     * Returns true for a null or test flavor and in the bypassing build variants, and false when
     * the app package name is empty. Otherwise it decides through special package rules, server
     * verification or debug mode, and then the per-flavor package table.
     */
    private static boolean checkFlavor(Integer flavorInt, String channel) {
        L.d(TAG, "checkFlavor flavorInt: " + flavorInt + " channel: " + channel);
        if (flavorInt == null) {
            return true;
        }
        if (flavorInt == Integer.MIN_VALUE) {
            return true;
        }
        if (BuildConfigBridge.getImpl().isVivo()) {
            return true;
        }
        if(BuildConfigBridge.getImpl().isPipeSdk()) {
            return true;
        }
        String packageName = AppUtil.getPackageName();
        if (packageName.length() == 0) {
            L.e(TAG, "checkFlavor packageName is null");
            return false;
        }
        L.d(TAG, String.format("checkFlavor() packageName:%s with flavor:0x%s", packageName, Integer.toHexString(flavorInt)));

        // One fixed package name accepts every flavor.
        if ("net.fennora.sytaren.qr".equals(packageName)) {
            return true;
        } else if (BuildConfigBridge.getImpl().isSdk()) {
            if (Constant.PACKAGE_NAME_DEMO.contains(packageName)) {
                return true;
            }

            if (BuildConfigBridge.getImpl().verifyFlavorByServer()) {
                return BuildConfigBridge.getImpl().verifyFlavor(flavorInt , channel);
            }

        } else {
            // Outside SDK builds, debug mode accepts every flavor.
            if(DebugManager.get().isDebugMode()) {
                return true;
            }
        }

        // Each flavor is valid only for its listed package names, compared without case, and an
        // unknown flavor is refused. For example, flavor 3 (AE_FREE) passes only when the app's
        // package is the one listed under AE_AFTER_MARKET_INSTALLED.
        switch (flavorInt) {
            case ECP_FLAVOR_AE_AFTER_MARKET_INSTALLED:
            case ECP_FLAVOR_AE_FREE:
                return "net.fennora.sytaren".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_AE_FACTORY_INSTALLED:
                // One package is accepted outright; another only with channel "default" or one
                // listed channel; any other package must be one of the two listed names.
                if ("com.cmcciot.lifanmoto".equalsIgnoreCase(packageName)) {
                    return true;
                } else if ("com.qianjiang.ranyoumotorcycle".equalsIgnoreCase(packageName)) {
                    if ("default".equals(channel) || "34803".equals(channel)) {
                        return true;
                    }
                    return false;
                } else {
                    return "net.fennora.sytaren.neutral".equalsIgnoreCase(packageName) || "net.fennora.sytaren.hzsc".equalsIgnoreCase(packageName);
                }
            case ECP_FLAVOR_AE_OVERSEA_FACTORY_INSTALLED:
                return "net.fennora.sytaren.wws".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_GWM_EC:
                return "net.fennora.sytaren.gwm".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_XIANDOU_ORA:
                return "com.oraev.superora".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_FORD:
                return "net.easycon.sytaren.xiaoruipai".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_LITE:
                return "com.mideto.android.edrivelight".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_AE_OVERSEA_AFTER_MARKET_INSTALLED:
                return "net.fennora.sytaren.wws".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_DLNA:
                return "net.fennora.sytaren.neutral.dlna".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_MOTOFUN_CHINA:
                // The first package is also accepted, but only for the five listed channels; for
                // any other channel the package must equal the one in the return line.
                if ("net.fennora.motofun.wws".equalsIgnoreCase(packageName)) {
                    if (TextUtils.equals(channel, "66660005")
                            || TextUtils.equals(channel, "66660002")
                            || TextUtils.equals(channel, "66660008")
                            || TextUtils.equals(channel, "66660011")
                            || TextUtils.equals(channel, "66660014")) {
                        return true;
                    }
                }
                return "net.fennora.sytaren.motofun".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_MOTOFUN_OVERSEA:
                return "net.fennora.motofun.wws".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_MOTOFUN_MINI_CHINA:
                // The listed package is accepted only with channel "default" or one listed
                // channel, and refused otherwise without the fallback check.
                if ("com.qianjiang.ranyoumotorcycle".equalsIgnoreCase(packageName)) {
                    if ("default".equals(channel) || "9975".equals(channel)) {
                        return true;
                    }
                    return false;
                }
                return "net.fennora.sytaren.easyride".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_MOTOFUN_MINI_OVERSEA:
                return "net.fennora.easyride.wws".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_MOTOFUN_GY:
                return "net.fennora.sytaren.guangyang".equalsIgnoreCase(packageName);


            // Several SDK flavors also accept development, pre-release or test variants of their
            // package.
            case ECP_FLAVOR_APP_SDK_CFMOTO:
                return "com.lxt.cfmoto".equalsIgnoreCase(packageName) || "com.lxt.cfmoto.dev".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_ZEEHO:
                return "com.cfmoto".equalsIgnoreCase(packageName) || "com.cfmoto.dev".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_LIFAN:
                return "com.cmcciot.lifanmoto".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_QIANJIANG:
                return "com.qianjiang.ranyoumotorcycle".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_CFMOTO_WWS:
                return "com.cfmoto.cfmotointernational".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_ZEEHO_WWS:
                return "com.cfmoto.zeeho".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_LXGGX:
                return "com.caigetuxun.app.gugu".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_CHANGAN_ZHYK:
                return "cn.com.changan.cvim".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_GWM05:
                return "com.navinfo.gw".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_LIFAN_PAIFANG:
                return "com.lifan.pfmoto".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_GWMMT:
                return "com.gwm.motorcycle".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_HAOJIN_LIEBIAN:
                return "com.haojin.liebian".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_SQDT:
                return "com.saicmaxus.maxuslife".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_JAC_HHB:
                return "com.jac.superapp.jhpk".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_YADEA:
                return "com.yadea.smartmotoen".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_BQYYB:
                return "com.baicorv.yueyequan_link".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_BQN61:
                return "com.bjev.arcfox".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_SGW01:
                return "com.segway.orv".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_ZSJC:
                return "com.jczy.cyclone".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_ZFMT:
                return "com.zhiche.kovemoto".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_SEN_LAN:
                return "com.jczy.senlan".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_BTK01:
                return "com.bitech.automotive.teslarear".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_DYMT:
                return "com.tayo.msbox".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_HQZL:
                return "com.sunao.qm.qm_android".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_RFSWC:
                return "com.jac.superapp.rfswc".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_ZONTES:
                return "tayo.com.ZontesIntelligence".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_GAC:
                return "com.gac.nioapp".equalsIgnoreCase(packageName) || "com.gac.nioapp.pre".equalsIgnoreCase(packageName)
                        || "com.gac.nioapp.test".equalsIgnoreCase(packageName)
                        || "com.gac.nioapp.dev".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_BDMT:
                return "com.benda.motor".equalsIgnoreCase(packageName);
            case ECP_FLAVOR_APP_SDK_TXJ02:
                return "com.txj.sqzx".equalsIgnoreCase(packageName);

            default:
                return false;
        }
    }

    /**
     * Unboxes mFlavor, so a flavor must have been parsed.
     */
    public boolean isFreeVersion() {
        return mFlavor == ECP_FLAVOR_AE_FREE;
    }

    public boolean isSupportBTCall() {
        return mSupportBTCall;
    }

    public boolean isSupportScreenMirroring() {
        return mSupportScreenMirroring;
    }

    /**
     * Returns false whenever the system virtual display can be used. Otherwise mirroring must be
     * supported, and either the car flag or the isStand build variant must hold: for example, a
     * car flag of false still passes in an isStand build when mirroring is on.
     */
    public boolean isSupportThirdPartyApp() {
        if (MediaProjectService.getInstance().canUseSystemVirtualDisplay()) return false;
        return (mSupportThirdPartyApp || BuildConfigBridge.getImpl().isStand()) && mSupportScreenMirroring;
    }

    public boolean isSupportLandscapeAdaptive() {
        // Needs all three: mirroring, third-party app support (or the isStand build) and the
        // landscape flag. It does not check the virtual display condition used by
        // isSupportThirdPartyApp().
        return mSupportScreenMirroring && (mSupportThirdPartyApp || BuildConfigBridge.getImpl().isStand()) && mSupportLandscapeAdaptive;
    }

    /**
     * Returns the value of the supportBTSetting key, which is false when the key is absent.
     */
    public boolean ismSupportBTSetting() {
        return this.mSupportBTSetting;
    }

    public boolean isSupportRVForAdb() {
        return mSupportRVForAdb;
    }

    public int getMirrorMode() {
        return mMirrorMode;
    }

    public int getSupportConnect() {
        return mSupportConnect;
    }

    public int getSupportFunction() {
        return mSupportFunction;
    }

    public int getBluetoothPolicy() {
        return mBluetoothPolicy;
    }

    public boolean isSupportOTAUpdate() {
        return mSupportOTAUpdate;
    }

    public boolean isSupportHID() {
        return supportHID;
    }

    /**
     * The same (mask & bit) == bit test as the other feature getters. The result is also passed to
     * PhoneControlCarManager in reply().
     */
    public boolean isSupportPhoneControlCar() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_PHONE_CONTROL_CAR) == ECP_SUPPORT_FUNCTION_PHONE_CONTROL_CAR;
    }

    public boolean isSupportCarInput() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_INPUT) == ECP_SUPPORT_FUNCTION_INPUT;
    }

    /**
     * Tests the ANDROID_PARALLEL_WORLD bit.
     */
    public boolean isSupportTwinsSpace() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_ANDROID_PARALLEL_WORLD) == ECP_SUPPORT_FUNCTION_ANDROID_PARALLEL_WORLD;
    }

    public boolean isSupportBleConnect() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_BLE_CONNECT) == ECP_SUPPORT_FUNCTION_BLE_CONNECT;
    }


    public boolean isSupportVirtualInstrument() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_VIRTUAL_INSTRUMENT) == ECP_SUPPORT_FUNCTION_VIRTUAL_INSTRUMENT;
    }

    public boolean isSupportSpeechWake() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_SPEECH_WAKE) == ECP_SUPPORT_FUNCTION_SPEECH_WAKE;
    }

    public boolean isSupportSpeechVrShowText() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_VR_TEXT) == ECP_SUPPORT_FUNCTION_VR_TEXT;
    }

    public boolean isSupportBtMusic() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_BT_MUSIC) == ECP_SUPPORT_FUNCTION_BT_MUSIC;
    }

    public boolean isSupportBtAutoPair() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_BT_AUTO_PAIR) == ECP_SUPPORT_FUNCTION_BT_AUTO_PAIR;
    }

    public boolean isSupportGps() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_GPS) == ECP_SUPPORT_FUNCTION_GPS;
    }

    /**
     * Tests the DLAN bit, 0x200.
     */
    public boolean isSupportDLAN() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_DLAN) == ECP_SUPPORT_FUNCTION_DLAN;
    }


    public boolean supportFunctionWebCarDvr() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_WEB_CAR_DVR) == ECP_SUPPORT_FUNCTION_WEB_CAR_DVR;
    }

    public boolean isSupportFloatingMirror() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_CAR_MIRROR_FLOATING) == ECP_SUPPORT_FUNCTION_CAR_MIRROR_FLOATING;
    }

    /**
     * Tests bits of the mic feature mask rather than supportFunction.
     */
    public boolean isSupportEchoCancellation() {
        return (mCarMicSupportFeature & ECP_CAR_MIC_SUPPORT_ECHO_CANCELLATION) == ECP_CAR_MIC_SUPPORT_ECHO_CANCELLATION;
    }

    public boolean isSupportEchoCancellationViaPhone() {
        return (mCarMicSupportFeature & ECP_CAR_MIC_SUPPORT_ECHO_CANCELLATION_VIA_PHONE) == ECP_CAR_MIC_SUPPORT_ECHO_CANCELLATION_VIA_PHONE;
    }

    public boolean isSupportMediaTransportViaEC() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_MEDIA_TRANSPORT_VIA_EC) == ECP_SUPPORT_FUNCTION_MEDIA_TRANSPORT_VIA_EC;
    }


    /**
     * True when the LEFT_CHANNEL_RECORD bit is set in the mic feature mask.
     */
    public boolean echoCancellationViaPhoneLeftIsMicData() {
        return (mCarMicSupportFeature & ECP_CAR_MIC_SUPPORT_LEFT_CHANNEL_RECORD) == ECP_CAR_MIC_SUPPORT_LEFT_CHANNEL_RECORD;
    }

    /**
     * Can return -1 until calculateCarConnectType() has derived and cached a value. It also stays
     * -1 whenever the car sent a non-empty productTypeExtend.
     */
    public int getProductType() {
        return productType;
    }

    /**
     * Index 1 always gives NI, even when the extend array has an entry there. Other indexes in
     * range read the array, and everything else falls back to productType. For example, with
     * [2,0,1]: index 2 gives 1, index 1 gives 3, and index 5 gives productType.
     */
    public int getDisplayProductType(int displayIdx) {
        if (displayIdx == 1) {
            return ECP_PRODUCT_TYPE_NI;
        }
        if (productTypeExtend != null && displayIdx >= 0 && displayIdx < productTypeExtend.length) {
            return productTypeExtend[displayIdx];
        }
        return productType;
    }

    public int getSupportSpeechEngine() {
        return supportSpeechEngine;
    }

    public boolean supportSyncCorrectTime() {
        return supportSyncCorrectTime;
    }

    public boolean supportDownloadScreenEvt() {
        return supportDownloadScreenEvt;
    }

    public boolean supportPhoneSignal() {
        return supportPhoneSignal;
    }

    public boolean isDisableShowCallInfo() {
        return disableShowCallInfo;
    }

    public boolean enableSockServerAuth() {
        return enableSockServerAuth;
    }

    /**
     * Returns the supportMirrorOverlayTouch key, which is separate from the MIRROR_OVERLAY bit
     * tested by supportMirrorOverlay().
     */
    public boolean supportMirrorOverlayTouch() {
        return supportMirrorOverlayTouch;
    }

    public boolean supportBleHid() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_BLE_HID) == ECP_SUPPORT_FUNCTION_BLE_HID;
    }

    private boolean supportMirrorOverlay() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_MIRROR_OVERLAY) == ECP_SUPPORT_FUNCTION_MIRROR_OVERLAY;
    }

    public boolean supportVirtualInstrument() {
        return (mSupportFunction & ECP_SUPPORT_FUNCTION_VIRTUAL_INSTRUMENT) == ECP_SUPPORT_FUNCTION_VIRTUAL_INSTRUMENT;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        // Adds the raw JSON text, or null if no payload has been decoded, after the base
        // description.
        return super.toString() + '\n' + jsonData;
    }


    public int getScreenType() {
        return mScreenType;
    }

    /**
     * Writes one record to the file. Null data is ignored, errors are only logged, and the stream
     * is closed in finally whatever happens.
     */
    public static void updateStatsData(File file, String data, boolean append) {
        if (data == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, append);
            if (append) {
                // In append mode a divider is written before each record, so records can be split
                // apart later; with append false the file is replaced.
                fos.write("##divider##".getBytes());
            }
            fos.write(data.getBytes());
        } catch (Exception e) {
            L.e(TAG, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * True only when the car's pxcVersion is strictly newer than the phone's 1.0.2; an equal
     * version gives false.
     */
    public boolean comparePxcVersion() {
        return comparePxcVersion(mPxCVersion, "1.0.2");
    }

    /**
     * Both versions must have exactly three dot-separated numeric parts, compared left to right,
     * with the first difference deciding. "1.1.0" against "1.0.2" is true at the second part;
     * "1.0.2" against itself is false; "2.0" has two parts and gives false.
     */
    public boolean comparePxcVersion(String mPxCVersion, String version) {
        boolean compareOK = false;
        if (mPxCVersion == null || mPxCVersion.length() == 0
                || version == null || version.length() == 0) {
            return false;
        }
        String[] localVersion = mPxCVersion.split("\\.");
        String[] compareVersion = version.split("\\.");
        if (localVersion.length == 3 && compareVersion.length == 3) {
            for (int i = 0; i < 3; i++) {
                // A part that is not a number throws NumberFormatException out of this method.
                int local = Integer.parseInt(localVersion[i]);
                int compare = Integer.parseInt(compareVersion[i]);
                if (local > compare) {
                    compareOK = true;
                    break;
                } else if (local < compare) {
                    break;
                }
            }
        } else {
            compareOK = false;
        }
        return compareOK;
    }

    /**
     * Copies in 4 KiB chunks until read returns -1. Neither stream is closed here, so the caller
     * owns both.
     */
    private static void copyFile(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        byte[] buffer = new byte[1024 * 4];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, n);
        }
    }

    /**
     * Unboxes mFlavor and is true only for flavor ids 0 to 4.
     */
    public boolean isAEFlavor() {
        return mFlavor == ECP_FLAVOR_AE_AFTER_MARKET_INSTALLED
                || mFlavor == ECP_FLAVOR_AE_FACTORY_INSTALLED
                || mFlavor == ECP_FLAVOR_AE_OVERSEA_FACTORY_INSTALLED
                || mFlavor == ECP_FLAVOR_AE_OVERSEA_AFTER_MARKET_INSTALLED
                || mFlavor == ECP_FLAVOR_AE_FREE;
    }

    public String getSDKVersion() {
        return mSDKVersion;
    }

    public String getPxCVersion() {
        return mPxCVersion;
    }

    public String getLicenseId() {
        return mLicenseId;
    }

    /**
     * Replaces the parsed value; the next process() call overwrites it again.
     */
    public void setLicenseId(String licenseId) {
        mLicenseId = licenseId;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getUUID() {
        return mUUID;
    }

    public boolean isSupportMic() {
        return mSupportMic;
    }

    public int getDPI() {
        return mDPI;
    }

    public boolean enableDpi() {
        return enableDPI;
    }

    public String getHUID() {
        return mHUID;
    }

    /**
     * Counts both plain wifi and the P2P value that process() may set.
     */
    public boolean isWifiTransportType() {
        return mTransportType == ECP_TRANSPORT_ANDROID_WIFI || mTransportType == ECP_TRANSPORT_ANDROID_WIFI_P2P;
    }

    public String getHUName() {
        return mHUName;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getCarBrand() {
        return mCarBrand;
    }

    public String getCarModel() {
        return mCarModel;
    }

    public String getBTAddress() {
        return mBTAddress;
    }

    public boolean isSupportScreenTouch() {
        return mSupportScreenTouch;
    }

    public boolean supportBackDesktop() {
        return mSupportBackDesktop;
    }

    public boolean supportBackDesktopNew() {
        return supportBackDesktopNew;
    }

    public int getSocketTimeoutPeriodWifi() {
        return socketTimeoutPeriodWifi;
    }

    public int getDisablePageInRVMap() {
        return disablePageInRVMap;
    }

    public boolean supportTalkie() {
        return mSupportTalkie;
    }

    /**
     * Expects dotted IPv4 text. Among local IPv4 addresses that are not loopback or wildcard, on
     * interfaces whose names are not in the excluded prefix list, the first one sharing the first
     * three octets with testAddress decides the result: true only if its interface name contains
     * p2p. If nothing matches, or the interfaces cannot be listed, the result is false.
     */
    public boolean checkIsP2pAddress(String testAddress) {
        String[] parts = testAddress.split("\\.");
        List<NetworkInterface> interfaces = null;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (interfaces == null) {
            return false;
        }
        for (NetworkInterface intf : interfaces) {
            String name = intf.getDisplayName();
            // Interfaces without a display name are skipped because the name filters below need
            // it.
            if (name == null || name.isEmpty()) {
                continue;
            }
            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
            for (InetAddress inetAddress : addrs) {
                if (!inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress()) {
                    if (inetAddress instanceof Inet4Address &&
                            !(name.startsWith("oem") || name.startsWith("nm_") || name.startsWith("qcom_") || name.startsWith("dummy") || name.startsWith("lo")
                                    || name.startsWith("ifb") || name.startsWith("sit") || name.startsWith("usb") || name.startsWith("tunl") || name.startsWith("bond") || name.startsWith("ccmni") || name.contains("rmnet"))) {
                        String[] addrParts = inetAddress.getHostAddress().split("\\.");
                        if (TextUtils.equals(addrParts[0], parts[0])) {
                            if (TextUtils.equals(addrParts[1], parts[1])) {
                                if (TextUtils.equals(addrParts[2], parts[2])) {
                                    return name.contains("p2p");
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The first extend entry wins when there is one. Otherwise an unknown productType is derived
     * once and cached: NI for two listed channels, for cars without screen touch, or for
     * fixed-navigation mirror mode; DEFAULT for everything else.
     */
    public ConnectType calculateCarConnectType() {
        if (productTypeExtend != null && productTypeExtend.length != 0) {
            return calculateCarConnectType(productTypeExtend[0]);
        }
        if (productType == -1) {
            String channel = getChannel();
            boolean isXF02OrXF05 = "18303".equalsIgnoreCase(channel) || "21304".equalsIgnoreCase(channel);
            if (isXF02OrXF05 || !isSupportScreenTouch() || getMirrorMode() == ECP_MIRROR_MODE_FIXED_NAVIGATION) {
                productType = ECP_PRODUCT_TYPE_NI;
            } else {
                productType = ECP_PRODUCT_TYPE_DEFAULT;
            }
        }
        return calculateCarConnectType(productType);
    }

    /**
     * Unrecognized values, such as an extend entry of 7, map to STANDARD, the same as DEFAULT.
     */
    private static ConnectType calculateCarConnectType(int carClientProduceType) {
        switch (carClientProduceType) {
            case ECP_PRODUCT_TYPE_DEFAULT:
                return ConnectType.STANDARD;
            case ECP_PRODUCT_TYPE_DA:
                return ConnectType.DA;
            case ECP_PRODUCT_TYPE_MU:
                return ConnectType.LIGHT_VEHICLE_ENGINE;
            case ECP_PRODUCT_TYPE_NI:
                return ConnectType.NI;
            case ECP_PRODUCT_TYPE_TWICC:
                return  ConnectType.TWICC;
            case ECP_PRODUCT_TYPE_FWNCC:
                return  ConnectType.FWNCC;
            default:
                return ConnectType.STANDARD;
        }
    }


    /**
     * Static helpers that test QR_ACTION_* bits in whatever supportConnect value is passed in,
     * using the same (mask & bit) == bit test.
     */
    public static boolean supportApModeAccessInternet(int supportConnect) {
        return (supportConnect & ECP_C2P_CLIENT_INFO.QR_ACTION_WIFI_AP_MODE_ACCESS_INTERNET) == ECP_C2P_CLIENT_INFO.QR_ACTION_WIFI_AP_MODE_ACCESS_INTERNET;
    }

    public static boolean supportBTMode(int supportConnect) {
        return (supportConnect & ECP_C2P_CLIENT_INFO.QR_ACTION_BT) == ECP_C2P_CLIENT_INFO.QR_ACTION_BT;
    }

    public static boolean supportWifiP2pMode(int supportConnect) {
        return (supportConnect & ECP_C2P_CLIENT_INFO.QR_ACTION_WIFI_P2P_MODE) == ECP_C2P_CLIENT_INFO.QR_ACTION_WIFI_P2P_MODE;
    }
}
