/*
 * Fills the edit field from the arguments. save() checks the input, closes the page without a
 * request when nothing changed, and otherwise shows a progress dialog and sends one request. The
 * reply comes back through imCallback, which initPresenter registers and onViewDestroy removes.
 * The reply then dismisses the dialog and either goes back or toasts the failure.
 */
package net.fennora.sytaren.im.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.model.ImBaseModel;
import net.fennora.sytaren.im.view.ImSettingEditView;
import net.fennora.sytaren.im.view.i.ImSettingView;

/**
 * Edits the room's name (type 0) or the user's name in the room (type 1), from the settings
 * screen (arguments roomId, type, content). Saving sends changeRoomName / setAliasName; the reply
 * closes the page.
 */
public final class EditRoomSettingNameFragment extends ImBaseFragment {
    private String roomId;
    private int type;
    private String content;
    private ImSettingEditView editView;
    private View backView;
    private TextView saveView;

    /**
     * Both replies go to onResult without checking the room or user id they carry.
     */
    private final SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onChangeRoomNameResp(IResult result, String changedRoomId, String roomName) {
            onResult(result);
        }

        @Override
        public void onSetAliasNameResp(IResult result, String userId, String newAlias) {
            onResult(result);
        }
    };

    private void onResult(IResult result) {
        dismissProgressDialog();
        if (result.isOk()) {
            if (mActivity != null) mActivity.onBackPressed();
        } else {
            ImBaseModel.toastResult(result);
        }
    }

    @Override
    public String getSelfTag() {
        return "EditRoomSettingNameFragment";
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.fragment_im_edit_room_setting_name;
    }

    @Override
    protected void initBundleArguments(Bundle args) {
        if (args != null) {
            roomId = args.getString("roomId");
            // Bundle.getInt gives 0 when "type" is absent, so a missing type edits the room name.
            type = args.getInt("type");
            content = args.getString("content");
        }
    }

    @Override
    protected void initView(View rootView) {
        backView = rootView.findViewById(R.id.rl_back);
        saveView = rootView.findViewById(R.id.tv_save);
        editView = rootView.findViewById(R.id.edit_view);
        // Only type 1 picks the nickname field; any other value, for example 0 or 2, shows the
        // room-name field.
        editView.setVisibility(View.VISIBLE, type == 1 ? ImSettingView.Type.NICK_NAME : ImSettingView.Type.ROOM_NAME, content);
    }

    @Override
    protected void initListener() {
        backView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        saveView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void initPresenter() {
        ImDispatcher.get().registeImCallback(imCallback);
    }

    private void save() {
        String text = editView.getInputText();
        // Null or empty input shows the hint that fits the type and sends nothing.
        if (TextUtils.isEmpty(text)) {
            CToast.show(type == 1 ? R.string.im_edit_room_nick_name_hint : R.string.im_edit_room_name_hint);
            return;
        }
        // When the text is unchanged, for example content "Team" and input "Team", the page closes
        // without a request or a progress dialog.
        if (text.equals(content)) {
            mActivity.onBackPressed();
            return;
        }
        // The dialog is dismissed only in onResult, when one of the two replies arrives.
        showProgressDialog("");
        // The request is chosen from the field's type, which initView set from the type argument.
        if (editView.getType() == ImSettingView.Type.NICK_NAME) {
            ImDispatcher.get().setAliasName(roomId, text);
        } else {
            ImDispatcher.get().changeRoomName(roomId, text);
        }
    }

    @Override
    protected void onViewDestroy() {
        // After this the fragment no longer receives replies, so a reply arriving later leaves it
        // untouched.
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }
}
