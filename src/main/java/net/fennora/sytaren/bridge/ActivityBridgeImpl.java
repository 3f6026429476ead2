/*
 * Bridges a host FragmentActivity's support back stack and the app's layer, projection and
 * settings services into one navigation API. setFragmentActivity must run first to supply the
 * activity and container id, and release drops the activity again; most fragment operations log
 * and return while it is null. Fragments go into the stack under their getSelfTag(), used both as
 * the fragment tag and as the back stack entry name, so the lookup and pop helpers resolve entries
 * to fragments by that name. Many to* methods build arguments and push a new fragment through
 * addFragment or replaceFragment, while others hand a layer to LayerManager. showOperateOnPhone
 * defers or runs a layer change depending on projection connection state.
 */
package net.fennora.sytaren.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager.BackStackEntry;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CrashReport;
import net.fennora.sytaren.NiLockFloatManager;
import net.fennora.sytaren.PermissionRequestActivity;
import net.fennora.sytaren.RunnableWithName;
import net.fennora.sytaren.TrueMirrorService;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.IBaseActivityImpl;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.common.httpapi.HttpConstants;
import net.fennora.sytaren.common.inter.OnQrScanExecuteListener;
import net.fennora.sytaren.common.orientation.ChangeOrientationHandle;
import net.fennora.sytaren.common.view.NormalWebviewFragment;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.fragment.StatementPageFragment;
import net.fennora.sytaren.fragment.WifiDirectConnectFragment;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.fragment.ImInviteFriendFragment;
import net.fennora.sytaren.im.fragment.ImMainNewFragment;
import net.fennora.sytaren.im.fragment.ImSettingFragment;
import net.fennora.sytaren.im.fragment.JoinRoomFragment;
import net.fennora.sytaren.im.fragment.SelectGroupFragment;
import net.fennora.sytaren.im.mirror.mirrorview.RoomListLayer;
import net.fennora.sytaren.layer.CommonInfoLayer;
import net.fennora.sytaren.layer.CommonNavInfoLayer;
import net.fennora.sytaren.mirror.MirrorOperateOnPhone;
import net.fennora.sytaren.mirror.MirrorTalkieCard;
import net.fennora.sytaren.mirror.vm.VmBackgroundPresenter;
import net.fennora.sytaren.navi.fragment.NavigationMapFragment;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.qr.HWQrFragment;
import net.fennora.sytaren.qr.MixQrBleFragment;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.utils.EasyConnectListenerForVoice;
import net.fennora.sytaren.system.fragment.NaviSettingFragment;
import net.fennora.sytaren.system.fragment.OtaFragment;
import net.fennora.sytaren.system.fragment.personal.HUDMainFragment;
import net.fennora.sytaren.system.fragment.personal.LoginFragment;
import net.fennora.sytaren.system.layer.MirrorLoginLayer;
import net.fennora.sytaren.system.view.fragment.imp.OfflineMapFragment;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WifiUtls;

/**
 * Keeps one host activity at a time. Every back stack helper relies on the entry name matching the
 * fragment tag, which addFragment, addFragmentForResult and replaceFragment keep by passing
 * getSelfTag() to both the add or replace call and addToBackStack.
 */
public class ActivityBridgeImpl implements ActivityBridgeInterface {

    private static final String TAG = "ActivityBridgeImpl";

    /**
     * Set by setFragmentActivity and cleared by release. While null, the fragment methods log and
     * return, but getPresentation and shortCutStartFragment still pass it along as it is.
     */
    private FragmentActivity activity;
    /**
     * Application-wide context used for SpUtil writes, so it stays usable after release clears the
     * activity.
     */
    private final Context context = MainApplication.getInstance();
    /**
     * Container view id for add and replace transactions; it holds 0 until setFragmentActivity is
     * called and is not reset by release.
     */
    private int containerId;
    /**
     * Starts as STANDARD and changes only in onProjectionTypeChanged; getProjectionType returns
     * it.
     */
    private ProjectionType projectionType = ProjectionType.STANDARD;

