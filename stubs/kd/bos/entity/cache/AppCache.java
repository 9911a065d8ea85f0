// Stand-in for the host platform's application cache: regions of values kept in memory for the run.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class AppCache implements IAppCache {
    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, Object> values;

    private AppCache(String region) {
        values = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
    }

    public static IAppCache get(String region) {
        return new AppCache(region);
    }

    public static void clearAll() {
        REGIONS.clear();
    }

    /** A value of another type (say a JSON object seeded by a scenario) is converted through JSON. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        return JSON.parseObject(value instanceof String ? (String) value : JSON.toJSONString(value), type);
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
