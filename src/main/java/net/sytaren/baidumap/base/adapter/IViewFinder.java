/*
 * Declares a fluent contract for finding child views by id inside one item view and setting their
 * text, images, colours, visibility, listeners and state. Each setter returns the finder so calls
 * chain, e.g. setText(a, s).setVisibility(b, GONE).
 */
package net.sytaren.baidumap.base.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextWatcher;
import android.view.View;

public interface IViewFinder {
    /**
     * These three values equal View.GONE, View.INVISIBLE and View.VISIBLE, so callers can pass
     * them straight to setVisibility.
     */
    int GONE = 8;
    int INVISIBLE = 4;
    int VISIBLE = 0;

    View getConvertView();

    CharSequence getText(int viewId);

    int getVisibility(int viewId);

    IViewFinder setVisibility(int viewId, int value);

    IViewFinder setEnabled(int viewId, boolean value);

    IViewFinder setCheckBox(int viewId, boolean value);

    IViewFinder setText(int viewId, int value);

    IViewFinder setText(int viewId, CharSequence value);

    IViewFinder setTextColor(int viewId, int color);

    IViewFinder setTextColorRes(int viewId, int color);

    IViewFinder setOnClickListener(int viewId, View.OnClickListener listener);

    /**
     * The tag variants store the tag on the view so one shared listener can read it back from
     * whichever view was clicked.
     */
    IViewFinder setOnClickListener(int viewId, Object tag, View.OnClickListener listener);

    IViewFinder setOnLongClickListener(int viewId, View.OnLongClickListener listener);

    IViewFinder setOnLongClickListener(int viewId, Object tag, View.OnLongClickListener listener);

    IViewFinder setOnTouchListener(int viewId, View.OnTouchListener listener);

    IViewFinder addTextChangedListener(int viewId, TextWatcher watcher);

    IViewFinder setBackgroundResource(int viewId, int resid);

    IViewFinder setBackgroundColor(int viewId, int color);

    IViewFinder setImageResource(int viewId, int resid);

    IViewFinder setHint(int id, int redId);

    IViewFinder setHint(int id, CharSequence redId);

    IViewFinder setImageResource(int viewId, Drawable resid);

    IViewFinder setImageResource(int viewId, Bitmap resid);

    IViewFinder setImageURI(int viewId, Uri resid);

    IViewFinder setColorFilter(int viewId,int color);

    /**
     * In ViewFinder the argument is looked up as a view id and is inflated only when that view is
     * a ViewStub.
     */
    IViewFinder inflate(int layout);

    <T extends View> T getView(int viewId);

    /**
     * Releases the id-to-view cache; ViewFinder allows no further lookups afterward.
     */
    IViewFinder recycle();
}
