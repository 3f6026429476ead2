/*
 * Displays a text message in a dialog whose content comes from the layout set in onCreate. A long
 * press on the text copies it to the clipboard. onThemeChanged recolors the text and rebuilds a
 * rounded, opaque background for the scroll area. setText and onThemeChanged both dereference
 * vMessage, so they need onCreate to have run first. The dialog can be cancelled, but not by
 * tapping outside it.
 */
package net.fennora.sytaren.system.view.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

public class EcDebugDialog extends VirtualBaseDialog {

    public static String TAG = "EcDebugDialog";
    private TextView vMessage;

    public EcDebugDialog(VirtualDialogLayer baseVirtualDialogLayer) {
        super(baseVirtualDialogLayer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.dialog_ec_debug);
        // initView has to follow setContentView because tv_message is looked up in the layout that
        // was just set.
        initView();
    }

    public void initView() {
        vMessage = (TextView) findViewById(R.id.tv_message);
        vMessage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    String string = vMessage.getText().toString();
                    ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // With no clipboard service, or after an exception is logged below, the method
                    // falls through to return false, so the long press is reported as not handled.
                    if (clipboardManager != null) {
                        ClipData clipData = ClipData.newPlainText("dump", string);
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
                        // Returning true consumes the long press, so no further long-click
                        // handling happens after a successful copy.
                        return true;
                    }
                } catch (Exception e) {
                    L.e(TAG, e);
                }
                return false;
            }
        });
    }

    public void setText(String msg) {
        vMessage.setText(msg);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vMessage.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        GradientDrawable gradientDrawable = new GradientDrawable();
        // A dark theme gets fully opaque black and any other theme fully opaque white. The text
        // colour comes from the theme's C_Pop_Text_Main resource.
        if (theme.isDark()) {
            gradientDrawable.setColor(Color.argb(255, 0, 0, 0));
        } else {
            gradientDrawable.setColor(Color.argb(255, 255, 255, 255));
        }
        // Converts 4 dp to pixels at the current density; for example, a density of 2.0 gives an 8
        // px corner radius.
        gradientDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        findViewById(R.id.scroll_view).setBackground(gradientDrawable);
    }

    @Override
    public boolean canceledOnTouchOutside() {
        // Returning false here together with cancelable() returning true means the dialog can be
        // cancelled, but a touch outside it does not close it.
        return false;
    }

    @Override
    public boolean cancelable() {
        return true;
    }
}
