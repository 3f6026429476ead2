/*
 * Maps a recognized utterance, plus the recognizer's intent and slot strings, to a single CMDNAVI
 * navigation command. Fixed regular expressions, each tested against the whole text, cover
 * phrasings of exit, traffic, voice, volume, zoom, view, route and location commands. For several
 * commands, an intent name gives a second way in. parseNavAction builds every matcher first, then
 * walks one if/else chain where the first true branch wins, so branch order sets priority. It
 * returns null when nothing fits.
 */
package net.fennora.sytaren.navi.speech;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.navi.speech.helper.MapHelper;
import net.fennora.sytaren.speech.inter.XFNavUnderstanding;

/**
 * Only static members are shown, so the class holds no per-instance state and callers can use the
 * static parser directly.
 */
public class NavActionParser implements XFNavUnderstanding {
    /**
     * Many patterns share the prefix `(?:我|朕|你|寡人|俺)?想?要?`, which accepts an optional pronoun from
     * that fixed set, then optional 想 and 要. For example, "打开导航播报" and "我要打开语音播报" both match here.
     */
    public static final Pattern CMD_OPEN_TTS = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|开启)(导航)?(语音)?播报$");
    public static final Pattern CMD_CLOSE_TTS = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:关闭|关掉)(导航)?(语音)?播报$");
    /**
     * The volume patterns carry no anchors, but they are only used with matches(), so the entire
     * text must equal the phrase. Each direction has two word orders, noun-first and verb-first.
     */
    public static final Pattern ADD_VOLUME_PATTERN_1 = Pattern.compile("导航音量调[大高]");
    public static final Pattern ADD_VOLUME_PATTERN_2 = Pattern.compile("调[大高]导航音量");
    public static final Pattern DELETE_VOLUME_PATTERN_1 = Pattern.compile("导航音量调[小低]");
    public static final Pattern DELETE_VOLUME_PATTERN_2 = Pattern.compile("调[小低]导航音量");
    /**
     * These five exit phrasings are OR-ed together into a single exit check, along with the
     * CANCEL_MAP intent.
     */
    public static final Pattern CMD_EXIT_NAV_1 = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:关闭|退出|结束|取消|停止)导航$");
    public static final Pattern CMD_EXIT_NAV_2 = Pattern.compile("^导航(结束|关闭|退出|取消|停止)$");
    public static final Pattern CMD_EXIT_NAV_3 = Pattern.compile("取消导航路线");
    public static final Pattern CMD_EXIT_NAV_4 = Pattern.compile("(停止|结束|取消)(当前)?导航");
    public static final Pattern CMD_EXIT_NAV_5 = Pattern.compile("(取消|停止)引导");
    /**
     * Zooming has a verb-first form (the pattern without a suffix) and a map-first form (the _2
     * pattern), and each form has an enlarge and a reduce variant.
     */
    public static final Pattern CMD_MAP_ENLARGE = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(放大|加大)地图$");
    public static final Pattern CMD_MAP_ENLARGE_2 = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?地图(放大|加大|大一点)$");
    public static final Pattern CMD_MAP_REDUCE = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(缩小|减小)地图$");
    public static final Pattern CMD_MAP_REDUCE_2 = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?地图(缩小|减小|小一点)$");
    /**
     * The trailing (模式) group is not optional. "切换到夜间模式" matches, but "夜间" alone does not match
     * and falls through to later branches.
     */
    public static final Pattern CMD_SWITCH_NIGHT = Pattern.compile("(?:我|朕|你|寡人|俺)?想?要?(切换|开启)?(地图)?到?(黑夜|夜间|夜晚)(模式)$");
    public static final Pattern CMD_SWITCH_DAY = Pattern.compile("(?:我|朕|你|寡人|俺)?想?要?(切换|开启)?(地图)?到?(日间|白天|白日)(模式)$");
    /**
     * These six phrasings all ask for the remaining time or distance to the destination and all
     * lead to one result.
     */
    public static final Pattern PREVIEW_ROUTE_1 = Pattern.compile("还有多长(时间|距离)能到");
    public static final Pattern PREVIEW_ROUTE_2 = Pattern.compile("到(终点|目的地)还要?有多([远久])");
    public static final Pattern PREVIEW_ROUTE_3 = Pattern.compile("还有多([远久])到(终点|目的地)");
    public static final Pattern PREVIEW_ROUTE_4 = Pattern.compile("还要跑(多远|多久|几个小时|多少公里)");
    public static final Pattern PREVIEW_ROUTE_5 = Pattern.compile("到(终点|目的地)还要?有?(多少公里|多长时间)");
    public static final Pattern PREVIEW_ROUTE_6 = Pattern.compile("多[久远]能到(终点|目的地)");
    public static final Pattern NAV_HEAD_UP = Pattern.compile("车头朝上");
    /**
     * Every group except the literal uppercase "3D" is optional, so a bare "3D" matches while "3d"
     * does not.
     */
    public static final Pattern NAV_3D_MODE = Pattern.compile("(?:我|朕|你|寡人|俺)?想?要?(切换|开启)?到?3D(模式)?");
    public static final Pattern NAV_NORTH_UP = Pattern.compile("正?北朝上");
    public static final Pattern NAV_ROUTE_PREVIEW = Pattern.compile("(预览|查看)全程");
    public static final Pattern NAV_FORWARD = Pattern.compile("(前方|前面|接下来|下个路口)该?怎么走");
    public static final Pattern CMD_OPEN_TRAFFIC = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|开启|显示)(实时)?(路况|交通)$");
    public static final Pattern CMD_CLOSE_TRAFFIC = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:关闭|关掉|取消)(实时)?(路况|交通)$");
    /**
     * A route replan request is accepted as "重新规划", as "切换路线", or as "最快路线" with optional 查找 and
     * 的.
     */
    public static final Pattern CMD_AGAIN_PLAN = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:重新规划|切换路线|(查找)?最快的?(线路|路线))$");
    /**
     * The location query accepts three shapes. In the first, the text ends in 位置. In the second,
     * it starts with 我 and ends in 在哪 or 在哪里. In the third, it starts with 定位, so "定位" on its own
     * matches.
     */
    public static final Pattern CMD_QUERY_CURRENT_LOCATION = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(定位|查询)?(我?((当前)|(现在)))?(我的)?位置$");
    public static final Pattern CMD_QUERY_CURRENT_LOCATION_2 = Pattern.compile("^我的?((当前)|(现在))?(位置)?在哪里?$");
    public static final Pattern CMD_QUERY_CURRENT_LOCATION_3 = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?定位(我?((当前)|(现在)))?(我的)?(位置)?$");
    /**
     * Collecting the current spot needs 位置 or 点, while the end-point pattern needs 终点 or 目的地. This
     * keeps "收藏目的地" out of the current-spot branch.
     */
    public static final Pattern CMD_COLLECT_CURRENT_POI = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?收藏(我?((当前)|(现在)))?(我的)?(位置|点)$");
    public static final Pattern CMD_COLLECT_CURRENT_POI_2 = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?把(我?((当前)|(现在)))?(我的)?(位置|点)收藏$");
    public static final Pattern CMD_COLLECT_END_POI = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?收藏(我?((当前)|(现在)))?(我的)?(终点|目的地)的?(位置)?$");

    /**
     * Both text and routeCondition must be non-null, because Pattern.matcher throws
     * NullPointerException on null input. A null intent or via is tolerated, since each literal's
     * equals or equalsIgnoreCase returns false for it. isNavi is read only by the LOCATE intent
     * branch.
     */
    public static CMDNAVI parseNavAction(String text, String intent, String via, String routeCondition, boolean isNavi) {
        Matcher m_exit_nav_1 = CMD_EXIT_NAV_1.matcher(text);
        Matcher m_exit_nav_2 = CMD_EXIT_NAV_2.matcher(text);
        Matcher m_exit_nav_3 = CMD_EXIT_NAV_3.matcher(text);
        Matcher m_exit_nav_4 = CMD_EXIT_NAV_4.matcher(text);
        Matcher m_exit_nav_5 = CMD_EXIT_NAV_5.matcher(text);
        Matcher m_open_traffic = CMD_OPEN_TRAFFIC.matcher(text);
        Matcher m_close_traffic = CMD_CLOSE_TRAFFIC.matcher(text);
        Matcher m_open_tts = CMD_OPEN_TTS.matcher(text);
        Matcher m_close_tts = CMD_CLOSE_TTS.matcher(text);
        Matcher m_again_plan = CMD_AGAIN_PLAN.matcher(text);
        Matcher m_switch_night = CMD_SWITCH_NIGHT.matcher(text);
        Matcher m_switch_day = CMD_SWITCH_DAY.matcher(text);
        Matcher m_map_enlarge1 = CMD_MAP_ENLARGE.matcher(text);
        Matcher m_map_enlarge2 = CMD_MAP_ENLARGE_2.matcher(text);
        Matcher m_map_reduce1 = CMD_MAP_REDUCE.matcher(text);
        Matcher m_map_reduce2 = CMD_MAP_REDUCE_2.matcher(text);
        Matcher m_preview_route1 = PREVIEW_ROUTE_1.matcher(text);
        Matcher m_preview_route2 = PREVIEW_ROUTE_2.matcher(text);
        Matcher m_preview_route3 = PREVIEW_ROUTE_3.matcher(text);
        Matcher m_preview_route4 = PREVIEW_ROUTE_4.matcher(text);
        Matcher m_preview_route5 = PREVIEW_ROUTE_5.matcher(text);
        Matcher m_preview_route6 = PREVIEW_ROUTE_6.matcher(text);
        Matcher m_route_preview = NAV_ROUTE_PREVIEW.matcher(text);
        Matcher m_add_volume1 = ADD_VOLUME_PATTERN_1.matcher(text);
        Matcher m_add_volume2 = ADD_VOLUME_PATTERN_2.matcher(text);
        Matcher m_delete_volume1 = DELETE_VOLUME_PATTERN_1.matcher(text);
        Matcher m_delete_volume2 = DELETE_VOLUME_PATTERN_2.matcher(text);
        Matcher m_head_up = NAV_HEAD_UP.matcher(text);
        Matcher m_north_up = NAV_NORTH_UP.matcher(text);
        Matcher m_nav_3d_mode = NAV_3D_MODE.matcher(text);

        // These route-preference patterns come from SlaverRouteSelect and are matched against the
        // spoken text.
        Matcher m_avoid_jam = SlaverRouteSelect.SWITCH_AVOID_JAM.matcher(text);
        Matcher m_avoid_high_way = SlaverRouteSelect.SWITCH_AVOID_HIGH_WAY.matcher(text);
        Matcher m_high_way_first = SlaverRouteSelect.SWITCH_HIGH_WAY_FIRST.matcher(text);
        Matcher m_avoid_cost = SlaverRouteSelect.SWITCH_AVOID_COST.matcher(text);

        // The same four preferences are also checked against routeCondition using MapHelper
        // patterns, so either source can select a replan variant.
        Matcher m_route_avoid_jam = MapHelper.ROUTE_CONDITION_AVOID_JAM.matcher(routeCondition);
        Matcher m_route_avoid_high_way = MapHelper.ROUTE_CONDITION_AVOID_HIGH_WAY.matcher(routeCondition);
        Matcher m_route_high_way = MapHelper.ROUTE_CONDITION_HIGH_WAY.matcher(routeCondition);
        Matcher m_route_avoid_cost = MapHelper.ROUTE_CONDITION_AVOID_COST.matcher(routeCondition);

        Matcher m_forward_predict = NAV_FORWARD.matcher(text);
        Matcher m_current_location1 = CMD_QUERY_CURRENT_LOCATION.matcher(text);
        Matcher m_current_location2 = CMD_QUERY_CURRENT_LOCATION_2.matcher(text);
        Matcher m_current_location3 = CMD_QUERY_CURRENT_LOCATION_3.matcher(text);
        Matcher m_collect_current_poi1 = CMD_COLLECT_CURRENT_POI.matcher(text);
        Matcher m_collect_current_poi2 = CMD_COLLECT_CURRENT_POI_2.matcher(text);
        Matcher m_collect_end_poi = CMD_COLLECT_END_POI.matcher(text);
        // The exit check comes first, so an exit request, whether from the intent or the text,
        // overrides every other command.
        boolean isExitNavi = "CANCEL_MAP".equalsIgnoreCase(intent)
                || m_exit_nav_1.matches() || m_exit_nav_2.matches() || m_exit_nav_3.matches()
                || m_exit_nav_4.matches() || m_exit_nav_5.matches();
        if (isExitNavi) {
            return CMDNAVI.EXIT_NAVI;
        } else if (m_open_traffic.matches()) {
            return CMDNAVI.OPEN_TRAFFIC;
        } else if (m_close_traffic.matches()) {
            return CMDNAVI.CLOSE_TRAFFIC;
        } else if (m_open_tts.matches()) {
            return CMDNAVI.OPEN_TTS;
        } else if (m_close_tts.matches()) {
            return CMDNAVI.CLOSE_TTS;
        } else if (m_route_preview.matches() || ("NAVI_INFO".equals(intent) && "VIA_INFO".equals(via))) {
            return CMDNAVI.PREVIEW_ROUTE;
        } else if ("REROUTE".equalsIgnoreCase(intent) || m_again_plan.matches()) {
            return CMDNAVI.AGAIN_PLAN;
        } else if (m_avoid_jam.matches() || m_route_avoid_jam.matches()) {
            return CMDNAVI.AGAIN_PLAN_AVOID_JAM;
        } else if (m_avoid_high_way.matches() || m_route_avoid_high_way.matches()) {
            return CMDNAVI.AGAIN_PLAN_AVOID_HIGH_SPEED;
        } else if (m_high_way_first.matches() || m_route_high_way.matches()) {
            return CMDNAVI.AGAIN_PLAN_HIGH_SPEED;
        } else if (m_avoid_cost.matches() || m_route_avoid_cost.matches()) {
            return CMDNAVI.AGAIN_PLAN_AVOID_COST;
        } else if (m_switch_night.matches()) {
            return CMDNAVI.SWITCH_NIGHT;
        } else if (m_switch_day.matches()) {
            return CMDNAVI.SWITCH_DAY;
        } else if ("ZOOM_IN".equalsIgnoreCase(intent) || m_map_enlarge1.matches() || m_map_enlarge2.matches()) {
            return CMDNAVI.MAP_ENLARGE;
        } else if ("ZOOM_OUT".equalsIgnoreCase(intent) || m_map_reduce1.matches() || m_map_reduce2.matches()) {
            return CMDNAVI.MAP_REDUCE;
        } else if (m_preview_route1.matches() || m_preview_route2.matches() || m_preview_route3.matches()
                || m_preview_route4.matches() || m_preview_route5.matches() || m_preview_route6.matches()
                || (("NAVI_INFO".equals(intent) || "USR_POI_QUERY".equals(intent))
                && ("TIME_REMAIN".equals(via) ||
                "DISTANCE_REMAIN".equals(via)))) {
            return CMDNAVI.PREVIEW_TIME_DISTANCE;
        } else if (m_add_volume1.matches() || m_add_volume2.matches()) {
            return CMDNAVI.VOLUME_ENLARGE;
        } else if (m_delete_volume1.matches() || m_delete_volume2.matches()) {
            return CMDNAVI.VOLUME_REDUCE;
        } else if (m_nav_3d_mode.matches()) {
            return CMDNAVI.NAV_3D_MODEL;
        } else if ("VIEW_TRANS_2D_HEAD_UP".equalsIgnoreCase(intent) || m_head_up.matches()) {
            return CMDNAVI.HEAD_UP;
        } else if ("VIEW_TRANS_2D_NORTH_UP".equalsIgnoreCase(intent) || m_north_up.matches()) {
            return CMDNAVI.NORTH_UP;
        } else if (m_forward_predict.matches()) {
            return CMDNAVI.READ_NAVI_INFO;
        } else if (("LOCATE".equalsIgnoreCase(intent) && isNavi) ||
                m_current_location1.matches() || m_current_location2.matches() || m_current_location3.matches()) {
            return CMDNAVI.QUERY_CURRENT_LOCATION;
        } else if (m_collect_current_poi1.matches() || m_collect_current_poi2.matches()) {
            return CMDNAVI.COLLECT_CURRENT_POI;
        } else if (m_collect_end_poi.matches()) {
            return CMDNAVI.COLLECT_END_POI;
        }
        // Null signals that no pattern or intent matched, so callers must handle a null result.
        return null;
    }
}
