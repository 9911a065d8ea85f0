package kd.swc.hsas.business.cal.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * The forms the calculation-period screens open: the period type form, the batch-generate dialog and its
 * result.
 */
public class CalShowFormServiceHelper {

    /** The period type form (hsas_calperiodtype) of a record, in a new tab under the given page id. */
    public static BaseShowParameter getCalPeriodForm(Object pkId, String pageId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hsas_calperiodtype");
        parameter.setPkId(pkId);
        parameter.setPageId(pageId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * The batch-generate dialog (hsas_calperiodgenerate) with the frequency, its start rule and the existing
     * periods ("calPeriod": their start and end dates as yyyy-MM-dd text, as parameters reach a form).
     */
    @SuppressWarnings("unchecked")
    public static FormShowParameter getBatchGenerateForm(Map<String, Object> params, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_calperiodgenerate");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if ("calPeriod".equals(entry.getKey()) && value instanceof List) {
                List<Map<String, String>> periods = new ArrayList<>();
                for (Map<String, Object> period : (List<Map<String, Object>>) value) {
                    Map<String, String> text = new HashMap<>(4);
                    period.forEach((k, v) -> text.put(k, v instanceof Date ? format.format((Date) v) : v == null ? null : String.valueOf(v)));
                    periods.add(text);
                }
                value = periods;
            }
            parameter.setCustomParam(entry.getKey(), value);
        }
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /** The batch-generate result (hsas_generateresult): title, row count, start date, outcome and the messages as HTML lines. */
    public static FormShowParameter getBatchGenerateResultForm(CloseCallBack closeCallBack, String title, int rowCount, Date startDate,
        boolean operationResult, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_generateresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("rowcount", rowCount);
        parameter.setCustomParam("startDate", startDate == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(startDate));
        parameter.setCustomParam("operationResult", operationResult);
        StringBuilder msg = new StringBuilder();
        for (String message : messages) {
            msg.append("<p>").append(message).append("</p>");
        }
        parameter.setCustomParam("msg", msg.toString());
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
