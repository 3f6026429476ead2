/*
 * A plain dialog that shows debug text in a scroll view, sized from the screen's shorter side
 * minus dimension resources. A long press on the text copies it to the clipboard and shows a short
 * toast. onThemeChanged sets the text color and puts a 4 dp rounded background on the scroll view:
 * opaque black for dark themes, white otherwise. The constructor runs initView before theming
 * because both use the message view.
 */
package net.fennora.sytaren.system.dialogs;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import net.fennora.sytaren.common.ScreenParams;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class EcSimpleDebugDialog extends Dialog {

    public static String TAG = "EcSimpleDebugDialog";
    private TextView vMessage;

    public EcSimpleDebugDialog(Context context, ViewGroup root) {
        super(context);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_ec_debug, root, false),
                new ViewGroup.LayoutParams(getDialogWidth(), getDialogHeight()));
        initView();
        onThemeChanged(ThemeManager.get().getTheme());
    }
    /**
     * Width is the shorter screen side minus the x100 dimension; height subtracts x500 instead.
     */
    private int getDialogWidth() {
        return ScreenParams.getMin() - (int) getContext().getResources().getDimension(R.dimen.x100);
    }
    private int getDialogHeight() {
        return ScreenParams.getMin() - (int) getContext().getResources().getDimension(R.dimen.x500);
    }
    public void initView() {
        vMessage = findViewById(R.id.tv_message);
        // Returns true, consuming the long press, only after the copy succeeds. With no clipboard
        // service, or if an exception is caught and logged, it returns false.
        vMessage.setOnLongClickListener(view -> {
            try {
                String text = vMessage.getText().toString();
                ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb != null) {
                    // The text is copied as plain text with the label "dump"; only the message is
                    // copied.
                    ClipData clipData = ClipData.newPlainText("dump", text);
                    cmb.setPrimaryClip(clipData);
                    Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
                    return true;
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
            return false;
        });
    }

    /**
     * Replaces the whole message; it does not append.
     */
    public void setText(String msg) {
        vMessage.setText(msg);
    }

    public void onThemeChanged(Theme theme) {
        vMessage.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        // A new drawable is built on every theme change, so the fill color matches the current
        // dark flag.
        GradientDrawable drawable = new GradientDrawable();
        if (theme.isDark()) {
            drawable.setColor(Color.argb(255, 0, 0, 0));
        } else {
            drawable.setColor(Color.argb(255, 255, 255, 255));
        }
        // Converts 4 dp to pixels for the corner radius, for example 12 px at density 3.
        final float rounded = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.f,
                getContext().getResources().getDisplayMetrics());
        drawable.setCornerRadius(rounded);
        findViewById(R.id.scroll_view).setBackground(drawable);
    }
}
