/*
 * Lets the user type a room number on an on-screen number pad and join that room, or create a new
 * room, through ImDispatcher. Both actions show a progress dialog and return their results later
 * through imCallback, which is registered for the life of the view. A successful join pops this
 * screen. It then runs the shade action if one is set, or otherwise unwinds to a bottom
 * "AMapFragment" entry and switches to the map. A successful create posts an EventCreateModel and
 * replaces this screen with CreateRoomSuccessFragment, carrying the room id and the shade action.
 */
package net.fennora.sytaren.im.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.model.EventCreateModel;
import net.fennora.sytaren.im.model.ImBaseModel;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.NumberKeyboardView;

import org.greenrobot.eventbus.EventBus;

/**
 * 创建或者加入房间
 *
 */
public class ImCreateOrJoinFragment extends BaseFragment {

    private RelativeLayout backView;
    private LinearLayout contentLayout;
    private LinearLayout inputParent;
    private TextView joinView;
    private TextView createView;
    private EditText numberEdit;
    private NumberKeyboardView keyboard;
    private BaseActivity activity;
    /**
     * Held weakly, so this fragment does not keep the callback alive. Once the callback is
     * collected, or if it was never set, getShadeAction yields null and onSelfOnLine takes the
     * return-to-map path.
     */
    private WeakReference<TalkieShadeActionCallback> shadeActionRef;


