/*
 * Shows a room's notice and, when the current room's permission allows it, lets the user edit and
 * publish it. onAttach reads roomId, the notice and the edit permission. onViewCreated then sets
 * the read-only or editable look, wires click listeners that forward to ImNoticePresenter, and
 * only after that creates the presenter. The presenter switches modes through INoticeView
 * callbacks: onStartEditNotice swaps the text view for the edit field, and onNoticePublishSuccess
 * or onCancelEditNotice swap them back. The presenter also keeps the edit status that
 * onBackPressed reads.
 */
package net.fennora.sytaren.im.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Permission;
import net.fennora.sytaren.im.model.ImNoticeModel;
import net.fennora.sytaren.im.presenter.ImNoticePresenter;
import net.fennora.sytaren.im.view.i.INoticeView;
import net.fennora.sytaren.utils.KeyboardStatus;

public final class ImNoticeFragment extends BaseFragment implements INoticeView, View.OnTouchListener {

    private BaseActivity activity;
    private ImNoticePresenter presenter;
    private RelativeLayout backLayout;
    private ImageButton editButton;
    private Button publishButton;
    private TextView contentView;
    private EditText contentEdit;
    private String notice;
    /**
     * Stays false unless the current room has a permission whose allowEidtNotice returns true.
     */
    private boolean canEditNotice = false;
    /**
     * Stays null until onAttach reads it from the arguments. It is sent with each publish request.
     */
    private String roomId = null;

