/*
 * Shows an account-deletion screen as a mirror layer, with a layout chosen by orientation. The
 * confirm button opens a confirmation dialog. Accepting it either unbinds the TBox first and waits
 * for the unbind callback, when Config.isMotorGy() holds and a TBox is bound, or posts the
 * "log-off" request straight away. A successful post releases the account, shows a toast, and
 * after 500 ms pops the layer and notifies the registered listener. A failure at either step
 * dismisses the loading indicator, shows a failure toast and reports false; the TBox listener is
 * added only on the unbind path and removed in onDestroy.
 */
package net.fennora.sytaren.system.layer;

import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.bridge.TBoxBridge;
import net.fennora.sytaren.bridge.TBoxBridgeInterface;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.BaseRequest;
import net.fennora.sytaren.common.httpapi.response.BaseResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class DestroyAccountLayer extends BaseLayer {
    protected RelativeLayout mRlLeft;
    protected TextView mTvTitle;
    protected TextView mConfirm;
    private DestroyAccountListener listener;
    private Handler mHandler;
    private MirrorStandardDialog confirmDialog;

    @Override
    public int getLayoutId() {
        // Picks the landscape layout when OrientationManager reports landscape for the current
        // context, otherwise the portrait one.
        return ((OrientationManager.get().isLand(getContext())) ? R.layout.layer_destroy_account_land : R.layout.layer_destroy_account);
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        // A Handler built without arguments binds to the looper of the thread running onCreate; it
        // is used later to delay navigation after a successful deletion.
        mHandler = new Handler();
        mRlLeft = (RelativeLayout) view.findViewById(R.id.rl_left);
        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mConfirm = (TextView) view.findViewById(R.id.tv_destroy_account_confirm);
        // Both clickable views share one single-click listener, which dispatches by view id.
        mRlLeft.setOnClickListener(mSingleClickListener);
        mConfirm.setOnClickListener(mSingleClickListener);
        mTvTitle.setText(R.string.system_personal_destroy_account);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the TBox listener so unbind results arriving after the layer is destroyed no
        // longer reach onUnbindResult.
        TBoxBridge.getImpl().removeOnTBoxStatusChangedListener(onTBoxStatusChangedListener);
    }

    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.rl_left) {
                LayerManager.get().pressMirrorBack();
            } else if (v.getId() == R.id.tv_destroy_account_confirm) {
                showDialog();
            }
        }
    };
    public void setTopTitle(){
        mTvTitle.setText(R.string.system_personal_destroy_account);
    }
    /**
     * 显示提示框
     */
    protected void showDialog(){
        // Builds a new dialog only when none exists or the previous one is no longer showing, so
        // repeated taps do not stack dialogs.
        if(confirmDialog == null || !confirmDialog.isShowing()){
            confirmDialog = DialogFactory.createDialog(getContext(), MirrorStandardDialog.class);
            // createDialog may return null, in which case nothing is shown.
            if(confirmDialog != null) {
                confirmDialog.setTitle(R.string.hint);
                confirmDialog.setEnterText(R.string.system_personal_details_destroy_account_confirm);
                confirmDialog.setContent(R.string.system_personal_details_destroy_account_tip_info);
                confirmDialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        // On this path the loading indicator is shown and the unbind is requested;
                        // the flow continues in onUnbindResult once the listener receives the
                        // result.
                        if (Config.isMotorGy() && TBoxBridge.getImpl().isBinded()) {
                            MirrorLoadingUtils.show(getContext());
                            TBoxBridge.getImpl().unboundTbox(false);
                            TBoxBridge.getImpl().addOnTBoxStatusChangedListener(onTBoxStatusChangedListener);
                        } else {
                            // Without a bound TBox, or off MotorGy, the log-off request is sent
                            // directly, and no loading indicator is shown first.
                            netDestroyAccount();
                        }
                    }
                });
                confirmDialog.show();
            }
        }
    }

    private TBoxBridgeInterface.OnTBoxStatusChangedListener onTBoxStatusChangedListener = new TBoxBridgeInterface.OnTBoxStatusChangedListener() {
        @Override
        public void onTBoxIdChanged(String tboxId) {

        }

        @Override
        public void onUnbindResult(boolean result) {
            L.d(TAG(), "onUnbindResult() " + result);
            // A successful unbind continues to the server-side deletion; a failed one ends the
            // flow here and reports false to the listener.
            if (result) {
                netDestroyAccount();
            } else {
                MirrorLoadingUtils.dismiss();
                MToast.show(R.string.system_personal_details_destroy_account_failure);
                if (listener != null) {
                    listener.onDestroyAccountResult(false);
                }
            }
        }
    };

    private void netDestroyAccount() {
        // Posts an empty DestroyAccountRequest; the response body is typed Object, so only success
        // or failure matters.
        DestroyAccountRequest request = new DestroyAccountRequest();
        DestroyAccountHttp http = new DestroyAccountHttp();
        http.setBody(request);
        http.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, String message) {
                MirrorLoadingUtils.dismiss();
                CToast.show(R.string.system_personal_details_destroy_account_success);
                // Local account state is cleared before any navigation happens.
                AccountManagermentLayer.releaseAccount();
                // After 500 ms the layer is popped, then the listener gets onClickBack followed by
                // onDestroyAccountResult(true); the Runnable keeps this layer referenced until it
                // runs.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LayerManager.get().pressMirrorBack();
                        if (listener != null) {
                            listener.onClickBack();
                            listener.onDestroyAccountResult(true);
                        }
                    }
                }, 500);
            }

            @Override
            public void onFailure(Throwable t, String message) {
                MirrorLoadingUtils.dismiss();
                MToast.show(R.string.system_personal_details_destroy_account_failure);
                // The base failure handling runs after the toast, and the listener is told false
                // afterwards.
                super.onFailure(t, message);
                if (listener != null) {
                    listener.onDestroyAccountResult(false);
                }
            }
        });
        http.post();
    }

    /**
     * Despite its name, this stores the DestroyAccountListener for back and result callbacks; only
     * one is kept, and a later call replaces it.
     */
    public void setOnClickListener(DestroyAccountListener listener) {
        this.listener = listener;
    }

    @Override
    public String TAG() {
        return "DestroyAccountLayer";
    }

    /**
     * Callbacks to the host: onClickBack only after a successful deletion, and
     * onDestroyAccountResult with the outcome of the unbind or the log-off step.
     */
    public interface DestroyAccountListener {
        void onClickBack();

        void onDestroyAccountResult(boolean isSuccess);
    }

    /**
     * Adds no fields, so only what BaseRequest carries is sent.
     */
    protected class DestroyAccountRequest extends BaseRequest {

    }

    /**
     * Binds the request to the "log-off" API name and parses responses as BaseResponse.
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
}
