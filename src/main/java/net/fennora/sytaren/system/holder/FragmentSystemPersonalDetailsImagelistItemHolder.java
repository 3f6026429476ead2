/*
 * Inflates and binds one tile of an image grid, which shows either an album (PhotoUpImageBucket)
 * or a single image (PhotoUpImageItem). An album with images and no default path shows its name,
 * its image count and its first image as cover. Any other album hides name and count and loads its
 * default path from the app's assets. Images load through Glide with full disk caching, a
 * cross-fade, and no_pic if loading fails. The bound bucket or item is kept so the caller can read
 * it back through the getters.
 */
package net.fennora.sytaren.system.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.PhotoUpImageBucket;
import net.fennora.sytaren.system.model.PhotoUpImageItem;
import net.fennora.sytaren.system.source_bean.StringBean;

public class FragmentSystemPersonalDetailsImagelistItemHolder {

    protected View view;
    protected StringBean mStringBean;
    protected ImageView mImage;
    protected TextView mTvName;
    protected TextView mTvCount;

    protected PhotoUpImageBucket mPhotoUpImageBucket;
    protected PhotoUpImageItem mPhotoUpImageItem;

    public FragmentSystemPersonalDetailsImagelistItemHolder() {
        this.mStringBean = StringBean.getInstance(MainApplication.getInstance());
        // With a null parent, the layout params declared on the item layout's root are not applied
        // during inflation.
        view = LayoutInflater.from(MainApplication.getInstance()).inflate(R.layout.fragment_system_personal_details_imagelist_item,null);
        assignViews(view);

    }
    private void assignViews(View view) {
        mImage = view.findViewById(R.id.image);
        mTvName= view.findViewById(R.id.tvName);
        mTvCount= view.findViewById(R.id.tvCount);
    }

    public View getView() {
        return view;
    }

    public void setPhotoUpImageBucket(PhotoUpImageBucket photoUpImageBucket) {
       //设置相册名称和图片数量
        if (TextUtils.isEmpty(photoUpImageBucket.getDefaultPath())&&!photoUpImageBucket.getImageList().isEmpty()) {
            this.mPhotoUpImageBucket = photoUpImageBucket;
            //设置相册名稱和数量
            mTvName.setVisibility(View.VISIBLE);
            mTvCount.setVisibility(View.VISIBLE);
            // 设置文件夹名称
            mTvName.setText(""+photoUpImageBucket.getBucketName());
            // 设置文件夹中图片数量
            mTvCount.setText(photoUpImageBucket.getCount()+mStringBean.system_personal_details_page);
            // 设置图片浏览路径
            String path = photoUpImageBucket.getImageList().get(0).getImagePath();
            File file = new File(path);
            // If the file no longer exists, no load starts and the ImageView keeps whatever it
            // showed before.
            if (file.exists()) {
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.no_pic);
                Glide.with(MainApplication.getInstance()).load(file).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade()).into(mImage);
            }
        } else {//設置默認圖片
            this.mPhotoUpImageBucket = photoUpImageBucket;
            mTvName.setVisibility(View.GONE);
            mTvCount.setVisibility(View.GONE);
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.no_pic);
            Glide.with(MainApplication.getInstance()).load("file:///android_asset/" + photoUpImageBucket.getDefaultPath()).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade()).into(mImage);
        }
    }

    public PhotoUpImageBucket getPhotoUpImageBucket() {
        return mPhotoUpImageBucket;
    }

    public PhotoUpImageItem getmPhotoUpImageItem() {
        return mPhotoUpImageItem;
    }

    /**
     * Binds a single image with both labels hidden. Any bucket bound earlier stays in
     * mPhotoUpImageBucket.
     */
    public void setmPhotoUpImageItem(PhotoUpImageItem photoUpImageItem) {
        this.mPhotoUpImageItem = photoUpImageItem;
        mTvName.setVisibility(View.GONE);
        mTvCount.setVisibility(View.GONE);
        String path = photoUpImageItem.getImagePath();
        File file = new File(path);
        // A missing file starts no load, so the previous image stays on screen.
        if (file.exists()) {
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.no_pic);
            Glide.with(MainApplication.getInstance()).load(file).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade()).into(mImage);
        }
    }
}
