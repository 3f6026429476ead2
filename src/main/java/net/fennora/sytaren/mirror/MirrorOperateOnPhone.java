/*
 * Shows a placeholder mirror layer while the real page opens as a fragment in the top activity.
 * The "show_page" value in the arguments chooses the page: 1 is the personal center, 3 is
 * create-or-join, and 6 is the dangerous-permission page. setupPageFromArguments reads it at
 * creation, openPage adds the fragment on the main thread, and setBundle applies new arguments to
 * a layer that already exists. The fragments get callbacks that send back presses to LayerManager
 * and set the shared fields switchEcBackground, permissionSuccess and fromWhich. onDestroy reads
 * those fields to decide whether to pop fragments, pop this layer and call switchEc2Background.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.bluetoothpair.AutoPairCover;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.fragment.DangerShadeActionCallback;
import net.fennora.sytaren.im.fragment.ImCreateOrJoinFragment;
import net.fennora.sytaren.im.fragment.TalkieShadeActionCallback;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.permission.DangerousPermissionFragment;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.system.fragment.personal.PersonalCenterFragment;
import net.fennora.sytaren.system.fragment.personal.PersonalShadeActionCallback;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.ScreenUtils;
import net.fennora.sytaren.view.DangerousPermissionView;

public class MirrorOperateOnPhone extends BaseLayer {
    /**
     * Keys that setBundle copies from an incoming bundle into this layer's own arguments, so a
     * later reopen through resumeTask sees them.
     */
    public static final String KEY_DATA = "KEY_DATA";
    public static final String KEY_LOGIN_ACTION = "KEY_LOGIN_ACTION";
    /**
     * -1 means no page. Values 1, 3 and 6 open a fragment in openPage. Value 5 only shows the
     * placeholder, and any other value passes the guard but matches no case, so nothing opens.
     */
    private int showPage = -1;
    private View defaultView;

    /**
     * onDestroy switches to background only while this is true. It is cleared when the danger
     * callback gets "showCover", and set again by onBackPressed or setSwitchECBackground.
     */
    private boolean switchEcBackground = true;
    private TextView nameView;
    private TextView backView;
    private DangerousPermissionView dangerPermissionView;
    /**
     * Read from "from_which" in showDangerFragment, which defaults to 2 there. It stays 0 if that
     * method never runs. onDestroy tests it against 2 and -1.
     */
    private int fromWhich;
    private boolean permissionSuccess;

    /**
     * Reads showPage and the arguments when it runs, not when it is created, so changes made by
     * setBundle in the meantime are used. onDestroy unregisters it so a late resume cannot reopen
     * a page for a layer that is gone.
     */
    private final Runnable resumeTask = ()-> {
        Bundle data = getArguments();
        if (data != null) {
            openPage(showPage, data);
        }
    };

    private final PersonalShadeActionCallback personalCallback = new PersonalShadeActionCallback() {
        @Override
        public void onExecute(Bundle bundle) {
        }

        @Override
        public void onBack() {
            L.d(TAG(), "onBack click");
            onBackClicked();
        }
    };


    private final TalkieShadeActionCallback talkieCallback = new TalkieShadeActionCallback() {

        @Override
        public void onExecute() {
            // During navigation every layer is replaced with the navigation layer. Otherwise only
            // the top layer is replaced with the map layer, and it gets Type 5.
            if (NaviDataManager.isOnNavigation()) {
                LayerManager.get().replaceAll(new NaviLayer());
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("Type", 5);
                LayerManager.get().replace(new AMapLayer(), bundle);
            }
        }

        @Override
        public void onBack() {
            onBackClicked();
        }
    };

    private final DangerShadeActionCallback dangerCallback = new DangerShadeActionCallback() {

        @Override
        public void onExecute(Bundle bundle) {
            // Only an explicit true "showCover" clears the flag, and that stops onDestroy from
            // switching to background. A null bundle or a missing key leaves the flag unchanged.
            if (bundle != null && bundle.getBoolean("showCover")) {
                switchEcBackground = false;
            }
        }

        @Override
        public void onBack(boolean success) {
            L.d(TAG(), "dangerCallback: " + success + " top layer: " + LayerManager.get().getTop());
            permissionSuccess = success;
            // Acts only while the mirror danger view is visible. If this layer is on top, the view
            // is hidden and the layer popped. If no layer is on top, it switches to background,
            // but only when projection is connected on a DA product. Any other top layer is left
            // alone.
            if (dangerPermissionView.getVisibility() == View.VISIBLE) {
                Layer layer = LayerManager.get().getTop();
                if (layer instanceof MirrorOperateOnPhone) {
                    dangerPermissionView.setVisibility(View.GONE);
                    LayerManager.get().pop();
                } else if (layer == null) {
                    if (MediaProjectService.getInstance().isProjectionConnected() && MediaProjectService.getInstance().isDAProduct()) {
                        PXCService.getInstance(getContext()).getPXCForCar().switchEc2Background("onDangerFragment onBack");
                    }
                }
            }
        }
    };

    /**
     * Every back action in this layer, from the button, the callbacks and the danger view, goes
     * through LayerManager's mirror back.
     */
    private void onBackClicked() {
        LayerManager.get().pressMirrorBack();
    }

    /**
     * Given to the danger view as its callback, so the view is hidden before the back action runs.
     */
    private void hideDangerAndBack() {
        dangerPermissionView.setVisibility(View.GONE);
        onBackClicked();
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        defaultView = view.findViewById(R.id.v_default);
        nameView = view.findViewById(R.id.tv_name);
        backView = view.findViewById(R.id.tv_back);
        dangerPermissionView = view.findViewById(R.id.view_danger_permission);
        dangerPermissionView.setCallback(this::hideDangerAndBack);
        // In portrait only, the title and back label get top margins of 14dp and 20dp, converted
        // to pixels. The layout params are changed in place.
        final boolean isPort = OrientationManager.get().isPort(getContext());
        if (isPort) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) nameView.getLayoutParams();
            params.topMargin = ScreenUtils.dp2px(getContext(), 14);
            params = (ConstraintLayout.LayoutParams) backView.getLayoutParams();
            params.topMargin = ScreenUtils.dp2px(getContext(), 20);

        }

        // Must run after the view lookups above, because it changes dangerPermissionView and
        // defaultView.
        setupPageFromArguments();

        view.findViewById(R.id.tv_back).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onBackClicked();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.ps(TAG(), "destroy");
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        // Everything below needs the top activity to be a BaseActivity. Otherwise the method only
        // logs.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).removeOnResumeFinish(resumeTask);

            BaseFragment fragment = ActivityBridge.getImpl().getTopFragment();
            L.d(TAG(), "onDestroy page = " + showPage + ", isShowing = " + ((BaseActivity) activity).isShowing());
            // Fragment cleanup happens only when a page was requested, so a layer created with
            // show_page -1 skips it.
            if (showPage != -1) {
                boolean isAllPermissionSuccess = DangerPermissionCheckHelper.isAllPermissionSuccess();
                L.d(TAG(), "topFragment = " + fragment + ", isAllPermissionSuccess:" + isAllPermissionSuccess);
                // When an AutoPairCover is the top cover view, the fragments are left untouched.
                if (((BaseActivity) activity).getCoverRoot() != null &&
                        ((BaseActivity) activity).getCoverRoot().getTopView() instanceof AutoPairCover) {
                    L.d("MirrorOperateOnPhone", "onDestroy() ->  topView is AutoPairCover");
                } else {
                    if (fragment instanceof DangerousPermissionFragment) {
                        // The danger fragment is popped only while some permission is still
                        // missing. If all are granted it stays. The pop is posted to the main
                        // thread with a 100 ms delay.
                        if (!isAllPermissionSuccess) {
                            CBThreadPoolExecutor.runOnMainThread(() -> ActivityBridge.getImpl().popTopFragment(), 100);
                        }
                    } else {
                        // Any other top fragment leads to all fragments being popped after 100 ms.
                        // If the danger page came with from_which 2 and this layer is still on
                        // top, the layer is popped and switches to background at once.
                        CBThreadPoolExecutor.runOnMainThread(() -> ActivityBridge.getImpl().popAllFragment(), 100);
                        if (fromWhich == 2 && (LayerManager.get().getTop() instanceof MirrorOperateOnPhone)) {
                            LayerManager.get().pop();
                            PXCService.getInstance(getContext()).getPXCForCar().switchEc2Background("onDestroy - first request permission success");
                        }
                    }
                }
            }
            L.d(TAG(), "onDestroy LayerCount() = " + LayerManager.get().getLayerCount() + ",mPermissionSuccess = " + permissionSuccess);
            boolean isToOpenApp = false;
            // isToOpenApp is true when the page last recorded as opened maps to known app info.
            int currentPage = ActivityStackManager.getInstance().getOpenedPage();
            if (AppInfoManager.getInstance().getAppInfoByEcpAppPage(currentPage) != null) {
                L.e("MirrorOperateOnPhone", "is to open app");
                isToOpenApp = true;
            }
            // The background switch is skipped only when all three hold: an app is being opened,
            // fromWhich is -1 and the permission succeeded. With fromWhich 2, for example, the
            // check below always runs. It switches only when no layers remain, the flag is set and
            // the product is DA.
            if (!isToOpenApp || fromWhich != -1 || !permissionSuccess) {
                if (LayerManager.get().getLayerCount() == 0 && switchEcBackground && PXCService.getInstance(getContext()).getPXCForCar().isDAProduct()) {
                    if (LayerManager.get().getTop() instanceof MirrorOperateOnPhone) {
                        LayerManager.get().pop();
                    }
                    PXCService.getInstance(getContext()).getPXCForCar().switchEc2Background("onDestroy - getLayerCount() == 0");
                }
            } else {
                L.d(TAG(), "open App skip switch background");
            }
        } else {
            L.d(TAG(), "onDestroy CheckFrontAppUtils activity is null ");
        }
    }

    @Override
    public String TAG() {
        return "MirrorOperateOnPhone";
    }

    @Override
    public int containerId() {
        return R.id.mirror_full_container;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_operate_on_phone;
    }

    /**
     * Returns the last page from the arguments or from setBundle, and logs it.
     */
    public int getPage() {

        L.d(TAG(), "current page = " + showPage);

        return showPage;
    }

    /**
     * The bundle must not be null, because it is read right away. The method brings the activity
     * to the foreground and closes the speech dialog if the voice presenter is alive. If a danger
     * fragment is already on top, it is reused: its view and callback are wired again and its
     * onResume is called directly, not added again. The danger view is shown with the same
     * fromWhich that the fragment received.
     */
    private void showDangerFragment(Bundle bundle) {
        L.d("MirrorOperateOnPhone", " page showDangerFragmentAndView");
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).switchForegroundIfOnBackground();
            if (VoicePresenter.getPresenter().isAlive()) {
                VoiceBridge.getImpl().dismissSpeechDialog();
            }
            fromWhich = bundle.getInt("from_which", 2);
            if (!(ActivityBridge.getImpl().getTopFragment() instanceof DangerousPermissionFragment)) {
                DangerousPermissionFragment fragment = new DangerousPermissionFragment();
                fragment.setMirrorDangerView(dangerPermissionView);
                fragment.setShadeAction(dangerCallback);
                ActivityBridge.getImpl().addFragment(fragment, bundle);
                L.d(TAG(), "add dangerFragment");
            } else {
                DangerousPermissionFragment fragment = (DangerousPermissionFragment) ActivityBridge.getImpl().getTopFragment();
                fragment.setMirrorDangerView(dangerPermissionView);
                fragment.setShadeAction(dangerCallback);
                fragment.onResume();
                L.d(TAG(), "onResume dangerFragment");
            }
            dangerPermissionView.setVisibilityAndFrom(View.VISIBLE, fromWhich);
        }

    }


    /**
     * Runs on the main thread. For pages 1 and 3, a fragment is added only if one of the same type
     * is not already on top, so repeat calls do not stack copies.
     */
    private void openPage(int page, Bundle bundle) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            switch (page) {
                case 1:
                    if (!(ActivityBridge.getImpl().getTopFragment() instanceof PersonalCenterFragment)) {
                        PersonalCenterFragment fragment = new PersonalCenterFragment();
                        fragment.setShadeAction(personalCallback);
                        ActivityBridge.getImpl().addFragment(fragment);
                    }
                    break;
                case 3: {
                    if (!(ActivityBridge.getImpl().getTopFragment() instanceof ImCreateOrJoinFragment)) {
                        ImCreateOrJoinFragment imCreateOrJoinFragment = new ImCreateOrJoinFragment();
                        imCreateOrJoinFragment.setShadeAction(talkieCallback);
                        ActivityBridge.getImpl().addFragment(imCreateOrJoinFragment, bundle);
                    }
                    break;
                }
                case 6:
                    showDangerFragment(bundle);
                    L.d("MirrorOperateOnPhone", " page danger");
                    break;
            }
        });
    }

    private void setupPageFromArguments() {
        // The danger view starts hidden, and only showDangerFragment shows it.
        dangerPermissionView.setVisibility(View.GONE);
        final Bundle bundle = this.getArguments();
        if (bundle != null) {
            showPage = bundle.getInt("show_page", -1);
            // Example: show_page 6 skips the placeholder and opens the danger page. show_page 1
            // shows the placeholder and then opens the personal center. With no arguments at all,
            // neither view changes.
            if (showPage != -1 && showPage != 5) {
                Activity activity = ActivityStackManager.getInstance().getTopActivity();
                if (activity instanceof BaseActivity) {
                    if (showPage != 6) {
                        defaultView.setVisibility(View.VISIBLE);
                    }
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        if (((BaseActivity) activity).isShowing()) {
                            openPage(showPage, bundle);
                        } else {
                            // If the activity is not showing, it is moved to the front and the
                            // page opens from resumeTask once resuming finishes. Page 6 is also
                            // opened now, and the later resumeTask call then reuses the danger
                            // fragment if it is still on top.
                            CheckFrontAppUtils.moveToFront(activity);
                            ((BaseActivity) activity).runOnceOnResumeFinished(resumeTask);
                            if (showPage == 6)
                                openPage(showPage, bundle);

                        }
                        ((BaseActivity) activity).lightScreenAndDarkLater();
                    });
                }
            } else {
                defaultView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Sets the flag again so that a destroy after a normal back press may switch to
        // background.
        switchEcBackground = true;
        return super.onBackPressed();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // The danger view is not handled by the base class's theme update, so the theme is
        // forwarded to it here.
        dangerPermissionView.onThemeChanged(theme);
    }


    /**
     * Unlike onCreate, page 6 is shown directly without posting to the main thread, and every
     * other page only shows the placeholder. The login action is stored even when absent, as -1.
     * KEY_DATA is copied only when present, and both go only into arguments that already exist.
     */
    public void setBundle(Bundle bundle) {
        if (bundle != null) {
            showPage = bundle.getInt("show_page", -1);
            int action = bundle.getInt(KEY_LOGIN_ACTION, -1);
            if (showPage == 6) {
                showDangerFragment(bundle);
            } else {
                defaultView.setVisibility(View.VISIBLE);
            }
            Parcelable parcelable = bundle.getParcelable(KEY_DATA);
            Bundle argument = getArguments();
            if (argument != null) {
                argument.putInt(KEY_LOGIN_ACTION, action);
                if (parcelable != null) {
                    argument.putParcelable(KEY_DATA, parcelable);
                }
            }

        }
    }


    public void setSwitchECBackground(boolean switchEcBackground) {
        this.switchEcBackground = switchEcBackground;
    }

}
