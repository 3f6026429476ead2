/*
 * Forwards a standard dialog's confirm click to QPlayController.downloadQQMusic, using the owning
 * MusicPlaying's context.
 */
package net.fennora.sytaren.music.manager

import net.fennora.sytaren.common.dialog.StandardDialog
import net.fennora.sytaren.music.data.source.local.QPlayController

internal class MusicPlayingDownloadListener(private val owner: MusicPlaying) : StandardDialog.OnActionListener() {
    override fun onEnterClick() {
        QPlayController.downloadQQMusic(owner.context)
    }
}
