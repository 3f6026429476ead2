/*
 * Supplies a fixed menu of four entries, pairing each label in mStrings with the drawable at the
 * same index in drawables. Taps are reported to an optional OnItemClickListener only as the row
 * index, and the owner maps that index to its own action.
 */
package net.fennora.sytaren.music.ui.normal.radio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;

public class RadioMainFragemntAdapter extends RecyclerView.Adapter<RadioMainFragemntAdapter.ViewHolder> {

    /**
     * The two arrays are parallel; getItemCount uses mStrings.length, so both arrays must keep the
     * same length and order.
     */
    private String[] mStrings = {"本地台", "国家台", "网络台", "最近收听"};
    private int[] drawables = {R.drawable.theme_ivi_music_netradio_img_local, R.drawable.theme_ivi_music_netradio_img_country,
            R.drawable.theme_ivi_music_netradio_img_internet, R.drawable.theme_ivi_music_netradio_img_listen};

    @Override
    public int getItemCount() {
        return mStrings.length;
    }

    /**
     * Read at click time, not at bind time, so a listener set after binding still receives taps.
     */
    public OnItemClickListener mListener;

    public void setListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        viewHolder.mImageView.setImageResource(drawables[i]);
        viewHolder.mTitle.setText(mStrings[i]);
        viewHolder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The field is read once into a local and null-checked, so taps before setListener
                // is called are ignored.
                OnItemClickListener listener = mListener;
                if (listener != null) {
                    listener.click(i);
                }
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_fragment_radio_main, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * pos is the adapter index, which matches the same index in both arrays.
     */
    public interface OnItemClickListener {
        void click(int pos);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mLayout;
        private ImageView mImageView;
        private TextView mTitle;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.fragment_xmly_main_item_cl);
            mImageView = itemView.findViewById(R.id.fragment_xmly_main_item_iv);
            mTitle = itemView.findViewById(R.id.fragment_xmly_main_item_tv);
        }
    }


}
