/*
 * Wraps each endpoint of the audio service's open API as an RxJava Single. A request object
 * supplies the path through file() and the parameters through its fields; call sends it through
 * XMLYManager as GET or POST, and a Parser turns the JSON reply into app models. Nothing is sent
 * until the Single is subscribed, and every subscription sends a new request. The user login lives
 * only in SpMusicUtil under the KEY_ constants: saveToken writes it after accessToken or
 * refreshToken, needLogin and needRefreshAccessToken read it, and logout clears it. The static
 * track, album and radio parsers are public, so JSON obtained elsewhere can be turned into the
 * same models.
 */
package net.fennora.sytaren.music.data.source.http;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.model.HistoryPlayRecord;
import net.fennora.sytaren.music.xmly.Callback;
import net.fennora.sytaren.music.xmly.XMLYManager;
import net.fennora.sytaren.music.xmly.model.AlbumCategoryItem;
import net.fennora.sytaren.music.xmly.model.TrackBean;
import net.fennora.sytaren.music.xmly.request.XMLYRequest;
import net.fennora.sytaren.utils.GsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Ximalaya and online radio content, fetched from the Ximalaya open API through XMLYManager,
 * and the Ximalaya login state (tokens kept in SpMusicUtil).
 */
public class HttpSource {
    /**
     * Preference keys of the user login. The app-level token from secureAccessToken is stored
     * under its own key, which logout leaves in place.
     */
    public static final String KEY_ACCESS_TOKEN = "xmly_access_token";
    public static final String KEY_REFRESH_TOKEN = "xmly_refresh_token";
    public static final String KEY_EXPIRES_AT = "xmly_expires_at";
    public static final String KEY_UID = "xmly_uid";
    /** An access token is refreshed when it has less than this left (ms). */
    private static final long REFRESH_MARGIN = 5 * 60 * 1000L;
    /**
     * Page length sent as count on paged calls; also the size of the page fetched around a given
     * track.
     */
    public static final int PAGE_SIZE = 20;

    private static HttpSource sInstance;

    /**
     * Lazy singleton; synchronized, so concurrent first calls share one instance.
     */
    public static synchronized HttpSource get() {
        if (sInstance == null) {
            sInstance = new HttpSource();
        }
        return sInstance;
    }

    /*------------------------------------------------login------------------------------------------------*/

    public static boolean needLogin(Context context) {
        // Only a missing or empty access token counts as logged out; an expired token still counts
        // as logged in, and needRefreshAccessToken covers that case.
        return TextUtils.isEmpty(SpMusicUtil.getString(context, KEY_ACCESS_TOKEN, ""));
    }

    public static boolean loggedIn(Context context) {
        return !needLogin(context);
    }

    /**
     * True when a login is kept but its access token has run out or is about to.
     */
    public static boolean needRefreshAccessToken(Context context) {
        if (needLogin(context)) {
            return false;
        }
        long expiresAt = SpMusicUtil.getLong(context, KEY_EXPIRES_AT, 0L);
        // An expiresAt of 0 means the expiry is unknown, because saveToken stores 0 when
        // expires_in is missing or not positive, so such a token is never due. Example: expiresAt
        // 1,000,000 and now 700,000 gives 1,000,000 >= 1,000,000, true; at now 699,999 it is
        // false.
        return expiresAt > 0 && System.currentTimeMillis() + REFRESH_MARGIN >= expiresAt;
    }

    public static void logout(Context context) {
        // Removes all four user keys, so needLogin reports true afterwards.
        SpMusicUtil.remove(context, KEY_ACCESS_TOKEN);
        SpMusicUtil.remove(context, KEY_REFRESH_TOKEN);
        SpMusicUtil.remove(context, KEY_EXPIRES_AT);
        SpMusicUtil.remove(context, KEY_UID);
    }

    /**
     * Keeps the tokens of an OAuth answer: {access_token, refresh_token, expires_in (s), uid}.
     */
    public static void saveToken(Context context, JSONObject token) {
        // The access token is always overwritten; a reply without one stores "", which needLogin
        // then reads as logged out.
        SpMusicUtil.put(context, KEY_ACCESS_TOKEN, token.optString("access_token", ""));
        String refresh = token.optString("refresh_token", "");
        // A reply without refresh_token keeps the stored one, so a refresh answer that omits it
        // still leaves a way to refresh later.
        if (!TextUtils.isEmpty(refresh)) {
            SpMusicUtil.put(context, KEY_REFRESH_TOKEN, refresh);
        }
        long expiresIn = token.optLong("expires_in", 0);
        // expires_in is in seconds and becomes an absolute time in milliseconds: expires_in 7200
        // saved at time N stores N + 7,200,000. A value of 0 or less stores 0.
        SpMusicUtil.put(context, KEY_EXPIRES_AT, expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0L);
        // uid is replaced only when the key is present; optString returns a numeric uid as text.
        if (token.has("uid")) {
            SpMusicUtil.put(context, KEY_UID, token.optString("uid"));
        }
    }

