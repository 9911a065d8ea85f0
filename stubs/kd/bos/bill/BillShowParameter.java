// Stand-in for the host platform's bill show parameters: the form parameters plus the bill's primary key (also kept as custom param pkId) and whether the title shows.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private boolean showTitle = true;

    public Object getPkId() {
        return pkId;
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
}
