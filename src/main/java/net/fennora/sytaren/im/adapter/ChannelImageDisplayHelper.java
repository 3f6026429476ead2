/*
 * Wraps one Glide request per call, using the splash logo as both placeholder and error image.
 */
package net.fennora.sytaren.im.adapter;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.fennora.sytaren.common.R;

/** Loads a channel's picture into its row, bound to the fragment's life. */
public class ChannelImageDisplayHelper {
    private final Fragment fragment;

    public ChannelImageDisplayHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    public void displayImage(String url, ImageView imageView) {
        // Returns early when the fragment is null or has no context, because Glide.with(fragment)
        // rejects a fragment that is not attached.
        if (fragment == null || fragment.getContext() == null) return;
        Glide.with(fragment).load(url)
                .apply(new RequestOptions().placeholder(R.drawable.splash_logo).error(R.drawable.splash_logo))
                .into(imageView);
    }
}
