/*
 * Binds a list of AudioAlbum entries into rows showing the album name, its last-updated track text
 * and a cover loaded with Glide, and turns a row tap into opening XmlyAlbumListFragment for that
 * album. A tap first checks the network, then stops at albums that are paid but not authorized,
 * and only then builds the argument Bundle and hands the fragment to ActivityBridge. Row colors
 * come from the current phone theme on every bind, so notifyDataSetChanged is enough to re-theme
 * visible rows.
 */
package net.fennora.sytaren.music.ui.normal.xmly.bought;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.ui.normal.xmly.albumlist.XmlyAlbumListFragment;
import net.fennora.sytaren.music.widget.RoundImageView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.NetUtils;

class PurFragmentAdapter extends RecyclerView.Adapter<PurFragmentAdapter.ViewHolder> {
    /**
     * Held as given and never changed by the adapter; a null list makes getItemCount report zero
     * rows.
     */
    private List<AudioAlbum> mList;
    private Context mContext;
    private RequestOptions options;

    PurFragmentAdapter(List<AudioAlbum> datas, Context context) {
        this.mList = datas;
        mContext = context;
        // One option set shared by every row; AUTOMATIC lets Glide choose per source what to keep
        // in its disk cache.
        options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // Final so the click listener created below can capture this row's album.
        final AudioAlbum album = mList.get(position);
        viewHolder.mTitle.setText(album.getName());
        viewHolder.mIntro.setText(album.getLast_update_track());
        Glide.with(mContext)
                .load(album.getCover())
                .apply(options)
                .into(viewHolder.mImageView);

        viewHolder.mLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!NetUtils.isOpenNetWork(mContext)) {
                    //check network
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                //confirm
                if (album.isIs_paid() && !album.isIs_authorized()) {
                    CToast.show(R.string.xmly_buy);
                    return;
                }

                // Arguments for XmlyAlbumListFragment: the whole album as a Serializable plus a
                // "brought" flag that is always true from this list.
                Bundle bundle = new Bundle();
                bundle.putSerializable("album", album);
                bundle.putBoolean("brought", true);
                final BaseFragment fragment = new XmlyAlbumListFragment();
                fragment.setArguments(bundle);
                ActivityBridge.getImpl().addFragment(fragment);
            }
        });

        // Colors are applied on each bind rather than once in the ViewHolder, so recycled rows
        // pick up a theme change when the adapter is notified.
        Theme theme = ThemeManager.get().getPhoneTheme();
        viewHolder.mTitle.setTextColor(theme.color(R.color.C_Text_Main));
        viewHolder.mIntro.setTextColor(theme.color(R.color.C_Text_Scend));
        viewHolder.mDivide.setBackgroundColor(theme.color(R.color.C_List_Line));
        viewHolder.mLayout.setBackgroundResource(R.drawable.selector_xmly_item);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_fragment_xmly_pur, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up the row's child views once per inflated item so binding does not repeat the
     * findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView mImageView;
        private ConstraintLayout mLayout;
        private TextView mTitle;
        private TextView mIntro;
        private View mDivide;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.fragment_xmly_pur_item_cl);
            mImageView = itemView.findViewById(R.id.fragment_xmly_pur_item_iv);
            mTitle = itemView.findViewById(R.id.fragment_xmly_pur_item_title);
            mIntro = itemView.findViewById(R.id.fragment_xmly_pur_item_intro);
            mDivide = itemView.findViewById(R.id.view_divide);
        }
    }
}
