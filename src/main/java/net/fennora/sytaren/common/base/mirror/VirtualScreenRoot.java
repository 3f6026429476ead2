/*
 * Base for a screen shown on a virtual display. onAttach supplies the context and parent frame,
 * and setContentView inflates or takes a view and makes it the parent's only child. The lifecycle
 * hooks for show, dismiss, pause and resume are left for subclasses to fill in.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import net.fennora.sytaren.utils.L;

public abstract class VirtualScreenRoot {

    public static final String KEY_SUPPORT_TWINSPACE = "KEY_support_twinspace";

    private Context context;
    private View contentView;
    private FrameLayout contentParent;

    /**
     * Returns null until a content view has been set.
     */
    protected final <T extends View> T findViewById(@IdRes int id) {
        return contentView != null ? contentView.<T>findViewById(id) : null;
    }

    public final View getContentView() {
        return contentView;
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Must run before setContentView, onDestroy, onDismiss or reCreate, which all use context or
     * contentParent.
     */
    public final void onAttach(Context context, FrameLayout contentParent) {
        this.context = context;
        this.contentParent = contentParent;
        L.d("VirtualScreenRoot", "onAttach() virtualContext:" + context + ", contentParent:" + contentParent);
    }

    public void onCarBackPressed() {
    }

    public void onCarHomePressed() {

    }

    public void onCreate(Bundle bundle) {
        L.d("VirtualScreenRoot", "onCreate() ");
    }

    public void onDestroy() {
        contentParent.removeAllViews();
    }

    /**
     * Clears the parent and then pauses. onShow only resumes and does not re-add the view, so
     * reCreate or setContentView must put it back.
     */
    public final void onDismiss() {
        contentParent.removeAllViews();
        onPause();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public final void onShow() {
        onResume();
    }

    @SuppressWarnings("all")
    public final void reCreate() {
        contentParent.removeAllViews();
        contentParent.addView(contentView);
    }

    public final void setContentView(@LayoutRes int id) {
        // Inflated against contentParent to get layout params but not attached, so reCreate can
        // add it without a duplicate parent.
        contentView = LayoutInflater.from(context).inflate(id, contentParent, false);
        reCreate();
    }

    public final void setContentView(View view) {
        this.contentView = view;
        reCreate();
    }

}
