/*
 * Supplies a fixed eight-row menu to a RecyclerView, with each row's icon and label taken from two
 * parallel arrays at the same index. A tap on a row reports that index to the registered listener.
 * Every bind reads the current phone theme to color the row, so calling notifyDataSetChanged after
 * a theme switch repaints all rows.
 */
package net.fennora.sytaren.music.ui.normal.xmly.main;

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
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class MainFragemntAdapter extends RecyclerView.Adapter<MainFragemntAdapter.ViewHolder> {

    private OnItemClickListener mListener;
    /**
     * Icons are indexed in step with mStrings, so both arrays must keep the same length and order.
     * getItemCount counts only mStrings, and onBindViewHolder reads drawables at the same
     * position, so a shorter icon array would throw on bind.
     */
    private int[] drawables = new int[]{R.drawable.xmly_daily_listen, R.drawable.xmly_hot_rec, R.drawable.xmly_history,
            R.drawable.xmly_my_sub, R.drawable.xmly_my_col, R.drawable.xmly_my_pur, R.drawable.ico_qq_search, R.drawable.xmly_more};
    private String[] mStrings = new String[]{"每日必听", "精选频道", "历史播放记录", "我的订阅", "我的收藏", "我的已购", "搜索", "更多"};

    /**
     * Receives the adapter position of the tapped row, from 0 to 7 with the current arrays.
     */
    interface OnItemClickListener {
        void click(int position);
    }
    
    class ViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout mLayout;
        private ImageView mImageView;
        private TextView mTitle;
        private View mDivider;

        ViewHolder(View view) {
            super(view);
            mLayout = view.findViewById(R.id.fragment_xmly_main_item_cl);
            mImageView = view.findViewById(R.id.fragment_xmly_main_item_iv);
            mTitle = view.findViewById(R.id.fragment_xmly_main_item_tv);
            mDivider = view.findViewById(R.id.view_divide);
        }
    }

    @Override
    public int getItemCount() {
        // The label array alone sets the row count, and the data never changes after construction.
        return mStrings.length;
    }

    public void setListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.mImageView.setImageResource(drawables[position]);
        holder.mTitle.setText(mStrings[position]);
        // The position is captured when the row is bound. With no listener set, a tap is ignored.
        holder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) {
                    mListener.click(position);
                }
            }
        });

        // The theme is looked up again on each bind rather than cached, so a rebind picks up
        // colors from a newly applied theme; the selector background is also reset every time.
        Theme theme = ThemeManager.get().getPhoneTheme();
        holder.mDivider.setBackgroundColor(theme.color(R.color.C_List_Line));
        holder.mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        holder.mLayout.setBackgroundResource(R.drawable.selector_xmly_item);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_xmly_main, parent, false);
        return new ViewHolder(view);
    }
}
