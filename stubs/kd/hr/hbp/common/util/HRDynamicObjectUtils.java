// Stand-in for the shared library's data object helper: copies the values of one object into another.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {
    /** Copies every value of the source except its id (references and entries by value). */
    public static void copy(DynamicObject source, DynamicObject target) {
        if (source == null || target == null) {
            return;
        }
        source.values().forEach((k, v) -> {
            if (!"id".equals(k)) {
                target.set(k, v instanceof DynamicObject ? host.Store.copy((DynamicObject) v) : v);
            }
        });
    }
}
