// Stand-in for the shared library's page cache wrapper: typed values in the view's page cache, as JSON text.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class HRPageCache {
    private final IPageCache cache;

    public HRPageCache(IFormView view) {
        this.cache = view.getPageCache();
    }

    public void put(String key, Object value) {
        cache.put(key, value == null ? null : value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    public String get(String key) {
        return cache.get(key);
    }

    public <T> T get(String key, Class<T> type) {
        String text = cache.get(key);
        if (text == null) {
            return null;
        }
        return type == String.class ? type.cast(text) : JSON.parseObject(text, type);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
