/*
 * Base for one cell of the palace grid: this class builds the cell's views and offers setters for
 * the icon, title, badges and a wave progress overlay, and subclasses supply the behaviour. The
 * host must call onViewCreate first, which builds a PalaceGridItemLayout and caches its child
 * views, and then onCreate, which styles those views from the PalaceGrid data. Every setter here
 * assumes those views already exist. A holder must be attached through setPalaceGridHolder before
 * any layer method runs, because those methods go through getHolder. Messages and icon clicks
 * reach the holder only when it is a PalaceGridHolder.
 */
package net.fennora.custom.home.palace_grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntRange;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

import net.fennora.custom.home.CornerRadiusImageView;
import net.fennora.custom.home.R;
import net.fennora.custom.home.utils.OutlineProvider;

public abstract class PalaceGridItem implements PalaceGridLifecycle {

    private static final String TAG = "PalaceGridItem";

    /**
     * Context of the hosting page, used for inflating views and reading resources such as display
     * metrics.
     */
    protected final Context pageContext;
    /**
     * Grid entry data; initDefault reads its iconResId and title, and icon clicks pass it on to
     * the holder's click listener.
     */
    protected final PalaceGrid palaceGrid;

    /**
     * Stays null until setPalaceGridHolder is called. getHolder throws on null, while
     * sendMessage2Holder and the icon click handler check the type instead and skip the holder
     * when it is absent.
     */
    private IPalaceGridHolder mHolder;

    protected Context getContext() {
        return pageContext;
    }

    protected Resources getResources() {
        return pageContext.getResources();
    }

    public PalaceGridItem(Context pageContext, PalaceGrid palaceGrid) {
        this.pageContext = pageContext;
        this.palaceGrid = palaceGrid;
    }

    void setPalaceGridHolder(IPalaceGridHolder holder) {
        mHolder = holder;
    }

    /**
     * Fails fast with a RuntimeException instead of returning null, so the layer methods below
     * surface a missing holder at once.
     */
    protected IPalaceGridHolder getHolder() {
        if (mHolder == null) {
            throw new RuntimeException("mHolder null");
        }
        return mHolder;
    }

    private PalaceGridItemLayout vLayout;
    private CornerRadiusImageView vIcon;
    private TextView vTitle;
    private CornerRadiusImageView vHintPoint;
    private CornerRadiusImageView vNewSubscript;
    private CornerRadiusImageView vSubscript;
    private WaveProgressView vProgress;
    private CornerRadiusImageView vIconPause;

    /**
     * Builds the layout directly from the context, so the inflater and parent are not used here.
     * The cached child references are what initDefault and every setter rely on, so this must run
     * before onCreate.
     */
    @CallSuper
    public final View onViewCreate(LayoutInflater inflater, ViewGroup parent) {
        vLayout = new PalaceGridItemLayout(getContext());
        vIcon = vLayout.findViewById(R.id.iv_icon);
        vTitle = vLayout.findViewById(R.id.tv_title);
        vHintPoint = vLayout.findViewById(R.id.iv_hint_point);
        vNewSubscript = vLayout.findViewById(R.id.iv_new_subscript);
        vSubscript = vLayout.findViewById(R.id.iv_subscript);
        vProgress = vLayout.findViewById(R.id.iv_progress);
        vIconPause = vLayout.findViewById(R.id.iv_pause);
        return vLayout;
    }

    /**
     * Applies the default styling, which dereferences the views cached by onViewCreate.
     */
    @Override
    @CallSuper
    public void onCreate() {
        initDefault();
    }

    public void onReceiveMessage(Message msg) {
    }

    /**
     * Delivers the message only when the holder is a PalaceGridHolder with a non-null handler; in
     * every other case the message is dropped without notice.
     */
    public final void sendMessage2Holder(Message msg) {
        if (mHolder instanceof PalaceGridHolder) {
            final Handler handler = ((PalaceGridHolder) mHolder).getMessageHandler();
            if (handler != null)
                handler.sendMessage(msg);
        }
    }

    /**
     * Stops the wave animation so it does not keep running after the cell is gone; the null check
     * covers an item destroyed before its views were created.
     */
    @Override
    @CallSuper
    public void onDestroy() {
        if (vProgress != null) {
            vProgress.pause();
        }
    }

