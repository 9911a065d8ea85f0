// Stand-in for the job management application's service: the range of job levels or grades between two bounds.
package host.services.hjms;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class IHJMSService {
    private IHJMSService() {
    }

    /**
     * The levels (jobProp "joblevel", entity hbjm_joblevelhr) or grades ("jobgrade",
     * hbjm_jobgradehr) whose sequence lies between the low and the high bound's; a missing bound
     * leaves that side open.
     */
    public static QFilter getJobPropRangeQFilter(String highId, String lowId, String jobProp) {
        String entity = "joblevel".equals(jobProp) ? "hbjm_joblevelhr" : "hbjm_jobgradehr";
        DynamicObject high = highId == null ? null : Store.byId(entity, Long.valueOf(highId));
        DynamicObject low = lowId == null ? null : Store.byId(entity, Long.valueOf(lowId));
        QFilter filter = new QFilter("1", "=", 1);
        if (high != null) {
            filter.and(new QFilter("sequence", "<=", high.get("sequence")));
        }
        if (low != null) {
            filter.and(new QFilter("sequence", ">=", low.get("sequence")));
        }
        return filter;
    }
}
