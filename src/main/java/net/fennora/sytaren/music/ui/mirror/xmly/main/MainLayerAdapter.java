/*
 * Supplies a fixed list of six title-and-cover cards to a RecyclerView. The constructor fills the
 * list once, in a fixed order, and that order sets the position reported on a tap, so any code
 * that maps positions back to pages depends on it. On each bind the cover drawable is decoded and
 * redrawn with rounded corners, and the title colour and shade overlay are taken from the current
 * theme. Taps on the card or on its title pass the bound position to the listener set through
 * setListener. The landscape or portrait layout is chosen when a holder is created.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OrientationManager;

public class MainLayerAdapter extends RecyclerView.Adapter<MainLayerAdapter.ViewHolder> {
    /**
     * Capacity six matches the six entries the constructor adds, and nothing changes the list
     * afterwards, so getItemCount always returns 6.
     */
    private final List<Item> mItemList = new ArrayList<>(6);
    /**
     * Stays null until setListener is called; both click handlers check for null, so taps before
     * then are ignored.
     */
    private OnItemClickListener mListener;

    /**
     * The add order fixes positions 0 to 5, which is what OnItemClickListener.click receives for
     * each card.
     */
    public MainLayerAdapter() {
        mItemList.add(new Item(R.string.xmly_daily_listen, R.drawable.theme_ivi_music_himalaya_img_everyday));
        mItemList.add(new Item(R.string.xmly_hot_recommend, R.drawable.theme_ivi_music_himalaya_img_hot));
        mItemList.add(new Item(R.string.xmly_play_history, R.drawable.theme_ivi_music_himalaya_img_history));
        mItemList.add(new Item(R.string.xmly_my_subscribe, R.drawable.theme_ivi_music_himalaya_img_subscribe));
        mItemList.add(new Item(R.string.xmly_my_collection, R.drawable.theme_ivi_music_himalaya_img_collection));
        mItemList.add(new Item(R.string.xmly_pur, R.drawable.theme_ivi_music_himalaya_img_purchased));
    }

    /**
     * Decodes the resource at full size and draws it through a clamped BitmapShader into a new
     * bitmap of the same size. The drawing is clipped to a rounded rectangle whose corner radius
     * is the r_2 dimension in pixels. The decoded source is then recycled, and a fresh output
     * bitmap is returned on every call.
     */
    private static Bitmap getRoundBitmap(Context context, @DrawableRes int resId) {
        float radius = context.getResources().getDimension(R.dimen.r_2);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // Same width, height and config as the source, so the shader maps pixel for pixel with no
        // scaling.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        // The source is released only after drawRoundRect has copied its pixels into output.
        bitmap.recycle();
        return output;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public void setListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull MainLayerAdapter.ViewHolder holder, int position) {
        // position is the value at bind time, and the click handlers below capture that value.
        Item item = mItemList.get(position);
        holder.mTitle.setText(item.stringRes);
        holder.mImageView.setImageBitmap(getRoundBitmap(holder.mImageView.getContext(), item.drawableRes));
        // The card and its title get identical handlers, so a tap on the title reports the same
        // position as a tap anywhere else on the card.
        holder.itemView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) mListener.click(position);
            }
        });
        holder.mTitle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) mListener.click(position);
            }
        });
        // Colour and shade are reapplied on every bind, so calling notifyDataSetChanged after a
        // theme change repaints the cards already shown.
        Theme theme = ThemeManager.get().getTheme();
        holder.mTitle.setTextColor(theme.color(R.color.c_t12));
        holder.mShape.setImageDrawable(theme.drawable(holder.itemView.getContext(), R.drawable.theme_shape_cover_shade));
    }

    @NonNull
    @Override
    public MainLayerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The layout is fixed when the holder is created; a holder keeps the layout of the
        // orientation it was created in.
        if (OrientationManager.get().isLand(parent.getContext())) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_grid_layout_mirror_land, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_grid_layout_mirror_port, parent, false);
        }
        return new ViewHolder(view);
    }

    /**
     * Receives the position of the tapped entry, in constructor order.
     */
    interface OnItemClickListener {
        void click(int position);
    }

    private static class Item {
        int stringRes, drawableRes;

        Item(@StringRes int stringRes, @DrawableRes int drawableRes) {
            this.stringRes = stringRes;
            this.drawableRes = drawableRes;
        }
    }

    /**
     * Looks up the cover, title and shade views once, so binds don't search the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageView;
        private final TextView mTitle;
        private final ImageView mShape;

        ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.iv_cover);
            mTitle = itemView.findViewById(R.id.tv_title);
            mShape = itemView.findViewById(R.id.iv_shape);
        }
    }
}
