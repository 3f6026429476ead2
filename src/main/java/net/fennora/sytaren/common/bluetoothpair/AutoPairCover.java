/*
 * Builds a full-screen pairing cover in code: a title, the car's Bluetooth name read from
 * BluetoothAutoLinkHelper, and a hidden cancel line. While shown, the cover is registered with the
 * helper, and the helper's connect, disconnect and state callbacks are posted to the UI thread to
 * close or refresh it. onTimeOut swaps the title and reveals the cancel line. Back presses are
 * consumed, so the cover does not close on back.
 */
package net.fennora.sytaren.common.bluetoothpair;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.CoverStateView;

/**
 * Phone cover shown while the phone pairs with the car's Bluetooth: the pairing hint and the
 * car's Bluetooth name; after a timeout it says so and offers to leave. It closes itself when
 * the pairing connects or the link drops.
 */
public class AutoPairCover extends CoverStateView implements BluetoothAutoLinkHelper.OnAutoPairConnectListener {
    private TextView titleView;
    private TextView descView;
    private TextView closeView;

    public AutoPairCover(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void onCreate() {
        setBackgroundColor(Color.BLACK);
        // The views are created here rather than inflated; the three lines stack centred in this
        // order: title, description, cancel.
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        titleView = text(box, 20);
        descView = text(box, 16);
        closeView = text(box, 16);
        closeView.setText(R.string.easy_conn_dialog_cancel);
        closeView.setVisibility(GONE);
        closeView.setOnClickListener(v -> close());
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        refresh();
    }

    private TextView text(LinearLayout parent, int sp) {
        TextView view = new TextView(getContext());
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setGravity(Gravity.CENTER);
        // Converts 8dp of padding to pixels; for example, it becomes 16 px on a density-2 screen.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        view.setPadding(pad, pad, pad, pad);
        parent.addView(view);
        return view;
    }

    private void refresh() {
        titleView.setText(R.string.bluetooth_auto_pair_desc_2);
        String name = BluetoothAutoLinkHelper.getInstance().getBlueToothName();
        // With no name known, the generic hint is shown instead of a formatted name line.
        if (name == null || name.isEmpty()) {
            descView.setText(R.string.bluetooth_auto_pair_desc_3);
        } else {
            descView.setText(String.format(getContext().getString(R.string.car_bluetooth_name), name));
        }
    }

    /**
     * The pairing took too long: say so and let the user leave.
     */
    public void onTimeOut() {
        titleView.setText(R.string.bluetooth_auto_pair_desc_1);
        closeView.setVisibility(VISIBLE);
    }

    private void close() {
        // When this cover is on top of the activity's cover stack, the stack removes it; otherwise
        // the view is detached directly and onHide is called here so the helper listener is
        // dropped.
        if (mActivity != null && mActivity.getCoverRoot() != null && mActivity.getCoverRoot().getTopView() == this) {
            mActivity.getCoverRoot().popTop();
        } else if (getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) getParent()).removeView(this);
            onHide();
        }
    }

    @Override
    public BaseCoverLayout.CoverPageType getPage() {
        return BaseCoverLayout.CoverPageType.PAGE_DIALOG;
    }

    @Override
    public String tag() {
        return "AutoPairCover";
    }

    @Override
    public void onShow() {
        BluetoothAutoLinkHelper.getInstance().addConnectListener(this);
    }

    @Override
    public void onHide() {
        BluetoothAutoLinkHelper.getInstance().removeListener(this);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes back, so back never dismisses this cover.
        return true;
    }

    @Override
    public boolean onConnected() {
        // post moves the close onto the UI thread, so the helper may report from any thread.
        post(this::close);
        return true;
    }

    @Override
    public void onDisconnected() {
        post(this::close);
    }

    @Override
    public void onStateChange() {
        post(this::refresh);
    }
}
