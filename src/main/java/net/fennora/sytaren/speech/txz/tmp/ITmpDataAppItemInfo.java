package net.fennora.sytaren.speech.txz.tmp;

/**
 * A phone app the platform may name: its name, package and an extra alias.
 */
public class ITmpDataAppItemInfo {
    /**
     * All fields are fixed once the object is constructed.
     */
    private final String name;
    private final String packageName;
    private final String alias;

    public ITmpDataAppItemInfo(String name, String packageName, String alias) {
        this.name = name;
        this.packageName = packageName;
        this.alias = alias;
    }

    public String getName() { return name; }
    public String getPackageName() { return packageName; }
    public String getAlias() { return alias; }
}