    /** The app-level token for the calls that need no user (daily listen, radios). */
    public Single<Boolean> secureAccessToken(Context context) {
        // The token is stored even when empty, replacing the earlier one, but the Single yields
        // true only for a non-empty token.
        return call(false, new Req("oauth2/secure_access_token"), json -> {
            String token = json.optString("access_token", "");
            SpMusicUtil.put(context, "xmly_secure_token", token);
            return !TextUtils.isEmpty(token);
        });
    }

    public Single<Boolean> accessToken(Context context, String code) {
        // Exchanges an authorization code for the user tokens by POST.
        AccessTokenReq req = new AccessTokenReq();
        req.code = code;
        return call(true, req, json -> {
            // Throwing inside the parser makes call end the Single with this error, so a reply
            // without a token saves nothing.
            if (TextUtils.isEmpty(json.optString("access_token"))) {
                throw new JSONException("no access_token");
            }
            saveToken(context, json);
            return true;
        });
    }

    public Single<Boolean> refreshToken(Context context) {
        // Same checks and storage as accessToken, but uses the refresh endpoint.
        return call(true, new Req("/oauth2/refresh_token"), json -> {
            if (TextUtils.isEmpty(json.optString("access_token"))) {
                throw new JSONException("no access_token");
            }
            saveToken(context, json);
            return true;
        });
    }

    /*------------------------------------------------albums and tracks------------------------------------------------*/

    public Single<List<AudioInfo>> getTracks(String albumId, int offset, int count, String sort) {
        // Plain offset paging over an album's tracks; a null or empty sort falls back to "asc".
        AlbumTracksReq req = new AlbumTracksReq();
        req.album_id = albumId;
        req.offset = offset;
        req.count = count;
        req.sort = TextUtils.isEmpty(sort) ? "asc" : sort;
        // The album argument is null, so each track takes its album only from its own
        // subordinated_album.
        return call(false, req, json -> tracks(json.optJSONArray("tracks"), null));
    }

    /** The page of an album that holds the given track. */
    public Single<List<AudioInfo>> getTracks(String albumId, String trackId, String sort) {
        // Sends track_id in place of an offset, so the server chooses the page that holds that
        // track. The offset field keeps its default of 0, and count is fixed at PAGE_SIZE.
        AlbumTracksReq req = new AlbumTracksReq();
        req.album_id = albumId;
        req.track_id = trackId;
        req.count = PAGE_SIZE;
        req.sort = TextUtils.isEmpty(sort) ? "asc" : sort;
        return call(false, req, json -> tracks(json.optJSONArray("tracks"), null));
    }

    public Single<TrackBean.PlayInfoBean> getPlayInfo(String trackId) {
        PlayInfoReq req = new PlayInfoReq();
        req.track_id = trackId;
        // The reply is turned back into text so that Gson maps it onto the bean class.
        return call(false, req, json -> GsonUtils.fromJson(json.toString(), TrackBean.PlayInfoBean.class));
    }

    public Single<List<AudioInfo>> getDailyListen() {
        return call(false, new Req("operation/one_key_listen"), json -> tracks(json.optJSONArray("tracks"), null));
    }

    public Single<List<AudioAlbum>> getSubscribe(long timeline) {
        SubscribeListReq req = new SubscribeListReq();
        req.timeline = timeline;
        return call(false, req, json -> albums(json.optJSONArray("albums")));
    }

    public Single<String> addSubscribe(String albumId, boolean add) {
        SubscribeReq req = new SubscribeReq();
        req.album_id = albumId;
        // 1 adds the subscription and 0 removes it. On success the Single yields the album id that
        // was passed in, not data from the reply.
        req.operation_type = add ? 1 : 0;
        return call(true, req, json -> albumId);
    }

    /** {list: ArrayList<AudioInfo>, total: int} */
    public Single<Bundle> getFavourite(int offset) {
        // Yields a Bundle rather than a list, so that the total count travels with the page.
        PageReq req = new PageReq("favorite/get_tracks");
        req.offset = offset;
        req.count = PAGE_SIZE;
        return call(false, req, json -> {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("list", tracks(json.optJSONArray("tracks"), null));
            // The total is -1 when the reply has no total_count, which keeps an unknown total
            // apart from 0.
            bundle.putInt("total", json.optInt("total_count", -1));
            return bundle;
        });
    }

