/*
 * Shows a list of voice resources in a RecyclerView, each with a button to download the resource,
 * switch to it, or mark it as in use. The adapter registers itself as the download listener of the
 * SpeechResourceDownloader singleton. Each download callback builds an UpdateState and posts
 * notifyItemChanged with it as a payload to the main thread, where the payload bind redraws only
 * the button. Entity state 0, 1 or 2 (ready to download, downloading, downloaded) decides how the
 * button looks and what a click does.
 */
package net.fennora.sytaren.speech.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.ResourceDownLoadListener;
import net.fennora.sytaren.speech.inter.SpeechResourceView;
import net.fennora.sytaren.speech.model.VoiceResourceEntity;
import net.fennora.sytaren.speech.utils.SpeechResourceDownloader;
import net.fennora.sytaren.speech.view.TextProgressBar;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class SpeechResourceAdapter extends RecyclerView.Adapter<SpeechResourceAdapter.SpeechResourceViewHolder>
        implements ResourceDownLoadListener {
    private final Context context;
    /**
     * Shared with the downloader callbacks and the click handlers, which look entities up by
     * adapter position, so positions must match list indexes.
     */
    final List<VoiceResourceEntity> entities;
    final SpeechResourceView view;
    /**
     * Posts to the main thread, because download callbacks can come from the pool thread that runs
     * the download and RecyclerView must be notified on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Registers the listener at once, so progress for downloads already running reaches this list
     * from the start.
     */
    public SpeechResourceAdapter(Context context, List<VoiceResourceEntity> entities, SpeechResourceView view) {
        this.entities = entities;
        this.view = view;
        this.context = context;
        // 注册下载监听
        SpeechResourceDownloader.getInstance().registerDownLoadListener(this);
        SpeechResourceDownloader.getInstance().printNow();
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    /**
     * Payload for a button-only refresh. A fresh instance is all zero and false, which
     * updateProgress treats as "in progress" and renders as downloading or download text from the
     * entity state.
     */
    private static class UpdateState {
        /**
         * 下载进度
         */
        private int progress = 0;
        /**
         * 是否下载完成
         */
        private boolean success = false;
        /**
         * 是否失败
         */
        private boolean failed = false;
    }

    /**
     * Marks every list element equal to the finished entity as state 2 at 100 percent before
     * posting, so a later full bind or applyTheme also sees it as downloaded.
     */
    @Override
    public void onComplete(VoiceResourceEntity entity) {
        if (entities != null) {
            for (VoiceResourceEntity entity1 : entities) {
                if (entity1.equals(entity)) {
                    entity1.updateStateAndProgress(2, 100);
                }
            }
        }
        UpdateState updateState = new UpdateState();
        updateState.success = true;
        updateState.progress = 100;
        // The entity id, read before posting, is passed as the item position to notifyItemChanged;
        // the list row is not searched for here.
        int id = entity.getId();
        handler.post(() -> {
            notifyItemChanged(id, updateState);
        });
    }

    /**
     * Shows the reason as a toast and posts a failed payload. This method does not change the
     * entity's state; the use-failure path in the click handler resets it to 0 before calling
     * here.
     */
    @Override
    public void onFail(VoiceResourceEntity entity, int code, String reason) {
        L.d("SpeechResourceAdapter", "code = " + code + "reason = " + reason);
        UpdateState updateState = new UpdateState();
        updateState.success = false;
        updateState.failed = true;
        int id = entity.getId();
        handler.post(() -> {
            MToast.show(reason);
            notifyItemChanged(id, updateState);
        });
    }

    /**
     * Each progress tick posts its own UpdateState, so several updates can queue on the handler,
     * and they are applied in order.
     */
    @Override
    public void onProcess(VoiceResourceEntity entity, int process) {
        UpdateState updateState = new UpdateState();
        updateState.progress = process;
        int id = entity.getId();
        handler.post(() -> {
            notifyItemChanged(id, updateState);
        });
    }

    /**
     * Posts an all-default UpdateState, which draws the button at progress 0 with text chosen from
     * the entity's current state.
     */
    @Override
    public void onStart(VoiceResourceEntity entity) {
        UpdateState updateState = new UpdateState();
        int id = entity.getId();
        handler.post(() -> {
            notifyItemChanged(id, updateState);
        });
    }

    /**
     * Same as onStart but with progress set explicitly to 0; only the log text differs.
     */
    @Override
    public void onWait(VoiceResourceEntity entity) {
        L.d("SpeechResourceAdapter", "onPause!!");
        UpdateState updateState = new UpdateState();
        updateState.progress = 0;
        int id = entity.getId();
        handler.post(() -> {
            notifyItemChanged(id, updateState);
        });
    }

    @NonNull
    @Override
    public SpeechResourceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_speech_resource, parent, false);
        return new SpeechResourceItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SpeechResourceViewHolder holder, int position) {
        holder.bindView(entities.get(position));
    }

    /**
     * RecyclerView's default three-argument bind calls the two-argument bind, so the super call
     * rebinds the whole item first. Only the first payload is acted on.
     */
    @Override
    public void onBindViewHolder(@NonNull SpeechResourceViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        if (payloads.size() > 0) {
            if (holder instanceof SpeechResourceItemViewHolder) {
                Object payload = payloads.get(0);
                // "change_use_state" comes from the click handler after a successful switch, and
                // re-derives the button from entity state and the current in-use entity.
                if ("change_use_state".equals(payload)) {
                    // 点击使用：重新应用状态
                    Theme theme = ThemeManager.get().getTheme();
                    ((SpeechResourceItemViewHolder) holder).applyTheme(theme);
                } else if (payload instanceof UpdateState) {
                    // 进度更新
                    holder.updateProgress((UpdateState) payload);
                }
            }
        }
    }

    /**
     * Base holder with no-op hooks, so the adapter can call bindView and updateProgress without a
     * cast.
     */
    protected static class SpeechResourceViewHolder extends RecyclerView.ViewHolder {

        public SpeechResourceViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        protected void bindView(VoiceResourceEntity entity) {

        }

        public void updateProgress(UpdateState updateState) {

        }
    }

    /**
     * Inner class, so it reads the adapter's entities, context and view directly.
     */
    protected class SpeechResourceItemViewHolder extends SpeechResourceViewHolder {
        private final LinearLayout usedLayout;
        private final TextView nameText;
        private final TextView describeText;
        private final TextProgressBar tryListenBar;
        private final TextProgressBar useButton;
        private final ImageView iconView;

        public SpeechResourceItemViewHolder(@NonNull View itemView) {
            super(itemView);
            usedLayout = itemView.findViewById(R.id.ll_resource_used);
            nameText = itemView.findViewById(R.id.tv_resource_item_name_selected);
            describeText = itemView.findViewById(R.id.tv_resource_item_name_des);
            tryListenBar = itemView.findViewById(R.id.tv_resource_try_listen);
            useButton = itemView.findViewById(R.id.tv_resource_use);
            iconView = itemView.findViewById(R.id.iv_item_icon);
        }

        @Override
        protected void bindView(VoiceResourceEntity entity) {
            describeText.setText(entity.getDescribe());
            nameText.setText(entity.getName());
            // -1 means no icon resource; the ImageView then keeps whatever a recycled holder last
            // showed.
            if (entity.getRes() != -1) {
                Glide.with(context).load(entity.getRes()).into(iconView);
            }
            Theme theme = ThemeManager.get().getTheme();
            usedLayout.setBackground(theme.drawable(itemView.getContext(), R.drawable.theme_music_list_item_mirror));
            nameText.setTextColor(theme.color(R.color.c_t1));
            describeText.setTextColor(theme.color(R.color.c_t2));
            tryListenBar.setTextColor(theme.color(R.color.c_t2));
            // With the TXZ engine, preview and description are hidden. They are never set back to
            // visible in this method, so a recycled row keeps them hidden.
            if (EngineManager.isTxz()) {
                tryListenBar.setVisibility(View.GONE);
                describeText.setVisibility(View.GONE);
            }
            applyTheme(theme);
            // A new listener is set on each bind. It reads the position at click time rather than
            // capturing it, so it stays correct after items move.
            useButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    SpeechResourceDownloader resourceDownloader = SpeechResourceDownloader.getInstance();
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    VoiceResourceEntity resourceEntity = entities.get(adapterPosition);
                    // State 0 starts a download on the pool thread; progress then comes back
                    // through the listener methods. Any other state is treated as a request to use
                    // the resource.
                    if (resourceEntity.getState() == 0) {
                        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                            resourceDownloader.download(resourceEntity);
                        });
                    } else {
                        if (view != null) {
                            // The id of the resource in use is used as the position of its old
                            // row, which is refreshed together with the clicked row.
                            int id = view.getLoadTittle().getId();
                            L.d("SpeechResourceAdapter", "change id = " + id + ",position = " + adapterPosition);
                            // The result callback may arrive off the main thread, so it is moved
                            // there first. Result 0 means the switch worked; any other value
                            // counts as failure.
                            view.useSource(resourceEntity, result -> CBThreadPoolExecutor.runOnMainThread(() -> {
                                if (result == 0) {
                                    notifyItemChanged(adapterPosition, "change_use_state");
                                    notifyItemChanged(id, "change_use_state");
                                    view.onLoadTittle(resourceEntity);
                                } else {
                                    // Resets the entity to ready-to-download so the failure redraw
                                    // and later binds offer download again.
                                    resourceEntity.updateStateAndProgress(0, 0);
                                    onFail(resourceEntity, -1, MainApplication.getInstance().getString(R.string.speech_resouce_error));
                                }
                            }));
                        }
                    }
                }
            });
        }

        /**
         * Resets progress drawable, background and colour first, then lets failed take priority
         * over success. The last branch disables clicks while a download is running or waiting.
         */
        @Override
        public void updateProgress(UpdateState updateState) {
            Theme theme = ThemeManager.get().getTheme();
            useButton.setProgressDrawable(theme.drawable(itemView.getContext(), R.drawable.theme_voice_button_progress));
            useButton.setBackground(theme.drawable(itemView.getContext(), R.drawable.theme_button_voice_resource));
            useButton.setProgress(updateState.progress);
            useButton.setTextColor(theme.color(R.color.c_t3));
            if (updateState.failed) {
                useButton.setBackground(theme.drawable(itemView.getContext(), R.drawable.theme_button_voice_resource));
                useButton.setProgressDrawable(null);
                useButton.setText(context.getString(R.string.res_download));
                useButton.setClickable(true);
            } else if (updateState.success) {
                useButton.setProgressDrawable(null);
                useButton.setBackground(theme.drawable(itemView.getContext(), R.drawable.theme_button_voice_resource));
                useButton.setText(context.getString(R.string.speech_resource_use));
                useButton.setClickable(true);
            } else {
                // 文字根据条目状态决定
                int adapterPosition = getAdapterPosition();
                // Needs a valid adapter position. The text is "downloading" only for state 1; for
                // example a payload from onWait on a state-0 entity shows "download".
                int state = entities.get(adapterPosition).getState();
                if (state == 1) {
                    useButton.setText(context.getString(R.string.res_downloading));
                } else {
                    useButton.setText(context.getString(R.string.res_download));
                }
                useButton.setClickable(false);
            }

        }

        /**
         * Derives the button purely from the entity: state, saved progress, and whether it equals
         * the view's current resource. Any state other than 0, 1 or 2 leaves the button as it was.
         */
        private void applyTheme(Theme theme) {
            int adapterPosition = getAdapterPosition();
            VoiceResourceEntity entity = entities.get(adapterPosition);
            int state = entity.getState();
            int progress = entity.getShowProgress();
            switch (state) {
                case 0:
                    // 准备下载
                    useButton.setBackground(theme.drawable(itemView.getContext(), R.drawable.theme_button_voice_resource));
                    useButton.setProgressDrawable(null);
                    useButton.setText(context.getString(R.string.res_download));
                    useButton.setTextColor(theme.color(R.color.c_t3));
                    useButton.setClickable(true);
                    break;
                case 1:
                    // 下载中
                    useButton.setProgressDrawable(theme.drawable(itemView.getContext(), R.drawable.theme_voice_button_progress));
                    useButton.setProgress(progress);
                    useButton.setText(context.getString(R.string.res_downloading));
                    useButton.setTextColor(theme.color(R.color.c_t3));
                    useButton.setClickable(false);
                    break;
                case 2:
                    // Dereferences view without a null check, unlike the click handler, so a
                    // downloaded item needs a non-null SpeechResourceView.
                    if (entity.equals(view.getLoadTittle())) {
                        // 使用中
                        useButton.setText(context.getString(R.string.speech_resource_using));
                        useButton.setTextColor(theme.color(R.color.c_t2));
                        useButton.setProgressDrawable(null);
                        // A transparent background shows the in-use item as a label rather than a
                        // button.
                        useButton.setBackgroundColor(Color.TRANSPARENT);
                        useButton.setClickable(false);
                    } else {
                        // 使用
                        useButton.setText(context.getString(R.string.speech_resource_use));
                        useButton.setBackground(theme.drawable(itemView.getContext(), R.drawable.theme_button_voice_resource));
                        useButton.setTextColor(theme.color(R.color.c_t3));
                        useButton.setClickable(true);
                        useButton.setProgressDrawable(null);
                    }
                    break;
            }
        }
    }

}
