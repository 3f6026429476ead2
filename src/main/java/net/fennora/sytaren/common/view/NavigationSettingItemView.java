/*
 * Wraps a single full-width check box and forwards its check changes to an
 * OnCheckedChangeListener. It passes this wrapper view rather than the inner box, so callers can
 * tell items apart by the wrapper's id. isChecked and setChecked read and write the inner box
 * directly.
 */
package net.fennora.sytaren.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

/**
 * One check item of the navigation settings (route preferences): a check box that reports to the
 * listener with this view (its id tells the item).
 */
public class NavigationSettingItemView extends FrameLayout {
    private final CheckBox checkBox;
    private OnCheckedChangeListener listener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View v, boolean isChecked);
    }

    public NavigationSettingItemView(Context context) {
        this(context, null);
    }

    public NavigationSettingItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationSettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        checkBox = new CheckBox(context);
        if (attrs != null) {
            // The label comes from the layout's android:text attribute. A resource reference wins;
            // otherwise the raw string is used. Without attrs the box has no text.
            CharSequence text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            checkBox.setText(resId != 0 ? context.getText(resId) : text);
        }
        addView(checkBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // setChecked from code also fires this, so changes made by the program reach the listener
        // too.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (listener != null) {
                listener.onCheckedChanged(NavigationSettingItemView.this, isChecked);
            }
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }
}
