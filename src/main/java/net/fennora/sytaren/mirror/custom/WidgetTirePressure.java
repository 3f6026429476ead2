/*
 * Tire-pressure home widget showing one reading per wheel. While it is displayed or resumed, it
 * registers an UpdateUIView with the TirePressureManager singleton and at once redraws all four
 * wheels from current values; on hide or pause it removes that listener and drops it. Change
 * callbacks can come from any thread: UpdateUIView writes to the text views only on the main
 * thread, and otherwise reposts the change as a message code from 1 to 4 that comes back through
 * handleMessage. It holds the widget weakly, so an update for a collected widget does nothing.
 */
package net.fennora.sytaren.mirror.custom;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.fennora.sytaren.automobile.wheels.ITirePressure;
import net.fennora.sytaren.automobile.wheels.TirePressureManager;
import net.fennora.sytaren.automobile.wheels.TirePressureUpdate;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.event.IListener;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.WeakReferenceHandler;
import net.fennora.sytaren.view.TirePressureTextView;
import net.fennora.custom.home.annotation.WidgetView;
import net.fennora.custom.home.base.BaseWidgetView;
import net.fennora.custom.home.enums.WidgetSizeType;

@WidgetView(
        key = "tire_pressure",
        sizeTypes = WidgetSizeType.S3_1,
        title = "车控胎压"
)
public class WidgetTirePressure extends BaseWidgetView {

    /**
     * Set in initView; the front wheels use the layout's top_ ids and the rear wheels its bottom_
     * ids.
     */
    private TirePressureTextView frontLeftText;
    private TirePressureTextView rearLeftText;
    private TirePressureTextView frontRightText;
    private TirePressureTextView rearRightText;


    /**
     * The listener currently registered with the manager, or null while the widget is hidden or
     * paused.
     */
    private UpdateUIView updateUIView;

    @Override
    public void onDisplay() {
        super.onDisplay();
        IListener listener = TirePressureManager.getInstance();
        if (updateUIView != null) {
            // Removes any listener left from an earlier display, so the manager does not hold two
            // for the same widget.
            listener.removeListener(updateUIView);
        }
        listener.addListener(updateUIView = new UpdateUIView(this));

        if (updateUIView != null) {
            // Pulls the present values right away instead of waiting for the next change event, so
            // the widget shows current readings as soon as it reappears.
            updateUIView.onFrontLeftChange();
            updateUIView.onFrontRightChange();
            updateUIView.onRearLeftChange();
            updateUIView.onRearRightChange();
        }
    }

    @Override
    public void onHidden() {
        if (updateUIView != null) {
            // Unregistered before the base class's onHidden runs; clearing the field lets
            // onDisplay or onResume start from a fresh listener.
            TirePressureManager.getInstance().removeListener(updateUIView);
            updateUIView = null;
        }

        super.onHidden();
    }

    @Override
    public void onPause() {
            if (updateUIView != null) {
                TirePressureManager.getInstance().removeListener(updateUIView);
                updateUIView = null;
            }
            super.onPause();
    }

    @Override
    public void onResume() {
            super.onResume();
            IListener listener = TirePressureManager.getInstance();
            if (updateUIView != null) {
                listener.removeListener(updateUIView);
            }
            // Same sequence as onDisplay: swap any old listener for a new one, then refresh all
            // four wheels.
            listener.addListener(updateUIView = new UpdateUIView(this));

            if (updateUIView != null) {
                updateUIView.onFrontLeftChange();
                updateUIView.onFrontRightChange();
                updateUIView.onRearLeftChange();
                updateUIView.onRearRightChange();
            }
    }

    public WidgetTirePressure(Context context) {
        super(context);
        // Static TirePressureUpdate settings applied on every construction; the same four calls
        // appear in all three constructors, so a change must be made in each.
        TirePressureUpdate.setUpdateFrontLeft(10, false);
        TirePressureUpdate.setUpdateFrontRight(5, true);
        TirePressureUpdate.setUpdateRearLeft(10, false);
        TirePressureUpdate.setUpdateRearRight(5, true);
    }

    public WidgetTirePressure(Context context, AttributeSet attrs) {
        super(context, attrs);
        TirePressureUpdate.setUpdateFrontLeft(10, false);
        TirePressureUpdate.setUpdateFrontRight(5, true);
        TirePressureUpdate.setUpdateRearLeft(10, false);
        TirePressureUpdate.setUpdateRearRight(5, true);
    }

