// Host stand-in: which entity a reference field points to (the registry's refs, or the scenario's "refs"), so that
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

    /** The entity the scenario's own "refs" name for the field. */
    public static synchronized String declared(String field) {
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
        String entity = entity(owner.getDataEntityType().getName(), field);
        entity = entity != null || !(value instanceof DynamicObject) ? entity : ((DynamicObject) value).getDataEntityType().getName();
        DynamicObject row = entity == null || !Store.entities().contains(entity) ? null : Store.byId(entity, id);
        return row == null ? value : row;
    }

    public static String entity(String field) {
        return entity(null, field);
    }

    /** The scenario's own refs first, then the registry's refs of the owner entity, then its global ones. */
    public static synchronized String entity(String owner, String field) {
        return FIELDS.containsKey(field) ? FIELDS.get(field) : Registry.ref(owner, field);
    }

    public static Object resolve(String field, Object value) {
        return resolve(null, field, value);
    }

    public static synchronized Object resolve(String owner, String field, Object value) {
        String entity = entity(owner, field);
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
        // a field the scenario declares holds nothing for an unknown id; one only the registry knows keeps the value
        return row != null ? Store.copy(row) : FIELDS.containsKey(field) || value instanceof DynamicObjectCollection ? null : value;
    }
}
