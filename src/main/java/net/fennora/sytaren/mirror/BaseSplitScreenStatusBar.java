/*
 * Inflates the bar's layout into itself and keeps the time, banner and hint views. On attach it
 * registers with SplitScreenStatusBarManager as the layer or the home content callback, chosen by
 * its view id, and onDestroy clears that same slot. The manager toggles the banner and the hint
 * through onShowContent. The owner calls onResume, onThemeChanged and onDestroy, and starts or
 * stops the hint's marquee.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.SplitScreenStatusBarManager;
import net.fennora.sytaren.common.base.mirror.StatusBarContentCallback;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.view.TimeView;

/**
 * Status bar of the car home (id status_bar) or of the layers over it (id layer_status_bar): the
 * time, a running line of voice hints (the "gold finger" marquee, while the car's wake word is on)
 * and the top banner, as SplitScreenStatusBarManager tells it.
 */
public class BaseSplitScreenStatusBar extends LinearLayout implements StatusBarContentCallback {

    private final TimeView timeView;
    private final TextView bannerView;
    private final TextView hintView;

    public BaseSplitScreenStatusBar(Context context) {
        this(context, null);
    }

    public BaseSplitScreenStatusBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSplitScreenStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // inflate with this as root attaches the layout's children here, so the findViewById calls
        // below search them.
        inflate(context, R.layout.view_split_screen_status_bar, this);
        timeView = findViewById(R.id.tv_time);
        bannerView = findViewById(R.id.tv_banner);
        hintView = findViewById(R.id.tv_gold_finger);
        // A marquee scrolls only while the TextView is single-line and selected; -1 repeats it
        // without end, and startGoldFingerMarquee supplies the selection.
        hintView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        hintView.setMarqueeRepeatLimit(-1);
        hintView.setSingleLine(true);
    }

    /**
     * The id decides the manager slot, so it must be set, for example from XML, before attach; any
     * other id counts as the home bar.
     */
    private boolean isLayerBar() {
        return getId() == R.id.layer_status_bar;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isLayerBar()) {
            SplitScreenStatusBarManager.get().setLayerStatusBarContentCallback(this);
        } else {
            SplitScreenStatusBarManager.get().setHomeStatusBarContentCallback(this);
        }
    }

    @Override
    public void onShowContent(boolean showTopBanner, boolean showAiButton) {
        // GONE rather than INVISIBLE, so a hidden view gives up its space to the others in this
        // horizontal row.
        bannerView.setVisibility(showTopBanner ? VISIBLE : GONE);
        hintView.setVisibility(showAiButton ? VISIBLE : GONE);
    }

    public void startGoldFingerMarquee() {
        hintView.setSelected(true);
    }

    public void stopGoldFingerMarquee() {
        hintView.setSelected(false);
    }

    public void onResume() {
        timeView.invalidate();
    }

    public void onThemeChanged(Theme theme) {
        timeView.setTextColor(theme.color(R.color.c_t1));
        bannerView.setTextColor(theme.color(R.color.c_t1));
        hintView.setTextColor(theme.color(R.color.c_t2));
    }

    public void onDestroy() {
        // Stops the marquee and clears the slot this bar took on attach, using the same id check.
        stopGoldFingerMarquee();
        if (isLayerBar()) {
            SplitScreenStatusBarManager.get().setLayerStatusBarContentCallback(null);
        } else {
            SplitScreenStatusBarManager.get().setHomeStatusBarContentCallback(null);
        }
    }
}
