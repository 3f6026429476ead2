/*
 * Shows a share panel anchored to the bottom with five buttons, and sends each tap either to a
 * listener the caller supplies or to a ShareHelper call that uses the stored roomId. onCreate
 * inflates the layout with bottom gravity, then initView looks up the buttons and attaches touch
 * handlers, so hideFennoraShare and the theme hook only work after that has run. Each button
 * handler first checks whether the screen is dark and mirrored; in that case it only warns the
 * user, and otherwise it dismisses the dialog and performs the share. Showing slides the content
 * up from below, while dismissal has no animation.
 */
package net.fennora.sytaren.navi.dialog;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.view.OnTouchClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.ShareHelper;

public class TalkieShareDialog extends VirtualBaseDialog {

    // 微信分享
    private LinearLayout wechatButton;
    // 朋友圈
    private LinearLayout wechatFriendsButton;

    private LinearLayout qqButton;

    private LinearLayout smsButton;

    private LinearLayout fennoraFriendsButton;

    private ViewGroup rootLayout;

    private View lineView;

	/**
	 * When this is non-null it takes over all four external buttons, and their ShareHelper
	 * fallbacks are skipped, even for callbacks the subclass leaves empty.
	 */
	private OnExternalShareListener externalShareListener;

	/**
	 * Only the fennoraFriendsButton handler reads this; when it is null that button just dismisses
	 * the dialog.
	 */
	private OnInnerShareListener innerShareListener;

	/**
	 * Passed to each ShareHelper fallback and null until setRoomId is called; it is read at click
	 * time, so a value set after the dialog is shown still takes effect.
	 */
	private String roomId;

	public TalkieShareDialog(VirtualDialogLayer virtualDialogLayer) {
		super(virtualDialogLayer);
	}

    /**
     * INVISIBLE rather than GONE keeps the button's slot, so the other buttons do not shift. The
     * field is assigned in initView, so this must be called after onCreate.
     */
    public void hideFennoraShare() {
        fennoraFriendsButton.setVisibility(View.INVISIBLE);
    }

    public void initView() {
        wechatButton = (LinearLayout) findViewById(R.id.ll_wechat);
        wechatFriendsButton = (LinearLayout) findViewById(R.id.ll_wechat_friends);
        qqButton = (LinearLayout) findViewById(R.id.ll_qq);
        smsButton = (LinearLayout) findViewById(R.id.ll_sms);
        fennoraFriendsButton = (LinearLayout) findViewById(R.id.ll_fennora_friends);
        wechatButton.setClickable(true);
        // Captured once for the ShareHelper fallbacks in the handlers below; the cast requires the
        // dialog's context to be an Activity.
        Activity act = (Activity) getContext();
        wechatButton.setOnTouchListener(new OnTouchClickListener() {
            @Override
            public void onSingleClick(View view, boolean darkScreen) {
                // A dark screen while the activity is mirrored blocks the share: the user is told
                // to operate the phone, the screen is lit, and the dialog stays open.
                if (darkScreen && BaseProjectableActivity.isBackMirror()) {
                    MToast.show(R.string.please_operation_phone);
                    ((BaseActivity) getContext()).lightScreenAndDarkLater();
                } else {
                    // Dismissal comes before the share, so the panel is gone whether the listener
                    // or ShareHelper handles the tap.
                    dismiss();
                    if (externalShareListener == null) {
                        ShareHelper.shareIm2Wechat_s(act, roomId);
                    } else {
                        externalShareListener.onWeChatClick();
                    }
                    // A dark screen without mirroring still shares, then shows the same toast and
                    // lights the screen afterwards.
                    if (darkScreen) {
                        MToast.show(R.string.please_operation_phone);
                        ((BaseActivity) getContext()).lightScreenAndDarkLater();
                    }
                }
            }
        });
        wechatFriendsButton.setClickable(true);
        wechatFriendsButton.setOnTouchListener(new OnTouchClickListener() {
            @Override
            public void onSingleClick(View view, boolean darkScreen) {
                if (darkScreen && BaseProjectableActivity.isBackMirror()) {
                    MToast.show(R.string.please_operation_phone);
                    ((BaseActivity) getContext()).lightScreenAndDarkLater();
                } else {
                    dismiss();
                    if (externalShareListener == null) {
                        ShareHelper.shareIm2WechatMoments_s(act, roomId);
                    } else {
                        externalShareListener.onWeChatFriendsClick();
                    }
                    if (darkScreen) {
                        MToast.show(R.string.please_operation_phone);
                        ((BaseActivity) getContext()).lightScreenAndDarkLater();
                    }
                }
            }
        });
        qqButton.setClickable(true);
        qqButton.setOnTouchListener(new OnTouchClickListener() {
            @Override
            public void onSingleClick(View view, boolean darkScreen) {
                // In the blocked case this handler shows only the toast and does not call
                // lightScreenAndDarkLater, unlike the two wechat handlers above.
                if (darkScreen && BaseProjectableActivity.isBackMirror()) {
                    MToast.show(R.string.please_operation_phone);
                } else {
                    dismiss();
                    if (externalShareListener == null) {
                        ShareHelper.shareIm2QQ_s(act, roomId);
                    } else {
                        externalShareListener.onQQClick();
                    }
                    if (darkScreen) {
                        MToast.show(R.string.please_operation_phone);
                        ((BaseActivity) getContext()).lightScreenAndDarkLater();
                    }
                }
            }
        });
        smsButton.setClickable(true);
        smsButton.setOnTouchListener(new OnTouchClickListener() {
            @Override
            public void onSingleClick(View view, boolean darkScreen) {
                // Same blocked-case handling as qqButton: the toast only, with the dialog left
                // open.
                if (darkScreen && BaseProjectableActivity.isBackMirror()) {
                    MToast.show(R.string.please_operation_phone);
                } else {
                    dismiss();
                    if (externalShareListener == null) {
                        ShareHelper.shareIm2Sms_s(act, roomId);
                    } else {
                        externalShareListener.onSmsClick();
                    }
                    if (darkScreen) {
                        MToast.show(R.string.please_operation_phone);
                        ((BaseActivity) getContext()).lightScreenAndDarkLater();
                    }
                }
            }
        });
        fennoraFriendsButton.setClickable(true);
        fennoraFriendsButton.setOnTouchListener(new OnTouchClickListener() {
            @Override
            public void onSingleClick(View view, boolean darkScreen) {
                // This button has no ShareHelper fallback, and in the dark unmirrored case no
                // toast follows the dismiss.
                if (darkScreen && BaseProjectableActivity.isBackMirror()) {
                    MToast.show(R.string.please_operation_phone);
                    ((BaseActivity) getContext()).lightScreenAndDarkLater();
                } else {
                    dismiss();
                    if (innerShareListener != null) {
                        innerShareListener.onFennoraFriendsClick();
                    }
                }
            }
        });

        // onThemeChanged uses these two views, so a theme change needs initView to have run first.
        rootLayout = (ViewGroup) findViewById(R.id.ll_main);
        lineView = findViewById(R.id.v_line);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // MATCH_PARENT width, WRAP_CONTENT height and BOTTOM gravity pin the panel to the bottom
        // edge at its natural height, which is where runShowAnimator's slide ends.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        this.setContentView(R.layout.dialog_im_share_new, params);
        initView();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Background and divider are set directly, and every text colour comes from
        // applyThemeColors walking rootLayout.
        super.onThemeChanged(theme);
        rootLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        applyThemeColors(theme, rootLayout);
        lineView.setBackgroundColor(theme.color(R.color.C_Pop_Line));
    }

