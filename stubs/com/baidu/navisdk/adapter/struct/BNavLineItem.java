// Stand-in for the Baidu navigation SDK (not served): one lane of the lane guidance.
package com.baidu.navisdk.adapter.struct;

import android.graphics.drawable.Drawable;

public class BNavLineItem {
    private String resName;
    private Drawable drawable;

    public String getResName() {
        return resName;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
