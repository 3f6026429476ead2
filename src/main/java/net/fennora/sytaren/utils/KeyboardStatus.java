/*
 * Detects whether the soft keyboard is showing by listening to global layout on an activity's
 * decor view. It compares the visible window frame's height with the decor view's height. The
 * result and the keyboard height are static, so the instance that computed last sets them for
 * every caller. During projection, the check also shades or unshades a cover input view and tells
 * the activity. Construct first, call init() to attach the listener, and call destroy() to detach
 * it.
 */
package net.fennora.sytaren.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.ScreenParams;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.inter.CoverInputView;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCForRV;
import net.fennora.sytaren.sdk_communication.PXCService;

public class KeyboardStatus {
	/**
	 * Static and shared by every instance and activity; hideKeyboard(Context) also clears it
	 * directly.
	 */
	private static boolean keyboardShown;
	/**
	 * One shared Rect, refilled by getWindowVisibleDisplayFrame on each check.
	 */
	private final static Rect displayFrame = new Rect();
	private static double keyboardHeight;
	private View rootView;
	private final WeakReference<BaseActivity> activityRef;
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private PXCForCar pxcForCar;
	private PXCForRV pxcForRv;

	/**
	 * Does nothing until init() has set rootView, and also while the activity is gone or not
	 * showing.
	 */
	private void checkKeyboardState(BaseActivity baseActivity) {
		double heightDiff;
		double decorViewHeight;
		BaseActivity activity;
		if (rootView != null && (activity = activityRef.get()) != null && activity.isShowing()) {

			decorViewHeight = rootView.getHeight();
			rootView.getWindowVisibleDisplayFrame(displayFrame);
			if (decorViewHeight == displayFrame.width())
				return;

			heightDiff = displayFrame.bottom - displayFrame.top;
			// The keyboard counts as shown when the visible frame is under 80% of the decor
			// height: a decor of 1000 with 700 visible gives 0.7, so it is shown, with a height of
			// 1000 - 700 - STATUS_BAR_HEIGHT.
			keyboardShown = heightDiff / decorViewHeight < 0.8d;
			keyboardHeight = keyboardShown ? (decorViewHeight - heightDiff - ScreenParams.STATUS_BAR_HEIGHT) : 0;

            boolean connectedEc = false;
            if (pxcForCar != null) {
                boolean receiving = MediaProjectService.isDataReceiving();
                ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
                // Requires projection data to be arriving and a client info with transport type 1,
                // 2 or 6, or type 0 while the RV link is not connecting.
                connectedEc = receiving && clientInfo != null && (clientInfo.getTransportType() == 1 || clientInfo.getTransportType() == 2 || clientInfo.getTransportType() == 6 || (!pxcForRv.isConnecting() && clientInfo.getTransportType() == 0));
            }
            if (connectedEc) {
                BaseCoverLayout coverRoot = activity.getCoverRoot();
                // Acts only when the top cover page is an input page whose view implements
                // CoverInputView.
                if (coverRoot != null && (coverRoot.getTopPageType() == BaseCoverLayout.CoverPageType.PAGE_INPUT && coverRoot.getTopView() instanceof CoverInputView)) {
                    CoverInputView inputView = (CoverInputView) coverRoot.getTopView();
                    if (keyboardShown) {
                        // The shade appears only over an empty input when the keyboard opens, and
                        // it is always removed when the keyboard closes.
                        if (TextUtils.isEmpty(inputView.getInputContent())) {
                            inputView.setShadeState(true);
                        }
                    } else {
                        inputView.setShadeState(false);
                    }
                }
            }
			// Whenever the keyboard is hidden, the full-screen layout is reapplied.
			if(!keyboardShown) {
				DeviceHelper.adapterFullScreen(activity);
			}
			// Uses the activity passed to the constructor, not the weak reference, and reports the
			// state only while projection is connected.
			if (baseActivity != null && MediaProjectService.getInstance().isProjectionConnected()) {
				baseActivity.onBoardStateChangedWhenECConnect(keyboardShown);
			}
		}

	}

	/**
	 * The PXC handles are fetched only when activity is non-null; otherwise they stay null and the
	 * projection check is skipped. The listener is built here but registered only by init().
	 */
	public KeyboardStatus(final BaseActivity activity) {
		this.activityRef = new WeakReference<>(activity);
		if(pxcForCar == null && activity != null) {
			pxcForCar = PXCService.getInstance(activity.getApplicationContext()).getPXCForCar();
            pxcForRv = PXCService.getInstance(activity.getApplicationContext()).getPXCForRV();
		}
		this.layoutListener = () -> checkKeyboardState(activity);
	}

	/**
	 * Gives 0 whenever the keyboard is marked hidden, even if an old height is still stored.
	 */
	public static double getKeyboardHeight() {
		return keyboardShown ? keyboardHeight: 0;
	}

	/**
	 * Hides the keyboard only for an Activity with a focused, attached view, and then marks it
	 * hidden at once instead of waiting for the next layout pass.
	 */
	public static void hideKeyboard(Context context) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			View view = activity.getCurrentFocus();
			if (view != null) {
				IBinder windowToken = view.getWindowToken();
				if (windowToken != null) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(windowToken, 0);
						L.d("KeyboardStatus", "hideSoftInputFromWindow!");
						keyboardShown = false;
					}
				}
			}
		}
	}


	/**
	 * Runs on the main thread and does not change keyboardShown itself.
	 */
	public static void hideKeyboard(EditText editText) {
		CBThreadPoolExecutor.runOnMainThread(() -> {
			InputMethodManager imm = (InputMethodManager) MainApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && editText != null) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			} else {
				L.e("KeyboardStatus", "editText = " + editText);
			}
		});
	}

	public static boolean isKeyboardShow() {
		return keyboardShown;
	}

	/**
	 * Has no effect before init(), because rootView is still null.
	 */
	public void destroy() {
		if (rootView != null && layoutListener != null) {
			rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		}
	}

	/**
	 * Attaches the listener to the decor view; without this call checkKeyboardState never runs.
	 */
	public void init(){
	    FragmentActivity activity;
	    if ((activity = activityRef.get()) != null) {
			rootView = activity.getWindow().getDecorView();
	        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	    }
	}

}
