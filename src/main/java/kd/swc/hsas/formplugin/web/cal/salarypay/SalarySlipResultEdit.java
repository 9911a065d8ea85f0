/*
 * Shows the result of a salary slip release. Before data binding, it writes the msg custom
 * parameter passed by the opening form into the ftitle label.
 */
package kd.swc.hsas.formplugin.web.cal.salarypay;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 工资薪资投放结果
 * 
 *
 */
public class SalarySlipResultEdit extends SWCDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String msg = (String) formShowParameter.getCustomParam("msg");
        Label label = (Label) this.getControl("ftitle");
        label.setText(msg);
    }
}
