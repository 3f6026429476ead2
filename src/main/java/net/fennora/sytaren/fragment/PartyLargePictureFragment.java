/*
 * Shows a pager of large pictures whose list, start index and display width come from the fragment
 * arguments. onCreateView inflates the layout, finds the pager and then fills it, and an action on
 * any page goes back.
 */
package net.fennora.sytaren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.fennora.sytaren.adapter.LargePictureAdapter;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.view.HackyViewPager;

public class PartyLargePictureFragment extends BaseFragment {
    private HackyViewPager viewPager;

    protected int createLayout(Bundle savedInstanceState) {
        return R.layout.activity_party_large_picture;
    }

    @Override
    public String getSelfTag() {
        return "PartyLargePictureFragment";
    }

    private void initPictures() {
        Bundle bundle = getArguments();
        // Without arguments the pager stays empty, while a bundle that lacks the picture list
        // closes the screen.
        if (bundle == null) {
            return;
        }
        ArrayList<String> pictures = bundle.getStringArrayList("PICTURES");
        if (pictures == null) {
            mActivity.onBackPressed();
            return;
        }
        int current = bundle.getInt("CURRENT",0);
        // Width defaults to 90 when the SIZE argument is absent and is passed unchanged to the
        // adapter.
        int displayWidth = bundle.getInt("SIZE",90);
        LargePictureAdapter largePictureAdapter = new LargePictureAdapter(pictures, displayWidth);
        largePictureAdapter.setActionListener(view -> mActivity.onBackPressed());
        viewPager.setAdapter(largePictureAdapter);
        // The pager already starts at index 0, so only other indices need a jump.
        if (current != 0) {
            viewPager.setCurrentItem(current);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        int layout = createLayout(savedInstanceState);
        if (layout == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View view = inflater.inflate(layout, container, false);
        viewPager = view.findViewById(R.id.view_pager);
        initPictures();
        return view;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
