package net.fennora.sytaren.navi;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

/**
 * Context for a map view shown on the car's screen (a Presentation): resources and inflation come
 * from the display's context, while the map SDK's long-lived objects get the application context
 * so they do not hold on to the presentation.
 */
public class MapContextWrapper extends ContextWrapper {
    private LayoutInflater inflater;

    public MapContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Context getApplicationContext() {
        Context app = getBaseContext().getApplicationContext();
        // Falls back to the base context, so callers never get null.
        return app != null ? app : getBaseContext();
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                // Cloned onto this wrapper and cached, so inflated views get this context.
                inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
            }
            return inflater;
        }
        // All other services come from the base context unchanged.
        return getBaseContext().getSystemService(name);
    }
}
