// Stand-in for the host platform's base-data service: the rows of an entity an org may use (its own or unassigned ones).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        QFilter filter = new QFilter("useorg.id", "=", orgId);
        filter.or(QFilter.isNull("useorg"));
        return filter;
    }
}
