package kd.swc.hsas.business.cal.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStatusEnum;

/**
 * The details of a calculation run (hsas_caldetail: record, caltable, calstatus, failtype, message).
 */
public class CalDetailHelper {

    /**
     * The failed details of a run counted by failure stage: "1" parse, "2" fetch, "3" calculation,
     * "4" save. Stages with no failure are left out.
     */
    public Map<String, Integer> queryCalDetail(Long recordId) {
        Map<String, Integer> counts = new HashMap<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        DynamicObject[] details = helper.query("id,failtype", new QFilter[] {new QFilter("record", "=", recordId),
            new QFilter("calstatus", "=", CalStatusEnum.FAIL.getCode())});
        for (DynamicObject detail : details) {
            counts.merge(detail.getString("failtype"), 1, Integer::sum);
        }
        return counts;
    }
}
