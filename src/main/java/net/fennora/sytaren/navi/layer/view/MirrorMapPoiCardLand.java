/*
 * Shows a landscape map card for one place at a time, which can come from a search POI with
 * optional sub-POIs, a located point, a saved favorite, a navigation destination or a plain search
 * address. Setters null most of the other place fields before storing their own. The click
 * handlers and notifyExpandShow then act on the first non-null field, in a fixed order that starts
 * with poiItem. Favorite state lives in collectedAddress, written only by updateFavoriteState from
 * asynchronous lookups, adds and removes; it picks the favorite icon and whether the button adds
 * or removes. User actions go out through mActionListener, and voice phrases reach the same click
 * handlers through mvwSuccess.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.SubPoiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.layer.adapter.MirrorPoiAdapter;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DensityUtils;
import net.fennora.sytaren.utils.DisposedObserver;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.RxJavaNonNull;

/**
 * Implements the voice controller so recognized phrases can trigger the card's buttons, and the
 * adapter's sub-POI listener so taps in the grid arrive at onSubPoiItemSelected.
 */
public class MirrorMapPoiCardLand extends MirrorMapPoiCard implements IVoiceController, MirrorPoiAdapter.OnSubPoiItemListener {

    /**
     * Matched with matches(), not find(), so the phrase must be the whole recognized text; any
     * extra words make mvwSuccess fall through to the navigate check.
     */
    private static final Pattern collectPattern = Pattern.compile("收藏这里");
    /**
     * Matches exactly two whole texts, 到这里 or 去这里: either leading character followed by the shared
     * suffix.
     */
    private static final Pattern navigatePattern = Pattern.compile("((到)|(去))(这里)");
    /**
     * Its visibility alone defines isDisplay(), so hidden() and display() toggle this view rather
     * than the card itself.
     */
    private View rootView;
    private View backgroundView;
    private ImageView closeButton;
    private ImageView iconView;
    private TextView nameView;
    private TextView districtView;
    private TextView distanceView;
    private TextView goHereView;

    private ImageView expandButton;
    private RecyclerView recyclerView;
    /**
     * Kept in a field so onDestroy can remove the same instance it added.
     */
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Built over the subPoiItems list instance, so setters change that list in place and then
     * notify the adapter instead of handing it a new list.
     */
    private final MirrorPoiAdapter adapter;
    private final List<SubPoiItem> subPoiItems = new ArrayList<>();
    private ImageView nearbySearchButton;
    private ImageView favoriteButton;

    /**
     * Full card content. packedLayout is the collapsed strip, and wherever one of the two is shown
     * the other is set to GONE.
     */
    private ViewGroup expandLayout;

    private ViewGroup packedLayout;
    private ImageView showContentIcon;
    private TextView packedNameView;
    private View lineView;
    private ImageView goHereIcon;

    public MirrorMapPoiCardLand(Context context) {
        this(context, null);
    }

