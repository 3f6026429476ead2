package net.fennora.sytaren.common.httpapi;

/**
 * Holds the SDK key that the PSN calls sign with and send as X-SDK-KEY. KeyConfig.preInit sets
 * it from the key the host app passes to EcManager.
 */
public class PSNCache {
    private static final PSNCache sCache = new PSNCache();

    /**
     * Stays "" until preInit runs.
     */
    private String psnKey = "";

    private PSNCache() {
    }

    public static PSNCache getCache() {
        return sCache;
    }

    public void preInit(String key) {
        // null becomes "", so getPsnKey never returns null. Readers that copied the key before
        // preInit keep "".
        psnKey = key == null ? "" : key;
    }

    public String getPsnKey() {
        return psnKey;
    }
}