    /**
     * Applies the shared tint to the icon and subscript, sets the icon from iconResId when it is
     * positive (0 means no resource), and rounds the corners. The title is made white at 16sp.
     */
    private void initDefault() {
        //icon
        vIcon.setImageTintList(PalaceGridUtil.getImageTintList(getResources()));
        vIcon.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
        //subscript
        vSubscript.setImageTintList(PalaceGridUtil.getImageTintList(getResources()));
        vSubscript.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
        if (palaceGrid.iconResId > 0) {
            final Drawable background = ResourcesCompat.getDrawable(getResources(), palaceGrid.iconResId, null);
            setIcon(background);
        }
        // 16dp converted to pixels; at a density of 2.0 this gives 32px, which is used for the
        // icon, the badges and the progress clip.
        int corner = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel.Builder()
                .setTopLeftCorner(CornerFamily.ROUNDED, corner)
                .setTopRightCorner(CornerFamily.ROUNDED, corner)
                .setBottomLeftCorner(CornerFamily.ROUNDED, corner)
                .setBottomRightCorner(CornerFamily.ROUNDED, corner)
                .build();
        setIconShapeAppearanceModel(shapeAppearanceModel, corner);
        // A corner size of half the side length turns a square view into a circle, which suits the
        // subscript and the hint dot.
        ShapeAppearanceModel model = new ShapeAppearanceModel.Builder()
                .setAllCorners(new RoundedCornerTreatment())
                .setAllCornerSizes(new RelativeCornerSize(.5f))
                .build();
        setSubscriptShapeAppearanceModel(model, corner);
        setHintPointShapeAppearanceModel(model, corner);
        //title
        setTitleColor(Color.WHITE);
        // The size is converted from sp to pixels here, and setTitleSize applies it in px units,
        // so it is scaled only once.
        setTitleSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        setTitle(palaceGrid.title);
        // Gives the progress overlay the same corner radius as the icon it covers.
        OutlineProvider.clipRoundRect(vProgress, corner);
    }

