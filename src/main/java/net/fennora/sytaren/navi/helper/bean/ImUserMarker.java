/*
 * Shows one user as a map marker with a circular avatar and moves it as the user's coordinates
 * change. The first add2Map call inflates the marker view and starts a Glide avatar load. When
 * that load succeeds or fails, or immediately if the URL is rejected, createMarker adds the marker
 * and records its position. Later add2Map calls, for example after setUser has swapped in fresh
 * data, shift the marker only when the coordinates differ from that record. onUpdateMapMode
 * re-renders the view into a new icon bitmap, and destroy removes the marker and clears the load
 * so the cycle can start again.
 */
package net.fennora.sytaren.navi.helper.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.glide.ImCircleImageViewTarget;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;

public final class ImUserMarker {
    public static final boolean IS_SMOOTH_MOVE = false;
    /**
     * Holds the last position the marker was placed at; it is created together with the marker.
     */
    private class MoveRecorder {
        private LatLng position;
    }
    private Context context;
    private IUser user;
    private View markerView;
    private ImageView iconView;
    private Marker marker;
    private MoveRecorder moveRecorder;
    private Bitmap iconBitmap;
    private ImCircleImageViewTarget avatarTarget;

    public ImUserMarker(Context ctx, IUser data) {
        this.context = ctx;
        this.user = data;
    }

    public void add2Map(AMap map) {
        if (marker == null) {
            if (avatarTarget != null) {
                // The first avatar load is still running and will create the marker.
                return;
            }
            markerView = LayoutInflater.from(context).inflate(R.layout.driver_talk_back_user_marker_view, new FrameLayout(context), false);
            iconView = markerView.findViewById(R.id.iv_user_icon);
            avatarTarget = new ImCircleImageViewTarget(iconView, true){
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    createMarker(map);
                }

                @Override
                protected void setResource(Bitmap resource) {
                    super.setResource(resource);
                    createMarker(map);
                }
            };
            boolean isAdd = avatarTarget.isUrlLegal(user.getAvatar());
            if (isAdd) {
                RequestOptions mRequestOption = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context.getApplicationContext())
                        .asBitmap()
                        .load(user.getAvatar())
                        .apply(mRequestOption)
                        .into(avatarTarget);
            } else {
                createMarker(map);
            }
        } else {
            // A marker exists here, so createMarker has already run and set moveRecorder.
            LatLng position = new LatLng(user.getLatitude(), user.getLongitude());
            user.getDirection();
            // An unchanged position causes no setPosition call, so repeated updates with the same
            // coordinates leave the marker alone.
            if (!moveRecorder.position.equals(position)) {
                if (marker != null)
                    marker.setPosition(position);
                moveRecorder.position = position;
            }
        }
    }

    public void destroy() {
        if (marker != null) {
            MapUtil.onDestroyMarker(marker);
            marker = null;
        }
        // Only onUpdateMapMode fills iconBitmap, so before a map mode update there is nothing to
        // recycle here.
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            iconBitmap.recycle();
            L.e("Bitmap", "ImUserMarker destroy recycle " + iconBitmap);
            iconBitmap = null;
        }
        GeneralUtil.onClearTarget(context, avatarTarget);
        // Clearing the target lets a later add2Map start a fresh load, since a non-null target
        // makes it return early.
        avatarTarget = null;
    }

    public Marker getMarker() {
        return marker;
    }

    public LatLng getPosition() {
        // Read from the marker, so it is null until the avatar load has finished and the marker is
        // added, and again after destroy.
        return marker != null ? marker.getPosition() : null;
    }

    public IUser getUser() {
        return user;
    }

    /**
     * Recycles any previous icon, captures the current look of markerView and swaps it onto the
     * marker; before add2Map has inflated the view there is nothing to capture and no icon is set.
     */
    public void onUpdateMapMode(boolean isNight) {
        if (iconBitmap != null) {
            iconBitmap.recycle();
            L.e("Bitmap", "ImUserMarker onUpdateMapMode recycle " + iconBitmap);
            iconBitmap = null;
        }
        if (iconBitmap == null || iconBitmap.isRecycled()) {
            if (markerView != null) {
                markerView.setDrawingCacheEnabled(true);
                // UNSPECIFIED specs let the view take its natural size; layout then gives the
                // drawing cache bounds, and the cache is copied and destroyed so the icon outlives
                // it.
                markerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
                iconBitmap = markerView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
                markerView.destroyDrawingCache();
            }
        }
        if (iconBitmap != null && marker != null)
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
    }

    /**
     * The marker is not moved here; the new user's coordinates take effect on the next add2Map
     * call.
     */
    public void setUser(IUser user) {
        this.user = user;
    }

    private void createMarker(AMap map) {
        LatLng position = new LatLng(user.getLatitude(), user.getLongitude());
        // The icon is built straight from markerView, which the avatar target has just filled, not
        // from iconBitmap.
        marker = map.addMarker(
                new MarkerOptions().icon(BitmapDescriptorFactory.fromView(markerView)).anchor(0.5f, 0.95f).
                        position(position).zIndex(1.7f).visible(true));
        // The user is attached to the marker, so whoever handles the marker can get back to its
        // user.
        marker.setObject(user);
        // Recording the starting position is what lets add2Map skip moves to identical
        // coordinates.
        moveRecorder = new MoveRecorder();
        moveRecorder.position = position;
        user.getDirection();
        System.currentTimeMillis();
    }
}
