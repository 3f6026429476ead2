/*
 * Shows a just-created room's number and joins that room when the enter button is pressed. The
 * button shows a progress dialog and asks ImDispatcher to bring the user online in the room. The
 * callback registered in initPresenter and removed in onViewDestroy reacts only to the result for
 * this room. On success it pops this page, then runs the shade action if it is still alive,
 * otherwise switches to the map. Back presses also notify the shade action.
 */
package net.fennora.sytaren.im.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MapSwitchManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.model.ImBaseModel;

/**
 * The room was created (argument "roomId"): shows its number to share, and enters it (online,
 * then the map) on the button.
 */
public final class CreateRoomSuccessFragment extends ImBaseFragment {
    private String roomId;
    private View backView;
    private TextView roomNumberView;
    private TextView enterView;
    /**
     * A weak reference, so this page does not keep the caller alive. Once the caller is collected,
     * success falls back to the map and back does nothing extra.
     */
    private WeakReference<TalkieShadeActionCallback> shadeActionRef;

    private final SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onSelfOnline(IResult result, IRoom room, int code) {
            // Skips results for other rooms, or when no room id was passed, so another room's
            // online event neither closes the dialog nor navigates.
            if (room == null || roomId == null || !roomId.equals(room.getId())) return;
            dismissProgressDialog();
            if (result.isOk()) {
                // Taken before the page is popped, so the action is still known when it runs
                // afterwards.
                TalkieShadeActionCallback shadeAction = getShadeAction();
                ActivityBridge.getImpl().popTopFragment();
                if (shadeAction != null) {
                    shadeAction.onExecute();
                } else {
                    MapSwitchManager.get().toMap();
                }
            } else {
                // On failure the page stays open and the result is shown as a toast.
                ImBaseModel.toastResult(result);
            }
        }
    };

    public void setShadeAction(TalkieShadeActionCallback callback) {
        this.shadeActionRef = new WeakReference<>(callback);
    }

    private TalkieShadeActionCallback getShadeAction() {
        return shadeActionRef == null ? null : shadeActionRef.get();
    }

    @Override
    public String getSelfTag() {
        return "CreateRoomSuccessFragment";
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.fragment_im_create_room_success;
    }

    @Override
    protected void initBundleArguments(Bundle args) {
        if (args != null) roomId = args.getString("roomId");
    }

    @Override
    protected void initView(View rootView) {
        backView = rootView.findViewById(R.id.rl_back);
        roomNumberView = rootView.findViewById(R.id.tv_room_number);
        enterView = rootView.findViewById(R.id.tv_enter);
        roomNumberView.setText(roomId);
    }

    @Override
    protected void initListener() {
        backView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        enterView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showProgressDialog(R.string.im_joining_room);
                // The progress dialog stays up until onSelfOnline reports on this room.
                ImDispatcher.get().online(roomId, 3);
            }
        });
    }

    @Override
    protected void initPresenter() {
        // Paired with the unregistration in onViewDestroy, so the callback lives only as long as
        // the view.
        ImDispatcher.get().registeImCallback(imCallback);
    }

    @Override
    public boolean onBackPressed() {
        TalkieShadeActionCallback shadeAction = getShadeAction();
        if (shadeAction != null) shadeAction.onBack();
        // Returning false leaves the back press to the normal handling after the shade action has
        // been told.
        return false;
    }

    @Override
    protected void onViewDestroy() {
        // Stops online results from reaching a page whose views are gone.
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }
}
