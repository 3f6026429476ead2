/*
 * Shows four tyre study views, front and rear on each side, and refreshes them from TPMS data
 * callbacks. A study dialog starts an automatic sensor study for one tyre through BleDispatcher
 * when the dialog is displayed, and cancels that study when the dialog is dismissed. mStudyTyre
 * holds the tyre under study and is shared by autoStudy, cancelAutoStudy and the success callback.
 * Clearing it after a success or a cancel makes any later cancel a no-op. The help popup opens
 * from the title action and is dismissed together with the view.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.ble.listener.OnTPMSListener;
import net.fennora.sytaren.bluetooth.bean.ITPMSDevice;
import net.fennora.sytaren.bluetooth.bean.ITyre;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.dialogs.TPMSHelpPopupWindow;
import net.fennora.sytaren.system.view.custom.BleDeviceTitleView;
import net.fennora.sytaren.system.view.custom.TPMSSegmentationLineView;
import net.fennora.sytaren.system.view.custom.TPMSTyreStudyView;

public class TPMSAutoStudyTyreFragment extends BaseFragment implements OnTPMSListener {

    private BleDeviceTitleView mTitle;
    private BaseActivity mActivity;
    private View mPopupWindowParent;
    private TPMSTyreStudyView mLeftFront;
    private TPMSTyreStudyView mRightFront;
    private TPMSTyreStudyView mLeftBehind;
    private TPMSTyreStudyView mRightBehind;
    private TPMSSegmentationLineView mLineView;
    private TPMSHelpPopupWindow mHelpPopupWindow;
    private TyreStudyDialog mStudyDialog;
    private ITyre mStudyTyre;

    @Override
    public void onAttach(Activity activity) {
        // The host must be a BaseActivity; any other activity type makes this cast throw
        // ClassCastException.
        mActivity = (BaseActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tpms_auto_study_tyre, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, because initListener sets listeners on the fields that initView
        // fills; in the reverse order those fields are still null.
        initView(view);
        initListener();
    }

    private void initView(View view) {
        mTitle = view.findViewById(R.id.title);
        // The fragment's root view is the anchor that the help popup is shown against.
        mPopupWindowParent = view;
        mLeftFront = view.findViewById(R.id.left_front);
        mRightFront = view.findViewById(R.id.right_front);
        mLeftBehind = view.findViewById(R.id.left_behind);
        mRightBehind = view.findViewById(R.id.right_behind);
        mLineView = view.findViewById(R.id.line);
    }

    private void initListener() {
        mTitle.setActionListener(mTitleActionListener);
        mLeftFront.setActionListener(mLeftFrontActionListener);
        mRightFront.setActionListener(mRightFrontActionListener);
        mLeftBehind.setActionListener(mLeftBehindActionListener);
        mRightBehind.setActionListener(mRightBehindActionListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void autoStudy() {
        // With no tyre chosen, no study request is sent.
        if (mStudyTyre == null) return;
        BleDispatcher.get().autoStudyTyre(mStudyTyre);
    }

    private void cancelAutoStudy() {
        if (mStudyTyre == null) return;
        BleDispatcher.get().cancelAutoStudyTyre(mStudyTyre);
        // Clearing the tyre means a second call, such as the dialog's onDismiss followed by
        // onDestroyView, sends only one cancel.
        mStudyTyre = null;
    }

    private void showHelpPopupWindow() {
        // Without a popup instance, the help action does nothing.
        if (mHelpPopupWindow == null) return;
        mHelpPopupWindow.show(mPopupWindowParent, R.string.tyre_study_help, mPopupWindowActionListener);
    }

    private void showStudyDialog(ITyre tyre) {
        // A dialog already on screen is kept, so a repeated request neither opens a second dialog
        // nor restarts the study.
        if (mStudyDialog != null && mStudyDialog.isShowing()) return;
        mStudyDialog = VirtualDialogFactory.create(TyreStudyDialog.class);
        if (mStudyDialog != null) {
            mStudyDialog.setActionListener(new TyreStudyDialog.OnActionListener() {
                @Override
                public void onDisplay() {
                    // The tyre is recorded only once the dialog displays, so the study begins
                    // together with the dialog; a dialog that never displays starts nothing.
                    mStudyTyre = tyre;
                    autoStudy();
                }

                @Override
                public void onDismiss() {
                    // Closing the dialog in any way cancels the running study for the recorded
                    // tyre.
                    cancelAutoStudy();
                }
            });
        }
        mStudyDialog.show();
    }

    @Override
    public void onDestroyView() {
        if (mHelpPopupWindow != null) {
            mHelpPopupWindow.dismiss();
            mHelpPopupWindow = null;
        }
        // Tearing down the view stops a study that is still running; if the tyre was already
        // cleared by a success or a dismiss, this call sends nothing.
        cancelAutoStudy();
        super.onDestroyView();
    }

    @Override
    public void onTyreDataChanged(ITPMSDevice tpms) {
        // A null snapshot is ignored, and the views keep their last values.
        if (tpms == null) return;
        mLeftFront.setTyre(tpms.leftFront);
        mRightFront.setTyre(tpms.rightFront);
        mLeftBehind.setTyre(tpms.leftBehind);
        mRightBehind.setTyre(tpms.rightBehind);
    }

    @Override
    public void onTyreStudySuccess(ITPMSDevice tpms) {
        if (tpms != null) {
            mLeftFront.setTyre(tpms.leftFront);
            mRightFront.setTyre(tpms.rightFront);
            mLeftBehind.setTyre(tpms.leftBehind);
            mRightBehind.setTyre(tpms.rightBehind);
        }
        // After a success the dialog is closed and dropped, so the next showStudyDialog builds a
        // fresh one.
        if (mStudyDialog != null) {
            if (mStudyDialog.isShowing()) {
                mStudyDialog.dismiss();
            }
            mStudyDialog = null;
        }
        if (mStudyTyre != null) {
            mStudyTyre = null;
        }
        // The success toast appears even when tpms is null and the views were not refreshed.
        CToast.show("学习成功");
    }

    @Override
    public void onTyreChange(boolean isSuccess) {

    }

    @Override
    public String getSelfTag() {
        return "TPMSAutoStudyTyreFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }


    private BleDeviceTitleView.OnActionListener mTitleActionListener = new BleDeviceTitleView.OnActionListener() {
        @Override
        public void onActionClick(String action) {
            showHelpPopupWindow();
        }
    };

    private TPMSHelpPopupWindow.OnActionListener mPopupWindowActionListener = new TPMSHelpPopupWindow.OnActionListener() {
        @Override
        public void onDismiss() {

        }
    };

    private TPMSTyreStudyView.OnActionListener mLeftFrontActionListener = new TPMSTyreStudyView.OnActionListener() {
        @Override
        public void onBindClickListener() {

        }
    };

    private TPMSTyreStudyView.OnActionListener mRightFrontActionListener = new TPMSTyreStudyView.OnActionListener() {
        @Override
        public void onBindClickListener() {

        }
    };

    private TPMSTyreStudyView.OnActionListener mLeftBehindActionListener = new TPMSTyreStudyView.OnActionListener() {
        @Override
        public void onBindClickListener() {

        }
    };

    private TPMSTyreStudyView.OnActionListener mRightBehindActionListener = new TPMSTyreStudyView.OnActionListener() {
        @Override
        public void onBindClickListener() {

        }
    };
}
