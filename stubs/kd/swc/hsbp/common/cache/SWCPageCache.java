// Stand-in for the shared library's page cache: values kept as JSON text in a form page's cache.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {
    private final IPageCache cache;

    public SWCPageCache(IFormView view) {
        this.cache = view.getPageCache();
    }

    public SWCPageCache(String pageId) {
        this.cache = new kd.bos.mvc.cache.PageCache(pageId);
    }

    public <T> T get(String key, Class<T> type) {
        String json = cache.get(key);
        // a map comes back in the order its JSON text keeps
        return json == null ? null : JSON.parseObject(json, type, com.alibaba.fastjson.parser.Feature.OrderedField);
    }

    public String get(String key) {
        return get(key, String.class);
    }

    public void put(String key, Object value) {
        // dates are kept as text ("yyyy-MM-dd HH:mm:ss")
        cache.put(key, value == null ? null : JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd HH:mm:ss"));
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public void saveChanges() {
    }
}
