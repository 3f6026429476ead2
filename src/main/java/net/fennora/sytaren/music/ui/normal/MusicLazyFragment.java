/*
 * Defers a fragment's layout. The final onCreateView stores the inflater and container, runs the
 * onCreateView(Bundle) hook, and returns either the view the hook set or an empty FrameLayout
 * placeholder. A later setContentView, once that placeholder is the fragment's view, puts the real
 * layout inside it. onDestroyView drops both references, so the next view creation starts over
 * with a new placeholder.
 */
package net.fennora.sytaren.music.ui.normal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fennora.sytaren.common.base.BaseFragment;

/**
 * A fragment whose content is set from onCreateView(Bundle) with setContentView, so that a
 * subclass can show a placeholder first and its real layout once the page is visible.
 */
public abstract class MusicLazyFragment extends BaseFragment {
    protected LayoutInflater inflater;
    protected Context context;
    private ViewGroup container;
    private View contentView;
    private FrameLayout placeholder;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        // getView() is still null during the hook, so a setContentView call made here only records
        // the view that is returned below.
        onCreateView(savedInstanceState);
        if (contentView == null) {
            placeholder = new FrameLayout(getCustomContext());
            contentView = placeholder;
        }
        return contentView;
    }

    protected void onCreateView(Bundle savedInstanceState) {
    }

    /**
     * Falls back to getContext() before onAttach has stored a context.
     */
    public Context getCustomContext() {
        return context != null ? context : getContext();
    }

    public View getContentView() {
        return contentView;
    }

    public View findViewById(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    /**
     * Needs onCreateView to have run, since it uses the stored inflater. Passing container with
     * attachToRoot false gives the view layout params from the container without adding it.
     */
    public void setContentView(int layoutResID) {
        setContentView(inflater.inflate(layoutResID, container, false));
    }

    public void setContentView(View view) {
        // Only a placeholder that is currently the fragment's view receives the new view.
        // Otherwise only contentView changes, and findViewById then searches that view.
        if (placeholder != null && placeholder == getView()) {
            placeholder.removeAllViews();
            placeholder.addView(view);
        }
        contentView = view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        placeholder = null;
    }
}
