/*
 * Standard text toast for the virtual map screen. onCreate inflates the toast layout at the bottom
 * centre and sets its margin, text size and padding; the setters then change its text and colours.
 */
package net.fennora.sytaren.common.base.mirror;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.OrientationManager;

public class VirtualMapStandardToast extends MirrorToast{

    private TextView toastText;


    @Override
    public void onCreate() {
        super.onCreate();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Placed bottom-centred with an 80dp bottom margin, for example 160px at density 2.0.
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        params.bottomMargin = bottomMargin;
        setContentView(R.layout.mirrot_toast, params);
        toastText = (TextView) findViewById(R.id.tv_toast);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // applyDimension with the PX unit returns the value unchanged, and setTextSize(float)
        // reads it as sp. The text is therefore 20sp in the simple layout and 14sp otherwise.
        if (OrientationManager.isSimpleLayout()) {
            toastText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 20, displayMetrics));
        } else {
            toastText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 14, displayMetrics));
        }
        // Padding is 18dp horizontal and 10dp vertical, for example 36px and 20px at density 2.0.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        int py = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        toastText.setPadding(px, py, px, py);

    }

    public VirtualMapStandardToast(ToastContainer toastContainer) {
        super(toastContainer);
    }


    /**
     * toastText is assigned only in onCreate, so these setters require onCreate to have run first.
     */
    public void setText(int id) {
        toastText.setText(id);
    }

    public void setText(String text) {
        toastText.setText(text);
    }


    public void setTheme(Theme theme) {
        // The colour is always opaque white on the virtual toast background; the theme argument is
        // not read.
        toastText.setTextColor(0xffffffff);
        toastText.setBackgroundResource(R.drawable.virtual_toast_bg);
    }

    @Override
    public String toString(){
        return super.toString()+"VirtualMapStandardToast{" +
                "vToast=" + toastText +
                '}';
    }

}