    /**
     * Rejects the whole inserted text when the combined length would pass the presenter's limit,
     * instead of trimming it. The check subtracts the replaced range from the existing length.
     * With a limit of 100, typing 5 characters into 98 is refused outright and a
     * toast is shown. presenter is set later in onViewCreated, so the filter must not run before
     * then.
     */
    private InputFilter[] contentFilters = new InputFilter[]{new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning null keeps the inserted text as typed, while returning "" discards all of
            // it.
            if (dest.toString().length() - (dend - dstart) + (end - start) > presenter.getContentMax()) {
                onOverMaxRemind(presenter.getContentMax());
                return "";
            }
            return null;
        }
    }};

    private OnSingleClickListener backClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            presenter.backClick();
        }
    };

    private OnSingleClickListener editClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // notice is refreshed after each successful publish, so editing again starts from the
            // last published text.
            presenter.startEditNotice(notice);
        }
    };

    private OnSingleClickListener publishClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            KeyboardStatus.hideKeyboard(activity);
            // The model carries the edit field's text exactly as typed, the room id, and the
            // constant 1. Any checks on the content happen in the presenter.
            ImNoticeModel imNoticeModel = new ImNoticeModel(contentEdit.getText()
                    .toString(), roomId, 1);
            presenter.publishNoticeClick(imNoticeModel);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backLayout = (RelativeLayout) view.findViewById(R.id.rl_back);
        editButton = (ImageButton) view.findViewById(R.id.im_group_edit_notice);
        publishButton = (Button) view.findViewById(R.id.btn_publish_notice);
        contentView = (TextView) view.findViewById(R.id.tv_notice_content);
        contentEdit = (EditText) view.findViewById(R.id.et_notice_content);

        // An empty notice gets a hint that depends on the permission, and a stored notice is shown
        // as text. In every case the edit button is visible only when canEditNotice is true.
        if (TextUtils.isEmpty(notice)) {
            if (!canEditNotice) {
                contentView.setHint(getString(R.string.im_group_no_notice));
                editButton.setVisibility(View.GONE);
            } else {
                contentView.setHint(getString(R.string.im_group_no_notice_self));
                editButton.setVisibility(View.VISIBLE);
            }
        } else {
            contentView.setText(notice);
            if (!canEditNotice) {
                editButton.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.VISIBLE);
            }
        }
        backLayout.setOnClickListener(backClickListener);
        editButton.setOnClickListener(editClickListener);
        publishButton.setOnClickListener(publishClickListener);
        contentEdit.setFilters(contentFilters);
        presenter = new ImNoticePresenter(activity, this);
        // The hint is formatted with the presenter's maximum, so it needs the presenter created on
        // the line above.
        contentEdit.setHint(String.format(activity.getString(R.string.im_group_notice_edit_hint), presenter.getContentMax()));
        // Applies the current connection state at once. Later changes arrive through
        // onEasyConnect.
        onEasyConnect(activity.notVirtualMapModeConnected());
    }

    @Override
    public String getSelfTag() {
        return "ImNoticeFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
        Bundle arguments = getArguments();
        // Without arguments, roomId and notice stay null and canEditNotice stays false.
        if (arguments == null) return;
        IUser self = (IUser) arguments.getParcelable("self");
        roomId = arguments.getString("roomId");
        notice = arguments.getString("notice");
        // The permission comes from the dispatcher's current room at attach time, not from the
        // arguments.
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null) {
            Permission permission = room.getPermission();
            canEditNotice = permission != null && permission.allowEidtNotice();
        }
    }

    @Override
    public void onBackFromNotice() {
        activity.onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        // 1: 编辑中, 0: 普通状态
        if (presenter.getEditStatus() == 1) {
            onCancelEditNotice();
            presenter.setEditStatus(0);
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onCancelEditNotice() {
        // Restores the read view. Unlike onViewCreated, this shows the edit button without
        // checking canEditNotice.
        editButton.setVisibility(View.VISIBLE);
        publishButton.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        contentEdit.setVisibility(View.GONE);
        KeyboardStatus.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_im_notice, container, false);
        // Together with onTouch always returning true, this makes the root view consume every
        // touch, so touches do not pass through to views underneath.
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Releases the presenter before the base class tears down the view.
        presenter.onViewDestroy();
        super.onDestroyView();
    }

    @Override public void onEasyConnect(boolean isConnected) {
        super.onEasyConnect(isConnected);
        if (editButton != null) {
            // While connected, both the edit button and the edit field are disabled. They are
            // enabled again when the connection ends.
            editButton.setEnabled(!isConnected);
        }
        if (contentEdit != null) {
            contentEdit.setEnabled(!isConnected);
        }
    }

    @Override
    public void onErrContent() {
        CToast.show(String.format(activity.getString(R.string.im_group_notice_err_content), presenter.getContentMax()));
    }

    @Override
    public void onNoticePublishFailure() {
        SytarenDialogUtil.dismiss();
        CToast.show(R.string.im_group_notice_publish_failure);
    }

    @Override
    public String onNoticePublishSuccess() {
        SytarenDialogUtil.dismiss();
        CToast.show(R.string.im_group_notice_publish_success);
        editButton.setVisibility(View.VISIBLE);
        publishButton.setVisibility(View.GONE);
        // The published text is read before the field is hidden. It becomes the shown text and the
        // stored notice, and it is returned to the presenter.
        String trim = contentEdit.getText()
                .toString();
        contentEdit.setVisibility(View.GONE);
        contentView.setText(trim);
        contentView.setVisibility(View.VISIBLE);
        notice=trim;
        return trim;
    }

    @Override
    public void onOverMaxRemind(int maxWord) {
        CToast.show(String.format(activity.getString(R.string.im_group_notice_over_max), maxWord));
    }

    @Override
    public void onPublishNotice() {
        SytarenDialogUtil.show(getString(R.string.im_group_notice_publishing));
    }

    @Override
    public void onStartEditNotice(boolean isInEdit) {

        editButton.setVisibility(View.GONE);
        publishButton.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        contentEdit.setVisibility(View.VISIBLE);
        if (!isInEdit) {
            // Only on a fresh start is the field filled from notice, cut to the limit: a
            // 120-character notice with a limit of 100 keeps its first 100 characters. When
            // isInEdit is true the field keeps its current text.
            contentEdit.setText(notice.length() > presenter.getContentMax() ? notice.substring(0, presenter.getContentMax()) : notice);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Consumes every touch on the root view.
        return true;
    }
}
