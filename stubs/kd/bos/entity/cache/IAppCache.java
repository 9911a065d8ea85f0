// Stand-in for the host platform's application cache: values kept by key (get, put, remove).
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
