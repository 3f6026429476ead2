/*
 * Wraps an inflated layout that holds a text view and a constraint layout, and lets callers change
 * that text and the layout's background resource.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.utils.L;

public class FloatWindowDragView extends LinearLayout {
    private static final String TAG = "FloatWindowDragView";

    private Context context;
    private TextView textView;
    private ConstraintLayout contentLayout;

    public FloatWindowDragView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views directly under this
        // LinearLayout, so the lookups below find them through the returned root.
        View rootView = inflater.inflate(R.layout.layout_view_float_drag, this);

        textView = rootView.findViewById(R.id.tv);
        contentLayout = rootView.findViewById(R.id.cl);

        L.e(TAG, "tvtext === "+textView.getText());
    }

    public void setBg(int id) {
        // The null checks cover a layout without these ids; the setters then do nothing.
        if (contentLayout != null) {
            contentLayout.setBackgroundResource(id);
        }
    }

    public void setText(String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public interface DragClickListener {
        void dragClick();
    }


}
