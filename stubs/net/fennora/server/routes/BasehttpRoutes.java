// Stand-in routes of the maker's HTTP API that the common/httpapi classes call (part basehttp).
// Requests: POST <url>/v3.3.3/<api>.json (PSN calls: <url>/v1.0/<api>.json), body = Base64 of
// {"context":{...}} (a form with a "body" part for uploads, plain JSON for custom bodies); answers
// {"code":0,"message":"OK","context":{...}} or {"code":N,"message":"..."}. The server keeps its
// data in memory: friends, sign-ins, feedback, reports, published app/car-software versions. The
// activation and licence routes (fennora-active, map licence binding, PSN login and function
// activation, SDK key dispatch) always refuse; the billing routes (pay-function, PSN rights and
// orders) answer unpaid, and only a test's own call (setPaid) may change that.
package net.fennora.server.routes;

import net.fennora.server.MakerServer;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BasehttpRoutes {
    /** Code the app treats as "this device/key may not use it" (licence and activation refusals). */
    public static final int CODE_REFUSED = 1009;

    // ---- server data
    /** Published app version (null: none newer than any client). */
    private static volatile JSONObject sAppVersion;
    /** Published car software: softwareId -> update item. */
    private static final Map<String, JSONObject> sOta = new ConcurrentHashMap<>();
    /** Customisation switches per project (X-PROJECT): name -> value. */
    private static final Map<String, Map<String, String>> sCustom = new ConcurrentHashMap<>();
    /** Paid functions per car channel / device, set only by a test (billing answers unpaid). */
    private static final Set<String> sPaid = Collections.synchronizedSet(new LinkedHashSet<>());

    private static final Map<String, Set<String>> sFriends = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> sFriendRequests = new ConcurrentHashMap<>();
    private static final Map<String, String> sSignDay = new ConcurrentHashMap<>();
    private static final Map<String, Integer> sCredits = new ConcurrentHashMap<>();
    private static final Map<String, String> sDeviceTokens = new ConcurrentHashMap<>();
    /** Everything the client reported (feedback, errors, update reports, twin-space records). */
    public static final List<JSONObject> REPORTS = Collections.synchronizedList(new ArrayList<>());

    private BasehttpRoutes() {
    }

    public static void install(MakerServer s) {
        api(s, "custom-made-app", (h, c) -> {
            JSONArray settings = new JSONArray();
            Map<String, String> switches = sCustom.get(h.project);
            if (switches != null) {
                for (Map.Entry<String, String> e : switches.entrySet()) {
                    settings.put(new JSONObject().put("switch_name", e.getKey()).put("switch_value", e.getValue()));
                }
            }
            return ok(new JSONObject().put("customer_settings", settings).put("portrait_applications", new JSONArray()));
        });
        api(s, "check-update", (h, c) -> {
            JSONObject version = sAppVersion;
            int current = h.client.optInt("version_code");
            if (version != null && version.optInt("version_code") > current) {
                return ok(new JSONObject().put("client_version", version));
            }
            return ok(new JSONObject().put("client_settings",
                    new JSONObject().put("constants", new JSONArray()).put("switch", new JSONArray())));
        });
        api(s, "check-update-batch-ota", (h, c) -> {
            JSONArray items = new JSONArray();
            JSONArray asked = c.optJSONArray("data");
            for (int i = 0; asked != null && i < asked.length(); i++) {
                JSONObject part = asked.getJSONObject(i);
                JSONObject published = sOta.get(part.optString("softwareId"));
                if (published != null && published.optInt("versionCode") > part.optInt("versionCode")) {
                    items.put(new JSONObject(published.toString()).put("requestVersionCode", part.optInt("versionCode")));
                }
            }
            return ok(new JSONObject().put("data", new JSONObject().put("hasUpdateItems", items)));
        });
        report(s, "update-report");
        report(s, "error-report");
        report(s, "vm-track");
        report(s, "vm-app-record");
        api(s, "feedback", (h, c) -> {
            if ("config".equals(c.optString("action_name"))) {
                return ok(new JSONObject().put("configs", new JSONObject()
                        .put("CATEGORY", new JSONArray().put("问题反馈").put("功能建议"))
                        .put("MODULE", new JSONArray().put("手机互联").put("导航").put("音乐").put("其他"))
                        .put("FREQ", new JSONArray().put("必现").put("偶现"))));
            }
            REPORTS.add(new JSONObject().put("api", "feedback").put("user", h.user).put("context", c));
            return ok(new JSONObject());
        });
        api(s, "sign-in", (h, c) -> {
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            if (today.equals(sSignDay.get(h.user))) {
                return fail(3010, "今日已签到");
            }
            int before = sCredits.getOrDefault(h.user, 0);
            int after = before + 5;
            sSignDay.put(h.user, today);
            sCredits.put(h.user, after);
            return ok(new JSONObject().put("user_reward_info",
                    new JSONObject().put("before", reward(before)).put("after", reward(after))));
        });
        api(s, "user-info", (h, c) -> {
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            int credits = sCredits.getOrDefault(h.user, 0);
            return ok(new JSONObject()
                    .put("user_info", new JSONObject().put("user_id", h.user).put("integral", String.valueOf(credits))
                            .put("level", String.valueOf(level(credits))).put("total_distance", "0"))
                    .put("sign_in", today.equals(sSignDay.get(h.user)) ? "1" : "0"));
        });
        api(s, "add-friend", (h, c) -> {
            String other = c.optString("f_user_id");
            if (set(sFriends, h.user).contains(other)) {
                return fail(4002, "对方已经是你的好友");
            }
            set(sFriendRequests, other).add(h.user);
            return ok(new JSONObject());
        });
        api(s, "pass-friend", (h, c) -> {
            String other = c.optString("f_user_id");
            if (!set(sFriendRequests, h.user).remove(other)) {
                return fail(1008, "好友申请不存在");
            }
            set(sFriends, h.user).add(other);
            set(sFriends, other).add(h.user);
            return ok(new JSONObject());
        });
        api(s, "refuse-friend", (h, c) -> set(sFriendRequests, h.user).remove(c.optString("to_user_id"))
                ? ok(new JSONObject()) : fail(1008, "好友申请不存在"));
        api(s, "remove-friend", (h, c) -> {
            String other = c.optString("f_user_id");
            boolean removed = set(sFriends, h.user).remove(other);
            set(sFriends, other).remove(h.user);
            return removed ? ok(new JSONObject()) : fail(1008, "对方不是你的好友");
        });
        api(s, "friend-list", (h, c) -> {
            JSONArray friends = new JSONArray();
            for (String id : set(sFriends, h.user)) {
                friends.put(new JSONObject().put("id", id));
            }
            return ok(new JSONObject().put("friends", friends));
        });
        api(s, "foot-mark", (h, c) -> ok(new JSONObject().put("navi_history", new JSONArray())
                .put("total_num", 0).put("over_cities", 0).put("rest_total_num", 0).put("mileage", 0)));
        api(s, "logout", (h, c) -> {
            sDeviceTokens.remove(h.user);
            return ok(new JSONObject());
        });
        api(s, "device-token", (h, c) -> {
            sDeviceTokens.put(h.user, c.optString("device_token"));
            return ok(new JSONObject());
        });
        api(s, "record-valid-device", (h, c) -> {
            String memory = c.optJSONObject("data") == null ? "" : c.getJSONObject("data").optString("device_memory");
            int gb = 0;
            try {
                gb = Integer.parseInt(memory.replace("GB", "").trim());
            } catch (NumberFormatException ignored) {
                // unknown memory: lowest level
            }
            return ok(new JSONObject().put("device_level", gb >= 8 ? 3 : gb >= 4 ? 2 : 1));
        });
        api(s, "driving-app-list", (h, c) -> ok(new JSONObject().put("appList", new JSONArray())));
        api(s, "white-app-list", (h, c) -> ok(new JSONObject().put("appList", new JSONArray())
                .put("blackAppList", new JSONArray()).put("app_config_open", "0")));
        api(s, "rom-download", (h, c) -> ok(new JSONObject()));
        api(s, "wechat-bind-status", (h, c) -> ok(new JSONObject()));
        api(s, "wechat-device", (h, c) -> "get_access_token".equals(c.optString("action_name"))
                ? fail(2001, "微信服务不可用") : ok(new JSONObject()));
        // Licence and activation: always refused.
        api(s, "fennora-active", (h, c) -> fail(CODE_REFUSED, "激活失败：设备未授权"));
        api(s, "gaode-binding-info", (h, c) -> fail(CODE_REFUSED, "地图授权失败：设备未授权"));
        psn(s, "login", (h, c) -> fail(CODE_REFUSED, "设备未授权"));
        s.register("/sdkDispatch", (path, body) -> "{\"code\":-2,\"msg\":\"key invalid\"}");
        // Billing: unpaid unless a test marked it paid.
        api(s, "pay-function", (h, c) -> {
            String function = c.optString("function_name");
            boolean paid = sPaid.contains(c.optString("channel") + "/" + function);
            return ok(new JSONObject().put("pay_function", new JSONObject().put("function_name", function)
                    .put("switch_value", 1).put("is_paid", paid ? 1 : 0)));
        });
        psn(s, "device-function", (h, c) -> {
            String action = c.optString("action");
            if ("activate_function".equals(action)) {
                return fail(CODE_REFUSED, "功能激活失败：设备未授权");
            }
            if ("unuse_function_list".equals(c.optString("action_name"))) {
                return ok(new JSONObject().put("function_codes", new JSONArray()));
            }
            JSONObject data = c.optJSONObject("data");
            return ok(rights(data == null ? "" : data.optString("device_id"), data == null ? null : data.optJSONArray("function_codes")));
        });
        psn(s, "device", (h, c) -> {
            JSONObject data = c.optJSONObject("data");
            return ok(rights(data == null ? "" : data.optString("device_id"), null));
        });
        psn(s, "purchase-record", (h, c) -> "list".equals(c.optString("action_name"))
                ? ok(new JSONObject().put("order_list", new JSONArray()))
                : fail(1009, "订单未支付"));
    }

    // ---- server administration (used by tests and the run to publish data)

    public static void publishAppVersion(int versionCode, String versionName, String fileUrl, String fileSum) {
        try {
            sAppVersion = new JSONObject().put("version_code", versionCode).put("version_name", versionName)
                    .put("file_url", fileUrl).put("file_sum", fileSum).put("forced", 0).put("change_log", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void publishCarSoftware(String softwareId, int versionCode, String name, long size) {
        try {
            sOta.put(softwareId, new JSONObject().put("softwareId", softwareId).put("versionCode", versionCode)
                    .put("name", name).put("pkgSize", size).put("isFullDist", 1));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void putCustomSwitch(String project, String name, String value) {
        sCustom.computeIfAbsent(project, k -> new ConcurrentHashMap<>()).put(name, value);
    }

    /** Marks a function paid on a car channel (pay-function) or a device (PSN rights). */
    public static void setPaid(String channelOrDevice, String function, boolean paid) {
        if (paid) {
            sPaid.add(channelOrDevice + "/" + function);
        } else {
            sPaid.remove(channelOrDevice + "/" + function);
        }
    }

    public static void reset() {
        sAppVersion = null;
        sOta.clear();
        sCustom.clear();
        sPaid.clear();
        sFriends.clear();
        sFriendRequests.clear();
        sSignDay.clear();
        sCredits.clear();
        sDeviceTokens.clear();
        REPORTS.clear();
    }

    // ---- helpers

    /** Who asks: the X-USERID, X-PROJECT and decoded X-CLIENT headers. */
    private static final class Caller {
        String user;
        String project;
        JSONObject client;
    }

    private interface Api {
        String answer(Caller caller, JSONObject context) throws Exception;
    }

    private static void api(MakerServer s, String name, Api api) {
        route(s, "/v3.3.3/" + name + ".json", api);
    }

    private static void psn(MakerServer s, String name, Api api) {
        route(s, "/v1.0/" + name + ".json", api);
    }

    private static void route(MakerServer s, String path, Api api) {
        s.route(path, ex -> {
            String answer;
            try {
                Caller caller = new Caller();
                caller.user = header(ex.getRequestHeaders().getFirst("X-USERID"));
                caller.project = header(ex.getRequestHeaders().getFirst("X-PROJECT"));
                String client = ex.getRequestHeaders().getFirst("X-CLIENT");
                caller.client = client == null ? new JSONObject() : new JSONObject(decode(client));
                String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                answer = api.answer(caller, context(MakerServer.body(ex), contentType));
            } catch (Exception e) {
                answer = fail(1001, "请求参数错误: " + e.getMessage());
            }
            MakerServer.json(ex, answer);
        });
    }

    private static void report(MakerServer s, String name) {
        api(s, name, (h, c) -> {
            REPORTS.add(new JSONObject().put("api", name).put("user", h.user).put("context", c));
            return ok(new JSONObject());
        });
    }

    private static String header(String value) {
        return value == null ? "" : value;
    }

    private static String decode(String base64) {
        String clean = base64.trim().replace('-', '+').replace('_', '/');
        return new String(Base64.getMimeDecoder().decode(clean), StandardCharsets.UTF_8);
    }

    /**
     * The request's "context": from a Base64 body, the "body" part of a form, or a plain JSON body
     * (which is the context itself when it has none).
     */
    static JSONObject context(String body, String contentType) throws JSONException {
        String text = body.trim();
        if (contentType.startsWith("multipart/")) {
            int name = text.indexOf("name=\"body\"");
            int start = text.indexOf("\r\n\r\n", name) + 4;
            text = text.substring(start, text.indexOf("\r\n--", start)).trim();
        }
        if (!text.startsWith("{")) {
            text = decode(text);
        }
        JSONObject json = new JSONObject(text);
        JSONObject context = json.optJSONObject("context");
        return context != null ? context : json;
    }

    private static String ok(JSONObject context) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "OK").put("context", context).toString();
    }

    private static String fail(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> set(Map<String, Set<String>> map, String key) {
        return map.computeIfAbsent(key, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private static int level(int credits) {
        return 1 + credits / 100;
    }

    private static JSONObject reward(int credits) throws JSONException {
        return new JSONObject().put("credits", String.valueOf(credits)).put("experience", String.valueOf(credits))
                .put("level", String.valueOf(level(credits)));
    }

    /** Rights of a device: each asked (or each known paid) function, paid only if a test set it. */
    private static JSONObject rights(String deviceId, JSONArray functions) throws JSONException {
        Map<String, Boolean> codes = new LinkedHashMap<>();
        for (int i = 0; functions != null && i < functions.length(); i++) {
            codes.put(functions.getString(i), false);
        }
        synchronized (sPaid) {
            for (String paid : sPaid) {
                if (paid.startsWith(deviceId + "/")) {
                    codes.put(paid.substring(deviceId.length() + 1), true);
                }
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Boolean> e : codes.entrySet()) {
            list.put(new JSONObject().put("function_code", e.getKey()).put("is_paid", e.getValue() ? 1 : 0)
                    .put("is_trial", 0).put("expire_time", 0));
        }
        return new JSONObject().put("device_id", deviceId).put("function_list", list);
    }
}
