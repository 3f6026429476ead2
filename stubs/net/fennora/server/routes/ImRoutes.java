// Stand-in routes of the maker's IM (talkie) HTTP API on the maker's HTTP server stand-in:
// room join, member silence, user search and picture upload, on the state of the IM socket
// server stand-in (../im/TalkieServer). Requests: POST <talkie url>/v1.0/<api>.json with the
// Base64 of {"context":{...}} as body and the user in the X-USERID header; answers
// {"code":0,"data":{...}}.
package net.fennora.server.routes;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fennora.server.MakerServer;
import net.fennora.server.im.TalkieServer;

public final class ImRoutes {
    /** Where the talkie API lives on the server (the app's talkie URL is <server url>/talkie). */
    public static final String PREFIX = "/talkie/v1.0/";
    private static final ObjectMapper JSON = new ObjectMapper();

    public static void install(MakerServer s) {
        s.route(PREFIX + "room/join/", ex -> answer(ex, TalkieServer.get().httpJoin(user(ex), id(ex))));
        s.route(PREFIX + "roomManagement/silenced/", ex -> {
            Map<?, ?> context = context(ex);
            answer(ex, TalkieServer.get().httpSilenced(user(ex), id(ex), String.valueOf(context.get("userId")),
                    "add".equals(context.get("actions"))));
        });
        s.route(PREFIX + "user/search.json", ex -> {
            Object keyword = context(ex).get("keyword");
            answer(ex, TalkieServer.get().httpSearch(keyword == null ? "" : String.valueOf(keyword)));
        });
        s.route(PREFIX + "userMessage/file/", ex -> answer(ex,
                TalkieServer.get().httpUpload(user(ex), id(ex), s.url(), filePart(read(ex.getRequestBody())))));
        s.route("/im/file/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] data = TalkieServer.get().file(path.substring(path.lastIndexOf('/') + 1));
            if (data == null) {
                MakerServer.reply(ex, 404, "text/plain", "no file");
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
    }

    private static String user(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("X-USERID");
        return id == null ? "" : id;
    }

    /** The id at the end of the path: ".../join/100001.json" -> "100001". */
    private static String id(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        return last.endsWith(".json") ? last.substring(0, last.length() - 5) : last;
    }

    private static Map<?, ?> context(HttpExchange ex) throws java.io.IOException {
        String body = MakerServer.body(ex).trim();
        if (body.isEmpty()) return new LinkedHashMap<>();
        Map<?, ?> json = JSON.readValue(Base64.getDecoder().decode(body), Map.class);
        Object context = json.get("context");
        return context instanceof Map ? (Map<?, ?>) context : new LinkedHashMap<>();
    }

    private static void answer(HttpExchange ex, Map<String, Object> answer) throws java.io.IOException {
        MakerServer.json(ex, JSON.writeValueAsString(answer));
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The content of the multipart part named "file". */
    static byte[] filePart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"file\"");
        if (name < 0) return new byte[0];
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int boundaryLine = text.lastIndexOf("\r\n--");
        int end = boundaryLine > start ? boundaryLine : text.length();
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private ImRoutes() {
    }
}
