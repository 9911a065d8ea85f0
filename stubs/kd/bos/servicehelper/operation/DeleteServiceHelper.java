// Stand-in for the host platform's delete service: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import host.Store;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }

    public static void delete(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks) {
        Store.delete(type.getName(), new QFilter("id", QCP.in, Arrays.asList(pks)));
    }
}