    public MirrorMapPoiCardLand(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view, so every findViewById below depends on those ids
     * existing in it. Click handlers are wired once here and read the place fields at click time,
     * so they follow whatever the latest setter stored.
     */
    public MirrorMapPoiCardLand(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.mirror_map_poi_card_land, this);
        rootView = findViewById(R.id.v_root);
        backgroundView = findViewById(R.id.v_background);
        closeButton = findViewById(R.id.iv_close);
        iconView = findViewById(R.id.iv_icon);
        nameView = findViewById(R.id.tv_name);
        districtView = findViewById(R.id.tv_district);
        distanceView = findViewById(R.id.tv_distance);
        goHereView = findViewById(R.id.tv_go_here);
        recyclerView = findViewById(R.id.recycler_view);
        expandButton = findViewById(R.id.iv_expand);
        expandButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The flag is flipped before the branch, so the branch reads the new state: a
                // collapsed grid becomes expanded, gets the pack-up icon and hides the district
                // and distance rows.
                adapter.setShowAll(!adapter.getShowAll());
                adapter.notifyDataSetChanged();
                Theme theme = ThemeManager.get().getMapTheme();
                if (adapter.getShowAll()) {
                    expandButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_btn_ic_packup));
                    districtView.setVisibility(GONE);
                    distanceView.setVisibility(GONE);
                    // Only expanding reports onUserOperating; collapsing sends no callback.
                    if (mActionListener != null) {
                        mActionListener.onUserOperating();
                    }
                } else {
                    expandButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_btn_ic_open));
                    districtView.setVisibility(VISIBLE);
                    distanceView.setVisibility(VISIBLE);
                }
            }
        });
        adapter = new MirrorPoiAdapter(context, subPoiItems, 2);
        adapter.setListener(this);
        // Two columns; the decoration below depends on this by treating even positions as the left
        // column.
        GridLayoutManager manager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The layout position decides the column: positions 0, 2, 4 get no left inset and
                // positions 1, 3, 5 get 8dp, which opens a gap between the columns.
                int index = parent.getChildLayoutPosition(view);
                if (index % 2 == 0) {
                    outRect.left = 0;
                } else {
                    outRect.left = DensityUtils.dpToPx(context, 8);
                }
            }
        };
        recyclerView.addItemDecoration(itemDecoration);

        closeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // hidden() runs before the callback, so the listener sees the card already hidden.
                hidden();
                if (mActionListener != null) {
                    mActionListener.onCloseClick();
                }
            }
        });

        goHereView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Uses the first non-null source in the order poiItem, locationInfo, destination,
                // favoriteAddress, searchAddress. With a selected sub-POI the two-argument
                // overload sends both. With no listener or no source, the click does nothing.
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
                    } else if (favoriteAddress != null) {
                        mActionListener.onGoHereClick(favoriteAddress);
                    } else if (searchAddress != null) {
                        mActionListener.onGoHereClick(searchAddress);
                    }
                }
            }
        });

        favoriteButton = findViewById(R.id.iv_favorite);
        favoriteButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A non-null collectedAddress means the shown place is already a favorite, so the
                // same button removes instead of adding.
                if (collectedAddress == null) {/**Add favorite **/
                    SearchAddress address = null;/**需要将当前搜索结果转换为需要添加的数据 **/
                    // Builds the address to save from the current source. A sub-POI is converted
                    // together with its parent POI, so the saved entry describes the child.
                    if (poiItem != null) {
                        if (subPoiItem != null) {
                            address = SearchResultUtil.convert(poiItem, subPoiItem);
                        } else {
                            address = SearchResultUtil.convert(poiItem);
                        }
                    } else if (locationInfo != null) {
                        address = SearchResultUtil.convert(locationInfo);
                    } else if (favoriteAddress != null) {
                        address = favoriteAddress;
                    } else if (searchAddress != null) {
                        address = searchAddress;
                    }
                    if (address != null) {/**校验数据合理性 **/
                        // address is reassigned above and so is not effectively final; the
                        // anonymous observer captures this final copy instead.
                        final SearchAddress addressToAdd = address;
                        BaseSearchModel.addFavorite(getContext(), address)
                            .subscribe(new DisposedObserver<Integer>() {
                                @Override
                                public void onNext(Integer ret) {
                                    // A positive result is taken as the new id and set on the
                                    // address before it becomes collectedAddress, so the kept
                                    // record carries it. A result of zero or below only logs and
                                    // leaves the icon unchanged.
                                    if (ret > 0) {/**add favorite success,update favorite state and callback onFavoriteStatusChanged() **/
                                        addressToAdd.set_id(ret);
                                        updateFavoriteState(addressToAdd, ThemeManager.get().getMapTheme());
                                        MToast.show(getContext(), R.string.favorite_success_4);
                                        if (mActionListener != null) {
                                            mActionListener.onFavoriteStatusChanged(addressToAdd, true);
                                        }
                                    } else {
                                        L.d("MirrorMapPoiCard", "addFavorite failure ret: " + ret);
                                    }
                                }
                            });
                    }
                } else {/**remove favorite **/
                    // Captured before the call because updateFavoriteState(null, ...) in onNext
                    // clears collectedAddress, while the callback still has to report which
                    // address was removed.
                    final SearchAddress address = collectedAddress;
                    BaseSearchModel.removeFavorite(getContext(), collectedAddress)
                                   .subscribe(new DisposedObserver<Integer>() {
                                       // The emitted value is not inspected; any emission is
                                       // treated as a completed removal.
                                       @Override
                                       public void onNext(Integer ret) {
                                           /**remove favorite,update favorite state and callback onFavoriteStatusChanged() **/
                                           updateFavoriteState(null, ThemeManager.get().getMapTheme());
                                           MToast.show(getContext(), R.string.cancel_favorite_4);
                                           if (mActionListener != null) {
                                               mActionListener.onFavoriteStatusChanged(address, false);
                                           }
                                       }
                                   });
                }
            }
        });
        expandLayout = findViewById(R.id.cl_expand);
        packedLayout = findViewById(R.id.ll_packed);
        showContentIcon = findViewById(R.id.iv_show_content);
        packedNameView = findViewById(R.id.tv_packed_name);
        lineView = findViewById(R.id.view_line);
        goHereIcon = findViewById(R.id.iv_go_here);

        // Opens the packed strip into the full card. The notification is delayed 60 ms so a layout
        // pass can run after the visibility change before notifyExpandShow reads the hit rect.
        findViewById(R.id.ll_show_content).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                expandLayout.setVisibility(VISIBLE);
                packedLayout.setVisibility(GONE);
                postDelayed(() -> notifyExpandShow(), 60);
            }
        });

        goHereIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Delegates to goHereView, so both controls go through the same source selection.
                goHereView.performClick();
            }
        });

        nearbySearchButton = findViewById(R.id.iv_nearbySearch);
        nearbySearchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Checks poiItem, then searchAddress, then favoriteAddress, which is a different
                // order from the go-here handler.
                if (poiItem != null) {
                    mActionListener.onNearbySearch(poiItem);
                } else if (searchAddress != null) {
                    mActionListener.onNearbySearch(searchAddress);
                } else if (favoriteAddress != null) {
                    mActionListener.onNearbySearch(favoriteAddress);
                }
            }
        });
    }

    /**
     * Resolves the shown place's coordinates and reports them, along with expandLayout's bounds,
     * so the listener can react to the card's area. A selected sub-POI's point is preferred over
     * its parent's.
     */
    private void notifyExpandShow() {
        if (mActionListener != null) {
            double latitude = 0;
            double longitude = 0;

            if (poiItem != null) {
                LatLonPoint point;
                if (subPoiItem != null) {
                    point = subPoiItem.getLatLonPoint();
                } else {
                    point = poiItem.getLatLonPoint();
                }
                if (point != null) {
                    latitude = point.getLatitude();
                    longitude = point.getLongitude();
                }
            } else if (locationInfo != null) {
                // Each source exposes its point through a different type (LatLonPoint, NaviLatLng,
                // LatLng), so each branch has its own accessors.
                NaviLatLng naviPoint = locationInfo.naviPoint;
                if (naviPoint != null) {
                    latitude = naviPoint.getLatitude();
                    longitude = naviPoint.getLongitude();
                }
            } else if (destination != null) {
                LatLng latLng = destination.getPoint();
                if (latLng != null) {
                    latitude = latLng.latitude;
                    longitude = latLng.longitude;
                }
            } else if (favoriteAddress != null) {
                LatLonPoint point = favoriteAddress.getPoint();
                if (point != null) {
                    latitude = point.getLatitude();
                    longitude = point.getLongitude();
                }
            } else if (searchAddress != null) {
                LatLonPoint point = searchAddress.getPoint();
                if (point != null) {
                    latitude = point.getLatitude();
                    longitude = point.getLongitude();
                }
            }

            L.d("MirrorMapPoiCard", "callbackExpandShow() latitude:" + latitude + " longitude:" + longitude);

            // Coordinates start at 0 and stay there when the point is missing, so this check drops
            // that case and any point with latitude or longitude at or below zero. For example, a
            // favorite at 31.2, 121.5 is reported, while a null point logs 0.0 and 0.0 and nothing
            // is sent.
            if (latitude > 0 && longitude > 0) {
                Rect rect = new Rect();
                // getHitRect fills the bounds relative to this card's coordinate space, not the
                // screen.
                expandLayout.getHitRect(rect);
                mActionListener.onExpandShow(rect, latitude, longitude);
            }
        }
    }

    /**
     * The only writer of collectedAddress; null means not a favorite. The icon and the field
     * change together, so the favorite click branch and the icon chosen in onThemeChanged stay in
     * step.
     */
    private void updateFavoriteState(SearchAddress favoriteAddress, Theme theme) {
        if (favoriteAddress == null) {
            favoriteButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_list_ic_collect_unselected));
        } else {
            favoriteButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_list_ic_collected));
        }
        collectedAddress = favoriteAddress;
    }

    /**
     * Non-null while the card shows the place as a favorite; it is the record passed to
     * removeFavorite.
     */
    private SearchAddress collectedAddress;

    /**
     * Called by the adapter when a sub-POI is tapped. With both a parent and a sub-POI, distance
     * and favorite state switch to the sub-POI's converted address, which is reported with its
     * position. Otherwise the selection is cleared, favorite state is reloaded for searchAddress
     * and null is reported.
     */
    @Override
    public void onSubPoiItemSelected(SubPoiItem subPoiItem, int position) {
        if (poiItem != null && subPoiItem != null) {
            this.subPoiItem = subPoiItem;
            SearchAddress searchAddress = SearchResultUtil.convert(poiItem, subPoiItem);
            LatLonPoint point = searchAddress.getPoint();
            distanceView.setText(formatDistance(getContext(), point));
            // The favorite lookup is asynchronous: the listener below is called at once, and the
            // icon updates later when the lookup emits; a null result means not a favorite.
            BaseSearchModel.getFavoriteByMirror(getContext(), searchAddress)
                    .subscribe(result -> updateFavoriteState(result.get(), ThemeManager.get().getMapTheme()));
            mActionListener.onSubPoiItemClick(searchAddress, position);
        } else {
            this.subPoiItem = null;
            BaseSearchModel.getFavoriteByMirror(getContext(), searchAddress)
                    .subscribe(result -> updateFavoriteState(result.get(), ThemeManager.get().getMapTheme()));
            mActionListener.onSubPoiItemClick(null, position);
            L.e("MirrorMapPoiCard", "poiItem or subItem is null");
        }
    }

    /**
     * The selected child of poiItem, or null when the parent itself is selected; every setter
     * resets it to null.
     */
    private SubPoiItem subPoiItem;

    private LocationInfo locationInfo;

    private PoiItem poiItem;

    /**
     * The address form of the shown place, either converted from poiItem or locationInfo or stored
     * directly. Distance and favorite lookups use it; setFavorite nulls it.
     */
    private SearchAddress searchAddress;

    @Override
    public void setLocationInfo(LocationInfo locationInfo) {
        this.favoriteAddress = null;
        this.destination = null;
        this.poiItem = null;
        // Sub-POI grid state is reset because a located point has no children.
        subPoiItems.clear();
        this.subPoiItem = null;
        adapter.setSubPoiItem(null);
        adapter.setShowAll(false);
        recyclerView.setVisibility(GONE);
        expandButton.setVisibility(GONE);

        nearbySearchButton.setVisibility(GONE);

        this.locationInfo = locationInfo;

        L.d("MirrorMapPoiCard", "setLocationInfo() " + locationInfo);
        this.searchAddress = SearchResultUtil.convert(locationInfo);

        expandLayout.setVisibility(GONE);
        packedLayout.setVisibility(VISIBLE);

        packedNameView.setText(searchAddress.getName());
        nameView.setText(searchAddress.getName());
        districtView.setText(searchAddress.getDistrict());
        districtView.setVisibility(VISIBLE);
        distanceView.setVisibility(VISIBLE);
        String distance = formatDistance(getContext(), this.searchAddress.getPoint());
        distanceView.setText(distance);/** set favorite button visible **/
        favoriteButton.setVisibility(VISIBLE);/** request favorite data to reset favorite button state **/
        // SearchSubscribe also reports a found favorite to the listener, which the lambda
        // subscribers used elsewhere do not.
        BaseSearchModel.getFavoriteByMirror(getContext(), this.searchAddress).subscribe(new SearchSubscribe());
    }

    @Override
    public void setPoiItem(PoiItem poiItem) {
        // Cleared up front so the adapter drops any highlighted sub-POI, whichever branch runs
        // below.
        adapter.setSubPoiItem(null);
        // Re-selecting the same poi id keeps the current data and only clears the selected
        // sub-poi, falling back to the parent's distance and favorite state.
        if (this.poiItem != null && TextUtils.equals(this.poiItem.getPoiId(), poiItem.getPoiId())) {
            /**click status have changed,but data not changed,just update item background **/
            this.subPoiItem = null;
            // searchAddress still holds the parent converted when this POI was first set, so the
            // distance returns to the parent's.
            distanceView.setText(formatDistance(getContext(), searchAddress.getPoint()));
            BaseSearchModel.getFavoriteByMirror(getContext(), searchAddress)
                    .subscribe(result -> updateFavoriteState(result.get(), ThemeManager.get().getMapTheme()));
            adapter.setSubPoiItem(null);
            adapter.notifyDataSetChanged();
            L.w("MirrorMapPoiCard", "click same poi item");
            return;
        }
        // Visibility comes from the base class's isShowNearbySearch; display() applies the same
        // check again.
        nearbySearchButton.setVisibility(isShowNearbySearch() ? VISIBLE : GONE);
        this.locationInfo = null;
        this.destination = null;
        this.favoriteAddress = null;
        this.poiItem = poiItem;
        L.d("MirrorMapPoiCard", "setPoiItem() " + this.poiItem);
        // Converted once per new POI id; later calls with the same id reuse this value.
        this.searchAddress = SearchResultUtil.convert(this.poiItem);

        expandLayout.setVisibility(VISIBLE);
        packedLayout.setVisibility(GONE);

        nameView.setText(this.searchAddress.getName());
        districtView.setText(this.searchAddress.getDistrict());
        districtView.setVisibility(VISIBLE);
        distanceView.setVisibility(VISIBLE);
        this.subPoiItem = null;
        // A new POI starts with the grid collapsed and the open icon, matching the adapter's reset
        // flag.
        adapter.setShowAll(false);
        expandButton.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_btn_ic_open));
        String distance = formatDistance(getContext(), this.searchAddress.getPoint());
        distanceView.setText(distance);
        List<SubPoiItem> list = poiItem.getSubPois();
        if (list != null && !list.isEmpty()) {
            L.d("MirrorMapPoiCard", "subPois.size:" + list.size());
            subPoiItems.clear();
            subPoiItems.addAll(list);
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(VISIBLE);
            // More than 2 sub-POIs shows the expand toggle: with 3 the button appears, with 2 it
            // stays hidden.
            if (subPoiItems.size() > 2) {
                expandButton.setVisibility(VISIBLE);
            } else {
                expandButton.setVisibility(GONE);
            }
        } else {
            L.d("MirrorMapPoiCard", "PoiItem subPois is empty");
            recyclerView.setVisibility(GONE);
            expandButton.setVisibility(GONE);
        }
        favoriteButton.setVisibility(VISIBLE);
        BaseSearchModel.getFavoriteByMirror(getContext(), this.searchAddress).subscribe(new SearchSubscribe());

    }

    private SearchAddress favoriteAddress;

    @Override
    public void setFavorite(SearchAddress favoriteAddress) {
        this.locationInfo = null;
        this.destination = null;
        this.poiItem = null;
        subPoiItems.clear();
        this.subPoiItem = null;
        adapter.setSubPoiItem(null);
        adapter.setShowAll(false);
        recyclerView.setVisibility(GONE);
        expandButton.setVisibility(GONE);
        // Nulled so that favoriteAddress is the only place field left for the handlers to pick.
        this.searchAddress = null;
        this.favoriteAddress = favoriteAddress;

        nearbySearchButton.setVisibility(GONE);

        L.d("MirrorMapPoiCard", "setFavorite() " + favoriteAddress);
        expandLayout.setVisibility(VISIBLE);
        packedLayout.setVisibility(GONE);

        nameView.setText(this.favoriteAddress.getName());
        districtView.setText(this.favoriteAddress.getDistrict());
        districtView.setVisibility(VISIBLE);
        distanceView.setVisibility(VISIBLE);
        distanceView.setText(formatDistance(getContext(), this.favoriteAddress.getPoint()));/** set favorite button visible and set favorite state **/
        // Sets the flag on the caller's own SearchAddress object.
        favoriteAddress.setFavorite(true);
        favoriteButton.setVisibility(VISIBLE);
        updateFavoriteState(favoriteAddress, ThemeManager.get().getMapTheme());
    }

    private Destination destination;

    @Override
    public void setDestination(Destination destination) {
        this.locationInfo = null;
        this.favoriteAddress = null;
        this.poiItem = null;
        subPoiItems.clear();
        this.subPoiItem = null;
        adapter.setSubPoiItem(null);
        adapter.setShowAll(false);
        recyclerView.setVisibility(GONE);
        expandButton.setVisibility(GONE);

        this.destination = destination;

        nearbySearchButton.setVisibility(GONE);

        L.d("MirrorMapPoiCard", "setDestination() " + this.destination);
        expandLayout.setVisibility(VISIBLE);
        packedLayout.setVisibility(GONE);

        nameView.setText(this.destination.getDest_name());
        districtView.setText(this.destination.getDest_address());
        districtView.setVisibility(VISIBLE);
        distanceView.setVisibility(VISIBLE);/** hide favorite button **/
        favoriteButton.setVisibility(GONE);/** convert to LatLonPoint,because formatDistance(getContext(), point) only accepts LatLonPoint **/
        LatLng latLng = destination.getPoint();

        // Without a point the method returns before any distance is set, so the distance view
        // keeps its earlier text.
        if (latLng == null) {
            L.e("MirrorMapPoiCard", "setDestination() point null");
            return;
        }

        LatLonPoint point = new LatLonPoint(latLng.latitude, latLng.longitude);
        distanceView.setText(formatDistance(getContext(), point));
    }

    @Override
    public void setSearchAddress(SearchAddress searchAddress) {
        this.poiItem = null;
        this.locationInfo = null;
        this.destination = null;
        this.favoriteAddress = null;
        this.searchAddress = searchAddress;
        nameView.setText(this.searchAddress.getName());
        districtView.setText(this.searchAddress.getDistrict());
        this.subPoiItem = null;
        subPoiItems.clear();
        adapter.setSubPoiItem(null);
        adapter.setShowAll(false);
        recyclerView.setVisibility(GONE);
        expandButton.setVisibility(GONE);
        districtView.setVisibility(VISIBLE);
        distanceView.setVisibility(VISIBLE);
        distanceView.setText(formatDistance(getContext(), this.searchAddress.getPoint()));

        packedLayout.setVisibility(GONE);
        expandLayout.setVisibility(VISIBLE);
        favoriteButton.setVisibility(VISIBLE);/** request favorite data to reset favorite button state **/
        BaseSearchModel.getFavoriteByMirror(getContext(), this.searchAddress).subscribe(new SearchSubscribe());
    }

    @Override
    public boolean isDisplay() {
        return rootView.getVisibility() == VISIBLE;
    }

    @Override
    public void hidden() {
        super.hidden();
        L.d("MirrorMapPoiCard", "hidden()");
        if (isDisplay()) {
            rootView.setVisibility(GONE);
            MVWPresenter.getInstance().updatePageDomain();
        }
    }

    @Override
    public void display() {
        L.d("MirrorMapPoiCard", "display()");
        nearbySearchButton.setVisibility(isShowNearbySearch() ? VISIBLE : GONE);
        if (!isDisplay()) {
            rootView.setVisibility(VISIBLE);
            MVWPresenter.getInstance().updatePageDomain();
            postDelayed(() -> {
                if (expandLayout.getVisibility() == VISIBLE) {
                    notifyExpandShow();
                }
            }, 60);
        }
    }

    /*************************************
     * IVoiceController				 *******
     ************************************/

    @Override
    public String getStatFriendlyName() {
        return "MirrorMapPoiCard";
    }

    @Override
    public List<String> getMvwWords() {
        // Returns null rather than a word list; matching happens in mvwSuccess against the
        // patterns above.
        return null;
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        L.e("MirrorMapPoiCard", "text === " + text);
        if (collectPattern.matcher(text).matches()) {
            favoriteButton.post(() -> {
                if (collectedAddress == null && favoriteButton.getVisibility() == VISIBLE) {
                    favoriteButton.performClick();
                }
            });
            return true;
        }

        if (navigatePattern.matcher(text).matches()) {
            // Goes through performClick, so the go-here handler's source order and null checks
            // apply.
            goHereView.post(() -> goHereView.performClick());
            return true;
        }

        return false;
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"navigation_home"};
    }

    @Override
    public void onDestroy() {
        expandButton.setOnClickListener(null);
        nearbySearchButton.setOnClickListener(null);
        favoriteButton.setOnClickListener(null);
        goHereView.setOnClickListener(null);
        adapter.setListener(null);
        recyclerView.setAdapter(null);
        recyclerView.removeItemDecoration(itemDecoration);
        itemDecoration = null;
        recyclerView = null;
    }

    @Override
    public PoiItem getPoiItem() {
        return poiItem;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume the favorite icon is refreshed against the place the card currently shows,
        // when there is one.
        SearchAddress current = null;
        // A selected sub-POI is checked first. A POI with no selected child falls through to
        // searchAddress, which holds the parent's conversion. When only a destination is shown,
        // current stays null and no lookup runs.
        if (poiItem != null && subPoiItem != null) {
            current = SearchResultUtil.convert(poiItem, subPoiItem);
        } else if (favoriteAddress != null) {
            current = favoriteAddress;
        } else if (destination == null) {
            current = searchAddress;
        }
        if (current != null) {
            BaseSearchModel.getFavoriteByMirror(getContext(), current)
                    .subscribe(result -> updateFavoriteState(result.get(), ThemeManager.get().getMapTheme()));
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        backgroundView.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
        packedLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
        closeButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_close));
        iconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_img_nav));
        nameView.setTextColor(theme.color(R.color.c_t1));
        districtView.setTextColor(theme.color(R.color.c_t2));
        distanceView.setTextColor(theme.color(R.color.c_t1));
        goHereView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_button));
        goHereView.setTextColor(theme.color(R.color.c_t3));
        if (collectedAddress == null) {
            favoriteButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_list_ic_collect_unselected));
        } else {
            favoriteButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_list_ic_collected));
        }
        nearbySearchButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_input_ic_search));
        if (adapter.getShowAll()) {
            expandButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_btn_ic_packup));
        } else {
            expandButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_btn_ic_open));
        }
        expandButton.setBackground(theme.drawable(getContext(), R.drawable.theme_mirror_poi_item));
        showContentIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_open));
        packedNameView.setTextColor(theme.color(R.color.c_t1));
        lineView.setBackgroundColor(theme.color(R.color.c_l));
        goHereIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_btn_ic_gohere));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setSearchType(int searchType) {
        super.setSearchType(searchType);
        if (searchType == 0) {
            goHereView.setText(R.string.set_home);
        } else if (1 == searchType) {
            goHereView.setText(R.string.set_company);
        } else if (9 == searchType) {
            goHereView.setText(R.string.set_way_point);
        } else if (8 == searchType) {
            goHereView.setText(R.string.set_end_point);
        } else {
            goHereView.setText(R.string.go_here);
        }
    }

    /**
     * Observer for the first favorite lookup in setLocationInfo, setPoiItem and setSearchAddress.
     * It updates the icon from every result, where null means not a favorite. It calls
     * onFavoriteStatusChanged with true only when a stored favorite was found, so a not-found
     * result sends nothing.
     */
    private class SearchSubscribe extends DisposedObserver<RxJavaNonNull<SearchAddress>> {
        @Override
        public void onNext(RxJavaNonNull<SearchAddress> result) {/** update favorite state to favorite or un-favorite **/
            SearchAddress searchAddress = result.get();
            updateFavoriteState(searchAddress, ThemeManager.get().getMapTheme());
            if (mActionListener != null && searchAddress != null) {
                mActionListener.onFavoriteStatusChanged(searchAddress, true);
            }
        }
    }

}
