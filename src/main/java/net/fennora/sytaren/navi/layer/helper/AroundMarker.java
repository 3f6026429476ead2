/*
 * Draws one group pin: add2Map inflates the pin view, sets the count, and loads the member's
 * avatar with Glide into a circle target. The view is rendered into a bitmap and added as a marker
 * only once that load succeeds or fails, or at once when there is no usable avatar URL. The
 * removed flag and the marker field keep createMarker from adding a second pin or drawing after
 * remove(). remove() takes the marker off, frees the bitmap and clears the Glide target; the
 * marker is then null, so add2Map can draw the pin again.
 */
package net.fennora.sytaren.navi.layer.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.glide.ImCircleImageViewTarget;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.utils.GeneralUtil;

/**
 * A group of public-channel members around one point, as the server reports it: one pin with the
 * avatar of a member and the number of members there.
 */
public class AroundMarker {
    private final Context context;
    private final LatLng position;
    private final int number;
    /**
     * Must be set before add2Map to get an avatar; without it the pin is drawn with the view's
     * default icon.
     */
    private IUser user;
    private Marker marker;
    private Bitmap bitmap;
    private ImCircleImageViewTarget avatarTarget;
    /**
     * Set by remove() and cleared by add2Map(); createMarker checks it because the Glide callback
     * can come after remove().
     */
    private boolean removed;

    public AroundMarker(Context context, double latitude, double longitude, int number) {
        this.context = context;
        this.position = new LatLng(latitude, longitude);
        this.number = number;
    }

    public void setUser(IUser user) {
        this.user = user;
    }

    public void add2Map(AMap map) {
        // Nothing happens while a marker is already on the map.
        if (map == null || marker != null) return;
        removed = false;
        View markerView = LayoutInflater.from(context).inflate(R.layout.driver_talk_back_user_marker_view, new FrameLayout(context), false);
        ImageView iconView = markerView.findViewById(R.id.iv_user_icon);
        TextView countView = markerView.findViewById(R.id.tv_number);
        countView.setText(String.valueOf(number));
        // The count shows only for groups of more than one: 3 members show "3", a single member
        // shows no number.
        countView.setVisibility(number > 1 ? View.VISIBLE : View.GONE);
        avatarTarget = new ImCircleImageViewTarget(iconView, true) {
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                // A failed avatar load still produces the pin.
                createMarker(map, markerView);
            }

            @Override
            protected void setResource(Bitmap resource) {
                super.setResource(resource);
                createMarker(map, markerView);
            }
        };
        String avatar = user != null ? user.getAvatar() : null;
        // With no user or an unusable URL, Glide is skipped and the pin is drawn right away.
        if (avatarTarget.isUrlLegal(avatar)) {
            Glide.with(context.getApplicationContext()).asBitmap().load(avatar)
                    .apply(new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(avatarTarget);
        } else {
            createMarker(map, markerView);
        }
    }

    private void createMarker(AMap map, View markerView) {
        if (removed || marker != null) return;
        // The view is not attached to any window, so it is measured at its natural size and laid
        // out by hand before being drawn into the bitmap.
        markerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        // Bitmap.createBitmap rejects a zero width or height, so each side is at least 1 pixel.
        bitmap = Bitmap.createBitmap(Math.max(1, markerView.getMeasuredWidth()), Math.max(1, markerView.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        markerView.draw(new android.graphics.Canvas(bitmap));
        // The anchor puts the pin's bottom centre on the point, and z-index 1.7 draws it above the
        // favourite pins at 1.5.
        marker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .anchor(0.5f, 0.95f).position(position).zIndex(1.7f).visible(true));
    }

    public Marker getMarker() {
        return marker;
    }

    /** The member shown on the pin (the server names one per group). */
    public List<IUser> getUsers() {
        // Holds at most one member, and is empty when no user was set.
        List<IUser> users = new ArrayList<>();
        if (user != null) users.add(user);
        return users;
    }

    public void remove() {
        // Set first, so an avatar load that finishes after this call does not draw a new pin.
        removed = true;
        if (marker != null) {
            MapUtil.onDestroyMarker(marker);
            marker = null;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        // Clearing the target stops a pending avatar load from reaching this pin.
        GeneralUtil.onClearTarget(context, avatarTarget);
    }
}
