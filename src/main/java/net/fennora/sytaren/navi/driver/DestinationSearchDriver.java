/*
 * Puts a destination search panel over the phone map and turns the panel's taps into calls on a
 * shared destination model. The constructor wires the view's action listener. addSelfToMapView
 * adds the panel to the map's parent and starts its text watcher, and onRemove takes it out again,
 * so the two calls come in pairs. Each action hides the soft keyboard first, then passes this
 * driver's type() to the model so the model knows which scene asked.
 */
package net.fennora.sytaren.navi.driver;

import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.navi.driver.model.CommonDestinationDriverModel;
import net.fennora.sytaren.navi.driver.view.DestinationSearchDriverView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.KeyboardStatus;

/**
 * Destination search on the phone map (scene 3): typing shows input tips; a keyword is searched
 * (search results, scene 4), a place is shown or navigated to (route choice, scene 5).
 */
public class DestinationSearchDriver extends BaseMapDriver {
    private final DestinationSearchDriverView searchView;
    private final CommonDestinationDriverModel model;

    /**
     * Every callback hides the keyboard before acting, so the next scene does not open under a
     * still-open keyboard. All three model calls receive the same trailing true.
     */
    private final DestinationSearchDriverView.OnActionListener actionListener = new DestinationSearchDriverView.OnActionListener() {
        @Override
        public void onBackClick() {
            KeyboardStatus.hideKeyboard(mContext);
            goBack();
        }

        @Override
        public void onKeywordItemClick(SearchAddress address) {
            KeyboardStatus.hideKeyboard(mContext);
            model.searchPoiByKeyWord(mContext, address, type(), true);
        }

        @Override
        public void onPoiItemClick(SearchAddress address) {
            KeyboardStatus.hideKeyboard(mContext);
            model.displayPoi(mContext, address, type(), true);
        }

        @Override
        public void onItemNavigationClick(SearchAddress address) {
            KeyboardStatus.hideKeyboard(mContext);
            model.navigationPoi(mContext, address, type(), true);
        }
    };

    public DestinationSearchDriver(NewMapView mapView) {
        super(mapView);
        // The model is set before the listener is attached to the view, so the listener has a
        // model by the time a tap can reach it.
        model = new CommonDestinationDriverModel(this);
        searchView = new DestinationSearchDriverView(mContext);
        searchView.setActionListener(actionListener);
    }

    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);
        // The panel is attached after the base class has run its own addSelfToMapView. onAddToMap
        // then reads mDriverData, and only after that does the text watcher start.
        mMapView.getMapViewParent().addView(searchView);
        searchView.onAddToMap(mDriverData);
        searchView.addEditTextWatcher();
    }

    @Override
    public void onRemove() {
        super.onRemove();
        // The panel is told it is leaving before it is detached from the map's parent.
        searchView.onRemove();
        mMapView.getMapViewParent().removeView(searchView);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        searchView.onThemeChanged(theme);
    }

    @Override
    public Page page() {
        // This driver returns the same page id that NearbyDriver returns.
        return Page.MAP_COMMON_DESTINATION;
    }

    @Override
    public int type() {
        // The driver type that the model calls receive through type().
        return 3;
    }
}
