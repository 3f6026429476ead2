package net.fennora.sytaren.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fennora.sytaren.common.base.BaseFragment;

/**
 * A connection help sheet over the current page: the content slides up from the bottom over a
 * dimmed space, and dismiss (also by back) slides it down and closes the page.
 */
public abstract class ConnectFragment extends BaseFragment {
    private static final long ANIMATION_MS = 250;
    private boolean dismissing;

    protected abstract View getContent();

    protected abstract View getSpace();

    @Override
    public boolean isBackgroundTransparent() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View content = getContent();
        if (content != null) {
            // Posted so it runs after layout. Before that getHeight is 0, and the content would
            // not start off-screen.
            content.post(() -> {
                content.setTranslationY(content.getHeight());
                content.animate().translationY(0).setDuration(ANIMATION_MS).start();
            });
        }
    }

    /**
     * Slides the content out, then closes the page; repeated calls close it once.
     */
    public void dismiss() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        View content = getContent();
        // Nothing to slide out (no content, or not laid out yet), so the page closes at once.
        if (content == null || content.getHeight() == 0) {
            finish();
            return;
        }
        content.animate().translationY(content.getHeight()).setDuration(ANIMATION_MS).withEndAction(this::finish).start();
    }

    @Override
    public boolean onBackPressed() {
        dismiss();
        // Back is always consumed here. The page closes once the slide-out ends.
        return true;
    }
}
