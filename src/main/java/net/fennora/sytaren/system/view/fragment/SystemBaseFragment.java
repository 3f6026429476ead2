package net.fennora.sytaren.system.view.fragment;

import net.fennora.sytaren.system.fragment.BaseSystemFragment;

/**
 * The same page base as BaseSystemFragment, under the name the offline-map page uses.
 */
public abstract class SystemBaseFragment extends BaseSystemFragment {
}
