/*
 * Binds a shared message list to three row layouts, chosen by getItemViewType: room notices, our
 * own messages and other members' messages. The caller keeps a reference to the list. showMenu's
 * delete removes entries from it in place and notifies the adapter, so both sides must hold the
 * same list. pendingPictures holds UUID strings recorded by addPic. The Glide listener in
 * bindPicture removes a key on its first successful load and posts view.onImageLoaded, so each
 * added picture fires that callback at most once. A single Holder serves all layouts: views a
 * layout lacks come back null and are checked before use.
 */
package net.fennora.sytaren.navi.driver.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.dialog.TextChatDialog;
import net.fennora.sytaren.navi.driver.view.TextChatView;
import net.fennora.sytaren.navi.helper.TextChatHelper;
import net.fennora.sytaren.navi.utils.TextChatUtils;

/**
 * Rows of the text chat: our own messages on the right, the members' on the left, room notices
 * in the middle. Pictures handed in through addPic count as "not loaded yet" until Glide shows
 * them, then the page is told (onImageLoaded) so it can keep the newest row in sight.
 */
public class TextChatAdapter extends RecyclerView.Adapter<TextChatAdapter.Holder> {
    /**
     * View types returned by getItemViewType and mapped to layouts in onCreateViewHolder.
     */
    private static final int VIEW_SELF = 0;
    private static final int VIEW_OTHER = 1;
    private static final int VIEW_NOTICE = 2;

    private final List<ITalkieMessage> messages;
    private final Activity activity;
    private final TextChatView view;
    /**
     * UUID strings of picture messages that have not been shown yet. The contains check before
     * adding keeps each key only once.
     */
    private final List<String> pendingPictures = new ArrayList<>();
    /**
     * Shared by all rows. The time shows as 24-hour hour and minute, for example 14:05.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);

    public TextChatAdapter(List<ITalkieMessage> messages, Activity activity, TextChatView view) {
        this.messages = messages;
        this.activity = activity;
        this.view = view;
    }

    /** Remembers a picture message whose image is still to be shown. */
    public void addPic(ITalkieMessage message) {
        // Null messages and non-picture messages are ignored. A picture whose UUID is already
        // pending is not added again.
        if (message != null && message.getType() == ITalkieMessage.TYPE_PICTURE) {
            String key = message.getUuid().toString();
            if (!pendingPictures.contains(key)) {
                pendingPictures.add(key);
            }
        }
    }

    public void addPic(List<ITalkieMessage> list) {
        if (list == null) return;
        for (ITalkieMessage message : list) {
            addPic(message);
        }
    }

    public void clearPic() {
        pendingPictures.clear();
    }

    @Override
    public int getItemViewType(int position) {
        ITalkieMessage message = messages.get(position);
        // The notice check comes first, so a notice row never looks at its user. A message with no
        // user is drawn on the other members' side.
        if (message.getType() == TextChatUtils.TYPE_NOTICE) {
            return VIEW_NOTICE;
        }
        IUser user = message.getUser();
        return user != null && user.isSelf() ? VIEW_SELF : VIEW_OTHER;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than self or other gets the notice layout.
        int layout = viewType == VIEW_SELF ? R.layout.item_text_chat_self
                : viewType == VIEW_OTHER ? R.layout.item_text_chat_other : R.layout.item_text_chat_notice;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ITalkieMessage message = messages.get(position);
        // Only the notice layout has this view, so a non-null one marks a notice row. That row
        // shows the text and skips all the other bindings.
        if (holder.noticeText != null) {
            holder.noticeText.setText(message.getData());
            return;
        }
        IUser user = message.getUser();
        if (holder.nameText != null) {
            // A message without a user shows an empty name.
            holder.nameText.setText(user != null ? user.getDisplayName() : "");
        }
        if (holder.timeText != null) {
            // The timestamp is treated as epoch milliseconds, as Date expects.
            holder.timeText.setText(timeFormat.format(new Date(message.getTimestamp())));
        }
        if (holder.avatarImage != null) {
            String avatar = user != null ? user.getAvatar() : null;
            // Without a user the source is null. The default avatar serves as both the placeholder
            // and the error image.
            Glide.with(activity).load(avatar).placeholder(R.drawable.im_default_avatar)
                    .error(R.drawable.im_default_avatar).into(holder.avatarImage);
            holder.avatarImage.setOnClickListener(v -> {
                // The user dialog opens only when the user has a non-empty id.
                if (user != null && !TextUtils.isEmpty(user.getId())) {
                    view.showUserDialog(user.getId());
                }
            });
        }
        // contentText and pictureImage are used without null checks, so both the self and the
        // other layouts must contain them.
        if (message.getType() == ITalkieMessage.TYPE_PICTURE) {
            holder.contentText.setVisibility(View.GONE);
            holder.pictureImage.setVisibility(View.VISIBLE);
            bindPicture(holder.pictureImage, message);
        } else {
            holder.pictureImage.setVisibility(View.GONE);
            holder.contentText.setVisibility(View.VISIBLE);
            holder.contentText.setText(message.getData());
        }
        // The long-press menu is attached to whichever bubble is visible for this message type.
        View bubble = message.getType() == ITalkieMessage.TYPE_PICTURE ? holder.pictureImage : holder.contentText;
        bubble.setOnLongClickListener(v -> {
            showMenu(message);
            return true;
        });
        if (holder.sendingBar != null) {
            // A progress of 1 shows the spinner and a progress of 0 shows the failed mark. Any
            // other value hides both.
            holder.sendingBar.setVisibility(message.getProgress() == 1 ? View.VISIBLE : View.GONE);
        }
        if (holder.failedImage != null) {
            holder.failedImage.setVisibility(message.getProgress() == 0 ? View.VISIBLE : View.GONE);
            // Tapping the failed mark hands the message to the view to send again.
            holder.failedImage.setOnClickListener(v -> view.retry(message));
        }
    }

