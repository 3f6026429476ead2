package net.fennora.sytaren.navi.speech;

/**
 * A route chosen by voice: its 1-based position in the route list (-1 for the recommended one)
 * and the text spoken about it.
 */
public class NaviRouteSelectItem {
    /**
     * 1 is the first route in the list; -1 is not a position but the recommended route.
     */
    private int index;
    private String desc;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
