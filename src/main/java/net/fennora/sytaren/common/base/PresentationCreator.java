/*
 * Builds a presentation for a connection, shows it and keeps it in a map so it can later be found
 * or dismissed by its integer key. createShowPresentation reuses the tracked presentation when it
 * is already on the requested Display. Otherwise it picks a presentation class from displayId,
 * projectionType and the client info, shows it, and records it only if showing succeeded.
 * releasePresentation and getPresentation read the same map, so they find entries stored under the
 * connectId passed at creation.
 */
package net.fennora.sytaren.common.base;

import android.app.Application;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;

import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.InstrumentPresentation;
import net.fennora.sytaren.mirror.MirrorPresentation;
import net.fennora.sytaren.mirror.VirtualMapPresentation;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;

/**
 * PresentationCreator creates, shows, tracks and releases the mirror presentations kept per id.
 */
class PresentationCreator {
    private static final String TAG = "PresentationCreator";
    /**
     * An entry is added only after _show() returns without throwing and is removed only after
     * dismiss() returns, so a present key maps to a presentation that was shown and not yet
     * released.
     */
    private final HashMap<Integer, MirrorBasePresentation> presentations = new HashMap<>();

    /**
     * Does nothing when no entry exists for the id; `from` is used only in the log line.
     */
    void releasePresentation(int displayId, final String from) {
        try {
            MirrorBasePresentation presentation = presentations.get(displayId);
            if (presentation != null) {
                presentation.dismiss();
                // Removal follows dismiss(), so if dismiss() throws, the entry stays in the map
                // and the Throwable is only logged.
                presentations.remove(displayId);
                L.d(TAG, String.format("releasePresentation %s from -> %s displayId:%s", presentation, from, displayId));
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    MirrorBasePresentation getPresentation(int displayId) {
        // Returns null when no presentation is tracked for this id.
        return presentations.get(displayId);
    }

    void createShowPresentation(Display display, final int connectId, final int displayId, final ProjectionType projectionType) {
        L.ps(TAG, "createShowPresentation: " + display + " ," + connectId + " ," + displayId + " projectionType:" + projectionType);
        MirrorBasePresentation presentation = presentations.get(connectId);
        if (presentation != null) {
            // If we already have a presentation for the route, but its display is not valid, then
            // dismiss the presentation.  We will recreate it below.
            try {
                // Display objects are compared by reference. If getDisplay() throws, the catch
                // leaves presentation non-null, so the existing one is kept and nothing new is
                // created.
                if (presentation.getDisplay() != display) {
                    L.i(TAG, "Dismissing presentation because the current route no longer "
                            + "has a presentation display.");
                    presentation.dismiss();
                    // Clearing the local sends control into the creation branch; the old map entry
                    // is overwritten by the put below once the new presentation shows.
                    presentation = null;
                }
            } catch (Throwable e) {
                L.e(TAG, e);
            }
        }
        if (presentation == null) {
            final Application application = MainApplication.getInstance();
            final int presentationStyle = R.style.PresentationDialog;
            // Show a new presentation for the video route.
            MirrorBasePresentation newPresentation;
            // 3 selects the instrument presentation when the client supports it
            if (displayId == 3) {
                // Client info comes from the car connection; null info, or info without virtual
                // instrument support, falls back to VirtualMapPresentation.
                ECP_C2P_CLIENT_INFO info = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getClientInfo();
                if (info != null && info.supportVirtualInstrument()) {
                    newPresentation = new InstrumentPresentation(application, display, presentationStyle, connectId);
                } else {
                    newPresentation = new VirtualMapPresentation(application, display, presentationStyle, connectId);
                }
            } else {
                // For any other displayId the projection type decides, for example displayId 1
                // with VIRTUAL_MAP gives a VirtualMapPresentation, while a null or any other type
                // gives a MirrorPresentation.
                if (projectionType == ProjectionType.VIRTUAL_MAP) {
                    newPresentation = new VirtualMapPresentation(application, display, presentationStyle, connectId);
                } else {
                    newPresentation = new MirrorPresentation(application, display, presentationStyle, connectId);
                }
            }
            try {
                // Only InvalidDisplayException is caught here; any other exception from _show()
                // propagates to the caller and nothing is recorded.
                newPresentation._show();
                // Keep track of the new presentation.
                presentations.put(connectId, newPresentation);
                L.d(TAG, newPresentation + " _show()");
            } catch (WindowManager.InvalidDisplayException ex) {
                // Maybe the display went away during initialization.
                L.e(TAG, ex, "Couldn't show presentation!  Display was removed in " + "the meantime.");
            }
        }
    }
}
