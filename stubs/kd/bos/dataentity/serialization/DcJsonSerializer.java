// Stand-in for the host platform's data-entity JSON serializer: a DynamicObject to JSON text and back (dates, references and entries kept).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public String serializeToString(Object obj, Object option) {
        return JSON.toJSONString(write(obj));
    }

    /** Reads the text into the given object (or a new one of the binder's type) and returns it. */
    public Object deserializeFromString(String text, Object target) {
        DynamicObject obj = target instanceof DynamicObject ? (DynamicObject) target : new DynamicObject(binder.getType());
        read(JSON.parseObject(text, Feature.OrderedField), obj);
        return obj;
    }

    private static Object write(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) v).values().forEach((k, x) -> map.put(k, write(x)));
            return map;
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(x -> list.add(write(x)));
            return list;
        }
        if (v instanceof Date) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("$date", ((Date) v).getTime());
            return map;
        }
        return v;
    }

    private static void read(JSONObject json, DynamicObject obj) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("$date")) {
                obj.set(e.getKey(), new Date(((JSONObject) v).getLongValue("$date")));
            } else if (v instanceof JSONObject) {
                DynamicObject ref = new DynamicObject(new DynamicObjectType(e.getKey()));
                read((JSONObject) v, ref);
                obj.set(e.getKey(), ref);
            } else if (v instanceof JSONArray) {
                DynamicObjectType entryType = obj.getDataEntityType().getEntryType(e.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(entryType, obj);
                for (Object x : (JSONArray) v) {
                    DynamicObject row = new DynamicObject(entryType);
                    read((JSONObject) x, row);
                    rows.add(row);
                }
                obj.set(e.getKey(), rows);
            } else {
                obj.set(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
        }
    }
}
