package net.fennora.sytaren.navi.speech.helper;

import android.text.TextUtils;

import java.util.Map;
import java.util.regex.Pattern;

import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.entity.MotoPathStrategy;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.speech.CMDNAVI;

/**
 * What the voice commands ask of the map: the route condition the engine names, whether a map is
 * on screen and in which follow state, where the car is, and which route preference is set.
 */
public class MapHelper {

    /**
     * Route conditions as the speech engine reports them.
     */
    public static final Pattern ROUTE_CONDITION_AVOID_JAM = Pattern.compile("^(AVOID_JAM|躲避拥堵|避免拥堵|避开拥堵)$");
    /**
     * Anchored by ^ and $, so a condition must equal one alternative: "HIGHWAY" matches HIGH_WAY
     * only, and "NO_HIGHWAY" matches AVOID_HIGH_WAY only.
     */
    public static final Pattern ROUTE_CONDITION_AVOID_HIGH_WAY = Pattern.compile("^(AVOID_HIGHWAY|NO_HIGHWAY|不走高速|避开高速|躲避高速)$");
    public static final Pattern ROUTE_CONDITION_HIGH_WAY = Pattern.compile("^(HIGHWAY_FIRST|HIGHWAY|高速优先|走高速)$");
    public static final Pattern ROUTE_CONDITION_AVOID_COST = Pattern.compile("^(AVOID_COST|NO_TOLL|少收费|避免收费|不走收费)$");

    private MapHelper() {
    }

    /**
     * Whether a map is on top; isContainSetting also counts the navigation setting page.
     */
    public static boolean isContainMap(boolean isContainSetting) {
        return VoiceBridge.getImpl().isContainMap(isContainSetting);
    }

    /**
     * "map", "lock", "head" and "navi3DModel" of the map on top.
     */
    public static Map<String, Boolean> getTopFollowOrNavMap() {
        return VoiceBridge.getImpl().getTopFollowOrNavMap();
    }

    /**
     * Where the car is, as text; empty when no position is known.
     */
    public static String getCurrentLocation() {
        LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
        // Without a position the result is empty, even if an address is cached.
        if (info == null) {
            return "";
        }
        // The proxy's address comes first; the position's own address is the fallback.
        String address = LocationProviderProxy.get().getAddress();
        if (TextUtils.isEmpty(address)) {
            address = info.address;
        }
        return address == null ? "" : address;
    }

    /**
     * Whether the preference the command asks for is already the one set.
     */
    public static boolean isCurrentStrategy(CMDNAVI command) {
        if (NaviDataManager.setting().isMotoType()) {
            MotoPathStrategy strategy = NaviDataManager.setting().getMotoSettings().getPathStrategy();
            // The motorcycle preferences are not asked about jams, so AGAIN_PLAN_AVOID_JAM is
            // never current for a motorcycle.
            switch (command) {
                case AGAIN_PLAN_AVOID_HIGH_SPEED:
                    return strategy.isAvoidHighSpeed();
                case AGAIN_PLAN_HIGH_SPEED:
                    return strategy.isPriorityHighSpeed();
                case AGAIN_PLAN_AVOID_COST:
                    return strategy.isAvoidCost();
                default:
                    return false;
            }
        }
        // Every other command is never current.
        PathStrategy strategy = NaviDataManager.setting().getCarSettings().getPathStrategy();
        switch (command) {
            case AGAIN_PLAN_AVOID_JAM:
                return strategy.isAvoidCongestion();
            case AGAIN_PLAN_AVOID_HIGH_SPEED:
                return strategy.isAvoidHighSpeed();
            case AGAIN_PLAN_HIGH_SPEED:
                return strategy.isPriorityHighSpeed();
            case AGAIN_PLAN_AVOID_COST:
                return strategy.isAvoidCost();
            default:
                return false;
        }
    }

    /**
     * Applies the route preference the command asks for to strategy: avoiding highways or tolls
     * clears "highways first" and the other way round; avoiding jams combines with everything.
     */
    public static void impPathByStrategy(PathStrategy strategy, CMDNAVI command) {
        // Changes strategy in place; applying it to a plan is left to the caller.
        if (strategy == null || command == null) return;
        // Example: after AVOID_COST and then HIGH_SPEED, only priorityHighSpeed is set.
        // avoidCongestion keeps its value under every command.
        switch (command) {
            case AGAIN_PLAN_AVOID_JAM:
                strategy.setAvoidCongestion(true);
                break;
            case AGAIN_PLAN_AVOID_HIGH_SPEED:
                strategy.setAvoidHighSpeed(true);
                strategy.setPriorityHighSpeed(false);
                break;
            case AGAIN_PLAN_AVOID_COST:
                strategy.setAvoidCost(true);
                strategy.setPriorityHighSpeed(false);
                break;
            case AGAIN_PLAN_HIGH_SPEED:
                strategy.setPriorityHighSpeed(true);
                strategy.setAvoidHighSpeed(false);
                strategy.setAvoidCost(false);
                break;
            default:
                break;
        }
    }
}
