/*
 * Shows the talkie room list through MirrorNewRoomListView, which is fed by
 * ImMirrorRoomListPresenter through the ImMainMirrorView callbacks this layer implements. onCreate
 * wires the list's actions, registers on EventBus, builds the presenter and then starts the view.
 * The title action adds MirrorTalkieCreateOrJoinLayer on top. When that layer creates a room, its
 * EventCreateModel arrives here and reloads the list. onDestroy closes loading, tells the
 * presenter, and leaves EventBus.
 */
package net.fennora.sytaren.im.mirror.mirrorview;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IChannel;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.mirror.MirrorTalkieCreateOrJoinLayer;
import net.fennora.sytaren.im.mirror.presenter.ImMirrorRoomListPresenter;
import net.fennora.sytaren.im.model.EventCreateModel;
import net.fennora.sytaren.im.view.MirrorNewRoomListView;
import net.fennora.sytaren.im.view.i.ImMainMirrorView;
import net.fennora.sytaren.music.widget.CppRelativeLayout;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class RoomListLayer extends BaseLayer implements ImMainMirrorView {
    ImMirrorRoomListPresenter presenter;
    LayerStandardTitleView titleView;
    private MirrorNewRoomListView roomListView;
    public static final int FROM_MAIN = -1;

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        titleView = view.findViewById(R.id.title_view);
        roomListView = view.findViewById(R.id.mirror_room_list);
        view.findViewById(R.id.v_root);

        roomListView.setActionListener(new MirrorNewRoomListView.IActionListener() {
            @Override
            public void onEnterChannel(IRoomSnapshot roomSnapshot) {
                // Entering a channel goes online in the tapped snapshot's room through the
                // presenter.
                presenter.onOnlineRoom(roomSnapshot.getId(), false, true, false);
            }

            @Override
            public void dismissRoomList() {
                // Pops the top layer; onJoinSuccess reuses this to close the list after a join.
                LayerManager.get().pop();
            }

            @Override
            public void onJoinSuccess() {
                dismissRoomList();
            }

            @Override
            public void dismissProgressDialog() {
                onDismissProgressDialog();
            }
        });
        SpUtil.put(getContext(), "roomNewListAbove", true);//消息列表在最上层
        registerListeners();
        // The presenter must exist before initPresenter and lazyInitView, which use it.
        presenter = new ImMirrorRoomListPresenter(getContext(), this);
        roomListView.initPresenter(presenter);
        roomListView.lazyInitView();
    }

    @Override
    public String TAG() {
        return "RoomListLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_room_list;
    }

    @Override
    public void onAddEditStateView(CppRelativeLayout.EditRecoverView editView) {

    }

    @Override
    public boolean onBackPressed() {
        // The list view decides whether back is consumed; before the view is found this reports
        // false.
        boolean b = false;
        if (roomListView != null) {
            b = roomListView.onBackPressed();
        }
        return b;
    }

    @Override
    public void onChangeRoom(IRoom room) {
        roomListView.changeRoom();
    }

    @Override
    public void onChannelDetail(IChannel mChannel) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any loading indicator so it does not outlive this layer.
        onDismissProgressDialog();
        presenter.onViewDestroy();
        // Matches the guarded register in registerListeners.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDismissProgressDialog() {
        MirrorLoadingUtils.dismiss();
    }

    /**
     * Subscribes to every event type, but only EventCreateModel is handled; other events are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof EventCreateModel) {
            L.d(TAG(), "onEventMainThread");
            EventCreateModel createModel = (EventCreateModel) event;
            IRoom room = createModel.getRoom();
            List<IRoomSnapshot> roomSnapshots = createModel.getRoomSnapshots();
            String roomID = createModel.getId();
            // The online state is updated even when the snapshot list is null and the reload is
            // skipped.
            onUpdateOnlineState(room);
            if (roomSnapshots != null) {
                onLoadRoomsSuccess(roomSnapshots, roomID);
            }
        }
    }

    @Override
    public void onLeaveRoomResp(String roomId) {
        roomListView.onLeaveRoomResp(roomId);
    }

    @Override
    public void onLoadChannel(List<IChannel> channels, boolean isYucai) {

    }

    @Override
    public void onLoadRoomsFailure() {
        if (roomListView != null) {
            roomListView.onLoadFailure();
        }
    }

    @Override
    public void onLoadRoomsNull() {
        if (roomListView != null) {
            roomListView.onLoadNull();
        }
    }

    @Override
    public void onLoadRoomsSuccess(List<IRoomSnapshot> roomSnapshots, String roomID) {
        // Sorting is skipped if an event arrives before the presenter is built, since EventBus
        // registration happens first in onCreate.
        if (presenter != null) {
            presenter.sortIRoomSnapshot(roomSnapshots);
        }
        roomListView.onLoadSuccess(roomSnapshots, roomID, 0);
    }

    private void registerListeners() {
        // EventBus throws when the same subscriber registers twice, so registration happens only
        // if it is not already registered.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        titleView.setOnTitleActionClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("show_page", 3);
            MirrorTalkieCreateOrJoinLayer fragment =
                    new MirrorTalkieCreateOrJoinLayer();
            // add keeps this list underneath, so popping the create-or-join layer returns here.
            LayerManager.get().add(fragment, bundle);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only in SDK mode, and on every resume, a fresh room list is requested.
        if (Config.isSdk()) {
            ImDispatcher.get().roomList();
        }
    }

    @Override
    public void onRoomMemberChanged(IRoom currentRoom) {
        roomListView.onRoomMemberChanged(currentRoom);
    }

    @Override
    public void onShowProgressDialog() {
        MirrorLoadingUtils.show(getContext());
    }

    @Override
    public void onStartLoadRooms() {
        if (roomListView != null) {
            roomListView.onStartLoad();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        roomListView.onThemeChanged(theme);
    }

    @Override
    public void onUpdateOnlineState(IRoom room) {
        // Only a null room changes the view, marking it offline; a non-null room leaves it
        // unchanged.
        if (room == null) {
            roomListView.onOffline();
        }
    }
}
