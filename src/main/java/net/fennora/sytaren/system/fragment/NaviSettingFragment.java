/*
 * Shows the navigation setting view under a themed title bar with a back arrow. onViewCreated
 * finds the child views, hides the setting view's title and calls its onCreate, and wires the back
 * arrow to the activity's back handling. onThemeChanged recolours the background, title, divider
 * and back icon, and onDestroyView calls the setting view's onDestroy to match the earlier
 * onCreate.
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
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.view.NaviSettingView;
import net.fennora.sytaren.theme.Theme;

public final class NaviSettingFragment extends BaseFragment {
    private View vRoot;
    private TextView vTitle;
    private View vLine;
    private ImageView vBack;
    private NaviSettingView vNaviSettingView;

    /**
     * A public no-argument constructor lets the framework create the fragment again when it
     * restores it.
     */
    public NaviSettingFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navi_setting, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vRoot = view;
        vBack = view.findViewById(R.id.iv_back);
        vTitle = view.findViewById(R.id.tv_title);
        vLine = view.findViewById(R.id.v_title_line);
        // Assigned without a cast, so the view with id navi_setting must be a NaviSettingView.
        vNaviSettingView = view.findViewById(R.id.navi_setting);
        // The visibility is set before onCreate runs.
        vNaviSettingView.setTitleVisible(View.GONE);
        vNaviSettingView.onCreate();
        vBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // getActivity() is null once the fragment is detached, so the tap is then
                    // ignored.
                    activity.onBackPressed();
                }
            }
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Depends on the fields set in onViewCreated, so a theme change only works once the view
        // exists.
        vRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));

        vTitle.setTextColor(theme.color(R.color.C_Text_Main));

        vLine.setBackgroundColor(theme.color(R.color.C_List_Line));

        vBack.setImageDrawable(theme.drawable(this.getContext(), R.drawable.common_back_selector));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the onCreate call in onViewCreated so that the setting view can let go of what
        // it set up.
        vNaviSettingView.onDestroy();
    }

    @Override
    public String getSelfTag() {
        return "NaviSettingFragment";
    }

}
