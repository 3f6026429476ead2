package net.fennora.sytaren.system.layer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.adapter.GalleryAdapter;
import net.fennora.sytaren.system.fragment.personal.SubImageList;
import net.fennora.sytaren.system.model.PhotoUpImageBucket;
import net.fennora.sytaren.system.model.PhotoUpImageItem;
import net.fennora.sytaren.system.present.impl.GalleryFragmentPresent;
import net.fennora.sytaren.system.view.sub_inter.IGalleryView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.PermissionCheck;

public final class GalleryLayer extends BaseLayer implements IGalleryView {
    protected static GalleryLayer INSTANCE;
    protected GalleryFragmentPresent mPresent;
    protected RelativeLayout mRlLeft;
    protected TextView mTvTitle;
    protected GridView mGv;
    protected GalleryAdapter adapter;
    private final static String TAG = "GalleryLayer";
    private ImageView vBack;


    /**
     * Asset file names for the built-in avatars. They keep this order at the start of the grid.
     */
    private String[] defaultNames = {
            "user_default_1.png",
            "user_default_2.png",
            "user_default_3.png",
            "user_default_4.png",
            "user_default_5.png",
            "user_default_6.png",
            "user_default_7.png",
            "user_default_8.png"
    };

    /**
     * One request code is shared by both child launches. It starts at 11103 and becomes 11133 once
     * an album's image list has been opened, and defaults launched afterwards also use 11133.
     */
    private int requestCode = 11103;
    @Override
    public void onCreate(final View contentView) {
        super.onCreate(contentView);
        mRlLeft = (RelativeLayout) contentView.findViewById(R.id.rl_left);
        mTvTitle = (TextView) contentView.findViewById(R.id.tv_title);
        mGv = (GridView) contentView.findViewById(R.id.gv);
        vBack = (ImageView) contentView.findViewById(R.id.iv_left);
        mRlLeft.setOnClickListener(mSingleClickListener);
        mGv.setOnItemClickListener(itemSingleClickListener);
        mTvTitle.setText(R.string.system_personal_details_select_gallery);
        // Only called with false here, so the grid always gets 3 columns and 1px horizontal
        // spacing.
        setGridViewColums(false);
        mPresent = new GalleryFragmentPresent(this);
        // Album loading starts from the permission-check callback, so the grid stays empty until
        // that callback runs.
        PermissionCheck.startCheckPermission(1, granted -> mPresent.setAlbumList());
    }

    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            onClickTopLeftButton();
        }
    };


    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    @Override
    public int getLayoutId() {
        int layout_id = R.layout.fragment_system_personal_details_imagelist;
        return layout_id;
    }



    @Override
    public void getAlbumList(List<PhotoUpImageBucket> list) {
        // Walking backwards while inserting at index 0 keeps the array order. user_default_8 goes
        // in first, then 7 goes in front of it, and so on, ending with user_default_1 at index 0
        // followed by the albums. This changes the list that was passed in.
        for (int i = defaultNames.length - 1; i >= 0; i--) {
            PhotoUpImageBucket photoUpImageBucket = new PhotoUpImageBucket();
            photoUpImageBucket.setDefaultPath(defaultNames[i]);
            list.add(0, photoUpImageBucket);
        }

        // The first delivery creates and attaches the adapter. Later deliveries only swap its
        // data.
        if (adapter == null) {
            adapter = new GalleryAdapter(list);
            mGv.setAdapter(adapter);
        } else {
            adapter.setmDataList(list);
        }
    }

    private void setGridViewColums(boolean isLand) {
        if (isLand) {
            // Landscape leaves the horizontal spacing unchanged; only portrait sets it to 1.
            mGv.setNumColumns(4);
        } else {
            mGv.setNumColumns(3);
            mGv.setHorizontalSpacing(1);
        }
    }

    @Override
    public void onLayerResult(final int requestCode, final int resultCode, final Bundle data) {
        super.onLayerResult(requestCode, resultCode, data);
        // The result is forwarded without checking requestCode, so results from SubImageListLayer
        // and ImageClipLayer are handled the same way.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void showSubImageListFragment(PhotoUpImageBucket photoUploadImageBucket) {
        Bundle args = new Bundle();
        args.putParcelable("IMAGE_LIST_SUB_DATA_FLAG", photoUploadImageBucket);
        SubImageList fragment = new SubImageList();
        fragment.setArguments(args);
        // Switches the shared request code before starting the sub list. ImageClipLayer starts
        // below also read this field.
        requestCode = 11133;
        LayerManager.get().startForResult(new SubImageListLayer(), args, requestCode);
    }

    private OnItemSingleClickListener itemSingleClickListener = new OnItemSingleClickListener() {
        @Override
        public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle args;
            PhotoUpImageBucket photoUploadImageBucket = adapter.getItem(position);
            // Buckets added in getAlbumList carry a default path. An empty path means a real
            // album, which is routed through the presenter.
            if (TextUtils.isEmpty(photoUploadImageBucket.getDefaultPath())) {
                mPresent.showSubImageListFragment(photoUploadImageBucket);
            } else {
                PhotoUpImageItem photoUpImageItem = new PhotoUpImageItem();
                photoUpImageItem.setImageId(photoUploadImageBucket.getDefaultPath());
                photoUpImageItem.setImagePath("local://" + photoUploadImageBucket.getDefaultPath());
                args = new Bundle();
                args.putParcelable("IMAGE_CLIP_FLAG", photoUpImageItem);
                LayerManager.get().startForResult(new ImageClipLayer(), args, requestCode);
            }
        }
    };


    @Override
    public void onClickTopLeftButton() {
        LayerManager.get().pressMirrorBack();
    }

    @Override
    public void setTopTitle() {

    }

    @Override
    public String TAG() {
        return TAG;
    }

}
