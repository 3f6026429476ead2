package net.fennora.sytaren.music.qplay;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Shared settings of the QQ Music screens and cards.
 */
public class QPlayConstants {
    /** Covers on cards change with every song: cached as fetched, decoded again per size. */
    public static final DiskCacheStrategy CARD_GLIDE_STRATEGY = DiskCacheStrategy.DATA;
}
