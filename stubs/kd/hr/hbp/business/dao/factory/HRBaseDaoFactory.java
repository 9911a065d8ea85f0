// Stand-in for the shared library's data access factory: one store-backed data access object per entity.
// Stand-in for the shared library's HRBaseDaoFactory.
package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;

public class HRBaseDaoFactory {
    public static IHRBaseDao getInstance(String entity) {
        return new IHRBaseDao() {
            @Override
            public DynamicObject queryOne(String select, QFilter filter) {
                return queryOne(select, new QFilter[] {filter});
            }

            @Override
            public DynamicObject queryOne(String select, QFilter[] filters) {
                DynamicObject[] rows = query(select, filters);
                return rows.length == 0 ? null : rows[0];
            }

            @Override
            public DynamicObject[] query(String select, QFilter filter) {
                return query(select, new QFilter[] {filter});
            }

            @Override
            public DynamicObject[] query(String select, QFilter[] filters) {
                return BusinessDataServiceHelper.load(entity, select, filters);
            }

            @Override
            public DynamicObjectCollection queryColl(String select, QFilter[] filters, String orderBy) {
                return QueryServiceHelper.query(entity, select, filters, orderBy);
            }
        };
    }
}
