package net.fennora.sytaren.navi.layer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fennora.sytaren.navi.layer.helper.UserMarkerHelper;
import net.fennora.sytaren.utils.L;

/**
 * The room-member marker helpers of the maps now on the car's screens (the map layer, the
 * guidance map, the car's own map view), each under the name of the screen that added it, so a
 * room-wide action (show all members) reaches every map.
 */
public class MirrorTalkActionManager {
    private static final String TAG = "MirrorTalkActionManager";
    private static final MirrorTalkActionManager INSTANCE = new MirrorTalkActionManager();
    /**
     * LinkedHashMap keeps adding order, so onSeeAll reaches maps in that order; adding a helper
     * again only replaces its screen name.
     */
    private final Map<UserMarkerHelper, String> actions = new LinkedHashMap<>();

    private MirrorTalkActionManager() {
    }

    public static MirrorTalkActionManager getInstance() {
        return INSTANCE;
    }

    /**
     * All methods lock this instance, so adding or removing from another thread cannot change the
     * map during onSeeAll's loop.
     */
    public synchronized void addMirrorTalkieAction(UserMarkerHelper helper, String from) {
        // A null helper is ignored.
        if (helper == null) return;
        L.d(TAG, "add " + from);
        actions.put(helper, from);
    }

    public synchronized void removeMirrorTalkieAction(UserMarkerHelper helper) {
        actions.remove(helper);
    }

    /** Forgets every registered helper (the car disconnected and its maps are gone). */
    public synchronized void clearMirrorTalkieAction() {
        actions.clear();
    }

    /** Shows all room members on every registered map. */
    public synchronized void onSeeAll() {
        for (UserMarkerHelper helper : actions.keySet()) {
            // Every registered map gets the same call with false.
            helper.onSeeAllClick(false);
        }
    }

    public synchronized int size() {
        return actions.size();
    }
}
