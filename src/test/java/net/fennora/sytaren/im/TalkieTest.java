/*
 * Drives the talkie through ImDispatcher against TalkieServer, collecting callbacks in a queue and
 * waiting for named events with next(), which keeps running the main looper so posted callbacks
 * arrive. A signed-in user is set before each test, and only the first test to run waits for the
 * connect event. Other tests work on single screens and views: the talkie dialog's timeout, a room
 * row's long press, the notice text view, the create-or-join screen after its view is rebuilt, and
 * the answers to cancelled HTTP requests.
 */
package net.fennora.sytaren.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.fennora.server.im.TalkieServer;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.fragment.CreateRoomSuccessFragment;
import net.fennora.sytaren.im.fragment.ImCreateOrJoinFragment;
import net.fennora.sytaren.im.protocol.http.request.HttpRequest;
import net.fennora.sytaren.im.protocol.http.response.HttpResponse;
import net.fennora.sytaren.im.view.MirrorTalkieDialog;
import net.fennora.sytaren.im.view.RoomNewListView;
import net.fennora.sytaren.system.fragment.SettingsNewFragmentTest.Host;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.view.MTextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

/**
 * The talkie through ImDispatcher and the IM server stand-in: a room is created, the user goes
 * online in it, a text goes round, the microphone is granted and given back.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkieTest {
    /** The callbacks the screens would get, in order. */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    /** The talkie connects once for the signed-in user and stays connected across the tests. */
    private static boolean connected;

    /**
     * Each callback queues its name first, followed by only the arguments the tests assert on;
     * callbacks not overridden here add nothing to the queue.
     */
    private final SafeImCallback callback = new SafeImCallback() {
        @Override
        public void onReqConnect(IResult result, String address) {
            events.add(new Object[]{"connect", result});
        }

        @Override
        public void onCreateRoom(IResult result, IRoom room) {
            events.add(new Object[]{"create", result, room});
        }

        @Override
        public void onSelfOnline(IResult result, IRoom room, int code) {
            events.add(new Object[]{"online", result, room});
        }

        @Override
        public void onTextResp(IResult result, ITalkieMessage message) {
            events.add(new Object[]{"text", result, message});
        }

        @Override
        public void onReqSpeakResp(IResult result, int seconds, boolean ok, String roomId, String speaker, int id, int way, int code) {
            // Of the speak answer only the result, the granted seconds and the way are kept, at
            // indexes 1, 2 and 3.
            events.add(new Object[]{"reqSpeak", result, seconds, way});
        }

        @Override
        public void onStopSpeak(IResult result) {
            events.add(new Object[]{"stopSpeak", result});
        }
    };

    @BeforeClass
    public static void startServer() {
        // get() is called for its effect of creating the server instance once for the whole class,
        // before any sign-in.
        TalkieServer.get();
    }

    @Before
    public void signIn() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        // The user id and token are set on every test, before the callback is registered.
        Accounts.putUserId(MainApplication.getInstance(), "7001");
        Accounts.setToken(MainApplication.getInstance(), "token-7001");
        ImDispatcher.get().registeImCallback(callback);
        // The static flag outlives test instances while the events queue does not, so the connect
        // event is awaited only by whichever test runs first.
        if (!connected) {
            assertTrue(((IResult) next("connect")[1]).isOk());
            connected = true;
        }
    }

    /**
     * Polls for up to ten seconds, running the main looper each round; events with another name
     * are dropped, so a test must ask for events in the order they arrive or lose the earlier
     * ones.
     */
    private Object[] next(String name) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Object[] event = events.poll();
            if (event == null) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Turned into an AssertionError so callers need not declare
                    // InterruptedException.
                    throw new AssertionError(e);
                }
            } else if (name.equals(event[0])) {
                return event;
            }
        }
        throw new AssertionError("no " + name);
    }

    /**
     * Creates a room, waits for its create event, then goes online in it with the argument 3 the
     * tests pass, and checks that the dispatcher's current room is the new one.
     */
    private IRoom createAndGoOnline(String name) throws InterruptedException {
        ImDispatcher.get().createRoom(name);
        Object[] created = next("create");
        assertTrue(((IResult) created[1]).isOk());
        IRoom room = (IRoom) created[2];
        ImDispatcher.get().online(room.getId(), 3);
        Object[] online = next("online");
        assertTrue(((IResult) online[1]).isOk());
        assertEquals(room.getId(), ImDispatcher.get().getCurrentRoom().getId());
        return room;
    }

    @Test
    public void createRoomGoOnlineAndChat() throws Exception {
        IRoom room = createAndGoOnline("周末骑友");
        ITalkieMessage message = new ITalkieMessage(ITalkieMessage.TYPE_TEXT, "前方服务区集合", room, room.getSelf());
        ImDispatcher.get().text(message);
        Object[] sent = next("text");
        assertTrue(((IResult) sent[1]).isOk());
        // The server's stored messages for the room show the text arrived; the last entry is the
        // one just sent.
        List<Map<String, Object>> stored = TalkieServer.get().messages(room.getId());
        assertEquals("前方服务区集合", stored.get(stored.size() - 1).get("data"));
    }

    @Test
    public void onlineInAMissingRoomIsRefused() throws Exception {
        // An id the server never created must give a failed result with error code -5.
        ImDispatcher.get().online("no-such-room", 3);
        Object[] online = next("online");
        IResult result = (IResult) online[1];
        assertFalse(result.isOk());
        assertEquals(-5, result.errCode);
    }

    @Test
    public void pushToTalkGrantsTheMicrophoneFromTheCar() throws Exception {
        createAndGoOnline("对讲测试");
        // Asks for the microphone with way 2; the answer must be ok, grant a positive number of
        // seconds and carry the same way back.
        ImDispatcher.get().reqSpeak(2);
        Object[] granted = next("reqSpeak");
        assertTrue(((IResult) granted[1]).isOk());
        assertTrue("granted seconds", (Integer) granted[2] > 0);
        assertEquals(2, granted[3]);
        // Releasing the microphone must produce a stopSpeak callback, or next() fails after ten
        // seconds.
        ImDispatcher.get().stopSpeak(0, true);
        assertNotNull(next("stopSpeak"));
    }

    @Test
    public void aTalkRequestThroughTheSdkReportsItsTimeout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Car dialogs are drawn into this container, so it is added to the activity's content view
        // before the factory is given it.
        DialogContainer dialogs = new DialogContainer(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(dialogs);
        DialogFactory.setCarDialogContainer(dialogs);
        MirrorTalkieDialog dialog = DialogFactory.createCarDialog(MirrorTalkieDialog.class);
        List<Integer> clicks = new ArrayList<>();
        dialog.setListener(new MirrorTalkieDialog.OnActionListener() {
            public void onCountdownFinish() { }
            public void onErrorViewTimerRemove() { }
            public void onTalkingDialogClick(int viewState) { clicks.add(viewState); }
            public void onDialogStop(Context context, boolean switchOnDestroy, boolean isRequestError) { }
        });
        dialog.setStyle(1);
        dialog.replaceRequestingOnSdk();
        // Advancing the main looper's clock by eleven seconds fires the request timeout without
        // real waiting; the listener must then get state 0 exactly once.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals("the request timeout (state 0)", Arrays.asList(0), clicks);
    }

    @Test
    public void longPressOnARoomOnlyEntersDeleteMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list gets one room snapshot directly through onLoadSuccess, so no server is
        // involved.
        RoomNewListView list = new RoomNewListView(activity);
        List<String> actions = new ArrayList<>();
        list.setActionListener(new RoomNewListView.OnActionListener() {
            public void onShowCreateDialog() { }
            public void onDeleteClick(IRoomSnapshot room) { }
            public void onOnlineRoom(IRoomSnapshot room, boolean isChecked, boolean isCurrectRoom) { actions.add("online"); }
            public void showPop() { actions.add("delete mode"); }
            public void onRetryClick() { }
        });
        activity.setContentView(list);
        list.onLoadSuccess(null, new ArrayList<>(Arrays.asList(new IRoomSnapshot("42", "周末骑友", 0, new ArrayList<>(), 1, 2))), "", 0, false);
        ShadowLooper.idleMainLooper();
        View row = list.findViewById(R.id.rl_item);
        long down = SystemClock.uptimeMillis();
        // Down, one second of looper time, then up at the same point makes a long press, longer
        // than the platform's long-press timeout; the release must not also trigger the online
        // action.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("delete mode"), actions);
    }

    @Test
    public void anEmojiInAGroupNoticeStaysWhole() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MTextView notice = new MTextView(activity);
        notice.setMText("集合\uD83D\uDE00");
        // A zero-width space (U+200B) goes between characters, but the emoji's surrogate pair
        // stays together with no break inside it.
        assertEquals("集\u200B合\u200B\uD83D\uDE00", notice.getText().toString());
    }

    @Test
    public void aCancelledRequestIsAnsweredAndNotSentAgain() throws Exception {
        // The socket accepts connections but never answers, so each request stays in flight; a
        // backlog of 50 lets all six connect.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AtomicInteger sent = new AtomicInteger();
            BlockingQueue<IResult> results = new LinkedBlockingQueue<>();
            // Five calls to the silent host fill OkHttp's per-host limit, so the sixth waits queued.
            for (int i = 0; i < 6; i++) {
                // Each request counts in fillResponse; six in total means each of the six reaches
                // that step exactly once.
                new HttpRequest() {
                    @Override
                    protected String getBaseUrl() { return "http://127.0.0.1:" + silent.getLocalPort(); }
                    @Override
                    protected String getParams() { return "room/join/42"; }
                    @Override
                    protected JSONObject getRequestJson() { return null; }
                    @Override
                    protected void fillResponse(HttpResponse response) { sent.incrementAndGet(); }
                }.post(new HttpResponse(null) {
                    @Override
                    public void onResp(IResult result, JSONObject json) { results.add(result); }
                    @Override
                    protected void onResult(IResult result, JSONObject data) { }
                });
            }
            // The shared OkHttp client is read by reflection from HttpRequest's static httpClient
            // field, and cancelAll cancels the five running calls and the queued sixth.
            Field client = HttpRequest.class.getDeclaredField("httpClient");
            client.setAccessible(true);
            ((OkHttpClient) client.get(null)).dispatcher().cancelAll();
            // Every one of the six, running or queued, must reach onResp within five seconds of
            // the cancel.
            for (int i = 0; i < 6; i++) {
                assertNotNull("no answer to a cancelled request", results.poll(5, TimeUnit.SECONDS));
            }
            assertEquals("requests sent", 6, sent.get());
        }
    }

    @Test
    public void createOrJoinScreenCreatesARoomAfterItsViewIsRebuilt() throws Exception {
        // Host, taken from the settings screen's test, provides the support FragmentManager used
        // below.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ImCreateOrJoinFragment screen = new ImCreateOrJoinFragment();
        ActivityBridge.getImpl().addFragment(screen);
        ShadowLooper.idleMainLooper();
        // The screen's view goes and comes back while the screen stays attached.
        FragmentManager manager = host.getSupportFragmentManager();
        // commitNow runs each transaction at once, so the view is destroyed and rebuilt before the
        // click.
        manager.beginTransaction().detach(screen).commitNow();
        manager.beginTransaction().attach(screen).commitNow();
        // One second of looper time lets work posted by the rebuilt view run before its button is
        // looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The click goes through the rebuilt view's listener; next("create") fails if no room was
        // requested.
        screen.getView().findViewById(R.id.tv_create).performClick();
        next("create");
        ShadowLooper.idleMainLooper();
        boolean opened = false;
        // All fragments are scanned because the room-created screen is added by the app, not by
        // the test.
        for (Fragment f : manager.getFragments()) {
            opened |= f instanceof CreateRoomSuccessFragment;
        }
        assertTrue("room-created screen not opened", opened);
    }
}
