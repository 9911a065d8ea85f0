// Stand-in for the shared library's application cache: values kept by key, optionally with a time-out.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);

    /** Keeps a value for a number of seconds (the stand-in keeps it for the run). */
    void put(String key, Object value, int timeoutSeconds);
}
