/*
 * Screen layer where the user types a room number to join a group or creates a new one, then is
 * connected to that group's live session. A button click goes through the click listener to
 * joinRoom or createRoom. Each checks the network and group initialisation, shows a loading
 * indicator and calls GroupManagerBridge. On success it stores the room id and name in
 * GroupInfoController, connects to the room and ends in loadOnlineMembers, which fills
 * GroupInfoController's member list on the main thread. The typed number is kept in
 * GroupInfoController across destroy and recreate, unless the layer was left with back.
 */
package net.fennora.sytaren.im.mirror;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mideto.group.GroupManager;
import com.mideto.group.bean.ErrorResponse;
import com.mideto.group.bean.http.GroupCreateRequest;
import com.mideto.group.bean.http.GroupCreateResponse;
import com.mideto.group.bean.http.GroupJoinResponse;
import com.mideto.group.bean.socket.GroupConnectResponse;
import com.mideto.group.bean.socket.OnlineMembersResponse;
import com.mideto.group.callback.Error;
import com.mideto.group.callback.ResponseCallback;

import java.lang.ref.WeakReference;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.baidumap.GroupInfoController;
import net.fennora.sytaren.baidumap.layer.GroupMapLayer;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.base.mirror.OnTitleBackClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.group.GroupAppLication;
import net.fennora.sytaren.group.GroupManagerBridge;
import net.fennora.sytaren.im.fragment.TalkieShadeActionCallback;
import net.fennora.sytaren.im.model.CreateOrJoinModel;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

public class MirrorTalkieCreateOrJoinGroupLayer extends BaseLayer {
    /**
     * Set by either back path; onDestroy reads it to clear the saved room number instead of
     * keeping the typed one.
     */
    boolean backPressed = false;
    private LayerStandardTitleView titleView;
    /**
     * Package-private rather than private because the static joinRoom and createRoom reach it
     * through their layer argument to hide the keyboard.
     */
    EditText roomNumberInput;
    private Button joinButton;
    private Button createButton;
    private TextView tipsView;

