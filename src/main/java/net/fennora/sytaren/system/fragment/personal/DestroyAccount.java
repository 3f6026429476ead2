/*
 * Shows a confirmation screen for deleting the user's account. The confirm button opens a
 * StandardDialog, and the dialog's enter button posts a "log-off" request. On success, the code
 * shows a toast and releases the local account through PersonalDetailsFragment. After 500 ms it
 * goes back and notifies the registered listener. On failure, it shows a failure toast.
 * newInstance hands out one shared static instance, which onDestroyView clears.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.BaseRequest;
import net.fennora.sytaren.common.httpapi.response.BaseResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.theme.Theme;

/**
 * 销毁账号
 */
public class DestroyAccount extends BaseSystemFragment {

    /**
     * Shared instance returned by newInstance; it is reset to null in onDestroyView, so the next
     * call creates a fresh fragment.
     */
    protected static DestroyAccount INSTANCE;

    protected RelativeLayout mRlLeft;
    protected TextView mTvTitle;
    protected TextView mConfirm;

    public static DestroyAccount newInstance() {
        return newInstance(null);
    }

    /**
     * Reuses the existing instance when there is one. The bundle is applied only when it is
     * non-null, so a null bundle keeps any earlier arguments.
     */
    public static DestroyAccount newInstance(Bundle bundle) {
        if (INSTANCE == null) {
            INSTANCE = new DestroyAccount();
        }
        if (bundle != null) {
            INSTANCE.setArguments(bundle);
        }
        return INSTANCE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (INSTANCE != null) INSTANCE = null;
    }

    @Override
    public String getSelfTag() {
        return "DestroyAccount";
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.fragment_system_personal_destroy_account;
    }

    @Override
    protected void initPresenter() {
        // Created without a Looper argument, so it binds to the calling thread's looper; it is
        // used only to delay navigation after a successful deletion.
        mHandler = new Handler();
    }

    @Override
    protected void assignViews(View v) {
        mRlLeft = v.findViewById(R.id.rl_left);
        mTvTitle = v.findViewById(R.id.tv_title);
        mConfirm = v.findViewById(R.id.tv_destroy_account_confirm);

        vBack = v.findViewById(R.id.iv_left);
    }

    private ImageView vBack;

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Relies on assignViews having set vBack before any theme change is delivered.
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override
    protected void getBundleExtras(Bundle bundle) {

    }

    @Override
    protected void registListener() {
        mRlLeft.setOnClickListener(mSingleClickListener);
        mConfirm.setOnClickListener(mSingleClickListener);
    }

    @Override
    protected void doAction() {
        setTopTitle();
    }

    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.rl_left) {
                onClickTopLeftButton();
            } else if (v.getId() == R.id.tv_destroy_account_confirm) {
                showDialog();
            }
        }
    };

    public void onClickTopLeftButton() {
        if (null != mFragmentActivity) mFragmentActivity.onBackPressed();
    }


    public void setTopTitle() {
        mTvTitle.setText(R.string.system_personal_destroy_account);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private StandardDialog confirmDialog;

    protected void showDialog() {
        // A new dialog is built only when none exists or the previous one is no longer showing, so
        // repeated taps while it is open do nothing. If the factory returns null, nothing is
        // shown.
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = VirtualDialogFactory.create(StandardDialog.class);
            if (null != confirmDialog) {
                // The texts are set only when the host activity is present, but the action
                // listener and show() run either way.
                if (mFragmentActivity != null) {
                    confirmDialog.setTitle(R.string.hint);
                    confirmDialog.setEnterText(R.string.system_personal_details_destroy_account_confirm);
                    confirmDialog.setContent(R.string.system_personal_details_destroy_account_tip_info);
                }
                confirmDialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        DestroyAccountRequest request = new DestroyAccountRequest();
                        DestroyAccountHttp http = new DestroyAccountHttp();
                        http.setBody(request);
                        http.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<Object>() {
                            @Override
                            public void onSuccess(Object result, String msg) {
                                CToast.show(R.string.system_personal_details_destroy_account_success);
                                // Passes isAdded so the release step can tell whether this
                                // fragment is still attached.
                                PersonalDetailsFragment.releaseAccount(mFragmentActivity, isAdded());
                                // After 500 ms the screen goes back and then calls
                                // listener.onClickBack() without a null check. A listener must
                                // therefore be set through setOnClickListener before a deletion
                                // succeeds.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onClickTopLeftButton();
                                        listener.onClickBack();
                                    }
                                }, 500L);
                            }

                            @Override
                            public void onFailure(Throwable e, String msg) {
                                CToast.show(R.string.system_personal_details_destroy_account_failure);
                                // Calls super after the toast so the base listener's own failure
                                // handling still runs.
                                super.onFailure(e, msg);
                            }
                        });
                        http.post();

                    }
                });
                confirmDialog.show();
            }
        }
    }

    /**
     * Posts to the "log-off" API, and getClazz makes the response parse as a BaseResponse.
     */
    protected class DestroyAccountHttp extends HttpApiBase<DestroyAccountRequest, Object> {

        @Override
        public Class getClazz() {
            return BaseResponse.class;
        }

        @Override
        public String getApiName() {
            return "log-off";
        }
    }

    /**
     * Adds no fields, so the request carries only what BaseRequest provides.
     */
    protected class DestroyAccountRequest extends BaseRequest {

    }

    private Handler mHandler;
    private DestroyAccountListener listener;

    public interface DestroyAccountListener {
        void onClickBack();
    }

    /**
     * Registers the callback run after a successful deletion and the back navigation.
     */
    public void setOnClickListener(DestroyAccountListener listener) {
        this.listener = listener;
    }
}