    @Override
    public void runDismissAnimator(Runnable dismiss) {
        // There is no exit animation: the shade is cleared and the dismiss callback runs at once.
        vShade.setBackgroundColor(Color.TRANSPARENT);
        dismiss.run();
    }

    @Override
    public void runShowAnimator() {
        vShade.setBackgroundColor(getBackgroundShaderColor());
        Rect rect = getContainerSize();
        // An empty container rect skips the animation and the content simply appears. Otherwise
        // translationY runs from the container height to 0 over 200 ms; with a height of 600 px
        // the content starts 600 px lower and rises to rest.
        if (!rect.isEmpty()) {
            ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), rect.height(), 0);
            animator.setDuration(200);
            animator.addUpdateListener(animation -> {
                float val = (float) animation.getAnimatedValue();
                contentView().setTranslationY(val);
            });
            animator.start();
        }
    }

    public void setOnExternalShareListener(OnExternalShareListener listener) {
		externalShareListener = listener;
	}

	public void setOnInnerShareListener(OnInnerShareListener listener) {
		innerShareListener = listener;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Depth-first walk: nested ViewGroups are descended into and never coloured themselves. Each
     * TextView, including subclasses, gets the title colour if its id is v_invite_friend and the
     * main colour otherwise, and other views are left alone.
     */
    private void applyThemeColors(Theme theme, ViewGroup root) {
        for (int i = 0, len = root.getChildCount(); i < len; i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyThemeColors(theme, (ViewGroup) child);
                continue;
            }
            if (child instanceof TextView) {
                if (child.getId() == R.id.v_invite_friend) {
                    ((TextView) child).setTextColor(theme.color(R.color.C_Pop_Text_Title));
                } else {
                    ((TextView) child).setTextColor(theme.color(R.color.C_Pop_Text_Main));
                }
            }
        }
    }

	/**
	 * Abstract with empty bodies, so callers override only the buttons they need. A method left
	 * empty still replaces the ShareHelper fallback, which makes that tap a plain dismiss.
	 */
	public static abstract class OnExternalShareListener {

		public void onWeChatClick() {
		}

		public void onWeChatFriendsClick() {
		}

		public void onQQClick() {
		}

		public void onSmsClick() {
		}
	}

	/**
	 * The single callback for fennoraFriendsButton, fired after the dialog has been dismissed.
	 */
	public interface OnInnerShareListener {

		void onFennoraFriendsClick();
	}
}
