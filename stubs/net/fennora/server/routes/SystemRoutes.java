// Stand-in routes of the maker's account and charge API on the maker's HTTP server stand-in
// (../MakerServer), for part system: SMS code, login, profile edits, account binding, message
// centre, footprint deletion, the game centre (and the H5 game it opens), and the paid-function
// ("connect pro") settings, trial and payment.
// Requests: POST <server url>/v3.3.3/<api>.json with the Base64 of {"context":{...}} as body, the
// user in X-USERID and the token in X-TOKEN; answers {"code":0,"message":"OK","context":{...}} or
// {"code":N,"message":"..."}.
// Billing is a stand-in that answers unpaid: no trial is granted and no payment goes through;
// only a test's own call to setPaid(true) makes the car count as paid.
package net.fennora.server.routes;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fennora.server.MakerServer;

public final class SystemRoutes {
    private static final String V = "/v3.3.3/";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** SMS codes sent, by phone number (what the phone's SMS inbox would show). */
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    /** Accounts by user id. */
    private static final Map<String, JSONObject> USERS = new ConcurrentHashMap<>();
    /** User id by token. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static volatile boolean paid = false;

    private SystemRoutes() {
    }

    /** The last SMS code sent to phone, or null. */
    public static String smsCode(String phone) {
        return SMS.get(phone);
    }

    /** For tests only: whether the charge server counts the car as paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void install(MakerServer s) {
        on(s, "sms", ex -> {
            String phone = context(ex).optString("phone_num");
            if (!phone.matches("^[12]\\d{10}$")) {
                fail(ex, 3001, "手机号格式不正确");
                return;
            }
            SMS.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
            ok(ex, new JSONObject());
        });
        on(s, "login", ex -> {
            JSONObject request = context(ex);
            String phone = request.optString("phone_num");
            String code = request.optString("sms_password");
            if (phone.isEmpty() || code.isEmpty() || !code.equals(SMS.get(phone))) {
                fail(ex, 3003, "验证码错误");
                return;
            }
            SMS.remove(phone);
            JSONObject user = userByPhone(phone);
            String token = UUID.randomUUID().toString().replace("-", "");
            TOKENS.put(token, user.getString("user_id"));
            JSONObject answer = new JSONObject();
            answer.put("token", token);
            answer.put("user_info", user);
            ok(ex, answer);
        });
        on(s, "talk-login", ex -> {
            JSONObject user = context(ex).optJSONObject("user");
            String userId = user == null ? "" : user.optString("user_id");
            if (userId.isEmpty()) {
                fail(ex, 3004, "用户不存在");
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            TOKENS.put(token, userId);
            JSONObject answer = new JSONObject();
            answer.put("token", token);
            answer.put("user", user);
            ok(ex, answer);
        });
        on(s, "edit-user-info", ex -> {
            JSONObject user = loggedIn(ex);
            if (user == null) return;
            JSONObject request = context(ex);
            String key = request.optString("key");
            String value = request.optString("value");
            switch (key) {
                case "nick_name":
                case "gender":
                case "birth_year":
                case "my_car":
                    user.put(key, value);
                    break;
                case "sign":
                    user.put("personalized_signature", value);
                    break;
                case "avatar":
                    user.put("user_avatar", MakerServer.start().url() + "/avatar/" + user.getString("user_id") + ".png");
                    break;
                default:
                    fail(ex, 4002, "不支持修改" + key);
                    return;
            }
            JSONObject answer = new JSONObject();
            answer.put("user_info", user);
            ok(ex, answer);
        });
        on(s, "bind-third", ex -> {
            JSONObject user = loggedIn(ex);
            if (user == null) return;
            JSONObject request = context(ex);
            String third = request.optString("third_name");
            if ("PHONE".equals(third)) {
                String phone = request.optString("phone_num");
                if (!request.optString("sms_password").equals(SMS.get(phone))) {
                    fail(ex, 3003, "验证码错误");
                    return;
                }
                SMS.remove(phone);
                user.put("phone_num", phone);
            } else {
                user.put(third.toLowerCase() + "_bound", true);
            }
            ok(ex, new JSONObject());
        });
        on(s, "release-third", ex -> {
            JSONObject user = loggedIn(ex);
            if (user == null) return;
            String third = context(ex).optString("third_name");
            if ("PHONE".equals(third)) {
                user.remove("phone_num");
            } else {
                user.remove(third.toLowerCase() + "_bound");
            }
            ok(ex, new JSONObject());
        });
        on(s, "message-center", ex -> {
            JSONObject user = loggedIn(ex);
            if (user == null) return;
            JSONObject answer = new JSONObject();
            answer.put("messages", user.optJSONArray("messages") == null ? new JSONArray() : user.getJSONArray("messages"));
            ok(ex, answer);
        });
        on(s, "footmark-delete", ex -> {
            if (loggedIn(ex) == null) return;
            ok(ex, new JSONObject());
        });
        on(s, "customer-settings", ex -> {
            JSONObject setting = new JSONObject();
            setting.put("switch_name", "connect_pro");
            setting.put("switch_value", "1");
            setting.put("is_paid", paid ? 1 : 0);
            setting.put("is_trial", 0);
            setting.put("ext_title", "限时特惠");
            JSONObject answer = new JSONObject();
            answer.put("customer_settings", new JSONArray().put(setting));
            ok(ex, answer);
        });
        on(s, "customer-trial-apply", ex -> fail(ex, 4001, "暂不支持试用"));
        on(s, "customer-trial", ex -> {
            JSONObject answer = new JSONObject();
            answer.put("last_days", -1);
            ok(ex, answer);
        });
        on(s, "game-center", ex -> {
            if (!"fishing".equals(context(ex).optString("action_name"))) {
                fail(ex, 5008, "游戏暂未开放");
                return;
            }
            JSONObject answer = new JSONObject();
            answer.put("fishing_game_url", MakerServer.start().url() + "/game/fishing.html");
            ok(ex, answer);
        });
        // The H5 game the game centre opens: quitting calls the page's GameNativeInterface.
        s.route("/game/fishing.html", ex -> MakerServer.reply(ex, 200, "text/html",
                "<html><body><h3>欢乐捕鱼</h3><button onclick=\"GameNativeInterface.onWebAction(0)\">退出</button></body></html>"));
        on(s, "pay", ex -> {
            JSONObject answer = new JSONObject();
            answer.put("is_paid", paid ? 1 : 0);
            ok(ex, answer);
        });
    }

    private interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    private static void on(MakerServer s, String api, Route route) {
        s.route(V + api + ".json", ex -> {
            try {
                route.handle(ex);
            } catch (java.io.IOException e) {
                throw e;
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
        });
    }

    private static JSONObject userByPhone(String phone) throws Exception {
        for (JSONObject user : USERS.values()) {
            if (phone.equals(user.optString("phone_num"))) return user;
        }
        JSONObject user = new JSONObject();
        String id = String.valueOf(100000 + USERS.size() + 1);
        user.put("user_id", id);
        user.put("nick_name", "用户" + phone.substring(phone.length() - 4));
        user.put("phone_num", phone);
        user.put("level", "1");
        user.put("integral", "0");
        USERS.put(id, user);
        return user;
    }

    /** The account of the request's token, or null after answering "not logged in". */
    private static JSONObject loggedIn(HttpExchange ex) throws Exception {
        String token = ex.getRequestHeaders().getFirst("X-TOKEN");
        String userId = token == null ? null : TOKENS.get(token);
        JSONObject user = userId == null ? null : USERS.get(userId);
        if (user == null) {
            fail(ex, 9012, "请先登录");
        }
        return user;
    }

    private static JSONObject context(HttpExchange ex) throws Exception {
        String body = MakerServer.body(ex).trim();
        if (body.isEmpty()) return new JSONObject();
        String json = body.startsWith("{") ? body : new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8);
        JSONObject root = new JSONObject(json);
        JSONObject context = root.optJSONObject("context");
        return context == null ? new JSONObject() : context;
    }

    private static void ok(HttpExchange ex, JSONObject context) throws Exception {
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("message", "OK");
        answer.put("context", context);
        MakerServer.json(ex, answer.toString());
    }

    private static void fail(HttpExchange ex, int code, String message) throws Exception {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("message", message);
        MakerServer.json(ex, answer.toString());
    }
}
