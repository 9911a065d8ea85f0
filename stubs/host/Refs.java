// Host stand-in: which entity a reference field points to (from the scenario's "refs"), so that
// setting an id on a model field holds the referenced row, and a dotted path reads the referenced
// row of the store, as the host's base-data fields do.
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Refs {
    private static final Map<String, String> FIELDS = new HashMap<>();

    private Refs() {
    }

    public static synchronized void clear() {
        FIELDS.clear();
    }

    public static synchronized void put(String field, String entity) {
        FIELDS.put(field, entity);
    }

    public static synchronized String entity(String field) {
        return FIELDS.get(field);
    }

    /**
     * What a dotted path walks through from a reference field: the value itself when it holds the next
     * field, else the referenced row of the store (a reference held by id, or a nested {id} only).
     */
    public static Object follow(DynamicObject owner, String field, Object value, String rest) {
        String next = rest.contains(".") ? rest.substring(0, rest.indexOf('.')) : rest;
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).values().get("id") : value instanceof Number ? value : null;
        if (id == null || value instanceof DynamicObject && ((DynamicObject) value).values().containsKey(next)) {
            return value;
        }
        com.alibaba.fastjson.JSONObject refs = Registry.entity(owner.getDataEntityType().getName()).getJSONObject("refs");
        String entity = refs == null ? null : refs.getString(field);
        entity = entity != null ? entity : Registry.section("refs").getString(field);
        entity = entity != null ? entity : entity(field);
        entity = entity != null || !(value instanceof DynamicObject) ? entity : ((DynamicObject) value).getDataEntityType().getName();
        DynamicObject row = entity == null || !Store.entities().contains(entity) ? null : Store.byId(entity, id);
        return row == null ? value : row;
    }

    public static synchronized Object resolve(String field, Object value) {
        String entity = FIELDS.get(field);
        if (entity != null && "".equals(value)) {
            return null;
        }
        if (value instanceof Object[]) { // a multi-select field: one row per id (fbasedataid_id, fbasedataid)
            DynamicObjectCollection rows = new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(field), null);
            for (Object id : (Object[]) value) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("fbasedataid_id", id);
                row.set("fbasedataid", entity == null ? null : Store.byId(entity, id));
                rows.add(row);
            }
            return rows;
        }
        if (entity == null || value == null || value instanceof DynamicObject || "".equals(value)) {
            return value;
        }
        DynamicObject row = Store.byId(entity, value);
        return row == null ? null : Store.copy(row);
    }
}
