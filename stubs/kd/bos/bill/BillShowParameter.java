// Stand-in for the host platform's BillShowParameter.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private boolean showTitle = true;

    public Object getPkId() {
        // A bill opened by the scenario carries its pk as the "pkId" custom parameter.
        return pkId != null ? pkId : getCustomParam("pkId");
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        setCustomParam("pkId", pkId);
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    /** A bill show parameter from a map: formId, pkId, status and the rest as custom params. */
    public static FormShowParameter createFormShowParameter(java.util.Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        params.forEach((k, v) -> {
            if ("formId".equals(k)) {
                parameter.setFormId((String) v);
            } else if ("pkId".equals(k)) {
                parameter.setPkId(v);
            } else {
                parameter.setCustomParam(k, v);
            }
        });
        return parameter;
    }
}
