/*
 * Server environments, each with a display description.
 */
package net.fennora.sytaren.common.debug;

/**
 * Server environment the app talks to.
 */
public enum EnvironmentType {
    ONLINE("正式环境"),
    PRE_ONLINE("预发布环境"),
    SANDBOX("测试环境");

    /**
     * Text for display only; selection and storage use name().
     */
    private final String description;

    EnvironmentType(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }
}
