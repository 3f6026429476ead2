/*
 * Reacts to each LocationInfo from a location search according to its code, updating the driver's
 * searching flag and the cards it shows.
 */
package net.fennora.sytaren.navi.layer.driver;

import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.utils.DisposedObserver;
import net.fennora.sytaren.utils.L;

class MirrorFollowDriver$13 extends DisposedObserver<LocationInfo> {
    final MirrorFollowDriver driver;

    MirrorFollowDriver$13(MirrorFollowDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onNext(LocationInfo value) {
        // Code 0 shows the location card and code 1 marks a search in progress and hides the POI
        // card. Code 404 shows errorDescription as a toast and returns to the default view. Any
        // other code is ignored and leaves searching unchanged.
        switch (value.code) {
        case 0: {
            this.driver.searching = false;
            L.v(this.driver.TAG(), "searchLocation() info:" + value);
            this.driver.showLocationCard(value);
            break;
        }
        case 1: {
            this.driver.searching = true;
            this.driver.hidePoiCard();
            break;
        }
        case 404: {
            this.driver.searching = false;
            MToast.show(this.driver.getContext(), value.errorDescription);
            this.driver.showDefault2();
            break;
        }
        }
    }
}
