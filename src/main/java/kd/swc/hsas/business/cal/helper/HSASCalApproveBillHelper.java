package kd.swc.hsas.business.cal.helper;

/**
 * HSASCalApproveBillHelper
 */
public class HSASCalApproveBillHelper {
    /**
     * The calculation records of the given tasks that sit on an approval bill (hsas_approvebill, entry
     * calentryentity) in the given approve status, each mapped to 1.
     */
    public java.util.Map<Long, Integer> getMatchCalTableIds(java.util.List<Long> calTaskIds, String approveStatus) {
        java.util.Map<Long, Integer> result = new java.util.HashMap<>(16);
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("calentryentity.caltask", "in", calTaskIds);
        filter.and("approvestatus", "=", approveStatus);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("hsas_approvebill",
            "id,calentryentity.caltableid", new kd.bos.orm.query.QFilter[] {filter})) {
            result.put(row.getLong("calentryentity.caltableid"), 1);
        }
        return result;
    }

    /** Each calculation record of the task that sits on an approval bill, mapped to that bill's id. */
    public java.util.Map<Long, Long> getApproveBillIdMap(Long calTaskId) {
        java.util.Map<Long, Long> result = new java.util.HashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("hsas_approvebill",
            "id,calentryentity.caltableid", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("calentryentity.caltask", "=", calTaskId)})) {
            result.put(row.getLong("calentryentity.caltableid"), row.getLong("id"));
        }
        return result;
    }
}
