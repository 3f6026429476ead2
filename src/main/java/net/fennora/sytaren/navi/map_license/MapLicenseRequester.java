/*
 * Talks to the activation server for map licenses. Each public method builds a URL-encoded form
 * body around a command, and sendRequest posts it to the environment's activation URL through
 * SAELicenseHelper. parseResponse turns the XML reply into a JSONObject whose state, data and
 * setInfo go to the OnResultListener. checkMapLicenseState does its work on the shared thread
 * pool, while downLicense and regUuid run entirely on the caller's thread, including the blocking
 * HTTP call. Failures are reported through onResult with negative states rather than thrown.
 */
package net.fennora.sytaren.navi.map_license;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.sdk_communication.SAELicenseHelper;
import net.fennora.sytaren.utils.L;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * URL请求类
 */
public class MapLicenseRequester {
    /**
     * state is the server's integer state or a negative local error code; the result classes in
     * this package treat only 1 as success.
     */
    public interface OnResultListener {
        void onResult(int state, String data, String setInfo);
    }

    /**
     * URL字符串转换
     */
    private static String urlEncode(String string) throws UnsupportedEncodingException {
        // Null and empty strings pass through unencoded. String.format then prints null as "null",
        // and an empty value leaves the parameter empty, so a clientSet of "" gives
        // "client_set=&".
        if (string == null || string.length() <= 0) {
            return string;
        }
        return URLEncoder.encode(string, StandardCharsets.UTF_8.name());
    }

