package net.fennora.sytaren.phone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fennora.sytaren.common.base.BaseFragment;

/**
 * A phone page: its layout (getLayoutViewId) is inflated and handed to initView. The remote
 * key (BLE) page and call keys reach the page through the BLE hooks.
 */
public abstract class PhoneBaseFragment extends BaseFragment {
    /**
     * This is null until onAttach runs.
     */
    protected Context mContext;

    public abstract int getLayoutViewId();

    public abstract void initView(View view);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView runs before the view is returned, so views can be looked up from it right away.
        View view = inflater.inflate(getLayoutViewId(), container, false);
        initView(view);
        return view;
    }

    /**
     * These hooks do nothing unless a page overrides them.
     */
    public void BLEPageUp() {
    }

    public void BLEPageDown() {
    }

    /**
     * index: the contact shown at that place of the list.
     */
    public void BLECallPhone(int index) {
    }
}
