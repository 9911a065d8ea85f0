/*
 * Keeps named values per thread, so each request thread sees only the values it set itself.
 */
package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前请求（线程）内的全局参数：按名称存取，线程之间互不可见
 */
public class GlobalParam {
    /**
     * withInitial gives each thread its own HashMap on first use, and entries stay until removed.
     */
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }

    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    public static void remove(String key) {
        PARAMS.get().remove(key);
    }
}
