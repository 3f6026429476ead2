/*
 * Keeps three pieces of state: up to ten results, the selected index position, and tappedAddress,
 * which overrides the results while set. current() resolves which address the card shows,
 * selectPage() moves through the results, and show() renders the card and reports it appearing or
 * going away. Every user action and map event leaves through OnActionListener. While no listener
 * is set, clicks and paging do nothing.
 */
package net.fennora.sytaren.navi.driver.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.bean.SearchResultDriverData;
import net.fennora.sytaren.navi.driver.view.common.MapSingleLocationView;
import net.fennora.sytaren.navi.driver.view.common.MapZoomControllerView;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.theme.Theme;

/**
 * Search results on the phone map (SearchResultDriver): the keyword, a card of the selected
 * result (numbered like its pin: red when selected, blue otherwise) with 去这里 / 收藏 / 设为家 /
 * 设为公司 / 设为房间目的地, and previous / next to page through the first ten results. A place
 * tapped on the map is shown on the same card.
 */
public class SearchResultDriverView extends FrameLayout {
    /**
     * Pin drawables for results 1 to 10, by zero-based index; the array matches the ten-result cap
     * in onAddToMap.
     */
    private static final int[] BLUE_POI = {
            R.drawable.general_icon_search_poi_blue_1, R.drawable.general_icon_search_poi_blue_2,
            R.drawable.general_icon_search_poi_blue_3, R.drawable.general_icon_search_poi_blue_4,
            R.drawable.general_icon_search_poi_blue_5, R.drawable.general_icon_search_poi_blue_6,
            R.drawable.general_icon_search_poi_blue_7, R.drawable.general_icon_search_poi_blue_8,
            R.drawable.general_icon_search_poi_blue_9, R.drawable.general_icon_search_poi_blue_10};
    private static final int[] RED_POI = {
            R.drawable.general_icon_search_poi_red_1, R.drawable.general_icon_search_poi_red_2,
            R.drawable.general_icon_search_poi_red_3, R.drawable.general_icon_search_poi_red_4,
            R.drawable.general_icon_search_poi_red_5, R.drawable.general_icon_search_poi_red_6,
            R.drawable.general_icon_search_poi_red_7, R.drawable.general_icon_search_poi_red_8,
            R.drawable.general_icon_search_poi_red_9, R.drawable.general_icon_search_poi_red_10};

    private OnActionListener actionListener;
    private final TextView keywordText;
    private final View resultCard;
    private final TextView indexText;
    private final TextView nameText;
    private final TextView districtText;
    private final ImageView favoriteImage;
    private final MapZoomControllerView zoomControllerView;
    private final MapSingleLocationView locationView;
    private final List<SearchAddress> results = new ArrayList<>();
    /**
     * Zero-based index into results. It is shown only while tappedAddress is null, and the card
     * label is position + 1.
     */
    private int position;
    /** A place tapped on the map, shown instead of the results until back. */
    private SearchAddress tappedAddress;

