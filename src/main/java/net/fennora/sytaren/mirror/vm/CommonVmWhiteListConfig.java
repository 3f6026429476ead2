package net.fennora.sytaren.mirror.vm;

/**
 * Defaults of the standard build: no app is offered for install before the server's list comes.
 */
public class CommonVmWhiteListConfig implements VmWhiteListConfig {

    @Override
    public String getTag() {
        return "CommonVmWhiteListConfig";
    }

    @Override
    public String getDefaultPreInstallAppJson() {
        // This must stay a valid JSON array; the empty one gives no apps.
        return "[]";
    }
}
