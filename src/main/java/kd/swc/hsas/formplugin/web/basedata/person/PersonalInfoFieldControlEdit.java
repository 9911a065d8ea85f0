/*
 * Controls a person sub-form's date fields and edit buttons. After data is bound, it shows the
 * modify or modify-after-audit bar button based on record status. It then hides both buttons if
 * the salary-parameter check fails for the "personid" custom parameter; the same check also
 * cancels save, edit and after-audit operations. When one of four employment dates changes, a
 * field-specific validator compares it with today and the other three dates, then propertyDo
 * compares it with the birthday and the position start date found on sibling child forms of the
 * parent view. A failed check clears the changed field and shows a notification through the parent
 * view.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 子表单-人员信息字段控制
 */
public class PersonalInfoFieldControlEdit extends AbstractFormPlugin {

    /**
     * Operation keys that trigger the salary-parameter check in beforeDoOperation; the birthday
     * copy in the same method matches the separate literal keys "save" and "edit" instead.
     */
    private static final String OP_SAVE = "formsave";
    private static final String OP_EDIT = "edit";
    private static final String OP_MODIFY_AFTER_AUDIT = "modifyafteraudit";
    private static final String OP_SAVE_AFTER_AUDIT = "saveafteraudit";

    @Override
    public void afterBindData(EventObject e) {
        // Order matters: checkSalaryParam runs second, so its hiding of both buttons overrides any
        // button refreshAdvbarVisible has just shown.
        refreshAdvbarVisible();
        checkSalaryParam();
    }

