// Stand-in for the host platform's IBaseDataService.
package kd.bos.service;

public interface IBaseDataService {
    /** The filter of base data (entity) that the organisation may use. */
    kd.bos.orm.query.QFilter getBaseDataFilter(String entity, Long orgId);
}
