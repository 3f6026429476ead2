/*
 * Shows the permission guide layout and wires its start button to the host activity. A click is
 * forwarded only when the host is a RemoteScreenActivity; otherwise it does nothing.
 */
package com.example.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.wuyang_honda.R;

public class PermissionGuideFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission_guide, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button id and its drawable come from the library's resource package, not this app's
        // R.
        View bt_start = view.findViewById(net.fennora.sytaren.ec.R.id.bt_start);
        // The button starts out with the library's invalid-state background.
        bt_start.setBackgroundResource(net.fennora.sytaren.ec.R.drawable.guide_permission_button_bg_invalid);
        bt_start.setOnClickListener((View v1) -> {
                FragmentActivity activity = getActivity();
                // The instanceof test also covers a null activity when the fragment is detached,
                // so the click is simply ignored then.
                if(activity instanceof RemoteScreenActivity){
                    ((RemoteScreenActivity)activity).onPermissionStartClick();
                }
        });
    }
}
