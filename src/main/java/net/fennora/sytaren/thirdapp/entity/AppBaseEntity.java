package net.fennora.sytaren.thirdapp.entity;

/**
 * An app known by its package name; the ECP page under which the car launcher shows it follows
 * from that name.
 */
public class AppBaseEntity {
    /**
     * Phone app pages lie between this base and 200000; pages above 200000 are twin-space apps.
     */
    private static final int ECP_APP_PAGE_BASE = 100000;

    private String package_name;
    private int type;

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getEcpAppPage() {
        if (package_name == null) {
            return -1;
        }
        // Uses the low 16 bits of the name's hash, so pages run from 100000 to 165535. For
        // example, hash 0x12345 gives 100000 + 0x2345 = 109029. Different names can share a page.
        return ECP_APP_PAGE_BASE + (package_name.hashCode() & 0xFFFF);
    }
}
