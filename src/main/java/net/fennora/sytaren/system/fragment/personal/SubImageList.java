/*
 * Lists the pictures of the album passed under "IMAGE_LIST_SUB_DATA_FLAG" in a three-column grid
 * and titles the page with the album name. A tap wraps the tapped picture under "IMAGE_CLIP_FLAG"
 * and hands an ImageClip to ActivityBridge. The phone-side twin of SubImageListLayer.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.adapter.GalleryAdapter;
import net.fennora.sytaren.system.model.PhotoUpImageBucket;
import net.fennora.sytaren.system.model.PhotoUpImageItem;

/**
 * The pictures of one album (argument "IMAGE_LIST_SUB_DATA_FLAG"); a tap opens the clipping page.
 */
public class SubImageList extends BaseFragment {
    @Override
    public String getSelfTag() {
        return "SubImageList";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_system_personal_details_imagelist, container, false);
        GridView gridView = view.findViewById(R.id.gv);
        TextView title = view.findViewById(R.id.tv_title);
        // Without a bucket the title stays unset, the grid stays empty and has no tap listener;
        // the back button is wired either way.
        PhotoUpImageBucket bucket = getArguments() == null ? null : getArguments().getParcelable("IMAGE_LIST_SUB_DATA_FLAG");
        if (bucket != null) {
            title.setText(bucket.getBucketName());
            GalleryAdapter adapter = GalleryAdapter.images(bucket.getImageList());
            gridView.setNumColumns(3);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener((parent, v, position, id) -> {
                // The position in the grid picks the picture from the adapter built from this
                // bucket's image list.
                PhotoUpImageItem item = adapter.getImage(position);
                Bundle bundle = new Bundle();
                // The same key that ImageClip.getBundleExtras reads back.
                bundle.putParcelable("IMAGE_CLIP_FLAG", item);
                ActivityBridge.getImpl().addFragment(ImageClip.newInstance(bundle));
            });
        }
        // Wired outside the bucket check, so the page can always be left.
        view.findViewById(R.id.rl_left).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        return view;
    }
}
