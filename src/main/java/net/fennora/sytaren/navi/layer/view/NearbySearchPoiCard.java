/*
 * An abstract card that holds either a map-search POI or a saved search address as the centre for
 * a nearby search, and shows its name through the subclass's setTitle. Subclasses get category
 * clicks from MirrorNearbyView and pass them, with the held point, to an OnActionListener. The
 * same listener also receives back presses.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.MirrorNearbyBean;
import net.fennora.sytaren.theme.OnThemeChangedListener;

public abstract class NearbySearchPoiCard extends FrameLayout implements MirrorNearbyView.OnActionListener, OnThemeChangedListener {

    protected OnActionListener listener;
    protected PoiItem poiItem;
    protected SearchAddress searchAddress;

    public NearbySearchPoiCard(Context context) {
        super(context);
    }

    public PoiItem getPoiItem() {
        return poiItem;
    }

    public SearchAddress getSearchAddress() {
        return searchAddress;
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * A null item is ignored, so the previous POI and title stay in place.
     */
    public void setPoiItem(PoiItem poiItem) {
        if (poiItem != null) {
            this.poiItem = poiItem;
            this.setTitle(poiItem.getTitle());
        }
    }

    /**
     * Unlike setPoiItem, a null address is stored and clears the previous one, but the title is
     * left as it was.
     */
    public void setSearchAddress(SearchAddress searchAddress) {
        this.searchAddress = searchAddress;
        if (searchAddress != null) {
            this.searchAddress = searchAddress;
            this.setTitle(searchAddress.getName());
        }
    }

    public NearbySearchPoiCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NearbySearchPoiCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NearbySearchPoiCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * setPoiItem and setSearchAddress call this, so subclasses must have their title view ready
     * before either setter runs.
     */
    public abstract void setTitle(String title);

    public interface OnActionListener {
        void onBack();

        /**
         * point is the location of the held POI or address; the card supplies it, not the caller.
         */
        void onSearchNearby(int index, MirrorNearbyBean bean, LatLonPoint point);
    }

}
