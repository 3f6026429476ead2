/*
 * Pages a ViewPager through a list of pictures: each page is a new full-size ImageView that Glide
 * fills from a path or URL in the list, and the page is removed again when the pager destroys it.
 */
package net.fennora.sytaren.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 大图浏览：每页一张图片（本地路径或网址），点击图片回调 actionListener
 */
public class LargePictureAdapter extends PagerAdapter {
    private final List<String> pictures;
    private final int displayWidth;
    private View.OnClickListener actionListener;

    public LargePictureAdapter(List<String> pictures, int displayWidth) {
        this.pictures = pictures;
        this.displayWidth = displayWidth;
    }

    public void setActionListener(View.OnClickListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public int getCount() {
        return pictures == null ? 0 : pictures.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the ImageView itself as the page key, so comparing identity is
        // enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The listener is read when the click happens, so setting it after pages exist still takes
        // effect.
        imageView.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onClick(v);
            }
        });
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Glide's single-size override asks for displayWidth in both dimensions, and FIT_CENTER
        // then scales the result into the page.
        Glide.with(container.getContext()).load(pictures.get(position)).override(displayWidth).into(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
