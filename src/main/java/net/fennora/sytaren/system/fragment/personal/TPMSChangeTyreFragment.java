/*
 * Lets the user swap the sensor positions of two tyres by tapping them in turn. Each of the four
 * tyre views routes its click to onItemClick. The first tap checks a tyre, and a tap on a
 * different tyre sends changeTyre through BleDispatcher from the checked tyre to the tapped one.
 * Tapping the checked tyre again clears the selection instead. mCheckedView is the only selection
 * state shared across the click listeners. The swap result returns through onTyreChange as a
 * toast, and fresh readings arrive through onTyreDataChanged.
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
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.dialogs.TPMSHelpPopupWindow;
import net.fennora.sytaren.system.view.custom.BleDeviceTitleView;
import net.fennora.sytaren.system.view.custom.TPMSChangeTyreView;
import net.fennora.sytaren.system.view.custom.TPMSSegmentationLineView;

public class TPMSChangeTyreFragment extends BaseFragment implements OnTPMSListener {

    private BleDeviceTitleView mTitle;
    private BaseActivity mActivity;
    private View mPopupWindowParent;
    private TPMSChangeTyreView mLeftFront;
    private TPMSChangeTyreView mRightFront;
    private TPMSChangeTyreView mLeftBehind;
    private TPMSChangeTyreView mRightBehind;
    private TPMSSegmentationLineView mLineView;
    private TPMSHelpPopupWindow mHelpPopupWindow;

    /**
     * Null while nothing is selected; otherwise it is the first-tapped view waiting for a second
     * tyre.
     */
    private TPMSChangeTyreView mCheckedView;

    @Override
    public void onAttach(Activity activity) {
        mActivity = (BaseActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tpms_change_tyre, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initListener();
    }

    private void initView(View view) {
        mTitle = view.findViewById(R.id.title);
        mPopupWindowParent = view;
        mLeftFront = view.findViewById(R.id.left_front);
        mRightFront = view.findViewById(R.id.right_front);
        mLeftBehind = view.findViewById(R.id.left_behind);
        mRightBehind = view.findViewById(R.id.right_behind);
        mLineView = view.findViewById(R.id.line);
    }

    private void initListener() {
        mTitle.setActionListener(mTitleActionListener);
        // Each listener passes its own field to onItemClick rather than the clicked view, so the
        // selection is compared against these same field references.
        mLeftFront.setOnClickListener(mLeftFrontClickListener);
        mRightFront.setOnClickListener(mRightFrontClickListener);
        mLeftBehind.setOnClickListener(mLeftBehindClickListener);
        mRightBehind.setOnClickListener(mRightBehindClickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void changeTyre(ITyre srcTyre, ITyre desTyre) {
        // The source is the first-tapped tyre and the destination is the second. The outcome
        // arrives later through onTyreChange.
        BleDispatcher.get().changeTyre(srcTyre, desTyre);
    }

    private void setTyreData(ITPMSDevice tpms) {
        // A null snapshot is ignored, and the views keep their last values.
        if (tpms == null) return;
        mLeftFront.setTyre(tpms.leftFront);
        mRightFront.setTyre(tpms.rightFront);
        mLeftBehind.setTyre(tpms.leftBehind);
        mRightBehind.setTyre(tpms.rightBehind);
    }

    private void showHelpPopupWindow() {
        if (mHelpPopupWindow == null) return;
        mHelpPopupWindow.show(mPopupWindowParent, R.string.change_tyre_help, mPopupWindowActionListener);
    }

    @Override
    public void onDestroyView() {
        if (mHelpPopupWindow != null) {
            mHelpPopupWindow.dismiss();
            mHelpPopupWindow = null;
        }
        super.onDestroyView();
    }

    private void onItemClick(TPMSChangeTyreView checkedView) {
        // Example: tap left front and it becomes checked; then tap right behind, which sends
        // changeTyre(left front tyre, right behind tyre), unchecks left front and clears the
        // selection. A third tap starts a new pair.
        if (mCheckedView == null) {
            mCheckedView = checkedView;
            mCheckedView.setChecked(true);
            return;
        }
        // Tapping the checked tyre again unchecks it and clears the selection.
        if (mCheckedView.equals(checkedView)){
            checkedView.toggle();
            mCheckedView = null;
            return;
        }
        // This is the only path that sends a swap. The second view is never checked here, so only
        // the first view is toggled back.
        changeTyre(mCheckedView.getTyre(), checkedView.getTyre());
        mCheckedView.toggle();
        // The selection is cleared as soon as the request is sent, before any result, so a failed
        // swap leaves nothing selected.
        mCheckedView = null;
    }

    @Override
    public void onTyreDataChanged(ITPMSDevice tpms) {
        setTyreData(tpms);
    }

    @Override
    public void onTyreStudySuccess(ITPMSDevice tpms) {

    }

    @Override
    public void onTyreChange(boolean isSuccess) {
        // One toast reports either a successful or a failed position swap, depending on isSuccess.
        if (isSuccess){
            CToast.show("传感器位置对调成功");
        }else {
            CToast.show("传感器位置对调失败");
        }
    }

    @Override
    public String getSelfTag() {
        return "TPMSChangeTyreFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    //region actionListener
    private BleDeviceTitleView.OnActionListener mTitleActionListener = new BleDeviceTitleView.OnActionListener() {
        @Override
        public void onActionClick(String action) {
            // The action string is ignored, so any title action opens the help popup.
            showHelpPopupWindow();
        }
    };

    private TPMSHelpPopupWindow.OnActionListener mPopupWindowActionListener = new TPMSHelpPopupWindow.OnActionListener() {
        @Override
        public void onDismiss() {

        }
    };

    private OnSingleClickListener mLeftFrontClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            onItemClick(mLeftFront);
        }
    };

    private OnSingleClickListener mRightFrontClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            onItemClick(mRightFront);
        }
    };

    private OnSingleClickListener mLeftBehindClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            onItemClick(mLeftBehind);
        }
    };

    private OnSingleClickListener mRightBehindClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            onItemClick(mRightBehind);
        }
    };
    //endregion
}
