/*
 * Feeds a grid with either album buckets or single pictures, through one shared row holder. The
 * public constructor gives bucket mode. images() gives picture mode, where mImages takes
 * precedence in getCount and getView. getItem serves bucket mode and getImage serves picture mode,
 * and each returns null when its own list is unset.
 */
package net.fennora.sytaren.system.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import net.fennora.sytaren.system.holder.FragmentSystemPersonalDetailsImagelistItemHolder;
import net.fennora.sytaren.system.model.PhotoUpImageBucket;
import net.fennora.sytaren.system.model.PhotoUpImageItem;

/**
 * Grid of the avatar picker: albums and built-in pictures, or (from images) the pictures of one
 * album.
 */
public class GalleryAdapter extends BaseAdapter {
    private List<PhotoUpImageBucket> mDataList;
    private List<PhotoUpImageItem> mImages;

    public GalleryAdapter(List<PhotoUpImageBucket> dataList) {
        this.mDataList = dataList;
    }

    public static GalleryAdapter images(List<PhotoUpImageItem> images) {
        GalleryAdapter adapter = new GalleryAdapter(null);
        // mImages is assigned after construction, so an adapter is in picture mode only when it is
        // made through this factory.
        adapter.mImages = images;
        return adapter;
    }

    /**
     * Replaces the buckets and redraws. In picture mode the grid ignores them, because mImages
     * still wins in getCount and getView.
     */
    public void setmDataList(List<PhotoUpImageBucket> dataList) {
        this.mDataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mImages != null) return mImages.size();
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public PhotoUpImageBucket getItem(int position) {
        return mDataList == null ? null : mDataList.get(position);
    }

    public PhotoUpImageItem getImage(int position) {
        return mImages == null ? null : mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FragmentSystemPersonalDetailsImagelistItemHolder holder;
        // The holder is stored in the view's tag, so a recycled view is rebound rather than
        // inflated again.
        if (convertView == null) {
            holder = new FragmentSystemPersonalDetailsImagelistItemHolder();
            convertView = holder.getView();
            convertView.setTag(holder);
        } else {
            holder = (FragmentSystemPersonalDetailsImagelistItemHolder) convertView.getTag();
        }
        if (mImages != null) {
            holder.setmPhotoUpImageItem(mImages.get(position));
        } else {
            holder.setPhotoUpImageBucket(mDataList.get(position));
        }
        return convertView;
    }
}