    /**
     * 获取证书状态(checkstatus)
     *
     * @param channel   通道号
     * @param imei      车机uuid
     * @param password  密码
     * @param clientSet 客户端产品型号
     * @param listener  结果回调
     */
    public static void checkMapLicenseState(final String channel, final String imei,
                                            final String password, final String clientSet, final OnResultListener listener) {
        // The request runs on a pool thread, so the listener is called from that thread, not from
        // the caller's.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            try {
                // The hardware id joins the channel and the HUID with a dot, so "910123456" and
                // "abc" give "910123456.abc"; URL encoding keeps the dot.
                final String hardwareID = channel + "." + imei;
                final String ClientSet = "client_set=%s" + "&";
                final String HardwareID = "hardware_id=%s" + "&";
                final String Password = "password=%s";
                // Parameters are filled in the order client_set, hardware_id, password, and each
                // value is URL-encoded first.
                String Params = String.format(ClientSet + HardwareID + Password, urlEncode(clientSet), urlEncode(hardwareID), urlEncode(password));
                final String Cmd = "checkstatus";
                sendRequest(Cmd, Params, listener);
            } catch (UnsupportedEncodingException e) {
                L.e("MapLicenseRequester", e);
                // -10006 marks an encoding failure, which the listener receives instead of an
                // exception.
                listener.onResult(-10006, "URLEncoder error", "");
            }
        });
    }

    /**
     * 下载证书(downloadcert)
     *
     * @param channel 通道号
     * @param imei 车机uuid
     * @param password 密码
     * @param clientSet 客户端产品型号
     * @param clientVersion 版本号
     * @param listener 结果回调
     */
    public static void downLicense(final String channel, final String imei, final String password,
                                   final String clientSet, String clientVersion, final OnResultListener listener) {
        // Unlike checkMapLicenseState, this runs on the calling thread.
        try {
            final String hardwareID = channel + "." + imei;
            final String ClientSet = "client_set=%s" + "&";
            final String HardwareID = "hardware_id=%s" + "&";
            final String Password = "password=%s" + "&";
            final String ClientVersion = "version=%s";
            // The body is the same as for the status check, plus version, which follows the
            // password after an added "&".
            String Params = String.format(ClientSet + HardwareID + Password + ClientVersion,
                    urlEncode(clientSet), urlEncode(hardwareID),
                    urlEncode(password), urlEncode(clientVersion));
            final String Cmd = "downloadcert";
            sendRequest(Cmd, Params, listener);
        } catch (UnsupportedEncodingException e) {
            L.e("MapLicenseRequester", e);
            listener.onResult(-10006, "URLEncoder error", "");
        }
    }

    /**
     * 注册uuid函数(reg)
     *
     * @param channel 通道号
     * @param imei 车机uuid
     * @param password 密码
     * @param clientSet 客户端产品型号
     * @param clientVersion 版本号
     * @param listener 结果回调
     */
    public static void regUuid(final String channel, final String imei, final String password,
                               final String clientSet, final String clientVersion, final OnResultListener listener) {
        // This also runs on the calling thread.
        try {
            final String hardwareID =  channel + "." + imei;
            final String ClientSet = "client_set=%s" + "&";
            final String HardwareID = "hardware_id=%s" + "&";
            final String Password = "password=%s" + "&";
            final String ClientVersion = "version=%s" + "&";
            final String PhoneImei = "reg_phone_imei=%s";
            String Params = String.format(ClientSet + HardwareID +
                            Password + ClientVersion + PhoneImei,
                    urlEncode(clientSet), urlEncode(hardwareID), urlEncode(password),
                    urlEncode(clientVersion), urlEncode(AppUtil.getImei(MainApplication.getInstance())));
            final String Cmd = "reg";
            sendRequest(Cmd, Params, listener);
        } catch (UnsupportedEncodingException e) {
            L.e("MapLicenseRequester", e);
            listener.onResult(-10006, "URLEncoder error", "");
        }
    }

    /**
     * 发送请求
     *
     * @param cmd 请求命令 -10002 代表http结果为空; -10003 代表xml解析失败; -10007 代表请求异常
     * @param params 命令请求参数
     * @param listener 请求回调
     */
    private static void sendRequest(final String cmd, final String params, final OnResultListener listener) {
        try {
            final String url = BuildConfigBridge.getImpl().getEnvironment().getUrlActivate();
            // The command goes first, giving a body such as
            // "cmd=checkstatus&client_set=&hardware_id=910123456.abc&password=..." followed by the
            // encoded password.
            final String req = String.format("cmd=%s&%s", cmd, params);
            String resp = SAELicenseHelper.getHttpResponseDirectly(url, req);
            L.d("MapLicenseRequester", "req: " + req + ", resp:" + resp);
            // A null response throws here, and the catch below reports it as -10007.
            if (resp.length() > 0) {
                JSONObject info = parseResponse(resp);
                if (info == null) {
                    listener.onResult(-10003, resp, "");
                } else {
                    // optInt and optString fall back to 0 and "" for a tag the reply lacked, so a
                    // reply without state is reported as state 0.
                    int state = info.optInt("state");
                    String data = info.optString("data");
                    String setInfo = info.optString("setInfo");
                    listener.onResult(state, data, setInfo);
                }
            } else {
                listener.onResult(-10002, resp, "");
            }
        } catch (Exception e) {
            L.e("MapLicenseRequester",e);
            listener.onResult(-10007, "request error", "");
        }
    }

    /**
     * 解析Xml字符串
     *
     * @param content xml字符串
     * @return xml数据
     */
    private static JSONObject parseResponse(String content) {
        // Walks the XML events and copies the text of each state, data and setInfo element, at any
        // depth, into the object. Other elements are ignored, and a repeated tag overwrites the
        // earlier value. A state whose text is not an integer, or malformed XML, throws and yields
        // null, which sendRequest reports as -10003.
        try {
            JSONObject info = new JSONObject();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(content));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("state".equals(name)) {
                        String text = parser.nextText();
                        info.put(name, Integer.parseInt(text));
                    } else if ("data".equals(name)) {
                        String text = parser.nextText();
                        info.put(name, text);
                    } else if ("setInfo".equals(name)) {
                        String text = parser.nextText();
                        info.put(name, text);
                    }
                }
                eventType = parser.next();
            }
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
