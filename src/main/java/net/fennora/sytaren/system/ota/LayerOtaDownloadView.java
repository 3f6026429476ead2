/*
 * A themed RelativeLayout for an OTA download that shows a progress bar and a status line. The
 * shorter constructors delegate to the three-argument one, which inflates the layout and caches
 * both child views. Callers then push progress values, status text and theme changes into those
 * cached views.
 */
package net.fennora.sytaren.system.ota;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;

public class LayerOtaDownloadView extends RelativeLayout {

    public LayerOtaDownloadView(Context context) {
        this(context, null);
    }

    public LayerOtaDownloadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerOtaDownloadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout must be inflated into this view before the lookups, because the ids only
        // resolve once the inflated children are attached here.
        inflate(context, R.layout.layer_view_ota_download, this);
        pbProgress = findViewById(R.id.pb_progress);
        tvStatus = findViewById(R.id.tv_status);
    }

    private final ProgressBar pbProgress;
    private final TextView tvStatus;

    public void onThemeChanged(Theme theme) {
        // Both the text colour and the progress drawable are taken fresh from the given theme, and
        // the drawable uses this view's context.
        tvStatus.setTextColor(theme.color(R.color.c_t3));
        pbProgress.setProgressDrawable(theme.drawable(getContext(), R.drawable.theme_ota_download_progress));
    }

    public void setPbProgress(int progress) {
        // ProgressBar keeps the value inside its own range, so out-of-range numbers are clamped
        // rather than rejected.
        pbProgress.setProgress(progress);
    }

    public void setStatusText(String text) {
        tvStatus.setText(text);
    }
}
