/*
 * Hosts a common settings view on a page with a title bar and a back arrow. After the layout is
 * inflated, onViewCreated finds the child views, starts the embedded setting view and makes the
 * back arrow act like the system back key. onThemeChanged recolours the header from the current
 * theme, and onDestroyView shuts the setting view down again. A back press goes to LayerManager
 * first and reaches the base class only when LayerManager does not consume it.
 */
package net.fennora.sytaren.system.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.view.IBaseSettingView;

public class CommonInformationSettingFragment extends BaseFragment {

    /**
     * Holds the inflated root so that onThemeChanged can paint the page background.
     */
    private View vRoot;
    private TextView vTitle;
    private ImageView vBack;
    private View vLine;
    private IBaseSettingView vCommonSettingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_common_information_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vRoot = view;
        vBack = view.findViewById(R.id.iv_back);
        vTitle = view.findViewById(R.id.tv_title);
        vLine = view.findViewById(R.id.v_title_line);
        // The view with id common_setting must implement IBaseSettingView, or this cast throws
        // ClassCastException.
        vCommonSettingView = (IBaseSettingView) view.findViewById(R.id.common_setting);
        // onCreate runs before onRepeatedly(true), so the view is set up before it gets that flag.
        vCommonSettingView.onCreate();
        vCommonSettingView.onRepeatedly(true);
        // OnSingleClickListener routes taps through onSingleClick, and the tap is handed to the
        // host activity's back handling.
        vBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                FragmentActivity activity = getActivity();
                // getActivity() returns null once the fragment is detached, so a late tap does
                // nothing.
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Uses the fields set in onViewCreated, so a theme change only works once the view exists.
        vRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));

        vTitle.setTextColor(theme.color(R.color.C_Text_Main));

        vLine.setBackgroundColor(theme.color(R.color.C_List_Line));

        vBack.setImageDrawable(theme.drawable(this.getContext(), R.drawable.common_back_selector));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the onCreate call made in onViewCreated; if it is skipped, the setting view is
        // never told the page is gone.
        vCommonSettingView.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // True means LayerManager handled the key, and the base class is not asked.
        if(LayerManager.get().onPhoneBackPressed()) return true;
        return super.onBackPressed();
    }

    @Override
    public String getSelfTag() {
        return "CommonInformationSettingFragment";
    }
}
