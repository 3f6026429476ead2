/*
 * Holds a lane item's resource name and its own Drawable, made from the item's drawable when this
 * object is built.
 */
package net.sytaren.baidumap.model;

import android.graphics.drawable.Drawable;

import com.baidu.navisdk.adapter.struct.BNavLineItem;

public class BNavLineInfo {
    private String resName;
    private Drawable drawable;
    public BNavLineInfo(BNavLineItem item){
        resName = item.getResName();
        // Builds a new Drawable from the item's constant state, so this object does not hold the
        // item's Drawable instance.
        drawable = item.getDrawable().getConstantState().newDrawable();
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

}