    public SearchResultDriverView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.driver_search_result_view, this, true);
        keywordText = findViewById(R.id.tv_search_keyword);
        resultCard = findViewById(R.id.ll_search_result_card);
        indexText = findViewById(R.id.tv_result_index);
        nameText = findViewById(R.id.tv_result_name);
        districtText = findViewById(R.id.tv_result_district);
        favoriteImage = findViewById(R.id.iv_result_favorite);
        zoomControllerView = findViewById(R.id.zoom_controller_view);
        locationView = findViewById(R.id.location_view);
        OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // With no listener even paging is ignored, because the whole handler returns here.
                if (actionListener == null) return;
                int id = v.getId();
                // Back, previous and next are handled before the null check; every other control
                // needs an address on the card.
                SearchAddress current = current();
                if (id == R.id.iv_search_back) {
                    actionListener.onBackClick();
                } else if (id == R.id.iv_result_previous) {
                    selectPage(position - 1);
                } else if (id == R.id.iv_result_next) {
                    selectPage(position + 1);
                } else if (current == null) {
                    return;
                } else if (id == R.id.tv_result_go_here) {
                    actionListener.onClickGoHere(current, false, position);
                } else if (id == R.id.iv_result_favorite) {
                    if (tappedAddress != null) {
                        // A tapped place goes to onFavoriteClick with its POI id. A listed result
                        // goes to onItemFavoriteClick with the toggled state, so a result already
                        // marked favourite sends false.
                        actionListener.onFavoriteClick(current.getPoi_id(), current, position, false);
                    } else {
                        actionListener.onItemFavoriteClick(current, !current.isFavorite(), position);
                    }
                } else if (id == R.id.tv_result_set_home) {
                    actionListener.onSetHome(current, false);
                } else if (id == R.id.tv_result_set_company) {
                    actionListener.onSetCompany(current, false);
                } else if (id == R.id.tv_result_set_room) {
                    actionListener.onSetRoomLocationClick(current, false);
                } else if (id == R.id.ll_search_result_card) {
                    actionListener.onPoiActionClick(current, false, position);
                }
            }
        };
        // Ids missing from the inflated layout are skipped by the null check below.
        int[] ids = {R.id.iv_search_back, R.id.iv_result_previous, R.id.iv_result_next, R.id.tv_result_go_here,
                R.id.iv_result_favorite, R.id.tv_result_set_home, R.id.tv_result_set_company, R.id.tv_result_set_room,
                R.id.ll_search_result_card};
        for (int id : ids) {
            View v = findViewById(id);
            if (v != null) v.setOnClickListener(clickListener);
        }
        locationView.setActionListener(() -> {
            if (actionListener != null) actionListener.onLocationClick();
        });
        zoomControllerView.setActionListener(new MapZoomControllerView.OnActionListener() {
            @Override
            public void onZoomInClick() {
                if (actionListener != null) actionListener.onZoomInClick();
            }

            @Override
            public void onZoomOutClick() {
                if (actionListener != null) actionListener.onZoomOutClick();
            }
        });
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public int getBluePoiResId(int index) {
        // Clamps the index into 0..9: index -1 gives the first drawable and index 12 gives the
        // tenth.
        return BLUE_POI[Math.max(0, Math.min(index, BLUE_POI.length - 1))];
    }

    public int getRedPoiResId(int index) {
        return RED_POI[Math.max(0, Math.min(index, RED_POI.length - 1))];
    }

    public void onAddToMap(DriverData data, SearchAddress clickAddress) {
        // Null data or null result data leaves results empty, and the keyword text then keeps its
        // previous value.
        SearchResultDriverData resultData = data != null ? data.getSearchResultDriverData() : null;
        results.clear();
        if (resultData != null) {
            keywordText.setText(resultData.getKeyWord());
            if (resultData.getPoiItems() != null) {
                List<SearchAddress> items = resultData.getPoiItems();
                // Keeps at most the first ten results (25 results leave 10), so position stays
                // within BLUE_POI and RED_POI.
                results.addAll(items.subList(0, Math.min(10, items.size())));
            }
        }
        tappedAddress = clickAddress;
        // Paging always restarts at the first result. With clickAddress set, the card shows that
        // place until back or paging clears it.
        position = 0;
        show();
    }

    private SearchAddress current() {
        // A tapped place wins over the results. Otherwise a position outside results, as with an
        // empty list, gives null.
        if (tappedAddress != null) return tappedAddress;
        return position >= 0 && position < results.size() ? results.get(position) : null;
    }

    private void selectPage(int page) {
        // Out-of-range pages are ignored, and so is the current page unless a tapped place is
        // showing. At position 2 with a tapped place, selectPage(2) returns to result 3 and still
        // calls onPageSelected.
        if (page < 0 || page >= results.size() || (page == position && tappedAddress == null)) return;
        position = page;
        tappedAddress = null;
        show();
        if (actionListener != null) {
            actionListener.onPageSelected(page, results.get(page));
        }
    }

    private void show() {
        SearchAddress address = current();
        // With no address, the card is hidden and onResultDismiss is reported with height 0, even
        // if the card was already hidden.
        if (address == null) {
            resultCard.setVisibility(GONE);
            if (actionListener != null) actionListener.onResultDismiss(0);
            return;
        }
        // The index label is blank for a tapped place, which has no pin number; position 0 shows
        // "1".
        indexText.setText(tappedAddress != null ? "" : String.valueOf(position + 1));
        nameText.setText(address.getName());
        districtText.setText(address.getDistrict());
        districtText.setVisibility(TextUtils.isEmpty(address.getDistrict()) ? GONE : VISIBLE);
        favoriteImage.setSelected(address.isFavorite());
        // onResultDisplay fires only on the change from hidden to visible. It is posted so that
        // getHeight() is read after the card has been laid out.
        boolean wasShown = resultCard.getVisibility() == VISIBLE;
        resultCard.setVisibility(VISIBLE);
        if (!wasShown && actionListener != null) {
            resultCard.post(() -> {
                if (actionListener != null) actionListener.onResultDisplay(resultCard.getHeight());
            });
        }
    }

    /** A map pin was tapped: its result becomes the selected one. */
    public void onMarkerClick(int index) {
        selectPage(index);
    }

    public void notifyFavorite(List<SearchAddress> list, int index) {
        // list is indexed like results, and an element is copied only when its index is valid in
        // both lists.
        if (list != null && index >= 0 && index < list.size() && index < results.size()) {
            results.set(index, list.get(index));
        }
        // The card is redrawn only when the changed result is the one showing.
        if (index == position && tappedAddress == null) {
            show();
        }
    }

    public boolean isResultDisplay() {
        return resultCard.getVisibility() == VISIBLE;
    }

    public void onUpdatePoiItem(PoiItem poiItem) {
        if (poiItem == null) return;
        // The converted place becomes the card's content, while results and position are kept for
        // back.
        tappedAddress = SearchResultUtil.convert(poiItem);
        show();
    }

    public void onUpdateLocationInfo(LocationInfo info) {
        if (info == null) return;
        tappedAddress = SearchResultUtil.convert(info);
        show();
    }

    /** Back first leaves a tapped place (back to the results). */
    public boolean onBackPressed() {
        // Returns true only when a tapped place was left for the results. With no results, or no
        // tapped place, it returns false so the caller handles back.
        if (tappedAddress != null && !results.isEmpty()) {
            tappedAddress = null;
            show();
            if (actionListener != null) actionListener.onPoiParentBackPressed();
            return true;
        }
        return false;
    }

    public void onThemeChanged(Theme theme) {
        zoomControllerView.onThemeChanged(theme);
        locationView.onThemeChanged(theme);
        keywordText.setTextColor(theme.color(R.color.C_Text_Main));
        nameText.setTextColor(theme.color(R.color.C_Text_Main));
        districtText.setTextColor(theme.color(R.color.C_Text_Scend));
        resultCard.setBackgroundColor(theme.color(R.color.C_Main_BG));
    }

    /**
     * Every call made from this view passes false for wrc.
     */
    public interface OnActionListener {
        void onBackClick();

        void onBroadcastText(String text);

        void onCenter(boolean longClick);

        void onClickGoHere(SearchAddress record, boolean wrc, int index);

        void onFavoriteClick(String poiId, SearchAddress model, int index, boolean wrc);

        void onItemFavoriteClick(SearchAddress record, boolean favorite, int index);

        void onLeftDown(boolean longClick);

        void onLeftUp(boolean longClick);

        void onLocationClick();

        void onPageSelected(int position, SearchAddress record);

        void onPoiActionClick(SearchAddress record, boolean wrc, int index);

        void onPoiParentBackPressed();

        void onResultDismiss(int height);

        void onResultDisplay(int height);

        void onRightDown(boolean longClick);

        void onRightUp(boolean longClick);

        void onSetCompany(SearchAddress record, boolean wrc);

        void onSetHome(SearchAddress record, boolean wrc);

        void onSetRoomLocationClick(SearchAddress address, boolean wrc);

        void onZoomInClick();

        void onZoomOutClick();
    }
}
