/*
 * Gives the app one access point for page navigation, fragment stack, orientation and projection
 * calls, while the actual work lives in a class loaded by name at run time. getImpl lazily builds
 * a single ActivityBridge, whose private constructor tries to create that class reflectively and
 * keeps it in mImpl. Every interface method then forwards to mImpl unchanged. If loading failed,
 * mImpl stays null and each call does nothing or returns a fixed fallback, so callers never have
 * to check whether an implementation exists.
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
import net.fennora.sytaren.utils.L;

public class ActivityBridge implements ActivityBridgeInterface {

    private static final String TAG = "ActivityBridge";

    /**
     * The single shared bridge, created on first use by getImpl and never reset in this class.
     */
    private static ActivityBridgeInterface sInstance;

    /**
     * Target of every forwarded call; null when the implementation class could not be loaded or
     * instantiated, and not assigned again after construction.
     */
    private ActivityBridgeInterface mImpl;

    private ActivityBridge() {
        // Builds the implementation name from this class's full name plus Impl, so
        // net.fennora.sytaren.bridge.ActivityBridge becomes
        // net.fennora.sytaren.bridge.ActivityBridgeImpl; renaming or moving either class breaks
        // the lookup.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class clz = Class.forName(format);
            // newInstance needs an accessible no-argument constructor, and the cast needs the
            // class to implement ActivityBridgeInterface; any exception here is logged and the
            // bridge runs without an implementation.
            mImpl = (ActivityBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static ActivityBridgeInterface getImpl() {
        // Double-checked creation: the outer test avoids taking the lock once the instance exists,
        // and the inner test under the class lock stops two threads from each building one.
        if (null == sInstance) {
            synchronized (ActivityBridge.class) {
                if (null == sInstance) {
                    sInstance = new ActivityBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void addDebugFragment() {
        // Like every void method below, the call is dropped silently when no implementation
        // exists, and the caller gets no sign of it.
        if (null != mImpl) {
            mImpl.addDebugFragment();
        }
    }

    @Override
    public void addFragment(BaseFragment fragment) {
        if (null != mImpl) {
            mImpl.addFragment(fragment);
        }
    }

    @Override
    public void addFragment(BaseFragment fragment, Bundle bundle) {
        // The bundle is passed through as given; what is done with it is left to the
        // implementation.
        if (null != mImpl) {
            mImpl.addFragment(fragment, bundle);
        }
    }

    @Override
    public void addFragmentForResult(BaseFragment target, BaseFragment current, int requestCode, Bundle bundle) {
        // Both fragments, the request code and the bundle go through untouched; without an
        // implementation the target is never added.
        if (null != mImpl) {
            mImpl.addFragmentForResult(target, current, requestCode, bundle);
        }
    }

    @Override
    public void enforceLandscapeOrPortrait(boolean landscape, int fennora_id) {
        if (null != mImpl) {
            mImpl.enforceLandscapeOrPortrait(landscape, fennora_id);
        }
    }

    @Override
    public Fragment findFragmentByTag(String name) {
        // A null result can come either from a missing implementation or from the implementation
        // itself, so callers must handle null.
        if (null != mImpl) {
            return mImpl.findFragmentByTag(name);
        }
        return null;
    }

    @Override
    public List<Fragment> getFragments() {
        // The fallback is null rather than an empty list, so iterating the result needs a null
        // check.
        if (null != mImpl) {
            return mImpl.getFragments();
        }
        return null;
    }

    @Override
    public MirrorBasePresentation getPresentation() {
        if (null != mImpl) {
            return mImpl.getPresentation();
        }
        return null;
    }

    @Override
    public ProjectionType getProjectionType() {
        // Falls back to ProjectionType.STANDARD instead of null, so a switch on the result cannot
        // throw for lack of an implementation.
        if (null != mImpl) {
            return mImpl.getProjectionType();
        }
        return ProjectionType.STANDARD;
    }

    @Override
    public String getSdkVersion() {
        // Reports 1 when no implementation is loaded.
        if (null != mImpl) {
            return mImpl.getSdkVersion();
        }
        return "1";
    }

    @Override
    public int getStackFragmentSize() {
        // Zero without an implementation; getStackFragments covers the same case with null rather
        // than an empty list.
        if (null != mImpl) {
            return mImpl.getStackFragmentSize();
        }
        return 0;
    }

    @Override
    public List<BaseFragment> getStackFragments() {
        if (null != mImpl) {
            return mImpl.getStackFragments();
        }
        return null;
    }

    @Override
    public BaseFragment getTopFragment() {
        // Null fallback, here and in getTopFragmentExcludeSpeech, so callers reaching into the top
        // fragment must check for it.
        if (null != mImpl) {
            return mImpl.getTopFragment();
        }
        return null;
    }

    @Override
    public BaseFragment getTopFragmentExcludeSpeech() {
        if (null != mImpl) {
            return mImpl.getTopFragmentExcludeSpeech();
        }
        return null;
    }

    @Override
    public boolean isShowNiLockView() {
        // Both boolean queries, this one and isTopDangerFragment, fall back to false when there is
        // no implementation.
        if (null != mImpl) {
            return mImpl.isShowNiLockView();
        }
        return false;
    }

    @Override
    public boolean isTopDangerFragment() {
        if (null != mImpl) {
            return mImpl.isTopDangerFragment();
        }
        return false;
    }

    @Override
    public void moveTaskToBack(String reason, boolean nonRoot) {
        // The reason and nonRoot values are forwarded unchanged; the bridge does not log the
        // reason.
        if (null != mImpl) {
            mImpl.moveTaskToBack(reason, nonRoot);
        }
    }

    @Override
    public void onProjectionTypeChanged(ProjectionType projectionType) {
        // Projection changes reach only the implementation; with none, getProjectionType keeps
        // reporting STANDARD whatever was passed here.
        if (null != mImpl) {
            mImpl.onProjectionTypeChanged(projectionType);
        }
    }

    @Override
    public void onReadyRequestPermission() {
        if (null != mImpl) {
            mImpl.onReadyRequestPermission();
        }
    }

    @Override
    public void popAllAMapFragment() {
        if (null != mImpl) {
            mImpl.popAllAMapFragment();
        }
    }

    @Override
    public void popAllFragment() {
        if (null != mImpl) {
            mImpl.popAllFragment();
        }
    }

    @Override
    public void popAllFragmentByReflect() {
        if (null != mImpl) {
            mImpl.popAllFragmentByReflect();
        }
    }

    @Override
    public void popAllSpeechFragment() {
        if (null != mImpl) {
            mImpl.popAllSpeechFragment();
        }
    }

    @Override
    public void popFragmentTo(BaseFragment fragment) {
        if (null != mImpl) {
            mImpl.popFragmentTo(fragment);
        }
    }

    @Override
    public void popTopFragment() {
        if (null != mImpl) {
            mImpl.popTopFragment();
        }
    }

    @Override
    public void release() {
        // Forwards release but keeps both sInstance and mImpl, so later calls through getImpl
        // still reach the same implementation object.
        if (null != mImpl) {
            mImpl.release();
        }
    }

    @Override
    public void removeBackground(BaseFragment fragment) {
        if (null != mImpl) {
            mImpl.removeBackground(fragment);
        }
    }

    @Override
    public void replaceFragment(BaseFragment fragment) {
        if (null != mImpl) {
            mImpl.replaceFragment(fragment);
        }
    }

    @Override
    public void replaceFragment(BaseFragment fragment, Bundle bundle) {
        if (null != mImpl) {
            mImpl.replaceFragment(fragment, bundle);
        }
    }

    @Override
    public void requestMirrorProjectionPermission() {
        if (null != mImpl) {
            mImpl.requestMirrorProjectionPermission();
        }
    }

    @Override
    public void setFragmentActivity(FragmentActivity fragmentActivity, int containerId) {
        // Nothing is stored in the bridge itself; the activity and container id go straight to the
        // implementation.
        if (null != mImpl) {
            mImpl.setFragmentActivity(fragmentActivity, containerId);
        }
    }

    @Override
    public void shortCutStartFragment(int position) {
        if (null != mImpl) {
            mImpl.shortCutStartFragment(position);
        }
    }

    @Override
    public void showOperateOnPhone(Bundle args) {
        if (null != mImpl) {
            mImpl.showOperateOnPhone(args);
        }
    }

    @Override
    public void showOwnActivityIfHidden() {
        if (null != mImpl) {
            mImpl.showOwnActivityIfHidden();
        }
    }

    @Override
    public void showPageOnProjectionConnected(Runnable runnable) {
        if (null != mImpl) {
            // The runnable is handed to the implementation; with no implementation the bridge
            // never runs it.
            mImpl.showPageOnProjectionConnected(runnable);
        }
    }

    @Override
    public void startMirrorProjectionPermission(ActivityResult result) {
        if (null != mImpl) {
            // The ActivityResult is forwarded as received, so the implementation sees the original
            // result code and data.
            mImpl.startMirrorProjectionPermission(result);
        }
    }

    @Override
    public void toCommonInfoLayer(Bundle bundle) {
        if (null != mImpl) {
            mImpl.toCommonInfoLayer(bundle);
        }
    }

    @Override
    public void toEasyHelpFragment(int helpType, String title) {
        if (null != mImpl) {
            mImpl.toEasyHelpFragment(helpType, title);
        }
    }

    @Override
    public void toHudMainFragment(String from) {
        if (null != mImpl) {
            mImpl.toHudMainFragment(from);
        }
    }

    @Override
    public void toLogin(Bundle bundle) {
        if (null != mImpl) {
            mImpl.toLogin(bundle);
        }
    }

    @Override
    public void toSettingBluetooth(Fragment fragment) {
        if (null != mImpl) {
            mImpl.toSettingBluetooth(fragment);
        }
    }

    @Override
    public void toLoginFragment(String from) {
        if (null != mImpl) {
            mImpl.toLoginFragment(from);
        }
    }

    @Override
    public void toMapFragment(Bundle bundle) {
        if (null != mImpl) {
            mImpl.toMapFragment(bundle);
        }
    }

    @Override
    public void toNaviMapFragment(Bundle bundle) {
        if (null != mImpl) {
            mImpl.toNaviMapFragment(bundle);
        }
    }

    @Override
    public void toNaviSettingFragment(boolean isShowDialog, String from) {
        if (null != mImpl) {
            mImpl.toNaviSettingFragment(isShowDialog, from);
        }
    }

    @Override
    public void toOfflineMapFragment(String from) {
        if (null != mImpl) {
            mImpl.toOfflineMapFragment(from);
        }
    }

    @Override
    public void toOtaFragment() {
        if (null != mImpl) {
            mImpl.toOtaFragment();
        }
    }

    @Override
    public void toQrFragment(String from) {
        if (null != mImpl) {
            mImpl.toQrFragment(from);
        }
    }

    @Override
    public void toQrFragment(String type, OnQrScanExecuteListener listener) {
        // Both toQrFragment overloads forward unchanged; without an implementation the listener
        // given here is never called by the bridge.
        if (null != mImpl) {
            mImpl.toQrFragment(type, listener);
        }
    }

    @Override
    public void toStatePageFragment(Bundle bundle) {
        if (null != mImpl) {
            mImpl.toStatePageFragment(bundle);
        }
    }

    @Override
    public void toTalkieInviteFriendFragment(String roomId, String from) {
        if (null != mImpl) {
            mImpl.toTalkieInviteFriendFragment(roomId, from);
        }
    }

    @Override
    public void toTalkieJoinRoomFragment(String from) {
        if (null != mImpl) {
            mImpl.toTalkieJoinRoomFragment(from);
        }
    }

    @Override
    public void toTalkieLayer(Bundle bundle) {
        if (null != mImpl) {
            mImpl.toTalkieLayer(bundle);
        }
    }

    @Override
    public void toTalkieMainFragment() {
        // toTalkieMainFragment is overloaded with and without a source string, and each overload
        // forwards to the matching implementation method.
        if (null != mImpl) {
            mImpl.toTalkieMainFragment();
        }
    }

    @Override
    public void toTalkieMainFragment(String from) {
        if (null != mImpl) {
            mImpl.toTalkieMainFragment(from);
        }
    }

    @Override
    public void toTalkieSelectGroupFragment(String roomId, List<IRoomSnapshot> rooms) {
        if (null != mImpl) {
            mImpl.toTalkieSelectGroupFragment(roomId, rooms);
        }
    }

    @Override
    public void toTalkieSettingFragment(String roomId, String roomName) {
        if (null != mImpl) {
            mImpl.toTalkieSettingFragment(roomId, roomName);
        }
    }

    @Override
    public void toWifiDirectFragment() {
        if (null != mImpl) {
            // Last of the navigation calls; like the rest it returns nothing, so a missing
            // implementation goes unnoticed by the caller.
            mImpl.toWifiDirectFragment();
        }
    }

}
