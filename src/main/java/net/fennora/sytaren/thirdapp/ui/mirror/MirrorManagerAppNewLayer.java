package net.fennora.sytaren.thirdapp.ui.mirror;

import net.fennora.sytaren.layer.PhoneMirrorAppManagerLayer;

/**
 * The app manager page on the car: the same page as PhoneMirrorAppManagerLayer.
 */
public class MirrorManagerAppNewLayer extends PhoneMirrorAppManagerLayer {

    /**
     * Reports this class's own name, not the parent layer's tag.
     */
    @Override
    public String TAG() {
        return "MirrorManagerAppNewLayer";
    }
}
