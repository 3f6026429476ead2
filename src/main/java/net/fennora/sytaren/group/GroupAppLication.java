/*
 * Owns static state shared by the whole group feature. init runs from the static block and again
 * from every later caller until both the server setting and the application instance exist; it
 * then registers one listener that adds, removes or moves members in GroupInfoController. Position
 * reporting is a self-reposting task on the main looper: startLoop begins it, and it stops when
 * stopLoop runs, when the library reports a disconnect, or when the task finds the group no longer
 * connected. reStoreRoom rejoins a stored room in two steps, fetching connection parameters and
 * then connecting.
 */
package net.fennora.sytaren.group;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mideto.group.GroupManager;
import com.mideto.group.GroupOption;
import com.mideto.group.bean.ErrorResponse;
import com.mideto.group.bean.http.GroupWsInfoResponse;
import com.mideto.group.bean.socket.GroupConnectResponse;
import com.mideto.group.bean.socket.bcst.MemberReportLocationBcst;
import com.mideto.group.bean.socket.bcst.MemberStatusBcst;
import com.mideto.group.callback.ListenCallback;
import com.mideto.group.callback.ResponseCallback;

import net.fennora.sytaren.baidumap.GroupInfoController;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.GroupInfoManager;

/**
 * Sets up the group-ride library for the app (server from the setting {@link #SETTING_SERVER_URL},
 * a system property; positions in BD09 for the Baidu map), keeps GroupInfoController in step with
 * the group's broadcasts, and while in a group reports the phone's position every few seconds.
 */
public class GroupAppLication {
    private static final String TAG = "GroupAppLication";
    public static final String SETTING_SERVER_URL = "group.server.url";
    private static final long REPORT_INTERVAL_MS = 5000L;

    /**
     * Becomes true only after setup and listener registration; nothing here resets it.
     */
    public static boolean isInit;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            // When not connected, the task returns without posting itself again, which ends the
            // chain. A missing location skips only that one report.
            if (!GroupManager.INSTANCE.isGroupConnected()) return;
            Location location = BdLocationManager.get().getCurrentLocation();
            if (location != null) {
                GroupManager.INSTANCE.reportLocation(location, null);
            }
            // Runs on the main looper and schedules its next run 5000 ms later.
            handler.postDelayed(this, REPORT_INTERVAL_MS);
        }
    };

    private static final ListenCallback listenCallback = new ListenCallback() {
        @Override
        public void onMemberJoinedBcst(MemberStatusBcst bcst) {
            GroupInfoController.get().addGroupInfo(bcst.getUser());
        }

        @Override
        public void onMemberLeftBcst(MemberStatusBcst bcst) {
            GroupInfoController.get().removeGroupInfo(bcst.getUser());
        }

        @Override
        public void onMemberReportLocationBcst(MemberReportLocationBcst bcst) {
            // Location broadcasts without a location are dropped.
            if (bcst.getUser().getLocation() != null) {
                GroupInfoController.get().updateGroupInfo(bcst.getUser().getLocation(), bcst.getUser().getUserId());
            }
        }

        @Override
        public void onGroupDisconnect(String message) {
            L.d(TAG, "group disconnected: " + message);
            stopLoop();
        }
    };

    static {
        // The first use of the class already tries setup, so the init call in
        // GroupManagerBridge.getInstance is only a retry, and it returns at once after setup is
        // done.
        init();
    }

    /** Sets the library up once the server setting is there; later calls do nothing. */
    public static synchronized void init() {
        if (isInit) return;
        String url = System.getProperty(SETTING_SERVER_URL);
        // A missing or empty setting, or no application instance yet, leaves isInit false so a
        // later call can try again.
        if (TextUtils.isEmpty(url) || MainApplication.getInstance() == null) return;
        GroupManager.init(new GroupOption(MainApplication.getInstance(), url, 1));
        GroupManager.INSTANCE.setListenCallback(listenCallback);
        isInit = true;
    }

    /** Starts reporting the phone's position to the connected group. */
    public static void startLoop() {
        // Removing before posting keeps a single chain, so calling startLoop twice does not double
        // the reports.
        handler.removeCallbacks(reportTask);
        handler.post(reportTask);
    }

    public static void stopLoop() {
        handler.removeCallbacks(reportTask);
    }

    /**
     * Goes back into the group the user was in when the app stopped, unless the user left it.
     */
    public static void reStoreRoom() {
        init();
        // Calls init first so a restore works even if setup could not run at class load; nothing
        // is done while already connected.
        if (!isInit || GroupManager.INSTANCE.isGroupConnected()) return;
        final long roomId = SpUtil.getLong(MainApplication.getInstance(), GroupInfoManager.GROUP_ROOM_ID, 0L);
        boolean exitBySelf = SpUtil.getBoolean(MainApplication.getInstance(), GroupInfoManager.IS_EXIT_BY_SHELF, false);
        // Room id 0 is the read default, so a missing entry ends here like any id <= 0.
        if (roomId <= 0 || exitBySelf) return;
        GroupManager.INSTANCE.roomWsInfoPrepare(roomId, new ResponseCallback<GroupWsInfoResponse>() {
            @Override
            public void onResponse(GroupWsInfoResponse response) {
                // A null prepare answer ends the restore without logging.
                if (response == null) return;
                GroupManager.INSTANCE.groupConnect(roomId, response.getWsConnParams(), new ResponseCallback<GroupConnectResponse>() {
                    @Override
                    public void onResponse(GroupConnectResponse connect) {
                        // The room id is recorded and reporting starts only after the connect
                        // succeeds.
                        GroupInfoController.get().setRoomId(roomId);
                        startLoop();
                    }

                    @Override
                    public void onFailure(ErrorResponse error) {
                        L.d(TAG, "restore connect failed: " + error);
                    }
                });
            }

            @Override
            public void onFailure(ErrorResponse error) {
                L.d(TAG, "restore failed: " + error);
            }
        });
    }
}
