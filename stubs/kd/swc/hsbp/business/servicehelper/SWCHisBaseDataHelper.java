// Stand-in for the shared library's history base-data helper: the entity's selectable fields from its stored type.
package kd.swc.hsbp.business.servicehelper;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;

public class SWCHisBaseDataHelper {
    public static String getSelectProperties(MainEntityType type) {
        String fields = type.getProperties().stream().filter(p -> !(p instanceof DynamicCollectionProperty))
            .map(p -> p.getName()).filter(n -> !"id".equals(n)).collect(Collectors.joining(","));
        return fields.isEmpty() ? "id" : "id," + fields;
    }
}