    /**
     * Both buttons share this listener and are told apart by reference.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener(1000) {
        @Override
        public void onSingleClick(View view) {
            if (view == joinButton) {
                String num = roomNumberInput.getText().toString().trim();
                // Empty or whitespace-only input shows the join failure toast and sends no
                // request.
                if (TextUtils.isEmpty(num)) {
                    MToast.show(R.string.join_room_fail);
                } else {
                    // joinRoom shows the loading indicator until its callbacks dismiss it, so this
                    // check drops repeated join clicks while a request is running; create has no
                    // such check.
                    if (!MirrorLoadingUtils.isShowing()) {
                        joinRoom(MirrorTalkieCreateOrJoinGroupLayer.this, num);
                    }
                }
            } else if (view == createButton) {
                createRoom(MirrorTalkieCreateOrJoinGroupLayer.this);
            }
        }
    };

    /**
     * Fetches the room's online members and hands them to GroupInfoController, as the last step
     * after a successful connect in both createRoom and joinRoom.
     */
    static void loadOnlineMembers(MirrorTalkieCreateOrJoinGroupLayer layer, long roomId) {
        if (!NetUtils.isOpenNetWork(layer.getContext())) {
            MToast.show(R.string.stander_network_avoid);
        } else {
            GroupManagerBridge.getInstance().getOnlineMembers(roomId, new ResponseCallback<OnlineMembersResponse>() {
                @Override
                public void onFailure(ErrorResponse error) {
                    MirrorLoadingUtils.dismiss();
                    // Failure only dismisses the loader and logs; no toast is shown.
                    L.d(layer.TAG(), "getOnlineMembers onFailure:" + error);
                }

                @Override
                public void onResponse(final OnlineMembersResponse response) {
                    if (response == null || response.getOnlineList() == null) {
                        L.e(layer.TAG(), "OnlineMembersResponse is NULL or getOnlineList is NULL");
                        return;
                    }
                    // The controller updates run on the main thread; the list is set first and the
                    // self entry second, and only then is onGroupListLoaded called to notify.
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        MirrorLoadingUtils.dismiss();
                        L.d(layer.TAG(), "onResponse:" + response.getOnlineList().size());
                        GroupInfoController.get().setGroupInfoList(response.getOnlineList());
                        GroupInfoController.get().setGroupSelf();
                        GroupInfoController.get().onGroupListLoaded();
                    });
                }
            });
        }
    }

    /**
     * Creates a room with an empty GroupCreateRequest, then connects to it. When the network is
     * off only a toast is shown, and when groups are not initialised only a log line is written;
     * in neither case is the loader shown.
     */
    static void createRoom(MirrorTalkieCreateOrJoinGroupLayer layer) {
        if (!NetUtils.isOpenNetWork(layer.getContext())) {
            MToast.show(R.string.stander_network_avoid);
        } else if (!EcManager.getEcGroups().isInitGroup()) {
            L.e(layer.TAG(), "GROUP is not init");
        } else {
            MirrorLoadingUtils.show(layer.getContext());
            KeyboardStatus.hideKeyboard(layer.roomNumberInput);
            GroupCreateRequest groupCreateRequest = new GroupCreateRequest();
            GroupManagerBridge.getInstance().groupCreate(groupCreateRequest, new ResponseCallback<GroupCreateResponse>() {
                @Override
                public void onFailure(ErrorResponse error) {
                    MirrorLoadingUtils.dismiss();
                    L.d(layer.TAG(), "groupCreate onFailure:" + error);
                    int errorCode = error.getCode();
                    // Error code 1014 takes a separate path: the stored LOGIN_USER value is
                    // overwritten and the EC group callback, if one is registered, gets the code
                    // and message; no create-failure toast is shown.
                    if (errorCode == 1014) {
                        SpUtil.put(MainApplication.getInstance(), "LOGIN_USER", "");
                        if (EcManager.getManager().getEcGroupCallback() != null) {
                            EcManager.getManager().getEcGroupCallback().needLoginResponseCallBack(error.getCode(), error.getMessage());
                        }
                        return;
                    }
                    MToast.show(R.string.create_room_fail);
                }

                @Override
                public void onResponse(final GroupCreateResponse groupCreateResponse) {
                    L.d(layer.TAG(), "groupCreateResponse:");
                    if (groupCreateResponse == null) {
                        L.e(layer.TAG(), "groupCreateResponse null");
                        return;
                    }
                    // Room id and name are stored before the connect call, so they stay set in
                    // GroupInfoController even if the connect then fails.
                    MToast.show(R.string.create_room_ok);
                    GroupInfoController.get().setRoomId(groupCreateResponse.getRoom().getRoomId());
                    GroupInfoController.get().setRoomName(groupCreateResponse.getRoom().getName());
                    // The connect uses the new room's id and the socket parameters returned with
                    // the create response.
                    GroupManagerBridge.getInstance().groupConnect(groupCreateResponse.getRoom().getRoomId(), groupCreateResponse.getWsConnParams(),
                            new ResponseCallback<GroupConnectResponse>() {
                                @Override
                                public void onFailure(ErrorResponse error) {
                                    L.d(layer.TAG(), "groupConnect onFailure:" + error);
                                    GroupMapLayer.popClick();
                                    MirrorLoadingUtils.dismiss();
                                    // The toast text comes from Error.getMessage for the connect
                                    // error code, unlike the fixed create-failure string above.
                                    MToast.show(Error.getMessage(MainApplication.getInstance(),error.getCode()));
                                }

                                @Override
                                public void onResponse(GroupConnectResponse response) {
                                    L.d(layer.TAG(), "onResponse:" + response);
                                    GroupMapLayer.topClick();
                                    MirrorLoadingUtils.dismiss();
                                    // Here the loop starts only after a successful connect;
                                    // joinRoom starts it before connecting.
                                    GroupAppLication.startLoop();
                                   loadOnlineMembers(layer, groupCreateResponse.getRoom().getRoomId());
                                }
                            });
                }
            });
        }
    }

    @Override
    public void onCreate(View container) {
        super.onCreate(container);
        // The title back arrow goes through the mirror layer manager rather than onBackPressed, so
        // it sets backPressed itself.
        LinearLayout root = container.findViewById(R.id.ll_root);
        titleView = container.findViewById(R.id.title_view);
        titleView.setTitle(R.string.group_ride);
        titleView.setOnTitleBackClickListener(new OnTitleBackClickListener() {
            @Override
            public void onBackClick() {
                backPressed = true;
                // In an Activity context the phone layer manager handles the back press and
                // nothing happens if it is null; otherwise the global LayerManager handles it.
                if (getContext() instanceof Activity) {
                    LayerManagerImpl phoneMgr = LayerManager.get().getPhoneImpl();
                    if (phoneMgr != null) {
                        phoneMgr.pressMirrorBack();
                    }
                } else {
                    LayerManager.get().pressMirrorBack();
                }
            }
        });
        roomNumberInput = container.findViewById(R.id.et_room_number);
        joinButton = container.findViewById(R.id.btn_join);
        createButton = container.findViewById(R.id.btn_create);
        tipsView = container.findViewById(R.id.tv_tips);

        roomNumberInput.requestFocus();
        // Restores the number saved by onDestroy. It must not be null, because its length is read
        // to place the cursor at the end.
        String number = GroupInfoController.get().getJoinRoomInputNum();
        roomNumberInput.setText(number);
        roomNumberInput.setSelection(number.length());
        joinButton.setOnClickListener(clickListener);
        createButton.setOnClickListener(clickListener);
        CreateOrJoinModel createOrJoinModel = new CreateOrJoinModel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KeyboardStatus.hideKeyboard(roomNumberInput);
        // Keeps the trimmed input for the next time this layer opens, or stores an empty string
        // when the user backed out.
        GroupInfoController.get().setJoinRoomInputNum(backPressed ? "" : roomNumberInput.getText().toString().trim());
    }

    @Override
    public String TAG() {
        return "MirrorTalkieCreateOrJoinLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_talkie_create_or_join_group;
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardStatus.hideKeyboard(roomNumberInput);
    }

    @Override
    public void onResume() {
        super.onResume();
        roomNumberInput.requestFocus();
        // The keyboard is requested 200 ms after focus. The null check on the input method service
        // skips the request when the service is missing.
        roomNumberInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager methodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (methodManager != null) {
                    methodManager.showSoftInput(roomNumberInput, 0);
                }
            }
        }, 200);
    }

    /**
     * Joins the room with the given number and connects to it if no connection is open. The caller
     * passes a non-empty trimmed string, which is parsed as a long. The network and initialisation
     * guards work the same way as in createRoom.
     */
    static void joinRoom(MirrorTalkieCreateOrJoinGroupLayer layer, String num) {
        if (!NetUtils.isOpenNetWork(layer.getContext())) {
            MToast.show(R.string.stander_network_avoid);
        } else if (!EcManager.getEcGroups().isInitGroup()) {
            L.e(layer.TAG(), "GROUP is not init");
        } else {
            MirrorLoadingUtils.show(layer.getContext());
            KeyboardStatus.hideKeyboard(layer.roomNumberInput);
            GroupManagerBridge.getInstance().groupJoin(Long.parseLong(num),
                    "", new ResponseCallback<GroupJoinResponse>() {
                        @Override
                        public void onFailure(ErrorResponse error) {
                            MirrorLoadingUtils.dismiss();
                            L.d(layer.TAG(), "groupJoin onFailure:" + error);
                            int errorCode = error.getCode();
                            // As in createRoom, code 1014 clears LOGIN_USER and goes to the
                            // registered needLoginResponseCallBack instead of the join-failure
                            // toast.
                            if (errorCode == 1014) {
                                SpUtil.put(MainApplication.getInstance(), "LOGIN_USER", "");
                                if (EcManager.getManager().getEcGroupCallback() != null) {
                                    EcManager.getManager().getEcGroupCallback().needLoginResponseCallBack(error.getCode(), error.getMessage());
                                }
                                return;
                            }
                            MToast.show(R.string.join_room_fail);
                        }

                        @Override
                        public void onResponse(final GroupJoinResponse groupJoinResponse) {
                            L.d(layer.TAG(), "GroupJoinResponse()");
                            if (groupJoinResponse == null) {
                                L.e(layer.TAG(), "groupJoinResponse null");
                                return;
                            }
                            GroupInfoController.get().setRoomId(groupJoinResponse.getRoom().getRoomId());
                            GroupInfoController.get().setRoomName(groupJoinResponse.getRoom().getName());
                            // The loop starts as soon as the join succeeds, before and regardless
                            // of the connect result.
                            GroupAppLication.startLoop();
                            // An open group connection is reused: the else branch skips
                            // groupConnect and goes straight to the map action and member loading.
                            if (!GroupManager.INSTANCE.isGroupConnected()) {
                                GroupManagerBridge.getInstance().groupConnect(
                                        groupJoinResponse.getRoom().getRoomId(),
                                        groupJoinResponse.getWsConnParams(),
                                        new ResponseCallback<GroupConnectResponse>() {
                                            @Override
                                            public void onFailure(ErrorResponse error) {
                                                L.d(layer.TAG(), "groupConnect onFailure:" + error);
                                                MirrorLoadingUtils.dismiss();
                                                GroupMapLayer.popClick();
                                                MToast.show(Error.getMessage(MainApplication.getInstance(),error.getCode()));
                                            }

                                            @Override
                                            public void onResponse(GroupConnectResponse response) {
                                                MirrorLoadingUtils.dismiss();
                                                GroupMapLayer.topClick();
                                                loadOnlineMembers(layer, groupJoinResponse.getRoom().getRoomId());
                                            }
                                        });
                            } else {
                                GroupMapLayer.topClick();
                                loadOnlineMembers(layer, groupJoinResponse.getRoom().getRoomId());
                            }
                        }
                    });
        }
    }


    @Override
    public boolean onBackPressed() {
        // Marks a back exit so onDestroy drops the typed number, then defers to BaseLayer for the
        // result.
        backPressed = true;
        return super.onBackPressed();
    }

    @Override
    public void onResumeAttach() {
        super.onResumeAttach();

    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // The input, tips and button colours are all taken from the new theme.
        roomNumberInput.setTextColor(theme.color(R.color.c_t1));
        roomNumberInput.setHintTextColor(theme.color(R.color.C_Text_Fade));
        roomNumberInput.setBackground(theme.drawable(getContext(), R.drawable.login_input_bg_group));
        GeneralUtil.setEditTextCursorDrawable(roomNumberInput, theme.drawable(getContext(), R.drawable.theme_edittext_cursor));
        tipsView.setTextColor(theme.color(R.color.c_t2));
        joinButton.setTextColor(theme.color(R.color.C_Button_Text));
        // The join button background is loaded straight from the context, not through
        // theme.drawable, unlike the create button's.
        joinButton.setBackground(getContext().getDrawable(R.drawable.theme_bg_radius_button_moto));
        createButton.setTextColor(theme.color(R.color.C_Button_Text));
        createButton.setBackground(theme.drawable(getContext(),R.drawable.theme_bg_radius_3_button_talk_group));
    }


    public void setShadeAction(TalkieShadeActionCallback actionCallback) {
        WeakReference<TalkieShadeActionCallback> callbackReference = new WeakReference<>(actionCallback);

    }
}
