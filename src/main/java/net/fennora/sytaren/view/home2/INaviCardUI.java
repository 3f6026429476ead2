package net.fennora.sytaren.view.home2;

import android.graphics.Bitmap;

/**
 * The navigation card as NaviCardPresenter drives it: the default card, route planning, or the
 * next turn while navigating.
 */
public interface INaviCardUI {
    void showDefault();

    void showPlan();

    void showNavi();

    /**
     * The next-turn setters belong to the navigating state that showNavi sets.
     */
    void setNextCrossIcon(Bitmap icon);

    void setNextCrossDistance(String distance);

    void setNextRoadName(String nextRoadName);
}
