package kd.swc.hsas.business.formula;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Whether a formula page only shows its formula.
 */
public class FormulaViewServiceHelper {

    /**
     * True when the page is opened for viewing, or the formula is submitted (B) or audited (C): then the
     * editor is read-only and nothing may be inserted into it.
     */
    public static boolean isViewStatus(IDataModel model, IFormView view) {
        if (view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            return true;
        }
        String status = model.getDataEntity().getString("status");
        return "B".equals(status) || "C".equals(status);
    }
}
