/*
 * Builds the album list for the avatar picker from the media store. setAlbumList runs queryBuckets
 * on a worker thread and hands its result to the view on the main thread. queryBuckets reads the
 * id, path and album name of each external image, newest first, and groups them into buckets keyed
 * by album name. showSubImageListFragment passes a chosen bucket straight to the view.
 */
package net.fennora.sytaren.system.present.impl;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.system.model.PhotoUpImageBucket;
import net.fennora.sytaren.system.model.PhotoUpImageItem;
import net.fennora.sytaren.system.view.sub_inter.IGalleryView;
import net.fennora.sytaren.utils.L;

/**
 * Reads the phone's photo albums for the avatar picker.
 */
public class GalleryFragmentPresent {
    private static final String TAG = "GalleryFragmentPresent";
    private final IGalleryView view;

    public GalleryFragmentPresent(IGalleryView view) {
        this.view = view;
    }

    /**
     * Groups the pictures of the media store by album, in the order the store returns them, and
     * hands the albums to the view on the main thread.
     */
    public void setAlbumList() {
        CBThreadPoolExecutor.runOnSubThread(() -> {
            List<PhotoUpImageBucket> buckets = queryBuckets();
            CBThreadPoolExecutor.runOnMainThread(() -> view.getAlbumList(buckets));
        });
    }

    static List<PhotoUpImageBucket> queryBuckets() {
        // LinkedHashMap keeps albums in the order their first picture appears; with the
        // newest-first sort, rows A, B, A give [A with 2 items, B with 1 item].
        Map<String, PhotoUpImageBucket> map = new LinkedHashMap<>();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        try (Cursor cursor = MainApplication.getInstance().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            // A null cursor gives an empty list; try-with-resources closes the cursor either way.
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(0);
                String path = cursor.getString(1);
                String name = cursor.getString(2);
                // Pictures with no album name share one bucket keyed and named null, since
                // LinkedHashMap allows a null key.
                PhotoUpImageBucket bucket = map.get(name);
                if (bucket == null) {
                    bucket = new PhotoUpImageBucket();
                    bucket.setBucketName(name);
                    map.put(name, bucket);
                }
                PhotoUpImageItem item = new PhotoUpImageItem();
                item.setImageId(id);
                item.setImagePath(path);
                bucket.getImageList().add(item);
                bucket.setCount(bucket.getImageList().size());
            }
        } catch (Exception e) {
            // Albums read before the failure are still returned.
            L.e(TAG, e);
        }
        return new ArrayList<>(map.values());
    }

    public void showSubImageListFragment(PhotoUpImageBucket bucket) {
        view.showSubImageListFragment(bucket);
    }
}
