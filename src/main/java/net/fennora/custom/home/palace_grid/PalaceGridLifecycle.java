package net.fennora.custom.home.palace_grid;

/**
 * Life of a grid item: onCreate once its view is attached to the pager, onDestroy when it leaves.
 */
public interface PalaceGridLifecycle {
    /**
     * The pager finds the item through the view's R.id.tag_palace_grid tag.
     */
    void onCreate();

    void onDestroy();
}
