// Stand-in for the shared library's SWCShowFormServiceHelper.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.form.ShowType;
import kd.bos.form.FormShowParameter;
import java.util.List;

public class SWCShowFormServiceHelper {

    /** The operation result dialog: its title, summary and the failed rows' messages. */
    public static FormShowParameter getOperationResultParameter(String operateName, String message, List<String> failList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbp_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(operateName);
        parameter.setCustomParam("message", message);
        parameter.setCustomParam("failList", failList);
        return parameter;
    }

    /** The same dialog; the flag asks it to list the failures in a table. */
    public static FormShowParameter getOperationResultParameter(String operateName, String message, List<String> failList, boolean showTable) {
        FormShowParameter parameter = getOperationResultParameter(operateName, message, failList);
        parameter.setCustomParam("showTable", showTable);
        return parameter;
    }
}