    @Override
    public String getSelfTag() {
        return "ImCreateOrJoinFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires a BaseActivity host; any other host throws ClassCastException here.
        // The stored activity is later used for back presses, the network check and the support
        // fragment manager.
        this.activity = (BaseActivity) activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false, whether or not a shade action was notified.
        TalkieShadeActionCallback shadeAction = getShadeAction();
        if (shadeAction != null) {
            shadeAction.onBack();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_talkie_create_or_join, container, false);
        // Registered with each view and unregistered in onDestroyView, so a recreated view gets
        // the results again.
        ImDispatcher.get().registeImCallback(imCallback);
        backView = rootView.findViewById(R.id.rl_back);
        backView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                activity.onBackPressed();
            }
        });
        contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);
        inputParent = (LinearLayout) rootView.findViewById(R.id.ll_input_parent);
        joinView = rootView.findViewById(R.id.tv_join);
        joinView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Input is trimmed, so an input of only spaces counts as empty and shows the hint
                // without contacting the dispatcher.
                String number = numberEdit.getText().toString().trim();
                if (TextUtils.isEmpty(number)) {
                    CToast.show(R.string.im_input_room_id_null_hint);
                }else {
                    tryJoinRoom(number);
                }
            }
        });
        createView = rootView.findViewById(R.id.tv_create);
        createView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog opens before the request; onCreateRoom dismisses it on both its
                // success and failure paths.
                ImBaseModel.showProgressDialog("");
                ImDispatcher.get().createRoom("");
            }
        });
        numberEdit = rootView.findViewById(R.id.et_number);
        // Focus is requested so that digits from the custom keypad land in this field.
        NumberKeyboardView.hideEditTextKeyboard(numberEdit);
        numberEdit.requestFocus();

        keyboard = (NumberKeyboardView) rootView.findViewById(R.id.number_keyboard);
        keyboard.setActionListener(new NumberKeyboardView.OnActionListener() {
            @Override
            public void onNumberClick(String number) {
                // Passes 6 as the length limit for the room number field.
                NumberKeyboardView.onNumberClick(numberEdit, 6, number);
            }

            @Override
            public void onDeleteClick() {
                NumberKeyboardView.onDeleteClick(numberEdit);
            }

            // Long-pressing delete is deliberately left without an action.
            @Override
            public void onDeleteLongClick() {

            }
        });

        // The input block fills the width at its content height with weight 0, so it no longer
        // shares leftover space by weight. The content is stacked vertically and centred
        // horizontally.
        LinearLayout.LayoutParams inputParentParam = (LinearLayout.LayoutParams) inputParent.getLayoutParams();
        inputParentParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        inputParentParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        inputParentParam.weight = 0;
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        return rootView;
    }

    /**
     * Joining the room the user is already in shows a warning and stops before any dialog or
     * request; for example, current room "123456" and typed "123456". The dialog and joinRoom run
     * only when the network check passes.
     */
    private void tryJoinRoom(String roomId) {
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null && room.getId().equals(roomId)) {
            CToast.show(R.string.im_add_room_warning);
            return;
        }
        if (GeneralUtil.isNetworkConnectToast(activity)) {
            ImBaseModel.showProgressDialog(R.string.im_joining_room);
            ImDispatcher.get().joinRoom(roomId);
        }
    }

    /**
     * One instance per fragment, so the object registered in onCreateView is the same one
     * unregistered in onDestroyView.
     */
    private SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public boolean onSelfOnLine(IResult result, IRoom room, int mode) {
            // Dismissed first, even when another screen is on top and the result is otherwise
            // ignored.
            ImBaseModel.dismissProgressDialog();
            BaseFragment baseFragment = ActivityBridge.getImpl().getTopFragment();
            // Acts only when the top fragment's simple class name matches this class; otherwise it
            // returns false and leaves the result to others.
            if (baseFragment != null && ImCreateOrJoinFragment.class.getSimpleName().equals(baseFragment.getClass().getSimpleName())){
                if (result.isOk()){
                    ActivityBridge.getImpl().popTopFragment();//退出该界面
                    TalkieShadeActionCallback shadeAction = getShadeAction();
                    // With no shade action, if the bottom back-stack entry is named
                    // "AMapFragment", popping with flag 0 removes everything above that entry but
                    // keeps it. Pop failures, such as IllegalStateException after state is saved,
                    // are only logged, and the map switch still runs.
                    if (shadeAction == null){
                        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        int count = fragmentManager.getBackStackEntryCount();
                        L.p(getSelfTag(), "count:" + count);
                        if (count >= 1) {
                            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
                            String name = entry.getName();
                            L.p(getSelfTag(), "bottom:" + name);
                            if ("AMapFragment".equals(name)) {
                                try {
                                    fragmentManager.popBackStackImmediate(name, 0);
                                } catch (Exception e) {
                                    L.e(getSelfTag(), e);
                                }
                             }
                        }
                        MapSwitchManager.get().toMap();//退出对讲界面
                     }else {
                        shadeAction.onExecute();
                    }
                    // True only on a successful join handled here; a failed result is toasted and
                    // falls through to false.
                    return true;
                }else {
                    ImBaseModel.toastResult(result);
                }
            }
            return false;
        }

        @Override
        public void onCreateRoom(IResult result, IRoom room) {
            ImBaseModel.dismissProgressDialog();
            if (result.isOk()) {
                // A null room or an empty id ends silently: the dialog is already closed, and
                // there is no toast and no navigation.
                String roomId = (room == null ? "" : room.getId());
                if (TextUtils.isEmpty(roomId) == false) {
                    // The event carries the new room, the full room list and the id, and is posted
                    // before the screen changes.
                    EventCreateModel eventCreateModel = new EventCreateModel(room, ImDispatcher.get().getAllRooms(), roomId);
                    EventBus.getDefault().post(eventCreateModel);
                    CreateRoomSuccessFragment createRoomSuccessFragment = new CreateRoomSuccessFragment();
                    // Passes on the same shade action, which may be null.
                    createRoomSuccessFragment.setShadeAction(getShadeAction());
                    Bundle args = new Bundle();
                    args.putString("roomId", roomId);//设置房间id
                    // Popping before adding makes the success screen take this screen's place
                    // rather than stack above it.
                    ActivityBridge.getImpl().popTopFragment();//退出该界面
                    ActivityBridge.getImpl().addFragment(createRoomSuccessFragment, args);//创建成功就跳转
                }
            } else {
                ImBaseModel.toastResult(result);
            }
        }
    };
    /**
     * Wraps the given callback in a new weak reference on each call; passing null makes
     * getShadeAction return null.
     */
    public void setShadeAction(TalkieShadeActionCallback callback) {
        this.shadeActionRef = new WeakReference<>(callback);
    }

    private TalkieShadeActionCallback getShadeAction() {
        if (shadeActionRef != null) return shadeActionRef.get();
        return null;
    }
}