    public Single<String> addFavourite(String trackId, boolean add) {
        FavouriteReq req = new FavouriteReq();
        req.track_id = trackId;
        req.operation_type = add ? 1 : 0;
        // Like addSubscribe: POST, 1 adds and 0 removes, and the Single yields the given track id.
        return call(true, req, json -> trackId);
    }

    public Single<List<AudioAlbum>> searchAlbums(String keyword, int offset) {
        SearchReq req = new SearchReq("search/albums");
        req.q = keyword;
        req.offset = offset;
        req.count = PAGE_SIZE;
        return call(false, req, json -> albums(json.optJSONArray("albums")));
    }

    public Single<List<AudioInfo>> searchTracks(String keyword, int offset) {
        SearchReq req = new SearchReq("search/tracks");
        req.q = keyword;
        req.offset = offset;
        req.count = PAGE_SIZE;
        return call(false, req, json -> tracks(json.optJSONArray("tracks"), null));
    }

    public Single<List<AudioAlbum>> getRecommendations(int offset) {
        PageReq req = new PageReq("operation/recommend_albums");
        req.offset = offset;
        req.count = PAGE_SIZE;
        return call(false, req, json -> albums(json.optJSONArray("albums")));
    }

    public Single<List<AudioAlbum>> getBought() {
        return call(false, new Req("paid/bought_albums"), json -> albums(json.optJSONArray("albums")));
    }

    public Single<List<AlbumCategoryItem>> getAlbumCategorys() {
        // optJSONArray returns null when "categories" is missing; the resulting exception is
        // caught in call and ends the Single with an error.
        return call(false, new Req("categories/list"),
                json -> GsonUtils.parseArray(json.optJSONArray("categories").toString(), AlbumCategoryItem.class));
    }

    public Single<List<AudioAlbum>> getAlbumCategoryAlbums(int categoryId) {
        CategoryAlbumsReq req = new CategoryAlbumsReq();
        req.category_id = categoryId;
        // The request has no offset field, so only the first PAGE_SIZE albums of a category are
        // asked for.
        req.count = PAGE_SIZE;
        return call(false, req, json -> albums(json.optJSONArray("albums")));
    }

    /*------------------------------------------------history------------------------------------------------*/

