/*
 * Screen for joining a chat room by typing its id. A tap on enter rejects an empty id or the id of
 * the room already current, checks the network, then shows a progress dialog and asks ImDispatcher
 * to join. The result arrives through a SafeImCallback registered in initPresenter and removed in
 * onViewDestroy. On success, if this screen is still on top, it is popped and the map is shown; on
 * failure the model shows a toast for the result.
 */
package net.fennora.sytaren.im.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.model.JoinRoomModel;
import net.fennora.sytaren.utils.GeneralUtil;

public final class JoinRoomFragment extends ImBaseFragment {

    public static final int dummyId = 0;

    private RelativeLayout backLayout;
    private EditText roomIdInput;
    private TextView enterText;

    private JoinRoomModel model;

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.fragment_im_join_room;
    }

    @Override
    public String getSelfTag() {
        return "JoinRoomFragment";
    }

    @Override
    public boolean onBackPressed() {
        // Leaves back handling to the host.
        return false;
    }

    @Override
    public void onViewDestroy() {
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }

    @Override
    protected void initView(View view) {
        backLayout = view.findViewById(R.id.rl_back);
        roomIdInput = view.findViewById(R.id.edit_text);
        enterText = view.findViewById(R.id.tv_enter);
    }

    @Override
    protected void initListener() {
        backLayout.setOnClickListener(backClickListener);
        enterText.setOnClickListener(enterClickListener);
    }

    @Override
    protected void initPresenter() {
        // Registration here must be matched by the removal in onViewDestroy.
        ImDispatcher.get().registeImCallback(imCallback);
        model = new JoinRoomModel();
    }

    private OnSingleClickListener backClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            mActivity.onBackPressed();
        }
    };

    private OnSingleClickListener enterClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            String roomId = roomIdInput.getText().toString().trim();
            if (TextUtils.isEmpty(roomId)) {
                CToast.show(R.string.im_input_room_id_null_hint);
            } else{
                IRoom room = ImDispatcher.get().getCurrentRoom();
                // Entering the id of the room already current only warns and sends no join
                // request.
                if (room != null && room.getId().equals(roomId)) {
                    CToast.show(R.string.im_add_room_warning);
                }else{
                    //网络检查
                    if (GeneralUtil.isNetworkConnectToast(mActivity)) {
                        // The dialog stays up until onSelfOnline dismisses it.
                        showProgressDialog(R.string.im_joining_room);
                        ImDispatcher.get().joinRoom(roomId);
                    }
                }
            }
        }
    };

    private SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onSelfOnline(IResult result, IRoom room, int onlineCount) {
            dismissProgressDialog();
            // The dialog is dismissed on every call, but navigation and toasts happen only when
            // the top fragment's class name is JoinRoomFragment.
            BaseFragment fragment = ActivityBridge.getImpl().getTopFragment();
            if (fragment != null && "JoinRoomFragment".equals(fragment.getClass().getSimpleName())) {
                if (result.isOk()) {
                    ActivityBridge.getImpl().popTopFragment();
                    MapSwitchManager.get().toMap();
                } else {
                    // On failure the screen stays open so the user can edit the id and try again.
                    model.toastResult(result);
                }
            }
        }
    };
}
