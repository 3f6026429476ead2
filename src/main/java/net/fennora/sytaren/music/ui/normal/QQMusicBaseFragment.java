package net.fennora.sytaren.music.ui.normal;

import net.fennora.sytaren.common.base.BaseFragment;

/**
 * Base of the QQ Music pages on the phone; QQMusicApi tells them apart from the other pages when
 * QQ Music disconnects.
 */
public abstract class QQMusicBaseFragment extends BaseFragment {
}
