/*
 * Scanning-state panel: inflates a layout with a progress bar and two hint lines, and drives an
 * animator loaded from a resource with the progress bar as its target. The owner calls
 * startScanAnim and stopScanAnim around a scan, and shows or hides both hints together.
 */
package net.fennora.sytaren.qr;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.fennora.sytaren.ec.R;

public class BluetoothScanningView extends LinearLayout {

    private ProgressBar progressBar;
    private Animator scanAnimator;
    private TextView hintFirstView;
    private TextView hintSecondView;

    public BluetoothScanningView(Context context) {
        super(context);
        initViews(context);
    }

    public BluetoothScanningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BluetoothScanningView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.layout_bluetooth_scanning, this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Each view instance loads its own animator, so starting or cancelling it affects only
        // this view's progress bar.
        scanAnimator = AnimatorInflater.loadAnimator(context, R.animator.animator_bluetooth_scan);
        scanAnimator.setTarget(progressBar);

        hintFirstView = (TextView) findViewById(R.id.tv_hint_first);
        hintSecondView = (TextView) findViewById(R.id.tv_hint_second);
    }

    public void hideHintText() {
        // GONE rather than INVISIBLE, so the hints also give up their space in the layout.
        hintFirstView.setVisibility(GONE);
        hintSecondView.setVisibility(GONE);
    }

    public void showHintText() {
        hintFirstView.setVisibility(VISIBLE);
        hintSecondView.setVisibility(VISIBLE);
    }

    public void startScanAnim() {
        if (scanAnimator != null) {
            scanAnimator.start();
        }
    }

    public void stopScanAnim() {
        // cancel stops the animation where it is, instead of jumping to its end values as end
        // would.
        if (scanAnimator != null) {
            scanAnimator.cancel();
        }
    }

}
