// Stand-in for the host platform's base-data reference check: which of the given records some stored row
// of another entity points at (a reference field of that entity, by the scenario's "refs" or by type name).
package kd.bos.basedataref;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Refs;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;

public class BaseDataCheckRefrence {
    private boolean draftValidReference = true;

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    /** The referenced ones among the records, each with the first reference found. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] pks) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        String target = type.getName();
        for (String entity : Store.entities()) {
            if (entity.equals(target)) {
                continue;
            }
            for (DynamicObject row : Store.rows(entity)) {
                if (!draftValidReference && "A".equals(row.getString("status"))) {
                    continue;
                }
                scan(entity, null, row, target, pks, result);
            }
        }
        return result;
    }

    private static void scan(String entity, String table, DynamicObject row, String target, Object[] pks, Map<Object, BaseDataCheckRefrenceResult> result) {
        for (Map.Entry<String, Object> field : row.values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    scan(entity, field.getKey(), entryRow, target, pks, result);
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                boolean refersToTarget = target.equals(Refs.entity(field.getKey())) || target.equals(ref.getDataEntityType().getName());
                for (Object pk : pks) {
                    if (refersToTarget && host.Values.same(ref.getPkValue(), pk) && !result.containsKey(pk)) {
                        result.put(pk, new BaseDataCheckRefrenceResult(new BaseDataRefenceKey(entity, table == null ? entity : table, field.getKey())));
                    }
                }
            }
        }
    }
}
