package net.fennora.sytaren.system.view.fragment;

import net.fennora.sytaren.system.fragment.BaseSystemFragment;

/**
 * The same page base as BaseSystemFragment, under the name the offline-map page uses; its pages
 * set their listeners in setupListener, between assignViews and doAction.
 */
public abstract class SystemBaseFragment extends BaseSystemFragment {
    /**
     * Runs in place of registListener, so a subclass that overrides registListener again skips it.
     */
    public abstract void setupListener();

    @Override
    protected void registListener() {
        setupListener();
    }
}
