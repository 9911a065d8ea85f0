// Stand-in for the shared library's data service of one entity, over the host's store.
// Stand-in for the shared library's HRBaseServiceHelper.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, select, filters);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, select, filters, orderBy);
    }

    public DynamicObject queryOne(String select, QFilter filter) {
        return queryOne(select, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        DynamicObject[] rows = query(select, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String select, Object pk) {
        return queryOne(select, new QFilter("id", QCP.equals, pk));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(null, new QFilter("id", QCP.equals, pk));
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, select, filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }
}
