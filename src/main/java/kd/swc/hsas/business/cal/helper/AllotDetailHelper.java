package kd.swc.hsas.business.cal.helper;

/**
 * AllotDetailHelper
 */
public class AllotDetailHelper {

    /** The number of the allocation bill an allocation detail went into (null when the detail is gone). */
    public static String queryBillNoByAllotDetailId(Long allotDetailId) {
        kd.bos.dataentity.entity.DynamicObject detail = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_allotdetail")
            .queryOne("id,allotbill", allotDetailId);
        return detail == null ? null : detail.getString("allotbill");
    }

    /** An allocation feedback row (hsas_allotfeedback), or null when it is gone. */
    public static kd.bos.dataentity.entity.DynamicObject queryFeedbackByPkId(String select, Long pkId) {
        return new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_allotfeedback").queryOne(select, pkId);
    }
}
