// Stand-in for the host platform's import log: a bos_importlog row in the store (billno = the import's key, data = JSON with "info" by part).
package kd.bos.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class ImportLogHelper {
    /** A new log for the import; returns its id. */
    public static Object create(String billNo, String name) {
        DynamicObject log = new DynamicObject(Store.type("bos_importlog"));
        long id = Store.newId();
        log.set("id", id);
        log.set("billno", billNo);
        log.set("name", name);
        log.set("data", new JSONObject().fluentPut("info", new JSONObject()).toJSONString());
        Store.save(log);
        return id;
    }

    /** Adds text to the log's "msg". */
    public static void append(Object logId, String text) {
        DynamicObject log = Store.byId("bos_importlog", logId);
        if (log != null) {
            JSONObject data = JSON.parseObject(log.getString("data"));
            data.put("msg", (data.getString("msg") == null ? "" : data.getString("msg")) + text);
            log.set("data", data.toJSONString());
            Store.save(log);
        }
    }

    /** Keeps one part's logger (as JSON) under data.info. */
    public static void putInfo(Object logId, String part, Object logger) {
        DynamicObject log = Store.byId("bos_importlog", logId);
        if (log != null) {
            JSONObject data = JSON.parseObject(log.getString("data"));
            data.getJSONObject("info").put(part, JSON.toJSON(logger));
            log.set("data", data.toJSONString());
            Store.save(log);
        }
    }
}
