// Stand-in for the shared library's application cache: the host's AppCache of the same region.
package kd.swc.hsbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class SWCAppCache implements ISWCAppCache {
    private final IAppCache cache;

    private SWCAppCache(String region) {
        this.cache = AppCache.get(region);
    }

    public static ISWCAppCache get(String region) {
        return new SWCAppCache(region);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return cache.get(key, type);
    }

    @Override
    public void put(String key, Object value) {
        cache.put(key, value);
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }

    /** A handle whose get(region) gives the region's cache; region "hsas" until then. */
    public SWCAppCache() {
        this("hsas");
    }
}
