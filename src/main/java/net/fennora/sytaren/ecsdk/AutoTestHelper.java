/*
 * Answers custom-protocol requests used for automated testing. Each request carries a sub-command
 * and a body, usually JSON, and handleCustomProrotal dispatches on the sub-command. Depending on
 * the command it finds or clicks a view by text or id, dumps the visible view tree, sets test
 * switches, injects a speech result, reports app, music, navigation, login and IM state, or
 * returns the current screen JPEG. View searches walk the hierarchy depth-first from a root picked
 * from the mirror display or the front activity, and a bounding rectangle limits which views count
 * as visible. Most commands answer through replayCustomprotocol, which replies under the request's
 * sub-command plus one and its sequence number.
 */
package net.fennora.sytaren.ecsdk;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.IMediaProjectionListener;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.MediaProjectServiceDoubleImageCacher;
import net.fennora.sytaren.common.base.mirror.FragmentLayer;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.MirrorDialog;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.mirror.SplitScreenNavigationBar;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorFollowDriver;
import net.fennora.sytaren.navi.layer.view.MirrorTrafficView;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CUSTOM_PROTOCOL;
import net.fennora.sytaren.sdk_communication.PXCForAutoTest;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.utils.XmlUtils;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless helper. Every member is static, and the only field is the log tag.
 */
class AutoTestHelper {
    static final String TAG = "AutoTestHelper";

