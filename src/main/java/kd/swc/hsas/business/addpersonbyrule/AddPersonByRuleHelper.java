package kd.swc.hsas.business.addpersonbyrule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * AddPersonByRuleHelper: the salary-file history rows an add-person rule selects. A rule is a
 * filter-grid condition (rulecontent JSON) over the query entity hsas_salaryfilehisquery, which
 * joins salary-file history with the employment relation history (hsas_empposorgrelhis) and its
 * entry history (hsas_empposorgrelentryhis).
 */
public class AddPersonByRuleHelper {
    public static final String QUERY_ENTITY = "hsas_salaryfilehisquery";

    /**
     * The ids the rule selects among the history rows of a payroll group valid in the period
     * (bsed on or before its end, bsled on or after its start): "file" the salary-file history
     * ids, "emp" the employment relation history ids, "empent" their entry history ids.
     */
    public static Map<String, List<Long>> getHisIdMap(String ruleContent, Long payrollGroupId, Date startDate, Date endDate) {
        Map<String, List<Long>> ids = new HashMap<>(3);
        ids.put("file", new ArrayList<>());
        ids.put("emp", new ArrayList<>());
        ids.put("empent", new ArrayList<>());
        for (DynamicObject row : queryMatchingRows(ruleContent, payrollGroupId, startDate, endDate)) {
            addOnce(ids.get("file"), row.getLong("id"));
            addOnce(ids.get("emp"), row.getLong("hsas_empposorgrelhis.id"));
            addOnce(ids.get("empent"), row.getLong("hsas_empposorgrelentryhis.id"));
        }
        return ids;
    }

    /** The matching history rows, with the salary file (boid) and person of each. */
    public static DynamicObject[] queryMatchingRows(String ruleContent, Long payrollGroupId, Date startDate, Date endDate) {
        QFilter rule = PermCommonUtil.getQFilterFromFilterGridJsonStr(EntityMetadataCache.getDataEntityType(QUERY_ENTITY), ruleContent);
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(rule);
        filters.add(new QFilter("payrollgroup.id", "=", payrollGroupId));
        if (endDate != null) {
            filters.add(new QFilter("bsed", "<=", endDate));
        }
        if (startDate != null) {
            filters.add(new QFilter("bsled", ">=", startDate));
        }
        return new SWCDataServiceHelper(QUERY_ENTITY).query(null, filters.toArray(new QFilter[0]));
    }

    private static void addOnce(List<Long> ids, long id) {
        if (id != 0L && !ids.contains(id)) {
            ids.add(id);
        }
    }
}
