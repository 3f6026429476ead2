/*
 * Binds a fixed four-entry radio category menu, each entry a label and a rounded cover image, and
 * forwards taps to an outside listener. mStrings and drawables are parallel arrays read at the
 * same position, and the item count comes from mStrings, so both must keep the same length and
 * order. Theme colour and shade drawable are read on every bind, so calling notifyDataSetChanged
 * after a theme change restyles all items.
 */
package net.fennora.sytaren.music.ui.mirror.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.ui.normal.radio.adapter.RadioMainFragemntAdapter;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.ScreenUtils;

public class RadioLayerAdapter extends RecyclerView.Adapter<RadioLayerAdapter.ViewHolder> {
    /**
     * Entry order fixes the position passed to the listener: 0 local, 1 province, 2 network, 3
     * history.
     */
    private int[] mStrings = {
            R.string.local_radio,
            R.string.province_radio,
            R.string.network_radio,
            R.string.history_radio
    };
    private int[] drawables = {
            R.drawable.theme_ivi_music_netradio_img_local,
            R.drawable.theme_ivi_music_netradio_img_province,
            R.drawable.theme_ivi_music_netradio_img_internet,
            R.drawable.theme_ivi_music_netradio_img_listen
    };

    public void setListener(RadioMainFragemntAdapter.OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * While no listener is set, taps are ignored.
     */
    public RadioMainFragemntAdapter.OnItemClickListener mListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Orientation is checked each time a holder is created, choosing between the landscape and
        // portrait item layouts.
        if (OrientationManager.get().isLand(viewGroup.getContext())) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.common_grid_layout_mirror_land, viewGroup, false);
            return new RadioLayerAdapter.ViewHolder(view);
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.common_grid_layout_mirror_port, viewGroup, false);
        return new RadioLayerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        // Built on the first bind with 12dp rounded corners and reused for every later item.
        if (options == null) {
            options = RequestOptions
                    .bitmapTransform(new RoundedCorners(ScreenUtils.dp2px(context, 12)));

        }
        Glide.with(context).load(drawables[position])
                .apply(options)
                .into(holder.mImageView);
        holder.mTitle.setText(mStrings[position]);
        // Both the whole item and its title forward the position captured at bind time.
        holder.itemView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) {
                    mListener.click(position);
                }
            }
        });
        holder.mTitle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) {
                    mListener.click(position);
                }
            }
        });
        holder.mTitle.setTextColor(ThemeManager.get().getTheme().color(R.color.c_t12));
        holder.mShape.setImageDrawable(ThemeManager.get().getTheme().drawable(holder.itemView.getContext(), R.drawable.theme_shape_cover_shade));
    }

    @Override
    public int getItemCount() {
        return mStrings.length;
    }

    private RequestOptions options;

    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImageView;
        private TextView mTitle;
        private ImageView mShape;

        ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.iv_cover);
            mTitle = itemView.findViewById(R.id.tv_title);
            mShape = itemView.findViewById(R.id.iv_shape);
        }

    }

    /**
     * Returns the adapter's own array rather than a copy, so changes made by a caller also change
     * the labels shown.
     */
    public int[] getmStrings() {
        return mStrings;
    }
}
