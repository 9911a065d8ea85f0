/*
 * Edit-form plugin for records that belong to a person. It gets the person id from the show
 * parameters and uses PersonSalaryParamCheckHelper to find that person's data source. It then asks
 * whether the salary parameters allow this kind of record to be changed. When they do not, saving
 * is cancelled with a tip, and the form is switched to view status once it has loaded. A new
 * record gets its person field filled from the parent view's parameters.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.EventObject;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 子页面通用编辑页
 */
public class PersonRelatedPageCommonEdit extends AbstractFormPlugin implements IBillPlugin{
    /**
     * 保存操作
     */
    private static final String OP_SAVE = "save";
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (OP_SAVE.equals(formOperate.getOperateKey())){
            // The person id comes from this form's own show parameters, which the list plugin
            // fills before opening the bill.
            String personId =(String) this.getView().getFormShowParameter().getCustomParam("personid");
            String dataSource = PersonSalaryParamCheckHelper.getDataSourceByPersonId(personId);
            boolean checkResult = PersonSalaryParamCheckHelper.checkSalaryParam(dataSource, this.getView().getEntityId());
            if (!checkResult){
                // The tip text describes the data source that blocked the save, and cancelling
                // stops the save from running.
                this.getView().showTipNotification(PersonSalaryParamCheckHelper.getDataSourceConcreteDesc(dataSource));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 将人员id赋值到值域
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            // Here the id is read from the parent view's parameters, unlike the save check, which
            // reads the form's own.
            String personId =(String) this.getView().getParentView().getFormShowParameter().getCustomParam("personid");
            if (!SWCStringUtils.isEmpty(personId)) {
                this.getModel().setValue("person", personId);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Status is forced to "A" on every load. The change flag is then reset so this
        // programmatic write is not treated as a user edit.
        this.getModel().setValue("status","A");
        // 重置数据变更标记
        getModel().setDataChanged(false);
        checkSalaryParam();
    }

    /**
     * 校验薪酬参数
     */
    private void checkSalaryParam(){
        // This assumes the parent is a list view. Its bill form id names the record type that the
        // salary parameters are checked against.
        IListView parentView = (IListView) this.getView().getParentView();
        String dataSource = PersonSalaryParamCheckHelper.getDataSourceByPersonId((String)this.getView().getFormShowParameter().getCustomParam("personid"));
        boolean isAllowModify = PersonSalaryParamCheckHelper.checkSalaryParam(dataSource, parentView.getBillFormId());
        if (!isAllowModify){
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }
}
