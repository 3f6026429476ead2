package net.fennora.sytaren.navi.driver.bean;

import net.fennora.sytaren.amap3d.database.model.FootMarkModel;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;

/**
 * Handed to the pages when navigation ends: whether it ended by arriving, the data to navigate
 * again and the recorded trip, if any.
 */
public class NavigationCompleteData {
    /**
     * auto is false unless it is set; againNaviData and model stay null when there is nothing to
     * navigate again or no trip was recorded.
     */
    private boolean auto;
    private AgainNavigationData againNaviData;
    private FootMarkModel model;

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public AgainNavigationData getAgainNaviData() {
        return againNaviData;
    }

    public void setAgainNaviData(AgainNavigationData againNaviData) {
        this.againNaviData = againNaviData;
    }

    public FootMarkModel getModel() {
        return model;
    }

    public void setModel(FootMarkModel model) {
        this.model = model;
    }
}
