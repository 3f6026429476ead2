/*
 * Shows a talkie dialog whose body is swapped between a requesting view, a countdown view and a
 * request-error view inside one container. It has two styles: style 1 is a centred popup, and any
 * other style is a bottom bar. get builds one shared instance through DialogFactory and gives it
 * the listener and style 1; onDismiss clears that instance, so the next get builds a fresh dialog.
 * setStyle must run before any replace method, because it inflates the layout and finds the
 * container those methods use. A request timeout is handler message 1, and the listener hears it
 * as click state 0 only if no countdown or error view has replaced the request first.
 */
package net.fennora.sytaren.im.view;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.common.voice.record.Recorder;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class MirrorTalkieDialog extends EcMirrorDialog {

    public MirrorTalkieDialog(DialogContainer dialogContainer) {
        super(dialogContainer);
    }

    static class TalkingDialogHandler extends WeakReferenceHandler<MirrorTalkieDialog> {

        public TalkingDialogHandler(MirrorTalkieDialog reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            MirrorTalkieDialog instance = mWeakReferenceInstance.get();
            super.handleMessage(msg);
            // Only a request still waiting reacts to message 1: the requesting view, or no view at
            // all for the SDK request; if the view has already changed to countdown or error, the
            // late timeout is ignored.
            boolean isRequesting = instance.currentTalkingView == null || instance.currentTalkingView instanceof RequestingView;
            if (isRequesting) {
                // 请求超时
                if (instance.actionListener != null) {
                    instance.actionListener.onTalkingDialogClick(0);
                }
            }
        }
    }

    public interface OnActionListener {

        /**
         * 倒计时结束
         */
        void onCountdownFinish();

        /**
         * 请求对讲失败时的定时器结束
         */
        void onErrorViewTimerRemove();

        /**
         * 对讲界面点击
         *
         * @param viewState 界面状态
         */
        void onTalkingDialogClick(int viewState);

        /**
         * 对讲对话框结束
         *
         * @param context 当前窗口
         * @param switchOnDestroy 是否切换
         * @param isRequestError  是否为请求异常
         */
        void onDialogStop(Context context, boolean switchOnDestroy, boolean isRequestError);
    }

    private static MirrorTalkieDialog instance;
    /**
     * Uses double-checked locking on the class. Only the call that creates the dialog applies the
     * listener; while a dialog exists, later calls return it and ignore their listener argument.
     * Each new dialog adds one to MirrorTalkiePopup.showTalkieCount, and a null result from
     * DialogFactory is returned as is.
     */
    public static MirrorTalkieDialog get(OnActionListener listener) {
        if (instance == null) {
            synchronized (MirrorTalkieDialog.class) {
                if (instance == null) {
                    instance = DialogFactory.createDialog(MirrorTalkieDialog.class);
                    if (instance != null) {
                        instance.setListener(listener);
                        instance.setStyle(1);
                        MirrorTalkiePopup.showTalkieCount += 1;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * dismiss(boolean) sets this flag and onDismiss reads and resets it, so a plain dismiss()
     * normally reports switchOnDestroy as false.
     */
    private boolean dismissFlag;
    private OnActionListener actionListener;
    private RelativeLayout talkingContainer;
    private TalkingBaseView currentTalkingView;
    /**
     * Style 1 gives the centred 186x166 dp layout with the default show animation. Any other value
     * gives the full-width bottom layout, x150 high, which slides up.
     */
    private int dialogStyle;

    /**
     * Message 1 is the request timeout. replaceRequesting and replaceRequestingOnSdk post it, and
     * onDismiss (for the SDK request also replaceCountdownOnSdk) removes it.
     */
    private Handler handler = new TalkingDialogHandler(this);

    /**
     * Both view listeners read actionListener only when they fire, so they reach whatever listener
     * is set at that moment, or do nothing if it is null.
     */
    private CountdownView.OnActionListener countdownListener = new CountdownView.OnActionListener() {
        @Override
        public void onCountdownFinish() {
            if (actionListener != null) {
                actionListener.onCountdownFinish();
            }
        }
    };

    private RequestErrorView.OnActionListener requestErrorListener = new RequestErrorView.OnActionListener() {
        @Override
        public void onErrorViewTimerRemove() {
            if (actionListener != null) {
                actionListener.onErrorViewTimerRemove();
            }
        }
    };

    public void setListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void setStyle(int style) {
        this.dialogStyle = style;
        // Width and height are chosen from dialogStyle, so the field must be assigned above first.
        // initView runs after setContentView so that findViewById can find the container.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(), getDialogHeight());
        params.gravity = (style == 1) ? Gravity.CENTER : Gravity.BOTTOM;
        setContentView(getDialogLayoutId(), params);
        initView();
    }

    public void dismiss(boolean dismissFlag) {
        this.dismissFlag = dismissFlag;
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Recorder.getRecorder().stopIMRecorder();// 退出语音弹窗时，释放录音资源
    }

    @Override
    public void onDismiss(int cause) {
        super.onDismiss(cause);
        boolean switchOnDestroy = dismissFlag;
        dismissFlag = false;
        // Drops every pending timeout, including repeats posted by several request calls, so none
        // can fire after the dialog is gone.
        handler.removeMessages(1);
        // Only the error view gets onRemove here; a requesting or countdown view that is still
        // shown is left as it is.
        boolean isRequestError = (currentTalkingView != null && currentTalkingView instanceof RequestErrorView);
        if (isRequestError) {
            currentTalkingView.onRemove();
        }
        if (actionListener != null) {
            actionListener.onDialogStop(getContext(), switchOnDestroy, isRequestError);
        }
        // The virtual-map popup is closed only for dismiss cause 3.
        if ((cause == 3) && MirrorTalkiePopup.isTalkingPopupShowingOnVirtualMap()) {
            MirrorTalkiePopup.dismissOnVirtualMap();
        }
        // Cleared last, after the listener has run, so the next get creates a new dialog.
        instance = null;
    }

    public int getDialogLayoutId() {
        return dialogStyle == 1 ? R.layout.dialog_mirror_im_talking : R.layout.dialog_im_bottom_talking;
    }

    public int getDialogWidth() {
        // For example, 186 dp at a display density of 2.0 gives 372 px.
        return dialogStyle == 1 ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 186f, getResources().getDisplayMetrics()) : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getDialogHeight() {
        return dialogStyle == 1 ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 166f, getResources().getDisplayMetrics()) : (int) getResources().getDimension(R.dimen.x150);
    }

    @Override
    public void show() {
        // A dialog that is already showing is not shown again.
        if (!isShowing()) {
            super.show();
        }
    }

    public void initView() {
        talkingContainer = (RelativeLayout) findViewById(R.id.rl_talking);
        // A tap anywhere on the container reports click state 1, whichever view is current.
        talkingContainer.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onTalkingDialogClick(1);
                }
            }
        });
    }

    /**
     * 请求时增加超时计时
     */
    public synchronized void replaceRequestingOnSdk() {
        // Only arms the 10 s timeout and does not swap the view; with no view shown, the listener
        // receives state 0 when it fires.
        handler.sendEmptyMessageDelayed(1, 10000L);
    }

    /**
     * 正在请求
     */
    public synchronized void replaceRequesting() {
        // Each replace method follows the same order: the old view gets onRemove, the container is
        // emptied, and the new view is added at full size and then gets onAdd.
        if (currentTalkingView != null) {
            currentTalkingView.onRemove();
            currentTalkingView = null;
        }
        talkingContainer.removeAllViews();
        if (dialogStyle == 1) {
            currentTalkingView = new MirrorCenterRequestingView(getContext());
        } else {
            currentTalkingView = new BottomRequestingView(getContext());
        }
        talkingContainer.addView(currentTalkingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentTalkingView.onAdd();
        // Each call posts another message 1 after 10 s. It reports state 0 only if the view is
        // still a requesting view when it runs.
        handler.sendEmptyMessageDelayed(1, 10000L);
    }

    public synchronized void replaceCountdownOnSdk(String roomId, String roomName, int validTime) {
        // The SDK request was answered, so its timeout is dropped.
        handler.removeMessages(1);
    }

    /**
     * 倒计时
     */
    public synchronized void replaceCountdown(String roomId, String roomName, int validTime) {
        if (currentTalkingView != null) {
            currentTalkingView.onRemove();
            currentTalkingView = null;
        }
        talkingContainer.removeAllViews();
        if (dialogStyle == 1) {
            // countdownListener is passed in, so the end of the countdown reaches
            // onCountdownFinish on the outer listener.
            currentTalkingView = new MirrorCenterCountdownView(getContext(), roomId, roomName, validTime, countdownListener);
        } else {
            currentTalkingView = new BottomCountdownView(getContext(), roomId, roomName, validTime, countdownListener);
        }
        talkingContainer.addView(currentTalkingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentTalkingView.onAdd();
    }

    /**
     * 请求失败
     */
    public synchronized void replaceRequestError(String roomId, String message) {
        if (currentTalkingView != null) {
            currentTalkingView.onRemove();
            currentTalkingView = null;
        }
        talkingContainer.removeAllViews();
        if (dialogStyle == 1) {
            // While this view is shown, a dismiss calls its onRemove and reports isRequestError as
            // true.
            currentTalkingView = new MirrorCenterRequestErrorView(getContext(), roomId, message, requestErrorListener);
        } else {
            currentTalkingView = new BottomRequestErrorView(getContext(), roomId, message, requestErrorListener);
        }
        talkingContainer.addView(currentTalkingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentTalkingView.onAdd();
    }

    /**
     * 音量
     */
    public synchronized void refreshVolume(float volume) {
        // Volume reaches only a countdown view; in every other state it is dropped.
        if (currentTalkingView != null && currentTalkingView instanceof CountdownView) {
            ((CountdownView) currentTalkingView).refreshVolume(volume);
        }
    }

    @Override
    public void runShowAnimator() {
        // Style 1 uses the base animation. The bottom style dims the shade with black at alpha 70
        // and moves the content's translationY from the bottom-style height to 0 over 200 ms, so
        // the content slides up into place.
        if (dialogStyle == 1) {
            super.runShowAnimator();
            return;
        }
        vShade.setBackgroundColor(Color.argb(70, 0, 0, 0));
        int from = (int) getResources().getDimension(R.dimen.im_popup_bottom_style_height);
        ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), from, 0);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            contentView().setTranslationY(value);
        });
        animator.start();
    }
}
