/*
 * Builds the notice layer from its layout in onCreate, binds its five text views and wires both
 * buttons, each of which dismisses the layer first. The perform text can be set before or after
 * onCreate: it is kept in a field and applied once the view exists. A theme change recolors the
 * texts with the t1 and t2 colors, but only after the views are bound.
 */
package net.fennora.sytaren.mirror.vm;

import android.view.View;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;

/**
 * Notice before the twin space (VM) is downloaded or started the first time: what it needs (the
 * perform text, e.g. the ROM size) and a confirm and a cancel button. Confirm runs the OK listener.
 */
public class VmNoticeDialog extends EcMirrorDialog {

    private TextView titleView;
    private TextView contentView;
    private TextView performView;
    private TextView okView;
    private TextView cancelView;
    private View.OnClickListener okClickListener;
    /**
     * Holds text given before onCreate, when performView does not exist yet.
     */
    private CharSequence performText;

    public VmNoticeDialog(DialogContainer dialogContainer) {
        super(dialogContainer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.layer_vm_notice);
        titleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.tv_content);
        performView = (TextView) findViewById(R.id.tv_perform);
        okView = (TextView) findViewById(R.id.tv_enter);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        // Without earlier text, the layout's own text stays.
        if (performText != null) {
            performView.setText(performText);
        }
        okView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Dismisses before calling the listener, so the layer closes on confirm even when
                // no OK listener was set.
                dismiss();
                if (okClickListener != null) {
                    okClickListener.onClick(v);
                }
            }
        });
        cancelView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * What the VM needs, shown under the notice (e.g. the ROM size).
     */
    public void setPerformText(CharSequence text) {
        performText = text;
        // Before onCreate the view is still null. The stored text is applied in onCreate instead.
        if (performView != null) {
            performView.setText(text);
        }
    }

    /**
     * Only the last listener set is kept. It is read at click time, so setting it after onCreate
     * still works.
     */
    public void setOnOkClickListener(View.OnClickListener listener) {
        okClickListener = listener;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // The views are null until onCreate binds them. An earlier theme change therefore only
        // reaches the base class.
        if (titleView == null) {
            return;
        }
        titleView.setTextColor(theme.color(R.color.c_t1));
        contentView.setTextColor(theme.color(R.color.c_t1));
        performView.setTextColor(theme.color(R.color.c_t2));
        okView.setTextColor(theme.color(R.color.c_t1));
        cancelView.setTextColor(theme.color(R.color.c_t2));
    }
}
