/*
 * Shows the radio home screen, a list of categories supplied by RadioMainFragemntAdapter, with a
 * back button and the floating player view. Tapping a row opens a new RadioFragment, passing the
 * tapped index as "LIST_POSITION"; RadioFragment reads that value as its radio type.
 */
package net.fennora.sytaren.music.ui.normal.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.ui.normal.radio.adapter.RadioMainFragemntAdapter;
import net.fennora.sytaren.music.widget.XmlyFloatImageview;

public class RadioMainFragment extends BaseFragment {
    public static final String TAG = "RadioMainFragment";
    private XmlyFloatImageview mFloatImageview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_radio_main, container, false);
    }

    /**
     * The index from the adapter goes under "LIST_POSITION", which RadioFragment reads as its
     * type: 0 local, 1 national, 2 network, and any other value recent history. A new instance is
     * added on every tap.
     */
    private void onClick(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("LIST_POSITION", index);
        ActivityBridge.getImpl().addFragment(new RadioFragment(), bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the floating player view each time this screen comes back to the front, such
        // as after returning from a RadioFragment.
        mFloatImageview.updateStatus();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFloatImageview = view.findViewById(R.id.fragment_radio_main_float);
        RecyclerView v = view.findViewById(R.id.fragment_radio_main_recycle_view);
        v.setLayoutManager(new LinearLayoutManager(mActivity));
        RadioMainFragemntAdapter adapter = new RadioMainFragemntAdapter();
        // The adapter calls onClick with the tapped position, so the order of its rows decides
        // which radio type each row opens.
        adapter.setListener(this::onClick);
        v.setAdapter(adapter);
        view.findViewById(R.id.fragment_radio_main_back).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                RadioMainFragment.this.mActivity.onBackPressed();
            }
        });
        // Uses the same "radio" source type that RadioFragment sets on its own floating view.
        mFloatImageview.setSourceType("radio");
    }

    @Override
    public String getSelfTag() {
        return RadioMainFragment.TAG;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
