// Stand-in for the group-ride server, which can't be had: on loopback, an HTTP API (JDK server:
// login, create/join a group, socket parameters) and the group's socket.io room socket
// (netty-socketio, served) that relays the members' positions. Users, groups and positions live
// in memory. The app finds the HTTP API through the system property "group.server.url", which
// start() sets; the socket address goes out in each group's socket parameters.
package net.fennora.server.group;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GroupRideServer {
    public static final String SETTING = "group.server.url";
    private static final ObjectMapper JSON = new ObjectMapper();

    static class User {
        final long id;
        final String account;
        String location = "";
        SocketIOClient client;
        long room;

        User(long id, String account) {
            this.id = id;
            this.account = account;
        }
    }

    static class Group {
        final long id;
        String name;
        String password;
        final Set<Long> members = new LinkedHashSet<>();

        Group(long id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    private final Map<String, User> byAccount = new ConcurrentHashMap<>();
    private final Map<String, User> byToken = new ConcurrentHashMap<>();
    private final Map<String, long[]> roomTokens = new ConcurrentHashMap<>();
    private final Map<Long, Group> groups = new ConcurrentHashMap<>();
    private final Map<UUID, User> sessions = new ConcurrentHashMap<>();
    private long nextUser = 20001;
    private long nextGroup = 300001;
    private HttpServer http;
    private SocketIOServer socket;
    private String socketUrl;
    private static GroupRideServer sInstance;

    public static synchronized GroupRideServer get() {
        if (sInstance == null) {
            sInstance = new GroupRideServer();
            try {
                sInstance.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    public synchronized String start() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        socket = new SocketIOServer(config);
        registerSocket();
        socket.start();
        socketUrl = "http://127.0.0.1:" + port;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty(SETTING, url);
        return url;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (socket != null) socket.stop();
        http = null;
        socket = null;
        synchronized (GroupRideServer.class) {
            if (sInstance == this) sInstance = null;
        }
    }

    // ------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        try {
            byte[] body = read(ex.getRequestBody());
            Map<?, ?> request = body.length == 0 ? new LinkedHashMap<>() : JSON.readValue(body, Map.class);
            Map<String, Object> answer;
            synchronized (this) {
                answer = route(ex.getRequestURI().getPath(), request, byToken.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization"))));
            }
            byte[] out = JSON.writeValueAsBytes(answer);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> route(String path, Map<?, ?> request, User user) {
        if (path.equals("/user/login")) {
            Object u = request.get("user");
            Object account = u instanceof Map ? ((Map<?, ?>) u).get("account") : null;
            if (account == null || String.valueOf(account).isEmpty()) return error(1013, "account empty");
            User login = byAccount.computeIfAbsent(String.valueOf(account), a -> new User(nextUser++, a));
            String token = UUID.randomUUID().toString();
            byToken.put(token, login);
            return ok(map("user", user(login), "token", token));
        }
        if (user == null) return error(1014, "not logged in");
        if (path.equals("/user/logout")) {
            byToken.values().remove(user);
            return ok(map());
        }
        if (path.equals("/room/create")) {
            Object name = request.get("name");
            Group group = new Group(nextGroup++, name == null ? user.account + "的车队" : String.valueOf(name),
                    request.get("password") == null ? "" : String.valueOf(request.get("password")));
            group.members.add(user.id);
            groups.put(group.id, group);
            return ok(map("room", group(group), "wsConnParams", wsConnParams(user, group)));
        }
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[1].equals("room")) {
            Group group = groups.get(parseLong(parts[2]));
            if (group == null) return error(1020, "group not found");
            switch (parts[3]) {
                case "join":
                    Object password = request.get("password");
                    if (!group.password.isEmpty() && !group.password.equals(password)) return error(1021, "wrong password");
                    group.members.add(user.id);
                    return ok(map("room", group(group), "wsConnParams", wsConnParams(user, group)));
                case "wsInfo":
                    if (!group.members.contains(user.id)) return error(1020, "not a member");
                    return ok(map("roomId", group.id, "wsConnParams", wsConnParams(user, group)));
                case "info":
                    return ok(map("room", group(group)));
                case "leave":
                    group.members.remove(user.id);
                    return ok(map());
                default:
                    return error(404, "no route");
            }
        }
        return error(404, "no route " + path);
    }

    private Map<String, Object> wsConnParams(User user, Group group) {
        String token = UUID.randomUUID().toString();
        roomTokens.put(token, new long[]{user.id, group.id});
        return map("token", token, "wsServers", Collections.singletonList(socketUrl));
    }

    // ------------------------------------------------------------ room socket

    private void registerSocket() {
        socket.addEventListener("join", Map.class, (client, data, ack) -> {
            Map<String, Object> reply;
            synchronized (this) {
                long[] ids = data == null ? null : roomTokens.get(String.valueOf(data.get("token")));
                User user = ids == null ? null : findUser(ids[0]);
                if (user == null) {
                    reply = error(1014, "bad token");
                } else {
                    user.client = client;
                    user.room = ids[1];
                    sessions.put(client.getSessionId(), user);
                    reply = map("code", 0, "roomId", ids[1], "userId", user.id);
                    bcst(user, "memberJoinedBcst", user(user));
                }
            }
            client.sendEvent("joinResp", reply);
        });
        socket.addEventListener("reportLocation", Map.class, (client, data, ack) -> {
            synchronized (this) {
                User user = sessions.get(client.getSessionId());
                if (user == null || data == null) return;
                try {
                    user.location = JSON.writeValueAsString(data);
                } catch (Exception e) {
                    return;
                }
                bcst(user, "memberReportLocationBcst", user(user));
            }
            client.sendEvent("reportLocationResp", map("code", 0));
        });
        socket.addEventListener("getOnlineMembers", Map.class, (client, data, ack) -> {
            Map<String, Object> reply;
            synchronized (this) {
                User user = sessions.get(client.getSessionId());
                List<Object> online = new ArrayList<>();
                if (user != null) {
                    for (User other : sessions.values()) {
                        if (other.room == user.room) online.add(user(other));
                    }
                }
                reply = user == null ? error(1014, "not joined") : map("code", 0, "onlineList", online);
            }
            client.sendEvent("getOnlineMembersResp", reply);
        });
        socket.addDisconnectListener(client -> {
            synchronized (this) {
                User user = sessions.remove(client.getSessionId());
                if (user != null && user.client == client) {
                    user.client = null;
                    bcst(user, "memberLeftBcst", user(user));
                }
            }
        });
    }

    /** To the other members connected to the sender's group. */
    private void bcst(User from, String event, Map<String, Object> data) {
        for (User user : sessions.values()) {
            if (user != from && user.room == from.room && user.client != null) user.client.sendEvent(event, data);
        }
    }

    private User findUser(long id) {
        for (User user : byAccount.values()) {
            if (user.id == id) return user;
        }
        return null;
    }

    private static Map<String, Object> user(User user) {
        return map("userId", user.id, "nickName", user.account, "avatar", "", "location", user.location);
    }

    private static Map<String, Object> group(Group group) {
        return map("roomId", group.id, "name", group.name, "memberCount", group.members.size());
    }

    private static Map<String, Object> ok(Map<String, Object> data) {
        return map("code", 0, "message", "", "data", data);
    }

    private static Map<String, Object> error(int code, String message) {
        return map("code", code, "message", message);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put(String.valueOf(pairs[i]), pairs[i + 1]);
        return map;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
