package net.fennora.sytaren.system.view.sub_inter;

/**
 * One city row of the offline-map page.
 */
public interface IOfflineMapChildView {
}
