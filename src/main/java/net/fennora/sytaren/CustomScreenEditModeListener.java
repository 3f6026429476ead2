package net.fennora.sytaren;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The edit mode of the custom car home screens, shared by all of them: a screen that enters or
 * leaves edit mode reports it here and the others are told.
 */
public class CustomScreenEditModeListener {
    /**
     * Copy-on-write lets a listener register or clear the list while setEdit is notifying; the
     * running loop keeps the list it started with.
     */
    private static final List<OnModeChangeListener> sListeners = new CopyOnWriteArrayList<>();
    private static volatile boolean sEdit;

    public interface OnModeChangeListener {
        void onModeChange(boolean edit);
    }

    public static void registerModeChangeListener(OnModeChangeListener listener) {
        sListeners.add(listener);
    }

    /**
     * This does not reset the mode, so a later setEdit with the current mode still tells nobody.
     */
    public static void unRegisterAllChangeModeListener() {
        sListeners.clear();
    }

    /**
     * Tells every listener when the mode changes; the same mode again tells nobody.
     */
    public static void setEdit(boolean edit) {
        if (sEdit == edit) {
            return;
        }
        sEdit = edit;
        for (OnModeChangeListener listener : sListeners) {
            listener.onModeChange(edit);
        }
    }
}
