/*
 * Crop screen for an avatar. It loads the image named in the IMAGE_CLIP_FLAG argument into a
 * ClipImageView. When upload is pressed, it clips the current view to a Bitmap and passes it to
 * ImageClipPresent. The presenter reports back through updateAvatar. On success the layer sets
 * RESULT_OK and finishes, which GalleryLayer then forwards as its own result.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.PhotoUpImageItem;
import net.fennora.sytaren.system.present.impl.ImageClipPresent;
import net.fennora.sytaren.system.view.custom.ClipImageView;
import net.fennora.sytaren.system.view.custom.ClipView;
import net.fennora.sytaren.system.view.sub_inter.IImageClipView;

public final class ImageClipLayer extends BaseLayer implements IImageClipView {

    protected PhotoUpImageItem mPhotoUpImageItem;
    protected ClipImageView mClipImageView;
    protected ClipView mClipView;
    protected RelativeLayout mRlLeft;
    protected TextView mTvTitle;
    protected RelativeLayout mRlRight;
    protected TextView mTvRight;
    protected ImageClipPresent mPresent;
    private final static String TAG = "ImageClipLayer";

    @Override
    public void onCreate(final View contentView) {
        super.onCreate(contentView);
        mRlLeft = (RelativeLayout) contentView.findViewById(R.id.rl_left);
        mTvTitle = (TextView) contentView.findViewById(R.id.tv_title);
        mRlRight = (RelativeLayout) contentView.findViewById(R.id.rl_right);
        mTvRight = (TextView) contentView.findViewById(R.id.tv_right);
        mClipImageView = (ClipImageView) contentView.findViewById(R.id.clipImageView);
        mClipView = (ClipView) contentView.findViewById(R.id.clipView);
        mRlRight.setOnClickListener(mSingleClickListener);
        mRlLeft.setOnClickListener(mSingleClickListener);
        mPresent = new ImageClipPresent(getContext(), this);
        // getArguments() must be non-null. A missing IMAGE_CLIP_FLAG entry leaves
        // mPhotoUpImageItem null, and showContent then loads nothing.
        mPhotoUpImageItem = getArguments().getParcelable("IMAGE_CLIP_FLAG");
        // These run after all findViewById calls, because each one writes to views looked up
        // above.
        setTopTitle();
        showTopRight();
        showContent();
    }

    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_left) {
                onClickTopLeftButton();
            } else if (id == R.id.rl_right) {
                // The right-hand upload button clips whatever region is currently shown and sends
                // it to the presenter. The result comes back asynchronously through updateAvatar.
                Bitmap bitmap = getClipBitmap();
                mPresent.requestApi(bitmap);
            }
        }
    };

    /**
     * 将裁剪后的图片保存至文件夹
     *
     * @param bitmap 裁剪后的图片
     */
    private boolean saveUserIcon(Bitmap bitmap) {
        // getFileStreamPath resolves the name inside the app's private files directory.
        File userIcon = getContext().getFileStreamPath("userIcon.bmp");
        try {
            // PNG is lossless, so the quality value of 100 has no effect. The method returns
            // compress's own success flag, and a file that cannot be opened yields false.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(userIcon));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_system_personal_details_image_clip;
    }


    @Override
    public void onClickTopLeftButton() {
        LayerManager.get().pressMirrorBack();
    }

    @Override
    public void setTopTitle() {
        mTvTitle.setText(R.string.system_personal_details_clip_photo);
    }

    @Override
    public void onClickRightButton() {

    }

    @Override
    public void showTopRight() {
        mRlRight.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.VISIBLE);
        mTvRight.setText(R.string.system_personal_details_upload);
    }

    @Override
    public void showContent() {
        // A null item or an empty path leaves the view without an image.
        String s = mPhotoUpImageItem != null ? mPhotoUpImageItem.getImagePath() : null;
        if (!TextUtils.isEmpty(s)) {
            RequestOptions options;
            // A path without the prefix is treated as a file on disk and loaded only if the file
            // exists. Otherwise the view stays empty.
            if (!s.startsWith("local://")) {
                options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                File file = new File(s);
                if (file.exists()) {
                    // Using the application context ties the Glide request to the app's lifecycle,
                    // not to this layer.
                    Glide.with(getContext().getApplicationContext()).load(file).apply(options).transition(DrawableTransitionOptions.withCrossFade()).into(mClipImageView);
                }
            } else {
                s = s.substring("local://".length());
                options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(getContext().getApplicationContext()).load("file:///android_asset/" + s).apply(options).transition(DrawableTransitionOptions.withCrossFade()).into(mClipImageView);
            }
        }
    }

    @Override
    public void updateAvatar(boolean isSuccess) {
        if (isSuccess) {
            // Failure leaves the screen open so the user can retry.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override

    public Bitmap getClipBitmap() {
        return mClipImageView.clip();
    }

    @Override
    public String TAG() {
        return TAG;
    }
}
