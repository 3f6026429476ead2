/*
 * Binds a list of channels into rows that show whether an anchor is online, a formatted heat
 * value, and the room avatar. The row of the room currently held by `ImDispatcher` is highlighted.
 * Avatars go through a `ChannelImageDisplayHelper` built from the action view's fragment, and the
 * splash logo is used when there is no URL. A tap on a row passes the row's adapter position to
 * the action view.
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

import java.util.List;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IChannel;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.utils.HotValue;
import net.fennora.sytaren.im.view.i.ImChannelListActionView;
import net.fennora.sytaren.view.ChannelDisplayImageView;

public class ImChannelListAdapter extends RecyclerView.Adapter<ImChannelListAdapter.ChannelListViewHolder> {

    private Context context;
    private List<IChannel> channels;
    private ImChannelListActionView actionView;

    private ChannelImageDisplayHelper imageHelper;

    public ImChannelListAdapter(Context context, List<IChannel> channels,
                                ImChannelListActionView actionView) {
        this.context = context;
        this.channels = channels;
        this.actionView = actionView;
        // Reads the fragment from `actionView` here, so the adapter cannot be built with a null
        // action view.
        imageHelper = new ChannelImageDisplayHelper(actionView.getFragment());
    }

    @Override
    public ChannelListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_channel_list_item,
                parent, false);
        return new ChannelListViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(ChannelListViewHolder holder, int position) {
        // The current room is read on every bind, so the highlight only moves when rows are
        // rebound.
        IRoom curRoom = ImDispatcher.get().getCurrentRoom();
        IChannel channel = channels.get(position);

        // 是否选中当前房间
        if (channel == null || channel.getId() == null || curRoom == null || curRoom.getId() == null) {
            updateSelectedState(holder, false);
        } else {
            updateSelectedState(holder, channel.getId().equals(curRoom.getId()));
        }
        // A null channel still gets its selection state reset, but the rest of the row is left as
        // it was.
        if (channel == null)
            return;

        // 是否有主播
        boolean hasAnchor = channel.isHasOnlineAnchor();
        if (holder != null) {
            holder.anchorStateView.setImageResource(hasAnchor ? R.drawable.channel_anchor_state_online :
                    R.drawable.channel_anchor_state_offline);
        }

        // 房间热度
        String hot = HotValue.getHotValue(channel.getHotValue());
        holder.hotView.setText(String.format(context.getString(R.string.hot_degree), hot));

        // 房间头像
        String url = channel.getRoomAvaror();
        // A missing URL or helper shows the splash logo, so a recycled row never keeps the
        // previous channel's avatar.
        if (!TextUtils.isEmpty(url) && imageHelper != null) {
            imageHelper.displayImage(url, holder.avatarView);
        } else {
            holder.avatarView.setImageResource(R.drawable.splash_logo);
        }
    }

    /**
     * 更新当前房间选中状态
     */
    private void updateSelectedState(ChannelListViewHolder vh, boolean selected) {
        // Selected rows show the self marker and a highlight color on the heat text; the other
        // rows hide the marker and use grey.
        if (selected) {
            vh.selfStateView.setVisibility(View.VISIBLE);
            vh.hotView.setTextColor(context.getResources().getColor(R.color.color_1EA0FF));
        } else {
            vh.selfStateView.setVisibility(View.GONE);
            vh.hotView.setTextColor(context.getResources().getColor(R.color.color_787878));
        }
    }

    class ChannelListViewHolder extends RecyclerView.ViewHolder {

        private ImageView anchorStateView;
        private ImageView selfStateView;
        private TextView hotView;
        private ChannelDisplayImageView avatarView;

        public ChannelListViewHolder(View itemView) {
            super(itemView);
            anchorStateView = itemView.findViewById(R.id.iv_anchor_state);
            selfStateView = itemView.findViewById(R.id.iv_self_state);
            hotView = itemView.findViewById(R.id.tv_hot);
            avatarView = itemView.findViewById(R.id.iv_channel_avator);
            setupClickListener();
        }

        private void setupClickListener() {
            itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Reports the holder's current adapter position, which follows the row after
                    // list changes, not the position it was first bound at.
                    actionView.onItemSingleClick(getAdapterPosition());
                }
            });
        }
    }

}
