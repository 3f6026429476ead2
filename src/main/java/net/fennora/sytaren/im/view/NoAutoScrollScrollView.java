package net.fennora.sytaren.im.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that does not jump to a child taking the focus (the member grid); it scrolls only by hand or by scrollTo. */
public class NoAutoScrollScrollView extends ScrollView {

    public NoAutoScrollScrollView(Context context) {
        super(context);
    }

    public NoAutoScrollScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoAutoScrollScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Returning 0 keeps the scroll position when a child asks to be brought on screen;
        // scrolling by hand and scrollTo still work.
        return 0;
    }
}
