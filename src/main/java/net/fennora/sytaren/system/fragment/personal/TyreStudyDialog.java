/*
 * Shows a dialog with a two-minute countdown while sensors are being bound, with a hint line whose
 * trailing dots cycle each second. Showing the dialog starts a one-second RxJava timer and then
 * notifies the listener. Dismissing it stops the timer and then notifies the listener. When the
 * countdown reaches zero, the dialog dismisses itself. Theme changes recolour the background and
 * both text views.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.view.View;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;

public class TyreStudyDialog extends VirtualBaseDialog {

    private static final String TEXT_HINT = "正在绑定传感器";
    /**
     * Countdown length in seconds: 2 * 60 = 120.
     */
    private static final Long TIME = 2 * 60L;

    /**
     * Null while no timer runs; startTimer checks this so that showing the dialog twice does not
     * start a second timer.
     */
    private Disposable mTimerSubscription;

    private TextView mHintText;
    private TextView mCountDownText;
    private View vRoot;

    private OnActionListener mActionListener;

    public TyreStudyDialog(VirtualDialogLayer dialogLayer) {
        super(dialogLayer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.dialog_tyre_study);
        initView();
    }

    public void initView() {
        mHintText = (TextView) findViewById(R.id.tv_hint);
        mCountDownText = (TextView) findViewById(R.id.tv_count_down);

        vRoot = findViewById(R.id.v_root);
    }

    @Override
    public void onShow() {
        super.onShow();
        startTimer();
        if (mActionListener != null) {
            mActionListener.onDisplay();
        }
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        stopTimer();
        if (mActionListener != null) {
            mActionListener.onDismiss();
        }
    }

    private void startTimer() {
        if (mTimerSubscription == null) {
            // The timer emits 0, 1, 2 and so on, the first tick at once and then one per second.
            // Ticks are counted on the computation scheduler and delivered on the main thread so
            // the TextViews can be updated.
            mTimerSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(new Function<Throwable, Long>() {
                        @Override
                        public Long apply(Throwable throwable) throws Throwable {
                            return 0L;
                        }
                    })
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            // Tick 0 shows 120S and tick 119 shows 1S; tick 120 gives 0, which
                            // dismisses the dialog and returns before any text is updated.
                            long countDownSecond = TIME - aLong;
                            if (countDownSecond <= 0) {
                                dismiss();
                                return;
                            }
                            mCountDownText.setText(String.format("%sS", countDownSecond));

                            // The dot count is (tick + 1) % 4: tick 0 shows one dot, tick 1 two,
                            // tick 2 three and tick 3 none, then the cycle repeats.
                            switch ((int) ((Long.valueOf(aLong) + 1) % 4)) {
                                case 0:
                                    mHintText.setText(TEXT_HINT);
                                    break;
                                case 1:
                                    mHintText.setText(String.format("%s%s", TEXT_HINT, "."));
                                    break;
                                case 2:
                                    mHintText.setText(String.format("%s%s", TEXT_HINT, ".."));
                                    break;
                                case 3:
                                    mHintText.setText(String.format("%s%s", TEXT_HINT, "..."));
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Disposes the subscription and clears the field, so the next show starts a fresh countdown
     * from 120.
     */
    private void stopTimer() {
        if (mTimerSubscription != null) {
            if (!mTimerSubscription.isDisposed()) {
                mTimerSubscription.dispose();
            }
            mTimerSubscription = null;
        }
    }

    public void setActionListener(OnActionListener actionListener) {
        this.mActionListener = actionListener;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Uses the views found in initView, so onCreate must have run before a theme change
        // arrives.
        vRoot.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        mHintText.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        mCountDownText.setTextColor(theme.color(R.color.C_Pop_Text_Main));
    }

    public interface OnActionListener {

        void onDisplay();

        void onDismiss();
    }
}
