/*
 * Hosts the room list screen: setup creates a presenter that loads room data and registers the
 * fragment on EventBus, and the presenter answers through the ImMainView callbacks, which pass
 * results to the RoomNewListView. Each successful load is reshaped into a slot-to-room map and a
 * slot-to-id map saved under the "vip_hashmap" account key. Slot 0 holds either a room whose id
 * matches RoomNewListView.specalIds or a locally built room with id "001". A posted
 * EventCreateModel runs the same load path with the new room selected. Registration in
 * initPresenter is paired with unregistering in onViewDestroy.
 */
package net.fennora.sytaren.im.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.model.EventCreateModel;
import net.fennora.sytaren.im.presenter.ImMainPresenter;
import net.fennora.sytaren.im.view.RoomNewListView;
import net.fennora.sytaren.im.view.i.ImMainView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class ImMainNewFragment extends ImBaseFragment implements ImMainView {

    private ImMainPresenter presenter;
    private ImageView backButton;
    private ImageView addButton;
    private RoomNewListView roomListView;
    private TextView titleView;
    protected boolean isFirstLoad;


    @Override protected boolean isSupportWrcTurnPage() {
        return true;
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.fragment_im_main;
    }

    @Override
    public String getSelfTag() {
        return "ImMainNewFragment";
    }

    @Override
    protected void initBundleArguments(Bundle args) {
        if (args != null) {
            String from = args.getString("from");
            // Only the exact value "toGroupSetting" opens the settings fragment, which receives
            // the same argument bundle.
            if (!TextUtils.isEmpty(from)&&"toGroupSetting".equals(from)) {
                ActivityBridge.getImpl().addFragment(new ImSettingFragment(), args);
            }
        }
    }

    /**
     * The listeners dereference the views looked up in initView, so that lookup has to run first.
     */
    @Override protected void initListener() {
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        addButton.setOnClickListener(new OnSingleClickListener() {
            @Override public void onSingleClick(View v) {
                // Leaves the list's delete mode before the create-or-join screen opens on top.
                if (roomListView != null) {
                    roomListView.isDeleteModeExit();
                }
                openCreateOrJoin(ImMainNewFragment.this);
            }
        });
        if (roomListView != null) {
            roomListView.setActionListener(new RoomNewListView.OnActionListener() {
                @Override
                public void onShowCreateDialog() {
                    openCreateOrJoin(ImMainNewFragment.this);
                }

                @Override
                public void showPop() {
                    ActivityBridge.getImpl().addFragment(new ImCreateOrJoinFragment());
                }

                @Override
                public void onDeleteClick(IRoomSnapshot room) {
                    presenter.onDeleteClick(room);
                }

                @Override
                public void onOnlineRoom(IRoomSnapshot roomSnapshot, boolean isFromOutside, boolean isFromEclive) {
                    // Without a network the request never reaches the presenter and only a toast
                    // is shown.
                    if (!NetUtils.isOpenNetWork(mActivity)) {
                        CToast.show(R.string.stander_network_avoid);
                        return;
                    }
                    presenter.onOnlineRoom(roomSnapshot, isFromOutside, isFromEclive);
                }

                @Override
                public void onRetryClick() {
                    presenter.loadPageData();
                }
            });
        }
    }

    @Override protected void initPresenter() {
        // The origin value is handed to the presenter before loadPageData runs.
        presenter = new ImMainPresenter(mActivity, this);
        if (getArguments() != null) {
            presenter.setFrom(getArguments().getString("from"));
        }
        presenter.loadPageData();
        // Subscribes this fragment so onEventMainThread receives posted events until onViewDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override protected void initView(View rootView) {
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        addButton = (ImageView) rootView.findViewById(R.id.iv_add);
        roomListView = (RoomNewListView) rootView.findViewById(R.id.room_list_view);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
    }

    @Override public boolean onBackPressed() {
        return roomListView.onBackPressed();
    }

    @Override public void onDismissProgressDialog() {
        dismissProgressDialog();
    }

    /**
     * Takes every posted object on the main thread and acts only on EventCreateModel, so any other
     * event type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof EventCreateModel) {
            L.d("ImMainNewFragment", "onEventMainThread");
            EventCreateModel eventCreateModel = (EventCreateModel) event;
            IRoom mRoom = eventCreateModel.getRoom();
            List<IRoomSnapshot> roomSnapshots = eventCreateModel.getRoomSnapshots(); // 创建成功更新列表
            String selectRoomId = eventCreateModel.getId();// 选中当前自己创建的room
            // A null room switches the list to offline. The list is rebuilt only when the event
            // carries snapshots, and then always with isNewCreateRoom true.
            onUpdateOnlineState(mRoom);
            if (roomSnapshots != null) {
                onLoadRoomsSuccess(roomSnapshots, selectRoomId, true);
            }
        }
    }

    @Override public void onLeaveRoomResp(String s) {
        roomListView.onLeaveRoomResp(s);
    }

    @Override public void onLoadRoomsFailure() {
        roomListView.onLoadFailure();
    }

    @Override public void onLoadRoomsNull() {
        // No room came back, so the list gets only the default "001" room in slot 0, and slot 0 of
        // the saved map is set to "1".
        IRoomSnapshot default_001 = new IRoomSnapshot();
        default_001.setId("001");
        default_001.setName("车友频道");
        LinkedHashMap<Integer, String> map = Accounts.getMap(mActivity, "vip_hashmap");
        if (map == null) {
            map = new LinkedHashMap<>();
        }
        map.put(0, "1");
        Accounts.saveMap(mActivity, "vip_hashmap", map);
        HashMap<Integer, IRoomSnapshot> snapshotHashMap = new HashMap<>();
        snapshotHashMap.put(0, default_001);
        roomListView.onLoadDefault001(snapshotHashMap);
        roomListView.onLoadNull();
    }

    /**
     * Slot map example: snapshots [A, S, B] where S matches specalIds, saved map {0:"x", 2:"B",
     * 3:"C"}. S takes slot 0. Slot 2 finds B and is kept. Slot 3 finds nothing, so it is dropped.
     * The result is {0:S.id, 2:"B"}, with the position map {0:S, 2:B}.
     */
    @Override
    public void onLoadRoomsSuccess(List<IRoomSnapshot> roomSnapshots, String selectRoomId, boolean isNewCreateRoom) {
        // 是否包含特权房间
        boolean isAddNewRoom = false;
        // Null entries are skipped, so positions in snapshots can differ from those in
        // roomSnapshots. The selected position below is counted in the filtered list.
        ArrayList<IRoomSnapshot> snapshots = new ArrayList<>();
        HashMap<Integer, IRoomSnapshot> positionRoomMap = new HashMap<>();        // 位置 -> 房间
        LinkedHashMap<Integer, String> hashMap = Accounts.getMap(mActivity, "vip_hashmap");    // 得到所有需要特殊处理的特权房间.

        // 存储计算获取房间列表
        for (int i = 0; i < roomSnapshots.size(); i++) {
            IRoomSnapshot snap = roomSnapshots.get(i);
            if (snap != null) {
                snapshots.add(snap);
                //处理特权房间
                if (RoomNewListView.specalIds.equalsIgnoreCase(snap.getId())) {
                    snap.getName();
                    if (hashMap == null) {
                        hashMap = new LinkedHashMap<>();
                    }
                    isAddNewRoom = true;
                    hashMap.put(0, snap.getId());
                    positionRoomMap.put(0, snap);
                    Accounts.saveMap(mActivity, "vip_hashmap", hashMap);

                }
            }
        }
        // 没有特权房间时,首位放默认的车友频道
        if (!isAddNewRoom) {
            IRoomSnapshot defaultRoom = new IRoomSnapshot();
            defaultRoom.setId("001");
            defaultRoom.setName("车友频道");
            // 默认房间
            if (hashMap == null) {
                hashMap = new LinkedHashMap<>();
            }
            // The default marks slot 0 with "1". If any snapshot id equals "1", ignoring case, the
            // matching loop below puts that snapshot in slot 0 in place of the default room.
            hashMap.put(0, "1");
            positionRoomMap.put(0, defaultRoom);
        }


        // 原有特权房间移除删除的
        List<Integer> list = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : hashMap.entrySet()) {
            Integer slot = entry.getKey();
            String roomId = entry.getValue();
            boolean isLostRoom = true;
            for (IRoomSnapshot snap : snapshots) {
                if (roomId.equalsIgnoreCase(snap.getId())) {
                    positionRoomMap.put(slot, snap);
                    isLostRoom = false;
                    break;
                }
            }
            if (isLostRoom && slot != 0) {
                list.add(slot);
            }
        }
        for (Integer i : list) {
            hashMap.remove(i);
        }
        // 计算选中房间的位置
        int selectRoomPosition = 0;
        for (int t = 0; t < snapshots.size(); t++) {
            IRoomSnapshot snap = snapshots.get(t);
            if (snap.getId().equalsIgnoreCase(selectRoomId)) {
                selectRoomPosition = t;
            }
        }
        // Persisted after pruning, so the stored map contains only slot 0 and the slots whose room
        // is still in the list.
        Accounts.saveMap(mActivity, "vip_hashmap", hashMap);
        roomListView.onLoadSuccess(positionRoomMap, snapshots, selectRoomId, selectRoomPosition, isNewCreateRoom);
    }

    @Override
    public void onRoomMemberChanged(IRoom iRoom) {
        if (roomListView != null) {
            roomListView.onRoomMemberChanged(iRoom);
        }
    }

    @Override
    public void onShowProgressDialog(ImMainView.ProgressType progressType) {
        showProgressDialog("");
    }

    @Override
    public void onStartLoadRooms() {
        roomListView.onStartLoad();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The color resource comes from the speech module's R class, not from this module's R.
        titleView.setTextColor(theme.color(net.fennora.sytaren.speech.R.color.C_Text_Main));
    }

    @Override
    public void onUpdateOnlineState(IRoom mRoom) {
        // A non-null room changes nothing here. Only the offline case is shown.
        if (mRoom == null) {
            roomListView.onOffline();
        }
    }

    @Override protected void onViewDestroy() {
        onDismissProgressDialog();
        presenter.onViewDestroy();
        EventBus.getDefault().unregister(this);
        // Resets the first-load flag once the presenter is released and the bus subscription is
        // removed.
        isFirstLoad = false;
    }

    /**
     * Closes whatever the list shows above itself, then adds the create-or-join fragment. showPop
     * adds the same fragment without this dismissal.
     */
    static void openCreateOrJoin(ImMainNewFragment fragment) {
        fragment.roomListView.dismissAbove();
        ActivityBridge.getImpl().addFragment(new ImCreateOrJoinFragment());
    }
}
