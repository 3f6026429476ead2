/*
 * Holds a saved web page's title, URL and icon path as given to the constructor, nulls included;
 * nothing in the class changes them afterwards.
 */
package net.fennora.sytaren.entity;

/**
 * 收藏的网页：标题、网址、图标路径
 */
public class WebInfo {
    private String webTitle;
    private String webUrl;
    private String iconPath;

    public WebInfo(String webTitle, String webUrl, String iconPath) {
        this.webTitle = webTitle;
        this.webUrl = webUrl;
        this.iconPath = iconPath;
    }

    public String getWebTitle() {
        return webTitle;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getIconPath() {
        return iconPath;
    }
}
