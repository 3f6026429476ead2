/*
 * Shows a room-number entry screen for a talkie with two actions: join the typed room or create a
 * new one. The join button and the on-screen keyboard's submit run the same checks: the trimmed id
 * must not be empty, must not be the current room's id, and the network must be open. Only then is
 * the loading indicator shown and the join request sent. Results come back on a SafeImCallback
 * that is registered in onCreate and removed in onDestroy. A successful create posts an
 * EventCreateModel and moves to the created-room layer, and a successful online switches to a map
 * or navigation layer.
 */
package net.fennora.sytaren.im.mirror;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.fragment.TalkieShadeActionCallback;
import net.fennora.sytaren.im.model.CreateOrJoinModel;
import net.fennora.sytaren.im.model.EventCreateModel;
import net.fennora.sytaren.im.model.ImBaseModel;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.view.MirrorNumberKeyboardView;

import org.greenrobot.eventbus.EventBus;

public class MirrorTalkieCreateOrJoinLayer extends BaseLayer {

    EditText roomNumberEditText;
    private Button joinButton, createButton;
    private MirrorNumberKeyboardView numberKeyboard;
    private TextView tipsView;

    private OnSingleClickListener clickListener = new OnSingleClickListener(1000) {
        @Override
        public void onSingleClick(View v) {
            if (v == joinButton) {
                // Trimming makes whitespace-only input count as empty, so "  " becomes "" and
                // shows the null-id hint.
                String roomId = roomNumberEditText.getText().toString().trim();
                if (TextUtils.isEmpty(roomId)) {
                    MToast.show(R.string.im_input_room_id_null_hint);
                } else {
                    IRoom room = ImDispatcher.get().getCurrentRoom();
                    // Joining the room the user is already in gets a warning instead of a request.
                    if (room != null && room.getId().equals(roomId)) {
                        MToast.show(R.string.im_add_room_warning);
                    } else {
                        // The network check comes before the loading indicator, so an offline tap
                        // returns without showing it.
                        if (!NetUtils.isOpenNetWork(getContext())) {
                            MToast.show(getContext(), R.string.stander_network_avoid);
                            return;
                        }
                        MirrorLoadingUtils.show(getContext());
                        ImDispatcher.get().joinRoom(roomId);
                    }
                }
            } else if (v == createButton) {
                MirrorLoadingUtils.show(getContext());
                // The new room's id is not known here; it arrives later in onCreateRoom.
                ImDispatcher.get().createRoom("");
            }
        }
    };

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        view.findViewById(R.id.ll_root);
        roomNumberEditText = view.findViewById(R.id.et_room_number);
        joinButton = view.findViewById(R.id.btn_join);
        createButton = view.findViewById(R.id.btn_create);
        tipsView = view.findViewById(R.id.tv_tips);
        numberKeyboard = view.findViewById(R.id.number_keyboard);
        // Suppresses the edit text's own keyboard so that digits come from numberKeyboard.
        MirrorNumberKeyboardView.hideEditTextKeyboard(roomNumberEditText);
        roomNumberEditText.requestFocus();
        // onResumeAttach checks this activated flag when it restores focus to the field.
        roomNumberEditText.setActivated(true);
        joinButton.setOnClickListener(clickListener);
        createButton.setOnClickListener(clickListener);
        numberKeyboard.setActionListener(new MirrorNumberKeyboardView.ActionListener() {
            @Override
            public void onTextChanged(CharSequence charSequence) {
            }

            // Repeats the join button's checks. It returns false only when the network is closed;
            // an empty id or the current room still returns true after its toast.
            @Override
            public boolean onSubmit(String content, boolean isSpaceValid) {
                // Focus moves to the join button before the id is read and checked.
                joinButton.requestFocus();
                String roomId = roomNumberEditText.getText().toString().trim();
                if (TextUtils.isEmpty(roomId)) {
                    MToast.show(R.string.im_input_room_id_null_hint);
                } else {
                    IRoom room = ImDispatcher.get().getCurrentRoom();
                    if (room != null && room.getId().equals(roomId)) {
                        MToast.show(R.string.im_add_room_warning);
                    } else {
                        if (!NetUtils.isOpenNetWork(getContext())) {
                            MToast.show(getContext(), R.string.stander_network_avoid);
                            return false;
                        }
                        MirrorLoadingUtils.show(getContext());
                        ImDispatcher.get().joinRoom(roomId);
                    }
                }

                return true;
            }
        });
        // Paired with the unregister in onDestroy, so results that arrive after the layer is
        // destroyed do not reach this callback.
        ImDispatcher.get().registeImCallback(imCallback);
        // The callbacks toast failures only while model is non-null. A failure delivered before
        // this assignment is therefore not toasted.
        model = new CreateOrJoinModel();
    }

    /**
     * Receives the outcomes of createRoom and joinRoom that were started above; each handler
     * dismisses the loading indicator first.
     */
    private SafeImCallback imCallback = new SafeImCallback() {

        @Override
        public void onCreateRoom(IResult result, IRoom room) {
            MirrorLoadingUtils.dismiss();
            if (result.isOk()) {
                // A null room yields an empty id, which skips both the event and the layer change.
                // Loading closes and the screen stays as it is.
                String id = (room == null ? "" : room.getId());
                if (!TextUtils.isEmpty(id)) {
                    // Carries the new room, every room, and its id. RoomListLayer receives this on
                    // the main thread and refreshes its list.
                    EventCreateModel eventCreateModel = new EventCreateModel(room, ImDispatcher.get().getAllRooms(), id);
                    EventBus.getDefault().post(eventCreateModel);
                    MirrorTalkieCreatedLayer layer = new MirrorTalkieCreatedLayer();
                    Bundle bundle = new Bundle();
                    bundle.putString("roomId", id);
                    // Replaces this layer rather than adding on top of it, passing the id under
                    // "roomId".
                    LayerManager.get().replace(layer, bundle);
                }
            } else {
                if (model != null) {
                    ImBaseModel.toastResult(result, true);
                }
            }
        }

        @Override
        public boolean onSelfOnLine(IResult result, IRoom room, int cause) {
            MirrorLoadingUtils.dismiss();
            if (result.isOk()) {
                // Goes to AMapLayer with Type 5 when no navigation is running or the config asks
                // for a direct talkie start. Otherwise it goes to NaviLayer. For example,
                // navigating without the direct flag leads to NaviLayer.
                if (!NaviDataManager.isOnNavigation() || KeyConfig.sdkConfig().isDirectStartTalkie()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("Type", 5);
                    LayerManager.get().replace(new AMapLayer(), bundle);
                } else {
                    LayerManager.get().replace(new NaviLayer());
                }
                MirrorLoadingUtils.dismiss();
                return true;
            } else {
                if (model != null) {
                    ImBaseModel.toastResult(result, true);
                }
                // A failed online returns false after the toast; success returns true.
                return false;
            }
        }
    };

    private CreateOrJoinModel model;

    @Override
    public String TAG() {
        return "MirrorTalkieCreateOrJoinLayer";
    }

    @Override
    public int getLayoutId() {
        // Portrait orientation selects the port layout variant.
        return OrientationManager.get().isPort(getContext()) ? R.layout.layer_talkie_create_or_join_port : R.layout.layer_talkie_create_or_join;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }

    @Override
    public void onResumeAttach() {
        super.onResumeAttach();
        // Focus is restored only while the activated flag set in onCreate is still on.
        if (roomNumberEditText.isActivated()) {
            roomNumberEditText.requestFocus();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        numberKeyboard.onThemeChange(theme);
        roomNumberEditText.setTextColor(theme.color(R.color.c_t1));
        roomNumberEditText.setHintTextColor(theme.color(R.color.c_t7));
        roomNumberEditText.setBackground(theme.drawable(getContext(), R.drawable.theme_system_user_login_input_bg));
        GeneralUtil.setEditTextCursorDrawable(roomNumberEditText, theme.drawable(getContext(),R.drawable.theme_edittext_cursor));
        tipsView.setTextColor(theme.color(R.color.c_t2));
        joinButton.setTextColor(theme.color(R.color.c_t3));
        joinButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_3_button));
        createButton.setTextColor(theme.color(R.color.c_t3));
        createButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_3_button_talk));
    }

    public void setShadeAction(TalkieShadeActionCallback action) {
        new WeakReference<>(action);
    }
}
