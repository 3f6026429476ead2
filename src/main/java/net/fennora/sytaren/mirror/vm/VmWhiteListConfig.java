package net.fennora.sytaren.mirror.vm;

/**
 * Build-specific defaults of the twin space (VM) app lists.
 */
public interface VmWhiteListConfig {
    /**
     * Name of the configuration, for the log.
     */
    String getTag();

    /**
     * Apps offered for install into the VM before the server sends its list: a JSON array of
     * objects with app_name and package_name (see VmWhiteAppListHelper.convert).
     */
    String getDefaultPreInstallAppJson();
}
