package net.fennora.sytaren.system.present.impl;

import net.fennora.sytaren.system.view.sub_inter.IOfflineMapChildView;

/**
 * Presenter of one city row of the offline-map page.
 */
public class OfflineMapChildPresent {
    /**
     * Kept only for the row's view; this presenter has no steps yet.
     */
    private final IOfflineMapChildView view;

    public OfflineMapChildPresent(IOfflineMapChildView view) {
        this.view = view;
    }
}
