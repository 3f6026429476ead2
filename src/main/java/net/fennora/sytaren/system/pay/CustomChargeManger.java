/*
 * Holds one shared ConnectPro state and calls the charge API on its behalf. customMade2CSetting
 * reads whether the channel's connect_pro switch is on, customMade2CTrial and customMade2CApply
 * read and start the trial, and pay orders a product. Each request sends the channel, the stored
 * hardware id and the user id. The answers update connectPro fields, which showWaterPrint then
 * reads. Results go to the caller's listener, and pay also posts a PayResult on EventBus.
 */
package net.fennora.sytaren.system.pay;

import android.app.Activity;
import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.response.CustomMade2CSetting;
import net.fennora.sytaren.common.inter.ProActionListener;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Paid functions of the phone app ("connect pro"): asks the maker's server whether the car's
 * channel charges for them, whether this car paid or is on trial, applies for the trial and pays.
 * The answer of the server decides; nothing here grants a function by itself.
 */
public class CustomChargeManger implements ProActionListener {
    private static final String TAG = "CustomChargeManger";
    /**
     * Package-visible; this is the switch name looked for in the customer-settings answer.
     */
    static final String SWITCH_CONNECT_PRO = "connect_pro";
    private static volatile CustomChargeManger instance;
    /**
     * Created together with the singleton and shared by every caller; the callbacks below write
     * its isTrial and days.
     */
    private ConnectPro connectPro;

    public interface OnSettingListener {
        void onResult(boolean isShow);
    }

    public interface OnApplyListener {
        void onApply(boolean isSuccess, int errorCode);
    }

    public interface OnTrialListener {
        /**
         * @param trialLastDay days of trial left, -1 when there is none
         */
        void onTrial(int trialLastDay);
    }

    public interface OnPayListener {
        void onPay(boolean isSuccess);
    }

    private CustomChargeManger() {
    }

    public static CustomChargeManger getInstance() {
        // Double-checked locking on the volatile instance: the unlocked check skips the lock once
        // the singleton exists, and the locked check keeps two threads from both creating it.
        if (instance == null) {
            synchronized (CustomChargeManger.class) {
                if (instance == null) {
                    instance = new CustomChargeManger();
                    instance.connectPro = new ConnectPro();
                }
            }
        }
        return instance;
    }

    public ConnectPro getConnectPro() {
        return connectPro;
    }

    @Override
    public void checkPro(Activity activity, CheckProEntity entity) {
        connectPro.checkConnectProState(activity, entity);
    }

    /**
     * The watermark shows on a free-version car whose channel charges for connect pro while this
     * car has neither paid nor a running trial.
     */
    public boolean showWaterPrint() {
        // The stored connect-pro switch, false when nothing was stored.
        boolean switchOn = SpUtil.getBoolean(MainApplication.getInstance(), "connect_pro_switch_key", false);
        // A trial counts only while days are left: isTrial with days 0 or -1 does not hide the
        // watermark.
        boolean trialing = connectPro.isTrial && connectPro.days > 0;
        // Example: free channel, switch stored on, not paid, isTrial true but days 0 gives show =
        // true; the same case with days 3 gives false.
        boolean show = ConnectPro.isFreeChannel() && switchOn && !connectPro.isPayed() && !trialing;
        L.d(TAG, "showWaterPrint " + show);
        return show;
    }

    public void clearPXCState(boolean isClearFreefill) {
        connectPro.clearPXCState(isClearFreefill);
    }

    public void onEasyConnect(boolean isConnect) {
        connectPro.onEasyConnect(isConnect);
    }

    private static String huid() {
        // Empty string when no hardware id was stored.
        return SpUtil.getString(MainApplication.getInstance(), "mUid", "");
    }

    private static JSONObject body(String channel) {
        JSONObject body = new JSONObject();
        try {
            body.put("channel", channel);
            body.put("hardware_id", huid());
            body.put("user_id", Accounts.getUserId(MainApplication.getInstance()));
        } catch (JSONException e) {
            L.e(TAG, e);
        }
        return body;
    }

