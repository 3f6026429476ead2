// Stand-in for the weather web service the Baidu weather search asks (part navi). It keeps the
// weather reports it is given, per district, and answers queries in the web API's JSON form:
//   POST /weather/v1/   body {"location":{"id":"440305","province":..,"city":..,"name":..},
//                              "now":{...}, "forecasts":[...]}      stores the district's report
//   GET  /weather/v1/?district_id=440305&data_type=now|fc|all       {"status":0,"result":{...}}
// A district with no stored report answers status 3 ("no data").
package net.fennora.server.routes;

import net.fennora.server.MakerServer;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NaviRoutes {
    private static final Map<String, JSONObject> REPORTS = new ConcurrentHashMap<>();

    private NaviRoutes() {
    }

    public static void install(MakerServer s) {
        s.route("/weather/v1/", ex -> {
            String body = MakerServer.body(ex);
            try {
                if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                    JSONObject report = new JSONObject(body);
                    JSONObject location = report.optJSONObject("location");
                    String id = location == null ? "" : location.optString("id");
                    if (id.isEmpty()) {
                        MakerServer.json(ex, "{\"status\":1,\"message\":\"location.id required\"}");
                        return;
                    }
                    REPORTS.put(id, report);
                    MakerServer.json(ex, "{\"status\":0,\"message\":\"success\"}");
                    return;
                }
                Map<String, String> params = MakerServer.params(ex, body);
                // Any ak parameter is ignored, so every query is answered. The Baidu weather web
                // API refuses a request without a valid ak.
                JSONObject report = REPORTS.get(params.getOrDefault("district_id", ""));
                if (report == null) {
                    MakerServer.json(ex, "{\"status\":3,\"message\":\"no data\"}");
                    return;
                }
                String type = params.getOrDefault("data_type", "all");
                JSONObject result = new JSONObject();
                result.put("location", report.opt("location"));
                if (("now".equals(type) || "all".equals(type)) && report.has("now")) {
                    result.put("now", report.opt("now"));
                }
                if (("fc".equals(type) || "all".equals(type)) && report.has("forecasts")) {
                    result.put("forecasts", report.opt("forecasts"));
                }
                MakerServer.json(ex, new JSONObject().put("status", 0).put("message", "success").put("result", result).toString());
            } catch (Exception e) {
                MakerServer.json(ex, "{\"status\":2,\"message\":\"bad request\"}");
            }
        });
    }
}
