/*
 * Shows a grid of image albums for picking a personal image, with eight bundled default pictures
 * placed ahead of the device albums. Once the view is ready, doAction sets the title, runs a
 * permission check and then asks the presenter to load albums; the presenter hands the list back
 * through getAlbumList, which prepends the defaults and fills the adapter. Tapping a default tile
 * opens ImageClip directly on that bundled file. Tapping a device album goes through the presenter
 * toward SubImageList. A single static instance is shared by callers until its view is destroyed.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.adapter.GalleryAdapter;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.system.model.PhotoUpImageBucket;
import net.fennora.sytaren.system.model.PhotoUpImageItem;
import net.fennora.sytaren.system.present.impl.GalleryFragmentPresent;
import net.fennora.sytaren.system.view.sub_inter.IGalleryView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.PermissionCheck;

/**
 * almuc列表界面
 */
public final class Gallery extends BaseSystemFragment implements IGalleryView {

    /**
     * Shared fragment handed out by newInstance; cleared in onDestroyView so the next request
     * builds a fresh one.
     */
    protected static Gallery INSTANCE;
    private static final String TAG = "Gallery";
    protected GalleryFragmentPresent mPresent;

    protected GalleryAdapter adapter;
    protected GridView mGv;

    protected RelativeLayout mRlLeft;
    protected TextView mTvTitle;
    private ImageView vBack;
    /**
     * Bundled picture names; getAlbumList turns each into an album entry whose default path is
     * set, which is how clicks tell them apart from device albums.
     */
    private String[] defaultNames = new String[]{"user_default_1.png", "user_default_2.png", "user_default_3.png"
            , "user_default_4.png","user_default_5.png", "user_default_6.png", "user_default_7.png"
            , "user_default_8.png"};

    public static Gallery newInstance() {
        return newInstance(null);
    }

    /**
     * Reuses the existing instance when there is one, and only replaces its arguments when a
     * non-null bundle is passed.
     */
    public static Gallery newInstance(Bundle bundle) {
        if (INSTANCE == null) {
            INSTANCE = new Gallery();
        }
        if (null != bundle)
            INSTANCE.setArguments(bundle);
        return INSTANCE;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (INSTANCE != null) INSTANCE = null;
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.fragment_system_personal_details_imagelist;
    }

    @Override
    protected void initPresenter() {
        // Double-checked creation so the presenter is built at most once even if this is reached
        // from more than one thread.
        if (mPresent == null) {
            synchronized (Gallery.class) {
                if (mPresent == null) {
                    mPresent = new GalleryFragmentPresent(this);
                }
            }
        }
    }

    @Override
    protected void assignViews(View v) {
        mRlLeft = (RelativeLayout) v.findViewById(R.id.rl_left);
        mTvTitle = (TextView) v.findViewById(R.id.tv_title);
        mGv = (GridView) v.findViewById(R.id.gv);
        vBack = v.findViewById(R.id.iv_left);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override
    protected void getBundleExtras(Bundle bundle) {
    }

    @Override
    protected void registListener() {
        mRlLeft.setOnClickListener(mSingleClickListener);
        mGv.setOnItemClickListener(itemSingleClickListener);
    }

    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            onClickTopLeftButton();
        }
    };

    /**
     * Chooses the action by the album's default path: empty means a device album, non-empty means
     * one of the bundled defaults.
     */
    private OnItemSingleClickListener itemSingleClickListener = new OnItemSingleClickListener() {

        @Override
        public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
            PhotoUpImageBucket bucket = adapter.getItem(position);
            if (TextUtils.isEmpty(bucket.getDefaultPath())) {
                mPresent.showSubImageListFragment(bucket);
            } else {
                PhotoUpImageItem mPhotoUpImageItem = new PhotoUpImageItem();
                mPhotoUpImageItem.setImageId(bucket.getDefaultPath());
                mPhotoUpImageItem.setImagePath("local://" + bucket.getDefaultPath());
                Bundle bundle = new Bundle();
                bundle.putParcelable("IMAGE_CLIP_FLAG", mPhotoUpImageItem);
                ImageClip clip = ImageClip.newInstance(bundle);
                // Only adds the clip fragment when it is not already attached, so a repeated tap
                // does not add it twice.
                if (clip != null && !clip.isAdded())
                    ActivityBridge.getImpl().addFragment(clip);
            }
        }
    };

    @Override
    protected void doAction() {
        setTopTitle();
        // The album list is requested from inside the permission callback, so loading waits until
        // the check with request code 1 reports back.
        PermissionCheck.startCheckPermission(1,
                granted -> mPresent.setAlbumList());
        setGridViewColums(false);
    }

    @Override
    public void onClickTopLeftButton() {
        if (mFragmentActivity != null) mFragmentActivity.onBackPressed();
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }

    @Override
    public void setTopTitle() {
        mTvTitle.setText(mStringBean.system_personal_details_select_gallery);
    }

    /**
     * Mutates the list passed in. Walking the names backwards while always inserting at index 0
     * keeps their order: index 7 goes in first, then 6 lands before it, and so on, leaving
     * user_default_1 through user_default_8 at the front, followed by the device albums.
     */
    @Override
    public void getAlbumList(List<PhotoUpImageBucket> mImageBuckets) {

        //在列表前面加入本地默认头像
        for(int i = defaultNames.length -1; i >= 0; i --) {
            PhotoUpImageBucket mDefaultImage = new PhotoUpImageBucket();
            mDefaultImage.setDefaultPath(defaultNames[i]);
            mImageBuckets.add(0, mDefaultImage);
        }

        // Builds and attaches the adapter on first delivery; later deliveries only swap its data.
        if (adapter == null) {
            adapter = new GalleryAdapter(mImageBuckets);
            mGv.setAdapter(adapter);
        } else {
            adapter.setmDataList(mImageBuckets);
        }
    }

    /**
     * 设置gridview的列数
     */
    private void setGridViewColums(boolean b) {
        // True gives four columns; false, the only value passed in this class, gives three columns
        // with 1 pixel of horizontal spacing.
        if (b) {
            mGv.setNumColumns(4);
        } else {
            mGv.setNumColumns(3);
            mGv.setHorizontalSpacing(1);
        }
    }

    @Override
    public void showSubImageListFragment(PhotoUpImageBucket bucket) {
        // Hands the chosen album to SubImageList as a parcelable under the key it reads.
        Bundle params = new Bundle();
        params.putParcelable("IMAGE_LIST_SUB_DATA_FLAG", bucket);

        SubImageList subImageList = new SubImageList();
        subImageList.setArguments(params);
        ActivityBridge.getImpl().addFragment(subImageList);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
