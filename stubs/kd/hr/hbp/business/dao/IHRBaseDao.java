// Stand-in for the shared library's data access object of one entity, over the host's store.
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IHRBaseDao {
    DynamicObject queryOne(String select, QFilter filter);

    DynamicObject queryOne(String select, QFilter[] filters);

    DynamicObject[] query(String select, QFilter filter);

    DynamicObject[] query(String select, QFilter[] filters);

    DynamicObjectCollection queryColl(String select, QFilter[] filters, String orderBy);
}
