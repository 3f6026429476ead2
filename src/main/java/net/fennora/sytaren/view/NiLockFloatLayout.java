package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import net.fennora.sytaren.ec.R;

/**
 * Floating lock button on the phone home (NI cars): a tap covers the phone screen with a lock view
 * so nothing is touched by mistake while driving; a long press on the lock view takes it away.
 */
public class NiLockFloatLayout extends FrameLayout {

    private final View lockButton;
    private final View lockView;

    public NiLockFloatLayout(Context context) {
        this(context, null);
    }

    public NiLockFloatLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NiLockFloatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_ni_lock_float, this);
        lockButton = findViewById(R.id.iv_lock_float);
        lockView = findViewById(R.id.v_lock_cover);
        // A tap on the button covers the screen, and showLockView hides the button at the same
        // time.
        lockButton.setOnClickListener(v -> showLockView(true));
        // the cover takes every tap; only a long press unlocks
        lockView.setOnClickListener(v -> {
        });
        // Returning true consumes the long press, so no click follows it.
        lockView.setOnLongClickListener(v -> {
            showLockView(false);
            return true;
        });
    }

    /**
     * The cover and the button are never visible together: showing the cover hides the button, and
     * hiding it brings the button back.
     */
    public void showLockView(boolean show) {
        lockView.setVisibility(show ? VISIBLE : GONE);
        lockButton.setVisibility(show ? GONE : VISIBLE);
    }

    public boolean isShowingLockView() {
        // This is false while the whole layout is hidden, even if the cover's own visibility is
        // still VISIBLE.
        return getVisibility() == VISIBLE && lockView.getVisibility() == VISIBLE;
    }
}
