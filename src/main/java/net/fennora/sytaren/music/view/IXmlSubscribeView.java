package net.fennora.sytaren.music.view;

import net.fennora.sytaren.music.data.model.AudioAlbum;

/**
 * The Ximalaya subscription list: a tapped album opens its track list.
 */
public interface IXmlSubscribeView {
    void showFragment(AudioAlbum audioAlbum);
}
