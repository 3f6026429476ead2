package net.fennora.sytaren.navi.virtual;

/**
 * Guidance page for round and simple-layout car screens; it shows the same guidance as
 * NaviContent.
 */
public class CircleNaviContent extends NaviContent {

    /**
     * Adds no behaviour of its own; everything comes from NaviContent.
     */
    public CircleNaviContent(IMapParent parent, boolean initNight) {
        super(parent, initNight);
    }
}
