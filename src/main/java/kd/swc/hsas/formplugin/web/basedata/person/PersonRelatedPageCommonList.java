/*
 * List plugin for a person's related child pages. The "status" parameter decides whether the add
 * button is shown, and a salary-parameter check, based on the person's data source, can then hide
 * adding and deleting. The person id is forwarded to bill forms opened for add, audit or edit,
 * where the edit plugin reads it. When the check fails, any operation other than "modify" is
 * cancelled, and the parent view is notified and refreshed. After a delete, the page closes once
 * the list has no rows left.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PersonRelatedPageCommonList extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Status "B" hides the add button, "A" and "C" show it, and any other value or an empty
        // status leaves it as designed.
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        if (!SWCStringUtils.isEmpty(status)) {
            switch (status) {
                case "B":
                    this.getView().setVisible(Boolean.FALSE, "baraddnew");
                    break;
                case "A":
                case "C":
                    this.getView().setVisible(Boolean.TRUE, "baraddnew");
                    break;
                default:
                    break;
            }
        }
        // This runs after the status switch, so a failed check hides the add button even when
        // status "A" or "C" has just shown it.
        checkSalaryParam();
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 传递值给单据
        BillShowParameter parameter = e.getParameter();
        String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
        BillOperationStatus billStatus = parameter.getBillStatus();
        // Only add, audit and edit openings receive the person id; other statuses such as view get
        // none.
        switch (billStatus) {
            case ADDNEW:
            case AUDIT:
            case EDIT:
                parameter.setCustomParam("personid", personId);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
        String dataSource = PersonSalaryParamCheckHelper.getDataSourceByPersonId(personId);
        ListView view = (ListView) this.getView();
        boolean checkResult = PersonSalaryParamCheckHelper.checkSalaryParam(dataSource, view.getBillFormId());
        // When the check fails, only "modify" is allowed through; every other operation key is
        // blocked.
        if (!checkResult && !"modify".equals(operateKey)){
            this.getView().getParentView().showTipNotification(PersonSalaryParamCheckHelper.getDataSourceConcreteDesc(dataSource));
            args.setCancel(true);
            IFormView parentView = this.getView().getParentView();
            // The parent refreshes itself, and sendFormAction pushes the parent's queued client
            // actions so the tip and refresh reach the page.
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 校验薪酬参数
     */
    private void checkSalaryParam(){
        String dataSource = PersonSalaryParamCheckHelper.getDataSourceByPersonId((String)this.getView().getFormShowParameter().getCustomParam("personid"));
        ListView view = (ListView) this.getView();
        String formId = view.getBillFormId();
        // The side-panel bank card form is checked under the main bank card form's id, so both
        // follow the same salary parameter.
        if ("hsas_perbankcard_sider".equals(formId)) {
            formId = "hsas_perbankcard";
        }
        boolean isAllowModify = PersonSalaryParamCheckHelper.checkSalaryParam(dataSource, formId);
        if (!isAllowModify){
            this.getView().setVisible(Boolean.FALSE, "baraddnew");
            // 薪酬相关子页面，隐藏新增及删除操作
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            ListOperationColumn opColunm = this.getControl("listoperationcolumnap");
            // In lookup mode the whole operation column is hidden; otherwise only its delete items
            // are removed below.
            if (listShowParameter.isLookUp() && null != opColunm){
                opColunm.setVisible(false);
            }
            if (null == opColunm) {
                return;
            }
            List<OperationColItem> opColunmItems = opColunm.getOperationColItems();
            // Both delete keys are removed, matching the two keys handled after an operation
            // completes.
            opColunmItems.removeIf(item -> "dodelete".equals(item.getOperationKey())
                    || "delete".equals(item.getOperationKey()));
            opColunm.setOperationColItems(opColunmItems);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 操作标志
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The view is updated before counting, so the size reflects the rows left after the
        // delete; zero rows closes the page.
        if ("delete".equals(operateKey) || "dodelete".equals(operateKey)) {
            this.getView().updateView();
            IListView iListView = (IListView) this.getView();
            int size = iListView.getCurrentListAllRowCollection().size();
            if (size==0) {
                this.getView().invokeOperation("close");
            }
        }
    }
}
