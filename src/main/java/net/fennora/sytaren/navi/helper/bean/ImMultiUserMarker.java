/*
 * Collects several users into one grouped map marker that stands for a screen rectangle. Callers
 * add users, which also picks the lead user with the highest level, and then call add2Map. add2Map
 * loads the lead user's avatar through Glide into a circular image target. When that load succeeds
 * or fails, or at once when the avatar URL is rejected, createMarker renders the inflated marker
 * view with a count badge into a bitmap and places it at the lead user's coordinates. destroy
 * releases the users, the marker, the bitmap and the image request.
 */
package net.fennora.sytaren.navi.helper.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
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

public class ImMultiUserMarker {
    private List<IUser> users;
    private IUser leadUser;
    private View markerView;
    private ImageView iconView;
    private TextView countView;
    /**
     * Snapshot of markerView that later createMarker calls reuse until it is recycled.
     */
    private Bitmap cachedBitmap;
    private ImCircleImageViewTarget avatarTarget;
    private Marker marker;
    /**
     * The area this group covers; contains and getRect both read it.
     */
    private Rect bounds;
    private Context context;

    public ImMultiUserMarker(Context ctx, Rect rect) {
        this.context = ctx;
        this.bounds = rect;
        this.users = new ArrayList<>();
        this.markerView = LayoutInflater.from(ctx).inflate(R.layout.driver_talk_back_user_marker_view, new FrameLayout(ctx), false);
        this.iconView = markerView.findViewById(R.id.iv_user_icon);
        this.countView = markerView.findViewById(R.id.tv_number);
    }

    /**
     * Only a strictly higher level replaces the lead, so among equal levels the first user added
     * stays the lead; e.g. levels 2, 5, 5 leave the first level-5 user as lead.
     */
    public void add(IUser user) {
        if (leadUser == null) {
            leadUser = user;
        } else if (user.getLevel() > leadUser.getLevel()) {
            leadUser = user;
        }
        users.add(user);
    }

    public void add2Map(AMap map) {
        // Nothing is drawn without a lead user, and once the marker exists further calls do
        // nothing, so a group holds at most one marker.
        if (leadUser == null || marker != null) return;
        avatarTarget = new ImCircleImageViewTarget(iconView, true){
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                createMarker(map, leadUser);
            }

            @Override
            protected void setResource(Bitmap resource) {
                super.setResource(resource);
                createMarker(map, leadUser);
            }
        };
        // If the target rejects the avatar URL, no request is made and the marker is built
        // straight away from whatever the icon view already shows.
        boolean isAdd = avatarTarget.isUrlLegal(leadUser.getAvatar());
        if (isAdd) {
            RequestOptions mRequestOption = new RequestOptions()
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(leadUser.getAvatar())
                    .apply(mRequestOption)
                    .into(avatarTarget);
        } else {
            createMarker(map, leadUser);
        }
    }

    /**
     * Rect.contains counts the left and top edges but not the right and bottom, so a point lying
     * exactly on the right edge is outside.
     */
    public boolean contains(Point point) {
        return bounds.contains(point.x, point.y);
    }

    public void destroy() {
        if (users != null) {
            users.clear();
        }
        if (leadUser != null) {
            leadUser = null;
        }
        if (marker != null) {
            MapUtil.onDestroyMarker(marker);
            marker = null;
        }
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        GeneralUtil.onClearTarget(context, avatarTarget);
    }

    public Marker getMarker() {
        return marker;
    }

    public LatLng getPosition() {
        // Null before any user is added and after destroy.
        return leadUser != null ? new LatLng(leadUser.getLatitude(), leadUser.getLongitude()) : null;
    }

    public String getRect() {
        // e.g. a Rect of 10, 20, 110, 120 gives "[10,20,110,120]".
        return String.format("[%s,%s,%s,%s]", bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public List<IUser> getUsers() {
        // Callers get null rather than an empty list, including after destroy has cleared the
        // users.
        return !users.isEmpty() ? users : null;
    }

    private void createMarker(AMap map, IUser user) {
        if (user == null) return;
        // The badge is set before the view is captured, so the icon shows the user count.
        int userCount = users.size();
        countView.setText(String.format("%s", userCount));
        // e.g. three users show "3"; a single user hides the badge altogether.
        countView.setVisibility(userCount > 1 ? View.VISIBLE : View.GONE);
        // The view is captured only when no live snapshot exists, so later calls reuse the first
        // image with the badge as it was then.
        if (cachedBitmap == null || cachedBitmap.isRecycled()) {
            if (markerView != null) {
                markerView.setDrawingCacheEnabled(true);
                // Measuring with UNSPECIFIED lets the view take its natural size, and layout must
                // follow so the drawing cache has bounds to draw into.
                markerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
                // The cache is copied into an immutable bitmap and then destroyed, so the marker
                // keeps its own image apart from the view.
                cachedBitmap = markerView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
                markerView.destroyDrawingCache();
            }
        }
        if (cachedBitmap != null) {
            LatLng position = new LatLng(user.getLatitude(), user.getLongitude());
            // Anchor 0.5, 0.95 puts the coordinate near the bottom centre of the icon.
            marker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(cachedBitmap)).anchor(0.5f, 0.95f).position(position).zIndex(1.7f).visible(true));
        }
    }
}
