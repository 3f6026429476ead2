package net.fennora.sytaren.navi.view.entity;

/**
 * One entry of the horizontal navigation menu bar: icon and name.
 */
public class MenuBarItem {
    /**
     * Both fields are final, so an item never changes after construction.
     */
    private final int drawable;
    private final String name;

    public MenuBarItem(int drawable, String name) {
        this.drawable = drawable;
        this.name = name;
    }

    public int getDrawable() {
        return drawable;
    }

    public String getName() {
        return name;
    }
}
