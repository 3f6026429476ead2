/*
 * Supplies grid cells for a personal centre from two parallel lists of labels and icons, taken
 * from StringBean and DrawableBean and filled in order by filterData. Offline map, ranking and
 * footprint are always added. Hardware scanning is added only when Config.isStand holds and BLE is
 * supported. The VIP entry is added in stand mode when either both preference flags are true or
 * TrueMirrorPayManager allows it. getCount pads the grid to 4 or 8 cells, and getView draws the
 * padding cells blank.
 */
package net.fennora.sytaren.system.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.fennora.sytaren.bluetooth.utils.BleUtil;
import net.fennora.sytaren.common.TrueMirrorPayManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.system.holder.AdapterSystemPersonalCenterGvItemHolder;
import net.fennora.sytaren.system.source_bean.DrawableBean;
import net.fennora.sytaren.system.source_bean.StringBean;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class PersonalCenterGVAdapter extends BaseAdapter {

    public static final String TAG = "PersonalCenterGVAdapter";
    private AdapterSystemPersonalCenterGvItemHolder mItem;
    /**
     * Both beans are fetched once, when the class loads, from the application instance.
     */
    private static StringBean mStringBean = StringBean.getInstance(MainApplication.getInstance());
    private static DrawableBean mDrawableBean = DrawableBean.getInstance(MainApplication.getInstance());
    /**
     * Index i of this list and of mDrawableArray describe the same cell, so entries must always be
     * added in pairs.
     */
    private ArrayList<String> mStringArray = new ArrayList<String>();
    private ArrayList<Drawable> mDrawableArray = new ArrayList<Drawable>();
    private int itemCount = 0;
    private boolean showBuy = false;
    private boolean blueTooth = true;
    private Activity mActivity;
    private boolean isShowOtaRed = false;

    public PersonalCenterGVAdapter(Activity activity) {
        mActivity = activity;
        filterData(activity);
    }

    /**
     * Appends the find-car cell at most once, because the contains check blocks duplicates. It
     * does not notify the grid, so the new cell appears only after a later notify or redraw.
     */
    public void refreshData() {
        L.e(TAG, "------refreshData------");
        if (!mStringArray.contains(mStringBean.system_find_car)) {
            mStringArray.add(mStringBean.system_find_car);
            mDrawableArray.add(mDrawableBean.system_personal_iv_findcar);
        }
    }

    /**
     * Only appends and never clears, so calling it a second time adds every entry again.
     */
    public void filterData(Activity activity) {

        mStringArray.add(mStringBean.off_map);
        mDrawableArray.add(mDrawableBean.system_personal_iv_offmap);

        mStringArray.add(mStringBean.milestone_ranking);
        mDrawableArray.add(mDrawableBean.system_personal_iv_ranklist);
        mStringArray.add(mStringBean.my_foot_mark);
        mDrawableArray.add(mDrawableBean.system_personal_iv_footprint);

        if (Config.isStand() && BleUtil.supportBle(activity)) {
            mStringArray.add(mStringBean.system_scan_hardware);
            mDrawableArray.add(mDrawableBean.system_personal_iv_hardsoftconn);
        }

        if (Config.isStand()) {
            // Reads through mActivity, which is why the constructor assigns it before calling
            // filterData.
            boolean connect_pro_switch_key = SpUtil.getBoolean(mActivity, "connect_pro_switch_key", false);
            boolean connect_pro_is_free_channel = SpUtil.getBoolean(mActivity, "connect_pro_is_free_channel", false);
            L.d(TAG, String.format("pay log, personcenter isfree: %s isSwitchOpen %s ", connect_pro_is_free_channel, connect_pro_switch_key));
            if ((connect_pro_is_free_channel && connect_pro_switch_key) || TrueMirrorPayManager.get().showTrueMirrorVip()) {
                mStringArray.add(mStringBean.system_vip);
                mDrawableArray.add(mDrawableBean.system_vip);
            }
        }


    }

    static class ViewHolder {
        public AdapterSystemPersonalCenterGvItemHolder view;
    }

    @Override
    public int getCount() {
        // Rounds the cell count up to full grids. For example, 3 entries give 4 cells, 5 give 8,
        // and 9 give 9.
        if (mStringArray.size() <= 4) {
            return 4;
        } else if (mStringArray.size() < 8) {
            return 8;
        } else {
            return mStringArray.size();
        }
    }

    @Override
    public String getItem(int position) {
        // Padding positions beyond the real entries return an empty label.
        String Item = "";
        if (position < mStringArray.size()) {
            Item = mStringArray.get(position);
        }
        return Item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only sets the flag; the red dot changes on the next getView for the matching cell.
     */
    public void showOtaRedPoint() {
        isShowOtaRed = true;
    }

    public void dissmissOtaRedPoint() {
        isShowOtaRed = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            mItem = new AdapterSystemPersonalCenterGvItemHolder(parent);
            convertView = mItem.getRootView();
            holder.view = mItem;
            convertView.setTag(holder);
        }
        // Padding cells are bound with a null icon and a null label.
        if (position < mStringArray.size()) {

            holder.view.setmPosition(mDrawableArray.get(position), mStringArray.get(position));
        } else {
            holder.view.setmPosition(null, null);
        }
        // The size check runs first so padding cells never index past the list. Only a cell whose
        // label equals car_conn, ignoring case, has its red dot shown or hidden here.
        if (position < mStringArray.size()
                && mStringArray.get(position).equalsIgnoreCase(mStringBean.car_conn)) {
            if (isShowOtaRed) {
                holder.view.getTvRedDot().setVisibility(View.VISIBLE);
            } else {
                holder.view.getTvRedDot().setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    interface ItemClickListener {
        void itemClick();
    }

    void setItemClickListener() {
    }
}
