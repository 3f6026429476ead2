/*
 * Binds a list of channels into rows that show the room name, an online or offline label colored
 * by whether an anchor is online, a formatted heat value, and an avatar loaded straight through
 * Glide. The splash logo is used when a channel has no avatar URL. A tap on a row forwards its
 * adapter position to the supplied `OnItemSingleClickListener`.
 */
package net.fennora.sytaren.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IChannel;
import net.fennora.sytaren.im.utils.HotValue;
import net.fennora.sytaren.im.view.i.OnItemSingleClickListener;

public class ImChannelMirrorViewAdapter extends RecyclerView.Adapter<ImChannelMirrorViewAdapter.ChannelListViewHolder> {

    private Context context;
    private List<IChannel> channels;
    private OnItemSingleClickListener itemClickListener;

    public ImChannelMirrorViewAdapter(Context context, List<IChannel> channels, OnItemSingleClickListener itemListener) {
        this.context = context;
        this.channels = channels;
        this.itemClickListener = itemListener;
    }

    @Override
    public ChannelListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_virtual_channel_list_item,
                parent, false);
        return new ChannelListViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(ChannelListViewHolder holder, int position) {
        IChannel channel = channels.get(position);

        // A null channel leaves the recycled row showing whatever it showed before.
        if (channel == null)
            return;

        // 房间名
        if (holder != null)
            holder.roomNameView.setText(channel.getName());

        // 是否有主播
        boolean hasAnchor = channel.isHasOnlineAnchor();
        if (holder != null) {
            // The label text and color are both set in each branch, so a recycled row cannot keep
            // the other state's color.
            if (hasAnchor) {
                holder.onlineStateView.setTextColor(context.getResources().getColor(R.color.color_23E5EA));
                holder.onlineStateView.setText("在线");
            } else {
                holder.onlineStateView.setTextColor(context.getResources().getColor(R.color.color_999999));
                holder.onlineStateView.setText("离线");
            }

        }

        // 房间热度
        String hot = HotValue.getHotValue(channel.getHotValue());
        holder.hotView.setText(String.format(context.getString(R.string.hot_degree), hot));

        // 房间头像
        String url = channel.getRoomAvaror();
        if (!TextUtils.isEmpty(url)) {
            // The avatar is loaded as a bitmap directly into the image view, with no rounding or
            // other transforms.
            Glide.with(context).asBitmap().load(channel.getRoomAvaror()).into(holder.avatarView);
        } else {
            // Setting the logo here replaces any avatar left over from the row's previous channel.
            holder.avatarView.setImageResource(R.drawable.splash_logo);
        }

    }

    class ChannelListViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatarView;
        private TextView onlineStateView;
        private TextView hotView;
        private TextView roomNameView;

        ChannelListViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.iv_channel_avator);
            onlineStateView = itemView.findViewById(R.id.tv_online_state);
            hotView = itemView.findViewById(R.id.tv_hot);
            roomNameView = itemView.findViewById(R.id.tv_room_name);
            setupClickListener();
        }

        private void setupClickListener() {
            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The listener must be non-null, because it is called on every tap without a
                    // check.
                    itemClickListener.onItemSingleClick(getAdapterPosition());
                }
            });
        }
    }
}
