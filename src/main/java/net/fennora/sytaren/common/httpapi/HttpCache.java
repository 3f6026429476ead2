/*
 * Keeps an in-memory, process-wide cache of HTTP responses keyed by each API's cache key, with
 * each entry paired with an absolute expiry time. Both maps are synchronized wrappers, and every
 * compound step locks on mExpire so the two maps change together. Entries are dropped lazily in
 * get, in bulk by cleanExpireEntry, or per API by clearByApiName, which matches keys that begin
 * with the API name and a newline.
 */
package net.fennora.sytaren.common.httpapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.fennora.sytaren.utils.L;

public class HttpCache {

    public static final String TAG = "HttpCache";
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static HttpCache sInstance = new HttpCache();

    /**
     * mCache holds the responses and mExpire holds each key's expiry in epoch milliseconds; the
     * two maps are kept with the same key set.
     */
    private final Map<String, CacheEntry> mCache = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Long> mExpire = Collections.synchronizedMap(new HashMap<>());

    private HttpCache() {

    }

    public static HttpCache getInstance() {
        return sInstance;
    }

    /**
     * Pairs the parsed response, of any type, with the raw text it came from.
     */
    public static class CacheEntry {
        public Object JSonObject;
        public String RawString;
        public CacheEntry(Object json,String raw)
        {
            JSonObject = json;
            RawString = raw;
        }

    }

    /**
     * Expired keys are collected first and removed afterwards, because removing while iterating
     * the entry set would throw ConcurrentModificationException. Iterating a synchronizedMap view
     * also needs the manual lock held here.
     */
    public void cleanExpireEntry() {
        List<String> removeKey = new ArrayList<>();
        synchronized (mExpire) {
            Set<Entry<String, Long>> toExpireCache = mExpire.entrySet();
            for (Entry<String, Long> entry : toExpireCache) {
                // An entry whose expiry equals the current millisecond survives here, while get
                // treats it as expired because it uses >=.
                if (System.currentTimeMillis() > entry.getValue()) {
                    removeKey.add(entry.getKey());
                }
            }

            if (!removeKey.isEmpty()) {
                for (String key : removeKey) {
                    mExpire.remove(key);
                    mCache.remove(key);
                }
            }

            if (mExpire.size() != 0 || removeKey.size() !=0) {
                L.e(TAG, "Clean , total:" + mExpire.size() + ",remove:" + removeKey.size());
            }
        }
    }

    /**
     * Returns null on a miss, on expiry or on error, and removes an expired entry as a side
     * effect. A key with no expiry recorded counts as a miss.
     */
    public CacheEntry get(HttpApiBase apiBase) {

        try {
            String httpCacheKey = apiBase.getHttpCacheKey();

            synchronized (mExpire) {
                if (mExpire.containsKey(httpCacheKey)) {
                    Long t = mExpire.get(httpCacheKey);
                    if (t == null || System.currentTimeMillis() >= t) {
                        mCache.remove(httpCacheKey);
                        mExpire.remove(httpCacheKey);
                        return null;
                    } else {
                        L.e(TAG, "get response from cache:" + httpCacheKey);
                        return mCache.get(httpCacheKey);
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return null;

    }

    public void clearByApiName(HttpApiBase base) {
        try {
            // The trailing newline stops API "user" from also clearing keys of API "userInfo".
            String prefix = base.getApiName() + "\n";
            List<String> removeKey = new ArrayList<>();
            synchronized (mExpire) {
                Set<String> keys = mExpire.keySet();
                for (String key : keys) {
                    if (key.startsWith(prefix)) {
                        removeKey.add(key);
                    }
                }

                if (removeKey.size() > 0) {
                    for (String key : removeKey) {
                        mCache.remove(key);
                        mExpire.remove(key);
                        L.d(TAG, "remove:" + key);
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * cacheTime is in milliseconds. At time T a cacheTime of 60000 expires at T+60000, and a zero
     * or negative lifetime or empty raw text stores nothing.
     */
    public void put(HttpApiBase apiBase, long cacheTime, Object response, String rawString) {
        try {
            String httpCacheKey = apiBase.getHttpCacheKey();

            if (rawString == null || rawString.length() <= 0) {
                return;
            }

            if (cacheTime <= 0) {
                return;
            }
            // Both maps are updated under the same lock that get and the cleanup methods use, so
            // none of them sees one map updated without the other.
            synchronized (mExpire) {
                mCache.put(httpCacheKey, new CacheEntry(response, rawString));
                mExpire.put(httpCacheKey, System.currentTimeMillis() + cacheTime);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }
}
