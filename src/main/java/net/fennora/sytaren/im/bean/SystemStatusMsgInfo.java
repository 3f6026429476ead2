/*
 * Plain holder for one chat notification's title, content, kind, app name and package name. Title,
 * content and type are public fields, so callers may set them directly as well as through the
 * setters; type has no accessor.
 */
package net.fennora.sytaren.im.bean;

import net.fennora.sytaren.im.constants.MsgTypeEnum;

/**
 * A chat notification read from the phone's status bar, to show or send on to the car.
 */
public class SystemStatusMsgInfo {
    public String title;
    public String content;
    public MsgTypeEnum type;
    private String appName;
    private String packageName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