    /**
     * The base version applies only the corner radius to the icon and the pause overlay and
     * ignores the model; overrides can use the model.
     */
    protected void setIconShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel, int corner) {
        vIcon.setCornerRadius(corner);
        vIconPause.setCornerRadius(corner);
    }

    protected void setSubscriptShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel, int corner) {
        vSubscript.setCornerRadius(corner);
    }

    protected void setHintPointShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel, int corner) {
        vHintPoint.setCornerRadius(corner);
    }

    /**
     * A null listener clears the click handler. Otherwise the item's own listener runs first, and
     * then the holder's grid click listener, if one is set, receives this cell's PalaceGrid.
     */
    protected void setIconClickListener(OnIconClickListener listener) {
        if (listener == null) {
            vIcon.setOnClickListener(null);
        } else {
            vIcon.setOnClickListener(v -> {
                listener.onClick();
                if (mHolder instanceof PalaceGridHolder) {
                    final OnPalaceGridClickListener clickListener = ((PalaceGridHolder) mHolder).mPalaceGridClickListener;
                    if (clickListener != null) {
                        clickListener.onPalaceGridClick(palaceGrid);
                    }
                }
            });
        }
    }

    protected void setIconBackgroundColor(@ColorInt int color) {
        vIcon.setBackgroundColor(color);
    }

    protected void setIconBackgroundResource(@DrawableRes int resId) {
        vIcon.setBackgroundResource(resId);
    }

    protected void setIconBackground(Drawable background) {
        vIcon.setBackground(background);
    }

    protected void setIcon(Drawable icon) {
        vIcon.setImageDrawable(icon);
    }

    public void setIcon(Bitmap icon) {
        vIcon.setImageBitmap(icon);
    }

    protected void setHintPoint(@DrawableRes int id) {
        vHintPoint.setImageResource(id);
    }

    protected void setHintPoint(Drawable subscript) {
        vHintPoint.setImageDrawable(subscript);
    }

    protected void setHintPoint(Bitmap subscript) {
        vHintPoint.setImageBitmap(subscript);
    }

    protected void setNewSubscript(@DrawableRes int id) {
        vNewSubscript.setImageResource(id);
    }

    protected void setNewSubscript(Drawable subscript) {
        vNewSubscript.setImageDrawable(subscript);
    }

    protected void setNewSubscript(Bitmap subscript) {
        vNewSubscript.setImageBitmap(subscript);
    }

    public void setSubscript(@DrawableRes int id) {
        vSubscript.setImageResource(id);
    }

    protected void setSubscript(Drawable subscript) {
        vSubscript.setImageDrawable(subscript);
    }

    protected void setSubscript(Bitmap subscript) {
        vSubscript.setImageBitmap(subscript);
    }

    /**
     * Moves the subscript to the top end corner; setSubscriptGravity does the same with any
     * gravity.
     */
    @Deprecated
    protected void setSubscriptTop() {
        vLayout.setSubscriptGravity(GravityCompat.END | Gravity.TOP);
    }

    protected void setSubscriptGravity(int subscriptGravity) {
        vLayout.setSubscriptGravity(subscriptGravity);
    }

    protected void setTitle(String title) {
        vTitle.setText(title);
    }

    protected void setTitle(int strRes) {
        vTitle.setText(getResources().getString(strRes));
    }

    protected void setTitleColor(@ColorInt int color) {
        vTitle.setTextColor(color);
    }

    /**
     * Takes a pixel value, not sp; initDefault converts before calling this.
     */
    protected void setTitleSize(float size) {
        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Drives the icon's selected and pressed states and the visibility of the progress and pause
     * overlays. DEFAULT clears the states and hides both overlays. WAIT marks the cell selected
     * with no overlay. PROGRESS shows the wave. PAUSE shows the wave with the pause icon. Every
     * case except PROGRESS stops the animation.
     */
    protected void setProgressStatus(ProgressStatus progressStatus) {
        if (vProgress == null) {
            Log.e(TAG, "setProgressStatus null");
        }
        switch (progressStatus) {
            case DEFAULT:
                vIcon.setPressed(false);
                vIcon.setSelected(false);
                vSubscript.setPressed(false);
                vSubscript.setSelected(false);
                vProgress.setVisibility(View.INVISIBLE);
                vIconPause.setVisibility(View.INVISIBLE);
                setProgressPause();
                break;
            // The selected state is set but not the pressed state, so the icon and subscript show
            // their selected tint while they wait.
            case WAIT:
                vIcon.setSelected(true);
                vSubscript.setSelected(true);
                vProgress.setVisibility(View.INVISIBLE);
                vIconPause.setVisibility(View.INVISIBLE);
                setProgressPause();
                break;
            // Does not start the animation; setProgress starts it after setting the value.
            case PROGRESS:
                vIcon.setPressed(false);
                vProgress.setVisibility(View.VISIBLE);
                vIconPause.setVisibility(View.INVISIBLE);
                break;
            case PAUSE:
                vIcon.setPressed(false);
                vProgress.setVisibility(View.VISIBLE);
                vIconPause.setVisibility(View.VISIBLE);
                setProgressPause();
                break;
            default:
                break;
        }
    }

    /**
     * Each call switches the status to PROGRESS, sets the value, and starts the wave only when it
     * is not already running, so repeated updates do not restart it.
     */
    protected void setProgress(@IntRange(from = 0, to = 100) int progress) {
        setProgressStatus(ProgressStatus.PROGRESS);
        vProgress.setProgress(progress);
        if (!vProgress.isRunning()) {
            vProgress.start();
        }
    }

    /**
     * The invalidate call redraws the view after a pause, so the frozen wave appears at its latest
     * value.
     */
    private void setProgressPause() {
        if (vProgress.isRunning()) {
            vProgress.pause();
        }
        vProgress.invalidate();
    }

    /**
     * The layer methods pass a null Bundle when no arguments are given and delegate to the holder,
     * which must already be attached.
     */
    protected void addLayer(Class<?> layerClass) {
        getHolder().addLayer(layerClass, null);
    }

    protected void addLayer(Class<?> layerClass, Bundle bundle) {
        getHolder().addLayer(layerClass, bundle);
    }

    protected void replaceLayer(Class<?> layerClass) {
        getHolder().replaceLayer(layerClass, null);
    }

    protected void replaceLayer(Class<?> layerClass, Bundle bundle) {
        getHolder().replaceLayer(layerClass, bundle);
    }

    protected void replaceAllLayer(Class<?> layerClass) {
        getHolder().replaceAllLayer(layerClass, null);
    }

    protected void replaceAllLayer(Class<?> layerClass, Bundle bundle) {
        getHolder().replaceAllLayer(layerClass, bundle);
    }

    /**
     * Returns false by default; a subclass overrides it to handle a click and return true.
     */
    public boolean performClick() {
        return false;
    }
}
