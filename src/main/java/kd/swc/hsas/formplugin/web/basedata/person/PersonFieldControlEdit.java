/*
 * Form plugin for a payroll person record that reacts to the form's binding, its operations and
 * its field edits. On binding it puts a default portrait path into view-mode forms, shows the
 * modify button that matches the record's status, and hides both modify buttons when the
 * salary-parameter check for the personid custom parameter fails. The same check gates four
 * operation keys in beforeDoOperation. Edits to the credential type or number can derive the
 * birthday through setBirthDay. A birthday change is rejected by the age rule, or when it falls
 * after dates held on the parent view's personal info sub-form or on the person's position
 * records.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PersonFieldControlEdit extends AbstractFormPlugin {
    /**
     * Each of these four keys triggers the salary-parameter check in beforeDoOperation; the last
     * two also get their own extra step in the switch there.
     */
    private final static String OP_SAVE = "formsave";
    private final static String OP_EDIT = "edit";
    private final static String OP_MODIFY_AFTER_AUDIT="modifyafteraudit";
    private final static String OP_SAVE_AFTER_AUDIT="saveafteraudit";

    @Override
    public void beforeBindData(EventObject e) {
        // 查看状态下头像为空时显示默认头像
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // compareTo against VIEW is zero only in view status, so the default image path is written
        // into the model only for display and never on new or edit forms.
        if(status.compareTo(OperationStatus.VIEW)==0) {
            String portrait = this.getModel().getDataEntity().getString("headsculpture");
            if(SWCStringUtils.isEmpty(portrait)) {
                this.getModel().setValue("headsculpture", "/images/pc/emotion/default_person_82_82.png");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Visibility runs first and the salary check second, so a failed check can hide a button
        // that refreshAdvbarVisible has just shown.
        refreshAdvbarVisible();
        checkSalaryParam();
    }

    private void refreshAdvbarVisible() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A button is shown only in view status: status A reveals advbar_modify, status C reveals
        // advbar_modifyafteraudit, and any other status leaves both as the form defines them.
        if (OperationStatus.VIEW.equals(status)) {

            if ("A".equals(dynamicObject.getString("status"))) {
                this.getView().setVisible(Boolean.TRUE, "advbar_modify");
            }else if("C".equals(dynamicObject.getString("status"))){
                this.getView().setVisible(Boolean.TRUE,"advbar_modifyafteraudit");
            }
        }
    }

    /**
     * 校验薪酬参数，未通过时隐藏修改按钮
     */
    private void checkSalaryParam(){
        // The person id comes from the show parameter personid, not from the bound data entity, so
        // whoever opens this form must pass it; the cast expects a String.
        String personId = (String)this.getView().getFormShowParameter().getCustomParam("personid");
        CheckResult checkResult = PersonSalaryParamCheckHelper.getCheckResult(personId);
        //初始化薪酬参数错误
        if(!checkResult.isPass()){
            // Hiding both buttons at once covers whichever one refreshAdvbarVisible turned on.
            this.getView().setVisible(Boolean.FALSE,"advbar_modify", "advbar_modifyafteraudit");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // For these four keys the check from checkSalaryParam runs again; on failure the tip is
        // shown, the operation is cancelled, the parent view is told to run refresh, and
        // sendFormAction pushes that command through the parent view.
        if (OP_SAVE.equals(formOperate.getOperateKey()) || OP_EDIT.equals(formOperate.getOperateKey()) || OP_MODIFY_AFTER_AUDIT.equals(formOperate.getOperateKey()) || OP_SAVE_AFTER_AUDIT.equals(formOperate.getOperateKey())) {
            String personId = (String)this.getView().getFormShowParameter().getCustomParam("personid");
            CheckResult checkResult = PersonSalaryParamCheckHelper.getCheckResult(personId);
            //初始化薪酬参数错误
            if(!checkResult.isPass()){
                this.getView().showTipNotification(checkResult.getMessage());
                args.setCancel(true);
                IFormView parentView = this.getView().getParentView();
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
        // This switch runs after the check whatever its outcome, so it also runs for an operation
        // that was just cancelled.
        switch(formOperate.getOperateKey()){
            case OP_MODIFY_AFTER_AUDIT:
                String portrait = this.getModel().getDataEntity().getString("headsculpture");
                // An empty portrait, or the default path that beforeBindData puts in for view
                // mode, is reset to null before editing after audit, so the placeholder path is
                // not kept as the field's value.
                if(SWCStringUtils.isEmpty(portrait)|| SWCStringUtils.equals(portrait,"/images/pc/emotion/default_person_82_82.png")) {
                    this.getModel().setValue("headsculpture", null);
                }
                break;
                    case OP_SAVE_AFTER_AUDIT:
                        // Saving after audit sets the operation variable checkUniqueName to the
                        // string false for the save operation to read.
                        formOperate.getOption().setVariableValue("checkUniqueName","false");
                        break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "credentialstype":
                credentialsTypePropertyChange(e);
                break;
            case "credentialsnumber":
                credentialsNumberPropertyChange(e);
                break;
            case "birthday":
                birthdayPropertyChange(e);
                break;
            default:
                break;
        }
    }

    /**
     * 出生日期发生变化时，做校验
     *
     * @param e
     */
    private void birthdayPropertyChange(PropertyChangedArgs e) {
        // Only the first change row is read, and a cleared birthday (null) is accepted without any
        // check.
        Date birthDay = (Date) e.getChangeSet()[0].getNewValue();
        if (null != birthDay) {
            boolean result = PersonHelper.isAgeValidatePass(birthDay);
            // A failed age check resets the field to null and shows the tip; only a birthday that
            // passes is compared with the related dates in validateChildDate.
            if (!result) {
                this.getModel().setValue("birthday", null);
                this.getView().showTipNotification(ResManager.loadKDString("计薪人员的年龄必须大于16岁",
                        "PersonFieldControlEdit_0", "swc-hsas-formplugin", new Object[0]));
            }else{
                validateChildDate(birthDay);
            }
        }
    }

    /**
     * 证件号码更改时，如果证件类型是身份证，则出生日期根据证件号码更改，从而重新带出年龄
     *
     * @param e
     */
    private void credentialsNumberPropertyChange(PropertyChangedArgs e) {
        Object credentialsType = this.getModel().getValue("credentialstype");
        // The type comes from the model and the number from the change set; the number is used
        // only while the selected type's id is 1010.
        if (null != credentialsType
                && SWCStringUtils.equals("1010", ((DynamicObject) credentialsType).getString("id"))) {
            String credentialsNumber = (String) e.getChangeSet()[0].getNewValue();
            if (null == credentialsNumber) {
                return;
            }
            // Only an 18-character number derives a birthday; for example a 17-character partial
            // entry leaves the birthday as it was.
            if (credentialsNumber.length() == 18) {
                setBirthDay(credentialsNumber);
            }
        }
    }

    /**
     * 当证件类型为身份证时，计算年龄
     *
     * @param e
     */
    private void credentialsTypePropertyChange(PropertyChangedArgs e) {
        // This mirrors credentialsNumberPropertyChange with the sources swapped: the new type
        // comes from the change set and the number from the model, so choosing type 1010 after
        // entering an 18-character number still sets the birthday.
        Object credentialsType = e.getChangeSet()[0].getNewValue();
        if (null == credentialsType) {
            return;
        } else {
            String credentialsNumber = (String) this.getModel().getValue("credentialsnumber");
            if (null != credentialsNumber && credentialsNumber.length() == 18
                    && SWCStringUtils.equals("1010",
                    ((DynamicObject) credentialsType).getString("id"))) {
                setBirthDay(credentialsNumber);
            }
        }

    }

    /**
     * 个人中心，校验出生日期不能大于： 1.个人信息里面的 加入本企业时间和参加工作日期 2.岗位信息里面
     * 的离职日期、退休日期、退职日期和入职时间、任职开始时间
     *
     * @param birthDay
     */
    private void validateChildDate(Date birthDay) {
        IFormView formView = this.getView();
        IFormView parentFormView = formView.getParentView();
        // Without a parent view no comparison is done and the birthday stays as entered.
        if (null != parentFormView) {
            StringBuilder errorMsgSb = new StringBuilder();
            SWCPageCache pageCache = new SWCPageCache(parentFormView);
            // The personal info sub-form is found through the parent's page cache; when it is not
            // found, only the position records are checked.
            IFormView personalInfoFormView = PersonHelper.getChildFormView(pageCache, parentFormView,
                    "personalinfoflex");
            if (null != personalInfoFormView) {
                getValidatePersonalInfoDateErrorMsg(errorMsgSb, personalInfoFormView, birthDay);
            }
            // Position dates are read from the database, so edits not yet saved there are not
            // compared.
            DynamicObject[] empPosinfoDyobjs = getEmpPosInfoDyobjs();
            if (!SWCArrayUtils.isEmpty(empPosinfoDyobjs)) {
                for (DynamicObject empPosInfoDyobj : empPosinfoDyobjs) {
                    // The loop stops at the first record that adds any label, so at most one
                    // position record's dates appear in the message.
                    if (getValidateEmpPosInfoDateErrorMsg(errorMsgSb, birthDay, empPosInfoDyobj)) {
                        break;
                    }
                }
            }
            // The prefix is added only when some label was appended; for example, join-company and
            // entry dates both before the birthday give the prefix, the join-company label, the
            // connector, then the entry label.
            if (!SWCStringUtils.isEmpty(errorMsgSb.toString())) {
                errorMsgSb.insert(0, ResManager.loadKDString("出生日期不能晚于", "PersonFieldControlEdit_4",
                        "swc-hsas-formplugin", new Object[0]));
            }
            String errorMsg = errorMsgSb.toString();
            if (!SWCStringUtils.isEmpty(errorMsg)) {
                // On any error the birthday on this form is cleared, the tip is shown on the
                // parent view, and sendFormAction is called with the parent view so both changes
                // reach the client.
                formView.getModel().setValue("birthday", null);
                parentFormView.showTipNotification(errorMsg);
                formView.sendFormAction(parentFormView);
            }
        }
    }

    private DynamicObject[] getEmpPosInfoDyobjs() {
        // The filter uses the bound entity's id, whereas the salary check uses the personid custom
        // parameter; only the three dates compared later are loaded.
        Object personId = this.getModel().getDataEntity().get("id");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfo");
        QFilter qFilter = new QFilter("person", "in", personId);
        DynamicObject[] empPosInfoDyobjs = serviceHelper.query("quitdate, entrydate, posstartdate",
                new QFilter[] { qFilter });
        return empPosInfoDyobjs;
    }

    /**
     * 加入本企业时间和参加工作日期早于出生日期时，获取提示消息
     *
     * @param errorMsgSb
     * @param personInfoFormView
     * @param birthDay
     */
    private void getValidatePersonalInfoDateErrorMsg(StringBuilder errorMsgSb, IFormView personInfoFormView,
            Date birthDay) {
        IDataModel personalInfoModel = personInfoFormView.getModel();
        Date joinCompanyDate = (Date) personalInfoModel.getValue("joincompanydate");
        Date beginServiceDate = (Date) personalInfoModel.getValue("beginservicedate");
        // A date counts only when set and strictly before the birthday; a date equal to the
        // birthday passes.
        if (null != joinCompanyDate && joinCompanyDate.before(birthDay)) {
            errorMsgSb.append(ResManager.loadKDString("加入本企业日期", "PersonFieldControlEdit_6",
                    "swc-hsas-formplugin", new Object[0]));
        }
        if (null != beginServiceDate && beginServiceDate.before(birthDay)) {
            // The connector is added only when the builder already holds text, so labels stay
            // joined in order.
            if (!SWCStringUtils.isEmpty(errorMsgSb.toString())) {
                errorMsgSb.append(ResManager.loadKDString("与", "PersonFieldControlEdit_2", "swc-hsas-formplugin",
                        new Object[0]));
            }
            errorMsgSb.append(ResManager.loadKDString("参加工作日期", "PersonFieldControlEdit_7", "swc-hsas-formplugin",
                    new Object[0]));
        }
    }

    /**
     * 岗位中的离职日期、退休日期、退职日期、入职时间、任职开始时间早于出生日期时获取提示信息
     *
     * @param errorMsgSb
     * @param birthDay
     * @param empPosInfoDyobj
     */
    private boolean getValidateEmpPosInfoDateErrorMsg(StringBuilder errorMsgSb, Date birthDay,
            DynamicObject empPosInfoDyobj) {
        // Returns true when this record added at least one label; the connector test looks at the
        // shared builder, so a label after personal-info labels is joined the same way.
        boolean isError = false;
        Date posStartDate = empPosInfoDyobj.getDate("posstartdate");
        Date quitDate = empPosInfoDyobj.getDate("quitdate");
        Date entryDate = empPosInfoDyobj.getDate("entrydate");
        if (null != posStartDate && posStartDate.before(birthDay)) {
            isError = true;
            if (!SWCStringUtils.isEmpty(errorMsgSb.toString())) {
                errorMsgSb.append(ResManager.loadKDString("与", "PersonFieldControlEdit_2",
                        "swc-hsas-formplugin", new Object[0]));
            }
            errorMsgSb.append(
                    ResManager.loadKDString("任职开始日期", "PersonFieldControlEdit_1", "swc-hsas-formplugin", new Object[0]));
        }
        if (null != quitDate && quitDate.before(birthDay)) {
            isError = true;
            if (!SWCStringUtils.isEmpty(errorMsgSb.toString())) {
                errorMsgSb.append(ResManager.loadKDString("与", "PersonFieldControlEdit_2",
                        "swc-hsas-formplugin", new Object[0]));
            }
            errorMsgSb.append(ResManager.loadKDString("离职/退休日期", "PersonFieldControlEdit_3", "swc-hsas-formplugin",
                    new Object[0]));
        }
        if (null != entryDate && entryDate.before(birthDay)) {
            isError = true;
            if (!SWCStringUtils.isEmpty(errorMsgSb.toString())) {
                errorMsgSb.append(ResManager.loadKDString("与", "PersonFieldControlEdit_2",
                        "swc-hsas-formplugin", new Object[0]));
            }
            errorMsgSb.append(ResManager.loadKDString("入职日期", "PersonFieldControlEdit_5", "swc-hsas-formplugin",
                    new Object[0]));
        }
        return isError;
    }

    /**
     * 设置出生日期的值
     *
     * @param credentialsNumber 证件号码
     */
    private void setBirthDay(String credentialsNumber) {
        Date birthDay = PersonHelper.getBirthDayByCredentialsNumber(credentialsNumber);
        this.getModel().setValue("birthday", birthDay);
    }
}
