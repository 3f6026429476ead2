/*
 * Holds an immutable snapshot of one VM app entry, copied field by field from a VMBridge install
 * record at construction. Later reassignments of that record's fields are not reflected here.
 */
package net.fennora.sytaren.ec.twinspace;

import net.fennora.sytaren.bridge.VMBridge;

/**
 * An app of the car's Android VM (twin space) as the host app sees it.
 */
public class TwinSpaceApp {
    public final String appName;
    public final String packageName;
    public final int versionCode;
    public final String versionName;
    public final int installState;
    public final String iconPath;
    public final int type;
    public final long size;
    public final int ecpAppPage;

    /**
     * A null info throws at once.
     */
    public TwinSpaceApp(VMBridge.InstallAppInfo info) {
        this.appName = info.appName;
        this.packageName = info.packageName;
        this.versionCode = info.versionCode;
        this.versionName = info.versionName;
        // installState comes from the record's vmInstallState field, the only copied field whose
        // name differs.
        this.installState = info.vmInstallState;
        this.iconPath = info.iconPath;
        this.type = info.type;
        this.size = info.size;
        this.ecpAppPage = info.ecpAppPage;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "TwinSpaceApp{" + appName + ", " + packageName + ", state " + installState + ", page " + ecpAppPage + "}";
    }
}
