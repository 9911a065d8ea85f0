// Stand-in for the shared library's SWCShowFormServiceHelper.
package kd.swc.hsbp.business.servicehelper;

public class SWCShowFormServiceHelper {

    /** The modal operation-result form: its title and one line per failure. */
    public static kd.bos.form.FormShowParameter getOperationResultParameter(String operateName, String title, java.util.List<String> failList) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("swc_operationresult");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("operateName", operateName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("failList", failList);
        return parameter;
    }
}
