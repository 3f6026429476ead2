package net.fennora.sytaren.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** A GridView inside a ScrollView: it takes the height of all its rows instead of scrolling itself. */
public class SettingGridView extends GridView {

    public SettingGridView(Context context) {
        super(context);
    }

    public SettingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a MeasureSpec can carry (its top two bits hold the mode)
        // lets the grid measure every row instead of one scrolling screen.
        int expanded = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expanded);
    }
}
