/*
 * Decides whether a head unit must pass a Pro check before it is taken off the refusal list, and
 * keeps a process-wide selected projection type with its reset listeners. updateClientInfo sets
 * proRequired and stores the head-unit id and channel. When onRefresh receives code 11,
 * checkProIfNeeded runs on a pool thread. That method either calls onSupportUse at once (no
 * network, no Pro needed or no check listener) or asks the top BaseActivity's ProActionListener to
 * check, with this object as the result listener. onSupportUse removes the stored id from
 * ClientVerify's refusal list.
 */
package net.fennora.sytaren.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.inter.ProActionListener;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

public class CarConnectConfirmPresenter
        implements PersonalInfoChangeManager.RefreshListener, ProActionListener.OnCheckResultListener {
    /**
     * Static, so listeners live as long as the process; addResetListener skips duplicates, so each
     * listener is notified at most once per reset.
     */
    private static final List<OnConnectModeResetListener> resetListeners = new ArrayList<>();

    public static final int defaultMode = 0;
    /**
     * Read once when the class loads, defaulting to STANDARD when the key is absent;
     * resetSelectType reads it again.
     */
    private static ProjectionType selectedType = ProjectionType.convertType(SpUtil.getInt(MainApplication.getInstance(), "KEY_SELECT_PROJECTION_SCREEN_TYPE_62", ProjectionType.STANDARD.value()));

    private boolean proRequired = false;    //是否需要Pro

    public static void addResetListener(OnConnectModeResetListener listener) {
        if (!resetListeners.contains(listener)) {
            resetListeners.add(listener);
        }
    }

    public static void notifyResetConnectMode() {
        // A listener that calls removeResetListener from onResetSelectMode makes this ArrayList
        // iterator throw ConcurrentModificationException.
        Iterator<OnConnectModeResetListener> iterator = resetListeners.iterator();
        while (iterator.hasNext()) {
            OnConnectModeResetListener listener = iterator.next();
            listener.onResetSelectMode();
        }
    }

    public static void removeResetListener(OnConnectModeResetListener listener) {
        resetListeners.remove(listener);
    }

    public interface OnConnectModeResetListener {
        void onResetSelectMode();
    }

    public static void resetSelectType() {
        selectedType = ProjectionType.convertType(SpUtil.getInt(MainApplication.getInstance(), "KEY_SELECT_PROJECTION_SCREEN_TYPE_62", ProjectionType.STANDARD.value()));
    }


    @Override
    public boolean onRefresh(int code) {
        // Code 11 starts the Pro check off the caller's thread and returns true; code 15 returns
        // true without work; any other code returns false.
        if (code == 11) {
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(this::checkProIfNeeded);
            return true;
        }
        return code == 15;
    }

    @Override
    public void onShowDialog(int i) {

    }

    /**
     * 检查Pro状态
     */
    private void checkProIfNeeded() {
        // With no network, the head unit is treated as allowed straight away.
        if (!NetUtils.isOpenNetWork(MainApplication.getInstance())) {//无网络
            onSupportUse();
            return;
        }

        Activity topApp = CheckFrontAppUtils.getCurrentActivity();
        // If the top activity is not a BaseActivity, nothing happens: neither a check nor
        // onSupportUse.
        if (topApp instanceof BaseActivity) {
            ProActionListener checkProListener = ((BaseActivity) topApp).getProActionListener();
            // A scope of 4 when Pro is required, 0 otherwise; 0 goes straight to onSupportUse.
            int um = proRequired ? 4 : 0;//检查范围
            if (um == 0 || checkProListener == null) {
                onSupportUse();
                return;
            }
            L.d("CarConnectConfirmPresenter", "checkPro");
            ProActionListener.CheckProEntity entity = new ProActionListener.CheckProEntity(this);
            entity.setType(um);
            entity.setChannel(channel);
            entity.setmHuid(huid);
            entity.setHideLastRemand(true);
            entity.setSource(1);
            checkProListener.checkPro(topApp, entity);
        }
    }

    private String huid;
    private String channel;

    CarConnectConfirmPresenter(Context context) {
        // Only registers while logged out, so an instance created after login never receives
        // onRefresh through this path.
        if (TextUtils.isEmpty(Accounts.getToken(context))) {//未登录，需要监听登录动作
            PersonalInfoChangeManager.get().addListener(this);
        }
    }

    /**
     * 更新车机信息
     */
    void updateClientInfo(ECP_C2P_CLIENT_INFO clientInfo) {
        // Example: in standard mode, channel "21304" or a unit without touch support sets
        // proRequired to true. This branch never sets it back to false, so it stays true for later
        // client infos until a non-standard type overwrites it.
        if (selectedType == ProjectionType.STANDARD) {//标准投射
            if ("21304".equalsIgnoreCase(clientInfo.getChannel()) || !clientInfo.isSupportScreenTouch()) {//渠道21304或不支持触摸时需要Pro
                proRequired = true;
            }
        } else {
            // In any non-standard mode, Pro is required only for TRUE_MIRROR.
            proRequired = selectedType == ProjectionType.TRUE_MIRROR;//真镜像
        }
        this.huid = clientInfo.getHUID();
        this.channel = clientInfo.getChannel();
    }

    @Override
    public void onSupportUse() {
        // An empty or null id is skipped, so onSupportUse does nothing until updateClientInfo has
        // stored an id.
        if (!TextUtils.isEmpty(huid)) {
            ClientVerify.removeRefuseList(huid);
        }
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onNotSupportUse(int reasonCode) {

    }
}
