/*
 * Shows the picture passed in under "IMAGE_CLIP_FLAG" in a ClipImageView and lets the user upload
 * the clipped result. The right button hands the clipped bitmap to ImageClipPresent. The presenter
 * answers through updateAvatar, and only a success leaves the page through the top-left action.
 * The picture is read in getBundleExtras, before showContent runs from doAction.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.system.model.PhotoUpImageItem;
import net.fennora.sytaren.system.present.impl.ImageClipPresent;
import net.fennora.sytaren.system.view.custom.ClipImageView;
import net.fennora.sytaren.system.view.sub_inter.IImageClipView;

/**
 * The avatar clipping page on the phone (argument "IMAGE_CLIP_FLAG"); the upload button sends the
 * clipped square as the new avatar.
 */
public class ImageClip extends BaseSystemFragment implements IImageClipView {
    /**
     * Null when there are no arguments or the key is absent; showContent then leaves the view
     * empty.
     */
    private PhotoUpImageItem mPhotoUpImageItem;
    private ClipImageView mClipImageView;
    private RelativeLayout mRlLeft;
    private RelativeLayout mRlRight;
    private TextView mTvTitle;
    private TextView mTvRight;
    private ImageClipPresent mPresent;

    public static ImageClip newInstance(Bundle bundle) {
        ImageClip clip = new ImageClip();
        clip.setArguments(bundle);
        return clip;
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.fragment_system_personal_details_image_clip;
    }

    @Override
    protected void getBundleExtras(Bundle bundle) {
        if (bundle != null) {
            // The key must match the one SubImageList puts into the bundle.
            mPhotoUpImageItem = bundle.getParcelable("IMAGE_CLIP_FLAG");
        }
    }

    @Override
    protected void initPresenter() {
        mPresent = new ImageClipPresent(mContext, this);
    }

    @Override
    protected void assignViews(View view) {
        mRlLeft = view.findViewById(R.id.rl_left);
        mRlRight = view.findViewById(R.id.rl_right);
        mTvTitle = view.findViewById(R.id.tv_title);
        mTvRight = view.findViewById(R.id.tv_right);
        mClipImageView = view.findViewById(R.id.clipImageView);
    }

    @Override
    protected void registListener() {
        OnSingleClickListener listener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (v.getId() == R.id.rl_left) {
                    onClickTopLeftButton();
                } else {
                    onClickRightButton();
                }
            }
        };
        mRlLeft.setOnClickListener(listener);
        mRlRight.setOnClickListener(listener);
    }

    @Override
    protected void doAction() {
        setTopTitle();
        showTopRight();
        showContent();
    }

    @Override
    public void setTopTitle() {
        mTvTitle.setText(R.string.system_personal_details_clip_photo);
    }

    @Override
    public void onClickRightButton() {
        // The bitmap is clipped at the moment of the click and passed straight to the presenter.
        mPresent.requestApi(getClipBitmap());
    }

    @Override
    public void showTopRight() {
        mRlRight.setVisibility(View.VISIBLE);
        mTvRight.setText(R.string.system_personal_details_upload);
    }

    @Override
    public void showContent() {
        String path = mPhotoUpImageItem != null ? mPhotoUpImageItem.getImagePath() : null;
        // A null or empty path, or a fragment without a context, leaves the view blank; Glide.with
        // needs a context.
        if (TextUtils.isEmpty(path) || getContext() == null) {
            return;
        }
        if (path.startsWith("local://")) {
            Glide.with(getContext()).load("file:///android_asset/" + path.substring("local://".length())).into(mClipImageView);
        } else {
            // Any other path is treated as a file on the device.
            Glide.with(getContext()).load(new File(path)).into(mClipImageView);
        }
    }

    @Override
    public Bitmap getClipBitmap() {
        return mClipImageView.clip();
    }

    @Override
    public void updateAvatar(boolean isSuccess) {
        // On failure the page stays open, so the user can try the upload again.
        if (isSuccess) {
            onClickTopLeftButton();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String getSelfTag() {
        return "ImageClip";
    }
}
