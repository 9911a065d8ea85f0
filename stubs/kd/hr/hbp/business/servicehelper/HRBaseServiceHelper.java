// Stand-in for the shared library's HRBaseServiceHelper.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper() {
    }

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The first whole row of the entity that passes the filter, or null. */
    public kd.bos.dataentity.entity.DynamicObject loadDynamicObject(kd.bos.orm.query.QFilter filter) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = host.Store.find(entityName, filter);
        return rows.isEmpty() ? null : host.Store.copy(rows.get(0));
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
