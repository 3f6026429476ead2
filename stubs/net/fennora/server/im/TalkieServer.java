// Stand-in for the maker's IM (talkie) server, which can't be had: a small socket.io server on
// loopback (netty-socketio, served) that keeps users, rooms, members, messages, positions and the
// microphone in memory and speaks the event protocol ImStore uses. The app finds it through the
// system property "talkie.socket.url", which start() sets. The IM HTTP routes (room join,
// silence, user search, picture upload) are in ../routes/ImRoutes.java on the maker's HTTP server
// stand-in and work on the same state.
package net.fennora.server.im;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TalkieServer {
    public static final String SETTING = "talkie.socket.url";
    /** How long one turn at the microphone may last. */
    static final int SPEAK_SECONDS = 60;
    private static final int LAYER_MEMBER = 0;
    private static final int LAYER_OWNER = 2;

    static class User {
        final String id;
        String name;
        String avatar = "";
        String roomOnline;
        SocketIOClient client;
        String geoHash;
        double lat, lon, direction, speed;

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static class Member {
        final String userId;
        int layer;
        String alias = "";
        boolean silenced;
        boolean locationSharing;

        Member(String userId, int layer) {
            this.userId = userId;
            this.layer = layer;
        }
    }

    static class Room {
        final String id;
        String name;
        int type;
        final Map<String, Member> members = new LinkedHashMap<>();
        String notice = "";
        long noticeTime;
        String destLocation = "", destName = "", destDistrict = "";
        String speaker;
        final List<Map<String, Object>> messages = new ArrayList<>();

        Room(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<UUID, String> sessions = new ConcurrentHashMap<>();
    private int nextRoomId = 100001;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private SocketIOServer server;
    private int port;
    private static TalkieServer sInstance;

    /** The one server, started on first use; its URL is in the setting. */
    public static synchronized TalkieServer get() {
        if (sInstance == null) {
            sInstance = new TalkieServer();
            try {
                sInstance.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    /** Starts on a free loopback port and points the app's setting at it. */
    public synchronized String start() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        register();
        server.addDisconnectListener(client -> disconnected(client));
        server.start();
        String url = "http://127.0.0.1:" + port;
        System.setProperty(SETTING, url);
        return url;
    }

    public synchronized void stop() {
        if (server != null) server.stop();
        server = null;
        synchronized (TalkieServer.class) {
            if (sInstance == this) sInstance = null;
        }
    }

    // ------------------------------------------------------------ HTTP side (ImRoutes)

    /** room/join/{roomId}: the user becomes a member; answers the room. */
    public synchronized Map<String, Object> httpJoin(String userId, String roomId) {
        Room room = rooms.get(roomId);
        if (room == null) return code(-5);
        User user = users.computeIfAbsent(userId, k -> new User(k, "车友" + k));
        if (!room.members.containsKey(userId)) {
            room.members.put(userId, new Member(userId, LAYER_MEMBER));
            bcst(room, "memberJoinedBcst", user, member(room, userId));
        }
        return with(code(0), "data", with(new LinkedHashMap<>(), "room", room(room)));
    }

    /** roomManagement/silenced/{roomId}: "add" or "remove" a member's silence. */
    public synchronized Map<String, Object> httpSilenced(String userId, String roomId, String target, boolean add) {
        Room room = rooms.get(roomId);
        if (room == null) return code(-5);
        if (!room.members.containsKey(target)) return code(-8);
        if (layer(room, userId) <= layer(room, target)) return code(-15);
        room.members.get(target).silenced = add;
        return with(code(0), "data", new LinkedHashMap<>());
    }

    /** user/search: users whose name holds the keyword or whose id is it. */
    public synchronized Map<String, Object> httpSearch(String keyword) {
        List<Object> found = new ArrayList<>();
        for (User u : users.values()) {
            if (!keyword.isEmpty() && (u.name.contains(keyword) || u.id.equals(keyword))) found.add(user(u));
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("page", 0);
        page.put("size", found.size());
        page.put("total", found.size());
        return with(code(0), "data", with(with(new LinkedHashMap<>(), "users", found), "pagination", page));
    }

    /** userMessage/file/{roomId}: keeps the picture; answers the URL it is served under. */
    public synchronized Map<String, Object> httpUpload(String userId, String roomId, String baseUrl, byte[] data) {
        Room room = rooms.get(roomId);
        if (room == null || !room.members.containsKey(userId)) return code(-8);
        String name = UUID.randomUUID() + ".jpg";
        files.put(name, data);
        return with(code(0), "data", with(new LinkedHashMap<>(), "url", baseUrl + "/im/file/" + name));
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    /** A known user (name shown to others); unknown ids get "车友<id>" on first connect. */
    public synchronized void addUser(String id, String name) {
        users.put(id, new User(id, name));
    }

    /** Messages of a room, oldest first, as sent ({uuid,type,data,time,user}). */
    public synchronized List<Map<String, Object>> messages(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? new ArrayList<>() : new ArrayList<>(room.messages);
    }

    public synchronized Map<String, Object> roomJson(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? null : room(room);
    }

    // ------------------------------------------------------------ protocol

    private interface Handler {
        Map<String, Object> handle(User user, Map<String, Object> data);
    }

    /** event -> reply "<event>Resp" {code, ...}; a handler returning null sends no reply. */
    private void on(String event, Handler handler) {
        server.addEventListener(event, Map.class, (DataListener<Map>) (client, data, ack) -> {
            Map<String, Object> reply;
            synchronized (TalkieServer.this) {
                @SuppressWarnings("unchecked")
                Map<String, Object> args = data == null ? new LinkedHashMap<>() : (Map<String, Object>) data;
                User user = users.get(String.valueOf(sessions.get(client.getSessionId())));
                if (user == null && !"reqConnect".equals(event)) {
                    reply = code(-1);
                } else {
                    if (user == null) {
                        user = connect(client, args);
                        reply = user == null ? code(-1) : code(0);
                    } else {
                        reply = handler.handle(user, args);
                    }
                }
            }
            if (reply != null) client.sendEvent(event + "Resp", reply);
        });
    }

    private User connect(SocketIOClient client, Map<String, Object> args) {
        String id = str(args.get("userId"));
        if (id.isEmpty() || "0".equals(id) || str(args.get("token")).isEmpty()) return null;
        User user = users.computeIfAbsent(id, k -> new User(k, "车友" + k));
        user.client = client;
        sessions.put(client.getSessionId(), id);
        return user;
    }

    private void register() {
        on("reqConnect", (user, args) -> code(0));
        on("roomList", (user, args) -> {
            List<Object> list = new ArrayList<>();
            for (Room room : rooms.values()) {
                if (room.members.containsKey(user.id)) list.add(room(room));
            }
            return with(code(0), "rooms", list);
        });
        on("roomDetail", (user, args) -> {
            Room room = rooms.get(str(args.get("roomId")));
            if (room == null) return code(-5);
            return with(code(0), "room", room(room));
        });
        on("createRoom", (user, args) -> with(code(0), "room", room(create(user, str(args.get("name")), new ArrayList<>()))));
        on("createRoomWithUsers", (user, args) -> with(code(0), "room", room(create(user, str(args.get("name")), ids(args.get("users"))))));
        on("createOfflineRoomWithUsers", (user, args) -> with(code(0), "room", room(create(user, str(args.get("name")), ids(args.get("users"))))));
        on("joinRoom", (user, args) -> {
            Room room = rooms.get(str(args.get("roomId")));
            if (room == null) return code(-5);
            if (room.members.containsKey(user.id)) return code(1);
            room.members.put(user.id, new Member(user.id, LAYER_MEMBER));
            bcst(room, "memberJoinedBcst", user, with(member(room, user.id), null, null));
            return with(code(0), "room", room(room));
        });
        on("online", (user, args) -> {
            Room room = rooms.get(str(args.get("roomId")));
            if (room == null) return code(-5);
            if (!room.members.containsKey(user.id)) return code(-8);
            goOffline(user);
            user.roomOnline = room.id;
            user.client.joinRoom(room.id);
            bcst(room, "memberOnlineBcst", user, member(room, user.id));
            return with(code(0), "room", room(room));
        });
        on("offline", (user, args) -> {
            goOffline(user);
            return code(0);
        });
        on("leaveRoom", (user, args) -> {
            Room room = rooms.get(str(args.get("roomId")));
            if (room == null || !room.members.containsKey(user.id)) return code(-8);
            if (room.id.equals(user.roomOnline)) goOffline(user);
            Map<String, Object> left = member(room, user.id);
            room.members.remove(user.id);
            bcst(room, "memberLeftBcst", user, left);
            return with(code(0), "roomId", room.id);
        });
        on("dissmissRoom", (user, args) -> {
            Room room = rooms.get(str(args.get("roomId")));
            if (room == null) return code(-5);
            if (layer(room, user.id) != LAYER_OWNER) return code(-15);
            for (String id : new ArrayList<>(room.members.keySet())) {
                User member = users.get(id);
                if (member != null && member.client != null && !id.equals(user.id)) {
                    member.client.sendEvent("kickedNtf", with(code(0), "roomId", room.id));
                }
            }
            rooms.remove(room.id);
            return code(0);
        });
        on("inviteUsers", (user, args) -> {
            Room room = rooms.get(str(args.get("roomId")));
            if (room == null) return code(-5);
            List<String> failed = new ArrayList<>();
            for (String id : ids(args.get("users"))) {
                if (room.members.containsKey(id)) {
                    failed.add(id);
                    continue;
                }
                User invited = users.computeIfAbsent(id, k -> new User(k, "车友" + k));
                room.members.put(id, new Member(id, LAYER_MEMBER));
                bcst(room, "memberJoinedBcst", invited, member(room, id));
                if (invited.client != null) invited.client.sendEvent("invitedNtf", with(code(0), "room", room(room)));
            }
            return with(with(code(0), "failed", failed), "room", room(room));
        });
        on("kickUser", (user, args) -> {
            Room room = rooms.get(str(args.get("roomId")));
            String target = str(args.get("userId"));
            if (room == null) return code(-5);
            if (!room.members.containsKey(target)) return code(-8);
            if (layer(room, user.id) <= layer(room, target)) return code(-15);
            Map<String, Object> kicked = member(room, target);
            User member = users.get(target);
            if (member != null && room.id.equals(member.roomOnline)) goOffline(member);
            room.members.remove(target);
            bcst(room, "memberKickedBcst", null, with(with(code(0), "roomId", room.id), "user", kicked));
            if (member != null && member.client != null) member.client.sendEvent("kickedNtf", with(code(0), "roomId", room.id));
            return code(0);
        });
        on("changeRoomName", (user, args) -> {
            Room room = rooms.get(str(args.get("roomId")));
            if (room == null) return code(-5);
            if (layer(room, user.id) < 1) return code(-15);
            room.name = str(args.get("name"));
            bcst(room, "roomNameChangedBcst", user, with(code(0), "room", room(room)));
            return code(0);
        });
        on("changeDestination", (user, args) -> {
            Room room = rooms.get(str(args.get("roomId")));
            if (room == null) return code(-5);
            if (layer(room, user.id) < 1) return code(-15);
            room.destLocation = str(args.get("location"));
            room.destName = str(args.get("name"));
            room.destDistrict = str(args.get("district"));
            bcst(room, "roomDestinationChangedBcst", user, with(code(0), "room", room(room)));
            return code(0);
        });
        on("setNotice", (user, args) -> {
            Room room = rooms.get(str(args.get("roomId")));
            if (room == null) return code(-5);
            if (layer(room, user.id) < 1) return code(-15);
            room.notice = str(args.get("content"));
            room.noticeTime = System.currentTimeMillis();
            Map<String, Object> bcst = with(with(with(code(0), "roomId", room.id), "content", room.notice), "time", room.noticeTime);
            bcst(room, "noticeBcst", user, with(bcst, "type", args.get("type")));
            return with(code(0), "time", room.noticeTime);
        });
        on("setAliasName", (user, args) -> {
            Room room = rooms.get(str(args.get("roomId")));
            if (room == null || !room.members.containsKey(user.id)) return code(-8);
            room.members.get(user.id).alias = str(args.get("name"));
            bcst(room, "aliasNameChangedBcst", user, with(with(code(0), "room", room(room)), "userId", user.id));
            return code(0);
        });
        on("openLocationSharing", (user, args) -> locationSharing(user, args, true));
        on("closeLocationSharing", (user, args) -> locationSharing(user, args, false));
        on("searchUser", (user, args) -> {
            String keyword = str(args.get("keyword"));
            List<Object> found = new ArrayList<>();
            for (User u : users.values()) {
                if (!keyword.isEmpty() && (u.name.contains(keyword) || u.id.equals(keyword))) found.add(user(u));
            }
            return with(code(0), "users", found);
        });
        on("canInviteRoomList", (user, args) -> {
            String invited = str(args.get("invitedUserId"));
            List<Object> list = new ArrayList<>();
            for (Room room : rooms.values()) {
                if (room.members.containsKey(user.id) && !room.members.containsKey(invited)) list.add(room(room));
            }
            return with(code(0), "rooms", list);
        });
        on("text", (user, args) -> {
            Room room = rooms.get(user.roomOnline == null ? "" : user.roomOnline);
            if (room == null) return code(-8);
            if (room.members.get(user.id).silenced) return code(-15);
            long time = System.currentTimeMillis();
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("uuid", UUID.randomUUID().toString());
            message.put("type", args.get("type"));
            message.put("data", str(args.get("data")));
            message.put("time", time);
            message.put("user", member(room, user.id));
            room.messages.add(message);
            bcst(room, "textBcst", user, with(with(code(0), "roomId", room.id), "message", message));
            return with(code(0), "time", time);
        });
        on("reqSpeak", (user, args) -> {
            Room room = rooms.get(user.roomOnline == null ? "" : user.roomOnline);
            if (room == null) return code(-8);
            Member self = room.members.get(user.id);
            if (self.silenced) return code(-52);
            if (room.speaker != null && !room.speaker.equals(user.id)) {
                User speaker = users.get(room.speaker);
                if (self.layer != LAYER_OWNER) return code(-34);
                if (speaker != null && speaker.client != null) {
                    speaker.client.sendEvent("breakSpeakingNtf", with(with(with(code(0), "reason", 1), "roomId", room.id), "userId", user.id));
                }
            }
            room.speaker = user.id;
            bcst(room, "startSpeakBcst", user, with(code(0), "userId", user.id));
            return with(code(0), "duration", SPEAK_SECONDS);
        });
        server.addEventListener("speaking", Map.class, (client, data, ack) -> {
            User user;
            Room room;
            synchronized (TalkieServer.this) {
                user = users.get(String.valueOf(sessions.get(client.getSessionId())));
                room = user == null || user.roomOnline == null ? null : rooms.get(user.roomOnline);
                if (room == null || !user.id.equals(room.speaker) || data == null) return;
            }
            Object audio = data.get("audio");
            byte[] bytes = audio instanceof byte[] ? (byte[]) audio : Base64.getDecoder().decode(str(audio));
            Map<String, Object> bcst = new LinkedHashMap<>();
            bcst.put("userId", user.id);
            bcst.put("audio", Base64.getEncoder().encodeToString(bytes));
            bcst.put("f", data.containsKey("f") ? data.get("f") : 8000);
            bcst.put("ch", data.containsKey("ch") ? data.get("ch") : 1);
            bcst(room, "speakingBcst", user, bcst);
        });
        server.addEventListener("stopSpeak", Object.class, (client, data, ack) -> {
            synchronized (TalkieServer.this) {
                User user = users.get(String.valueOf(sessions.get(client.getSessionId())));
                Room room = user == null || user.roomOnline == null ? null : rooms.get(user.roomOnline);
                if (room != null && user.id.equals(room.speaker)) {
                    room.speaker = null;
                    bcst(room, "stopSpeakBcst", user, with(code(0), "userId", user.id));
                }
            }
            client.sendEvent("stopSpeakResp", code(0));
        });
        server.addEventListener("location", Map.class, (client, data, ack) -> {
            synchronized (TalkieServer.this) {
                User user = users.get(String.valueOf(sessions.get(client.getSessionId())));
                if (user == null || data == null) return;
                user.geoHash = str(data.get("l"));
                double[] point = decode(user.geoHash);
                if (point == null) return;
                user.lat = point[0];
                user.lon = point[1];
                user.direction = num(data.get("d"));
                user.speed = num(data.get("s"));
                Room room = user.roomOnline == null ? null : rooms.get(user.roomOnline);
                if (room == null || !room.members.get(user.id).locationSharing) return;
                Map<String, Object> bcst = new LinkedHashMap<>();
                bcst.put("userId", user.id);
                bcst.put("l", user.geoHash);
                bcst.put("d", user.direction);
                bcst.put("s", user.speed);
                bcst(room, "locationBcst", user, bcst);
            }
        });
    }

    private Map<String, Object> locationSharing(User user, Map<String, Object> args, boolean open) {
        Room room = rooms.get(str(args.get("roomId")));
        if (room == null || !room.members.containsKey(user.id)) return code(-8);
        room.members.get(user.id).locationSharing = open;
        bcst(room, "locationShareBcst", user, with(with(with(code(0), "room", room(room)), "userId", user.id), "open", open));
        return code(0);
    }

    private Room create(User owner, String name, List<String> others) {
        Room room = new Room(String.valueOf(nextRoomId++), name.isEmpty() ? owner.name + "的群组" : name);
        room.members.put(owner.id, new Member(owner.id, LAYER_OWNER));
        for (String id : others) {
            users.computeIfAbsent(id, k -> new User(k, "车友" + k));
            room.members.put(id, new Member(id, LAYER_MEMBER));
        }
        rooms.put(room.id, room);
        for (String id : others) {
            User invited = users.get(id);
            if (invited.client != null) invited.client.sendEvent("invitedNtf", with(code(0), "room", room(room)));
        }
        return room;
    }

    private void goOffline(User user) {
        Room room = user.roomOnline == null ? null : rooms.get(user.roomOnline);
        user.roomOnline = null;
        if (user.client != null && room != null) user.client.leaveRoom(room.id);
        if (room == null) return;
        if (user.id.equals(room.speaker)) {
            room.speaker = null;
            bcst(room, "stopSpeakBcst", user, with(code(0), "userId", user.id));
        }
        if (room.members.containsKey(user.id)) bcst(room, "memberOfflineBcst", user, member(room, user.id));
    }

    private synchronized void disconnected(SocketIOClient client) {
        String id = sessions.remove(client.getSessionId());
        User user = id == null ? null : users.get(id);
        if (user != null && user.client == client) {
            goOffline(user);
            user.client = null;
        }
    }

    /** To every other member online in the room; member events carry the room and the user. */
    private void bcst(Room room, String event, User from, Map<String, Object> data) {
        Map<String, Object> payload = data;
        if (event.startsWith("member") && !event.equals("memberKickedBcst")) {
            payload = new LinkedHashMap<>();
            payload.put("room", room(room));
            payload.put("user", data);
        }
        for (String id : room.members.keySet()) {
            User user = users.get(id);
            if (user == null || user.client == null || (from != null && id.equals(from.id))) continue;
            boolean always = event.equals("memberJoinedBcst") || event.equals("memberLeftBcst") || event.equals("memberKickedBcst");
            if (always || room.id.equals(user.roomOnline)) user.client.sendEvent(event, payload);
        }
    }

    private Map<String, Object> room(Room room) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("roomId", room.id);
        json.put("name", room.name);
        json.put("type", room.type);
        json.put("maxSize", 50);
        json.put("locationReportFreq", 5);
        List<Object> members = new ArrayList<>();
        for (String id : room.members.keySet()) members.add(member(room, id));
        json.put("members", members);
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("content", room.notice);
        notice.put("time", room.noticeTime);
        json.put("notice", notice);
        Map<String, Object> dest = new LinkedHashMap<>();
        dest.put("location", room.destLocation);
        dest.put("name", room.destName);
        dest.put("district", room.destDistrict);
        json.put("destination", dest);
        return json;
    }

    private Map<String, Object> member(Room room, String userId) {
        User user = users.get(userId);
        Member member = room.members.get(userId);
        Map<String, Object> json = user(user);
        json.put("online", room.id.equals(user.roomOnline) && user.client != null);
        if (member != null) {
            json.put("aliasName", member.alias);
            json.put("layer", member.layer);
            json.put("silenced", member.silenced);
            json.put("locationSharing", member.locationSharing);
            if (member.locationSharing && user.geoHash != null) {
                Map<String, Object> location = new LinkedHashMap<>();
                location.put("lat", user.lat);
                location.put("lon", user.lon);
                location.put("d", user.direction);
                location.put("s", user.speed);
                json.put("location", location);
            }
        }
        return json;
    }

    private Map<String, Object> user(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("userId", user.id);
        json.put("name", user.name);
        json.put("avatar", user.avatar);
        return json;
    }

    private int layer(Room room, String userId) {
        Member member = room.members.get(userId);
        return member == null ? -1 : member.layer;
    }

    private static Map<String, Object> code(int code) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("code", code);
        return json;
    }

    private static Map<String, Object> with(Map<String, Object> json, String key, Object value) {
        if (key != null) json.put(key, value);
        return json;
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static double num(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static List<String> ids(Object value) {
        List<String> ids = new ArrayList<>();
        if (value instanceof List) {
            for (Object id : (List<?>) value) {
                String text = id instanceof Number ? String.valueOf(((Number) id).longValue()) : str(id);
                if (!text.isEmpty() && !"0".equals(text)) ids.add(text);
            }
        }
        return ids;
    }

    /** Centre of a geohash cell as {lat, lon}, or null. */
    static double[] decode(String hash) {
        String base32 = "0123456789bcdefghjkmnpqrstuvwxyz";
        if (hash == null || hash.isEmpty()) return null;
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        boolean even = true;
        for (char c : hash.toCharArray()) {
            int value = base32.indexOf(c);
            if (value < 0) return null;
            for (int bit = 4; bit >= 0; bit--) {
                double[] range = even ? lon : lat;
                double mid = (range[0] + range[1]) / 2;
                if (((value >> bit) & 1) == 1) range[0] = mid;
                else range[1] = mid;
                even = !even;
            }
        }
        return new double[]{(lat[0] + lat[1]) / 2, (lon[0] + lon[1]) / 2};
    }
}