    public WidgetTirePressure(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TirePressureUpdate.setUpdateFrontLeft(10, false);
        TirePressureUpdate.setUpdateFrontRight(5, true);
        TirePressureUpdate.setUpdateRearLeft(10, false);
        TirePressureUpdate.setUpdateRearRight(5, true);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.widget_tire_pressure;
    }

    @Override
    public void initView() {
        super.initView();
        OutlineProvider.clipRoundRect(this, getResources().getDimension(R.dimen.r_2));
        frontLeftText = (TirePressureTextView) findViewById(R.id.top_left_text);
        rearLeftText = (TirePressureTextView) findViewById(R.id.bottom_left_text);
        frontRightText = (TirePressureTextView) findViewById(R.id.top_right_text);
        rearRightText = (TirePressureTextView) findViewById(R.id.bottom_right_text);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handler subclass that the manager holds as a listener; its weak reference keeps the manager
     * from holding the widget alive.
     */
    private static class UpdateUIView extends WeakReferenceHandler<WidgetTirePressure> implements TirePressureManager.ChangeListener {

        public UpdateUIView(WidgetTirePressure widgetTirePressure) {
            super(widgetTirePressure);
        }

        /**
         * Returns false on the main thread, so the caller updates the view directly. Otherwise it
         * sends an empty message with the given code to this handler and returns true, so the
         * caller stops and the update is redone from handleMessage.
         */
        private boolean postIfNotOnMainThread(int what) {
            Looper mainLooper = Looper.getMainLooper();
            Thread mainThread = mainLooper.getThread();
            if (Thread.currentThread() == mainThread) {
                // 如果在主线程直接执行
                return false;
            }
            sendEmptyMessage(what);
            // 如果不是主线程，通过消息转到handler处理
            return true;
        }

        private String formatPressure(int value) {
            // Divides the raw integer by 10 to one decimal place. Dividing an int by 10 at scale 1
            // is always exact, so the rounding mode never applies: 237 becomes "23.7" and 30
            // becomes "3.0".
            return BigDecimal.valueOf(value).divide(new BigDecimal(10), 1, RoundingMode.DOWN).toString();
        }

        @Override
        public void handleMessage(Message msg) {
            // The codes match those the four callbacks pass to postIfNotOnMainThread; any other
            // code is ignored.
            switch (msg.what) {
                case 1:
                    onFrontLeftChange();
                    break;

                case 2:
                    onFrontRightChange();
                    break;

                case 3:
                    onRearLeftChange();
                    break;

                case 4:
                    onRearRightChange();
                    break;
            }
        }

        @Override
        public void onFrontLeftChange() {
            WidgetTirePressure widgetTirePressure = mWeakReferenceInstance.get();
            // The widget may have been collected after this handler was registered or queued;
            // nothing is drawn then.
            if (widgetTirePressure == null) return;
            // Checked after the weak reference, so no message is posted for a widget that no
            // longer exists.
            if (postIfNotOnMainThread(1)) return;
            ITirePressure tirePressure = TirePressureManager.getInstance();
            // Value and warning flag are read fresh from the manager at draw time rather than
            // carried in the message, so a reposted update shows the latest reading.
            widgetTirePressure.frontLeftText.setTirePressure(formatPressure(tirePressure.getFrontLeft().getValue()), tirePressure.getFrontLeft().isWarning());
        }

        @Override
        public void onFrontRightChange() {
            WidgetTirePressure widgetTirePressure = mWeakReferenceInstance.get();
            if (widgetTirePressure == null) return;
            if (postIfNotOnMainThread(2)) return;
            ITirePressure tirePressure = TirePressureManager.getInstance();
            widgetTirePressure.frontRightText.setTirePressure(formatPressure(tirePressure.getFrontRight().getValue()), tirePressure.getFrontRight().isWarning());
        }

        @Override
        public void onRearLeftChange() {
            WidgetTirePressure widgetTirePressure = mWeakReferenceInstance.get();
            if (widgetTirePressure == null) return;
            if (postIfNotOnMainThread(3)) return;
            ITirePressure tirePressure = TirePressureManager.getInstance();
            widgetTirePressure.rearLeftText.setTirePressure(formatPressure(tirePressure.getRearLeft().getValue()), tirePressure.getRearLeft().isWarning());
        }

        @Override
        public void onRearRightChange() {
            WidgetTirePressure widgetTirePressure = mWeakReferenceInstance.get();
            if (widgetTirePressure == null) return;
            if (postIfNotOnMainThread(4)) return;
            ITirePressure tirePressure = TirePressureManager.getInstance();
            widgetTirePressure.rearRightText.setTirePressure(formatPressure(tirePressure.getRearRight().getValue()), tirePressure.getRearRight().isWarning());
        }
    }
}
