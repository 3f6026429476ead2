// Stand-in for the Baidu navigation SDK (not served): the guidance panel content.
package com.baidu.navisdk.adapter.struct;

import android.graphics.drawable.Drawable;

public class GuidePanelMessage {
    private Drawable icon;

    public Drawable getIcon() {
        return icon;
    }
}
