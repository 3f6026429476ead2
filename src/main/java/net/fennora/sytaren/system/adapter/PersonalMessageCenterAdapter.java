package net.fennora.sytaren.system.adapter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.httpapi.response.MessageCenterItem;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.personal.PersonalMessageDetailFragment;
import net.fennora.sytaren.utils.L;

/**
 * 消息中心适配器
 */
public class PersonalMessageCenterAdapter extends RecyclerView.Adapter<PersonalMessageCenterAdapter.ViewHolder> {
    /**
     * Message center list. Each row shows time, title, content, an optional image, and an unread
     * dot.
     */
    private static String TAG = PersonalMessageCenterAdapter.class.getSimpleName();
    private List<MessageCenterItem> list;
    private LayoutInflater inflater;
    /**
     * SimpleDateFormat is not thread-safe; this shared instance is only used on the bind thread.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
    private BaseActivity mContext;

    public PersonalMessageCenterAdapter(BaseActivity context, List<MessageCenterItem> messageCenterItems) {
        this.mContext = context;
        this.list = messageCenterItems;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.message_center_item_port, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.notifyData(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView tv_time;
        TextView tv_title;
        ImageView iv_pic;
        TextView tv_content;
        ImageView iv_notRead;
        ImageView iv_holder;
        ItemSingleClickListener itemSingleClickListener;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            initView(itemView);
        }

        private void initView(View view) {
            tv_time = (TextView) view.findViewById(R.id.tv_message_center_time);
            tv_title = (TextView) view.findViewById(R.id.tv_message_center_title);
            iv_pic = (ImageView) view.findViewById(R.id.iv_messge_center_pic);
            tv_content = (TextView) view.findViewById(R.id.tv_message_center_content);
            iv_notRead = (ImageView) view.findViewById(R.id.iv_not_read);
            iv_holder = (ImageView) view.findViewById(R.id.iv_holder);
            itemSingleClickListener = new ItemSingleClickListener(iv_notRead);
        }

        private void notifyData(int i) {
            final MessageCenterItem item = list.get(i);
            String time = "";
            try {
                // createdAt is expected to be epoch milliseconds as a string. If it does not
                // parse, the raw text is shown instead.
                time = format.format(new Date(Long.parseLong(item.getCreatedAt())));
            } catch (NumberFormatException e) {
                L.e(TAG, e);
                time = item.getCreatedAt();
            }
            tv_time.setText(time);
            String[] imgList = item.getImgList();
            // With no images, the unread dot is set right away. With images, it is set only after
            // Glide finishes or fails.
            if (imgList == null || imgList.length == 0) {
                iv_pic.setVisibility(View.GONE);
                iv_notRead.setVisibility(item.getRead() == 1 ? View.GONE : View.VISIBLE);
            } else {
                iv_pic.setVisibility(View.VISIBLE);
                RequestOptions requestOptions = new RequestOptions();
                requestOptions = requestOptions.fitCenter().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                // Only the first image is loaded. The callback captures item, so a recycled holder
                // may still receive an older load's result.
                Glide.with(mContext).load(imgList[0]).apply(requestOptions).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        iv_pic.setImageDrawable(drawable);
                        iv_notRead.setVisibility(item.getRead() == 1 ? View.GONE : View.VISIBLE);
                        iv_holder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        iv_notRead.setVisibility(item.getRead() == 1 ? View.GONE : View.VISIBLE);
                        iv_holder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });
            }
            tv_title.setText(item.getTitle());
            tv_content.setText(item.getContent());
            // The same listener instance is reused and its item is swapped on each bind.
            setListener(item);
        }

        private void setListener(MessageCenterItem item) {
            itemSingleClickListener.setItem(item);
            if (itemView != null) {
                itemView.setOnClickListener(itemSingleClickListener);
            }
        }
    }

    /**
     * Opens the detail fragment and hides the unread dot locally; the read state in the item
     * itself is not changed here.
     */
    class ItemSingleClickListener extends OnSingleClickListener {
        MessageCenterItem item;
        private ImageView imageView;

        ItemSingleClickListener(ImageView imageView) {
            this.imageView = imageView;
        }

        public void setItem(MessageCenterItem item) {
            this.item = item;
        }

        @Override
        public void onSingleClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("item", item);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            ActivityBridge.getImpl().addFragment(new PersonalMessageDetailFragment(), bundle);
        }
    }
}
