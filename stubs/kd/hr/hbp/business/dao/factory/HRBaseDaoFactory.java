// Stand-in for the shared library's HRBaseDaoFactory: a data access object of an entity over the store.
package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;

public class HRBaseDaoFactory {

    public static HRBaseDao getInstance(String entity) {
        return new HRBaseDao(entity);
    }

    /** Reads of one entity; "field alias" selects name their column by the alias. */
    public static class HRBaseDao {
        private final String entity;

        HRBaseDao(String entity) {
            this.entity = entity;
        }

        public DynamicObject[] query(String select, QFilter... filters) {
            return queryColl(select, filters, null).toArray(new DynamicObject[0]);
        }

        public DynamicObject queryOne(String select, QFilter... filters) {
            DynamicObject[] rows = query(select, filters);
            return rows.length == 0 ? null : rows[0];
        }

        public DynamicObjectCollection queryColl(String select, QFilter[] filters, String orderBy) {
            String aliased = select.replaceAll("([\\w.]+)\\s+(?!as\\b)(\\w+)", "$1 as $2");
            return QueryServiceHelper.query(entity, aliased, filters, orderBy);
        }
    }
}
