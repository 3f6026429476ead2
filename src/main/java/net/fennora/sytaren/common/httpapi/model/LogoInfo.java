package net.fennora.sytaren.common.httpapi.model;

/**
 * Custom logo urls of the car desktop entry.
 */
public class LogoInfo {
    private String desktop_icon;
    /**
     * Both are urls as strings; the icons themselves are not held here.
     */
    private String extra_desktop_icon;

    public String getDesktop_icon() {
        return desktop_icon;
    }

    public String getExtra_desktop_icon() {
        return extra_desktop_icon;
    }
}
