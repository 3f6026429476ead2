/*
 * Forwards a MirrorCheckedDialog's buttons to the owning MusicPlaying, using the flags captured at
 * construction.
 */
package net.fennora.sytaren.music.manager

import net.fennora.sytaren.common.base.mirror.MirrorCheckedDialog

internal class MusicPlayingMirrorActionListener(
    private val owner: MusicPlaying,
    private val from: String,
    private val isClickList: Boolean
) : MirrorCheckedDialog.OnActionListener() {
    /**
     * The dialog's isChecked is ignored; only the stored isClickList reaches the owner.
     */
    override fun onCancelClick(isChecked: Boolean) {
        owner.onCancleClick(isClickList)
    }

    override fun onEnterClick(isChecked: Boolean) {
        owner.onEnterClick(isChecked, from)
    }
}
