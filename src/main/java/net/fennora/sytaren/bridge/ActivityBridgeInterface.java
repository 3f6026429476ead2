/*
 * Lists the navigation, fragment-stack, orientation, permission and projection operations that
 * ActivityBridge exposes and that the class it loads by name must implement. Callers get an
 * instance from ActivityBridge.getImpl and never see the concrete implementation.
 */
package net.fennora.sytaren.bridge;

import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.inter.OnQrScanExecuteListener;
import net.fennora.sytaren.im.bean.IRoomSnapshot;

public interface ActivityBridgeInterface {

    void addDebugFragment();

    void addFragment(BaseFragment fragment);

    void addFragment(BaseFragment fragment, Bundle bundle);

    void addFragmentForResult(BaseFragment target, BaseFragment current, int requestCode, Bundle bundle);

    void enforceLandscapeOrPortrait(boolean landscape, int fennora_id);

    /**
     * Through ActivityBridge, findFragmentByTag, getFragments, getPresentation, getStackFragments
     * and both top-fragment getters return null when no implementation is loaded.
     */
    Fragment findFragmentByTag(String name);

    List<Fragment> getFragments();

    MirrorBasePresentation getPresentation();

    /**
     * Through the bridge, getProjectionType, getSdkVersion and getStackFragmentSize fall back to
     * STANDARD, 1 and 0 instead of null.
     */
    ProjectionType getProjectionType();

    String getSdkVersion();

    int getStackFragmentSize();

    List<BaseFragment> getStackFragments();

    BaseFragment getTopFragment();

    BaseFragment getTopFragmentExcludeSpeech();

    boolean isShowNiLockView();

    boolean isTopDangerFragment();

    void moveTaskToBack(String reason, boolean nonRoot);

    void onProjectionTypeChanged(ProjectionType projectionType);

    void onReadyRequestPermission();

    void popAllAMapFragment();

    void popAllFragment();

    void popAllFragmentByReflect();

    void popAllSpeechFragment();

    void popFragmentTo(BaseFragment fragment);

    void popTopFragment();

    void release();

    void removeBackground(BaseFragment fragment);

    void replaceFragment(BaseFragment fragment);

    void replaceFragment(BaseFragment fragment, Bundle bundle);

    void requestMirrorProjectionPermission();

    void setFragmentActivity(FragmentActivity fragmentActivity, int containerId);

    void shortCutStartFragment(int position);

    void showOperateOnPhone(Bundle args);

    void showOwnActivityIfHidden();

    /**
     * The Runnable is a callback handed to the implementation; the interface sets no rule on when
     * or on which thread it runs.
     */
    void showPageOnProjectionConnected(Runnable runnable);

    void startMirrorProjectionPermission(ActivityResult result);

    void toCommonInfoLayer(Bundle bundle);

    void toEasyHelpFragment(int helpType, String title);

    void toHudMainFragment(String from);

    void toLogin(Bundle bundle);

    void toSettingBluetooth(Fragment fragment);

    void toLoginFragment(String from);

    void toMapFragment(Bundle bundle);

    void toNaviMapFragment(Bundle bundle);

    void toNaviSettingFragment(boolean isShowDialog, String from);

    void toOfflineMapFragment(String from);

    void toOtaFragment();

    void toQrFragment(String from);

    void toQrFragment(String type, OnQrScanExecuteListener listener);

    void toStatePageFragment(Bundle bundle);

    void toTalkieInviteFriendFragment(String roomId, String from);

    void toTalkieJoinRoomFragment(String from);

    void toTalkieLayer(Bundle bundle);

    void toTalkieMainFragment();

    /**
     * Several methods are overloads that differ only by an extra source string, bundle or
     * listener; none has a default body, so an implementation must supply every overload.
     */
    void toTalkieMainFragment(String from);

    void toTalkieSelectGroupFragment(String roomId, List<IRoomSnapshot> roomSnapshot);

    void toTalkieSettingFragment(String roomId, String roomName);

    void toWifiDirectFragment();

}
