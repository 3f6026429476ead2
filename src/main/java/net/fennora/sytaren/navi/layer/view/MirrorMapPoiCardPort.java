/*
 * Shows one selected place on a portrait map card and handles its buttons: go here, favorite
 * toggle, nearby search, and expanding a three-column grid of sub-POIs. The place comes from one
 * of five sources: a POI, a location, a destination, a favorite or a search address. Each setter
 * clears the other sources, but setDestination and setFavorite leave searchAddress in place, so
 * every handler checks the sources in a fixed priority order. Favorite state is looked up
 * asynchronously through BaseSearchModel and applied through updateFavoriteIcon, which also
 * records the favorite in favoriteAddress. display() shows the card and then, after a short delay,
 * reports the place's coordinates and the card's bounds to the action listener.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.SubPoiItem;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.layer.adapter.MirrorPoiAdapter;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DensityUtils;
import net.fennora.sytaren.utils.DisposedObserver;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.RxJavaNonNull;

public class MirrorMapPoiCardPort extends MirrorMapPoiCard implements MirrorPoiAdapter.OnSubPoiItemListener {

    private View rootView;
    private TextView nameView;
    private TextView districtView;
    private TextView distanceView;
    private TextView goHereView;
    private ViewGroup subPoiLayout;
    private RecyclerView recyclerView;
    private ImageView expandView;
    private ImageView nearbySearchView;
    private ImageView favoriteView;

    /**
     * Stored favorite record for the place on the card, or null when it is not a favorite. Only
     * updateFavoriteIcon writes it. The favorite click handler reads it to choose between adding
     * and removing, and onResume and onThemeChanged read it too.
     */
    private SearchAddress favoriteAddress;
    private PoiItem poiItem;
    /**
     * Sub-POI chosen in the grid. It only has meaning alongside poiItem, and while set it replaces
     * the parent in go-here, favorite and coordinate reporting.
     */
    private SubPoiItem subPoiItem;
    /**
     * Converted form of the current POI or location, or an address set directly. setDestination
     * and setFavorite do not clear it, which is why every priority chain checks it last.
     */
    private SearchAddress searchAddress;
    private LocationInfo locationInfo;
    private Destination destination;
    private SearchAddress favorite;

    /**
     * Backing list handed to the adapter by reference, so it is changed in place with clear/addAll
     * followed by a notify call, never replaced.
     */
    private final List<SubPoiItem> subPoiItems = new ArrayList<>();
    private final MirrorPoiAdapter adapter;
    /**
     * Kept in a field so onDestroy can remove the same decoration instance.
     */
    private RecyclerView.ItemDecoration itemDecoration;

    public MirrorMapPoiCardPort(@NonNull Context context) {
        this(context, null);
    }

    public MirrorMapPoiCardPort(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorMapPoiCardPort(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates into this view itself, so the findViewById calls below find the layout's
        // children.
        inflate(context, R.layout.mirror_map_poi_card_port, this);
        rootView = findViewById(R.id.v_root);

        nameView = findViewById(R.id.tv_name);
        districtView = findViewById(R.id.tv_district);
        distanceView = findViewById(R.id.tv_distance);
        goHereView = findViewById(R.id.tv_go_here);
        subPoiLayout = findViewById(R.id.ll_sub_poi);
        recyclerView = findViewById(R.id.recycler_view);

        expandView = findViewById(R.id.iv_expand);
        // Flips the adapter's show-all flag, redraws the grid and swaps the icon. onUserOperating
        // is reported only when expanding, not when collapsing.
        expandView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                adapter.setShowAll(!adapter.getShowAll());
                adapter.notifyDataSetChanged();
                Theme theme = ThemeManager.get().getMapTheme();
                if (adapter.getShowAll()) {
                    expandView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_btn_ic_packup));
                    if (mActionListener != null) {
                        mActionListener.onUserOperating();
                    }
                } else {
                    expandView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_btn_ic_open));
                }
            }
        });
        // The grid below uses three columns, and the adapter gets the same list instance that
        // later setters fill.
        adapter = new MirrorPoiAdapter(context, subPoiItems, 3);
        adapter.setListener(this);
        GridLayoutManager manager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        // Adds a left gap to every cell except the first in each row of three. Positions 0, 3 and
        // 6 get 0, while positions 1, 2, 4 and 5 get 8 dp converted to pixels.
        itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int childLayoutPosition = parent.getChildLayoutPosition(view);
                if (childLayoutPosition % 3 == 0){
                    outRect.left = 0;
                }else{
                    outRect.left = DensityUtils.dpToPx(context,8);
                }
            }
        };
        recyclerView.addItemDecoration(itemDecoration);

        // Go-here priority: poiItem (with the selected sub-POI if there is one), then
        // locationInfo, destination, favorite, searchAddress. Nothing happens if the listener is
        // null or every source is null.
        goHereView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mActionListener != null) {
                    if (poiItem != null) {
                        if (subPoiItem != null) {
                            mActionListener.onGoHereClick(poiItem, subPoiItem);
                        } else {
                            mActionListener.onGoHereClick(poiItem);
                        }
                    } else if (locationInfo != null) {
                        mActionListener.onGoHereClick(locationInfo);
                    } else if (destination != null) {
                        mActionListener.onGoHereClick(destination);
                    } else if (favorite != null) {
                        mActionListener.onGoHereClick(favorite);
                    } else if (searchAddress != null) {
                        mActionListener.onGoHereClick(searchAddress);
                    }
                }
            }
        });

        favoriteView = findViewById(R.id.iv_favorite);
        favoriteView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {

                // No stored favorite means this click adds one. The address is built in the
                // go-here order, except that destination is not considered, so a destination alone
                // produces no request.
                if (favoriteAddress == null) {
                    SearchAddress address = null;
                    if (poiItem != null) {
                        if (subPoiItem != null) {
                            address = SearchResultUtil.convert(poiItem, subPoiItem);
                        } else {
                            address = SearchResultUtil.convert(poiItem);
                        }
                    } else if (locationInfo != null) {
                        address = SearchResultUtil.convert(locationInfo);
                    } else if (favorite != null) {
                        address = favorite;
                    } else if (searchAddress != null) {
                        address = searchAddress;
                    }
                    if (address != null) {
                        // Copy for the anonymous observer; address itself is reassigned above and
                        // so cannot be captured.
                        SearchAddress finalAddress = address;
                        BaseSearchModel.addFavorite(getContext(), address).subscribe(new DisposedObserver<Integer>() {
                            @Override public void onNext(Integer ret) {
                                // A positive result is the new record id. It is written into the
                                // address before the address becomes favoriteAddress, so a later
                                // removal can use it. Any other result is only logged.
                                if (ret > 0) {
                                    finalAddress.set_id(ret);
                                    updateFavoriteIcon(finalAddress, ThemeManager.get().getMapTheme());
                                    MToast.show(getContext(), R.string.favorite_success_4);
                                    if (mActionListener != null) {
                                        mActionListener.onFavoriteStatusChanged(finalAddress, true);
                                    }
                                } else {
                                    L.d("MirrorMapPoiCard", "addFavorite failure ret: " + ret);
                                }
                            }
                        });
                    }
                } else {
                    // Captured before the call because updateFavoriteIcon(null) below clears
                    // favoriteAddress, and the listener still needs the removed record.
                    SearchAddress removeFavorite = favoriteAddress;
                    BaseSearchModel.removeFavorite(getContext(), favoriteAddress).subscribe(new DisposedObserver<Integer>() {
                        @Override public void onNext(Integer ret) {
                            updateFavoriteIcon(null, ThemeManager.get().getMapTheme());
                            MToast.show(getContext(), R.string.cancel_favorite_4);
                            if (mActionListener != null) {
                                mActionListener.onFavoriteStatusChanged(removeFavorite, false);
                            }
                        }
                    });
                }
            }
        });

        nearbySearchView = findViewById(R.id.iv_nearbySearch);
        // Nearby search covers only poiItem, favorite and searchAddress. Unlike the other
        // handlers, mActionListener is used without a null check.
        nearbySearchView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (poiItem != null) {
                    mActionListener.onNearbySearch(poiItem);
                } else if (favorite != null) {
                    mActionListener.onNearbySearch(favorite);
                } else if (searchAddress != null) {
                    mActionListener.onNearbySearch(searchAddress);
                }
            }
        });
    }

    @Override
    public void display() {
        // Nearby-search visibility is recomputed on every call, even when the card is already
        // showing.
        nearbySearchView.setVisibility(isShowNearbySearch() ? VISIBLE : GONE);
        if (!isDisplay()) {
            rootView.setVisibility(VISIBLE);
            MVWPresenter.getInstance().updatePageDomain();
            // Runs only on the hidden-to-shown transition. The delay lets the visibility change
            // take effect before callbackExpandShow2 reads the card's hit rectangle.
            postDelayed(this::callbackExpandShow2,60L);
        }
    }

    @Override
    public PoiItem getPoiItem() {
        return poiItem;
    }

    @Override
    public void hidden() {
        // The base class runs first. The root view is then hidden only if it was showing.
        super.hidden();
        if (isDisplay()) {
            rootView.setVisibility(GONE);
        }
    }

    @Override
    public boolean isDisplay() {
        // Visibility is judged by the inner root view, not by this view itself.
        return rootView.getVisibility() == VISIBLE;
    }

    @Override
    public void onDestroy() {
        // Detaches every listener, the adapter and the decoration. recyclerView is null
        // afterwards, so setDestination, setFavorite, and setPoiItem with sub-POIs must not be
        // called after this.
        expandView.setOnClickListener(null);
        nearbySearchView.setOnClickListener(null);
        favoriteView.setOnClickListener(null);
        goHereView.setOnClickListener(null);
        adapter.setListener(null);
        recyclerView.setAdapter(null);
        recyclerView.removeItemDecoration(itemDecoration);
        itemDecoration = null;
        recyclerView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries the stored favorite and updates the icon. A null result clears
        // favoriteAddress, and the next favorite click then adds instead of removes.
        if (favoriteAddress != null) {
            BaseSearchModel.getFavoriteByMirror(getContext(), favoriteAddress).subscribe(rjnn -> {
                updateFavoriteIcon(rjnn.get(), ThemeManager.get().getMapTheme());
            });
        }
    }

    @Override
    public void onSubPoiItemSelected(@Nullable SubPoiItem subPoiItem, int position) {
        // A null sub-POI, or no parent POI, clears the selection. The favorite state is then read
        // back from the parent's searchAddress and the listener gets a null address. The distance
        // text is left as it was.
        if (poiItem == null || subPoiItem == null) {
            this.subPoiItem = null;
            BaseSearchModel.getFavoriteByMirror(getContext(), searchAddress).subscribe(rjnn -> {
                updateFavoriteIcon(rjnn.get(), ThemeManager.get().getMapTheme());
            });
            mActionListener.onSubPoiItemClick(null, position);
            L.e("MirrorMapPoiCard", "poiItem or subItem is null");
            return;
        }
        // With a valid selection, the distance and favorite state switch to the converted
        // parent-plus-child address, and that same address goes to the listener.
        this.subPoiItem = subPoiItem;
        SearchAddress address = SearchResultUtil.convert(poiItem, subPoiItem);
        distanceView.setText(formatDistance(getContext(), address.getPoint()));

        BaseSearchModel.getFavoriteByMirror(getContext(), address).subscribe(rjnn -> {
            updateFavoriteIcon(rjnn.get(), ThemeManager.get().getMapTheme());
        });

        mActionListener.onSubPoiItemClick(address, position);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card5));
        nameView.setTextColor(theme.color(R.color.c_t1));
        districtView.setTextColor(theme.color(R.color.c_t2));
        distanceView.setTextColor(theme.color(R.color.c_t2));
        goHereView.setTextColor(theme.color(R.color.c_t3));
        nearbySearchView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_input_ic_search));
        // The go-here background depends on the current orientation. The favorite and expand icons
        // follow the current state rather than a default.
        if (OrientationManager.get().isLand(getContext())) {
            goHereView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_button));
        } else {
            goHereView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_route_button_start_navi_port));
        }
        if (favoriteAddress == null) {
            favoriteView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_list_ic_collect_unselected));
        } else {
            favoriteView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_list_ic_collected));
        }
        if (adapter.getShowAll()) {
            expandView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_btn_ic_packup));
        } else {
            expandView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_btn_ic_open));
        }
        // The ranged notify and the full notifyDataSetChanged below both make the grid items
        // rebind with the new theme.
        adapter.notifyItemRangeChanged(0,subPoiItems.size());
        expandView.setBackground(theme.drawable(getContext(), R.drawable.theme_mirror_poi_item));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setDestination(Destination destination) {
        // Clears the other sources and hides the sub-POI grid, the expand button, nearby search
        // and the favorite button. The favorite handler has no destination branch, so the button
        // is hidden.
        locationInfo = null;
        favorite = null;
        poiItem = null;
        subPoiItems.clear();
        subPoiItem = null;
        adapter.setSubPoiItem(null);
        adapter.setShowAll(false);
        recyclerView.setVisibility(GONE);
        expandView.setVisibility(GONE);
        this.destination = destination;
        nearbySearchView.setVisibility(GONE);
        L.d("MirrorMapPoiCard", "setDestination() " + destination);
        nameView.setText(destination.getDest_name());
        districtView.setText(destination.getDest_address());
        favoriteView.setVisibility(GONE);
        LatLng point = destination.getPoint();
        // Without a point, the method returns early and the distance text keeps whatever the
        // previous place set.
        if (point == null) {
            L.e("MirrorMapPoiCard", "setDestination() point null");
            return;
        }

        // The destination holds a map LatLng, which is converted to the search LatLonPoint that
        // formatDistance takes.
        distanceView.setText(formatDistance(getContext(), new LatLonPoint(point.latitude, point.longitude)));
    }

    @Override
    public void setFavorite(final SearchAddress favorite) {
        locationInfo = null;
        destination = null;
        poiItem = null;
        subPoiItems.clear();
        subPoiItem = null;
        adapter.setSubPoiItem(null);
        adapter.setShowAll(false);
        recyclerView.setVisibility(GONE);
        expandView.setVisibility(GONE);
        this.favorite = favorite;
        nearbySearchView.setVisibility(GONE);
        L.d("MirrorMapPoiCard", "setFavorite() " + favorite);
        nameView.setText(favorite.getName());
        districtView.setText(favorite.getDistrict());
        distanceView.setText(formatDistance(getContext(), favorite.getPoint()));
        // No lookup is needed here. The favorite is marked and passed straight to
        // updateFavoriteIcon, so it becomes favoriteAddress and the next favorite click removes
        // it.
        favorite.setFavorite(true);
        favoriteView.setVisibility(VISIBLE);
        updateFavoriteIcon(favorite, ThemeManager.get().getMapTheme());
    }

    @Override
    public void setLocationInfo(LocationInfo info) {
        favorite = null;
        destination = null;
        poiItem = null;
        subPoiItems.clear();
        subPoiItem = null;
        adapter.setSubPoiItem(null);
        adapter.setShowAll(false);
        // Locations have no sub-POIs, so the whole sub-POI section is hidden rather than just the
        // grid.
        subPoiLayout.setVisibility(GONE);
        this.locationInfo = info;
        L.d("MirrorMapPoiCard", "setLocationInfo() " + info);
        // Converted once so that display, the favorite lookup and the go-here fallback all share
        // one SearchAddress.
        searchAddress = SearchResultUtil.convert(info);
        nameView.setText(searchAddress.getName());
        districtView.setText(searchAddress.getDistrict());
        distanceView.setText(formatDistance(getContext(), searchAddress.getPoint()));

        favoriteView.setVisibility(VISIBLE);

        BaseSearchModel.getFavoriteByMirror(getContext(), searchAddress).subscribe(new SearchSubscribe());
    }

    @Override
    public void setPoiItem(PoiItem poiItem) {
        // Selecting the same POI id again keeps the current data and only clears the selected
        // sub-POI, falling back to the parent's distance and favorite state. A null poiItem
        // argument throws here if a POI is already set.
        if (this.poiItem != null && TextUtils.equals(this.poiItem.getPoiId(), poiItem.getPoiId())) {
            subPoiItem = null;
            distanceView.setText(formatDistance(getContext(), searchAddress.getPoint()));
            BaseSearchModel.getFavoriteByMirror(getContext(), searchAddress).subscribe(rjnn -> {
                updateFavoriteIcon(rjnn.get(), ThemeManager.get().getMapTheme());
            });
            adapter.setSubPoiItem(null);
            adapter.notifyDataSetChanged();
            L.d("MirrorMapPoiCard", "click same poi item");
            return; // 同一个poi
        }

        // A different POI replaces the other sources, resets the sub-POI selection and show-all,
        // and puts the expand icon back to its collapsed image.
        this.poiItem = poiItem;
        locationInfo = null;
        destination = null;
        favorite = null;
        L.d("MirrorMapPoiCard", "setPoiItem() " + poiItem);

        searchAddress = SearchResultUtil.convert(poiItem);
        nameView.setText(searchAddress.getName());
        districtView.setText(searchAddress.getDistrict());
        subPoiItem = null;
        adapter.setSubPoiItem(null);
        adapter.setShowAll(false);
        expandView.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_btn_ic_open));
        distanceView.setText(formatDistance(getContext(), searchAddress.getPoint()));
        //防空判断
        List<SubPoiItem> subPois = poiItem.getSubPois();
        // The sub-POI list is replaced only when the new POI has sub-POIs. Otherwise only the
        // section is hidden.
        if (subPois != null && !subPois.isEmpty()) {
            L.d("MirrorMapPoiCard", "subPois.size:" + subPois.size());
            subPoiItems.clear();
            subPoiItems.addAll(subPois);
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(VISIBLE);
            subPoiLayout.setVisibility(VISIBLE);

            // Expand is offered only when there is more than one row of three. For example, 5
            // sub-POIs show the button and 3 hide it.
            if (subPoiItems.size() > 3) {
                expandView.setVisibility(VISIBLE);
            } else {
                expandView.setVisibility(GONE);
            }
        } else {
            L.d("MirrorMapPoiCard", "PoiItem subPois is empty");
            subPoiLayout.setVisibility(GONE);
        }
        favoriteView.setVisibility(VISIBLE);
        BaseSearchModel.getFavoriteByMirror(getContext(), searchAddress).subscribe(new SearchSubscribe());
    }

    /**
     * Applies a favorite lookup result to the icon. The listener hears about it only when a
     * favorite was found, and then always with true. A null result just resets the icon and
     * favoriteAddress.
     */
    private class SearchSubscribe extends DisposedObserver<RxJavaNonNull<SearchAddress>> {
        @Override public void onNext(RxJavaNonNull<SearchAddress> rjnn) {
            SearchAddress address = rjnn.get();
            updateFavoriteIcon(address, ThemeManager.get().getMapTheme());
            if (mActionListener != null && address != null) {
                mActionListener.onFavoriteStatusChanged(address, true);
            }
        }
    }

    @Override
    public void setSearchAddress(SearchAddress addrees) {
        // A plain address replaces every other source and hides the sub-POI section, since
        // addresses carry no sub-POIs.
        poiItem = null;
        locationInfo = null;
        destination = null;
        favorite = null;
        searchAddress = addrees;
        nameView.setText(addrees.getName());
        districtView.setText(addrees.getDistrict());
        subPoiItem = null;
        adapter.setSubPoiItem(null);
        adapter.setShowAll(false);
        distanceView.setText(formatDistance(getContext(), addrees.getPoint()));
        subPoiLayout.setVisibility(GONE);
        favoriteView.setVisibility(VISIBLE);
        BaseSearchModel.getFavoriteByMirror(getContext(), addrees).subscribe(new SearchSubscribe());
    }

    @Override
    public void setSearchType(int type) {
        // After passing the type to the base class, it picks the go-here label: 0 set home, 1 set
        // company, 9 set way point, 8 set end point, anything else go here.
        super.setSearchType(type);
        if (type == 0) {
            goHereView.setText(R.string.set_home);
        } else if (1 == type) {
            goHereView.setText(R.string.set_company);
        }else if (9 == type){
            goHereView.setText(R.string.set_way_point);
        }else if (8 == type){
            goHereView.setText(R.string.set_end_point);
        } else {
            goHereView.setText(R.string.go_here);
        }
    }

    /**
     * Picks coordinates in the same priority as go-here (POI or selected sub-POI, location,
     * destination, favorite, searchAddress). A missing point becomes 0,0.
     */
    private void callbackExpandShow2() {
        if (mActionListener != null) {
            double latitude, longitude;
            if (poiItem != null) {
                LatLonPoint latLonPoint;
                if (subPoiItem != null) {
                    latLonPoint = subPoiItem.getLatLonPoint();
                } else {
                    latLonPoint = poiItem.getLatLonPoint();
                }

                if (latLonPoint == null) {
                    latitude = 0;
                    longitude = 0;
                } else {
                    latitude = latLonPoint.getLatitude();
                    longitude = latLonPoint.getLongitude();
                }
            } else if (locationInfo != null) {
                NaviLatLng naviPoint = locationInfo.naviPoint;
                if (naviPoint == null) {
                    latitude = 0;
                    longitude = 0;
                } else {
                    latitude = naviPoint.getLatitude();
                    longitude = naviPoint.getLongitude();
                }
            } else if (destination != null) {
                LatLng point = destination.getPoint();
                if (point == null) {
                    latitude = 0;
                    longitude = 0;
                } else {
                    latitude = point.latitude;
                    longitude = point.longitude;
                }
            } else if (favorite != null) {
                LatLonPoint point = favorite.getPoint();
                if (point == null) {
                    latitude = 0;
                    longitude = 0;
                } else {
                    latitude = point.getLatitude();
                    longitude = point.getLongitude();
                }
            } else if (searchAddress == null) {
                latitude = 0;
                longitude = 0;
            } else {
                LatLonPoint point = searchAddress.getPoint();
                if (point == null) {
                    latitude = 0;
                    longitude = 0;
                } else {
                    latitude = point.getLatitude();
                    longitude = point.getLongitude();
                }
            }
            L.d("MirrorMapPoiCard", "callbackExpandShow() latitude:" + latitude + " longitude:" + longitude);
            // Reports only when both values are strictly positive, so the 0,0 fallback is never
            // sent. Any negative latitude or longitude is dropped too. The rectangle is this
            // card's hit rect in its parent's coordinates.
            if (latitude > 0 && longitude > 0) {
                Rect rect = new Rect();
                getHitRect(rect);
                mActionListener.onExpandShow(rect, latitude, longitude);
            }
        }
    }

    /**
     * The only writer of favoriteAddress, so the icon and the stored favorite always change
     * together. A null address shows the unselected icon and clears the record.
     */
    private void updateFavoriteIcon(@Nullable SearchAddress address, Theme theme) {
        if (address == null) {
            favoriteView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_list_ic_collect_unselected));
        } else {
            favoriteView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_list_ic_collected));
        }

        favoriteAddress = address;
    }
}
