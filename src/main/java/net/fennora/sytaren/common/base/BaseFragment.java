/*
 * Base fragment for screens hosted by BaseActivity. Unless useThemeBySelf returns true, it listens
 * for phone theme changes from onActivityCreated until onDestroyView. It logs lifecycle steps
 * under its getSelfTag and reports visibility changes from onResume, onPause and
 * setUserVisibleHint through onVisibilityChangedToUser. It also carries a result link: a caller
 * sets fromFragment and a nonzero requestCode, and setResult or setFramgentResult later calls the
 * caller's onFragmentResult.
 */
package net.fennora.sytaren.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;

public abstract class BaseFragment extends Fragment implements OnImPlayingListener, OnThemeChangedListener {
    public static final int FRAGMENT_RESET = -1;
    public static final int FRAGMENT_ADD_NONE = -999;
    public static final int FRAGMENT_ADD_DANGERPERMISSION = -101;
    public static final int FRAGMENT_TO_VIVO = -500;
    
    /**
     * Set in onAttach and used for result delivery and Glide cleanup; it is not cleared on detach.
     */
    public Activity mActivity;
    /**
     * 0 means no result is sent: both result methods call onFragmentResult only for a nonzero
     * code.
     */
    private int requestCode = 0;
    /**
     * Fragment that receives results; when it or mActivity is null, both result methods do
     * nothing.
     */
    private BaseFragment fromFragment;
    
    public boolean isBackgroundTransparent() {
        return false;
    }
    
    @Override
    @MainThread
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the same check as onDestroyView, so the listener added here is the one removed
        // there.
        if (!useThemeBySelf()) {
            ThemeManager.get().addPhoneThemeChangeListener(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only fragments whose visible hint is set report a change, with fromSetUserVisibleHint
        // false because the lifecycle triggered it.
        if (getUserVisibleHint()) {
            onVisibilityChangedToUser(true, false);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            onVisibilityChangedToUser(false, false);
        }
    }
    
    /**
     * 该Fragment可见性发生变化。
     *
     * @param isVisibleToUser 是否可见。
     * @param fromSetUserVisibleHint 是否利用了setUserVisibleHint()设置可见性。
     */
    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean fromSetUserVisibleHint) {
        String currentFragment = getSelfTag();
        // These two tags return early; other fragments also get no behavior from this base
        // implementation unless a subclass overrides it.
        if ("LaunchPageFragment".equals(currentFragment) ||
                "WelcomePageFragment".equals(currentFragment)) {
            return;
        }
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The hint is stored only while a fragment manager is attached, but the visibility
        // callback still fires whenever the fragment is resumed.
        if (super.getFragmentManager() != null) {
            super.setUserVisibleHint(isVisibleToUser);
        }
        if (isResumed()) {
            onVisibilityChangedToUser(isVisibleToUser, true);
        }
    }
    
    public boolean onBackPressed() {
        return false;
    }
    
    @CallSuper
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        L.d(getSelfTag(), "onDestroyView()->>");
        if (!useThemeBySelf()) {
            ThemeManager.get().removePhoneThemeChangeListener(this);
        }
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(getSelfTag(), "onCreate()->>");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d(getSelfTag(), "onDestroy()->>");
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        L.d(getSelfTag(), "onCreateView()->>");
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        L.d(getSelfTag(), "onViewCreated()->>");
    }
    
    public void _onResume() {
    }
    
    public void _onPause() {
    }

    public void onEasyConnect(boolean connected) {

    }

    /**
     * BaseActivity uses this as the fragment tag and back-stack name, and the lifecycle methods
     * here use it as their log tag.
     */
    public abstract String getSelfTag();

    public final void finish() {
        // Delegates removal to ActivityBridge's top-fragment pop rather than to this fragment's
        // own manager.
        ActivityBridge.getImpl().popTopFragment();
    }
    
    @Override
    public void onPlayImStart(String userId) {
    }
    
    @Override
    public void onPlayImPause() {
    }
    
    @Override
    public void onPlayImEnd() {
    }
    
    public final void processBack() {
        // getActivity returns null once the fragment is detached, and then nothing happens.
        FragmentActivity context = getActivity();
        if (context != null) {
            context.onBackPressed();
        }
    }
    
    public void onPXCConnectStateChange(boolean connected) {
    }
    
    public void onWifiDirectChange(boolean enable) {
    }

    /**
     * The fragment above this one (fromId / fromTag) was popped, so this one is on top again.
     */
    public void onTopFragmentPop(int fromId, String fromTag) {
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach, while mActivity still refers to the host.
        GeneralUtil.onClearGlideMemory(mActivity);
        super.onDetach();
    }

    public boolean useThemeBySelf() {
        return false;
    }

    @Override
    public void onThemeChanged(Theme theme) {
    }

    protected int getRequestCode() {
        return requestCode;
    }

    public void setFromFragment(BaseFragment fromFragment) {
        this.fromFragment = fromFragment;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    protected void setFramgentResult(int resultCode, Bundle data) {
        if (fromFragment != null && mActivity != null) {
            // The result is sent only for a nonzero request code, but the back press happens
            // whenever a caller and activity exist, so this screen closes even without a result.
            if (requestCode != 0) {
                fromFragment.onFragmentResult(requestCode, resultCode, data);
            }
            mActivity.onBackPressed();
        }
    }

    protected void setResult(int resultCode, Bundle data) {
        // Same delivery rule as setFramgentResult, but without the back press, so this fragment
        // stays open.
        if (fromFragment != null && mActivity != null) {
            if (requestCode != 0) {
                fromFragment.onFragmentResult(requestCode, resultCode, data);
            }
        }
    }

    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }
}
