/*
 * Wraps an inflated layout that holds a status text and a progress bar, and fillData sets both.
 */
package net.fennora.sytaren.thirdapp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.thirdapp.R;

public class VerticalProgressBar extends RelativeLayout {
	private ProgressBar progressBar;
    private TextView statusText;

    public VerticalProgressBar(Context context) {
		super(context);
        initViews(context);
	}

	public VerticalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
        initViews(context);
	}

    private void initViews(Context context) {
        // Inflated with attachToRoot false and then added explicitly, so the inflated root becomes
        // this layout's only child.
        View layout = LayoutInflater.from(context).inflate(R.layout.view_thirdapp_progress, this, false);
        statusText = layout.findViewById(R.id.tv_app_status);
        progressBar = layout.findViewById(R.id.pb_app_progress);
        addView(layout);
    }

	public void fillData(String status, int progress) {
        statusText.setText(status);
		// Negative progress is shown as 0; ProgressBar itself clamps values above its maximum.
		if (progress >= 0) {
			progressBar.setProgress(progress);
		} else {
			progressBar.setProgress(0);
		}
	}
}
