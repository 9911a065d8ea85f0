/*
 * Fills the person edit page before binding: phone and email come from "personalinfo", admin org
 * and position from "empposinfo", and job from "empposinfoent". Birthday edits are passed to
 * PersonHelper. After a successful "saveafteraudit" or "donothing" operation, the page switches to
 * view status and refreshes.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.person.PersonHelper;

/**
 * 基础人力页面，员工同步编辑插件
 */
public class PersonSyncEdit extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObject personalInfo = dataEntity.getDynamicObject("personalinfo");
        DynamicObject empPosInfo = dataEntity.getDynamicObject("empposinfo");
        DynamicObject empPosInfoEnt = dataEntity.getDynamicObject("empposinfoent");
        // Each nested object may be null, and its fields are copied only when it is present.
        if (null != personalInfo) {
            dataModel.setValue("phone", personalInfo.get("phone"));
            dataModel.setValue("peremail", personalInfo.get("peremail"));
        }
        if (null != empPosInfo) {
            // "adminorg.id" reads the id of the referenced record, so the page field is set by id.
            dataModel.setValue("adminorg", empPosInfo.get("adminorg.id"));
            dataModel.setValue("position", empPosInfo.get("position.id"));
        }
        if (null != empPosInfoEnt) {
            dataModel.setValue("job", empPosInfoEnt.get("job.id"));
        }

    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "birthday":
                // Only the first change-set entry is read.
                ChangeData birthdayChangeData = e.getChangeSet()[0];
                Date birthday = (Date)birthdayChangeData.getNewValue();
                PersonHelper.setEmpPosInfoPageValue(this.getView(), "birthday", birthday);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate oprete = (FormOperate)args.getSource();
        String operName = oprete.getOperateKey();
        switch (operName) {
            case "saveafteraudit":
            case "donothing":
                // A failed operation leaves the page in its current status.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                    // sendFormAction pushes the status change and the refresh to the client.
                    this.getView().sendFormAction(this.getView());
                }
                break;
            default:
                break;
        }
    }
}
