/*
 * History list for regular items. Opening a history list builds list parameters from the parent
 * page id, the entity "hsas_regularitem" and the record id. Opening a single history page first
 * loads the record's salary file link, so the bill page gets the salary file id as context. Delete
 * is given this page's id as an option variable.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.swc.hsas.business.salaryfile.SalaryMultiBoServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCHisBaseDataList;

public class SalaryFileRegularitemList extends SWCHisBaseDataList {

    protected void openHisListPageOne(Long id) {
        String parentPageId = this.getView().getPageId();
        ListShowParameter showParam = SalaryMultiBoServiceHelper.
            getBaseDataHisListShowParemeter(parentPageId, "hsas_regularitem", id);
        this.getView().showForm(showParam);
    }

    protected void openHisPage(Long id) {
        this.openHisPageWithEntityNumber(id, "hsas_regularitem");
    }

    /**
     * Queries only the "salaryfile" field of the record with the given id, then builds the bill
     * show parameters from that salary file's id together with the record id, entity and this page
     * id.
     */
    protected void openHisPageWithEntityNumber(Long id, String entityNumber) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
        DynamicObject bo = helper.queryOne("salaryfile", id);
        BillShowParameter showParam = SalaryMultiBoServiceHelper.
            getBaseShowParameter(id, entityNumber, this.getView().getPageId(), bo.getLong("salaryfile.id"));
        this.getView().showForm(showParam);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if("delete".equals(operateKey)) {
            formOperate.getOption().setVariableValue("pageId", this.getView().getPageId());
        }
    }
}
