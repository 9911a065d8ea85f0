/*
 * History block for salary structure data: the entity number is always "hsas_salarystru".
 * openHisPage opens that entity's history bill for the current record under this page, using the
 * "salaryfileid" custom parameter. That parameter must hold a numeric string, or parseLong throws.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import kd.bos.bill.BillShowParameter;
import kd.swc.hsas.business.salaryfile.SalaryMultiBoServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCHisBlockBaseDataEdit;

/**
 * <p>
 * 工资结构组件
 * </p>
 * 
 */
public class SalaryStruViewEdit extends SWCHisBlockBaseDataEdit {

    protected String convertEntityNumber(String entityNumber) {
        return "hsas_salarystru";
    }

    protected void openHisPage() {
        String entityNumber = "hsas_salarystru";
        Long boId = this.getModel().getDataEntity().getLong("id");
        String parentPageId = this.getView().getPageId();
        long salaryfileid = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("salaryfileid"));
        BillShowParameter showParam = SalaryMultiBoServiceHelper.getBaseShowParameter(boId, entityNumber, parentPageId, salaryfileid);
        this.getView().showForm(showParam);
    }
}
