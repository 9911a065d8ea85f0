/*
 * List-screen checks for "hsas_payaccountcfg" records. Audit and enable accept only a single
 * selected row. If that row passes its status and enable check and the business unit already has
 * an audited and enabled record, the operation is cancelled and the modal form
 * "hsas_editauditconfirm" is opened. Disable does the same when a selected row has status "C" and
 * enable "1". When the modal returns isOk, closedCallBack runs the operation again with
 * "afterconfirm" set, which skips these checks, and then refreshes the list. A successful re-run
 * of audit or enable then sets enable "0" on the record named by the "id" option.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 薪资账套配置列表界面
 **/
public class PaySalaryAccountConfigList extends SWCDataBaseList {

    /**
     * Only the presence of this option is tested, not its value; it marks an operation run again
     * after the modal has confirmed.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    private static final String IGNORE_VALIDATE = "1";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        FormOperate formOperate = (FormOperate) beforeDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "audit":
            case "enable":
                // checkMultiSelect cancels when more than one row is selected, so the single-row
                // check runs only when it returns true.
                if (checkMultiSelect(formOperate.getListSelectedData(), beforeDoOperationEventArgs, operateKey)) {
                    checkAuditAndEnableData(formOperate.getListSelectedData(), beforeDoOperationEventArgs);
                }
                break;
            case "disable":
                checkDisableData(formOperate.getListSelectedData(), beforeDoOperationEventArgs);
                break;
            case "submit":
                // 忽略提交校验
                formOperate.getOption().setVariableValue("ignoreValidate", IGNORE_VALIDATE);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // Nothing happens when the modal returns no data or isOk is not true.
        if (returnData != null && (Boolean) returnData.get("isOk")) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");

            switch (actionId) {
                case "audit":
                    // The id returned by the modal is forwarded as the "id" option, and
                    // afterDoOperation reads it back.
                    operateOption.setVariableValue("id", returnData.get("id").toString());
                    this.getView().invokeOperation("audit", operateOption);
                    break;
                case "enable":
                    operateOption.setVariableValue("id", returnData.get("id").toString());
                    this.getView().invokeOperation("enable", operateOption);
                    break;
                case "disable":
                    operateOption.setVariableValue("isIgnore", returnData.get("isIgnore").toString());
                    this.getView().invokeOperation("disable", operateOption);
                    break;
                default:
                    break;
            }
            // Refresh runs after any isOk return, including action ids that match no case.
            this.getView().invokeOperation("refresh", operateOption);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // In the shown code, only closedCallBack sets "id", so this runs only for re-invoked audit
        // or enable operations that succeeded.
        if ((StringUtils.equals("enable", operateKey) || StringUtils.equals("audit", operateKey)) && args.getOperationResult().isSuccess()) {
            RefObject<String> id = new RefObject();
            FormOperate operate = (FormOperate) args.getSource();
            if (operate.getOption().tryGetVariableValue("id", id)) {
                String entitName = "hsas_payaccountcfg";
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entitName);
                DynamicObject data = getDataById(Long.parseLong(id.getValue()), serviceHelper);
                // The record named by that id gets enable "0" and is written back with updateOne.
                data.set("enable", "0");
                serviceHelper.updateOne(data);
            }
        }
    }

    /**
     * Queries one record by primary key with the fields the checks and the modal text need,
     * including useorg for the "useorg.name" lookup.
     */
    private DynamicObject getDataById(Long id, SWCDataServiceHelper serviceHelper) {
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject data = serviceHelper.queryOne("id,name,useorg,enable,status", new QFilter[]{filter});
        return data;
    }

