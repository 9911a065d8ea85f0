// Stand-in for the host platform's base-data service: the filter of a base-data entity's rows that an org may use.
package kd.bos.service;

public interface IBaseDataService {

    /** The rows of a base-data entity that an org may use. */
    default kd.bos.orm.query.QFilter getBaseDataFilter(String entity, long orgId) {
        return kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
    }
}
