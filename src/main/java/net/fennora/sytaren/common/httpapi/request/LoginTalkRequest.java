package net.fennora.sytaren.common.httpapi.request;

/**
 * Talkie login of an SDK host user in a project.
 */
public class LoginTalkRequest extends BaseRequest {
    private LoginRequestOnSdk user;
    private String app_project;

    /**
     * Lower-case setter name; it sets the user field.
     */
    public void setuser(LoginRequestOnSdk user) {
        this.user = user;
    }

    public void setAppProject(String appProject) {
        this.app_project = appProject;
    }
}
