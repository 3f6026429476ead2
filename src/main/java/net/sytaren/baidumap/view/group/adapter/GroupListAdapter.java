/*
 * Binds group members into the item_group_card layout through the project's RecyclerAdapter base,
 * which calls convert for each row with a ViewFinder. Each row gets the nickname as text, and
 * Glide loads the avatar straight into the image view. A shared group placeholder is shown while
 * the avatar loads and also when the load fails.
 */
package net.sytaren.baidumap.view.group.adapter;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.CopyOnWriteArrayList;

import net.sytaren.baidumap.base.adapter.RecyclerAdapter;
import net.sytaren.baidumap.base.adapter.ViewFinder;
import net.sytaren.baidumap.model.GroupUserInfo;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

public class GroupListAdapter extends RecyclerAdapter<GroupUserInfo> {
    private static final String         TAG  = "GroupListAdapter";

    /**
     * A single static option set is shared by every load: fitCenter scaling, and disk caching of
     * both the original and the transformed image.
     */
    private static final RequestOptions OPTIONS = new RequestOptions()// 全局RequestOptions
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.ALL);              // 设置磁盘缓存策略为全部缓存

    public GroupListAdapter(Context context, @NonNull CopyOnWriteArrayList<GroupUserInfo> itemList) {
        super(context, itemList);
    }

    @Override
    protected void convert(ViewFinder holder, GroupUserInfo item, int position) {
        L.d(TAG, "convert-> position=" + position + " , item=" + item.nickName + " ,size="+mDataSet.size());
        holder.setText(R.id.tv_text, item.nickName);

        ImageView iv = (ImageView) holder.getView(R.id.iv_icon);
        // The request is bound to the application context, so it does not follow an activity's
        // lifecycle. Because into(iv) targets the recycled view itself, Glide replaces any earlier
        // request still pending on that view.
        Glide.with(MainApplication.getInstance().getApplicationContext())
                .asBitmap()
                .load(item.avatar)
                .placeholder(R.drawable.general_icon_im_user_circle_group)
                .error(R.drawable.general_icon_im_user_circle_group) // 设置错误图片
                .apply(OPTIONS)
                .into(iv);                                          // 配置好的加载图片请求

    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_group_card;
    }


}
