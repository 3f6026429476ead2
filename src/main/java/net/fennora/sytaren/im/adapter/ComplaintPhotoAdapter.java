/*
 * Shows the photos chosen for a complaint in a `RecyclerView`, with one extra "add" tile at the
 * end while there are fewer than three photos. View type 0 is a photo loaded from a local file
 * path, and type 1 is the add tile. Taps on a photo's delete icon tell the owning fragment which
 * path was removed, then delete that path from the shared list and animate the change. Taps on the
 * add tile ask the fragment to add a photo. A partial rebind with payload `EDIT_STATE_CHANGE`
 * refreshes only the delete icons.
 */
package net.fennora.sytaren.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.fragment.CreateComplaintFragment;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.GlideRoundTransform;

public class ComplaintPhotoAdapter extends RecyclerView.Adapter<ComplaintPhotoAdapter.ViewHolder> {

    /**
     * The same list object the caller passed in, so removals made here are visible to the caller.
     */
    private List<String> photoPaths;
    private Context context;
    /**
     * Decides whether photo tiles show their delete icon when they are bound or refreshed.
     */
    private boolean deleteVisible = true;
    public static final int EDIT_STATE_CHANGE = 1;
    private CreateComplaintFragment complaintFragment;

    public ComplaintPhotoAdapter(List<String> photoPaths, Context context, CreateComplaintFragment complaintFragment) {
        this.photoPaths = photoPaths;
        this.context = context;
        this.complaintFragment = complaintFragment;
    }

    @Override
    public int getItemCount() {
        // For example, 2 photos give 3 items with the add tile at position 2, while 3 photos give
        // exactly 3 items and no add tile.
        if (photoPaths.size() < 3) {
            return photoPaths.size() + 1;
        }
        return photoPaths.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the last photo can only be the single add tile, because `getItemCount`
        // adds at most one.
        if (position < photoPaths.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // viewType 0 表示普通图片加载
        if (getItemViewType(position) == 0) {
            holder.setUpImage(position);
        } else {
            holder.setAddImage();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @Nullable List<Object> payloads) {
        // The first payload is cast to `Integer`; any other payload, or none, falls back to a full
        // bind through `onBindViewHolder(holder, position)`.
        if (payloads == null || payloads.size() <=0 || (Integer)payloads.get(0)!=1) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            holder.refreshDeleteButton(holder);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_complaint_photo, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView photoView;
        private ImageView deleteView;

        OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The same listener serves both views, so the clicked view decides which action
                // runs.
                if (v == deleteView) {
                    int position = getAdapterPosition();
                    // `NO_POSITION` and out-of-range positions are ignored, which covers taps
                    // while the item is already being removed.
                    if (position != RecyclerView.NO_POSITION && photoPaths.size() > position) {
                        String path = photoPaths.get(position);
                        if (path != null) {
                            // The fragment is told before the path leaves the list.
                            complaintFragment.onRemoveClick(path);
                            photoPaths.remove(path);
                            notifyItemRemoved(position);
                            // Rebinds every item after the removed one, because their positions,
                            // and so the photo each reads, have shifted.
                            notifyItemRangeChanged(position, photoPaths.size() - position);
                        }
                    }
                } else if (getItemViewType() == 1 && complaintFragment != null) {
                    complaintFragment.onAddClick();
                }
            }
        };

        public ViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.iv_photo);
            deleteView = itemView.findViewById(R.id.iv_delete);
            deleteView.setOnClickListener(clickListener);
            photoView.setOnClickListener(clickListener);
        }

        public void setAddImage() {
            deleteView.setVisibility(View.GONE);
            photoView.setImageResource(R.drawable.complaint_photo_add);
        }

        public void setUpImage(int position) {
            if (position < photoPaths.size()) {
                String path = photoPaths.get(position);
                RequestOptions op = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .signature(new ObjectKey(System.currentTimeMillis()));
                // Center-crops first, then rounds the corners with a radius of 10dp converted to
                // pixels.
                op = op.transforms(new CenterCrop(), new GlideRoundTransform(
                        context,
                        DimenUtil.dp2PixelSize(context, 10.0f)));
                Glide.with(context).load(new File(path)).apply(op).into(photoView);
                deleteView.setVisibility(deleteVisible ? View.VISIBLE : View.GONE);
            }

        }

        void refreshDeleteButton(ViewHolder holder) {
            // Only photo tiles are touched; the add tile keeps its delete icon hidden.
            if (holder.getItemViewType() == 0) {
                holder.deleteView.setVisibility(holder.outerAdapter().deleteVisible ? View.VISIBLE : View.GONE);
            }
        }

        private ComplaintPhotoAdapter outerAdapter() {
            return ComplaintPhotoAdapter.this;
        }
    }
}
