/*
 * Intercepts the pay-related operations of the calculation-result list (hsas_caltablelist). These
 * are creating pay details, approving and disapproving, each for the selection or for all rows.
 * Each one is cancelled and restarted through invokeOperation with its own options. Before a
 * disapprove, beforeDoDisapprove counts the affected records by pay state, salary status and
 * on-hold status, and the result decides between going ahead, an OK/Cancel confirm, or the modal
 * hsas_disapproveconfirm form. Their callbacks rerun the operation with "afterconfirm" set. After
 * pay details are created, a non-empty pay subject cashintergration value leads to the
 * hsas_createbilltogether dialog. Its ids travel through the page cache key "detailIds" into
 * donothing_createagency on hsas_paydetail, whose bill ids come back through the app cache key
 * "billIdSet" keyed by page id.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

public class HSASCalTableListPayPlugin extends AbstractHSASCalTableListBasePlugin {
    /**
     * Receives the modal results. A null return value means the dialog gave nothing back, so
     * nothing runs. For the disapprove forms, isDelPayDetail selects the donothing_deldetail
     * variant, which beforeDoOperation routes to doDisapproveOp with detail deletion on. Otherwise
     * the plain operation is invoked again.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actId) {
            case "createbilltogether":
                toCreateBill(returnData);
                break;
            case "disapprove":
                if (returnData != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> returnMap = (Map<String, Object>) returnData;
                    final boolean isDelPayDetail = MapUtils.getBooleanValue(returnMap, "isDelPayDetail");
                    final OperateOption operateOption = OperateOption.create();
                    // The disapprove branch of beforeDoOperation only checks that the
                    // "afterconfirm" key is present, so setting it stops the count-and-prompt step
                    // from running a second time and reopening this dialog.
                    operateOption.setVariableValue("afterconfirm", "true");
                    if (isDelPayDetail) {
                        this.getView().invokeOperation("donothing_deldetail", operateOption);
                    } else {
                        getView().invokeOperation("disapprove", operateOption);
                    }
                }
                break;
            case "disapproveall":
                if (returnData != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> returnMap = (Map<String, Object>) returnData;
                    // Same handling as the single-scope case above, with the "all" operation keys,
                    // so the rerun keeps the scope the user started from.
                    final boolean isDelPayDetailAll = MapUtils.getBooleanValue(returnMap, "isDelPayDetail");
                    final OperateOption operateOptionAll = OperateOption.create();
                    operateOptionAll.setVariableValue("afterconfirm", "true");
                    if (isDelPayDetailAll) {
                        this.getView().invokeOperation("donothing_deldetailall", operateOptionAll);
                    } else {
                        getView().invokeOperation("disapproveall", operateOptionAll);
                    }
                }
                break;
            default:
        }
    }

    /**
     * Handles the OK/Cancel boxes opened by beforeDoOperation. Only the two deldetail callback ids
     * act, and only on OK or Yes; Cancel does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // A Yes to any callback id starting with "cp" stops here; other answers to such ids reach
        // the switch, which has no case for them.
        if (e.getCallBackId().startsWith("cp")) {
            if (e.getResult() == MessageBoxResult.Yes) {
                return;
            }
        }

        switch (e.getCallBackId()) {
            case "donothing_deldetail":
                if (MessageBoxResult.OK.equals(e.getResult()) || MessageBoxResult.Yes.equals(e.getResult())) {
                    final OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm", "true");
                    this.getView().invokeOperation("donothing_deldetail", operateOption);
                    // The grid is rebuilt straight after invokeOperation returns, so it shows
                    // whatever state the rows have at that point.
                    rebuildGrid(false,-1);
                }
                break;
            case "donothing_deldetailall":
                if (MessageBoxResult.OK.equals(e.getResult()) || MessageBoxResult.Yes.equals(e.getResult())) {
                    final OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm", "true");
                    this.getView().invokeOperation("donothing_deldetailall", operateOption);
                    rebuildGrid(false, -1);
                }
                break;
            default:
                break;
        }
    }



    /**
     * Cancels every listed operation key and restarts it through a helper that sets the options
     * the backend operation needs. Disapprove is first checked with counts and may end in a prompt
     * instead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        boolean isContinue = true;
        // When the option batchop_completed is "true" (default "false"), the operation goes ahead
        // uncancelled and none of the interception below runs.
        boolean isCompleted =
            Boolean.parseBoolean(formOperate.getOption().getVariableValue("batchop_completed", String.valueOf(false)));
        if (isCompleted) {
            args.setCancel(false);
            return;
        }
        // Runs only on the first click. Once "afterconfirm" is present, the op falls through to
        // the routing switch at the end.
        if (SWCStringUtils.equals("disapprove", opKey) && !formOperate.getOption()
            .tryGetVariableValue("afterconfirm", new RefObject<String>())) {
            // Null means no row was selected; beforeDoDisapprove has already shown a tip.
            Map<String, Integer> resultMap = beforeDoDisapprove(false);
            if (resultMap == null) {
                args.setCancel(true);
                return;
            }
            // The original operation is always cancelled here. Only if isContinue becomes true
            // again does the switch below start the real disapprove.
            args.setCancel(true);
            isContinue = false;
            int totalNum = resultMap.get("total");
            int uncreateNum = resultMap.get("uncreate");
            int unpayNum = resultMap.get("unpay");
            // Derived counts, worked example: total 10, uncreate 3, unpay 4, releaseAndCreatedBill
            // 1, stoppay 2. unable starts at 10-3-4=3, unpay becomes 4+1=5, and unable becomes
            // 3-1+2=4. Records already in a created bill that were released count as having
            // details to delete, and stop-pay records count as unable.
            int unableNum = totalNum - uncreateNum - unpayNum;
            int releaseStatusNum = resultMap.get("releaseStatusNum");
            int releaseAndCreatedBillNum = resultMap.get("releaseAndCreatedBillNum");
            int stoppayNum = resultMap.get("stoppayNum");
            unpayNum = unpayNum + releaseAndCreatedBillNum;
            unableNum = unableNum - releaseAndCreatedBillNum;
            unableNum = unableNum + stoppayNum;
            // Every record has details to delete. If all are released, or all are released with a
            // created bill, the confirm warns that the released pay details and agency-bill data
            // will be discarded. If only some are released, the modal form opens instead.
            // Otherwise the confirm says the generated pay details will be deleted first.
            if (unpayNum == totalNum) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("donothing_deldetail");
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = null;
                if (totalNum == releaseStatusNum || totalNum == releaseAndCreatedBillNum) {
                    msg = ResManager.loadKDString("反审批后会将对应已解薪的发放明细，代发单对应数据废弃，是否继续？",
                        "HSASCalTableListPayPlugin_27", "swc-hsas-formplugin");
                    getView().showConfirm(msg, options, confirmCallBacks);
                } else {
                    if (releaseStatusNum != 0 || releaseAndCreatedBillNum != 0) {
                        this.disapproveConfirmShow(resultMap, opKey);
                    } else {
                        msg = ResManager.loadKDString("反审批前会将对应生成的发放明细删除，是否继续？", "HSASCalTableListPayPlugin_6",
                            "swc-hsas-formplugin");
                        getView().showConfirm(msg, options, confirmCallBacks);
                    }
                }
            } else if (unpayNum == 0) {
                isContinue = true;
            } else {
                // Mixed selection: if every record is uncreated or every one is unable, nothing
                // needs confirming. Otherwise the modal shows the split. With total 10, uncreate
                // 3, adjusted unpay 5, releaseStatus 1 and releaseAndCreatedBill 1, it shows
                // successnum 3, warningnum 5-1-1=3, failnum 4 and releasenum 2.
                if (uncreateNum == totalNum || unableNum == totalNum) {
                    isContinue = true;
                } else {
                    String formId = "hsas_disapproveconfirm";
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId(formId);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The callback id "disapprove" makes closedCallBack rerun the single-scope
                    // operation.
                    CloseCallBack closeCallBack = new CloseCallBack(this, "disapprove");
                    parameter.setCloseCallBack(closeCallBack);
                    parameter.setCustomParam("totalnum", totalNum);
                    parameter.setCustomParam("successnum", uncreateNum);
                    parameter.setCustomParam("warningnum", unpayNum - releaseStatusNum - releaseAndCreatedBillNum);
                    parameter.setCustomParam("failnum", unableNum);
                    parameter.setCustomParam("releasenum", releaseStatusNum + releaseAndCreatedBillNum);
                    getView().showForm(parameter);
                }
            }
            if (!isContinue) {
                args.setCancel(true);
                return;
            }
        } else if (SWCStringUtils.equals("disapproveall", opKey) && !formOperate.getOption()
            .tryGetVariableValue("afterconfirm", new RefObject<String>())) {
            Map<String, Integer> resultMap = beforeDoDisapprove(true);
            if (resultMap == null) {
                args.setCancel(true);
                return;
            }
            args.setCancel(true);
            isContinue = false;
            int totalNum = resultMap.get("total");
            int uncreateNum = resultMap.get("uncreate");
            int unpayNum = resultMap.get("unpay");
            int unableNum = totalNum - uncreateNum - unpayNum;
            int releaseStatusNum = resultMap.get("releaseStatusNum");
            int releaseAndCreatedBillNum = resultMap.get("releaseAndCreatedBillNum");
            int stoppayNum = resultMap.get("stoppayNum");
            unpayNum = unpayNum + releaseAndCreatedBillNum;
            unableNum = unableNum - releaseAndCreatedBillNum;
            unableNum = unableNum + stoppayNum;
            if (unpayNum == totalNum) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("donothing_deldetailall");
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = null;
                if (totalNum == releaseStatusNum || totalNum == releaseAndCreatedBillNum) {
                    msg = ResManager.loadKDString("反审批后会将对应已解薪的发放明细，代发单对应数据废弃，是否继续？",
                        "HSASCalTableListPayPlugin_27", "swc-hsas-formplugin");
                    getView().showConfirm(msg, options, confirmCallBacks);
                } else {
                    if (releaseStatusNum != 0 || releaseAndCreatedBillNum != 0) {
                        this.disapproveConfirmShow(resultMap, opKey);
                    } else {
                        msg = ResManager.loadKDString("反审批前会将对应生成的发放明细删除，是否继续？", "HSASCalTableListPayPlugin_6",
                            "swc-hsas-formplugin");
                        getView().showConfirm(msg, options, confirmCallBacks);
                    }
                }
            } else if (unpayNum == 0) {
                isContinue = true;
            } else {
                if (uncreateNum == totalNum || unableNum == totalNum) {
                    isContinue = true;
                } else {
                    String formId = "hsas_disapproveconfirm";
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId(formId);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The callback id "disapproveall" makes closedCallBack rerun the operation for
                    // all rows.
                    CloseCallBack closeCallBack = new CloseCallBack(this, "disapproveall");
                    parameter.setCloseCallBack(closeCallBack);
                    parameter.setCustomParam("totalnum", totalNum);
                    parameter.setCustomParam("successnum", uncreateNum);
                    parameter.setCustomParam("warningnum", unpayNum - releaseStatusNum - releaseAndCreatedBillNum);
                    parameter.setCustomParam("failnum", unableNum);
                    parameter.setCustomParam("releasenum", releaseStatusNum + releaseAndCreatedBillNum);
                    getView().showForm(parameter);
                }
            }
            if (!isContinue) {
                args.setCancel(true);
                return;
            }
        }

        // Routing applies only to the list entity and only while isContinue is still true. Each
        // case cancels the platform operation and starts its own invocation. Both deldetail keys
        // reach doDisapproveOp with detail deletion on, so they still end in the "disapprove"
        // operation.
        if (SWCStringUtils.equals(formOperate.getEntityId(), "hsas_caltablelist") && isContinue) {
            switch (opKey) {
                case "createpay":
                    this.doCreatePayDetail(false);
                    args.setCancel(true);
                    break;
                case "createpayall":
                    this.doCreatePayDetail(true);
                    args.setCancel(true);
                    break;
                case "approve":
                    this.doApproveOp(false);
                    args.setCancel(true);
                    break;
                case "approveall":
                    this.doApproveOp(true);
                    args.setCancel(true);
                    break;
                case "disapprove":
                    this.doDisapproveOp(false,false);
                    args.setCancel(true);
                    break;
                case "disapproveall":
                    this.doDisapproveOp(true,false);
                    args.setCancel(true);
                    break;
                case "donothing_deldetail":
                    this.doDisapproveOp(false, true);
                    args.setCancel(true);
                    break;
                case "donothing_deldetailall":
                    this.doDisapproveOp(true, true);
                    args.setCancel(true);
                    break;
                default:
            }
        }
    }

    /**
     * Opens hsas_disapproveconfirm for a partly released selection. The counts are recomputed from
     * the raw map values, so unable here is total - uncreate - unpay, without the created-bill and
     * stop-pay changes made in beforeDoOperation. With total 10, uncreate 3, unpay 4,
     * releaseStatus 1 and releaseAndCreatedBill 1, it shows warningnum 2, failnum 3 and releasenum
     * 2.
     */
    private void disapproveConfirmShow(Map<String, Integer> resultMap, String opKey) {
        int totalNum = resultMap.get("total");
        //未生成发放明细的总数量
        int uncreateNum = resultMap.get("uncreate");
        //未发放的总数量
        int unpayNum = resultMap.get("unpay");
        //失败的数量
        int unableNum = totalNum - uncreateNum - unpayNum;
        //已解薪的总数量
        int releaseStatusNum = resultMap.get("releaseStatusNum");
        int releaseAndCreatedBillNum = resultMap.get("releaseAndCreatedBillNum");
        String formId = "hsas_disapproveconfirm";
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack;
        // The callback id follows opKey, so the close handler reruns the operation with the same
        // scope.
        if (SWCStringUtils.equals("disapprove", opKey)) {
            closeCallBack = new CloseCallBack(this, "disapprove");
        } else {
            closeCallBack = new CloseCallBack(this, "disapproveall");
        }
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("totalnum", totalNum);
        parameter.setCustomParam("successnum", uncreateNum);
        parameter.setCustomParam("warningnum", unpayNum - releaseStatusNum - releaseAndCreatedBillNum);
        parameter.setCustomParam("failnum", unableNum);
        parameter.setCustomParam("releasenum", releaseStatusNum + releaseAndCreatedBillNum);
        getView().showForm(parameter);
    }

    /**
     * Shows the outcome of the operations this plugin routed, plus the pay-detail view and
     * agency-bill follow-ups. A null result ends here, without the grid rebuild the result helpers
     * do.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        // The platform's own message is turned off because each helper below shows its own
        // notification or result form.
        operationResult.setShowMessage(false);
        switch (opKey) {
            case "createpay":
                String operateName = ResManager.loadKDString("生成发放明细", "HSASCalTableListPayPlugin_2", "swc-hsas-formplugin");
                showCreatePayDetailResult(operationResult, operateName);
                break;
            case "createpayall":
                operateName = ResManager.loadKDString("全部生成明细", "HSASCalTableListPayPlugin_20", "swc-hsas-formplugin");
                showCreatePayDetailResult(operationResult, operateName);
                break;
            case "approve":
                operateName = ResManager.loadKDString("直接审批", "HSASCalTableListPayPlugin_1", "swc-hsas-formplugin");
                showApproveResult(operationResult, operateName);
                break;
            case "approveall":
                operateName = ResManager.loadKDString("全部直接审批", "HSASCalTableListPayPlugin_18", "swc-hsas-formplugin");
                showApproveResult(operationResult, operateName);
                break;
            case "disapprove":
                operateName = ResManager.loadKDString("直接反审批", "HSASCalTableListPayPlugin_15", "swc-hsas-formplugin");
                showDisApproveResult(operationResult, operateName);
                break;
            case "disapproveall":
                operateName = ResManager.loadKDString("全部直接反审批", "HSASCalTableListPayPlugin_19", "swc-hsas-formplugin");
                showDisApproveResult(operationResult, operateName);
                break;
            case "donothing_viewpaydetail":
                this.openPayDetailList();
                break;
            case "donothing_createagency":
                this.afterCreateAgencyBill(operationResult);
                break;
            default:
        }
    }

    /**
     * Reads the agency-bill ids from the app cache keyed by this page id. That page id is passed
     * as the "pageid" option to donothing_createagency by doCreatePayBill. With no ids, only the
     * exrateMap cache is cleared before the refresh.
     */
    private void afterCreateAgencyBill(OperationResult operationResult){
        String pageId = getView().getPageId();
        IAppCache cache = AppCache.get(pageId);
        Set<String> billIdSet = cache.get("billIdSet", Set.class);
        if (billIdSet == null || billIdSet.isEmpty()) {
            this.clearCache();
            rebuildGrid(false, -1);
            return;
        }
        // The list is opened before the keys are removed. Removing seqMap and billIdSet means a
        // later run starts from empty entries; doCreatePayBill also clears them before each run.
        this.viewAgencyPayBill(billIdSet);
        cache.remove("seqMap");
        cache.remove("billIdSet");
        rebuildGrid(false, -1);
    }

    /**
     * Opens the hsas_agencypaybill list in a new main tab, filtered to exactly the given bill ids.
     */
    private void viewAgencyPayBill(Set<String> billIdSet) {
        ListShowParameter bill = new ListShowParameter();
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bill.setBillFormId("hsas_agencypaybill");
        String caption =
            ResManager.loadKDString("关联薪资代发单", "SWCPayDetailAgencyList_5", "swc-hsas-formplugin");
        bill.setCaption(caption);
        ListFilterParameter listFilterParameter = bill.getListFilterParameter();
        QFilter qFilter = new QFilter("id", "in", billIdSet);
        listFilterParameter.setFilter(qFilter);
        bill.setListFilterParameter(listFilterParameter);

        // hiddenList travels as a JSON string custom parameter naming tblnew, for the opened list
        // to read.
        List<String> hiddenList = Lists.newArrayListWithExpectedSize(10);
        hiddenList.add("tblnew");
        bill.setCustomParam("hiddenList", SerializationUtils.toJsonString(hiddenList));
        this.getView().showForm(bill);
    }

    /**
     * Full success (isSuccess with no error infos) gives a success notification. One error on a
     * one-record run shows that message directly. Anything else opens a result form whose title
     * gives the totals; for example, 5 records with 3 success ids reads 5, 3, 2. The grid is
     * always rebuilt afterwards.
     */
    private void showDisApproveResult(OperationResult operationResult, String operateName) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        String message;
        if (operationResult.isSuccess() && errorInfos.isEmpty()) {
            message = ResManager.loadKDString("直接反审批成功", "HSASCalTableListPayPlugin_13", "swc-hsas-formplugin");
            this.getView().showSuccessNotification(message);
        } else {
            int successCount = operationResult.getSuccessPkIds().size();
            int totalCount = operationResult.getBillCount();
            // The fail count is derived from the bill count minus the success ids, not from the
            // number of error messages, which can differ.
            int failCount = totalCount - successCount;
            // failCount only sets the initial capacity; the list gets one entry per error info.
            List<String> errorList = new ArrayList(failCount);
            for (IOperateInfo errorInfo : errorInfos) {
                errorList.add(errorInfo.getMessage());
            }

            // Both conditions are needed so that errorList.get(0) exists and is the only message
            // for the only record.
            if (errorInfos.size() == 1 && totalCount == 1) {
                this.getView().showErrorNotification((String) errorList.get(0));
            } else {
                message = String.format(
                    ResManager.loadKDString("共%d条核算记录，%d条反审批成功，%d条反审批失败", "HSASCalTableListPayPlugin_14", "swc-hsas-formplugin"),
                    totalCount, successCount, failCount);
                List<String> newList = new ArrayList(errorList);
                FormShowParameter resultForm =
                    SWCShowFormServiceHelper.getOperationResultParameter(operateName, message, newList, true);
                this.getView().showForm(resultForm);
            }

        }
        this.rebuildGrid(false,-1);
    }

    /**
     * Same result handling as showDisApproveResult, with the approve texts.
     */
    private void showApproveResult(OperationResult operationResult, String operateName) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        String message;
        if (operationResult.isSuccess() && errorInfos.isEmpty()) {
            message = ResManager.loadKDString("直接审批成功", "HSASCalTableListPayPlugin_12", "swc-hsas-formplugin");
            this.getView().showSuccessNotification(message);
        } else {
            int successCount = operationResult.getSuccessPkIds().size();
            int totalCount = operationResult.getBillCount();
            int failCount = totalCount - successCount;
            List<String> errorList = new ArrayList(failCount);
            for (IOperateInfo errorInfo : errorInfos) {
                errorList.add(errorInfo.getMessage());
            }

            if (errorInfos.size() == 1 && totalCount == 1) {
                this.getView().showErrorNotification((String)errorList.get(0));
            } else {
                message = String.format(
                    ResManager.loadKDString("共%d条核算记录，%d条直接审批成功，%d条直接审批失败", "HSASCalTableListPayPlugin_11", "swc-hsas-formplugin"),
                    totalCount, successCount, failCount);
                List<String> newList = new ArrayList(errorList);
                FormShowParameter resultForm = SWCShowFormServiceHelper.getOperationResultParameter(operateName, message, newList, true);
                this.getView().showForm(resultForm);
            }
        }
        this.rebuildGrid(false,-1);
    }

    /**
     * Splits the error messages into two groups. Those containing "curError" carry missing
     * exchange-rate data and go into a set, so repeats from several records merge. The rest are
     * plain failures. Which display follows depends on whether anything succeeded and on the pay
     * subject's cashintergration value. Afterwards the grid is rebuilt and the exrateMap cache
     * entry is removed.
     */
    private void showCreatePayDetailResult(OperationResult operationResult, String operateName) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        int successCount = successPkIds.size();
        int totalCount = operationResult.getBillCount();
        int failCount = totalCount - successCount;
        List<String> failList = new ArrayList(errorInfos.size());
        Set<String> curErrorList = Sets.newHashSetWithExpectedSize(16);
        for (IOperateInfo operateErrorInfo : errorInfos) {
            String errInfo = operateErrorInfo.getMessage();
            if (errInfo.indexOf("curError") >= 0) {
                curErrorList.add(errInfo);
            } else {
                failList.add(errInfo);
            }
        }
        // Only the plain failures are sorted. The exchange-rate lines are inserted at index 0
        // afterwards, so they always come first, one per table.
        Collections.sort(failList);
        if (!curErrorList.isEmpty()) {
            failList.addAll(0, this.assemNoExrateStr(curErrorList));
        }
        // With at least one success and a cashintergration value, the user is asked whether to
        // create agency bills even if some records failed. Without that value, only a fully clean
        // run gets the short notification.
        if (successCount > 0) {
            if (paySubjectvSetCas()) {
                showIfCreateBill(successPkIds, operateName, failCount, failList);
            } else if (operationResult.isSuccess() && errorInfos.isEmpty()) {
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("生成发放明细成功", "HSASCalTableListPayPlugin_3", "swc-hsas-formplugin"),
                    Integer.valueOf(2000));
            } else {
                showCreatePayResultForm(totalCount, successCount, failCount, failList, operateName);
            }
        } else {
            // Nothing succeeded, so the result form is shown and the bill prompt is skipped.
            showCreatePayResultForm(totalCount, successCount, failCount, failList, operateName);
        }
        this.rebuildGrid(false,-1);
        this.clearCache();
    }

    /**
     * Title reads total, success and fail in that order, e.g. 10, 7, 3.
     */
    private void showCreatePayResultForm(int totalCount, int successCount, int failCount, List<String> failList,
        String operateName) {
        String format = ResManager.loadKDString("共%d条核算记录，%d条生成明细成功，%d条失败",
            "HSASCalTableListPayPlugin_4", "swc-hsas-formplugin");
        String title = String.format(format, totalCount, successCount, failCount);

        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);

        this.getView().showForm(parameters);
    }

    /**
     * Looks up the current task's pay subject. The check counts as set for any non-empty
     * cashintergration string; this alone decides whether showIfCreateBill is offered.
     */
    private boolean paySubjectvSetCas() {
        Long calTaskId = getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selectProperties = "paysubjectv.cashintergration";
        DynamicObject dy = helper.queryOriginalOne(selectProperties, calTaskId);
        String cashintergration = dy.getString(selectProperties);
        return SWCStringUtils.isNotEmpty(cashintergration);
    }

    /**
     * Close handler of hsas_createbilltogether. The ids come from the page cache entry written by
     * showIfCreateBill, and "issplit" from the returned map picks splitting by currency. The
     * cached ids are removed and the grid rebuilt even when the dialog returns nothing.
     */
    private void toCreateBill(Object returnData) {
        IPageCache pageCache = this.getPageCache();
        if (returnData != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            boolean isSplitCur = MapUtils.getBooleanValue(returnMap, "issplit");
            String detailIdStr = pageCache.get("detailIds");
            // The ids were stored as a JSON list of strings; doCreatePayBill turns each back into
            // a Long.
            List<?> detailIds = SerializationUtils.fromJsonStringToList(detailIdStr, String.class);
            doCreatePayBill(detailIds, isSplitCur);
        }
        pageCache.remove("detailIds");
        this.rebuildGrid(false, -1);
    }

    /**
     * Collects the pay-detail ids of the successful calculation records, caches them as JSON for
     * toCreateBill, and opens the prompt. calTableIds are the success ids, so total = successes +
     * failures; for example, 8 and 2 give 10, 8, 2.
     */
    private void showIfCreateBill(List<Object> calTableIds, String operateName, int fail, List<String> failList) {
        String entityName = "hsas_paydetail";
        QFilter filter = new QFilter("caltableid", "in", calTableIds);
        QFilter[] filters = {filter};

        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        DataSet detailDataSet = helper.queryDataSet("QueryServiceHelper." + entityName, "id", filters);
        List<String> detailIds = Lists.newArrayListWithExpectedSize(10);
        while (detailDataSet.hasNext()) {
            Row row = detailDataSet.next();
            detailIds.add(row.getString("id"));
        }
        // The DataSet is closed once all rows are read, so it is not held while the dialog is
        // open.
        detailDataSet.close();
        this.getPageCache().put("detailIds", SerializationUtils.toJsonString(detailIds));

        QFilter detailFilter = new QFilter("id", "in", detailIds);
        QFilter[] detailFilters = {detailFilter};
        // Counts distinct pay currencies among those details. Details in two currencies give 2,
        // and the dialog then offers to split bills by currency; a single currency hides that
        // choice.
        int curCount = helper.count(entityName, "paycurrency.id", detailFilters, WithDistinctable.get());
        boolean isShowSplit = curCount > 1;

        FormShowParameter parameters = new FormShowParameter();
        parameters.setFormId("hsas_createbilltogether");
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCloseCallBack(new CloseCallBack(this, "createbilltogether"));

        int succeed = calTableIds.size();
        String format = ResManager.loadKDString("共%d条核算记录，%d条生成明细成功，%d条失败。发放明细是否同步生成薪资代发单？",
            "HSASCalTableListPayPlugin_23", "swc-hsas-formplugin");
        int total = succeed + fail;
        String context = String.format(format, total, succeed, fail);
        parameters.setCustomParam("context", context);
        String context1 = null;
        // Over 10000 details adds a note that bills split at that entry limit. The displayed
        // "10,000" is a separate literal, so both must change together.
        if (detailIds.size() > 10000) {
            String message = ResManager.loadKDString("（代发单的分录限额为%s，超过将自动拆分）", "HSASCalTableListPayPlugin_26",
                "swc-hsas-formplugin");
            context1 = String.format(message, "10,000");
        }
        if (null != context1) {
            parameters.setCustomParam("context1", context1);
        }
        // failList and operateName are passed only when there were failures, so the dialog
        // receives no failure parameters otherwise.
        if (failList != null && !failList.isEmpty()) {
            parameters.setCustomParam("operateName", operateName);
            parameters.setCustomParam("failList", SerializationUtils.toJsonString(failList));
        }

        parameters.setCustomParam("isShowSplit", isShowSplit);
        getView().showForm(parameters);
    }

    /**
     * Turns the cached detail ids into selected rows and runs donothing_createagency on the
     * pay-detail entity with this page id. afterDoOperation's case for that key later reads the
     * bill ids from the app cache.
     */
    private void doCreatePayBill(List<?> detailIds, Boolean isSplitCur) {
        String entityName = "hsas_paydetail";
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        for (Object detailId : detailIds) {
            // Long.valueOf throws on a non-numeric id, so the cached ids must be numeric strings.
            ListSelectedRow e = new ListSelectedRow(Long.valueOf(detailId.toString()), true);
            selectedRows.add(e);
        }

        String pageId = this.getView().getPageId();
        IAppCache cache = AppCache.get(pageId);
        // Old seqMap and billIdSet entries are removed first, so afterCreateAgencyBill sees only
        // results of this run.
        cache.remove("seqMap");
        cache.remove("billIdSet");
        OperateOption option = OperateOption.create();
        option.setVariableValue("isSplitCur", isSplitCur.toString());
        option.setVariableValue("pageid", pageId);
        // The detail selection is passed with a batch size option of 500.
        option.setVariableValue("batchop_batchsize", "500");
        this.invokeOtherPageOperation(entityName, "donothing_createagency", selectedRows, option);
    }

    /**
     * 调用其他页面的操作，如在薪资核算结果页面中，需要在明细页面中进行调用生成薪资代发单操作
     * @param entityId 待调用页面实体标识
     * @param operationKey 待调用操作标识
     * @param selectedRows 选择的行
     * @param option 操作参数
     */
    public void invokeOtherPageOperation(String entityId, String operationKey, ListSelectedRowCollection selectedRows,
        OperateOption option) {
        // Loads the operation definition of the other entity, binds it to this view with the given
        // rows, and runs it as a remote invoke.
        FormOperate formOperate =
            (FormOperate)FormMetadataCache.getFormOperation(entityId, operationKey);
        formOperate.setEntityId(entityId);
        formOperate.setView(getView());
        formOperate.setListSelectedData(selectedRows);
        IEntityOperate entityOperate = (IEntityOperate)formOperate;
        entityOperate.setRemoteInvoke(true);
        // A null option is allowed; a fresh one is created so the two variables below can always
        // be set.
        if (option == null) {
            option = OperateOption.create();
        }
        option.setVariableValue("entityId", entityId);
        option.setVariableValue("bos_bigdata_newthread", String.valueOf(true));
        formOperate.setOption(option);
        // An empty confirm message is set before execute, replacing whatever confirm text the
        // operation definition carries.
        formOperate.setConfirmMessage("");
        formOperate.execute();
    }

    /**
     * With no selection, opens every pay detail of the current task, defaulting to the task number
     * and the pay-roll date from the page cache. With a selection, it finds the employees whose
     * records have details and opens the list filtered to them, or shows an error when none do.
     */
    private void openPayDetailList() {
        String defaultTaskNumber = getCalTaskNumber();
        ListSelectedRowCollection rowList = this.checkSelectRow();
        //为空时表示：查看全部发放明细
        if (rowList.isEmpty()) {
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_paydetail");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            show.setCustomParam("defaultTaskNumber", defaultTaskNumber);
            show.setCustomParam("defaultTaskDate", getPageCache().get("payRollDateStr"));
            this.getView().showForm(show);
        } else {
            //表示：查看选中值的发放明细
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_paydetail");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // The selected ids are added to the list's usual query filters, so only selected rows
            // that still match them are read.
            QFilter filter = new QFilter("id", "in", rowList.getPrimaryKeyValues());
            QFilter [] filters = getQueryFilters();
            List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
            filterList.add(filter);
            QFilter[] newFilters = new QFilter[filterList.size()];
            filters = filterList.toArray(newFilters);

            HSASCalListService service = new HSASCalListService();
            DynamicObject[] dyObjs = service.queryCalTableForShowDetail(filters);
            //薪酬发放状态为未发放、发放中、已发放、已生成代发单，可进行人员默认条件，其他不可进行人员默认条件
            List<String> defaultEmpNumbers = new ArrayList<>();
            //查看已生成明细的紧急暂停的人员数据
            Map<String, String> onHoldDatasMap = new HashMap<String, String>(dyObjs.length);
            boolean isCreateDetail = false;
            for(DynamicObject dyObj : dyObjs){
                String paystate = dyObj.getString("paystate");
                // These four pay states mean details exist for the record. The contains check
                // keeps each employee number once, even when one employee has several records.
                if (SWCStringUtils.equals(PayStateEnum.UNPAY.getCode(), paystate)
                    || SWCStringUtils.equals(PayStateEnum.PAYING.getCode(), paystate)
                    || SWCStringUtils.equals(PayStateEnum.PAID.getCode(), paystate)
                    || SWCStringUtils.equals(PayStateEnum.CREATEDBILL.getCode(), paystate)) {
                    isCreateDetail = true;
                    String empNumber = dyObj.getString("personv.empnumber");
                    if (!defaultEmpNumbers.contains(empNumber)) {
                        defaultEmpNumbers.add(empNumber);
                    }
                }
                //薪酬发放状态为未生成明细，且有暂停状态的人员数据
                String onholdstatus = dyObj.getString("onholdstatus");
                // On-hold records still marked as uncreated may nonetheless have details. Their id
                // maps to the employee number so confirmAbandonPayDetails can check them.
                if (SWCStringUtils.isNotEmpty(onholdstatus) && SWCStringUtils.equals(PayStateEnum.UNCREATE.getCode(), paystate)) {
                    onHoldDatasMap.put(dyObj.getString("id"), dyObj.getString("personv.empnumber"));
                }
            }

            // 暂停且未生成明细的核算结果若在明细表中仍有明细，同样视为已生成明细，并追加对应人员
            if (confirmAbandonPayDetails(defaultEmpNumbers, onHoldDatasMap)) {
                isCreateDetail = true;
            }

            if (isCreateDetail) {
                show.setCustomParam("defaultTaskNumber", defaultTaskNumber);
                show.setCustomParam("defaultEmpNumbers", defaultEmpNumbers);
                show.setCustomParam("defaultTaskDate", getPageCache().get("payRollDateStr"));
                this.getView().showForm(show);
            }
            else {
                //未生成薪酬明细，弹出提示框
                String msg = ResManager.loadKDString("所选记录未生成明细，无对应可查询数据。",
                    "HSASCalTableListPayPlugin_5", "swc-hsas-formplugin");
                this.getView().showErrorNotification(msg);
            }
        }
    }

    /**
     * 到明细表中查找暂停且未生成明细的核算结果对应的明细，并将对应人员加入人员集合
     * @param defaultEmpNumbers 返回人员集合
     * @param onHoldDatasMap 存放薪资暂停发放的核算结果信息
     * @return 是否存在对应的明细
     */
    private boolean confirmAbandonPayDetails(List<String> defaultEmpNumbers,
        Map<String, String> onHoldDatasMap) {
        // Searches pay details whose caltableid is one of the on-hold ids. Each hit adds that
        // record's employee once, and any hit makes the result true.
        boolean isHavingAbanPayDetails = false;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("caltableid", "in", onHoldDatasMap.keySet());
        DynamicObject[] payDetailsObjs = helper.query("id,caltableid", new QFilter[] {qFilter});

        if (null != payDetailsObjs && payDetailsObjs.length > 0) {
            isHavingAbanPayDetails = true;
            for (DynamicObject payDetailsObj : payDetailsObjs) {
                // caltableid is read as a string to match the map keys, which came from
                // getString("id").
                String id = payDetailsObj.getString("caltableid");
                String empNumber = onHoldDatasMap.get(id);
                if (!defaultEmpNumbers.contains(empNumber)) {
                    defaultEmpNumbers.add(empNumber);
                }
            }
        }
        return isHavingAbanPayDetails;
    }

    /**
     * Both the plain and the delete-details paths invoke "disapprove". They differ only in the
     * isdeldetail variable ("true" or "false"), and "afterconfirm" keeps the disapprove branch of
     * beforeDoOperation from counting and prompting again.
     */
    private void doDisapproveOp(boolean isAll,boolean isDelDetail) {
        ListSelectedRowCollection selectedRows = this.checkSelectRow(isAll);
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager
                .loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableList_10", "swc-hsas-formplugin"));
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("caltaskid", getCalTaskId().toString());
        option.setVariableValue("afterconfirm", "true");
        // String.valueOf on a string literal just gives "500", the batch size passed to the
        // operation.
        option.setVariableValue("batchop_batchsize", String.valueOf("500"));
        if (isDelDetail) {
            option.setVariableValue("isdeldetail", Boolean.TRUE.toString());
        } else {
            option.setVariableValue("isdeldetail", Boolean.FALSE.toString());
        }
        this.invokeOperation("disapprove", selectedRows, option);
    }

    /**
     * Approve needs no precheck, so the selected rows go straight to "approve" with the task id
     * and batch size 500.
     */
    private void doApproveOp(boolean isAll) {
        ListSelectedRowCollection selectedRows = this.checkSelectRow(isAll);
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager
                .loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableList_10", "swc-hsas-formplugin"));
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("caltaskid", getCalTaskId().toString());
        option.setVariableValue("batchop_batchsize", String.valueOf("500"));
        this.invokeOperation("approve", selectedRows, option);
    }

    /**
     * Builds the counts used by the disapprove decision: total, uncreate, unpay, releaseStatusNum,
     * releaseAndCreatedBillNum and stoppayNum. It returns null after a tip when nothing is
     * selected. The counts are queries on hsas_caltable against the list filters plus state
     * filters. In the selected case the filters are also limited to the chosen ids.
     */
    private Map<String, Integer> beforeDoDisapprove(boolean isAll) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        Map<String, Integer> resultMap = new HashMap<>();
        List<Long> list = new ArrayList<>();
        QFilter[] filters = getQueryFilters();
        // Approved and calmainid 0 are the conditions every counted state shares, except the
        // stop-pay count after releaseStatusNumCount removes them.
        QFilter calstateFilter = new QFilter("calstate", "=", Integer.valueOf(CalStateEnum.APPROVAL.getCode()));
        calstateFilter.and("calmainid", "=", 0L);
        QFilter uncreateFilter = new QFilter("paystate", "=", PayStateEnum.UNCREATE.getCode());
        uncreateFilter.and("calmainid", "=", 0L);
        uncreateFilter.and(calstateFilter);
        QFilter unpayFilter = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        unpayFilter.and(calstateFilter);
        // Excludes records whose salary is released or being released; it is added to the unpay
        // count and stays in the list for the later counts.
        QFilter salaryFilter = new QFilter("salarystatus","!=", ReleaseStateEnum.RELEASED.getCode());
        salaryFilter.and(new QFilter("salarystatus","!=",ReleaseStateEnum.RELEASEING.getCode()));
        List<QFilter> filterList;
        if (isAll) {
            ListSelectedRowCollection rows = this.checkSelectRow(true);
            int selectLength = rows.size();
            if (selectLength < 1) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请至少选择一条汇总行记录进行操作", "HSASCalTableListPayPlugin_10", "swc-hsas-formplugin"));
                return null;
            }
            filterList = new ArrayList<>(Arrays.asList(filters));
            filterList.add(uncreateFilter);
            QFilter[] uncreateFilters = new QFilter[filterList.size()];
            uncreateFilters = filterList.toArray(uncreateFilters);
            // In the "all" case, total is the number of rows returned by checkSelectRow(true). The
            // counts use only the list filters, without restricting them to those rows.
            int uncreateNum = calTableHelper.count("hsas_caltable", uncreateFilters);
            // Swapping uncreate for unpay plus salary leaves the list as base filters, unpay and
            // salaryFilter. releaseStatusNumCount depends on that exact content, since it removes
            // unpayFilter.
            filterList.remove(uncreateFilter);
            filterList.add(unpayFilter);
            filterList.add(salaryFilter);
            QFilter[] unpayFilters = new QFilter[filterList.size()];
            unpayFilters = filterList.toArray(unpayFilters);
            int unpayNum = calTableHelper.count("hsas_caltable", unpayFilters);
            resultMap.put("uncreate", uncreateNum);
            resultMap.put("unpay", unpayNum);
            resultMap.put("total", rows.size());
        } else {
            ListSelectedRowCollection rows = this.checkSelectRow(false);
            String calId;
            int selectLength = rows.size();
            if (selectLength < 1) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请至少选择一条汇总行记录进行操作", "HSASCalTableListPayPlugin_10", "swc-hsas-formplugin"));
                return null;
            } else {
                for (ListSelectedRow row : rows) {
                    calId = String.valueOf(row.getPrimaryKeyValue());
                    list.add(Long.valueOf(calId));
                }
                QFilter filter5 = new QFilter("id", "in", list);

                filterList = new ArrayList<>(Arrays.asList(filters));
                filterList.add(filter5);
                QFilter[] newFilters = new QFilter[filterList.size()];
                filters = filterList.toArray(newFilters);
                // total counts the selected ids that still match the list filters, so it can be
                // smaller than the selection.
                int totalNum = calTableHelper.count("hsas_caltable", filters);
                filterList.add(uncreateFilter);
                QFilter[] uncreateFilters = new QFilter[filterList.size()];
                uncreateFilters = filterList.toArray(uncreateFilters);
                int uncreateNum = calTableHelper.count("hsas_caltable", uncreateFilters);
                filterList.remove(uncreateFilter);
                filterList.add(unpayFilter);
                filterList.add(salaryFilter);
                QFilter[] unpayFilters = new QFilter[filterList.size()];
                unpayFilters = filterList.toArray(unpayFilters);
                int unpayNum = calTableHelper.count("hsas_caltable", unpayFilters);
                resultMap.put("uncreate", uncreateNum);
                resultMap.put("unpay", unpayNum);
                resultMap.put("total", totalNum);
            }
        }
        this.releaseStatusNumCount(filterList,resultMap,calTableHelper,unpayFilter,calstateFilter);
        this.stoppayStatusNumCount(filterList,resultMap,calTableHelper);
        return resultMap;
    }

    /**
     * Requires filterList to hold unpayFilter and salaryFilter. releaseStatusNum counts unpaid,
     * not-released-salary records whose on-hold status is release. unpayFilter is then swapped for
     * the approved filter plus created-bill, giving releaseAndCreatedBillNum. At the end the list
     * holds base filters and salaryFilter only, because unpayFilter is not put back.
     */
    private void releaseStatusNumCount(List<QFilter> filterList,Map<String, Integer> resultMap,SWCDataServiceHelper calTableHelper,QFilter unpayFilter
        ,QFilter calstateFilter) {
        QFilter releaseFilter = new QFilter("onholdstatus","=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        filterList.add(releaseFilter);
        QFilter[] releaseFilters = new QFilter[filterList.size()];
        releaseFilters = filterList.toArray(releaseFilters);
        int releaseStatusNum = calTableHelper.count("hsas_caltable", releaseFilters);
        resultMap.put("releaseStatusNum", releaseStatusNum);
        filterList.remove(unpayFilter);
        filterList.add(calstateFilter);
        QFilter createdBillFilter = new QFilter("paystate", "=", PayStateEnum.CREATEDBILL.getCode());
        filterList.add(createdBillFilter);
        QFilter[] createdBillFilters = new QFilter[filterList.size()];
        createdBillFilters = filterList.toArray(createdBillFilters);
        int releaseAndCreatedBillNum = calTableHelper.count("hsas_caltable", createdBillFilters);
        resultMap.put("releaseAndCreatedBillNum", releaseAndCreatedBillNum);
        // Removing these three restores the list for the stop-pay count; removal works on the same
        // filter objects added above.
        filterList.remove(calstateFilter);
        filterList.remove(releaseFilter);
        filterList.remove(createdBillFilter);
    }


    /**
     * Counts stop-pay records among those matching the base filters and salaryFilter, with no
     * pay-state condition. The added filter stays in the list, so this must be the last count
     * taken from it.
     */
    private void stoppayStatusNumCount(List<QFilter> filterList,Map<String, Integer> resultMap,SWCDataServiceHelper calTableHelper) {
        QFilter stoppayFilter = new QFilter("onholdstatus","=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        filterList.add(stoppayFilter);
        QFilter[] stoppayFilters = new QFilter[filterList.size()];
        stoppayFilters = filterList.toArray(stoppayFilters);
        int stoppayNum = calTableHelper.count("hsas_caltable", stoppayFilters);
        resultMap.put("stoppayNum", stoppayNum);
    }



    /**
     * Resolves all or selected row ids to their main rows, then stops with a tip on an empty
     * selection. It also stops with an error when the task's calculation rule has no pay-out item.
     * Otherwise it runs "createpay" with the page id and task id.
     */
    private void doCreatePayDetail(boolean isAll) {
        ListSelectedRowCollection selectedRows = null;
        List<Long> selectIds = null;
        if (isAll) {
            selectIds = this.getAllRowIds();
        } else {
            selectIds = this.getSelectRowIds();
        }
        selectedRows =  getSelectMainRows(selectIds);
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager
                .loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableList_10", "swc-hsas-formplugin"));
            return;
        }
        if(!hasPayOutItem()){
            String msg = ResManager.loadKDString("当前计算规则下无实发项目，无法生成明细。",
                "HSASCalTableListPayPlugin_25", "swc-hsas-formplugin");
            this.getView().showErrorNotification(msg);
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("pageid", this.getView().getPageId());
        option.setVariableValue("caltaskid", getCalTaskId().toString());
        // exrateMap is removed before the run; showCreatePayDetailResult removes it again after
        // the results are shown.
        this.clearCache();
        this.invokeOperation("createpay", selectedRows, option);
    }

    /**
     * Returns true at the first rule entry flagged ispayoutitem; an empty entry collection gives
     * false.
     */
    private boolean hasPayOutItem() {
        Long calTaskId = getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selectProperties = "calrulev.calruleitementry.ispayoutitem";
        DynamicObject taskInfo = helper.queryOne(selectProperties, calTaskId);
        DynamicObjectCollection ent = taskInfo.getDynamicObjectCollection("calrulev.calruleitementry");
        for (DynamicObject dynamicObject : ent) {
            boolean ispayoutitem = dynamicObject.getBoolean("ispayoutitem");
            if(ispayoutitem){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the exrateMap entry of this page's SWC app cache.
     */
    private void clearCache() {
        ISWCAppCache cache = SWCAppCache.get(this.getView().getPageId());
        cache.remove("exrateMap");
    }

    @Override
    public void pageRelease(EventObject e) {
        // The base class is released first, then the page's exrateMap entry is removed.
        super.pageRelease(e);
        clearCache();
    }

    /**
     * 拼接该明细表不存在币别汇率的错误信息
     * @param tableName 明细表名称
     * @param curInfo  明细表不存在币别汇率的币别名称
     * @return 错误信息
     */
    private String assembleNoExrateString(String tableName, String curInfo) {
        // The table name and the joined currency names fill the two placeholders of the message.
        String noExrateNote = String.format(ResManager.loadKDString("汇率表-%s中找不到%s的汇率，请前往基础资料-公共数据-汇率进行设置。", "HSASCalTableListPayPlugin_24", "swc-hsas-formplugin"), tableName, curInfo);
        return noExrateNote;
    }

    /**
     * 拼接所有明细表错误信息
     * @param noExrateCur 各明细表异常币别信息
     * @return 错误信息集合
     */
    private List<String> assemNoExrateStr(Set<String> noExrateCur) {

        List<String> errList = Lists.newArrayListWithExpectedSize(10);
        //表名 -> 缺少汇率的币别集合
        Map<String, Set<String>> tableCurMap = Maps.newHashMapWithExpectedSize(16);

        for (String string : noExrateCur) {
            // split[1] is the text after the first "curError_" marker, parsed as JSON mapping a
            // table name to its currency list.
            String[] split = string.split("curError_");
            @SuppressWarnings("unchecked")
            Map<String, List<String>> errorInfoMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(split[1], Map.class);
            for (Map.Entry<String, List<String>> noExrateInfo : errorInfoMap.entrySet()) {
                String tableName = noExrateInfo.getKey();
                Set<String> curInfoSet = tableCurMap.get(tableName);
                List<String> curInfoList = noExrateInfo.getValue();
                // Merges currencies per table across messages, so {"T1":["USD"]} and
                // {"T1":["USD","EUR"]} become one set {USD, EUR} and produce one message.
                if (curInfoSet == null) {
                    curInfoSet = Sets.newHashSetWithExpectedSize(curInfoList.size());
                }
                curInfoSet.addAll(curInfoList);
                tableCurMap.put(tableName, curInfoSet);
            }
        }

        for (Map.Entry<String, Set<String>> tableCurInfo : tableCurMap.entrySet()) {
            StringBuilder sb = new StringBuilder();
            Set<String> curError = tableCurInfo.getValue();
            int size = curError.size();
            int j = 0;
            // Joins with '、' and no separator after the last item; {USD, EUR} becomes "USD、EUR" in
            // the set's iteration order.
            for (String string : curError) {
                sb.append(string);
                if (++j != size) {
                    sb.append('、');
                }
            }
            errList.add(assembleNoExrateString(tableCurInfo.getKey(), sb.toString()));
        }
        return errList;
    }
}
