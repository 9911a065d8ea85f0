/*
 * Backs the salary-slip buttons of a payroll calculation list: publishing slips for the selected
 * or all summary rows, and recovering them. The user's click goes to beforeDoOperation. After lock
 * checks it is cancelled, and the same operation is re-invoked with a confirm flag. The list's
 * selected ids are stored in the page cache under "selectList". afterDoOperation then opens a
 * modal dialog. closedCallBack chains any follow-up confirmation dialog and finally calls
 * PaySalarySlipHelper to release or recover the slips. Counts and the chosen rows travel between
 * these steps through the page cache.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * All flows share page-cache state: "selectList" is written by toCreateSalary or toRecoverSalary
 * before the operation is re-invoked. getAllTypeNum, releaseSalarySlip and recoverSalarySlip read
 * it later, so the re-invoke step must run first.
 */
public class HSASCalTableListSalaryPlugin extends AbstractHSASCalTableListBasePlugin {
    private Log log = LogFactory.getLog(HSASCalTableListSalaryPlugin.class);

    /**
     * Release states a row needs in getAllTypeNum to count toward the meetCondition, uncreate and
     * createPay totals.
     */
    private static final String[] array = {ReleaseStateEnum.RECOVERED.getCode(),
        ReleaseStateEnum.INVALID.getCode(), ReleaseStateEnum.UNRELEASE.getCode(), ReleaseStateEnum.RELEASEFAILED.getCode()};

    /**
     * Release states that getAllTypeNum treats as a mismatch, together with a calculation state
     * outside the two approval codes.
     */
    private static final String[] salaryArray = {ReleaseStateEnum.NORELEASE.getCode(),
        ReleaseStateEnum.RELEASED.getCode(), ReleaseStateEnum.RELEASED.getCode(), ReleaseStateEnum.RELEASEING.getCode()};

    private static final String SELECTLIST = "selectList";
    private static final String VIEW = "view";
    private static final String USEOLDVIEW = "useoldview";
    private static final String SALARYSLIP_TASK_COUNTRY = "salarysliptaskcountry";

