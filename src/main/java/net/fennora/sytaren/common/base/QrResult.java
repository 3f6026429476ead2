/*
 * Parses the query string of a scanned QR code URL into nullable string fields and then classifies
 * the code with isIOSQr. parseResult is the only place the fields are set, so a QrResult holds
 * exactly what one URL carried, with null for each absent key.
 */
package net.fennora.sytaren.common.base;

import androidx.annotation.Nullable;

import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.utils.L;

public class QrResult {
    @Nullable
    private String channel;

    @Nullable
    private String modelId;

    @Nullable
    private String sn;

    @Nullable
    private String action;

    @Nullable
    private String name;

    @Nullable
    private String mac;

    @Nullable
    private String ssid;

    @Nullable
    private String pwd;

    @Nullable
    private String qrTag;

    @Nullable
    public String getChannel() {
        return channel;
    }

    @Nullable
    public String getModelId() {
        return modelId;
    }

    @Nullable
    public String getSn() {
        return sn;
    }

    @Nullable
    public String getAction() {
        return action;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getMac() {
        return mac;
    }

    @Nullable
    public String getQrTag() {
        return qrTag;
    }

    @Nullable
    public String getSsid() {
        return ssid;
    }

    @Nullable
    public String getPwd() {
        return pwd;
    }

    @Nullable
    public static QrResult parseResult(String content) {
        try {
            URL url = new URL(content);
            String queryString = url.getQuery();
            String[] querys = queryString.split("&");
            Map<String, String> requestParams = new HashMap<>();
            for (String query : querys) {
                // Splitting at the first '=' keeps later '=' inside the value, so "pwd=a=b" gives
                // "a=b". "name=" gives an empty string, and pairs with no '=' are skipped.
                int idx = query.indexOf("=");
                if (idx != -1) {
                    // Keys are matched as written and are not decoded, so lookups below need the
                    // exact lowercase keys such as "modelid" and "qrtag". A repeated key keeps its
                    // last value.
                    String key = query.substring(0, idx);
                    String value = URLDecoder.decode(query.substring(idx + 1), "UTF-8");
                    if (value != null) {
                        requestParams.put(key, value);
                    }
                }
            }
            QrResult result = new QrResult();
            result.channel = requestParams.get("channel");
            result.modelId = requestParams.get("modelid");
            result.sn = requestParams.get("sn");
            result.action = requestParams.get("action");
            result.name = requestParams.get("name");
            result.mac = requestParams.get("mac");
            result.ssid = requestParams.get("ssid");
            result.pwd = requestParams.get("pwd");
            result.qrTag = requestParams.get("qrtag");
            return result;
        } catch (Exception e) {
            L.e("QrResult", e);
        }
        return null;
    }

    /**
     * For action "wifi" the result is true only when name is missing or empty and both ssid and
     * pwd are non-empty. For example ssid "A", pwd "x" and no name gives true, while adding name
     * "car" gives false. Any other action must parse as an integer: zero or negative gives false,
     * and a non-numeric value is logged and gives false.
     */
    public boolean isIOSQr() {
        boolean isIOSQrReturn = false;
        if (action != null && action.length() > 0) {
            if (action.equalsIgnoreCase("wifi")) {
                boolean isNameNull = name == null || name.length() == 0;
                boolean isSsidNull = ssid == null || ssid.length() == 0;
                boolean isPwdNull = pwd == null || pwd.length() == 0;
                if (isNameNull && !isSsidNull && !isPwdNull) {
                    isIOSQrReturn = true;
                }
            } else {
                try {
                    // This local int shadows the field. The catch block's log therefore prints the
                    // original string field.
                    int action = Integer.parseInt(this.action);
                    if (action > 0) {
                        isIOSQrReturn = true;
                        boolean isPhoneCanCreateAp = ECP_C2P_CLIENT_INFO.supportApModeAccessInternet(action);
                        boolean isPhoneCanWifiP2pMode = ECP_C2P_CLIENT_INFO.supportWifiP2pMode(action);
                        // A positive action is true unless either static check on
                        // ECP_C2P_CLIENT_INFO accepts the value, in which case the result turns
                        // back to false.
                        if (isPhoneCanCreateAp || isPhoneCanWifiP2pMode) {
                            isIOSQrReturn = false;
                        }
                    }
                } catch (NumberFormatException e) {
                    L.e("QrResult", "convert action error action: " + action);
                }
            }
        }
        return isIOSQrReturn;
    }

}
