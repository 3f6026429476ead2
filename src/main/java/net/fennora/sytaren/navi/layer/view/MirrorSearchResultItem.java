/*
 * Shows one search result row with a 1-based index, name, district and distance for a
 * SearchAddress, and passes taps to an OnActionListener. A tap on the row background reports a
 * destination click, and a tap on the detail view reports a detail click, both with the position
 * and address last given to set(). set() fills the text and applies unselected colors.
 * setChecked() reapplies the themed background, chooses highlight or normal colors and the detail
 * icon, and is also where the detail click listener gets attached. isChecked() always returns
 * false, whatever setChecked was given.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class MirrorSearchResultItem extends RelativeLayout implements Checkable {
    private TextView indexText;
    private TextView titleText;
    private TextView descriptionText;
    private TextView distanceText;
    private View detailView;
    private ImageView detailIcon;
    /**
     * Zero-based, as passed to set(); the row displays position + 1.
     */
    private int position;
    private SearchAddress searchAddress;
    private OnActionListener actionListener;

    public MirrorSearchResultItem(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Position 0 displays "1". An empty or null district hides the description, and the text is
     * still assigned. Text colors are reset to the unselected colors, so calling set() after
     * setChecked(true) drops the highlight text colors but keeps the detail icon from that call.
     */
    public void set(SearchAddress address, String distance, int position) {
        titleText.setText(address.getName());
        if (TextUtils.isEmpty(address.getDistrict())) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setVisibility(VISIBLE);
        }
        descriptionText.setText(address.getDistrict());
        distanceText.setText(distance);
        indexText.setText(String.format("%s", position + 1));
        Theme theme = ThemeManager.get().getMapTheme();
        indexText.setTextColor(theme.color(R.color.c_t1));
        titleText.setTextColor(theme.color(R.color.c_t1));
        descriptionText.setTextColor(theme.color(R.color.c_t2));
        distanceText.setTextColor(theme.color(R.color.c_t2));
        // Stored after the views are filled; both click listeners report these values.
        this.searchAddress = address;
        this.position = position;
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void setChecked(boolean checked) {
        // The background and the detail click listener are set on every call, not only when the
        // state changes.
        Theme theme = ThemeManager.get().getMapTheme();
        itemBackground.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        detailView.setOnClickListener(detailClickListener);
        if (checked) {
            indexText.setTextColor(theme.colorStateList(R.color.theme_color_voice_map_search));
            titleText.setTextColor(theme.colorStateList(R.color.theme_color_voice_map_search));
            descriptionText.setTextColor(theme.colorStateList(R.color.theme_color_voice_map_search));
            distanceText.setTextColor(theme.colorStateList(R.color.theme_color_voice_map_search));
        } else {
            indexText.setTextColor(theme.color(R.color.c_t1));
            titleText.setTextColor(theme.color(R.color.c_t1));
            descriptionText.setTextColor(theme.color(R.color.c_t2));
            distanceText.setTextColor(theme.color(R.color.c_t2));
        }
        // Selected rows use the selected detail icon and others the normal one.
        Theme themeDetail = ThemeManager.get().getMapTheme();
        detailIcon.setImageDrawable(themeDetail.drawable(getContext(), checked ? R.drawable.theme_ivi_map_list_ic_detail_selected : R.drawable.theme_ivi_map_list_ic_detail_normal));
    }

    @Override
    public void toggle() {

    }

    /**
     * INVISIBLE keeps the detail area's space, so the row does not shift when it is hidden.
     */
    public void setDetailVisibility(boolean visible) {
        if (visible) {
            detailView.setVisibility(View.VISIBLE);
            detailIcon.setVisibility(View.VISIBLE);
        } else {
            detailView.setVisibility(View.INVISIBLE);
            detailIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Row background view; it receives the destination tap and the themed selector from
     * setChecked.
     */
    private View itemBackground;

    private void initViews(Context context) {
        inflate(context, R.layout.mirror_search_detail_item, this);
        indexText = findViewById(R.id.tv_index);
        titleText = findViewById(R.id.tv_title);
        descriptionText = findViewById(R.id.tv_description);
        distanceText = findViewById(R.id.tv_distance);
        detailView = findViewById(R.id.v_detail);
        detailIcon = findViewById(R.id.iv_detail);
        itemBackground = findViewById(R.id.rl_item_bg);
        // Only the row background gets a listener at creation; the detail view waits for
        // setChecked.
        itemBackground.setOnClickListener(itemClickListener);
    }

    private OnSingleClickListener itemClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // With no listener set, a row tap is ignored.
            if (actionListener != null) {
                actionListener.onDestinationClick(position, searchAddress);
            }
        }
    };

    /**
     * Reports a detail tap with the same position and address as set() stored.
     */
    private OnSingleClickListener detailClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            actionListener.onDetailClick(position, searchAddress);
        }
    };

    public interface OnActionListener {
        void onDetailClick(int position, SearchAddress searchAddress);

        void onDestinationClick(int position, SearchAddress searchAddress);
    }
}