    private void bindPicture(ImageView imageView, ITalkieMessage message) {
        // The message data is the default source. A local file at getUrlPath is used instead when
        // it still exists, so a picture is shown from disk while that file is present.
        Object source = message.getData();
        String local = message.getUrlPath();
        if (!TextUtils.isEmpty(local) && new File(local).exists()) {
            source = new File(local);
        }
        final String key = message.getUuid().toString();
        Glide.with(activity).load(source).placeholder(R.drawable.im_picture_loading)
                .error(R.drawable.im_picture_fail)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // remove returns true only the first time for a key. onImageLoaded
                        // therefore fires once per pending picture even when the row is bound
                        // again. Pictures that were never added load without the callback. Both
                        // listener methods return false, so Glide still sets the image or the
                        // error drawable itself.
                        if (pendingPictures.remove(key)) {
                            // Posting defers the page callback until after Glide's listener
                            // returns.
                            imageView.post(view::onImageLoaded);
                        }
                        return false;
                    }
                }).into(imageView);
    }

    private void showMenu(ITalkieMessage message) {
        TextChatDialog dialog = VirtualDialogFactory.create(TextChatDialog.class);
        // If the factory gives no dialog, the long press does nothing.
        if (dialog == null) return;
        dialog.setTextChatData(message);
        dialog.setPopWindowActionListener(new TextChatDialog.PopWindowActionListener() {
            @Override
            public void copy(ITalkieMessage message) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null && message != null) {
                    // The data field is copied whatever the message type, so for a picture it is
                    // the picture's source.
                    clipboard.setPrimaryClip(ClipData.newPlainText("text_chat", message.getData()));
                    CToast.show(activity.getString(R.string.text_chat_copied));
                }
            }

            @Override
            public void delete(ITalkieMessage message) {
                if (message == null) return;
                // The stored copy is removed first, then the row. indexOf relies on the message's
                // equals. A message that is not in the list is removed from storage only.
                TextChatHelper.getInstance(activity).removeData(message);
                int index = messages.indexOf(message);
                if (index >= 0) {
                    messages.remove(index);
                    notifyItemRemoved(index);
                }
            }
        });
        dialog.show();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Every id is looked up in every layout. Those absent from the inflated layout stay null,
     * which is how onBindViewHolder tells the layouts apart.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView avatarImage;
        final TextView nameText;
        final TextView timeText;
        final TextView contentText;
        final ImageView pictureImage;
        final ProgressBar sendingBar;
        final ImageView failedImage;
        final TextView noticeText;

        Holder(View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.iv_chat_avatar);
            nameText = itemView.findViewById(R.id.tv_chat_name);
            timeText = itemView.findViewById(R.id.tv_chat_time);
            contentText = itemView.findViewById(R.id.tv_chat_content);
            pictureImage = itemView.findViewById(R.id.iv_chat_picture);
            sendingBar = itemView.findViewById(R.id.pb_chat_sending);
            failedImage = itemView.findViewById(R.id.iv_chat_failed);
            noticeText = itemView.findViewById(R.id.tv_chat_notice);
        }
    }
}
