package net.fennora.sytaren.mirror;

import android.content.Context;
import android.view.Display;

/**
 * Presentation for the car's virtual instrument display (display 3, when the car supports it): it
 * shows the same map-only content as the virtual map display.
 */
public class InstrumentPresentation extends VirtualMapPresentation {

    public InstrumentPresentation(Context outerContext, Display display, int theme, int displayId) {
        // Same as the map presentation but for its tag.
        super(outerContext, display, theme, displayId);
    }

    @Override
    public String TAG() {
        // A tag of its own, so logs tell it apart from the map presentation.
        return "InstrumentPresentation";
    }
}
