package net.fennora.sytaren.navi.layer.helper;

import android.content.Context;
import android.graphics.Rect;

import net.fennora.sytaren.navi.helper.bean.ImMultiUserMarker;

/**
 * The room members inside one screen cell of the car's map, drawn as one avatar pin with the
 * member count. The cell stays; remove() takes the pin off and forgets the members so the cell
 * can be filled again.
 */
public class MultiUserMarker extends ImMultiUserMarker {

    public MultiUserMarker(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Same as destroy(), under the name AroundMarker also uses.
     */
    public void remove() {
        destroy();
    }
}