    /**
     * Only ever shows buttons and never hides them, so outside view status, or with a status other
     * than "A" or "C", the buttons keep whatever visibility the form already gives them.
     */
    private void refreshAdvbarVisible() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        // 控制修改、审批之后修改按钮
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // 查看状态下按单据状态显示修改或审批之后修改按钮
        if (OperationStatus.VIEW.equals(status)) {
            // Status "A" shows the plain modify button and status "C" shows the modify-after-audit
            // button; the two checks are independent, and at most one can match a given status.
            if ("A".equals(dynamicObject.getString("status"))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"advbar_modify"});

            }

            if ("C".equals(dynamicObject.getString("status"))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"advbar_modifyafteraudit"});

            }
        }
    }

    /**
     * When the check does not pass, both edit buttons are hidden whatever the record status is;
     * the failure message is shown only later, when one of the checked operations is attempted.
     */
    private void checkSalaryParam() {
        // 检查人员是否需要维护薪酬相关参数
        CheckResult result = PersonSalaryParamCheckHelper.getCheckResult((String) this.getView().getFormShowParameter().getCustomParam("personid"));
        if (!result.isPass()) {
            //不再提示，在操作中提示
            this.getView().setVisible(false, "advbar_modify", "advbar_modifyafteraudit");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();

        // 检查人员是否需要维护薪酬相关参数
        if (OP_SAVE.equals(operate.getOperateKey()) || OP_EDIT.equals(operate.getOperateKey())
                || OP_MODIFY_AFTER_AUDIT.equals(operate.getOperateKey())
                || OP_SAVE_AFTER_AUDIT.equals(operate.getOperateKey())) {
            // On failure the operation is cancelled and the message shown, the parent view runs
            // its "refresh" operation, and sendFormAction pushes the parent's resulting changes
            // out from this child view.
            CheckResult result = PersonSalaryParamCheckHelper.getCheckResult((String) this.getView().getFormShowParameter().getCustomParam("personid"));
            if (!result.isPass()) {
                this.getView().showTipNotification(result.getMessage());
                args.setCancel(true);
                // 定制刷新逻辑
                IFormView parentView = this.getView().getParentView();
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }

        // Runs even when the check above has cancelled the operation. For "save" and "edit", the
        // sub-form's birthday is overwritten with the birthday on the parent's person child form,
        // and it is left unchanged when none is found.
        switch (operate.getOperateKey()) {
            case "save":
            case "edit":
                Date birthDay = this.getPersonBirthDay(this.getView().getParentView());
                if (null != birthDay) {
                    this.getModel().setValue("birthday", birthDay);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when there is no parent view, when no "personflex" child form is found through
     * the parent's page cache, or when that form's birthday is empty; every caller treats null as
     * nothing to copy or compare.
     */
    private Date getPersonBirthDay(IFormView parentView) {
        Date birthDay = null;
        // 获取人员信息生日
        if (null != parentView) {
            SWCPageCache pageCache = new SWCPageCache(parentView);
            IFormView pagePersonView = PersonHelper.getChildFormView(pageCache, parentView, "personflex");
            if (null != pagePersonView) {
                birthDay = (Date) pagePersonView.getModel().getValue("birthday");
            }
        }
        return birthDay;
    }

    /**
     * 属性变化触发事件
     *
     * @param e 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        IFormView myLocalView = this.getView();
        IFormView parentView = myLocalView.getParentView();
        String dateOperateName = "";
        // All four date fields follow the same path. A null new value skips every check; this
        // includes the null a check writes when it clears the field. Otherwise the field's own
        // validator runs, then propertyDo runs. Together the validators keep beginservicedate <=
        // firstjoincomdate <= joincomdate <= joincompanydate <= now. Empty fields are skipped, and
        // equal dates pass because every comparison is strict.
        switch (fieldKey) {
            case "joincompanydate":
                ChangeData joincompanydate = e.getChangeSet()[0];
                Date joinCompanyDate = (Date) joincompanydate.getNewValue();
                if (joinCompanyDate != null) {
                    dateOperateName = ResManager.loadKDString("加入本企业日期", "PersonalInfoFieldControlEdit_22", "swc-hsas-formplugin");

                    this.validateJoinCompanyDate(myLocalView, parentView, joinCompanyDate);
                    this.propertyDo(dateOperateName, fieldKey, joinCompanyDate);
                }
                break;
            case "joincomdate":
                ChangeData joincomdate = e.getChangeSet()[0];
                Date joinComDate = (Date) joincomdate.getNewValue();
                if (joinComDate != null) {
                    dateOperateName = ResManager.loadKDString("本次加入集团日期", "PersonalInfoFieldControlEdit_23", "swc-hsas-formplugin");

                    this.validateJoinComDate(myLocalView, parentView, joinComDate);
                    this.propertyDo(dateOperateName, fieldKey, joinComDate);
                }
                break;
            case "beginservicedate":
                ChangeData beginservicedate = e.getChangeSet()[0];
                Date beginServiceDate = (Date) beginservicedate.getNewValue();
                if (beginServiceDate != null) {
                    dateOperateName = ResManager.loadKDString("参加工作日期", "PersonalInfoFieldControlEdit_24",
                            "swc-hsas-formplugin");

                    this.validateBeginServiceDate(myLocalView, parentView, beginServiceDate);
                    this.propertyDo(dateOperateName, fieldKey, beginServiceDate);
                }
                break;
            case "firstjoincomdate":
                ChangeData firstjoincomdate = e.getChangeSet()[0];
                Date firstJoincomDate = (Date) firstjoincomdate.getNewValue();
                if (firstJoincomDate != null) {
                    dateOperateName = ResManager.loadKDString("首次加入集团日期", "PersonalInfoFieldControlEdit_25",
                            "swc-hsas-formplugin");

                    this.validatefirstJoinComDate(myLocalView, parentView, firstJoincomDate);
                    this.propertyDo(dateOperateName, fieldKey, firstJoincomDate);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A future date clears the field and returns at once. The remaining three checks do not
     * return, so one value can raise several notifications. Example: with joincomdate and
     * joincompanydate on the same day, a first-join date one day later fails both the company
     * check and the current-join check and shows two messages.
     */
    private void validatefirstJoinComDate(IFormView myLocalView, IFormView parentView,
            Date firstJoinComDate) {
        if (firstJoinComDate.after(new Date())) {
            this.getModel().setValue("firstjoincomdate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("首次加入集团日期不能晚于当前日期",
                            "PersonalInfoFieldControlEdit_10", "swc-hsas-formplugin"));
            return;
        }
        // 获取参加工作日期
        Date beginServiceDate = (Date) this.getModel().getValue("beginservicedate");
        // Compares the new value passed in, not the model, so the checks after a clear still test
        // the rejected date against the other fields.
        if (null != beginServiceDate && beginServiceDate.after(firstJoinComDate)) {
            this.getModel().setValue("firstjoincomdate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("参加工作日期不能晚于首次加入集团日期",
                            "PersonalInfoFieldControlEdit_11", "swc-hsas-formplugin"));
        }
        // 获取加入本企业日期
        Date joinCompanyDate = (Date) this.getModel().getValue("joincompanydate");
        if (null != joinCompanyDate && joinCompanyDate.before(firstJoinComDate)) {
            this.getModel().setValue("firstjoincomdate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("首次加入本集团日期不能晚于加入本企业日期",
                            "PersonalInfoFieldControlEdit_12", "swc-hsas-formplugin"));
        }
        // 获取本次加入集团日期
        Date joinComDate = (Date) this.getModel().getValue("joincomdate");
        if (null != joinComDate && firstJoinComDate.after(joinComDate)) {
            this.getModel().setValue("firstjoincomdate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("首次加入本集团日期不能晚于本次加入集团日期",
                            "PersonalInfoFieldControlEdit_13", "swc-hsas-formplugin"));
        }

    }

    /**
     * Enforces that work start is no later than each of the other three dates. With all three
     * empty, only the future-date check here and the birthday and position checks in propertyDo
     * apply.
     */
    private void validateBeginServiceDate(IFormView myLocalView, IFormView parentView,
            Date beginServiceDate) {
        if (beginServiceDate.after(new Date())) {
            this.getModel().setValue("beginservicedate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("参加工作日期不能晚于当前日期", "PersonalInfoFieldControlEdit_2",
                            "swc-hsas-formplugin"));
            return;
        }
        // 获取加入本企业日期
        Date joinCompanyDate = (Date) this.getModel().getValue("joincompanydate");
        // No check here returns early, so one rejected date can trigger up to three notifications.
        if (null != joinCompanyDate && joinCompanyDate.before(beginServiceDate)) {
            this.getModel().setValue("beginservicedate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("参加工作日期不能晚于加入本企业日期",
                            "PersonalInfoFieldControlEdit_5", "swc-hsas-formplugin"));
        }
        // 获取首次加入集团日期
        Date firstJoinComdate = (Date) this.getModel().getValue("firstjoincomdate");
        if (null != firstJoinComdate && firstJoinComdate.before(beginServiceDate)) {
            this.getModel().setValue("beginservicedate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("参加工作日期不能晚于首次加入集团日期",
                            "PersonalInfoFieldControlEdit_14", "swc-hsas-formplugin"));
        }
        // 获取本次加入集团日期
        Date joinComdate = (Date) this.getModel().getValue("joincomdate");
        if (null != joinComdate && beginServiceDate.after(joinComdate)) {
            this.getModel().setValue("beginservicedate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("参加工作日期不能晚于本次加入集团日期",
                            "PersonalInfoFieldControlEdit_15", "swc-hsas-formplugin"));
        }
    }

    /**
     * Places the current group join date between the two earlier dates (work start and first group
     * join) and the company join date. A value equal to any of them passes, since before and after
     * are strict.
     */
    private void validateJoinComDate(IFormView myLocalView, IFormView parentView,
            Date joinComDate) {
        if (joinComDate.after(new Date())) {
            this.getModel().setValue("joincomdate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("本次加入集团日期不能晚于当前日期",
                            "PersonalInfoFieldControlEdit_16", "swc-hsas-formplugin"));
            return;
        }
        // 获取参加工作日期
        Date beginServiceDate = (Date) this.getModel().getValue("beginservicedate");
        if (null != beginServiceDate && joinComDate.before(beginServiceDate)) {
            this.getModel().setValue("joincomdate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("本次加入集团日期不能早于参加工作日期",
                            "PersonalInfoFieldControlEdit_17", "swc-hsas-formplugin"));
        }
        // 获取首次加入集团日期
        Date firstJoinComDate = (Date) this.getModel().getValue("firstjoincomdate");
        if (null != firstJoinComDate && joinComDate.before(firstJoinComDate)) {
            this.getModel().setValue("joincomdate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("本次加入集团日期不能早于首次加入集团日期",
                            "PersonalInfoFieldControlEdit_18", "swc-hsas-formplugin"));
        }
        // 获取加入本企业日期
        Date joinCompanyDate = (Date) this.getModel().getValue("joincompanydate");
        if (null != joinCompanyDate && joinComDate.after(joinCompanyDate)) {
            this.getModel().setValue("joincomdate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("本次加入集团日期不能晚于加入本企业日期",
                            "PersonalInfoFieldControlEdit_19", "swc-hsas-formplugin"));
        }
    }

    /**
     * Requires the company join date to be the latest of the four dates but not in the future;
     * each earlier date that is filled and later than the new value clears the field.
     */
    private void validateJoinCompanyDate(IFormView myLocalView, IFormView parentView,
            Date joinCompanyDate) {
        if (joinCompanyDate.after(new Date())) {
            this.getModel().setValue("joincompanydate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("加入本企业日期不能晚于当前日期",
                            "PersonalInfoFieldControlEdit_0", "swc-hsas-formplugin"));
            return;
        }
        // 获取参加工作日期
        Date beginServiceDate = (Date) this.getModel().getValue("beginservicedate");
        if (null != beginServiceDate && joinCompanyDate.before(beginServiceDate)) {
            this.getModel().setValue("joincompanydate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("加入本企业日期不能早于参加工作日期",
                            "PersonalInfoFieldControlEdit_4", "swc-hsas-formplugin"));
        }
        // 获取首次加入本公司的集团的日期
        Date firstJoinComDate = (Date) this.getModel().getValue("firstjoincomdate");
        if (null != firstJoinComDate && joinCompanyDate.before(firstJoinComDate)) {
            this.getModel().setValue("joincompanydate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("加入本企业日期不能早于首次加入集团日期",
                            "PersonalInfoFieldControlEdit_20", "swc-hsas-formplugin"));
        }
        // 获取本次加入集团日期
        Date joinComDate = (Date) this.getModel().getValue("joincomdate");
        if (null != joinComDate && joinCompanyDate.before(joinComDate)) {
            this.getModel().setValue("joincompanydate", null);
            PersonHelper.showNotification(parentView, myLocalView,
                    ResManager.loadKDString("加入本企业日期不能早于本次加入集团日期",
                            "PersonalInfoFieldControlEdit_21", "swc-hsas-formplugin"));
        }
    }

    /**
     * Compares against the birthday read live from the parent's person child form, not the
     * sub-form's own birthday field. A date on the birthday itself passes, and a missing birthday
     * skips the check.
     */
    private void validateLessThanBirthday(IFormView myLocalView, IFormView parentView,
            Date date, String fieldName, String msg) {
        Date birthDay = this.getPersonBirthDay(parentView);
        if (null != birthDay && date.before(birthDay)) {
            this.getModel().setValue(fieldName, null);
            PersonHelper.showNotification(parentView, myLocalView, msg);
        }
    }

    /**
     * Rejects only dates strictly after the position start date; an equal date passes, and a
     * missing start date skips the check.
     */
    private void validateBiggerThanPosStartDate(IFormView myLocalView, IFormView parentView,
            Date date, String fieldName, String msg) {
        Date posStartDate = this.getEmpPosInfoPosStartDate(parentView);
        if (null != posStartDate && date.after(posStartDate)) {
            this.getModel().setValue(fieldName, null);
            PersonHelper.showNotification(parentView, myLocalView, msg);
        }
    }

    /**
     * Same lookup as getPersonBirthDay but on the "empposinfoflex" child form and its
     * "posstartdate" field; any missing step returns null.
     */
    private Date getEmpPosInfoPosStartDate(IFormView parentView) {
        Date posStartDate = null;
        // 获取任职开始日期
        if (null != parentView) {
            SWCPageCache pageCache = new SWCPageCache(parentView);
            IFormView pageEmpPosInfoView = PersonHelper.getChildFormView(pageCache, parentView, "empposinfoflex");
            if (null != pageEmpPosInfoView) {
                posStartDate = (Date) pageEmpPosInfoView.getModel().getValue("posstartdate");
            }
        }
        return posStartDate;
    }

    /**
     * Both checks run even if the first one has already cleared the field, because they test the
     * date passed in rather than the model value. The localized field name fills the %s in each
     * message.
     */
    private void propertyDo(String dateOperateName, String fieldKey, Date date) {
        IFormView myLocalView = this.getView();
        IFormView parentView = myLocalView.getParentView();
        // 不能早于出生日期
        this.validateLessThanBirthday(myLocalView, parentView, date, fieldKey,
                String.format(ResManager.loadKDString("%s不能早于出生日期",
                        "PersonalInfoFieldControlEdit_6", "swc-hsas-formplugin"),
                        dateOperateName));
        // 不能晚于任职开始日期
        this.validateBiggerThanPosStartDate(myLocalView, parentView, date, fieldKey,
                String.format(ResManager.loadKDString("%s不能晚于任职开始日期",
                        "PersonalInfoFieldControlEdit_8",
                        "swc-hsas-formplugin"),
                        dateOperateName));
    }
}
