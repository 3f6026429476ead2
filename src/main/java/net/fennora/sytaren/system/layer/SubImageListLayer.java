/*
 * Car-screen twin of SubImageList: it shows an album's pictures in a three-column grid. A tap
 * starts ImageClipLayer for a result instead of pushing a fragment. Any result that comes back is
 * forwarded to whoever started this layer, and the layer then closes itself, so the clip outcome
 * travels straight up.
 */
package net.fennora.sytaren.system.layer;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.adapter.GalleryAdapter;
import net.fennora.sytaren.system.model.PhotoUpImageBucket;
import net.fennora.sytaren.system.model.PhotoUpImageItem;

/**
 * The pictures of one album on the car screen (argument "IMAGE_LIST_SUB_DATA_FLAG"); a tap opens
 * the clipping layer and its result is passed back up.
 */
public class SubImageListLayer extends BaseLayer {
    /**
     * Request code for the clip layer; onLayerResult does not check it.
     */
    private static final int REQUEST_CLIP = 11134;

    @Override
    public String TAG() {
        return "SubImageListLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_system_personal_details_imagelist;
    }

    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        GridView gridView = root.findViewById(R.id.gv);
        TextView title = root.findViewById(R.id.tv_title);
        PhotoUpImageBucket bucket = getArguments() == null ? null : getArguments().getParcelable("IMAGE_LIST_SUB_DATA_FLAG");
        // With no bucket, nothing is shown and no tap listener is set.
        if (bucket != null) {
            title.setText(bucket.getBucketName());
            GalleryAdapter adapter = GalleryAdapter.images(bucket.getImageList());
            gridView.setNumColumns(3);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener((parent, v, position, id) -> {
                PhotoUpImageItem item = adapter.getImage(position);
                Bundle args = new Bundle();
                args.putParcelable("IMAGE_CLIP_FLAG", item);
                // Started for a result so that the clip layer's outcome reaches onLayerResult
                // below.
                LayerManager.get().startForResult(new ImageClipLayer(), args, REQUEST_CLIP);
            });
        }
        root.findViewById(R.id.rl_left).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Back goes through LayerManager's mirror back rather than the activity.
                LayerManager.get().pressMirrorBack();
            }
        });
    }

    @Override
    public void onLayerResult(int requestCode, int resultCode, Bundle arguments) {
        super.onLayerResult(requestCode, resultCode, arguments);
        // The result code and arguments are forwarded unchanged, and this layer then finishes. For
        // example, a successful clip closes both layers, and the starter receives the clip layer's
        // result.
        setResult(resultCode, arguments);
        finish();
    }
}