    /**
     * Reads the paid switches of channel; listener learns whether the connect-pro switch is on.
     * Without an answer the switch last stored is used.
     */
    public void customMade2CSetting(String channel, OnSettingListener listener) {
        ChargeApi<CustomMade2CSetting> api = new ChargeApi<>("customer-settings", CustomMade2CSetting.class);
        api.setBody(body(channel));
        api.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<CustomMade2CSetting>() {
            @Override
            public void onFailure(Throwable e, String rawString) {
                L.e(TAG, "customMade2CSetting failed " + rawString);
                if (listener != null) {
                    listener.onResult(SpUtil.getBoolean(MainApplication.getInstance(), "connect_pro_switch_key", false));
                }
            }

            @Override
            public void onSuccess(CustomMade2CSetting setting, String rawString) {
                // Stays false unless a connect_pro entry is found; if several match, the last one
                // in the list decides, and saveConnectPro stores each of them.
                boolean isShow = false;
                List<CustomMade2CSetting.CustomerSettingsBean> beans = setting == null ? null : setting.getCustomer_settings();
                if (beans != null) {
                    for (CustomMade2CSetting.CustomerSettingsBean bean : beans) {
                        if (SWITCH_CONNECT_PRO.equals(bean.getSwitch_name())) {
                            isShow = connectPro.saveConnectPro(bean);
                        }
                    }
                }
                if (listener != null) {
                    listener.onResult(isShow);
                }
            }
        });
        api.post();
    }

    /**
     * Applies for the free trial of a function (e.g. "connectPro").
     */
    public void customMade2CApply(OnApplyListener listener, String function) {
        // A null class leaves the answer untyped; only success or failure matters here.
        ChargeApi<Object> api = new ChargeApi<>("customer-trial-apply", null);
        JSONObject body = body(net.fennora.sytaren.utils.ChannelUtil.getLinkChannel(MainApplication.getInstance()));
        try {
            body.put("function", function);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
        api.setBody(body);
        api.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<Object>() {
            @Override
            public void onFailure(Throwable e, String rawString) {
                // The server's own code when the failure is a JsonHttpResponseException, otherwise
                // -1; success reports 0.
                int code = e instanceof HttpApiBase.JsonHttpResponseException ? ((HttpApiBase.JsonHttpResponseException) e).getCode() : -1;
                if (listener != null) listener.onApply(false, code);
            }

            @Override
            public void onSuccess(Object jsonObj, String rawString) {
                // The local state becomes a fresh trial of TOTAL_DAYS (7) without asking the
                // server for the count.
                connectPro.isTrial = true;
                connectPro.days = BasePro.TOTAL_DAYS;
                // The listener hears of success only after connectPro is updated, so it can read
                // the new days at once.
                if (listener != null) listener.onApply(true, 0);
            }
        });
        api.post();
    }

    /**
     * Asks how many trial days are left; the count is kept on the connect-pro state.
     */
    public void customMade2CTrial(OnTrialListener listener) {
        ChargeApi<Object> api = new ChargeApi<>("customer-trial", null);
        api.setBody(body(net.fennora.sytaren.utils.ChannelUtil.getLinkChannel(MainApplication.getInstance())));
        api.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<Object>() {
            @Override
            public void onFailure(Throwable e, String rawString) {
                // A failed query sets the count to -1, so showWaterPrint no longer sees a running
                // trial.
                connectPro.days = -1;
                if (listener != null) listener.onTrial(-1);
            }

            @Override
            public void onSuccess(Object jsonObj, String rawString) {
                int days = -1;
                try {
                    // last_days is read from the top level of the raw answer text; a missing key,
                    // or text that is not JSON, leaves -1.
                    days = new JSONObject(rawString).optInt("last_days", -1);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
                connectPro.days = days;
                if (listener != null) listener.onTrial(days);
            }
        });
        api.post();
    }

    /**
     * Orders product id; the outcome is posted as a PayResult and handed to listener.
     */
    public void pay(Context context, String id, int payType, OnPayListener listener) {
        ChargeApi<Object> api = new ChargeApi<>("pay", null);
        JSONObject body = body(net.fennora.sytaren.utils.ChannelUtil.getLinkChannel(MainApplication.getInstance()));
        try {
            body.put("product_id", id);
            body.put("pay_type", payType);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
        api.setBody(body);
        api.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<Object>() {
            @Override
            public void onFailure(Throwable e, String rawString) {
                finish(false);
            }

            @Override
            public void onSuccess(Object jsonObj, String rawString) {
                boolean paid = false;
                try {
                    // Only is_paid equal to 1 counts as paid; 0, a missing key or unparsable text
                    // give false.
                    paid = new JSONObject(rawString).optInt("is_paid", 0) == 1;
                } catch (Exception e) {
                    L.e(TAG, e);
                }
                finish(paid);
            }

            // Both outcomes end here, so each answer gives one PayResult event and one listener
            // call with the same value.
            private void finish(boolean paid) {
                L.d(TAG, "pay " + id + " paid=" + paid);
                EventBus.getDefault().post(new PayResult(paid));
                if (listener != null) listener.onPay(paid);
            }
        });
        api.post();
    }

    /**
     * One call of the maker's charge API; the answer's context is read as T (or handed on as text
     * when clazz is null).
     */
    static class ChargeApi<T> extends HttpApiBase<Object, T> {
        private final String apiName;
        private final Class<T> clazz;

        ChargeApi(String apiName, Class<T> clazz) {
            this.apiName = apiName;
            this.clazz = clazz;
        }

        @Override
        protected Class<T> getClazz() {
            // May return null, because the trial, apply and pay calls pass no class.
            return clazz;
        }

        @Override
        public String getApiName() {
            return apiName;
        }
    }
}
