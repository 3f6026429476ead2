package net.fennora.sytaren.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The settings screen's member block: a tap anywhere on it opens the member page. */
public class MemberParentLayout extends RelativeLayout {

    /**
     * The three standard View constructors, so the layout can be built both from code and from
     * XML.
     */
    public MemberParentLayout(Context context) {
        super(context);
    }

    public MemberParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MemberParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
