// Stand-in for the Ximalaya open API server and its online radio catalogue (part music), on the
// maker's loopback server under /xmly/ (the app's XMLYRequest uses <server url>/xmly/ when the
// server address is set). It holds a catalogue of categories, albums, tracks and radio stations,
// and per user (OAuth2 tokens) the subscriptions, favourites, bought albums and play history, and
// answers the API calls from that data:
//   oauth2/secure_access_token, oauth2/authorize, oauth2/access_token, oauth2/refresh_token,
//   oauth2/get_token_info, albums/browse, tracks/play-info, operation/one_key_listen,
//   operation/recommend_albums, search/albums, search/tracks, categories/list, categories/albums,
//   subscribe/get_albums_by_uid, subscribe/add_or_delete, favorite/get_tracks,
//   favorite/add_or_delete, paid/bought_albums, play_history/get_records,
//   play_history/batch_upload_records, live/network-radios, live/local-radios, live/area-radios,
//   audio/<id>.wav (a short tone, the audio of every track and station).
// User calls without a valid access_token answer 400 {"error_no":206} (the app then asks for a
// login). Sign-in is a plain stand-in: oauth2/authorize approves the device for the test user.
package net.fennora.server.routes;

import com.sun.net.httpserver.HttpExchange;

import net.fennora.server.MakerServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MusicRoutes {
    static final String PREFIX = "/xmly/";
    private static final Map<Long, JSONObject> ALBUMS = new LinkedHashMap<>();
    private static final Map<Long, List<JSONObject>> TRACKS = new LinkedHashMap<>();
    private static final Map<Long, JSONObject> TRACK_BY_ID = new LinkedHashMap<>();
    private static final Map<Integer, String> CATEGORIES = new LinkedHashMap<>();
    private static final List<JSONObject> NETWORK_RADIOS = new ArrayList<>();
    private static final Map<String, List<JSONObject>> LOCAL_RADIOS = new LinkedHashMap<>();
    private static final List<JSONObject> AREA_RADIOS = new ArrayList<>();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> REFRESH = new ConcurrentHashMap<>();
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static String serverUrl = "";

    static class User {
        final String uid;
        final Set<Long> subscribed = new LinkedHashSet<>();
        final Set<Long> favourites = new LinkedHashSet<>();
        final Set<Long> bought = new LinkedHashSet<>();
        final Map<Long, JSONObject> history = new LinkedHashMap<>();

        User(String uid) {
            this.uid = uid;
        }
    }

    private MusicRoutes() {
    }

    static {
        CATEGORIES.put(1, "有声书");
        CATEGORIES.put(2, "音乐");
        CATEGORIES.put(3, "儿童");
        album(1001, 1, "城市夜读", "夜晚的城市故事", 25, false, 2);
        album(1002, 2, "经典老歌", "好听的老歌", 6, false, 2);
        album(1003, 3, "睡前故事", "陪孩子入睡的故事", 8, false, 1);
        album(1004, 1, "历史讲堂（付费）", "精讲历史", 5, true, 2);
        radio(NETWORK_RADIOS, 2001, "中国之声", "新闻和报纸摘要", "");
        radio(NETWORK_RADIOS, 2002, "经济之声", "财经新闻", "");
        radio(NETWORK_RADIOS, 2003, "音乐之声", "流行音乐", "");
        radio(AREA_RADIOS, 2101, "中国交通广播", "路况信息", "");
        radio(AREA_RADIOS, 2102, "华夏之声", "综合节目", "");
        LOCAL_RADIOS.put("110000", new ArrayList<>());
        radio(LOCAL_RADIOS.get("110000"), 2201, "北京交通广播", "一路畅通", "103.9");
        radio(LOCAL_RADIOS.get("110000"), 2202, "北京音乐广播", "音乐时间", "97.4");
        LOCAL_RADIOS.put("310000", new ArrayList<>());
        radio(LOCAL_RADIOS.get("310000"), 2301, "上海交通广播", "交通资讯", "105.7");
        LOCAL_RADIOS.put("440000", new ArrayList<>());
        radio(LOCAL_RADIOS.get("440000"), 2401, "广东音乐之声", "音乐节目", "99.3");
    }

    private static void album(long id, int category, String title, String intro, int trackCount, boolean paid, int finished) {
        try {
            JSONObject album = new JSONObject().put("id", id).put("album_title", title).put("album_intro", intro)
                    .put("cover_url_middle", "audio/cover" + id + ".jpg").put("include_track_count", trackCount)
                    .put("is_finished", finished).put("is_paid", paid).put("category_id", category)
                    .put("updated_at", 1700000000000L + id).put("timeline", id);
            List<JSONObject> tracks = new ArrayList<>();
            for (int i = 0; i < trackCount; i++) {
                long trackId = id * 100 + i + 1;
                JSONObject track = new JSONObject().put("id", trackId)
                        .put("track_title", title + " 第" + (i + 1) + "集")
                        .put("track_intro", intro).put("duration", 180 + i * 10).put("order_num", i)
                        .put("is_paid", paid).put("is_free", !paid || i == 0)
                        .put("created_at", String.valueOf(1700000000000L + trackId)).put("play_count", 1000 + i)
                        .put("cover_url_middle", "").put("subordinated_album",
                                new JSONObject().put("id", id).put("album_title", title));
                tracks.add(track);
                TRACK_BY_ID.put(trackId, track);
            }
            album.put("last_uptrack", new JSONObject().put("track_title", tracks.get(trackCount - 1).getString("track_title")));
            ALBUMS.put(id, album);
            TRACKS.put(id, tracks);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void radio(List<JSONObject> list, long id, String name, String program, String fm) {
        try {
            list.add(new JSONObject().put("id", id).put("radio_name", name).put("program_name", program)
                    .put("cover_url_small", "").put("radio_play_count", 10000 + id).put("fm", fm));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void install(MakerServer s) {
        serverUrl = s.url();
        s.route(PREFIX, ex -> {
            String body = MakerServer.body(ex);
            Map<String, String> p = MakerServer.params(ex, body);
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            if (path.startsWith("audio/")) {
                audio(ex);
                return;
            }
            try {
                Object answer = answer(path, p);
                if (answer instanceof Integer) {
                    MakerServer.reply(ex, 400, "application/json",
                            new JSONObject().put("error_no", (int) (Integer) answer).put("error_desc", "refused").toString());
                } else if (answer == null) {
                    MakerServer.reply(ex, 404, "text/plain", "no api " + path);
                } else {
                    MakerServer.json(ex, answer.toString());
                }
            } catch (Exception e) {
                MakerServer.reply(ex, 400, "application/json", "{\"error_no\":102,\"error_desc\":\"" + e.getMessage() + "\"}");
            }
        });
    }

    /** The JSON answer, an Integer error_no (answered with 400), or null for an unknown path. */
    static Object answer(String path, Map<String, String> p) throws Exception {
        User user = USERS.get(TOKENS.getOrDefault(String.valueOf(p.get("access_token")), ""));
        switch (path) {
            case "oauth2/secure_access_token":
                return new JSONObject().put("access_token", "app-" + UUID.randomUUID()).put("expires_in", 7200);
            case "oauth2/authorize": {
                String code = UUID.randomUUID().toString();
                CODES.put(code, "uid_10001");
                return new JSONObject().put("code", code).put("state", p.getOrDefault("state", ""));
            }
            case "oauth2/access_token": {
                String uid = CODES.remove(String.valueOf(p.get("code")));
                if (uid == null) {
                    return 102;
                }
                return token(uid);
            }
            case "oauth2/refresh_token": {
                String uid = REFRESH.remove(String.valueOf(p.get("refresh_token")));
                return uid == null ? 206 : token(uid);
            }
            case "oauth2/get_token_info":
                return user == null ? 206 : new JSONObject().put("uid", user.uid).put("expires_in", 7200);
            case "albums/browse":
                return browse(p, user);
            case "tracks/play-info": {
                JSONObject track = TRACK_BY_ID.get(Long.parseLong(p.getOrDefault("track_id", "0")));
                if (track == null) {
                    return 102;
                }
                JSONObject out = new JSONObject().put("track_id", track.getLong("id")).put("duration", track.getLong("duration"));
                return out.put("play_url", playable(track, user) ? audioUrl(track.getLong("id")) : "");
            }
            case "operation/one_key_listen": {
                JSONArray tracks = new JSONArray();
                for (List<JSONObject> list : TRACKS.values()) {
                    tracks.put(track(list.get(0), user));
                }
                return new JSONObject().put("tracks", tracks);
            }
            case "operation/recommend_albums":
                return albums(new ArrayList<>(ALBUMS.values()), p, user);
            case "search/albums":
            case "search/tracks": {
                String q = p.getOrDefault("q", "").trim();
                if (path.endsWith("albums")) {
                    List<JSONObject> found = new ArrayList<>();
                    for (JSONObject album : ALBUMS.values()) {
                        if (!q.isEmpty() && (album.getString("album_title").contains(q) || q.contains(album.getString("album_title")))) {
                            found.add(album);
                        }
                    }
                    return albums(found, p, user);
                }
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject track : TRACK_BY_ID.values()) {
                    if (!q.isEmpty() && track.getString("track_title").contains(q)) {
                        found.add(track);
                    }
                }
                return tracks(found, p, user);
            }
            case "categories/list": {
                JSONArray list = new JSONArray();
                for (Map.Entry<Integer, String> c : CATEGORIES.entrySet()) {
                    list.put(new JSONObject().put("id", c.getKey()).put("category_name", c.getValue()));
                }
                return new JSONObject().put("categories", list);
            }
            case "categories/albums": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject album : ALBUMS.values()) {
                    if (String.valueOf(album.getInt("category_id")).equals(p.get("category_id"))) {
                        found.add(album);
                    }
                }
                return albums(found, p, user);
            }
            case "live/network-radios":
                return radios(NETWORK_RADIOS, p);
            case "live/area-radios":
                return radios(AREA_RADIOS, p);
            case "live/local-radios":
                return radios(LOCAL_RADIOS.getOrDefault(p.getOrDefault("province_code", ""), new ArrayList<>()), p);
            default:
                break;
        }
        if (user == null) {
            return path.startsWith("subscribe/") || path.startsWith("favorite/") || path.startsWith("paid/")
                    || path.startsWith("play_history/") ? (Object) 206 : null;
        }
        switch (path) {
            case "subscribe/get_albums_by_uid": {
                long timeline = Long.parseLong(p.getOrDefault("timeline", "0"));
                List<JSONObject> list = new ArrayList<>();
                for (Long id : user.subscribed) {
                    JSONObject album = ALBUMS.get(id);
                    if (album.getLong("timeline") > timeline) {
                        list.add(album);
                    }
                }
                return albums(list, new LinkedHashMap<>(), user);
            }
            case "subscribe/add_or_delete": {
                long id = Long.parseLong(p.getOrDefault("album_id", "0"));
                if (!ALBUMS.containsKey(id)) {
                    return 102;
                }
                if ("1".equals(p.get("operation_type"))) {
                    user.subscribed.add(id);
                } else {
                    user.subscribed.remove(id);
                }
                return new JSONObject().put("code", 0);
            }
            case "favorite/get_tracks": {
                List<JSONObject> list = new ArrayList<>();
                for (Long id : user.favourites) {
                    list.add(TRACK_BY_ID.get(id));
                }
                return tracks(list, p, user);
            }
            case "favorite/add_or_delete": {
                long id = Long.parseLong(p.getOrDefault("track_id", "0"));
                if (!TRACK_BY_ID.containsKey(id)) {
                    return 102;
                }
                if ("1".equals(p.get("operation_type"))) {
                    user.favourites.add(id);
                } else {
                    user.favourites.remove(id);
                }
                return new JSONObject().put("code", 0);
            }
            case "paid/bought_albums": {
                List<JSONObject> list = new ArrayList<>();
                for (Long id : user.bought) {
                    list.add(ALBUMS.get(id));
                }
                return albums(list, new LinkedHashMap<>(), user);
            }
            case "play_history/get_records": {
                JSONArray records = new JSONArray();
                List<JSONObject> list = new ArrayList<>(user.history.values());
                for (int i = list.size() - 1; i >= 0; i--) {
                    JSONObject record = new JSONObject(list.get(i).toString());
                    JSONObject track = TRACK_BY_ID.get(record.getLong("track_id"));
                    if (track != null) {
                        record.put("track", track(track, user));
                        records.put(record);
                    }
                }
                return new JSONObject().put("records", records);
            }
            case "play_history/batch_upload_records": {
                JSONArray records = new JSONArray(p.getOrDefault("play_records", "[]"));
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    user.history.remove(record.getLong("track_id"));
                    user.history.put(record.getLong("track_id"), record);
                }
                return new JSONObject().put("code", 0).put("count", records.length());
            }
            default:
                return null;
        }
    }

    private static JSONObject token(String uid) throws Exception {
        USERS.computeIfAbsent(uid, User::new);
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        // Each token comes with an expires_in of 7200 seconds, but this stub stores no issue time
        // and never checks one. An access token therefore stays valid in TOKENS for as long as the
        // process runs. Under OAuth2, an access token lapses once its expires_in has passed.
        TOKENS.put(access, uid);
        REFRESH.put(refresh, uid);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", 7200).put("uid", uid);
    }

    /** A user buys an album (the purchase itself happens outside the app). */
    public static void buy(String uid, long albumId) {
        USERS.computeIfAbsent(uid, User::new).bought.add(albumId);
    }

    private static boolean playable(JSONObject track, User user) throws Exception {
        long albumId = track.getJSONObject("subordinated_album").getLong("id");
        return track.getBoolean("is_free") || (user != null && user.bought.contains(albumId));
    }

    private static String audioUrl(long id) {
        return serverUrl + PREFIX + "audio/" + id + ".wav";
    }

    private static JSONObject track(JSONObject track, User user) throws Exception {
        JSONObject out = new JSONObject(track.toString());
        boolean playable = playable(track, user);
        out.put("is_authorized", playable).put("play_url_64", playable ? audioUrl(track.getLong("id")) : "");
        return out;
    }

    private static JSONObject browse(Map<String, String> p, User user) throws Exception {
        long albumId = Long.parseLong(p.getOrDefault("album_id", "0"));
        List<JSONObject> all = TRACKS.get(albumId);
        if (all == null) {
            return new JSONObject().put("album_id", albumId).put("total_count", 0).put("tracks", new JSONArray());
        }
        List<JSONObject> sorted = new ArrayList<>(all);
        if ("desc".equals(p.get("sort"))) {
            java.util.Collections.reverse(sorted);
        }
        int count = Integer.parseInt(p.getOrDefault("count", "20"));
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        String trackId = p.get("track_id");
        if (!empty(trackId)) {
            for (int i = 0; i < sorted.size(); i++) {
                if (String.valueOf(sorted.get(i).getLong("id")).equals(trackId)) {
                    offset = i / count * count;
                }
            }
        }
        JSONArray tracks = new JSONArray();
        for (int i = offset; i < Math.min(sorted.size(), offset + count); i++) {
            tracks.put(track(sorted.get(i), user));
        }
        return new JSONObject().put("album_id", albumId).put("total_count", all.size()).put("tracks", tracks);
    }

    private static JSONObject tracks(List<JSONObject> list, Map<String, String> p, User user) throws Exception {
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int count = Integer.parseInt(p.getOrDefault("count", "20"));
        JSONArray tracks = new JSONArray();
        for (int i = offset; i < Math.min(list.size(), offset + count); i++) {
            tracks.put(track(list.get(i), user));
        }
        return new JSONObject().put("total_count", list.size()).put("tracks", tracks);
    }

    private static JSONObject albums(List<JSONObject> list, Map<String, String> p, User user) throws Exception {
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int count = Integer.parseInt(p.getOrDefault("count", "20"));
        JSONArray albums = new JSONArray();
        for (int i = offset; i < Math.min(list.size(), offset + count); i++) {
            JSONObject album = new JSONObject(list.get(i).toString());
            album.put("subscribed", user != null && user.subscribed.contains(album.getLong("id")));
            albums.put(album);
        }
        return new JSONObject().put("total_count", list.size()).put("albums", albums);
    }

    private static JSONObject radios(List<JSONObject> list, Map<String, String> p) throws Exception {
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int count = Integer.parseInt(p.getOrDefault("count", "20"));
        JSONArray radios = new JSONArray();
        for (int i = offset; i < Math.min(list.size(), offset + count); i++) {
            JSONObject radio = new JSONObject(list.get(i).toString());
            radio.put("rate64_aac_url", audioUrl(radio.getLong("id")));
            radios.put(radio);
        }
        return new JSONObject().put("total_count", list.size()).put("radios", radios);
    }

    /** One second of a 440 Hz tone, 8 kHz mono 16-bit WAV. */
    private static void audio(HttpExchange ex) throws IOException {
        int rate = 8000;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int i = 0; i < rate; i++) {
            short v = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000);
            pcm.write(v & 0xff);
            pcm.write((v >> 8) & 0xff);
        }
        byte[] data = pcm.toByteArray();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes());
        le(wav, 36 + data.length, 4);
        wav.write("WAVEfmt ".getBytes());
        le(wav, 16, 4);
        le(wav, 1, 2);
        le(wav, 1, 2);
        le(wav, rate, 4);
        le(wav, rate * 2, 4);
        le(wav, 2, 2);
        le(wav, 16, 2);
        wav.write("data".getBytes());
        le(wav, data.length, 4);
        wav.write(data);
        byte[] bytes = wav.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