    /**
     * The request body is read once as keyword and used as the JSON payload by most cases. Only
     * the two view-lookup cases and the view-tree case post their work to the main thread. The
     * other cases run on the calling thread, including the state query, which may sleep while it
     * waits for a map. A sub-command not listed falls through the switch, and no reply is sent.
     */
    public static void handleCustomProrotal(ECP_C2P_CUSTOM_PROTOCOL protocol,
                                            IMediaProjectionListener projectionListener) {
        String keyword = protocol.getRequestBody();
        L.d(TAG, "receive :" + protocol + " :" + keyword);
        switch (protocol.getSubCmd()) {
            case 1140850704: // view info by keyword
            case 1140850800: // click by keyword
                // The view is looked up, read and clicked on the main thread, and the reply is
                // sent from the same task.
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    View clickView = null;
                    // For a click, onlyMirror is true, so findViewFromRequest leaves its bound
                    // empty and any shown view may match. For an info request, matches must lie
                    // inside the root's global visible rect.
                    clickView = findViewFromRequest(keyword, projectionListener, protocol.getSubCmd() == 1140850800);
                    // If no view matches, data stays null and a reply with no payload is still
                    // sent below.
                    byte[] data = null;
                    if (clickView != null) {
                        JSONObject respone = new JSONObject();
                        if (protocol.getSubCmd() == 1140850800) {
                            try {
                                respone.put("succeed", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The rect is in screen coordinates. A view drawn from x 0 to 200 and
                            // y 100 to 160 is reported as
                            // {"left":0,"top":100,"right":200,"bottom":160}.
                            Rect rect = new Rect();
                            clickView.getGlobalVisibleRect(rect);
                            try {
                                HashMap map = new HashMap();
                                map.put("left", rect.left);
                                map.put("top", rect.top);
                                map.put("right", rect.right);
                                map.put("bottom", rect.bottom);
                                respone.put("rect", new JSONObject(map));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Only the traffic view reports whether its traffic overlay is on.
                            if (clickView instanceof MirrorTrafficView) {
                                MirrorTrafficView trafficView = (MirrorTrafficView) clickView;
                                try {
                                    respone.put("trafficEnabled", trafficView.isTrafficEnabled());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            // EditText is a TextView, so typed content is reported here too. An
                            // empty string adds no "text" key.
                            if (clickView instanceof TextView) {
                                String text = ((TextView) clickView).getText().toString();
                                if (text != null && !text.isEmpty()) {
                                    try {
                                        respone.put("text", text);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // The payload is built before performClick, so a click reply holds only
                        // {"succeed":true}.
                        data = GsonUtils.toJson(respone).getBytes(StandardCharsets.UTF_8);
                        L.d(TAG, "find:" + clickView);
                        // performClick runs the view's click listener synchronously on this
                        // main-thread task, before the reply is sent.
                        if (protocol.getSubCmd() == 1140850800) {
                            clickView.performClick();
                        }

                    }
                    replayCustomprotocol(data, protocol);
                });
                break;
            case 1140850720: // view tree
                // The body must be JSON with a boolean "includeToolBar". If the key is missing or
                // the JSON is malformed, an exception goes to the catch, and no reply is sent.
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    Activity activity = CheckFrontAppUtils.getCurrentActivity();
                    JSONObject respone = null;
                    byte[] data = null;
                    try {
                        JSONObject jsonObject = new JSONObject(keyword);
                        respone = new JSONObject();
                        boolean including = jsonObject.getBoolean("includeToolBar");
                        if (activity instanceof BaseActivity) {
                            Rect rect = new Rect();
                            // findViewInActivity picks the root for this display and writes that
                            // root's visible bounds into rect, which then limits the "id" and
                            // "text" entries in the dump.
                            int displayId = MediaProjectService.getInstance().getDefaultDisplayId();
                            View view = findViewInActivity((BaseActivity) activity, projectionListener, rect, displayId);
                            if (view != null) {
                                // The boolean that fillViewJson returns is ignored here. When the
                                // activity is not a BaseActivity or no root is found, data stays
                                // null and an empty reply goes out.
                                fillViewJson(view, respone, rect, including);
                                data = GsonUtils.toJson(respone).getBytes(StandardCharsets.UTF_8);
                            }
                        }
                        replayCustomprotocol(data, protocol);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;
            case 1140850736: // set test state
                // Each key is optional, and only the switches present in the body are changed. The
                // reply carries no payload and only acknowledges the request.
                try {
                    JSONObject state = new JSONObject(keyword);
                    if (state.has("state")) {
                        VoicePresenter.getPresenter().setAutoTesting(state.getBoolean("state"));
                    }
                    // The license and Bluetooth-call test flags live on the PXC auto-test object,
                    // while the general state flag goes to the voice presenter.
                    PXCForAutoTest autoTest = PXCService.getInstance(MainApplication.getInstance()).getPXCForAutoTest();
                    if (state.has("license_status")) {
                        autoTest.setEnableSaeLicenseTest(state.getBoolean("license_status"));
                    }

                    if (state.has("bt_call_status")) {
                        autoTest.setEnableBtCallTest(state.getBoolean("bt_call_status"));
                    }
                    replayCustomprotocol(null, protocol);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 1140850752: // speech recognition result
                // The body is parsed into an SRData and passed to the voice presenter as a
                // successful recognition. No reply is sent for this command.
                SRData asrData = XmlUtils.parseJsonContentToSRDAta(keyword);
                VoicePresenter.getPresenter().asrSuccessSync(asrData);
                break;
            case 1140850768: // app states
                JSONObject jsonObject = null;
                try {
                    // If parsing fails, jsonObject stays null and the first getBoolean below
                    // throws. The outer catch takes it, so no reply is sent.
                    jsonObject = new JSONObject(keyword);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // All four keys are required, because getBoolean throws when a key is missing.
                    // Each flag turns on one optional section of the reply.
                    boolean requestMusicState = jsonObject.getBoolean("music");
                    boolean requestNavi = jsonObject.getBoolean("navi");
                    boolean requestLogin = jsonObject.getBoolean("login");
                    boolean requestIm = jsonObject.getBoolean("im");
                    JSONObject respone = new JSONObject();
                    // If the top layer is a FragmentLayer with its own manager, the code goes down
                    // exactly one level, so the inner top layer's TAG is reported.
                    Layer layer = LayerManager.get().getTop();
                    if (layer != null && (layer instanceof FragmentLayer) && layer.getFragmentLayerManager() != null) {
                        layer = layer.getFragmentLayerManager().getTop();
                    }
                    if (layer != null) {
                        respone.put("layer", layer.TAG());
                    }
                    if (MirrorLoadingUtils.isShowing()) {
                        respone.put("loading", true);
                    }
                    if (MediaProjectService.getInstance().isTrueMirror()) {
                        respone.put("truemirror", true);
                    }
                    if (MediaProjectService.isDataReceiving()) {
                        respone.put("isDataReceiving", true);
                    }

                    // Presentation, fragment, display and dialog details are reported only when
                    // the front activity is a BaseActivity.
                    Activity activity = CheckFrontAppUtils.getCurrentActivity();
                    if (activity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        boolean presentationShowing = false;
                        MirrorBasePresentation presentation = baseActivity.getPresentation();
                        if (presentation != null && presentation.isShowing()) {
                            presentationShowing = true;
                        }
                        respone.put("presentationShowing", presentationShowing);

                        BaseFragment fragment = ActivityBridge.getImpl().getTopFragment();
                        // The top fragment's tag is reported only while the activity is showing.
                        // Otherwise the reply only gets "background": true.
                        if (baseActivity.isShowing()) {
                            if (fragment != null) {
                                respone.put("fragment", fragment.getSelfTag());
                            }
                        } else {
                            respone.put("background", true);
                        }
                        // displaySize is stored as the Point's string form. The same Point object
                        // is then refilled with the presentation display's size and stored as an
                        // object under "PresentDisplaySize".
                        Display display = activity.getWindowManager().getDefaultDisplay();

                        Point point = new Point();
                        display.getRealSize(point);
                        respone.put("displaySize", point.toString());
                        if (presentation != null) {

                            presentation.getDisplay().getRealSize(point);
                            respone.put("PresentDisplaySize", point);
                        }

                        // presentation cannot be null here, because presentationShowing is true
                        // only if it is non-null. The dialog or page details are reported only
                        // when there is no layer on top.
                        if (presentationShowing && layer == null && MediaProjectService.getInstance().isStandardProduct()) {
                            MirrorDialog mirrorDialog = presentation.getCurrentDialog();
                            if (mirrorDialog != null) {
                                respone.put("dialog", "dialog_" + mirrorDialog.getClass().getSimpleName());
                            } else {
                                // When no mirror dialog is open, the presentation's page index and
                                // page size are reported instead.
                                respone.put("pageindex", presentation.getPageIndex());
                                respone.put("pagesize", presentation.getPageSize());
                            }
                        }
                    }
                    if (requestMusicState) {
                        JSONObject musicState = new JSONObject();
                        respone.put("music", musicState);

                        // The "playing" flag comes from the player status manager and is
                        // independent of the MusicPlaying object below.
                        musicState.put("playing", MusicPlayerStatusManager.isOriginalPlaying());

                        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();

                        if (musicPlaying != null) {
                            musicState.put("source", musicPlaying.getCurrentMusicType());
                            // For the "qplay" source, the title and mode come from the QQ music
                            // API. Other sources use the MusicPlaying model and its current
                            // AudioInfo.
                            if (!"qplay".equalsIgnoreCase(musicPlaying.getCurrentMusicType())) {
                                String order = "";
                                switch (musicPlaying.getPlayModel()) {
                                    case Order:
                                        order = "Order";
                                        break;
                                    case Random:
                                        order = "Random";
                                        break;
                                    case Single:
                                        order = "Single";
                                        break;
                                }
                                musicState.put("order", order);
                                AudioInfo audioInfo = musicPlaying.getMPlayingAudioInfo();
                                if (audioInfo != null) {
                                    musicState.put("songTitle", audioInfo.getTitle());
                                }

                            } else {
                                QQMusicApi qqMusicApi = QQMusicApi.getInstance(MainApplication.getInstance());
                                if (QQConstant.CURRENT_PLAY_SONG != null) {
                                    musicState.put("songTitle", QQConstant.CURRENT_PLAY_SONG.getTitle());
                                }
                                String order = "";
                                // These mode codes map in a different order from the enum above: 0
                                // is Order, 1 is Single and 2 is Random. Any other code leaves
                                // order as an empty string.
                                switch (qqMusicApi.getPlayMode()) {
                                    case 0:
                                        order = "Order";
                                        break;
                                    case 1:
                                        order = "Single";
                                        break;
                                    case 2:
                                        order = "Random";
                                        break;
                                }
                                musicState.put("order", order);
                            }
                        }
                    }
                    if (requestNavi) {
                        JSONObject naviState = new JSONObject();
                        respone.put("navi", naviState);

                        // The destination name is added only while navigating and when an end
                        // address exists.
                        naviState.put("state", NaviDataManager.isOnNavigation());
                        if (NaviDataManager.isOnNavigation() && NaviDataManager.get().getEndAddress() != null) {
                            naviState.put("end", NaviDataManager.get().getEndAddress().getName());
                        }
                        // wait up to three seconds for the map to load
                        int retries = 3;
                        if (layer instanceof AMapLayer) {
                            AMapLayer aMapLayer = (AMapLayer) layer;

                            // This polls once per second, at most three times, and blocks the
                            // calling thread. If the map loads after 1.5 seconds, the first two
                            // checks fail and two sleeps run, and the third check sees it loaded.
                            // Interrupting the sleep throws into the outer catch, so no reply is
                            // sent.
                            while (retries > 0 && !aMapLayer.isMapLoaded()) {
                                retries--;
                                Thread.sleep(1000);
                            }
                            // Zoom level, driver and head-up details are reported only if the map
                            // loaded within the wait.
                            if (aMapLayer.isMapLoaded()) {
                                naviState.put("zoomLevel", aMapLayer.getMapLevel());
                                MirrorBaseDriver driver = aMapLayer.getTopDriver();
                                if (driver != null) {
                                    naviState.put("driver", driver.TAG());
                                }
                                // Head-up state is read from the driver only when it is a follow
                                // driver.
                                if (driver instanceof MirrorFollowDriver) {
                                    boolean isHeadUp = ((MirrorFollowDriver) driver).isHeadUp();
                                    naviState.put("isHeadUp", isHeadUp);
                                }
                            }
                        } else if (layer instanceof NaviLayer) {
                            NaviLayer naviLayer = (NaviLayer) layer;
                            while (retries > 0 && !naviLayer.isMapLoaded()) {
                                retries--;
                                Thread.sleep(1000);
                            }
                            if (naviLayer.isMapLoaded()) {
                                naviState.put("zoomLevel", naviLayer.getMapLevel());
                                // For NaviLayer, head-up state comes from NaviDataManager rather
                                // than from a driver.
                                boolean isHeadUp = NaviDataManager.get().isHeadUp();
                                naviState.put("isHeadUp", isHeadUp);
                            }
                        }
                    }

                    if (requestLogin) {
                        JSONObject loginState = new JSONObject();
                        respone.put("login", loginState);
                        // org.json's put removes a key whose value is null, so a null user id
                        // leaves no "userid" entry.
                        String userId = Accounts.getUserId(MainApplication.getInstance());
                        loginState.put("userid", userId);
                        // The nickname is read from shared preferences, with "" as the default. It
                        // is added only when the user id is non-empty.
                        if (userId != null && userId.length() > 0) {
                            loginState.put("userName", SpUtil.getString(MainApplication.getInstance(), "nick_name", ""));
                        }
                    }

                    if (requestIm) {
                        JSONObject imState = new JSONObject();
                        respone.put("im", imState);
                        // Without a current room, "im" is sent as an empty object.
                        IRoom iRoom = ImDispatcher.get().getCurrentRoom();
                        if (iRoom != null) {
                            imState.put("currentRoomId", iRoom.getId());
                        }
                    }
                    replayCustomprotocol(GsonUtils.toJson(respone).getBytes(StandardCharsets.UTF_8), protocol);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1140850784: // screen image
                // If no cacher exists or it has no image, the reply goes out with null data.
                MediaProjectServiceDoubleImageCacher MediaProjectServiceDoubleImageCacher = MediaProjectService.getInstance().getEncodingData(0);
                byte[] data = null;
                if (MediaProjectServiceDoubleImageCacher != null) {
                    data = MediaProjectServiceDoubleImageCacher.getCurrentJpegImage();
                }
                replayCustomprotocol(data, protocol);
                break;
        }
    }

    /**
     * Depth-first pre-order search that returns the first matching view, or null. A TextView
     * matches when its text equals text, ignoring case, and it lies within bound. If id is also
     * given, the resource entry name must match too, and a text match with the wrong id returns
     * null at once. A view that is not a TextView, or any view when text is empty, can match by id
     * alone. For example, a layout with id "btn" matches a request for text "OK" and id "btn".
     */
    private static View findView(Rect bound, View view, String text, String id) {
        if (view == null) {
            return null;
        }
        // A view that is not VISIBLE ends the search in its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text != null && text.length() > 0 && view instanceof TextView) {
            TextView textView = (TextView) view;
            if (isVisible(textView, bound) && text.equalsIgnoreCase(textView.getText().toString())) {
                if (id != null && !id.isEmpty()) {
                    if (id.equalsIgnoreCase(getViewEntryName(view))) {
                        return textView;
                    }
                    return null;
                } else {
                    return textView;
                }
            }
        } else if (id != null && id.length() > 0 && isVisible(view, bound) && id.equalsIgnoreCase(getViewEntryName(view))) {
            return view;
        }
        // Children are searched in index order, so the earliest match in drawing order wins.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = findView(bound, group.getChildAt(i), text, id);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Builds the search root and parses the request fields. Any parse or lookup error is logged,
     * and the method returns null.
     */
    private static View findViewFromRequest(String json, IMediaProjectionListener projectionListener, boolean onlyMirror) {
        View view = projectionListener.getDisplayRootView(MediaProjectService.getInstance().getDefaultDisplayId());
        if (view != null) {
            // The root climbs to its top View ancestor. The climb stops when the parent is not a
            // View.
            while (view.getParent() != null && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
        }
        Rect bound = new Rect();
        View clickView = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (view != null) {
                if (!onlyMirror) {
                    view.getGlobalVisibleRect(bound);
                }
                // optInt returns 0 when "index" is missing, so a request without an index picks
                // the first match through collectViews. Only an explicit -1 uses findView.
                int index = jsonObject.optInt("index");
                String text = jsonObject.optString("text");
                // optString returns "" when a key is missing. A literal "null" is treated as
                // absent in the same way.
                if ("null".equalsIgnoreCase(text)) {
                    text = null;
                }
                String id = jsonObject.optString("id");
                if ("null".equalsIgnoreCase(id)) {
                    id = null;
                }

                if (index == -1) {
                    clickView = findView(bound, view, text, id);
                } else {
                    ArrayList<View> list = new ArrayList<>();
                    collectViews(bound, view, text, id, list, index);
                    // The index is zero-based, so index 2 needs at least three collected matches.
                    if (list.size() > index) {
                        clickView = list.get(index);
                    }
                }
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        }
        return clickView;
    }

    /**
     * Chooses the root to dump. On a showing presentation, it takes the open mirror dialog, then
     * the top layer's view, then the display root climbed to its top. Otherwise it takes the
     * activity's current dialog, then the top fragment's view, then the activity's display area.
     */
    private static View findViewInActivity(BaseActivity baseActivity, IMediaProjectionListener projectionListener, Rect bound, int displayId) {
        boolean presentationShowing = false;
        MirrorBasePresentation presentation = baseActivity.getPresentation();
        if (presentation != null && presentation.isShowing()) {
            presentationShowing = true;
        }
        View view = null;
        if (presentationShowing) {
            MirrorDialog mirrorDialog = presentation.getCurrentDialog();
            if (mirrorDialog != null) {
                view = mirrorDialog.contentView();
            } else {
                Layer layer = LayerManager.get().getTop();
                if (layer != null) {
                    view = layer.getView();
                }
            }
            if (view == null) {
                view = projectionListener.getDisplayRootView(displayId);
                if (view != null) {
                    while (view.getParent() != null && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                }
            }

        } else {
            VirtualBaseDialog dialog = baseActivity.getmCurrentDialog();
            if (dialog != null) {
                view = dialog.contentView();
            } else {
                BaseFragment fragment = ActivityBridge.getImpl().getTopFragment();
                if (fragment != null) {
                    view = fragment.getView();
                }
                if (view == null) {
                    view = baseActivity.getDisplayArea();
                }
            }
        }
        // When the root is the display area, bound is left as the caller passed it. The caller
        // passes an empty rect, so isVisible then skips the containment check.
        if (view != null && view != baseActivity.getDisplayArea()) {
            view.getGlobalVisibleRect(bound);
        }
        return view;
    }

    /**
     * Returns "" when the id is NO_ID or 1, or when no resource entry exists for it, for example a
     * generated id. A blank name never matches a requested id.
     */
    private static String getViewEntryName(View view) {
        Resources resources = view.getResources();

        int id = view.getId();
        String idName = "";

        // getResourceEntryName throws for ids with no resource entry, and the catch keeps idName
        // empty.
        if (id != View.NO_ID && id != 1) {
            try {
                idName = resources.getResourceEntryName(id);
            } catch (Throwable e) {
                // no resource entry for this id
            }
        }
        return idName;
    }

    /**
     * Matching rules are the same as findView, but each match is added to list in pre-order.
     */
    private static void collectViews(Rect bound, View view, String text, String id, ArrayList<View> list, int index) {
        if (view == null) {
            return;
        }

        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (text != null && text.length() > 0 && view instanceof TextView) {
            TextView textView = (TextView) view;
            if (isVisible(textView, bound) && text.equalsIgnoreCase(textView.getText().toString())) {
                if (id != null && !id.isEmpty()) {
                    if (id.equalsIgnoreCase(getViewEntryName(view))) {
                        list.add(textView);
                        // This return only skips the matched view's own children. Sibling subtrees
                        // are still walked, so the list can grow past index. With index 1, the
                        // first match returns early, and a later sibling can still add the second
                        // match that the caller takes.
                        if (list.size() == index) {
                            return;
                        }
                    } else {
                        // If the text matches but the id differs, the whole subtree under this
                        // view is skipped.
                        return;
                    }
                } else {
                    list.add(textView);
                    if (list.size() == index) {
                        return;
                    }
                }
            }
        } else if ((id != null && id.length() > 0)) {
            if (isVisible(view, bound) && id.equalsIgnoreCase(getViewEntryName(view))) {
                list.add(view);
                if (list.size() == index) {
                    return;
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(bound, group.getChildAt(i), text, id, list, index);
            }
        }
    }

    /**
     * Fills jsonObject with one node for view and recurses into its children. The node holds a
     * path "_id", the class name, and, if visible within bound, "id" with "clickable" and "text"
     * or "edit_text". Returns false for a null, hidden or excluded view. For a group it returns
     * whether the group has children, and for any other view it returns true.
     */
    private static boolean fillViewJson(View view, JSONObject jsonObject, Rect bound, boolean including) {
        // The split-screen navigation bar and its subtree are left out unless the request asked
        // for the toolbar.
        if (view == null || (!including && view instanceof SplitScreenNavigationBar)) {
            return false;

        }
        if (view.getVisibility() != View.VISIBLE) {
            return false;

        }
        try {
            jsonObject.put("_id", OnSingleClickListener.getViewPath(view, 50));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int id = view.getId();
        // -1 is View.NO_ID. Ids without an entry name give "" from getViewEntryName and are not
        // reported.
        if (id != -1 && id != 1) {
            String idstring = getViewEntryName(view);
            if (idstring != null && !idstring.isEmpty()) {
                if (isVisible(view, bound)) {
                    try {
                        jsonObject.put("id", idstring);
                        // A RecyclerView is reported as clickable even when its own clickable flag
                        // is off.
                        if (view.isClickable() || view instanceof RecyclerView) {
                            jsonObject.put("clickable", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        try {
            jsonObject.put("class", view.getClass().getCanonicalName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (!TextUtils.isEmpty(textView.getText())) {
                if (isVisible(view, bound)) {
                    try {
                        String key = "text";
                        CharSequence text = null;
                        // EditText content is stored under "edit_text" so it can be told apart
                        // from ordinary labels.
                        if (view instanceof EditText) {
                            key = "edit_text";
                            text = textView.getText();
                        } else {
                            text = textView.getText();
                        }
                        jsonObject.put(key, text.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            try {
                if (group.getChildCount() > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < group.getChildCount(); i++) {
                        JSONObject object = new JSONObject();
                        fillViewJson(group.getChildAt(i), object, bound, including);
                        // Hidden or excluded children leave their object empty, so they are
                        // dropped and do not appear as {} entries.
                        if (object.keys().hasNext()) {
                            array.put(object);
                        }
                    }
                    if (array.length() != 0) {
                        jsonObject.put("child", array);
                    }
                }
                return group.getChildCount() > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * isShown also requires every ancestor to be visible. An empty-width bound turns off the
     * containment test. Otherwise the view's whole visible rect must lie inside bound. With a
     * bound of 0,0 to 1080,720, a view spanning x 1000 to 1200 fails because 1200 is past 1080.
     */
    public static boolean isVisible(View view, Rect bound) {
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }
        if (bound.width() == 0) {
            return true;
        }
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return bound.contains(rect);
    }

    /**
     * The reply's sub-command is the request's plus one, so 1140850704 is answered as 1140850705,
     * with the request's sequence number. Send failures are printed and swallowed.
     */
    public static void replayCustomprotocol(byte[] data, ECP_C2P_CUSTOM_PROTOCOL protocol) {
        try {
            PXCService.getInstance(MainApplication.getInstance()).getPXCForAutoTest().getCustomProtocolHandler().replayCustomData(MainApplication.getInstance(), data, protocol.getSubCmd() + 1, protocol.getRequestSeq());
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
