// Stand-in for the maker's HTTP backend (the vendor's API, activation and config servers), which
// no registry serves. ONE server on loopback (127.0.0.1, a free port) built on the JDK's
// com.sun.net.httpserver. Each part adds its routes in its own stub file:
//     stubs/net/fennora/server/routes/<Part>Routes.java  with  public static void install(MakerServer s)
// (Part = Basecore, Baseutil, Basehttp, Link, Home, Navi, Music, Im, Speech, System); start() loads
// every such class that exists and calls install. A route answers one path (exact match, or a
// prefix when it ends with "/"). The app finds the server through a setting: the caller that
// starts the server stores url() in the app's server setting (DebugManager's server URL); start()
// also publishes it in the system property "fennora.server.url". Paths with no route get 404.
package net.fennora.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class MakerServer {
    public static final String URL_PROPERTY = "fennora.server.url";
    private static final String[] PARTS = {"Basecore", "Baseutil", "Basehttp", "Link", "Home", "Navi",
            "Music", "Im", "Speech", "System"};
    private static MakerServer sInstance;

    private final HttpServer server;
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();

    private MakerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "MakerServer");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts the server once (with every part's routes) and publishes its address; returns it. */
    public static synchronized MakerServer start() {
        if (sInstance == null) {
            try {
                MakerServer s = new MakerServer();
                for (String part : PARTS) {
                    try {
                        Class<?> c = Class.forName("net.fennora.server.routes." + part + "Routes");
                        Method install = c.getMethod("install", MakerServer.class);
                        install.invoke(null, s);
                    } catch (ClassNotFoundException ignored) {
                        // that part adds no routes
                    }
                }
                s.server.start();
                sInstance = s;
                System.setProperty(URL_PROPERTY, s.url());
            } catch (Exception e) {
                throw new IllegalStateException("maker server stand-in failed to start", e);
            }
        }
        return sInstance;
    }

    /** Stops the server and clears the setting. */
    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.server.stop(0);
            sInstance = null;
            System.clearProperty(URL_PROPERTY);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds (or replaces) the handler of a path. */
    public void route(String path, HttpHandler handler) {
        routes.put(path, handler);
    }

    /** A route that gets the path and the UTF-8 request body and returns the JSON answer. */
    public interface Handler {
        String answer(String path, String body) throws Exception;
    }

    /** Adds (or replaces) a JSON route: its answer goes back with status 200. */
    public void register(String path, Handler handler) {
        routes.put(path, ex -> {
            try {
                json(ex, handler.answer(ex.getRequestURI().getPath(), body(ex)));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        HttpHandler handler = routes.get(path);
        if (handler == null) {
            String best = null;
            for (String p : routes.keySet()) {
                if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) {
                    best = p;
                }
            }
            handler = best == null ? null : routes.get(best);
        }
        try {
            if (handler == null) {
                reply(exchange, 404, "text/plain", "no route " + path);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // Helpers for routes.

    /** The request body as UTF-8 text. */
    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** Parameters of the query string and, for a form body, of the body ("a=1&b=2"). */
    public static Map<String, String> params(HttpExchange exchange, String body) {
        Map<String, String> map = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), map);
        if (body != null && !body.trim().startsWith("{") && !body.trim().startsWith("[")) {
            parse(body, map);
        }
        return map;
    }

    private static void parse(String query, Map<String, String> map) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(key, value);
            } catch (Exception ignored) {
                // a malformed pair is skipped
            }
        }
    }

    public static void reply(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void json(HttpExchange exchange, String json) throws IOException {
        reply(exchange, 200, "application/json", json);
    }
}
