// Host stand-in: which entity a reference field points to (from the scenario's "refs"), so that
// setting an id on a model field holds the referenced row, as the host's base-data fields do.
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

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

    public static synchronized Object resolve(String field, Object value) {
        String entity = FIELDS.get(field);
        if (entity != null && "".equals(value)) {
            return null;
        }
        if (entity == null || value == null || value instanceof DynamicObject || "".equals(value)) {
            return value;
        }
        DynamicObject row = Store.byId(entity, value);
        return row == null ? null : Store.copy(row);
    }
}
