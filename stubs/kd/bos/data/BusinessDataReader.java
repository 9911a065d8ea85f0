// Stand-in for the host platform's reader of referenced data: rows whose reference fields hold only an id get the stored row.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    public static void loadRefence(DynamicObject[] rows, DynamicObjectType type) {
        for (DynamicObject row : rows) {
            for (String field : new java.util.ArrayList<>(row.values().keySet())) {
                String entity = host.Refs.entity(field);
                Object v = row.get(field);
                if (entity != null && v != null && !(v instanceof DynamicObject)) {
                    DynamicObject ref = host.Store.byId(entity, v);
                    if (ref != null) {
                        row.set(field, ref);
                    }
                }
            }
        }
    }
}
