/*
 * A list plugin for calculation rules that guards submit and audit. On a first attempt,
 * beforeDoOperation loads the selected rules in the status that operation applies to. If any rule
 * has no payout entry, it cancels the operation and shows a yes/no confirmation. On Yes,
 * confirmCallBack runs the same operation again with a marker variable set. beforeDoOperation
 * finds the marker and skips the check, so the prompt appears once per attempt. After a successful
 * audit, afterDoOperation reloads the selected rules and saves a system view for each one through
 * CalSchemeViewHelper.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class CalRuleList extends SWCDataBaseList {

    /**
     * 对话框标识
     */
    private static final String CALLBACKID_SUBMIT = "LIST_SORRYYOUAREAGOODMAN";
    /**
     * Each callback id links a confirmation back to its operation in confirmCallBack; the ids only
     * need to be distinct.
     */
    private static final String CALLBACKID_AUDIT = "LIST_IAMFINE";

    /**
     * 确认后再次执行操作的参数标识
     */
    private static final String SUBMIT_AFTERCONFIRM = "list_notfirstsubmit";
    /**
     * beforeDoOperation only tests whether the variable is present and never reads its "true"
     * value.
     */
    private static final String AUDIT_AFTERCONFIRM = "list_notfirstaudit";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        RefObject<String> subAfterConfirm;
        RefObject<String> auditAfterConfirm;
        boolean submit_hasPayOutItem;
        boolean audit_hasPayOutItem;
        switch (opKey) {
            case "submit":
                subAfterConfirm = new RefObject<>();
                // The variable is present only on the rerun that confirmCallBack starts, so the
                // check and the prompt are skipped then.
                if (!formOperate.getOption().tryGetVariableValue(SUBMIT_AFTERCONFIRM, subAfterConfirm)) {
                    // A false result means a confirmation is now showing, so this run is cancelled
                    // and waits for the user's answer.
                    submit_hasPayOutItem = checkHasPayOutItem(CALLBACKID_SUBMIT);
                    if (!submit_hasPayOutItem) {
                        args.setCancel(true);
                    }
                }
                break;
            case "audit":
                auditAfterConfirm = new RefObject<>();
                if (!formOperate.getOption().tryGetVariableValue(AUDIT_AFTERCONFIRM, auditAfterConfirm)) {
                    audit_hasPayOutItem = checkHasPayOutItem(CALLBACKID_AUDIT);
                    if (!audit_hasPayOutItem) {
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Loads the name, number and each entry's ispayoutitem for the given ids. When a status filter
     * is given, it is combined with the id filter.
     */
    private DynamicObject[] queryRules(Object[] pkList, QFilter statusFilter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        String selectProperties = "name,number,calruleitementry.ispayoutitem";
        QFilter pkFilter = new QFilter("id", "in", pkList);
        if (statusFilter != null) {
            pkFilter.and(statusFilter);
        }
        QFilter[] filters = new QFilter[]{pkFilter};
        String orderBys = "calruleitementry.ispayoutitem desc";
        return helper.query(selectProperties, filters, orderBys);
    }

    /**
     * Returns true when every queried rule has at least one entry whose ispayoutitem is "1".
     * Otherwise it shows one of three confirmations and returns false. Submit counts only rules in
     * status "A" and audit only those in status "B", but totalNum is the size of the whole
     * selection. Example: with 3 selected, 2 in status "A" and both lacking a payout entry, submit
     * gives noPayoutNum 2 and totalNum 3, so the partial message lists both rules.
     */
    private boolean checkHasPayOutItem(String confirmId) {
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(confirmId);
        MessageBoxOptions msgBoxOption = MessageBoxOptions.YesNo;
        IListView listView = (IListView) this.getView();
        Object[] pkList = listView.getSelectedRows().getPrimaryKeyValues();
        // 按操作类型只查询对应状态的计算规则
        QFilter statusFilter = null;
        if (confirmId.equals(CALLBACKID_SUBMIT)) {
            statusFilter = new QFilter("status", "=", "A");
        } else if (confirmId.equals(CALLBACKID_AUDIT)) {
            statusFilter = new QFilter("status", "=", "B");
        }
        DynamicObject[] calRules = queryRules(pkList, statusFilter);
        List<String> errList = new ArrayList<>();
        int totalNum = pkList.length;
        int noPayoutNum = 0;
        boolean hasPayoutItem = false;
        for (DynamicObject calRule : calRules) {
            String name = calRule.getLocaleString("name").getLocaleValue();
            String number = calRule.getString("number");
            DynamicObjectCollection calruleitementry = calRule.getDynamicObjectCollection("calruleitementry");
            // The flag is reset for each rule, and the inner loop stops at the first payout entry.
            hasPayoutItem = false;
            for (DynamicObject dynamicObject : calruleitementry) {
                String ispayoutitem = dynamicObject.getString("ispayoutitem");
                if (SWCStringUtils.equals(ispayoutitem, "1")) {
                    hasPayoutItem = true;
                    break;
                }
            }
            if (!hasPayoutItem) {
                String format = ResManager.loadKDString("%s(%s)",
                        "CalRuleList_3", "swc-hsas-formplugin", new Object[0]);
                String errRule = String.format(format, name, number);
                errList.add(errRule);
                noPayoutNum = noPayoutNum + 1;
            }
        }
        if (noPayoutNum < 1) {
            return true;
        }
        // Exactly one rule is selected and it lacks a payout entry, so a short message is shown.
        if (noPayoutNum == 1 && noPayoutNum == totalNum) {
            //单个计算规则无实发项目时，普通提示
            String errMsg = ResManager.loadKDString("当前计算规则无实发项目，无法进行薪资发放，是否继续？",
                    "CalRuleList_0", "swc-hsas-formplugin", new Object[0]);
            getView().showConfirm(errMsg, msgBoxOption, callBackListener);
            return false;
        }
        // Several rules are selected and all of them lack a payout entry.
        if (noPayoutNum > 1 && noPayoutNum == totalNum) {
            //所选多个计算规则均无实发项目时，普通提示
            String errMsg = ResManager.loadKDString("所选计算规则无实发项目，无法进行薪资发放，是否继续？",
                    "CalRuleList_1", "swc-hsas-formplugin", new Object[0]);
            getView().showConfirm(errMsg, msgBoxOption, callBackListener);
            return false;
        }
        // 部分不含实发项目时，详细提示
        String errMsg = ResManager.loadKDString("所选计算规则部分无实发项目，无法进行薪资发放，是否继续？",
                "CalRuleList_2", "swc-hsas-formplugin", new Object[0]);
        // Otherwise only some rules lack a payout entry, so the detail text names each one.
        String errContext = builContextStr(errList);
        getView().showConfirm(errMsg, errContext, msgBoxOption, ConfirmTypes.Default, callBackListener);
        return false;
    }

    /**
     * Builds a header line followed by one "name(number)" line, ending in a newline, for each rule
     * without a payout entry.
     */
    private String builContextStr(List<String> errList) {
        String topStr = ResManager.loadKDString("不含实发项目的计算规则：\n",
                "CalRuleList_4", "swc-hsas-formplugin", new Object[0]);
        StringBuilder sb = new StringBuilder();
        sb.append(topStr);
        for (String err : errList) {
            sb.append(err);
            sb.append('\n');
        }
        return sb.toString();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        OperateOption operateOption;
        switch (callBackId) {
            case CALLBACKID_SUBMIT:
                // Only Yes reruns the operation; No or closing the box leaves it cancelled.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 用户确认后再次调用提交操作
                    operateOption = OperateOption.create();
                    operateOption.setVariableValue(SUBMIT_AFTERCONFIRM, "true");
                    this.getView().invokeOperation("submit", operateOption);
                }
                break;
            case CALLBACKID_AUDIT:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 用户确认后再次调用审核操作
                    operateOption = OperateOption.create();
                    operateOption.setVariableValue(AUDIT_AFTERCONFIRM, "true");
                    this.getView().invokeOperation("audit", operateOption);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Views are saved only after an audit whose result is present and successful.
        if ("audit".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult != null) {
                if (operationResult.isSuccess()) {
                    CalSchemeViewHelper helper = new CalSchemeViewHelper();
                    IListView listView = (IListView) this.getView();
                    ListSelectedRowCollection selectRows = listView.getSelectedRows();
                    List<Long> selectId = new ArrayList<>();
                    for (ListSelectedRow selectedRow : selectRows) {
                        Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                        // Primary keys are read through String.valueOf and must parse as long
                        // values.
                        selectId.add(Long.valueOf(String.valueOf(primaryKeyValue)));
                    }
                    QFilter filter = new QFilter("id", "in", selectId);
                    SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrule");
                    // The ids come from the current list selection. Each loaded rule, with its
                    // entries and salary items, goes to saveCalRuleSysView.
                    DynamicObject[] calRuleDys = calRuleHelper.query("id,vid,calruleitementry,salaryitem", new QFilter[]{filter});
                    for (DynamicObject dynamicObject : calRuleDys) {
                        helper.saveCalRuleSysView(dynamicObject);
                    }
                }
            }
        }
    }
}
