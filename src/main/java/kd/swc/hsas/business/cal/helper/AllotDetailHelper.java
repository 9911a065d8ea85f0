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

    /**
     * The result dialog of creating allot details: the counts message and the failures, with the task whose
     * feedback list (hsas_allotfeedback) holds the details.
     */
    public static kd.bos.form.FormShowParameter getOperationResultParameter(String message, java.util.List<String> failList, Long calTaskId) {
        kd.bos.form.FormShowParameter parameter = kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper.getOperationResultParameter(
            kd.bos.dataentity.resource.ResManager.loadKDString("生成费用分摊明细", "AllotDetailHelper_0", "swc-hsas-business"), message, failList);
        parameter.setCustomParam("calTaskId", calTaskId);
        parameter.setCustomParam("feedbackFormId", "hsas_allotfeedback");
        return parameter;
    }
}
