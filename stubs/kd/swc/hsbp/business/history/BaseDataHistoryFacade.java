// Stand-in for the shared library's history facade: deletes history versions of a base data entity from the store.
package kd.swc.hsbp.business.history;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BaseDataHistoryFacade {
    private final String entity;

    public BaseDataHistoryFacade(String entity) {
        this.entity = entity;
    }

    /** Deletes the given version rows (a null row is skipped). */
    public void batchDeleteDataHis(List<DynamicObject> versions) {
        for (DynamicObject version : versions) {
            if (version != null) {
                DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "=", version.getPkValue())});
            }
        }
    }
}
