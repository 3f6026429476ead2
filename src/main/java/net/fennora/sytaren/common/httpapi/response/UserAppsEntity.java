package net.fennora.sytaren.common.httpapi.response;

/**
 * One app of the user's app list to sync: where it stands and whether it is shown landscape.
 */
public class UserAppsEntity {
    /**
     * This class has only setters: the client fills it, and the field names are the JSON keys.
     */
    private String app_package_name;
    private String app_name;
    private int is_landscape;
    private int position;
    private int action;

    public void setApp_package_name(String app_package_name) {
        this.app_package_name = app_package_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setIs_landscape(int is_landscape) {
        this.is_landscape = is_landscape;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
