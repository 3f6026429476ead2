package net.fennora.sytaren.im.view.i;

import androidx.fragment.app.Fragment;

/** The screen holding the public channel list: its fragment (for images) and the chosen row. */
public interface ImChannelListActionView {
    /**
     * The fragment that image loading for the list is tied to.
     */
    Fragment getFragment();

    /**
     * position is the row's index in the list as shown.
     */
    void onItemSingleClick(int position);
}