    /**
     * Lets a re-invoked or completed batch operation pass. For the user's own click on one of the
     * four salary-slip operations, it runs the lock checks and cancels the click. In its place it
     * starts the operation again through toCreateSalary or toRecoverSalary, which sets
     * confirm=true so the second pass skips this switch.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();

        String opKey = formOperate.getOperateKey();
        // Read as a string option. A missing variable defaults to "false", so only an explicit
        // "true" skips all checks.
        boolean isCompleted = Boolean.parseBoolean(formOperate.getOption().getVariableValue("batchop_completed", String.valueOf(false)));
        // Clearing cancel here overrides any cancel that super.beforeDoOperation may have set
        // above.
        if (isCompleted) {
            // 批量操作已完成，不再拦截
            args.setCancel(false);
            return;
        }
        // Operations sent by toCreateSalary and toRecoverSalary carry confirm=true, so they fall
        // through untouched and actually execute. Without this guard each re-invoke would be
        // cancelled and re-issued again.
        boolean idConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
        if (!idConfirm) {
            switch (opKey) {
                case "createsalary":
                    // 工资条参数锁定时不进行发布
                    if (PaySalarySlipHelper.checkSalarySlipParameterLock(getView(), args)) {
                        return;
                    }
                    String msg = ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u5217\u8868\u6b63\u5728\u6267\u884c\u5de5\u8d44\u6761\u53d1\u5e03\uff0c\u4e3a\u907f\u514d\u91cd\u590d\u53d1\u5e03\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                            "HSASCalTableListSalaryPlugin_8", "swc-hsas-formplugin", new Object[0]);
                    // The checks short-circuit: encryption first, then the "paySalarySlip"
                    // app-cache lock, then the recovery lock. The first one that fails stops the
                    // chain, and toCreateSalary is never called.
                    if (PaySalarySlipHelper.checkEncrypt(getView(), args) && checkCalTaskLock(args, msg, "paySalarySlip")
                            && checkCalTaskRecoverLock(args)) {
                        // 发布工资条所选
                        toCreateSalary(false);
                        args.setCancel(true);
                    }
                    break;
                // Same checks as "createsalary"; only the row scope passed to toCreateSalary
                // differs.
                case "createsalarysall":
                    // 工资条参数锁定时不进行发布
                    if (PaySalarySlipHelper.checkSalarySlipParameterLock(getView(), args)) {
                        return;
                    }
                    msg = ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u5217\u8868\u6b63\u5728\u6267\u884c\u5de5\u8d44\u6761\u53d1\u5e03\uff0c\u4e3a\u907f\u514d\u91cd\u590d\u53d1\u5e03\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                            "HSASCalTableListSalaryPlugin_8", "swc-hsas-formplugin", new Object[0]);
                    if (PaySalarySlipHelper.checkEncrypt(getView(), args) && checkCalTaskLock(args, msg, "paySalarySlip")
                            && checkCalTaskRecoverLock(args)) {
                        // 发布工资条整页
                        toCreateSalary(true);
                        args.setCancel(true);
                    }
                    break;
                // Recovery checks only the "payedlock" app-cache lock, with its own message key
                // _10. It does not check parameter lock, encryption or the recovery lock.
                case "recoversalary":
                    msg = ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u5217\u8868\u6b63\u5728\u6267\u884c\u5de5\u8d44\u6761\u53d1\u5e03\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                            "HSASCalTableListSalaryPlugin_10", "swc-hsas-formplugin", new Object[0]);
                    if (checkCalTaskLock(args, msg, "payedlock")) {
                        // 回收工资条所选
                        toRecoverSalary(false);
                        args.setCancel(true);
                    }
                    break;
                case "recoversalaryall":
                    msg = ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u5217\u8868\u6b63\u5728\u6267\u884c\u5de5\u8d44\u6761\u53d1\u5e03\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                            "HSASCalTableListSalaryPlugin_10", "swc-hsas-formplugin", new Object[0]);
                    if (checkCalTaskLock(args, msg, "payedlock")) {
                        // 回收工资条整页
                        toRecoverSalary(true);
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs after the re-invoked operation has executed. On success it replaces the default result
     * message with a dialog; on failure it shows the first error.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        // Operations that the parent's checkTaskOperation rejects get no handling here.
        if (!super.checkTaskOperation(opKey)) {
            return;
        }
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess()) {
            // The default success message is suppressed because the dialogs opened below take over
            // the feedback.
            operationResult.setShowMessage(false);
            switch (opKey) {
                case "createsalary":
                    // The task is locked under the payed lock before the publish dialog opens.
                    // closedCallBack unlocks it with payedUnLock when a dialog returns isOk=false.
                    PaySalarySlipHelper.payedLock(getView(), new Object[] {getCalTaskId()});
                    showPaySalaryPromptBox(false);
                    break;
                case "createsalarysall":
                    PaySalarySlipHelper.payedLock(getView(), new Object[] {getCalTaskId()});
                    showPaySalaryPromptBox(true);
                    break;
                case "recoversalary":
                    showRecoverConfirm(false);
                    break;
                case "recoversalaryall":
                    showRecoverConfirm(true);
                    break;
                default:
                    break;
            }
        } else {
            switch (opKey) {
                case "createsalary":
                case "createsalarysall":
                case "recoversalary":
                case "recoversalaryall":
                    // Only the first error or validation entry is shown. A failed result is
                    // assumed to hold at least one, since get(0) would throw on an empty list.
                    List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
                    getView().showErrorNotification(errorInfos.get(0).getMessage());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Routes each dialog's return data by its callback action id, chaining the publish flow
     * single: createsalary → paySalarySlipOne; many/all: createsalarymany or createsalaryall →
     * paySalarySlipMany → result form. Recovery ends at recoverSalarySlip.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // A dialog closed without return data only refreshes the grid and does not touch the payed
        // lock or the stored page id.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // 回调数据不为空
        if (returnData != null) {
            String pageId = null;
            // Any dialog that returns isOk other than true goes to payedUnLock in the else branch,
            // whatever its action id.
            if ((Boolean) returnData.get("isOk")) {
                switch (actionId) {
                    // Single-row publish: the first dialog's choices lead either to an immediate
                    // release or to the second confirmation form.
                    case "createsalary":
                        // 发布工资条
                        pageId = showSecondOperationConfirm(returnData);
                        break;
                    // Selected-many and whole-page publish share one second confirmation, which
                    // reports counts computed from the "selectList" cache.
                    case "createsalarymany":
                        // 发布工资条所选
                        pageId = showManySecondOperationConfirm(returnData);
                        break;
                    case "createsalaryall":
                        // 发布工资条整页
                        pageId = showManySecondOperationConfirm(returnData);
                        break;
                    // Dialog answered for a single row. The first releaseSalarySlip overload reads
                    // the view DTO and old-view flag from the page cache, with both pay-sheet
                    // checkbox flags false.
                    case "paySalarySlipOne":
                        // 发布工资条所选只有一个
                        releaseSalarySlip(Boolean.FALSE, Boolean.FALSE);
                        String msg = ResManager.loadKDString("\u540e\u53f0\u5df2\u5f00\u59cb\u8fdb\u884c\u53d1\u5e03\u5de5\u8d44\u6761\u5904\u7406\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\u3002",
                                "PaySalarySlipHelper_1", "swc-hsas-business", new Object[0]);
                        getView().showSuccessNotification(msg, 2000);
                        rebuildGrid(false, -1);
                        break;
                    // getOperationMsg starts the release as a side effect before the message is
                    // built. The result form then shows it, and its "paySalarySlipResult" callback
                    // has no case in this switch.
                    case "paySalarySlipMany":
                        String message = getOperationMsg(returnData);
                        pageId = showLastOperationConfirm(message);
                        rebuildGrid(false, -1);
                        break;
                    // Reached from the hsas_recoverconfirm dialog opened by showRecoverConfirm; it
                    // recovers the rows cached in "selectList".
                    case "recoverSalarySlip":
                        recoverSalarySlip();
                        String msgRecover = ResManager.loadKDString("\u540e\u53f0\u5df2\u5f00\u59cb\u8fdb\u884c\u5de5\u8d44\u6761\u56de\u6536\u5904\u7406\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\u3002", "CalPayrollTaskList_33", "swc-hsas-formplugin", new Object[0]);
                        getView().showSuccessNotification(msgRecover);
                        rebuildGrid(false, -1);
                        break;
                    default:
                        break;
                }
            } else {
                PaySalarySlipHelper.payedUnLock(getView());
            }
            // Stores the id of the dialog just opened, or null when no further dialog was shown,
            // under "salarySlipPageId".
            getPageCache().put("salarySlipPageId", pageId);
        } else {
            rebuildGrid(false, -1);
        }
    }

    /**
     * Reads from the app cache named lockKey a map whose values are JSON arrays of locked task
     * ids. If the current task id appears in any array, it shows msg, cancels the operation and
     * returns false. A missing map means no lock and returns true.
     */
    private boolean checkCalTaskLock(BeforeDoOperationEventArgs args, String msg, String lockKey) {
        ISWCAppCache appCache = SWCAppCache.get(lockKey);
        Map<String, String> map = appCache.get(lockKey, Map.class);
        if (map == null) {
            return true;
        }
        // Every map entry is scanned; the first match ends the loop.
        for (String desc : map.values()) {
            List<Object> lockList = JSONObject.parseArray(desc);
            if (lockList.contains(getCalTaskId())) {
                getView().showErrorNotification(msg);
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * Works like checkCalTaskLock but on the fixed "recoverSalarySlip" cache. On a hit it always
     * shows message key _8.
     */
    private boolean checkCalTaskRecoverLock(BeforeDoOperationEventArgs args) {
        ISWCAppCache appCache = SWCAppCache.get("recoverSalarySlip");
        Map<String, String> map = appCache.get("recoverSalarySlip", Map.class);
        if (map == null) {
            return true;
        }
        for (String desc : map.values()) {
            List<Object> lockList = JSONObject.parseArray(desc);
            if (lockList.contains(getCalTaskId())) {
                String recoverLockMsg = ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u5217\u8868\u6b63\u5728\u6267\u884c\u5de5\u8d44\u6761\u53d1\u5e03\uff0c\u4e3a\u907f\u514d\u91cd\u590d\u53d1\u5e03\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                        "HSASCalTableListSalaryPlugin_8", "swc-hsas-formplugin", new Object[0]);
                getView().showErrorNotification(recoverLockMsg);
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取操作结果
     *
     * @param returnData 确认框返回的数据
     * @return 最后的操作结果提示信息
     */
    private String getOperationMsg(Map<String, Object> returnData) {
        // Reads the counts and checkbox flags the many-rows confirmation dialog returned. These
        // keys must all be present, since the int casts would fail on null.
        int totalNumber = (int) returnData.get("totalnum");
        int payNumber = (int) returnData.get("paynum");
        int failNumber = (int) returnData.get("mismatchnum");
        Boolean isPayUnCreate = (Boolean) returnData.get("checkuncreatebox");
        Boolean isPayCreate = (Boolean) returnData.get("checkcreatebox");
        String message = null;
        // Picks one of four message formats. Example: total 10, pay 10, fail 0 → _2 with (10, 10);
        // total 10, pay 6, fail 0 → _3 with (10, 6, 4).
        if (failNumber == 0) {
            if (payNumber == totalNumber) {
                message = String.format(ResManager.loadKDString("\u5171%s\u6761\u6838\u7b97\u8bb0\u5f55\uff0c%s\u6761\u5df2\u8fdb\u5165\u540e\u53f0\u5904\u7406\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\u3002",
                        "HSASCalTableListSalaryPlugin_2", "swc-hsas-formplugin", new Object[0]),
                    totalNumber, payNumber);
            } else {
                message = String.format(ResManager.loadKDString("\u5171%s\u6761\u6838\u7b97\u8bb0\u5f55\uff0c%s\u6761\u5df2\u8fdb\u5165\u540e\u53f0\u5904\u7406\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\uff1b%s\u6761\u6682\u4e0d\u53d1\u5e03\u3002",
                        "HSASCalTableListSalaryPlugin_3", "swc-hsas-formplugin", new Object[0]),
                    totalNumber, payNumber, totalNumber - payNumber);
            }
        } else {
            // Example: total 10, pay 8, fail 2 sums to the total → _5 with (10, 8, 2). Total 10,
            // pay 5, fail 2 → _4 with (10, 5, 3, 2), where 3 is the remainder not published.
            if (payNumber + failNumber == totalNumber) {
                message = String.format(ResManager.loadKDString("\u5171%s\u6761\u6838\u7b97\u8bb0\u5f55\uff0c%s\u6761\u5df2\u8fdb\u5165\u540e\u53f0\u5904\u7406\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\uff1b%s\u6761\u53d1\u5e03\u5931\u8d25\uff0c\u6838\u7b97\u8bb0\u5f55\u7684\u5de5\u8d44\u6761\u72b6\u6001=\u4e0d\u53d1\u5e03/\u53d1\u5e03\u4e2d/\u5df2\u53d1\u5e03\u6216\u8005\u6838\u7b97\u72b6\u6001\u2260\u76f4\u63a5\u5ba1\u6279/\u5ba1\u6279\u901a\u8fc7\uff0c\u4e0d\u7b26\u5408\u6761\u4ef6\uff0c\u65e0\u6cd5\u8fdb\u884c\u5de5\u8d44\u6761\u53d1\u5e03\u3002",
                        "HSASCalTableListSalaryPlugin_5", "swc-hsas-formplugin", new Object[0]),
                    totalNumber, payNumber, failNumber);
            } else {
                message = String.format(ResManager.loadKDString("\u5171%s\u6761\u6838\u7b97\u8bb0\u5f55\uff0c%s\u6761\u5df2\u8fdb\u5165\u540e\u53f0\u5904\u7406\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\uff1b%s\u6761\u6682\u4e0d\u53d1\u5e03\uff0c%s\u6761\u53d1\u5e03\u5931\u8d25\uff0c\u6838\u7b97\u8bb0\u5f55\u7684\u5de5\u8d44\u6761\u72b6\u6001=\u4e0d\u53d1\u5e03/\u53d1\u5e03\u4e2d/\u5df2\u53d1\u5e03\u6216\u8005\u6838\u7b97\u72b6\u6001\u2260\u76f4\u63a5\u5ba1\u6279/\u5ba1\u6279\u901a\u8fc7\uff0c\u4e0d\u7b26\u5408\u6761\u4ef6\uff0c\u65e0\u6cd5\u8fdb\u884c\u5de5\u8d44\u6761\u53d1\u5e03\u3002",
                        "HSASCalTableListSalaryPlugin_4", "swc-hsas-formplugin", new Object[0]),
                    totalNumber, payNumber, totalNumber - failNumber - payNumber, failNumber);
            }
        }
        // 按勾选项执行工资条发布
        releaseSalarySlip(isPayUnCreate, isPayCreate);
        return message;
    }

    /**
     * 返回最后操作结果
     *
     * @param msg 操作结果字符串
     * @return 页面Id
     */
    private String showLastOperationConfirm(String msg) {
        // Opens the modal result form with the prepared text and returns its page id so
        // closedCallBack can store it.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCustomParam("msg", msg);
        parameters.setCloseCallBack(new CloseCallBack(this, "paySalarySlipResult"));
        parameters.setFormId("hsas_salaryslipresult");
        getView().showForm(parameters);
        return parameters.getPageId();
    }

    /**
     * 发布工资条操作确认框
     *
     * @param returnData 操作框传回的数据
     * @return 页面Id
     */
    private String showSecondOperationConfirm(Map<String, Object> returnData) {
        // Handles the single-row dialog's result: stores the view DTO through the helper, then
        // either releases at once or asks for a second confirmation.
        String content = (String) returnData.get("content");
        String useView = (String) returnData.get("useview");
        CalSalarySlipViewDTO dto = (CalSalarySlipViewDTO) returnData.get("calSalarySlipView");
        PaySalarySlipHelper.setCalSalarySlipView(getView(), dto);
        // Only the string "1" turns on the view flag; null or any other value leaves it false.
        boolean isUseView = SWCStringUtils.equals("1", useView);
        PaySalarySlipHelper.setDataToPageCache(getView(), dto, isUseView);
        // With empty or null content the release runs here with the DTO and flag in hand. It then
        // refreshes the grid and returns null, so no page id is cached.
        if (StringUtils.isEmpty(content)) {
            // 无二次确认内容时直接发布
            releaseSalarySlip(dto, isUseView, Boolean.FALSE, Boolean.FALSE);
            String msg = ResManager.loadKDString("\u540e\u53f0\u5df2\u5f00\u59cb\u8fdb\u884c\u53d1\u5e03\u5de5\u8d44\u6761\u5904\u7406\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\u3002",
                    "PaySalarySlipHelper_1", "swc-hsas-business", new Object[0]);
            getView().showSuccessNotification(msg);
            rebuildGrid(false, -1);
            return null;
        }
        // 存在二次确认内容时弹出确认框
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // Answering this form comes back as "paySalarySlipOne", which releases through the
        // cache-reading overload.
        parameters.setCloseCallBack(new CloseCallBack(this, "paySalarySlipOne"));
        parameters.setCustomParam("content", content);
        parameters.setCustomParam("iscaltable", Boolean.TRUE);
        parameters.setFormId("hsas_paysalarysedconfirm");
        getView().showForm(parameters);
        return parameters.getPageId();
    }

    /**
     * 发布工资条所选操作确认框
     *
     * @param returnData 操作框传回的数据
     * @return 页面Id
     */
    private String showManySecondOperationConfirm(Map<String, Object> returnData) {
        // Counts are computed from the "selectList" ids before the dialog opens. The map values
        // are strings, and the dialog reads them under its own parameter names.
        Map<String, String> resultMap = getAllTypeNum();
        String content = (String) returnData.get("content");
        String useView = (String) returnData.get("useview");
        CalSalarySlipViewDTO dto = (CalSalarySlipViewDTO) returnData.get("calSalarySlipView");
        PaySalarySlipHelper.setCalSalarySlipView(getView(), dto);
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCloseCallBack(new CloseCallBack(this, "paySalarySlipMany"));
        parameters.setCustomParam("content", content);
        parameters.setCustomParam("totalNum", resultMap.get("total"));
        parameters.setCustomParam("meetConditionListSize", resultMap.get("meetCondition"));
        parameters.setCustomParam("uncreatePayListSize", resultMap.get("uncreate"));
        parameters.setCustomParam("createPayListSize", resultMap.get("createPay"));
        parameters.setCustomParam("mismatchConditionListSize", resultMap.get("mismatchCondition"));
        boolean isUseView = SWCStringUtils.equals("1", useView);
        PaySalarySlipHelper.setDataToPageCache(getView(), dto, isUseView);
        parameters.setFormId("hsas_manysecondconfirm");
        getView().showForm(parameters);
        return parameters.getPageId();
    }

    /**
     * Counts selected summary rows of the current task, from "selectList", in four categories with
     * separate count queries. All filters in each array must hold together. total is the list
     * size, not a query, so the categories need not add up to it.
     */
    private Map<String, String> getAllTypeNum() {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        Map<String, String> resultMap = new HashMap<>(16);
        Long calTaskId = getCalTaskId();
        // 核算任务Id
        QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        // The and/or results are not reassigned, so these calls rely on extending the filter
        // object itself. The same pattern recurs below.
        calTaskFilter.and(new QFilter("calmainid", "=", "0"));
        // 核算状态
        QFilter calstateFilter = new QFilter("calstate", "=", Integer.valueOf(CalStateEnum.APPROVAL.getCode()));
        calstateFilter.or(new QFilter("calstate", "=", Integer.valueOf(CalStateEnum.APPROVALED.getCode())));
        // 工资条状态需要为回收，失效，不发布，发布失败
        QFilter salaryFilter = new QFilter("salarystatus", "in", Arrays.asList(array));
        // 工资发放状态为已发放
        QFilter payedFilter = new QFilter("paystate", "=", PayStateEnum.PAID.getCode());
        // 工资发放状态为未生成发放单
        QFilter uncreateFilter = new QFilter("paystate", "=", PayStateEnum.UNCREATE.getCode());
        // 工资发放状态为已生成发放单、发放中或未发放
        QFilter unpayFilter = new QFilter("paystate", "=", PayStateEnum.CREATEDBILL.getCode());
        unpayFilter.or(new QFilter("paystate", "=", PayStateEnum.PAYING.getCode()));
        unpayFilter.or(new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode()));
        // 核算状态不符合
        QFilter unCalFilter = new QFilter("calstate", "!=", Integer.valueOf(CalStateEnum.APPROVAL.getCode()));
        unCalFilter.and(new QFilter("calstate", "!=", Integer.valueOf(CalStateEnum.APPROVALED.getCode())));
        // 或工资条状态不符合
        QFilter unSalaryFilter = new QFilter("salarystatus", "in", Arrays.asList(salaryArray));
        unCalFilter.or(unSalaryFilter);
        // 页面多选Id
        SWCPageCache cache = new SWCPageCache(getView());
        // Written by toCreateSalary before the operation was re-invoked.
        List<Long> list = (List<Long>) cache.get(SELECTLIST, List.class);
        QFilter idFilter = new QFilter("id", "in", list);
        // 符合核算条件
        int meetCondition = calTableHelper.count("hsas_caltable", new QFilter[] {calTaskFilter, idFilter, calstateFilter, salaryFilter, payedFilter});
        // 未生成工资发放单的核算条件
        int uncreatePay = calTableHelper.count("hsas_caltable", new QFilter[] {calTaskFilter, idFilter, calstateFilter, salaryFilter, uncreateFilter});
        // 已生成工资发放单的核算条件
        int createPay = calTableHelper.count("hsas_caltable", new QFilter[] {calTaskFilter, idFilter, calstateFilter, salaryFilter, unpayFilter});
        int mismatchCondition = calTableHelper.count("hsas_caltable", new QFilter[] {calTaskFilter, idFilter, unCalFilter});
        resultMap.put("total", String.valueOf(list.size()));
        resultMap.put("uncreate", String.valueOf(uncreatePay));
        resultMap.put("createPay", String.valueOf(createPay));
        resultMap.put("meetCondition", String.valueOf(meetCondition));
        resultMap.put("mismatchCondition", String.valueOf(mismatchCondition));
        return resultMap;
    }

    /**
     * Collects the summary rows of the whole page or of the selection, validates them, caches
     * their ids and re-invokes the publish operation with confirm=true.
     */
    private void toCreateSalary(boolean isAll) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("pageId", getView().getPageId());
        option.setVariableValue("taskId", String.valueOf(getCalTaskId()));
        // confirm=true makes beforeDoOperation let this second invocation run without rechecking.
        option.setVariableValue("confirm", "true");

        ListSelectedRowCollection rowList = null;
        List<Long> idsCollect;
        // 发布工资条整页
        if (isAll) {
            List<Long> selectedIds = getAllRowIds();
            rowList = getSelectMainRows(selectedIds);
            // Row primary keys arrive as strings and are parsed to Long; a non-numeric key would
            // throw here.
            idsCollect = rowList.stream().map(row -> Long.parseLong((String) row.getPrimaryKeyValue())).collect(Collectors.toList());
        } else {
            List<Long> calTableIds = getSelectRowIds();
            rowList = getSelectMainRows(calTableIds);
            // 获取勾选行id
            idsCollect = rowList.stream().map(row -> Long.parseLong((String) row.getPrimaryKeyValue())).collect(Collectors.toList());
        }

        // No summary row in scope: a tip is shown and nothing is invoked.
        if (rowList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u6761\u6c47\u603b\u884c\u6570\u636e\u8fdb\u884c\u64cd\u4f5c\u3002",
                    "HSASCalTableListSalaryPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 多条记录校验状态
        if ((isAll || rowList.size() > 1) && !checkStatusByMany(idsCollect)) {
            return;
        }
        // 记录勾选行id到缓存
        SWCPageCache cache = new SWCPageCache(getView());
        // Must be cached before invokeOperation, because every later step reads these ids back.
        cache.put(SELECTLIST, idsCollect);

        // 发布工资条
        if (isAll) {
            // The operation key decides which afterDoOperation branch runs and so whether the
            // prompt is built for all rows.
            invokeOperation("createsalarysall", rowList, option);
        } else {
            invokeOperation("createsalary", rowList, option);
        }
    }

    /**
     * Counts how many rows in scope currently hold the RELEASED slip state, caches that count as
     * "recoverNum" and the ids as "selectList", then re-invokes the recovery operation with
     * confirm=true.
     */
    private void toRecoverSalary(boolean isAll) {
        OperateOption option = OperateOption.create();
        Long calTaskId = getCalTaskId();
        option.setVariableValue("name", "recoversalaryall");
        option.setVariableValue("pageId", getView().getPageId());
        option.setVariableValue("taskId", String.valueOf(calTaskId));
        option.setVariableValue("confirm", "true");

        ListSelectedRowCollection rowList = null;
        List<Long> ids = null;
        List<Long> idsCollect = null;
        List<QFilter> filters = new ArrayList<>(3);
        // 回收工资条整页
        if (isAll) {
            ids = getAllRowIds();
            rowList = getSelectMainRows(ids);
        } else {
            // 回收工资条所选
            ids = getSelectRowIds();
            // 获取所选汇总行及其id
            rowList = getSelectMainRows(ids);
            idsCollect = rowList.stream().map(row -> Long.parseLong((String) row.getPrimaryKeyValue())).collect(Collectors.toList());
            // 过滤条件
            QFilter idsFilter = new QFilter("id", "in", idsCollect);
            filters.add(idsFilter);
        }
        if (rowList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u6761\u6c47\u603b\u884c\u6570\u636e\u8fdb\u884c\u64cd\u4f5c\u3002",
                    "HSASCalTableListSalaryPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // 过滤条件，需要同时满足：工资条状态为已发布
        QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        calTaskFilter.and(new QFilter("calmainid", "=", "0"));
        // 工资条状态
        QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        // id
        QFilter calTableFilter = new QFilter("id", "in", ids);
        filters.add(calTaskFilter);
        filters.add(salaryFilter);
        filters.add(calTableFilter);

        QFilter[] newFilters = new QFilter[filters.size()];
        newFilters = filters.toArray(newFilters);

        int recoverNum = calTableHelper.count(newFilters);
        // Kept as a string in the page cache for showRecoverConfirm, which runs after the
        // operation returns.
        getPageCache().put("recoverNum", String.valueOf(recoverNum));
        // 记录勾选行id到缓存
        SWCPageCache cache = new SWCPageCache(getView());
        cache.put(SELECTLIST, idsCollect);

        // 回收工资条
        if (isAll) {
            invokeOperation("recoversalaryall", rowList, option);
        } else {
            invokeOperation("recoversalary", rowList, option);
        }
    }

    /**
     * Decides from totalNum and the cached "recoverNum" whether to recover directly, report
     * failure or ask for confirmation.
     */
    private void showRecoverConfirm(boolean isAll) {
        List<Long> ids = null;
        int totalNum;
        int recoverNum = 0;
        // 回收工资条整页
        if (isAll) {
            // totalNum is the number of summary calc-table ids the helper derives from the row
            // ids, not the raw row count.
            ids = HandleProrationHelper.getSummaryCaltableIdList(getAllRowIds());
            totalNum = ids.size();
        } else {
            // 回收工资条所选
            ids = HandleProrationHelper.getSummaryCaltableIdList(getSelectRowIds());
            totalNum = ids.size();
        }
        String recoverNumString = getPageCache().get("recoverNum");
        // A missing or empty cache entry leaves recoverNum at 0, which leads to the failure
        // message.
        if (StringUtils.isNotEmpty(recoverNumString)) {
            recoverNum = Integer.parseInt(recoverNumString);
        }
        // 所选只有一条且满足回收要求，则直接系统提示
        if (!isAll && totalNum == 1 && recoverNum == 1) {
            getView().showSuccessNotification(ResManager.loadKDString("\u540e\u53f0\u5df2\u5f00\u59cb\u8fdb\u884c\u5de5\u8d44\u6761\u56de\u6536\u5904\u7406\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\u3002",
                    "HSASCalTableListSalaryPlugin_9", "swc-hsas-formplugin", new Object[0]), 3000);
            recoverSalarySlip();
            rebuildGrid(false, -1);
            return;
        }

        if (recoverNum == 0) {
            String msg = ResManager.loadKDString(
                    "\u56de\u6536\u5931\u8d25\uff0c\u6240\u9009\u6838\u7b97\u4efb\u52a1\u4e2d\u6838\u7b97\u8bb0\u5f55\u672a\u53d1\u5e03\u5de5\u8d44\u6761\uff0c\u6216\u53d1\u5e03\u7684\u5de5\u8d44\u6761\u5df2\u56de\u6536\u6216\u5df2\u5931\u6548\u3002",
                    "HSASCalTableListSalaryPlugin_6", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
        } else {
            // Example: totalNum 3, recoverNum 2 → the dialog receives enable 2 and disenable 1.
            // Confirming returns "recoverSalarySlip" to closedCallBack.
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setCloseCallBack(new CloseCallBack(this, "recoverSalarySlip"));
            parameters.setCustomParam("totalNum", totalNum);
            parameters.setCustomParam("calTableNum", 1);
            parameters.setCustomParam("enable", recoverNum);
            parameters.setCustomParam("disenable", totalNum - recoverNum);
            parameters.setFormId("hsas_recoverconfirm");
            getView().showForm(parameters);
        }
    }

    /**
     * 展示工资条发布弹框
     */
    private void showPaySalaryPromptBox(boolean isAll) {
        // Picks the first publish dialog and its callback id from the row count and the row
        // states.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        List<Long> ids = getSelectRowIds();
        ListSelectedRowCollection rowList = getSelectMainRows(ids);
        // Passes along the countryId the list itself was opened with.
        parameters.setCustomParam("countryId", getView().getFormShowParameter().getCustomParam("countryId"));

        if (isAll) {
            parameters.setCloseCallBack(new CloseCallBack(this, "createsalaryall"));
        } else if (rowList.size() == 1) {
            parameters.setCloseCallBack(new CloseCallBack(this, "createsalary"));
            String id = (String) rowList.get(0).getPrimaryKeyValue();
            DynamicObject calData = getCalTableDataById(id);
            String salaryStatus = calData.getString("salarystatus");
            String payState = calData.getString("paystate");
            parameters.setCustomParam("paystate", payState);
            parameters.setCustomParam("isone", Boolean.TRUE);
            parameters.setCustomParam("id", rowList.get(0).getPrimaryKeyValue());
            parameters.setCustomParam("iscaltable", Boolean.TRUE);
            // 如果所选工资条状态为不发布或发布失败，则弹出发布确认框
            if(ReleaseStateEnum.UNRELEASE.getCode().equals(salaryStatus) || ReleaseStateEnum.RELEASEFAILED.getCode().equals(salaryStatus)){
                parameters.setFormId("hsas_paysalaryconfirm");
            }
            // 如果所选工资条状态为已回收或已失效，则弹出发布提示框
            else if(ReleaseStateEnum.INVALID.getCode().equals(salaryStatus) || ReleaseStateEnum.RECOVERED.getCode().equals(salaryStatus)) {
                parameters.setFormId("hsas_paysalarypromptbox");
            }
        } else {
            parameters.setCloseCallBack(new CloseCallBack(this, "createsalarymany"));
        }

        // 发布工资条或者发布工资条所选多条
        if (isAll || rowList.size() > 1) {
            // 获取可勾选发放工资单复选框
            String unPayListSize = getView().getPageCache().get("unPayListSize");
            String payedListSize = getView().getPageCache().get("payedListSize");
            // These two counts were cached by checkStatusByMany in toCreateSalary. Example: unPay
            // 3, payed 0 → hsas_paysalaryconfirm; unPay 0, payed 2 → hsas_paysalarypromptbox; 3
            // and 2 → hsas_manybothpayconfirm.
            parameters.setCustomParam("isone", Boolean.FALSE);
            parameters.setCustomParam("iscaltable", Boolean.TRUE);

            if(Integer.parseInt(payedListSize) == 0){
                parameters.setFormId("hsas_paysalaryconfirm");
            } else if(Integer.parseInt(unPayListSize) == 0){
                parameters.setFormId("hsas_paysalarypromptbox");
            } else{
                parameters.setFormId("hsas_manybothpayconfirm");
            }
        }
        getView().showForm(parameters);
    }

    /**
     * 执行工资条发布
     *
     * @param isPayUnCreate 勾选未生成发放单标识
     * @param isPayCreate   勾选已生成发放单标识
     */
    private void releaseSalarySlip(Boolean isPayUnCreate, Boolean isPayCreate) {
        // Overload used after a second confirmation. The view DTO and old-view flag must already
        // be in the page cache under "view" and "useoldview", together with "selectList".
        SWCPageCache cache = new SWCPageCache(getView());
        List<Long> calList = (List<Long>) cache.get(SELECTLIST, List.class);
        CalSalarySlipViewDTO dto = (CalSalarySlipViewDTO) cache.get(VIEW, CalSalarySlipViewDTO.class);
        Boolean isUseOldView = cache.get(USEOLDVIEW, Boolean.class);
        List<Long> taskIdList = Collections.singletonList(getCalTaskId());
        // The lock values in the page cache are handed to the helper along with the rows.
        String payingLock = getPageCache().get("paySalarySlip");
        String payedLock = getPageCache().get("payedlock");
        PaySalarySlipHelper.releaseSalarySlip(dto, taskIdList, calList, isUseOldView, isPayUnCreate, isPayCreate, payingLock, payedLock);
    }

    /**
     * 执行工资条发布
     *
     * @param dto           工资条UI
     * @param isUseOldView  使用旧视图
     * @param isPayUnCreate 勾选未生成发放单标识
     * @param isPayCreate   勾选已生成发放单标识
     */
    private void releaseSalarySlip(CalSalarySlipViewDTO dto, Boolean isUseOldView, Boolean isPayUnCreate, Boolean isPayCreate) {
        // Overload used when the DTO and view flag are already at hand; only the row ids come from
        // the page cache.
        SWCPageCache cache = new SWCPageCache(getView());
        List<Long> calList = (List<Long>) cache.get(SELECTLIST, List.class);
        List<Long> taskIdList = Collections.singletonList(getCalTaskId());
        String payingLock = getPageCache().get("paySalarySlip");
        String payedLock = getPageCache().get("payedlock");
        PaySalarySlipHelper.releaseSalarySlip(dto, taskIdList, calList, isUseOldView, isPayUnCreate, isPayCreate, payingLock, payedLock);
    }

    /**
     * Recovers the slips of the cached "selectList" rows for the current task, passing along the
     * recovery lock value from the page cache.
     */
    private void recoverSalarySlip() {
        List<Object> taskIds = Collections.singletonList(getCalTaskId());
        SWCPageCache cache = new SWCPageCache(getView());
        List<Long> calList = (List<Long>) cache.get(SELECTLIST, List.class);
        String recoverLock = getPageCache().get("recoverSalarySlip");
        PaySalarySlipHelper.recoverSalarySlip(taskIds, calList, recoverLock);
    }

    /**
     * Loads only the salarystatus and paystate fields of one calc-table record by id.
     */
    private DynamicObject getCalTableDataById(String id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject dynamicObject = helper.queryOne("salarystatus,paystate", id);
        return dynamicObject;
    }

    /**
     * Splits the given rows by slip state, within the two approval states, into unreleased or
     * failed rows and recovered or invalid rows. If neither group has a row, it shows the result
     * form with every row as failed and returns false, which stops toCreateSalary. Otherwise it
     * caches both counts for showPaySalaryPromptBox.
     */
    private boolean checkStatusByMany(List<Long> calTableIds) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter calTaskIdFilter = new QFilter("caltask", "=", getCalTaskId());
        calTaskIdFilter.and(new QFilter("calmainid", "=", "0"));
        int totalNum = calTableIds.size();
        QFilter calFirstFilter = new QFilter("calstate", "=", Integer.valueOf(CalStateEnum.APPROVAL.getCode()));
        calFirstFilter.or(new QFilter("calstate", "=", Integer.valueOf(CalStateEnum.APPROVALED.getCode())));
        QFilter salaryFirstFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASEFAILED.getCode());
        salaryFirstFilter.or(new QFilter("salarystatus", "=", ReleaseStateEnum.UNRELEASE.getCode()));
        QFilter idFilter = new QFilter("id", "in", calTableIds);
        int unPayNum = calTableHelper.count(new QFilter[] {idFilter, calFirstFilter, salaryFirstFilter});

        QFilter calFilter = new QFilter("calstate", "=", Integer.valueOf(CalStateEnum.APPROVAL.getCode()));
        calFilter.or(new QFilter("calstate", "=", Integer.valueOf(CalStateEnum.APPROVALED.getCode())));
        QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RECOVERED.getCode());
        salaryFilter.or(new QFilter("salarystatus", "=", ReleaseStateEnum.INVALID.getCode()));
        idFilter = new QFilter("id", "in", calTableIds);
        int payedNum = calTableHelper.count(new QFilter[] {idFilter, calFilter, salaryFilter});

        // Example: 4 rows, none in the four publishable states → the message gets (4, 4) and
        // publishing stops before any operation is invoked.
        if (unPayNum + payedNum == 0) {
            String failMessage = String.format(ResManager.loadKDString("\u5171%s\u6761\u6838\u7b97\u8bb0\u5f55\uff0c%s\u6761\u53d1\u5e03\u5931\u8d25\uff0c\u6838\u7b97\u8bb0\u5f55\u7684\u5de5\u8d44\u6761\u72b6\u6001=\u4e0d\u53d1\u5e03/\u53d1\u5e03\u4e2d/\u5df2\u53d1\u5e03\u6216\u8005\u6838\u7b97\u72b6\u6001\u2260\u76f4\u63a5\u5ba1\u6279/\u5ba1\u6279\u901a\u8fc7\uff0c\u4e0d\u7b26\u5408\u6761\u4ef6\uff0c\u65e0\u6cd5\u8fdb\u884c\u5de5\u8d44\u6761\u53d1\u5e03\u3002",
                    "HSASCalTableListSalaryPlugin_7", "swc-hsas-formplugin", new Object[0]),
                totalNum, totalNum);
            showLastOperationConfirm(failMessage);
            return false;
        }
        getView().getPageCache().put("unPayListSize", String.valueOf(unPayNum));
        getView().getPageCache().put("payedListSize", String.valueOf(payedNum));
        return true;
    }
}
