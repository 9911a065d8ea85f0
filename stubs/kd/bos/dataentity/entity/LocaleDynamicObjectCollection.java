// Stand-in for the host platform's multi-language value: one row per language (localeid + the field's text).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private final String field;

    /** The value of a text field in the current language (zh_CN). */
    public LocaleDynamicObjectCollection(String field, String text) {
        super(new DynamicObjectType(field + "_l"), null);
        this.field = field;
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        row.set("localeid", "zh_CN");
        row.set(field, text);
        add(row);
    }

    public IDataEntityProperty getLocaleIdProperty() {
        return new DynamicProperty("localeid", String.class);
    }

    public Object getCurrentLocaleValue(IDataEntityProperty property) {
        return "zh_CN";
    }

    public DynamicObject getOrCreateItemByLocaleId(String localeId) {
        for (DynamicObject row : this) {
            if (localeId.equals(row.get("localeid"))) {
                return row;
            }
        }
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        row.set("localeid", localeId);
        add(row);
        return row;
    }

    @Override
    public String toString() {
        return isEmpty() ? "" : String.valueOf(get(0).get(field));
    }
}
