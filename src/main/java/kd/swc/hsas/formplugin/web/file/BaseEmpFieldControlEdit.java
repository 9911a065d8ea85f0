/*
 * Edit-mode form plugin for an employment history card. Before binding, it copies the join-company
 * and begin-service dates from the person's hsas_personalinfo record into the model so the
 * start-date checks can compare against them. After binding and before save or edit operations, it
 * runs a salary-file conformity check for the personid custom parameter; on failure it hides the
 * modify buttons or cancels the operation. Field changes go through propertyChanged: position
 * fills and locks adminorg, adminorg fills company, and start and end dates are checked against
 * each other, the synced dates and the birthday, with the field cleared on failure. The page cache
 * holds the loaded status and the entered start date.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 任职经历流程卡片编辑态插件
 */
public class BaseEmpFieldControlEdit extends AbstractBasePlugIn {

    /**
     * Entity queried to find the administrative organisation of a selected position.
     */
    private static final String HBSS_POSITION = "hbss_position";

    /**
     * Used as a switch case label, so it must stay a compile-time constant.
     */
    private static final String LABOR_REL_TYPE = "laborreltype";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding so that joincompanydate and beginservicedate are already in the
        // model when posStartDateLessThanOtherDateValidate reads them.
        syncPersonalInfoDateForValidate();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 判断任职经历与薪酬档案符合性校验结果 不通过隐藏变更_后变更
        CheckResult checkResult =
            PersonSalaryParamCheckHelper.getCheckResult((String) this.getView().getFormShowParameter().getCustomParam("personid"));
        // When the check for this person fails, both modify actions are hidden. beforeDoOperation
        // would cancel those operations anyway for the same result.
        if(!checkResult.isPass()){
            this.getView().setVisible(false, "advbar_modify", "advbar_modifyafteraudit");
        }
    }

    /**
     * 从人员信息上同步日期，供校验使用
     */
    private void syncPersonalInfoDateForValidate() {
        // Reads only the two date fields of one personalinfo record for this person. When no
        // record is found, the model dates keep whatever they held.
        Object personId = this.getModel().getDataEntity().get("person.id");
        SWCDataServiceHelper servicehelper = new SWCDataServiceHelper("hsas_personalinfo");
        QFilter qFilter = new QFilter("person", "=", personId);
        DynamicObject dyobj = servicehelper.queryOne("joincompanydate, beginservicedate", new QFilter[] {qFilter});
        if (null != dyobj) {
            this.getModel().setValue("joincompanydate", dyobj.get("joincompanydate"));
            this.getModel().setValue("beginservicedate", dyobj.get("beginservicedate"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // All four operation keys run the same conformity check. Any other operation proceeds
        // unchecked.
        if ("formsave".equals(formOperate.getOperateKey()) || "edit".equals(formOperate.getOperateKey())
            || "saveafteraudit".equals(formOperate.getOperateKey())
            || "modifyafteraudit".equals(formOperate.getOperateKey())) {
            // 任职经历与薪酬档案符合性校验
            CheckResult checkResult =
                PersonSalaryParamCheckHelper.getCheckResult((String)this.getView().getFormShowParameter().getCustomParam("personid"));

            // 判断是否通过
            if(!checkResult.isPass()){
                // 不通过，显示提示并取消操作
                this.getView().showTipNotification(checkResult.getMessage());
                args.setCancel(true);

                // 刷新；通知后台处理刷新
                IFormView parentView = this.getView().getParentView();
                // After cancelling, the parent view is refreshed. Its action is then sent through
                // this view so the parent shows current data.
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Caches the status as loaded, so laborRelTypePropertyChange can read it later on the same
        // page.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String status = (String)this.getModel().getValue("status");
        pageCache.put("status", status);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // For posenddate, two checks run in order. Both read the date from the change event, not
        // from the model, so the birthday check still runs on the entered date even if the
        // start-date check has just cleared the field.
        switch (fieldKey) {
            // 行政组织联动
            case "adminorg":
                adminOrgPropertyChange(e);
                break;
            case "position":
                positionPropertyChange(e);
                break;
            case "posstartdate":
                posStartDatePropertyChange(e, fieldKey);
                break;
            case "posenddate":
                validateLessThanPosStartDate(e, fieldKey);
                validateLessThanBirthday(e, fieldKey);
                break;
            case LABOR_REL_TYPE:
                laborRelTypePropertyChange(e);
                break;
            default:
                break;
        }
    }

    private void laborRelTypePropertyChange(PropertyChangedArgs e) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String status = pageCache.get("status", String.class);
        // The cascade runs only when no status was cached or the status equals "A"; any other
        // status leaves the child's labor relation status untouched.
        if (null == status || SWCStringUtils.equals("A", status)) {
            setLaborRelStatusCascade(e.getChangeSet()[0].getNewValue());
        }
    }

    /**
     * 任职开始日期校验
     *
     * @param e
     * @param fieldKey
     */
    private void posStartDatePropertyChange(PropertyChangedArgs e, String fieldKey) {
        // Validation comes first and may clear posstartdate in the model. The date cached
        // afterwards is still the event's new value.
        posStartDateValidate(e);
        Date date = (Date)e.getChangeSet()[0].getNewValue();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("posstartdate", date);
        validateLessThanBirthday(e, fieldKey);
    }

    /**
     * 任职岗位变化处理
     *
     * @param e
     */
    private void positionPropertyChange(PropertyChangedArgs e) {
        // A selected position is looked up by id in hbss_position. Its adminorg.id is written to
        // adminorg and the field is locked, so the organisation follows the position. Clearing the
        // position clears adminorg and unlocks it.
        Object positionDyobj = e.getChangeSet()[0].getNewValue();
        if (null != positionDyobj) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(HBSS_POSITION);
            DynamicObject positionDobj =
                serviceHelper.queryOne("adminorg.id", ((DynamicObject)positionDyobj).get("id"));
            Object adminOrgId = positionDobj.getLong("adminorg.id");
            this.getModel().setValue("adminorg", adminOrgId);
            this.getView().setEnable(false, "adminorg");
        } else {
            this.getModel().setValue("adminorg", null);
            this.getView().setEnable(true, "adminorg");
        }
    }

    /**
     * 行政组织变化处理
     *
     * @param e
     */
    private void adminOrgPropertyChange(PropertyChangedArgs e) {
        // Only a non-null organisation updates company; clearing adminorg leaves company as it
        // was.
        Object adminOrg = e.getChangeSet()[0].getNewValue();
        if (null != adminOrg) {
            DynamicObject adminOrgDyobj = (DynamicObject)adminOrg;
            setCompany(adminOrgDyobj);
        }
    }

    /**
     * 根据行政组织设置人员信息的任职单位字段值
     * @param adminOrgDyobj
     */
    private void setCompany(DynamicObject adminOrgDyobj) {
        // The company id is read as a string from the organisation record and written to the
        // company field.
        String companyId = adminOrgDyobj.getString("company.id");
        this.getModel().setValue("company", companyId);
    }

    /**
     * 劳动关系类型联动劳动关系状态
     *
     * @param laborRelType
     */
    private void setLaborRelStatusCascade(Object laborRelType) {
        IFormView formView = this.getView();
        IFormView parentView = formView.getParentView();
        IFormView childFormView = null;
        SWCPageCache pageCache = null;
        String empPosInfoEntPageId = null;
        // Where the child page id is cached depends on the parent entity. For hsas_person_add it
        // sits in the parent's cache under empposinfoentflex; for the two other add entities it
        // sits in this view's cache. In both cases the child is resolved through the parent. With
        // any other parent, childFormView stays null and nothing changes.
        switch (parentView.getEntityId()) {
            case "hsas_person_add":
                pageCache = new SWCPageCache(parentView);
                empPosInfoEntPageId = pageCache.get("empposinfoentflex", String.class);
                childFormView = parentView.getView(empPosInfoEntPageId);
                break;
            case "hsas_empposinfo_add":
            case "hsas_empposorgrel_add":
                pageCache = new SWCPageCache(formView);
                empPosInfoEntPageId = pageCache.get("empposinfoentflex", String.class);
                childFormView = parentView.getView(empPosInfoEntPageId);
                break;
            default:
                break;
        }

        if (null != childFormView) {
            // A chosen type restricts the child's status field to that type. A cleared type clears
            // the status and removes the restriction.
            if (null != laborRelType) {
                setEmpPosInfoEntLaborRelType(formView, childFormView, laborRelType);
            } else {
                childFormView.getModel().setValue("laborrelstatus", null);
                BasedataEdit laborRelStatus = (BasedataEdit)childFormView.getControl("laborrelstatus");
                // The condition 1 = 1 is always true, so the status picker lists every record
                // again.
                QFilter qFilter = new QFilter("1", "=", 1);
                laborRelStatus.setQFilter(qFilter);
                // The child is a different view from the one handling the event, so its changes
                // are sent to the client explicitly.
                formView.sendFormAction(childFormView);
            }
        }
    }

    /**
     * 设置任职信息的劳动关系状态过滤条件，类型不匹配时清空劳动关系状态
     *
     * @param formView
     * @param childFormView
     * @param laborRelType
     */
    private void setEmpPosInfoEntLaborRelType(IFormView formView, IFormView childFormView, Object laborRelType) {
        // Callers pass only non-null values, and these are expected to be DynamicObject.
        DynamicObject laborRelTypeDyobj = (DynamicObject)laborRelType;

        Object laborRelStatusObj = childFormView.getModel().getValue("laborrelstatus");
        // An existing status is cleared only when its laborreltype.id differs from the chosen
        // type's id, compared as strings. For example, type 10 with a status of type 12 is
        // cleared, while a status of type 10 is kept. A non-DynamicObject value, such as null, is
        // skipped.
        if (laborRelStatusObj instanceof DynamicObject) {
            DynamicObject laborRelStatus = (DynamicObject)laborRelStatusObj;
            if (!SWCStringUtils.equals(laborRelTypeDyobj.getString("id"), laborRelStatus.getString("laborreltype.id"))) {
                childFormView.getModel().setValue("laborrelstatus", null);
            }
        }

        BasedataEdit laborRelStatus = (BasedataEdit)childFormView.getControl("laborrelstatus");
        QFilter qFilter = new QFilter("laborreltype.id", "=", laborRelTypeDyobj.get("id"));
        // Limits the status picker to statuses whose laborreltype.id equals the chosen type's id.
        laborRelStatus.setQFilters(Collections.singletonList(qFilter));
        formView.sendFormAction(childFormView);
    }

    /**
     * 任职开始日期不能晚于任职结束日期，不能早于加入本企业日期、参加工作日期
     *
     * @param e
     */
    private void posStartDateValidate(PropertyChangedArgs e) {
        // A cleared start date skips all comparisons.
        Date date = (Date)e.getChangeSet()[0].getNewValue();
        if (null != date) {
            IFormView formView = this.getView();
            IFormView parentFormView = formView.getParentView();
            IDataModel dataModel = this.getModel();
            // 与任职结束日期比较
            posStartDateBiggerThanOtherDateValidate(formView, parentFormView, dataModel, date);

            // Both checks use the date from the event, so each can clear posstartdate and show its
            // own notification.
            posStartDateLessThanOtherDateValidate(formView, parentFormView, dataModel, date);

        }
    }

    /**
     * @Desc: 与加入本企业日期、参加工作日期比较
     * @param: [formView, parentFormView, dataModel, date]
     * @return: void
     */
    private void posStartDateLessThanOtherDateValidate(IFormView formView, IFormView parentFormView,
        IDataModel dataModel, Date date) {
        // Collects the names of violated dates, joined by the connector 与, then adds the prefix.
        // Example: start 2020-01-01, join date 2020-03-01, service date 2019-01-01; only the join
        // date is later, so the message reads 任职开始日期不能早于加入本企业日期.
        StringBuilder errorMsg = new StringBuilder();
        // 与加入本企业日期比较
        getPosStartDateLessThanOtherDateErrorMsg("joincompanydate", date, dataModel, errorMsg);
        // 与参加工作日期比较
        getPosStartDateLessThanOtherDateErrorMsg("beginservicedate", date, dataModel, errorMsg);

        if (!SWCStringUtils.isEmpty(errorMsg.toString())) {
            errorMsg.insert(0, ResManager.loadKDString("任职开始日期不能早于", "EmpPosInfoFieldControlEdit_15",
                "swc-hsas-formplugin"));
        }

        // On any violation the start date is cleared, and the message is shown through
        // PersonHelper with both the parent and the current view.
        if (!SWCStringUtils.isEmpty(errorMsg.toString())) {
            dataModel.setValue("posstartdate", null);
            PersonHelper.showNotification(parentFormView, formView, errorMsg.toString());
        }

    }

    /**
     * @Desc: 获取编辑态任职开始日期早于比较日期的出错信息
     * @param: [fieldKey, date, dataModel, sb]
     * @return: void
     */
    private void getPosStartDateLessThanOtherDateErrorMsg(String fieldKey, Date date, IDataModel dataModel,
        StringBuilder sb) {
        // A compare date that is null is ignored. An equal date passes, because only a strictly
        // later compare date counts as a violation.
        Date compareDate = (Date)dataModel.getValue(fieldKey);
        if (null != compareDate && compareDate.after(date)) {
            // The connector is added only when text already exists, so the first name has no
            // leading 与.
            if (!SWCStringUtils.isEmpty(sb.toString())) {
                sb.append(ResManager.loadKDString("与", "EmpPosInfoFieldControlEdit_2", "swc-hsas-formplugin"));
            }
            // Only the two known keys append a label.
            switch (fieldKey) {
                case "joincompanydate":
                    sb.append(ResManager.loadKDString("加入本企业日期", "EmpPosInfoFieldControlEdit_17",
                        "swc-hsas-formplugin"));
                    break;
                case "beginservicedate":
                    sb.append(ResManager.loadKDString("参加工作日期", "EmpPosInfoFieldControlEdit_18",
                        "swc-hsas-formplugin"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 与任职结束日期比较
     *
     * @param formView
     * @param parentFormView
     * @param dataModel
     * @param date
     */
    private void posStartDateBiggerThanOtherDateValidate(IFormView formView, IFormView parentFormView,
        IDataModel dataModel, Date date) {
        // Only posenddate is compared. A violation yields 任职开始日期不能晚于任职结束日期.
        StringBuilder errorMsg = new StringBuilder();
        getPosStartDateBiggerThanOtherDateErrorMsg("posenddate", date, dataModel, errorMsg);

        if (!SWCStringUtils.isEmpty(errorMsg.toString())) {
            errorMsg.insert(0, ResManager.loadKDString("任职开始日期不能晚于", "EmpPosInfoFieldControlEdit_0",
                "swc-hsas-formplugin"));
        }

        if (!SWCStringUtils.isEmpty(errorMsg.toString())) {
            dataModel.setValue("posstartdate", null);
            PersonHelper.showNotification(parentFormView, formView, errorMsg.toString());
        }
    }

    /**
     * 获取任职开始日期大于比较日期的错误提示
     *
     * @param fieldKey
     * @param date
     * @param dataModel
     * @param sb
     */
    private void getPosStartDateBiggerThanOtherDateErrorMsg(String fieldKey, Date date, IDataModel dataModel,
        StringBuilder sb) {
        // A violation is an end date strictly before the start date; the same day passes, and a
        // null end date is ignored.
        Date compareDate = (Date)dataModel.getValue(fieldKey);
        if (null != compareDate && compareDate.before(date)) {
            if (!SWCStringUtils.isEmpty(sb.toString())) {
                sb.append(ResManager.loadKDString("与", "EmpPosInfoFieldControlEdit_2", "swc-hsas-formplugin"));
            }
            if (SWCStringUtils.equals(fieldKey, "posenddate")) {
                sb.append(ResManager.loadKDString("任职结束日期", "EmpPosInfoFieldControlEdit_3",
                    "swc-hsas-formplugin"));
            }
        }
    }

    /**
     * 任职结束日期不能早于任职开始日期
     *
     * @param e
     * @param fieldKey
     */
    private void validateLessThanPosStartDate(PropertyChangedArgs e, String fieldKey) {
        // An end date before the start date clears the end date. The same day is allowed, and a
        // null on either side skips the check.
        Date date = (Date)e.getChangeSet()[0].getNewValue();
        if (null != date) {
            IFormView formView = this.getView();
            IFormView parentFormView = formView.getParentView();
            IDataModel dataModel = this.getModel();
            Date posStartDate = (Date)dataModel.getValue("posstartdate");
            if (null != posStartDate && date.before(posStartDate)) {
                dataModel.setValue(fieldKey, null);
                String errorMsg = ResManager.loadKDString("任职结束日期不能早于任职开始日期", "EmpPosInfoFieldControlEdit_7",
                    "swc-hsas-formplugin");
                if (!SWCStringUtils.isEmpty(errorMsg)) {
                    PersonHelper.showNotification(parentFormView, formView, errorMsg);
                }
            }
        }
    }

    /**
     * 日期不能早于出生日期
     *
     * @param e
     * @param fieldKey
     */
    private void validateLessThanBirthday(PropertyChangedArgs e, String fieldKey) {
        // A cleared date skips the check. The birthday comes from the person object on the data
        // entity through PersonHelper.
        Date date = (Date)e.getChangeSet()[0].getNewValue();
        if (null != date) {
            IFormView formView = this.getView();
            IFormView parentFormView = formView.getParentView();

            Date birthday =
                PersonHelper.getPersonBirthDay(this.getModel().getDataEntity().getDynamicObject("person"));

            String errorMsg = "";
            // !after(birthday) also rejects a date equal to the birthday. The field key picks the
            // message: posstartdate gets the start-date text, and any other key gets the end-date
            // text.
            if ((null != birthday && !date.after(birthday))) {
                this.getModel().setValue(fieldKey, null);
                if (SWCStringUtils.equals(fieldKey, "posstartdate")) {
                    errorMsg = ResManager.loadKDString("任职开始日期不能早于出生日期", "EmpPosInfoFieldControlEdit_12",
                            "swc-hsas-formplugin");
                } else {
                    errorMsg = ResManager.loadKDString("任职结束日期不能早于出生日期", "EmpPosInfoFieldControlEdit_20",
                            "swc-hsas-formplugin");
                }

                if (!SWCStringUtils.isEmpty(errorMsg)) {
                    PersonHelper.showNotification(parentFormView, formView, errorMsg);
                }
            }
        }
    }

}
