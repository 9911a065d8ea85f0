// Stand-in for the shared HR library's data service of one entity: the first stored row that passes a filter.
package kd.hr.hbp.business.servicehelper;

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
}
