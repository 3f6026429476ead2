/*
 * Receives the list of photo albums as buckets and opens the image list of the bucket the user
 * picks.
 */
package net.fennora.sytaren.system.view.sub_inter;

import java.util.List;

import net.fennora.sytaren.system.model.PhotoUpImageBucket;

/**
 * The avatar picker's album page.
 */
public interface IGalleryView {
    void setTopTitle();

    void onClickTopLeftButton();

    void getAlbumList(List<PhotoUpImageBucket> buckets);

    void showSubImageListFragment(PhotoUpImageBucket bucket);
}
