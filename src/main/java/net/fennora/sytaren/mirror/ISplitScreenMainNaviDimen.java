package net.fennora.sytaren.mirror;

/**
 * Text sizes (dimen resources) of the navigation info of a split-screen home view.
 */
public interface ISplitScreenMainNaviDimen {
    /**
     * Each returns a dimen resource id, not a pixel size.
     */
    int getNextCrossDistanceDimen();

    int getNextCrossDistanceUnitDimen();

    int getNextCrossDistanceEnterDimen();

    int getNextRoadNameDimen();

    int getSurplusDistanceTimeDimen();

    int getSurplusDistanceTimeUnitDimen();
}
