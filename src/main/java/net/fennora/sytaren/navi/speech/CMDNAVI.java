package net.fennora.sytaren.navi.speech;

/**
 * Map and navigation commands the voice assistant recognises (NavActionParser). SlaverNavAction
 * switches on the ordinal, so the order of the values is fixed.
 */
public enum CMDNAVI {
    /**
     * EXIT_NAVI is 0; add new commands at the end so the existing numbers stay the same.
     */
    EXIT_NAVI,
    OPEN_TTS,
    CLOSE_TTS,
    OPEN_TRAFFIC,
    CLOSE_TRAFFIC,
    AGAIN_PLAN,
    MAP_ENLARGE,
    MAP_REDUCE,
    SWITCH_DAY,
    SWITCH_NIGHT,
    PREVIEW_TIME_DISTANCE,
    VOLUME_ENLARGE,
    VOLUME_REDUCE,
    HEAD_UP,
    NORTH_UP,
    NAV_3D_MODEL,
    PREVIEW_ROUTE,
    AGAIN_PLAN_AVOID_JAM,
    AGAIN_PLAN_AVOID_HIGH_SPEED,
    AGAIN_PLAN_HIGH_SPEED,
    AGAIN_PLAN_AVOID_COST,
    READ_NAVI_INFO,
    /**
     * Not produced by the parser; keeps the positions below in place.
     */
    QUERY_NEXT_SERVICE_AREA,
    /**
     * Not produced by the parser; keeps the positions below in place.
     */
    QUERY_ROAD_CONDITION,
    QUERY_CURRENT_LOCATION,
    COLLECT_CURRENT_POI,
    COLLECT_END_POI;

    /**
     * The number a command travels as (the "ACTION" argument of the map pages).
     */
    public int getValue() {
        // Moving or removing a value renumbers every later command; COLLECT_END_POI is 26 now.
        return ordinal();
    }
}
