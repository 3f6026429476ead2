/*
 * Feeds an ExpandableListView with provinces as groups and their cities as children, both taken
 * from the list returned by OfflineMapFragmentPresent.initCityListData. Each child row is an
 * OfflineMapChild built from the OfflineMapManager and given one city. Group rows show the
 * province name and an arrow chosen from isOpen. The adapter's own expand and collapse callbacks
 * are what update isOpen. isOpen is sized from the first load, so later reloads through
 * initCityList must not hold more provinces than that.
 */
package net.fennora.sytaren.system.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.OfflineMapChild;
import net.fennora.sytaren.system.present.impl.OfflineMapFragmentPresent;
import net.fennora.sytaren.system.source_bean.DrawableBean;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class OfflineMapCityListFragmentAdapter extends BaseExpandableListAdapter implements
        ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener {

    private OfflineMapManager amapManager;
    protected DrawableBean mDrawableBean;
    private OfflineMapCity locatedCity;
    /**
     * Static, so it is shared by every instance of this adapter. It is indexed by group position
     * and is true while that group is expanded.
     */
    protected static boolean[] isOpen;
    private List<OfflineMapProvince> provinceList = new ArrayList<OfflineMapProvince>();
    private OfflineMapFragmentPresent mOfflineMapFragmentPresent;
    private Activity mContext;
    private OfflineMapChild currentOfflineChild;

    public OfflineMapCityListFragmentAdapter(OfflineMapManager amapManager, OfflineMapFragmentPresent mOfflineMapFragmentPresent, Activity mContext) {
        this.amapManager = amapManager;
        this.mOfflineMapFragmentPresent = mOfflineMapFragmentPresent;
        this.mContext = mContext;
        mDrawableBean = DrawableBean.getInstance(MainApplication.getInstance());
        provinceList = mOfflineMapFragmentPresent.initCityListData();
        // Sized from the list fetched just above, before initCityList fetches it again.
        isOpen = new boolean[provinceList.size()];
        initCityList();
    }

    /**
     * 初始化城市列表
     */
    public void initCityList() {
        // Without a manager the list from the constructor stays in place and no refresh is
        // signalled.
        if (amapManager == null) {
            return;
        }

        provinceList = mOfflineMapFragmentPresent.initCityListData();
        notifyDataSetChanged();
    }

    /**
     * Stored as the row's tag so a recycled child view reuses its OfflineMapChild instead of
     * building a new one.
     */
    public final class ViewHolder {
        public OfflineMapChild mOfflineChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids, and hasStableIds reports them as stable.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A recycled view already carries its holder; a new one gets an OfflineMapChild whose root
        // view becomes the row.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();

        } else {
            holder = new ViewHolder();
            currentOfflineChild = new OfflineMapChild(amapManager, mContext);
            convertView = currentOfflineChild.getmChildView();
            holder.mOfflineChild = currentOfflineChild;
            convertView.setTag(holder);
        }
        OfflineMapProvince province = provinceList.get(groupPosition);
        OfflineMapCity city;
        // For a null province, the recycled row keeps its previous city. getChildrenCount returns
        // 0 in that case, so such a child is not normally requested.
        if (province != null) {
            city = province.getCityList().get(childPosition);
            holder.mOfflineChild.setIsProvince(false);
            holder.mOfflineChild.setmMapCity(city, false);
        }
        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        OfflineMapProvince province = provinceList.get(groupPosition);

        if (province == null) {
            return 0;
        }

        // The child count is the size of the province's city list, which also bounds childPosition
        // in getChildView.
        return province.getCityList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        OfflineMapProvince province = provinceList.get(groupPosition);
        if (province == null) {
            return null;
        }
        return province.getProvinceName();
    }

    @Override
    public int getGroupCount() {
        return provinceList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.adapter_system_offlinemap_group, null);
        }
        RelativeLayout item_layout = convertView.findViewById(R.id.rl_item);
        TextView group_text = (TextView) convertView
                .findViewById(R.id.group_text);
        ImageView group_image = (ImageView) convertView.findViewById(R.id.group_image);

        OfflineMapProvince province = provinceList.get(groupPosition);

        // With no province or no DrawableBean, the row is returned unthemed and may still show the
        // content from its previous use.
        if (province == null || mDrawableBean == null) {
            return convertView;
        }
        // Colours are reapplied on every bind from the phone theme, so a theme change shows up the
        // next time the row is drawn.
        Theme theme = ThemeManager.get().getPhoneTheme();
        item_layout.setBackgroundColor(theme.color(R.color.C_List_Bg));
        group_text.setTextColor(theme.color(R.color.C_Text_Main));
        group_text.setText(province.getProvinceName());
        // The down arrow marks an expanded group and the right arrow a collapsed one.
        if (isOpen[groupPosition]) {
            group_image.setImageDrawable(mDrawableBean.system_offline_downarrow);
        } else {
            group_image.setImageDrawable(mDrawableBean.system_offline_rightarrow);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        isOpen[groupPosition] = false;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        isOpen[groupPosition] = true;
    }

    public void setLocatedCity(OfflineMapCity locatedCity) {
        this.locatedCity = locatedCity;
    }

    /**
     * 判断是否包含定位的城市
     */
    private boolean isContainLocatedCity(OfflineMapCity offlineMapCity, OfflineMapCity located) {
        if (located != null) {
            return located.getCity().equals(offlineMapCity.getCity());
        }
        return false;
    }
}
