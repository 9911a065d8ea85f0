// Stand-in for the host platform's data entity: a map of values named by property.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    /** Reads a value; a dotted name that is not a key of its own walks through references. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = host.Refs.follow(this, name.substring(0, dot), get(name.substring(0, dot)), name.substring(dot + 1));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        if (type.isEntry(name)) {
            DynamicObjectCollection entry = new DynamicObjectCollection(type.getEntryType(name), this);
            values.put(name, entry);
            return entry;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        // a field never set reads as its default (a new record's id 0, a text field "")
        Object field = type.getProperties().get(name);
        return field instanceof kd.bos.entity.property.FieldProp ? ((kd.bos.entity.property.FieldProp) field).getDefValue() : null;
    }

    public Object get(int index) {
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return v;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        type.addProperty(name, value);
    }

    public Map<String, Object> values() {
        return values;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? ((DynamicObject) v).getString("id") : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return host.Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof Number || v instanceof DynamicObject && ((DynamicObject) v).values().keySet().equals(java.util.Set.of("id"))) {
            // a reference held by id reads as the referenced row, as the platform loads it
            Object row = host.Refs.follow(this, name, v, "");
            v = row instanceof DynamicObject && row != v ? host.Store.copy((DynamicObject) row) : v;
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection entry = new DynamicObjectCollection(type.getEntryType(name), this);
        values.put(name, entry);
        type.addProperty(name, entry);
        return entry;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public Object getPkValue() {
        return get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** The value of the property at this position, as text. */
    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof DynamicObject ? ((DynamicObject) v).getString("id") : v.toString();
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The value of the property at this position as a long (position 0 is the id). */
    public long getLong(int index) {
        Object v = index == 0 && values.containsKey("id") ? values.get("id") : get(index);
        return v == null ? 0L : v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : Long.parseLong(v.toString());
    }

    // A data entity goes to JSON (a page cache, say) as its values, and comes back from it as a map.
    static {
        com.alibaba.fastjson.serializer.SerializeConfig.getGlobalInstance().put(DynamicObject.class,
            (com.alibaba.fastjson.serializer.ObjectSerializer) (serializer, object, fieldName, fieldType, features) ->
                serializer.write(((DynamicObject) object).values()));
    }
}
