/*
 * Fills a RecyclerView with group member cards taken from a shared CopyOnWriteArrayList. Each card
 * uses the item_group_card layout. Binding fetches the member's avatar bitmap asynchronously
 * through GroupAvatarUtil and then fills in the icon and nickname. The bound item is stored as the
 * row's tag, so a late callback can tell whether the row has since been reused for another member.
 */
package net.sytaren.baidumap.view.group.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.CopyOnWriteArrayList;

import net.sytaren.baidumap.model.GroupUserInfo;
import net.sytaren.baidumap.utils.GroupAvatarUtil;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.common.base.MainApplication;

public class GroupCardAdapter extends RecyclerView.Adapter<GroupCardAdapter.GroupCardHolder> {
    private CopyOnWriteArrayList<GroupUserInfo> mDatas;
    private RequestOptions                      options;     // Glide配置

    /**
     * Only swaps the list reference and does not notify the adapter, so the caller has to trigger
     * a refresh itself.
     */
    public void setDatas(CopyOnWriteArrayList<GroupUserInfo> mDatas) {
        this.mDatas = mDatas;
    }

    public GroupCardAdapter(CopyOnWriteArrayList<GroupUserInfo> mDatas) {
        this.mDatas = mDatas;
    }


    @Override
    public GroupCardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_card, parent, false);
        return new GroupCardHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupCardHolder holder, int position) {
        GroupUserInfo groupUserInfo = mDatas.get(position);
        // The tag must be set before the request starts, because the callback compares against it.
        holder.itemView.setTag(groupUserInfo);
        GroupAvatarUtil.getBitmap(MainApplication.getInstance(), groupUserInfo.avatar, (imageUrl, bitmap) -> {
            // The identity check drops a stale bitmap: if the holder was rebound to another member
            // before the avatar arrived, the tag no longer matches. The nickname is written only
            // together with a bitmap, so a null url or bitmap leaves both views as they were.
            if(imageUrl == null || bitmap == null || holder.itemView.getTag() != groupUserInfo){
                return;
            }
            holder.vIcon.setImageBitmap(bitmap);
            holder.vText.setText(groupUserInfo.nickName);
        });
    }

    @Override
    public int getItemCount() {
        // The count is read live from whatever list is currently held, including one swapped in by
        // setDatas.
        return mDatas.size();
    }

    protected class GroupCardHolder extends RecyclerView.ViewHolder {

        ImageView vIcon;
        TextView  vText;
        LatLng    vLatLng;

        GroupCardHolder(@NonNull View itemView) {
            super(itemView);
            vIcon = itemView.findViewById(R.id.iv_icon);
            vText = itemView.findViewById(R.id.tv_text);
        }
    }
}