    public Single<List<AudioInfo>> getHistory() {
        // Each record wraps a track object together with the seconds played of that track.
        return call(false, new Req("play_history/get_records"), json -> {
            List<AudioInfo> list = new ArrayList<>();
            JSONArray records = json.optJSONArray("records");
            // A reply without "records" yields an empty list.
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                JSONObject track = record.optJSONObject("track");
                // Records without a track object are skipped.
                if (track != null) {
                    AudioInfo info = track(track, null);
                    // Seconds become milliseconds: played_secs 90 gives 90,000.
                    info.setPlayed_mills(record.optLong("played_secs") * 1000L);
                    list.add(info);
                }
            }
            return list;
        });
    }

    public Single<Boolean> uploadRecords(List<HistoryPlayRecord> records) {
        UploadRecordsReq req = new UploadRecordsReq();
        // The whole list is serialized by Gson into one JSON string parameter. Any reply without
        // error_no counts as success, and its body is ignored.
        req.play_records = GsonUtils.toJson(records);
        return call(true, req, json -> true);
    }

    /*------------------------------------------------radio------------------------------------------------*/

    public Single<List<AudioInfo>> getNetWorkRadios(int offset) {
        // Radio lists use the same offset and PAGE_SIZE paging as albums.
        PageReq req = new PageReq("live/network-radios");
        req.offset = offset;
        req.count = PAGE_SIZE;
        return call(false, req, json -> radios(json.optJSONArray("radios")));
    }

    public Single<List<AudioInfo>> getLocalRadios(int offset, String provinceCode) {
        LocalRadiosReq req = new LocalRadiosReq();
        req.offset = offset;
        req.count = PAGE_SIZE;
        req.province_code = provinceCode;
        // Local radios are filtered by province code; area radios below are filtered by area code.
        return call(false, req, json -> radios(json.optJSONArray("radios")));
    }

    public Single<List<AudioInfo>> getAreaRadios(int offset, String areaCode) {
        AreaRadiosReq req = new AreaRadiosReq();
        req.offset = offset;
        req.count = PAGE_SIZE;
        req.area_code = areaCode;
        return call(false, req, json -> radios(json.optJSONArray("radios")));
    }

    /*------------------------------------------------parsing------------------------------------------------*/

    public static ArrayList<AudioInfo> tracks(JSONArray array, AudioAlbum album) throws JSONException {
        // A null array gives an empty list. Any element that is not an object makes getJSONObject
        // throw a JSONException, which reaches call and ends the Single with an error.
        ArrayList<AudioInfo> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(track(array.getJSONObject(i), album));
        }
        return list;
    }

    public static AudioInfo track(JSONObject json, AudioAlbum album) {
        // Builds a track of type "xmly"; fields missing from the JSON come out empty, 0 or false,
        // except the defaults set below.
        AudioInfo info = new AudioInfo();
        info.setType("xmly");
        info.setId(json.optString("id"));
        info.setTitle(json.optString("track_title"));
        info.setDescription(json.optString("track_intro"));
        info.setCover(json.optString("cover_url_middle"));
        // play_url_64 is taken as the play URL; when it is absent the URL is "" rather than null.
        info.setPlay_url(json.optString("play_url_64", ""));
        // The duration is in seconds and becomes milliseconds: 245 gives 245,000.
        info.setDuration(json.optLong("duration") * 1000L);
        info.setOrder_num(json.optInt("order_num", -1));
        info.setIs_paid(json.optBoolean("is_paid"));
        // Missing is_free and is_authorized default to true, and a missing is_paid defaults to
        // false.
        info.setIs_free(json.optBoolean("is_free", true));
        info.setIs_authorized(json.optBoolean("is_authorized", true));
        info.setPublish_date(json.optString("created_at"));
        info.setPlay_count(json.optLong("play_count"));
        JSONObject albumJson = json.optJSONObject("subordinated_album");
        AudioAlbum trackAlbum = album;
        // An embedded subordinated_album takes precedence over the album argument. When both are
        // absent, the album fields stay unset.
        if (albumJson != null) {
            trackAlbum = album(albumJson);
        }
        if (trackAlbum != null) {
            info.setAlbum(trackAlbum);
            info.setAlbumId(trackAlbum.getId());
            info.setAlbumCover(trackAlbum.getCover());
        }
        return info;
    }

    /**
     * Same null and element handling as tracks.
     */
    public static List<AudioAlbum> albums(JSONArray array) throws JSONException {
        List<AudioAlbum> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(album(array.getJSONObject(i)));
        }
        return list;
    }

    public static AudioAlbum album(JSONObject json) {
        AudioAlbum album = new AudioAlbum();
        album.setSource("xmly");
        album.setId(json.optString("id"));
        album.setName(json.optString("album_title"));
        album.setCover(json.optString("cover_url_middle"));
        album.setDescription(json.optString("album_intro"));
        album.setInclude_track_count(json.optInt("include_track_count"));
        album.setIs_finished(json.optInt("is_finished"));
        album.setIs_paid(json.optBoolean("is_paid"));
        // A missing is_authorized defaults to the opposite of is_paid: a paid album without the
        // field counts as not authorized, a free one as authorized.
        album.setIs_authorized(json.optBoolean("is_authorized", !json.optBoolean("is_paid")));
        album.setIs_subscribe(json.optBoolean("subscribed"));
        album.setUpdated_tracks_count(json.optInt("updated_tracks_count"));
        album.setUpdate_at(json.optLong("updated_at"));
        album.setTimeline(json.optLong("timeline"));
        JSONObject last = json.optJSONObject("last_uptrack");
        if (last != null) {
            album.setLast_update_track(last.optString("track_title"));
        }
        return album;
    }

    /**
     * Every radio gets type "radio" and the album id "radio", so all radios share one
     * pseudo-album. The stream comes from rate64_aac_url and the cover from the small cover URL.
     */
    public static List<AudioInfo> radios(JSONArray array) throws JSONException {
        List<AudioInfo> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            AudioInfo info = new AudioInfo();
            info.setType("radio");
            info.setId(json.optString("id"));
            info.setAlbumId("radio");
            info.setTitle(json.optString("radio_name"));
            info.setDescription(json.optString("program_name"));
            info.setCover(json.optString("cover_url_small"));
            info.setPlay_url(json.optString("rate64_aac_url"));
            info.setFm(json.optString("fm"));
            info.setPlay_count(json.optLong("radio_play_count"));
            list.add(info);
        }
        return list;
    }

    /*------------------------------------------------calls------------------------------------------------*/

    interface Parser<T> {
        /**
         * May throw any exception; call turns it into the Single's error.
         */
        T parse(JSONObject json) throws Exception;
    }

    /**
     * Runs the request and parses its JSON answer; a failure or an answer that carries error_no
     * ends the Single with an error.
     */
    private <T> Single<T> call(boolean post, XMLYRequest request, Parser<T> parser) {
        // The callback is built inside Single.create, so each subscription sends its own request.
        // error_no is checked before parsing, so an error reply never reaches the parser.
        // tryOnError drops an error that arrives after the Single has been disposed, instead of
        // passing it to RxJava's global error handler.
        return Single.create((SingleEmitter<T> emitter) -> {
            Callback callback = new Callback() {
                @Override
                public void success(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("error_no")) {
                            // The service's error_no becomes the exception's code and error_desc
                            // its message.
                            emitter.tryOnError(new HttpException(json.optInt("error_no"), json.optString("error_desc")));
                            return;
                        }
                        emitter.onSuccess(parser.parse(json));
                    } catch (Exception e) {
                        emitter.tryOnError(e);
                    }
                }

                @Override
                public void failure(int code, String message) {
                    // Transport failures surface as the same HttpException type as service errors;
                    // only the code differs.
                    emitter.tryOnError(new HttpException(code, message));
                }
            };
            if (post) {
                XMLYManager.get().POST(request, callback);
            } else {
                XMLYManager.get().GET(request, callback);
            }
        });
    }

    /**
     * The message joins the code and text with a colon: code 500 with "busy" gives "500:busy".
     * code stays available as a field.
     */
    public static class HttpException extends Exception {
        public final int code;

        public HttpException(int code, String message) {
            super(code + ":" + message);
            this.code = code;
        }
    }

    /*------------------------------------------------requests (fields are the parameters)------------------------------------------------*/

    static class Req extends XMLYRequest {
        /**
         * transient makes Gson and other field-based serializers skip this field, so the path
         * reaches the service through file() and not as a parameter.
         */
        private final transient String file;

        Req(String file) {
            this.file = file;
        }

        @Override
        public String file() {
            return file;
        }
    }

    static class AccessTokenReq extends XMLYRequest {
        /**
         * The authorization code received from the login step.
         */
        String code;

        @Override
        public String file() {
            return "oauth2/access_token";
        }
    }

    static class AlbumTracksReq extends XMLYRequest {
        String album_id;
        /**
         * Set only for the page-around-a-track call; the offset-based call leaves it null.
         */
        String track_id;
        int offset;
        int count;
        String sort;

        @Override
        public String file() {
            return "albums/browse";
        }
    }

    static class PlayInfoReq extends XMLYRequest {
        String track_id;

        @Override
        public String file() {
            return "tracks/play-info";
        }
    }

    static class SubscribeListReq extends XMLYRequest {
        /**
         * The timeline value passed by the caller of getSubscribe.
         */
        long timeline;

        @Override
        public String file() {
            return "subscribe/get_albums_by_uid";
        }
    }

    static class SubscribeReq extends XMLYRequest {
        String album_id;
        /**
         * 1 adds the subscription, 0 deletes it.
         */
        int operation_type;

        @Override
        public String file() {
            return "subscribe/add_or_delete";
        }
    }

    static class FavouriteReq extends XMLYRequest {
        String track_id;
        /**
         * 1 adds the favourite, 0 deletes it.
         */
        int operation_type;

        @Override
        public String file() {
            return "favorite/add_or_delete";
        }
    }

    static class PageReq extends XMLYRequest {
        /**
         * Generic paged request whose path is given at construction; transient for the same reason
         * as in Req.
         */
        private final transient String file;
        int offset;
        int count;

        PageReq(String file) {
            this.file = file;
        }

        @Override
        public String file() {
            return file;
        }
    }

    static class SearchReq extends XMLYRequest {
        private final transient String file;
        String q;
        int offset;
        int count;

        SearchReq(String file) {
            this.file = file;
        }

        @Override
        public String file() {
            return file;
        }
    }

    static class CategoryAlbumsReq extends XMLYRequest {
        int category_id;
        int count;

        @Override
        public String file() {
            return "categories/albums";
        }
    }

    static class UploadRecordsReq extends XMLYRequest {
        /**
         * The records as one JSON array string built by Gson.
         */
        String play_records;

        @Override
        public String file() {
            return "play_history/batch_upload_records";
        }
    }

    static class LocalRadiosReq extends XMLYRequest {
        int offset;
        int count;
        String province_code;

        @Override
        public String file() {
            return "live/local-radios";
        }
    }

    static class AreaRadiosReq extends XMLYRequest {
        int offset;
        int count;
        String area_code;

        @Override
        public String file() {
            return "live/area-radios";
        }
    }
}