    /**
     * Pops the top entry and then resumes whatever becomes visible. The fragment below the top is
     * found before the pop, because the pop changes the entry indices. Example: a stack [A, B, C]
     * gives topPa = B, and after the pop B._onResume runs. With a single entry nothing is below,
     * so the host activity's _onResume runs instead.
     */
    @Override
    public void popTopFragment() {
        if (activity == null) {
            L.e(TAG, "popTopFragment() mActivity null");
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int entryCount = fragmentManager.getBackStackEntryCount();
        if (entryCount > 0) {
            Fragment topPa = null;
            if (entryCount > 1) {
                // The entry at count - 2 is the one that becomes the top once the current top is
                // popped.
                BackStackEntry stackEntry = fragmentManager.getBackStackEntryAt(entryCount - 2);
                topPa = fragmentManager.findFragmentByTag(stackEntry.getName());
            }
            try {
                try {
                    FragmentManager mFragmentManager = activity.getSupportFragmentManager();
                    // popBackStack refuses to queue a pop once state is saved, so the private
                    // noteStateNotSaved is invoked by reflection to clear that flag first. If the
                    // reflection fails, it is only logged and the pop is still tried.
                    if (mFragmentManager.isStateSaved()) {
                        Method noteStateNotSaved = FragmentManager.class.getDeclaredMethod("noteStateNotSaved");
                        noteStateNotSaved.setAccessible(true);
                        noteStateNotSaved.invoke(mFragmentManager);
                        L.d(TAG, "resetState invoke success");
                    }
                } catch (Exception ex) {
                    L.e(TAG, ex);
                }
                // popBackStack only queues the pop, so the _onResume calls below run before the
                // pop itself executes.
                fragmentManager.popBackStack();
            } catch (Throwable e) {
                CrashReport.postCatchedException(e);
                L.e(TAG, e);
            }
            // A non-null topPa that is not a BaseFragment gets no resume call, and neither does
            // the activity.
            if (topPa == null) {
                Activity ac = activity;
                if (ac instanceof BaseActivity) {
                    ((BaseActivity)ac)._onResume();
                }
            } else if (topPa instanceof BaseFragment) {
                ((BaseFragment) topPa)._onResume();
            }
        }
    }

    @Override
    public void addDebugFragment() {
        // Delegates entirely to EcManager, and no fragment transaction happens here.
        EcManager.getManager().startDebugPage();
    }

    @Override
    public void addFragment(BaseFragment fragment) {
        // A null bundle leaves the fragment's existing arguments untouched.
        addFragment(fragment, null);
    }

    @Override
    public void addFragment(BaseFragment fragment, Bundle bundle) {
        if (activity == null) {
            L.e(TAG, "replaceFragment() mActivity null");
            return;
        }
        KeyboardStatus.hideKeyboard(activity);
        try {
            // An added fragment is assumed to be on the stack already, so popFragmentTo brings it
            // back to the top instead.
            if (fragment.isAdded()) {
                popFragmentTo(fragment);
            } else {
                Fragment topPa = null;
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                int entryCount = fragmentManager.getBackStackEntryCount();
                if (entryCount > 0) {
                    BackStackEntry stackEntry = fragmentManager.getBackStackEntryAt(entryCount - 1);
                    topPa = fragmentManager.findFragmentByTag(stackEntry.getName());
                }

                // Bundle values are merged into existing arguments, and same-named keys take the
                // new value. Example: existing {from=a} plus {from=b, x=1} gives {from=b, x=1}.
                if (bundle != null) {
                    Bundle localBundle = fragment.getArguments();
                    if (localBundle == null) {
                        fragment.setArguments(bundle);
                    } else {
                        localBundle.putAll(bundle);
                    }
                }
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(containerId, fragment, fragment.getSelfTag());
                fragmentTransaction.addToBackStack(fragment.getSelfTag());
                // commitAllowingStateLoss does not throw after state is saved, but the transaction
                // may then be lost if the activity is recreated.
                fragmentTransaction.commitAllowingStateLoss();
                // The previous top is paused only when it resolved to a BaseFragment. With an
                // empty stack topPa is null and nothing is paused.
                if (topPa instanceof BaseFragment) {
                    ((BaseFragment) topPa)._onPause();
                }
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    @Override
    public void addFragmentForResult(BaseFragment activeFragment, BaseFragment newFragment,
                                     int requestCode, Bundle bundle) {
        if (activity == null) {
            L.e(TAG, "addFragmentForResult() mActivity null");
            return;
        }
        KeyboardStatus.hideKeyboard(activity);
        try {
            if (newFragment.isAdded()) {
                popFragmentTo(newFragment);
            } else {
                // With no prior arguments the given bundle is set as is. Otherwise it is merged,
                // so a non-null bundle is expected on this path.
                Bundle localBundle = newFragment.getArguments();
                if (localBundle == null) {
                    newFragment.setArguments(bundle);
                } else {
                    localBundle.putAll(bundle);
                }
                newFragment.setRequestCode(requestCode);
                newFragment.setFromFragment(activeFragment);
                FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(containerId, newFragment, newFragment.getSelfTag());
                fragmentTransaction.addToBackStack(newFragment.getSelfTag());
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Throwable e) {
            L.e(TAG, e.getMessage());
        }
    }

    @Override
    public void enforceLandscapeOrPortrait(boolean enforceLandscape, int exitImmediate) {
        Application app = MainApplication.getInstance();
        if (!ChangeOrientationHandle.checkDrawOverlay(app)) {
            L.d(TAG, "enforceLandscapeOrPortrait  checkDrawOverlay fail");
            ChangeOrientationHandle.requestOverLay(app);
            return;
        }
        int orientation = enforceLandscape ? 100 : 60;
        ChangeOrientationHandle.setOrientation(orientation, app);
    }

    @Override
    public Fragment findFragmentByTag(String tag) {
        String error;
        if (tag == null || tag.length() <= 0) {
            error = "findFragmentByTag() tag null";
        } else if (activity == null) {
            error = "findFragmentByTag() mActivity null";
        } else {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            int entryCount = fragmentManager.getBackStackEntryCount();
            if (entryCount >= 0) {
                for (int i = entryCount - 1; i >= 0; i--) {
                    String backStackTag = fragmentManager.getBackStackEntryAt(i).getName();
                    if (tag.equals(backStackTag)) {
                        BackStackEntry stackEntry = fragmentManager.getBackStackEntryAt(i);
                        return fragmentManager.findFragmentByTag(stackEntry.getName());
                    }
                }
            }
            return fragmentManager.findFragmentByTag(tag);
        }

        L.e(TAG, error);
        return null;
    }

    @Override
    public List<Fragment> getFragments() {
        if (activity == null) {
            L.e(TAG, "getFragments() mActivity null");
            return null;
        }
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        return fragmentManager.getFragments();
    }

    @Override
    public MirrorBasePresentation getPresentation() {
        // The lookup is keyed on the current activity field even when that field is null.
        return IBaseActivityImpl.getInstance(activity).getPresentation();
    }

    @Override
    public ProjectionType getProjectionType() {
        return projectionType;
    }

    @Override
    public String getSdkVersion() {
        // Returns a fixed string literal and reads no package or build metadata.
        return "5.4.0.0507";
    }

    @Override
    public int getStackFragmentSize() {
        if (activity == null) {
            L.e(TAG, "getStackFragmentSize() mActivity null");
            return 0;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        return fragmentManager.getBackStackEntryCount();
    }

    @Override
    public List<BaseFragment> getStackFragments() {
        if (activity == null) {
            L.e(TAG, "getStackFragments() mActivity null");
            return null;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int entryCount = fragmentManager.getBackStackEntryCount();
        List<BaseFragment> list = null;
        if (entryCount >= 0) {
            list = new ArrayList<>(entryCount);
            for (int i = entryCount - 1; i >= 0; i--) {
                BackStackEntry stackEntry = fragmentManager.getBackStackEntryAt(i);
                Fragment f = fragmentManager.findFragmentByTag(stackEntry.getName());
                list.add((BaseFragment) f);
            }
        }
        return list;
    }

    @Override
    public BaseFragment getTopFragment() {
        if (activity == null) {
            return null;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        if (backStackCount == 0) {
            return null;
        }
        BackStackEntry backEntry = fm.getBackStackEntryAt(backStackCount - 1);
        return (BaseFragment) fm.findFragmentByTag(backEntry.getName());
    }

    @Override
    public BaseFragment getTopFragmentExcludeSpeech() {
        if (activity == null) {
            L.e(TAG, "getTopFragmentExcludeSpeech() mActivity null");
            return null;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int entryCount = fragmentManager.getBackStackEntryCount();
        if (entryCount >= 0) {
            for (int i = entryCount - 1; i >= 0; i--) {
                BackStackEntry stackEntry = fragmentManager.getBackStackEntryAt(i);
                Fragment fragment = fragmentManager.
                        findFragmentByTag(stackEntry.getName());
                if (fragment instanceof BaseFragment) {
                    BaseFragment f = (BaseFragment) fragment;
                    if (!"SpeechFragment".equals(f.getSelfTag()) &&
                            !"SpeechMultiFragment".equals(f.getSelfTag())) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean isShowNiLockView() {
        // Delegates to NiLockFloatManager's current lock view state.
        return NiLockFloatManager.get().isShowingLockView();
    }

    @Override
    public boolean isTopDangerFragment() {
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        if(topActivity instanceof PermissionRequestActivity) {
            return true;
        }
        return false;
    }

    @Override
    public void moveTaskToBack(String reason, boolean nonRoot) {
        L.d(TAG, "moveTaskToBack() reason: " + reason + " nonRoot: " + nonRoot);
        if (activity == null) {
            L.e(TAG, "moveTaskToBack() mActivity null");
            return;
        }
        activity.moveTaskToBack(nonRoot);
    }

    @Override
    public void onProjectionTypeChanged(ProjectionType projectionType) {
        this.projectionType = projectionType;
        if (projectionType == ProjectionType.STANDARD ||
                projectionType == ProjectionType.SPLIT_SCREEN) {
            ActivityStackManager.getInstance().setOpenedPackageName("");
        }
    }

    @Override
    public void onReadyRequestPermission() {
        // Sets VmBackgroundPresenter's skip-toast flag ahead of a permission request, and nothing
        // in this class sets it back.
        VmBackgroundPresenter.get().setSkipToast(true);
    }

    @Override
    public void popAllAMapFragment() {
        if (activity == null) {
            L.e(TAG, "popAllAMapFragment() mActivity null");
            return;
        }
        try {
            // Tags are matched ignoring case, and a null tag never matches. Example: [Home,
            // AMapFragment, Detail] from bottom to top leaves Detail alone at i = 2, then at i = 1
            // pops AMapFragment and Detail, leaving [Home]. If state is already saved, the
            // immediate pop throws and the catch ends the method.
            FragmentManager fm = activity.getSupportFragmentManager();
            int entryCount = fm.getBackStackEntryCount();
            if (entryCount != 0) {
                // popBackStackImmediate with entry i's id pops entry i together with everything
                // above it. A matching tag lower down therefore pops the entries above it as well.
                // The loop count is fixed from the start even as the stack shrinks.
                for (int i = entryCount - 1; i >= 0; i--) {
                    BackStackEntry backEntry = fm.getBackStackEntryAt(i);
                    String tag = backEntry.getName();
                    L.w(TAG, "--------------------Fragment:" + tag);
                    if ("NavigationMapFragment".equalsIgnoreCase(tag)
                            || "AMapFragment".equalsIgnoreCase(tag)) {
                        fm.popBackStackImmediate(backEntry.getId(),
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    @Override
    public void popAllFragment() {
        if (activity == null) {
            L.e(TAG, "popAllFragment() mActivity null");
            return;
        }
        KeyboardStatus.hideKeyboard(activity);
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            int entryCount = fragmentManager.getBackStackEntryCount();
            if (entryCount > 0) {
                L.ps(TAG, "popAllFragment()");
                for (int i = entryCount - 1; i >= 0; i--) {
                    // The entry is read before its pop so that its name can still be logged
                    // afterwards.
                    BackStackEntry stackEntry = fragmentManager.getBackStackEntryAt(i);
                    try {
                        if (!fragmentManager.isStateSaved()) {
                            fragmentManager.popBackStackImmediate();
                        }
                    } catch (Throwable t) {
                        L.e(TAG, t);
                    }
                    L.d(TAG, "popAllFragment() backStackIndex:" + i + " tag:" +
                            stackEntry.getName());
                }
                Activity ac = activity;
                if (ac instanceof BaseActivity) {
                    ((BaseActivity)ac)._onResume();
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    @Override
    public void popAllFragmentByReflect() {
        if (activity == null) {
            L.e(TAG, "popAllFragmentByReflect() mActivity null");
            return;
        }
        KeyboardStatus.hideKeyboard(activity);
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            int entryCount = fragmentManager.getBackStackEntryCount();
            if (entryCount > 0) {
                if (fragmentManager.isStateSaved()) {
                    try {
                        // The reflection targets FragmentActivity itself, so it reads the field
                        // from the superclass even for subclasses. Any failure is logged and leads
                        // to the re-check below.
                        Field fragmentField = FragmentActivity.class.getDeclaredField("mFragments");
                        fragmentField.setAccessible(true);
                        Object mFragment = fragmentField.get(activity);
                        if (mFragment != null) {
                            Method noteStateNotSaved = mFragment.getClass().getDeclaredMethod("noteStateNotSaved");
                            noteStateNotSaved.setAccessible(true);
                            noteStateNotSaved.invoke(mFragment);
                        }
                    } catch (Throwable e) {
                        L.e(TAG, e);
                    }
                }
                boolean stateSaved = fragmentManager.isStateSaved();
                L.ps(TAG, "popAllFragmentByReflect() isStateSaved: " + stateSaved);
                if (!stateSaved) {
                    for (int i = entryCount - 1; i >= 0; i--) {
                        BackStackEntry stackEntry = fragmentManager.getBackStackEntryAt(i);
                        fragmentManager.popBackStackImmediate();
                        L.d(TAG, "popAllFragmentByReflect() backStackIndex:" + i + " tag:" +
                                stackEntry.getName());
                    }

                    Activity ac = activity;
                    if (ac instanceof BaseActivity) {
                        ((BaseActivity)ac)._onResume();
                    }
                }
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    @Override
    public void popAllSpeechFragment() {
        if (activity == null) {
            L.e(TAG, "popAllSpeechFragment() mActivity null");
            return;
        }
        try {
            // Uses the same top-down scan as popAllAMapFragment, but with a case-sensitive
            // substring test. Example: [Home, SpeechFragment, Map] from bottom to top pops
            // SpeechFragment and Map at i = 1, leaving [Home].
            FragmentManager fm = activity.getSupportFragmentManager();
            int entryCount = fm.getBackStackEntryCount();
            if (entryCount != 0) {
                for (int i = entryCount - 1; i >= 0; i--) {
                    BackStackEntry backEntry = fm.getBackStackEntryAt(i);
                    String tag = backEntry.getName();
                    L.w(TAG, "--------------------Fragment " + tag);
                    // Any tag containing "Speech" counts, and a null tag never matches. Because
                    // each pop removes the matching entry and everything above it, a match deep in
                    // the stack also discards everything above it.
                    if (tag != null && (tag.contains("Speech"))) {
                        fm.popBackStackImmediate(backEntry.getId(),
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    @Override
    public void popFragmentTo(BaseFragment fragment) {
        if (activity == null) {
            L.e(TAG, "popFragmentTo() mActivity null");
            return;
        }
        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            int entryCount = fm.getBackStackEntryCount();
            if (entryCount != 0) {
                // The loop stops at i > 0, so the bottom entry is never popped or checked. If the
                // tag is absent, everything except the bottom entry is removed. Example: [A, B, C]
                // with target X leaves [A].
                for (int i = entryCount - 1; i > 0; i--) {
                    BackStackEntry backEntry = fm.getBackStackEntryAt(i);
                    String tag = backEntry.getName();
                    if (fragment.getSelfTag().equals(tag)) {
                        break;
                    } else {
                        fm.popBackStackImmediate();
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    @Override
    public void release() {
        activity = null;
    }

    @Override
    public void removeBackground(BaseFragment fragment) {
        if (activity == null) {
            L.e(TAG, "replaceFragment() mActivity null");
            return;
        }
        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            int entryCount = fm.getBackStackEntryCount();

            if (entryCount != 0) {
                for (int i = entryCount - 1; i >= 0; i--) {
                    BackStackEntry backEntry = fm.getBackStackEntryAt(i);
                    Fragment sf = fm.findFragmentByTag(backEntry.getName());
                    if (sf != null && sf.equals(fragment)) {
                        L.d(TAG, "find: " + sf);
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.remove(sf).commitAllowingStateLoss();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }


    @Override
    public void replaceFragment(BaseFragment fragment) {
        replaceFragment(fragment, null);
    }

    @Override
    public void replaceFragment(BaseFragment fragment, Bundle bundle) {
        if (activity == null) {
            L.e(TAG, "replaceFragment() mActivity null");
            return;
        }
        KeyboardStatus.hideKeyboard(activity);
        try {
            if (fragment.isAdded()) {
                popFragmentTo(fragment);
            } else {
                popAllFragment();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(containerId, fragment, fragment.getSelfTag());
                // Arguments are attached after the replace call but before the commit, which runs
                // later, so the fragment has them when it is created. A null bundle never
                // overwrites existing arguments.
                Bundle localBundle = fragment.getArguments();
                if (localBundle == null) {
                    fragment.setArguments(bundle);
                } else if (bundle != null) {
                    localBundle.putAll(bundle);
                }
                fragmentTransaction.addToBackStack(fragment.getSelfTag());
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    @Override
    public void requestMirrorProjectionPermission() {
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if(activity instanceof FragmentActivity) {
            EcManager.getManager().requestMirrorProjection((FragmentActivity) activity);
            L.e(TAG, "requestMirrorProjectionPermission topActivity = null");
        } else {
            if(this.activity instanceof BaseActivity) {
                ((BaseActivity)this.activity).requestMediaProjection(null);
            }
        }
    }

    @Override
    public void setFragmentActivity(FragmentActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
    }

    @Override
    public void shortCutStartFragment(int fragmentId) {
        MirrorBasePresentation p = IBaseActivityImpl.getInstance(activity).getPresentation();
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).shortCutStartFragment(fragmentId);
        } else if (p != null) {
            p.shortCutStartSpecialFragment(fragmentId);
        } else {
            L.e(TAG, "skip shortCutStartFragment");
        }
    }

    @Override
    public void showOperateOnPhone(final Bundle bundle) {
        L.ps(TAG, "showOperateOnPhone() ->>> bundle: " + bundle);
        Application app = MainApplication.getInstance();
        // The runnable holds only the bundle, not this bridge, so it can still run later after
        // release.
        Runnable runnable = new ShowOperateOnPhoneRunnable(bundle);
        // When isDAProduct() is true, the launch layer page is reset before either path runs.
        if (MediaProjectService.getInstance().isDAProduct()) {
            MirrorBasePresentation.resetLaunchLayerPage();
        }
        PXCForCar pxcForCar = PXCService.getInstance(app).getPXCForCar();
        if (MediaProjectService.getInstance().isProjectionConnected()) {
            if (!pxcForCar.isForegroundState()) {
                PXCService.getInstance(app).getPXCForCar().switchEc2Front(" showOperateOnPhone is not foreground ");
            }
            runnable.run();
        } else if (pxcForCar.isConnecting()) {
            PXCService.getInstance(app).getPXCForCar().switchEc2Front(" showOperateOnPhone ");
            EasyConnectListenerForVoice.getInstance().addOnEasyConnectedDelay(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void showOwnActivityIfHidden() {
        L.d(TAG, "showOwnActivityIfHidden");
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).switchForegroundIfOnBackground();
        } else {
            L.e(TAG, "showOwnActivityIfHidden() mActivity null");
        }
    }

    @Override
    public void showPageOnProjectionConnected(Runnable layerDelegate) {
        if (MediaProjectService.getInstance().isDAProduct()) {
            MirrorBasePresentation.resetLaunchLayerPage();
        }
        OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(layerDelegate);
    }

    @Override
    public void startMirrorProjectionPermission(ActivityResult result) {
        // Forwards the projection permission result to TrueMirrorService.
        TrueMirrorService.startMediaProjection(result);
    }

    @Override
    public void toCommonInfoLayer(Bundle bundle) {
        BaseLayer layer = new CommonInfoLayer();
        if (bundle != null && "navi".equalsIgnoreCase(bundle.getString("editInfo"))) {
            layer = new CommonNavInfoLayer();
        }
        LayerManager.get().add(layer, bundle);
    }

    @Override
    public void toEasyHelpFragment(int helpType, String title) {
        NormalWebviewFragment fragment = new NormalWebviewFragment();
        Bundle args = new Bundle();
        args.putString("title",title);
        args.putBoolean("isChangeTitle",true);
        String url = HttpConstants.getEasyUseHelpUrl(helpType);
        args.putString("url", url);
        addFragment(fragment, args);
    }

    @Override
    public void toHudMainFragment(String from) {
        L.d(TAG, String.format("toQrFragment--(from:%s)", from));
        addFragment(new HUDMainFragment());
    }

    @Override
    public void toSettingBluetooth(Fragment fragment) {
        fragment.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    @Override
    public void toLogin(Bundle bundle) {
        int action = bundle != null ? bundle.getInt("KEY_LOGIN_ACTION", -1) : -1;
        if (action == 1 || action == 2) {
            MirrorTalkieCard.toLoginLayer(bundle);
        } else {
            MirrorLoginLayer layer = new MirrorLoginLayer();
            LayerManager.get().add(layer);
        }
    }

    @Override
    public void toLoginFragment(String from) {
        // The origin is stored before the top check, so it is updated even when no new
        // LoginFragment is pushed.
        SpUtil.put(context, "WhichFragmentFrom", from);
        if (getTopFragment() instanceof LoginFragment) {
            return;
        }
        addFragment(new LoginFragment());
    }

    @Override
    public void toMapFragment(Bundle args) {
        if (args == null) return;
        // Any TO other than 15 or 2 replaces all layers, using NaviLayer while navigation is
        // active and AMapLayer otherwise. The values 15 and 2 instead add an AMapLayer on top of
        // the existing layers. Example: TO = 0 with no navigation calls replaceAll with AMapLayer.
        if (args.getInt("TO") != 15
                && args.getInt("TO") != 2) {
            if (NaviDataManager.isOnNavigation()) {
                LayerManager.get().replaceAll(new NaviLayer(), args);
            } else {
                LayerManager.get().replaceAll(new AMapLayer(), args);
            }
        } else {
            LayerManager.get().add(new AMapLayer(), args);
        }
    }

    @Override
    public void toNaviMapFragment(Bundle args) {
        // Goes through replaceFragment, so the whole back stack is cleared before the map fragment
        // becomes the only entry.
        replaceFragment(new NavigationMapFragment(), args);
    }

    @Override
    public void toNaviSettingFragment(boolean isShowDialog, String from) {
        NaviSettingFragment fragment = new NaviSettingFragment();
        Bundle b = new Bundle();
        b.putString("from", from);
        b.putBoolean("isShowDialog", isShowDialog);
        addFragment(fragment, b);
    }

    @Override
    public void toOfflineMapFragment(String from) {
        OfflineMapFragment fragment = new OfflineMapFragment();
        addFragment(fragment);
    }

    @Override
    public void toOtaFragment() {
        BaseFragment topFragment = getTopFragment();
        if (topFragment instanceof OtaFragment) {
            L.w(TAG, "topFragment is otaFragment return");
            return;
        }
        addFragment(new OtaFragment());
    }

    @Override
    public void toQrFragment(String from) {
        // The listener is null on this path.
        toQrFragment(from, null);
    }

    @Override
    public void toQrFragment(String from, OnQrScanExecuteListener executeListener) {
        L.d(TAG, String.format("toQrFragment--(from:%s)", from));
        SpUtil.put(context, "FromFragment", from);
        BaseFragment fragment;
        if (Config.isMotoOrEasyRide()) {
            fragment = new MixQrBleFragment(executeListener);
        } else {
            L.e(TAG, "");
            if (!WifiUtls.isWifiEnabled(MainApplication.getInstance())) {
                MToast.show("未开启WIFI");
                return;
            } else {
                fragment = new HWQrFragment(executeListener);
            }
        }
        addFragment(fragment);
    }

    @Override
    public void toStatePageFragment(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
            bundle.putInt("style", 1);
        }
        addFragment(new StatementPageFragment(), bundle);
    }

    @Override
    public void toTalkieInviteFriendFragment(String roomId, String from) {
        ImInviteFriendFragment fragment = new ImInviteFriendFragment();
        Bundle args = new Bundle();
        args.putString("roomId", roomId);
        addFragment(fragment, args);
    }

    @Override
    public void toTalkieJoinRoomFragment(String from) {
        JoinRoomFragment fragment = new JoinRoomFragment();
        Bundle args = new Bundle();
        args.putString("from", from);
        addFragment(fragment, args);
    }

    @Override
    public void toTalkieLayer(Bundle args) {
        if (KeyConfig.sdkConfig().isDirectStartTalkie()) {
            LayerManager.get().replaceAll(new RoomListLayer(), args);
        }
    }

    @Override
    public void toTalkieMainFragment() {
        addFragment(new ImMainNewFragment());
    }

    @Override
    public void toTalkieMainFragment(String from) {
        ImMainNewFragment fragment = new ImMainNewFragment();
        Bundle args = new Bundle();
        args.putString("from", from);
        IRoom room = ImDispatcher.get().getCurrentRoom();
        int page = room != null && room.isPrivateRoom()
                && (Page.MAP_FOLLOW.value.equals(from) || Page.MAP_NAVIGATION.value.equals(from))
                ? 1 : 0;
        args.putInt("page", page);
        addFragment(fragment, args);
    }

    @Override
    public void toTalkieSelectGroupFragment(String userId, List<IRoomSnapshot> rooms) {
        SelectGroupFragment fragment = new SelectGroupFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putParcelableArrayList("rooms", (ArrayList) rooms);
        addFragment(fragment, args);
    }

    @Override
    public void toTalkieSettingFragment(String roomId, String from) {
        ImSettingFragment fragment = new ImSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("roomId", roomId);
        addFragment(fragment, bundle);
    }

    @Override
    public void toWifiDirectFragment() {
        addFragment(new WifiDirectConnectFragment());
    }

    /**
     * Named runnable that shows or updates the MirrorOperateOnPhone layer. It is static, so it
     * holds only the bundle.
     */
    private static class ShowOperateOnPhoneRunnable extends RunnableWithName {
        private final Bundle bundle;

        private ShowOperateOnPhoneRunnable(Bundle bundle) {
            super("ShowOperateOnPhoneRunnable");
            this.bundle = bundle;
        }

        @Override
        public void run() {
            Layer layer = LayerManager.get().getTop();
            if (layer instanceof MirrorOperateOnPhone) {
                MirrorOperateOnPhone p = (MirrorOperateOnPhone) layer;
                // Both pages default to -1 when show_page is missing. If the current layer has no
                // arguments, the method returns and changes nothing.
                int page = bundle.getInt("show_page", -1);
                Bundle bundleOld = p.getArguments();
                if (bundleOld == null) return;
                int pageOld = bundleOld.getInt("show_page", -1);
                L.d(TAG, "showOperateOnPhone page = " + page + ",pageOld = " + pageOld);
                // A new layer is built only when exactly one side is page 6, or both differ and
                // either is 6. Otherwise the existing layer gets the new bundle. Example: old 6,
                // new 3 rebuilds; old 3, new 4 calls setBundle; old 6, new 6 calls setBundle.
                boolean isChangeFloatView = (page == 6 || pageOld == 6) && page != pageOld;
                if (isChangeFloatView) {
                    // The existing layer is removed by tag before a fresh one is added with the
                    // new bundle.
                    LayerManager.get().removeBackground("MirrorOperateOnPhone");
                    LayerManager.get().add(new MirrorOperateOnPhone(), bundle);
                } else {
                    p.setBundle(bundle);
                }
            } else {
                // A MirrorOperateOnPhone that exists below the top is removed first. A fresh one
                // is added on top in either case.
                if (LayerManager.get().findLayerByTag("MirrorOperateOnPhone") != null) {
                    LayerManager.get().removeBackground("MirrorOperateOnPhone");
                }
                LayerManager.get().add(new MirrorOperateOnPhone(), bundle);
            }
        }
    }
}
