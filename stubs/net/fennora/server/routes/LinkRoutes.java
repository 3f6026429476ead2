// Routes of the maker's server stand-in that part link uses (see MakerServer):
//  - "/licence": the licence (activation) server of head-unit ids and serial numbers. It always
//    refuses: every command ("reg", "checkstatus", "downloadcert", "onlinecheck", ...) is answered
//    with state 0 and no licence data.
//  - "/v1.0/sdk-config.json": the project configuration of an SDK key. The key check stays in
//    force, so every key is answered as not valid (isValid false).
package net.fennora.server.routes;

import java.util.Map;

import net.fennora.server.MakerServer;

public final class LinkRoutes {
    private LinkRoutes() {
    }

    public static void install(MakerServer server) {
        server.route("/licence", exchange -> {
            Map<String, String> params = MakerServer.params(exchange, MakerServer.body(exchange));
            String cmd = params.containsKey("cmd") ? params.get("cmd") : "";
            MakerServer.reply(exchange, 200, "text/xml",
                    "<response><cmd>" + escape(cmd) + "</cmd><state>0</state>"
                            + "<data>licence refused</data><setInfo></setInfo></response>");
        });
        server.register("/v1.0/sdk-config.json", (path, body) -> "{\"isValid\":false,\"isExpired\":false}");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
