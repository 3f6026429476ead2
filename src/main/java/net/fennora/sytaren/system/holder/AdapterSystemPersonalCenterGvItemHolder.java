/*
 * Inflates and binds one grid cell. Given an icon and a label, it themes the cell, shows both, and
 * gives the root view a fixed id chosen by matching the label against StringBean strings. Without
 * either, it shows an empty cell with the list background colour. The constructor inflates, looks
 * up the child views and then calls registListener. Callers take the view from getRootView and
 * call setmPosition on each bind.
 */
package net.fennora.sytaren.system.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.source_bean.StringBean;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class AdapterSystemPersonalCenterGvItemHolder {

    protected Context mContext;
    protected View rootView;
    protected StringBean mStringBean;
    private RelativeLayout rlItem;
    private ImageView ivItemIcon;
    private TextView tvItemName;
    private TextView tvRedDot;

    private TextView tvForFree;

    public AdapterSystemPersonalCenterGvItemHolder(ViewGroup parent) {
        mContext = MainApplication.getInstance();
        this.mStringBean = StringBean.getInstance(mContext);
        // attachToRoot is false, so the parent only supplies layout params and the caller adds the
        // view itself.
        rootView = LayoutInflater.from(mContext).inflate(R.layout.adapter_system_personal_center_gv_item, parent, false);
        assignViews(rootView);
        // Called after assignViews, so an override can use the found views. In this class it does
        // nothing.
        registListener();
    }

    public void assignViews(View view) {
        rlItem = view.findViewById(R.id.rl_item);
        ivItemIcon = view.findViewById(R.id.iv_item_icon);
        tvItemName = view.findViewById(R.id.tv_item_name);
        tvRedDot = view.findViewById(R.id.tv_red_dot);
        tvForFree = view.findViewById(R.id.tv_for_free);
    }

    public void registListener() {
    }

    public View getRootView() {
        return rootView;
    }

    public ImageView getIvItemIcon() {
        return ivItemIcon;
    }

    public TextView getTvRedDot() {
        return tvRedDot;
    }

    public TextView getTvItemName() {
        return tvItemName;
    }

    public void setmPosition(Drawable drawable, String name) {
        Theme theme = ThemeManager.get().getPhoneTheme();
        // The red dot is hidden on every bind, so a caller that needs it must show it after this
        // call.
        tvRedDot.setVisibility(View.GONE);
        // A filled cell needs both a drawable and a non-empty name. If either is missing, the cell
        // is left blank.
        if (null != drawable && !TextUtils.isEmpty(name)) {
            rlItem.setBackground(theme.drawable(mContext, R.drawable.theme_bg_list_item));
            tvItemName.setTextColor(theme.color(R.color.C_Text_Main));
            ivItemIcon.setImageDrawable(drawable);
            tvItemName.setText(name);
            ivItemIcon.setVisibility(View.VISIBLE);
            tvItemName.setVisibility(View.VISIBLE);
            tvForFree.setVisibility(View.GONE);
            // The first three labels must match exactly and the last three ignore case. A name
            // that matches none leaves the root view's id unchanged.
            if (name.equals(mStringBean.taobao_shop)) {
                rootView.setId(R.id.person_gridview_shop);
            } else if (name.equals(mStringBean.off_map)) {
                rootView.setId(R.id.person_gridview_map);
            } else if (name.equals(mStringBean.system_scan_hardware)) {
                rootView.setId(R.id.person_gridview_wrc);
            } else if (name.equalsIgnoreCase(mStringBean.milestone_ranking)) {
                rootView.setId(R.id.person_gridview_footmark);
            } else if (name.equalsIgnoreCase(mStringBean.car_conn)) {
                rootView.setId(R.id.person_gridview_link);
            } else if (name.equalsIgnoreCase(mStringBean.system_vip)) {
                rootView.setId(R.id.person_gridview_system_vip);
            }
        } else {
            // The icon and name are hidden here, and the branch above sets them back to visible.
            ivItemIcon.setVisibility(View.GONE);
            tvItemName.setVisibility(View.GONE);
            // tvForFree is not touched in this branch.
            rlItem.setBackgroundColor(theme.color(R.color.C_List_Bg));
        }
    }
}
