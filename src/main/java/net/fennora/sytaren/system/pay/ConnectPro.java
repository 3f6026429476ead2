/*
 * Tracks whether the connect feature may be used for the current car. saveConnectPro turns server
 * settings into the paid, trial and switch flags. checkConnectProState runs the server check and
 * then either shows a purchase or trial dialog through ConnectProView or answers the single
 * pending listener. That listener stays held until onPurchasedOrTrialing,
 * onPurchasedFailedOrTrialError or onInterruptPro clears it. Payment results arrive over EventBus
 * on the main thread: the constructor registers for them and onDestroy unregisters. Connection
 * events store the free-channel flag and the car id in shared preferences, and most state changes
 * refresh the watermark.
 */
package net.fennora.sytaren.system.pay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;

import net.fennora.sytaren.common.CarConnectConfirmPresenter;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.httpapi.response.CustomMade2CSetting;
import net.fennora.sytaren.common.inter.ProActionListener;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.pay.view.ConnectProView;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectPro extends BasePro {

    private static final String TAG = "ConnectPro";
    /**
     * The listener of the check in progress. While it is non-null, checkConnectProState returns at
     * once, and every completion path reports once and then nulls it.
     */
    private ProActionListener.OnCheckResultListener checkResultListener;
    private OnSwitchStateChangeListener switchStateChangeListener;
    public String ext_title = "\u9650\u65f6\u7279\u60e0";
    boolean isTrial = false;
    private boolean isSwitchShow = false;
    /**
     * -1 is the reset value. needRemind treats 0 to 2 as the reminder window, and onPurchaseLater
     * treats -1 as having no remaining days.
     */
    int days = -1;
    private boolean isCheckPro = false;

    /**
     * Car ids for which a check was started. Only clearPXCState empties this set.
     */
    private Set<String> huids = new HashSet<>();
    private boolean isPreConnectPayed = false;
    private ConnectProView view = new ConnectProView(this);

    ConnectPro() {
        // Registration lets onEventMainThread receive PayResult events. onDestroy must be called
        // to undo it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public boolean hasCheckPro(String huid) {
        // The huid must be recorded and the check flag still set. For example, after
        // onEasyConnect(false) this returns false even though the huid stays in the set.
        return huids.contains(huid) && isCheckPro;
    }

    void clearPersonalInfo() {
        // On this config nothing is reset. Otherwise the huids set is kept while the flags and
        // days go back to their defaults.
        if (Config.isMotorGy()) return;
        L.d(TAG, "clearPersonalInfo");
        isPreConnectPayed = false;
        isTrial = false;
        isCheckPro = false;
        days = -1;
        CustomChargeManger.getInstance().showWaterPrint();
    }

    public boolean needRemind() {
        // For example, an unpaid user with days = 2 gets a reminder, while days = 3 or days = -1
        // does not. A reminder already shown by the view suppresses it.
        return !isPreConnectPayed && days <= 2 && days >= 0 && !ConnectProView.isLastRemind;
    }

    @Override
    public boolean supportUse(int type, boolean checkConnect) {
        L.d(TAG, "isFree" + checkConnect + ",supportUse isSwitchShow = " + isSwitchShow + ",days = " + days + ",isCheckPro = " + isCheckPro);
        // Without checkConnect, use is always allowed. With the switch shown, paid users pass, and
        // unpaid users pass only while days > 0: days = 5 passes, while days = 0 or -1 fails. With
        // the switch hidden, use is allowed once a check has started.
        if (checkConnect) {
            if (isSwitchShow) {
                return !(days <= 0 && !isPreConnectPayed);
            } else {
                return isCheckPro;
            }
        }
        return true;
    }

    void clearPXCState(boolean isClearFreefill) {
        this.isCheckPro = false;
        huids.clear();
        // Dropping the stored free-channel flag means the next connect writes it anew.
        if (isClearFreefill) {
            SpUtil.remove(MainApplication.getInstance(), "connect_pro_is_free_channel");
        }
    }


    public interface OnSwitchStateChangeListener {
        // 0:显示水印 1：不显示
        @Retention(RetentionPolicy.SOURCE)
        @interface SwitchState {
        }

        int STATE_SHOW_WATER_TRUE = 0;
        int STATE_SHOW_WATER_FALSE = 1;

        void onStateChanged(@SwitchState int state);
    }

    public void setSwitchStateChangeListener(OnSwitchStateChangeListener switchStateChangeListener) {
        this.switchStateChangeListener = switchStateChangeListener;
    }

    public void removeSwitchStateChangeListener() {
        this.switchStateChangeListener = null;
    }

    public int getDays() {
        return days;
    }

    /**
     * @param customerSettings set SharedPreferences
     * @return contact switch to control if show contactPro
     */
    boolean saveConnectPro(CustomMade2CSetting.CustomerSettingsBean customerSettings) {
        // Null settings change nothing and return false. A switch value of "1" sets the switch and
        // stores it. A null, non-numeric or out-of-byte value throws NumberFormatException, which
        // keeps the previous switch state and skips the save.
        if (customerSettings == null) return false;
        isPreConnectPayed = customerSettings.getIs_paid() == 1;
        isTrial = customerSettings.getIs_trial() == 1;
        String switchValue = customerSettings.getSwitch_value();
        try {
            isSwitchShow = Byte.parseByte(switchValue) == 1;
            SpUtil.put(MainApplication.getInstance(), "connect_pro_switch_key", isSwitchShow);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // A null or empty title keeps the current one.
        if (!TextUtils.isEmpty(customerSettings.getExt_title())) {
            ext_title = customerSettings.getExt_title();
        }

        CustomChargeManger.getInstance().showWaterPrint();

        // The listener receives 0 when showWaterPrint returns true and 1 otherwise. Nothing is
        // sent if no listener is set.
        if (CustomChargeManger.getInstance().showWaterPrint()) {
            if (switchStateChangeListener != null) {
                switchStateChangeListener.onStateChanged(OnSwitchStateChangeListener.STATE_SHOW_WATER_TRUE);
            }
        } else {
            if (switchStateChangeListener != null) {
                switchStateChangeListener.onStateChanged(OnSwitchStateChangeListener.STATE_SHOW_WATER_FALSE);
            }
        }

        return isSwitchShow;
    }

    public boolean isPayed() {
        L.d(TAG, String.format("pay log, show2Pay ispay %s", isPreConnectPayed));
        return isPreConnectPayed;
    }

    public void showApplyDialog(Context context, int way, CustomChargeManger.OnApplyListener listener, String huid) {
        L.d(TAG, "showApplyDialog, mUid = " + huid);
        view.showApplyDialog(context, way, listener, huid);
    }

    void showDialog(Context context, int pay_cause, int way, String mUid) {
        L.d(TAG, "showDialog type = " + pay_cause + ",mUid = " + mUid);
        // checkConnectProState passes cause 0 for never trialed, 2 for the last trial days and 3
        // for an expired trial.
        view.showDialog(context, pay_cause, way, mUid);
    }

    /**
     * The car's id as stored on connecting ("channel.HUID"), or "".
     */
    public static String getSaveUUid() {
        return SpUtil.getString(MainApplication.getInstance(), "mUid", "");
    }

    public static boolean isFreeChannel() {
        return isFreeChannel;
    }

    public void onEasyConnect(boolean isConnect) {
        // On connect, only the stand config reads client info. Missing client info, or any other
        // config, stores false for the free channel. On disconnect, the pending listener is
        // dropped without being told.
        if (isConnect) {
            if (Config.isStand()) {
                PXCService pxcService = PXCService.getInstance(MainApplication.getInstance());
                ECP_C2P_CLIENT_INFO clientInfo = pxcService.getPXCForCar().getClientInfo();
                if (clientInfo != null) {
                    isFreeChannel = clientInfo.isFreeVersion();
                    SpUtil.put(MainApplication.getInstance(), "connect_pro_is_free_channel", isFreeChannel);
                    // For example, channel "A" with HUID "123" is stored as "A.123", which
                    // getSaveUUid reads back.
                    String str = clientInfo.getChannel() + "." + clientInfo.getHUID();
                    L.d(TAG, "onEasyConnect isFreeChannel = " + isFreeChannel + ",hardware_id:" + str);
                    SpUtil.put(MainApplication.getInstance(), "mUid", str);
                } else {
                    isFreeChannel = false;
                    L.d(TAG, "clientInfo = null");
                    SpUtil.put(MainApplication.getInstance(), "connect_pro_is_free_channel", false);
                }
            } else {
                isFreeChannel = false;
                L.d(TAG, "onEasyConnect isFreeChannel = false");
                SpUtil.put(MainApplication.getInstance(), "connect_pro_is_free_channel", false);
            }
        } else {
            L.d(TAG, "onEasyConnect reset ");
            isCheckPro = false;
            onInterruptPro();
        }
        CustomChargeManger.getInstance().showWaterPrint();
    }

    @Override
    public void onApplyTrial() {
        // Success lets the pending check pass. Failure ends it with reason 0.
        CustomChargeManger.getInstance().customMade2CApply((isSuccess, errorCode) -> {
            if (isSuccess) {
                L.d(TAG, "onApplyTrial success");
                onPurchasedOrTrialing();
            } else {
                L.d(TAG, "onApplyTrial fail");
                onPurchasedFailedOrTrialError(0);
            }
        }, "connectPro");
    }

    @Override
    public void onInterruptPro() {
        L.d(TAG, "onInterruptPro " + " checkResultListener = " + checkResultListener);
        // Clearing without a callback leaves the caller unanswered, but it lets a new check start.
        if (checkResultListener != null) {
            checkResultListener = null;
        }
    }

    @Override
    public void onPurchase(Context context, int type, int from, String huid) {
        view.onPurchase(context, from, huid);
        // Only type 3 also ends the pending check, with reason 1.
        if (type == 3) {
            onPurchasedFailedOrTrialError(1);
        }
    }

    @Override
    public void onPurchaseLater() {
        // With no days known, a saved true-mirror projection choice is removed and the connect
        // mode is reset before use is refused with reason 1. Any known days count lets use go on.
        if (days == -1) {
            if (selectMirror()) {
                SpUtil.remove(MainApplication.getInstance(), "KEY_SELECT_PROJECTION_SCREEN_TYPE_62");
                CarConnectConfirmPresenter.resetSelectType();
                CarConnectConfirmPresenter.notifyResetConnectMode();
            }
            onPurchasedFailedOrTrialError(1);
        } else {
            onPurchasedOrTrialing();
        }
    }

    private boolean selectMirror() {
        // A missing preference defaults to STANDARD, so this is then false.
        return ProjectionType.convertType(
                SpUtil.getInt(
                        MainApplication.getInstance(),
                        "KEY_SELECT_PROJECTION_SCREEN_TYPE_62",
                        ProjectionType.STANDARD.value())
        ) == ProjectionType.TRUE_MIRROR;
    }

    @Override
    public void dismissDialog() {
        view.dismissDialog();
    }

    @Override
    public void onDismiss() {
        // The listener is kept, so the check stays pending after a dismissal.
        if (checkResultListener != null) checkResultListener.onDismiss();
    }

    void checkConnectProState(Activity activity, ProActionListener.CheckProEntity entity) {
        // If a check is already pending, the new entity's listener is ignored. The flag and huid
        // are recorded before the asynchronous settings request returns.
        if (checkResultListener != null) return;
        checkResultListener = entity.getListener();
        final CustomChargeManger customChargeManger = CustomChargeManger.getInstance();
        isCheckPro = true;
        if (entity.getmHuid() != null) {
            huids.add(entity.getmHuid());
        }
        customChargeManger.customMade2CSetting(entity.getChannel(), isShow -> {
            L.d(TAG, "pay log, isShow = " + isShow + ", isPreConnectPayed = " + isPreConnectPayed + ",isTrial = " + isTrial);
            if (isShow) {
                if (isPreConnectPayed) { // 已付费
                    onPurchasedOrTrialing();
                } else {
                    // When the user has never trialed, dialog 0 is shown and the listener stays
                    // pending until a purchase, trial or later choice resolves it.
                    if (!isTrial) { // 没试用过
                        showDialog(activity, 0, entity.getSource(), entity.getmHuid());
                        entity.getListener().onShowDialog(0);
                    } else {
                        customChargeManger.customMade2CTrial((trialLastDay) -> {
                            L.d(TAG, "day = " + trialLastDay);
                            // For example, 1 day left shows the reminder dialog unless it is
                            // suppressed; -1 shows the expired dialog and reports -1; 5 days lets
                            // use go on.
                            if (trialLastDay <= 2 && trialLastDay >= 0) {
                                if (ConnectProView.isLastRemind || entity.isHideLastRemand()) return;
                                showDialog(activity, 2, entity.getSource(), entity.getmHuid());
                                entity.getListener().onShowDialog(2);
                            } else if (trialLastDay == -1) {
                                showDialog(activity, 3, entity.getSource(), entity.getmHuid());
                                entity.getListener().onShowDialog(-1);
                            } else {
                                onPurchasedOrTrialing();
                            }
                        });
                    }
                }
            } else {
                // The listener may have been cleared by an interrupt meanwhile, in which case
                // nothing is reported.
                if (checkResultListener != null) {
                    checkResultListener.onSupportUse();
                    checkResultListener = null;
                }
            }
        });
    }


    /**
     * Reasons seen here are 0 for a failed trial apply, 1 for a declined or postponed purchase and
     * 2 for a failed payment.
     */
    public void onPurchasedFailedOrTrialError(int result) {
        if (checkResultListener != null) {
            L.d(TAG, "onPurchasedFailedOrTrialError reason=" + result);
            checkResultListener.onNotSupportUse(result);
            this.checkResultListener = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PayResult result) {
        // A successful payment marks the user as paid even when no check is pending. A null result
        // only refreshes the watermark.
        if (result != null) {
            if (result.isSuccess) {
                L.d(TAG, "pay success");
                isPreConnectPayed = true;
                onPurchasedOrTrialing();
            } else {
                L.d(TAG, "pay fail");
                onPurchasedFailedOrTrialError(2);
            }
        }
        CustomChargeManger.getInstance().showWaterPrint();
    }

    void onDestroy() {
        // This pairs with the constructor's registration, so that events stop reaching a discarded
        // instance.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onPurchasedOrTrialing() {
        // This does nothing when no check is pending, so repeated calls report at most once.
        if (checkResultListener != null) {
            L.d(TAG, "onSupportUse");
            checkResultListener.onSupportUse();
            this.checkResultListener = null;
        }
    }
}