    /**
     * The row is legal for audit when status is "B" and enable is "1", and for enable when status
     * is "C" and enable is "0"; for example, status "C" with enable "1" fails both. Any other key
     * or pair of values returns false.
     */
    private boolean checkSelectData(String operateKey, ListSelectedRow selectedRow) {
        boolean isLegal = false;

        String entitName = "hsas_payaccountcfg";
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entitName);
        DynamicObject data = getDataById((Long) selectedRow.getPrimaryKeyValue(), serviceHelper);
        switch (operateKey) {
            case "audit":
                if ("B".equals(data.get("status"))) {
                    if ("1".equals(data.get("enable"))) {
                        isLegal = true;
                    }
                }
                break;
            case "enable":
                if ("C".equals(data.get("status"))) {
                    if ("0".equals(data.get("enable"))) {
                        isLegal = true;
                    }
                }
                break;
            default:
                break;
        }
        return isLegal;
    }

    private boolean checkMultiSelect(ListSelectedRowCollection collection, BeforeDoOperationEventArgs args, String operateKey) {
        // For example, two selected rows for audit cancel the operation and show the template
        // filled with the localized audit word.
        if (collection.size() > 1) {
            // 请重新选择数据
            String msg = ResManager.loadKDString("不支持批量%s，请重新选择数据。", "PaySalaryAccountConfigList_0", "swc-hsas-formplugin", new Object[0]);
            if (StringUtils.equals("audit", operateKey)) {
                // 审核
                msg = String.format(msg, ResManager.loadKDString("审核", "PaySalaryAccountConfigList_6", "swc-hsas-formplugin", new Object[0]));
            } else {
                // 启用
                msg = String.format(msg, ResManager.loadKDString("启用", "PaySalaryAccountConfigList_5", "swc-hsas-formplugin", new Object[0]));
            }
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return false;
        }
        return true;
    }

    // 审核时判断单据的企业是否已有审核且启用的版本
    private void checkAuditAndEnableData(ListSelectedRowCollection collection, BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        RefObject<String> afterConfirm = new RefObject();
        if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
            ListSelectedRow selectedRow = collection.get(0);
            if (this.checkSelectData(operate.getOperateKey(), selectedRow)) {
                // The business unit id is read from the page-cache key "createOrg" and parsed with
                // Long.valueOf.
                String useOrgID = getPageCache().get("createOrg");
                DynamicObject auditData = PaySalarySettingHelper.getAuditAndEnableData(Long.valueOf(useOrgID));
                // A null result or an id of 0 both count as no existing audited and enabled
                // record, and the operation goes on.
                if (auditData != null && auditData.getLong("id") != 0) {
                    this.showEditAuditConfirmForm(auditData, operate.getOperateKey(), Boolean.FALSE);
                    args.setCancel(true);
                }
            }
        }
    }

    // 禁用时判断所选数据是否有已审核且启用的数据
    private void checkDisableData(ListSelectedRowCollection collection, BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        RefObject<String> afterConfirm = new RefObject();
        RefObject<String> isIgnore = new RefObject();
        if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
            String entitName = "hsas_payaccountcfg";
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entitName);
            // A single selection gets the non-multi wording. If that one row fails the check, the
            // loop below re-queries the same row and also finds nothing. With several rows, the
            // loop stops at the first row that matches.
            if (collection.size() == 1) {
                DynamicObject data = getDataById((Long) collection.get(0).getPrimaryKeyValue(), serviceHelper);
                if ("C".equals(data.get("status")) && "1".equals(data.get("enable"))) {
                    this.showEditAuditConfirmForm(data, operate.getOperateKey(), Boolean.FALSE);
                    args.setCancel(true);
                    return;
                }
            }
            for (ListSelectedRow selectedRow : collection) {
                DynamicObject data = getDataById((Long) selectedRow.getPrimaryKeyValue(), serviceHelper);
                if ("C".equals(data.get("status")) && "1".equals(data.get("enable"))) {
                    this.showEditAuditConfirmForm(data, operate.getOperateKey(), Boolean.TRUE);
                    args.setCancel(true);
                    return;
                }
            }
        } else {
            // On the confirmed re-run, the isIgnore value that closedCallBack put on the option is
            // read and set again on the same option.
            if (operate.getOption().tryGetVariableValue("isIgnore", isIgnore)) {
                operate.getOption().setVariableValue("isIgnore", isIgnore.getValue());
            }
        }
    }

    /**
     * The operation key is used as the close-callback id, which is the value closedCallBack
     * switches on.
     */
    private void showEditAuditConfirmForm(DynamicObject auditData, String actionId, Boolean isMulti) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.setFormId("hsas_editauditconfirm");
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCloseCallBack(new CloseCallBack(this, actionId));
        String context;
        // Single-row disable sets isFtitle false and isRadioField false. Multi-row disable sets
        // isFtitle false and isRadioField true. Audit and enable set isFtitle true and
        // isRadioField false.
        if (StringUtils.equals("disable", actionId) && !isMulti) {
            context = ResManager.loadKDString("当前数据已审核且可用。若禁用成功，业务单元（%s）下将没有配置可被使用。确定继续？", "PaySalaryAccountConfigList_2", "swc-hsas-formplugin", new Object[0]);
            parameters.setCustomParam("isFtitle", Boolean.FALSE);
            parameters.setCustomParam("isRadioField", Boolean.FALSE);
        } else if (StringUtils.equals("disable", actionId) && isMulti) {
            context = ResManager.loadKDString("所选数据中存在已审核且可用数据。若禁用成功，业务单元（%s）下将没有配置可被使用。确定继续？", "PaySalaryAccountConfigList_4", "swc-hsas-formplugin", new Object[0]);
            parameters.setCustomParam("isFtitle", Boolean.FALSE);
            parameters.setCustomParam("isRadioField", Boolean.TRUE);
        } else {
            context = ResManager.loadKDString("业务单元（%s）下存在已审核且可用数据，是否替换？", "PaySalaryAccountConfigList_1", "swc-hsas-formplugin", new Object[0]);
            parameters.setCustomParam("isFtitle", Boolean.TRUE);
            parameters.setCustomParam("isRadioField", Boolean.FALSE);
        }
        // The %s placeholder is filled with the record's "useorg.name", so the modal names the
        // business unit.
        context = String.format(context, auditData.get("useorg.name"));
        parameters.setCustomParam("context", context);
        // The record id passed here is what closedCallBack expects back as "id" for audit and
        // enable.
        parameters.setCustomParam("id", auditData.get("id"));

        this.getView().showForm(parameters);
    }
}
