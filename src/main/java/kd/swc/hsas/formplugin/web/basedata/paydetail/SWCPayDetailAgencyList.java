/*
 * Drives two actions on a list of pay detail records: creating agency pay bills from the selected
 * rows, and reassigning the pay subject version for rows whose subject has no cash integration
 * setting. Creating a bill takes two passes. In the first pass beforeDoOperation cancels the
 * operation and opens one or more modal confirmations. closedCallBack then reinvokes the same
 * operation with AFTERCONFIRM_CREATEAGENCY set, and that second pass runs in batches. Page-scoped
 * AppCache entries (billIdSet, seqMap, paySubjectAndHisMap) carry bill ids from the operation to
 * the result dialog, and clearCache removes them at each end point. A page cache holds the row
 * selection across the row-limit prompt.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsas.common.enums.PaydetailCreateErrorEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * <strong>服务名称、代码</strong>：待接入发放明细 / hsas_paydetail<br/>
 * <strong>功能描述</strong>：在待接入发放明细列表页面，对待接入数据进行“生成代发单”操作；同时展示已生成代发单的发放明细记录，<br/>
 * 及其关联代发单信息；<br/>
 */
public class SWCPayDetailAgencyList extends AbstractListPlugin {

    /**
     * Each CALLBACKID_ value is the action id of one modal's CloseCallBack, and closedCallBack
     * routes on it when that modal closes.
     */
    private static final String CALLBACKID_RESELECTED = "callbackid_reselected"; // “重选支付主体版本”回调标识

    private static final String CALLBACKID_CURCONFIRM = "callbackid_curconfirm"; // “一对多种收款币别提示”弹窗回调标识

    private static final String CALLBACKID_AGBCREATERESULT = "callbackid_agbcreateresult"; // 代发单生成结果提示弹窗回调标识

    private static final String CALLBACKID_ENTRYLIMITCONFIRM = "callbackid_entrylimitconfirm"; // 分录限额提示框

    private static final String OP_MODIFYPAYSUBJECTV = "modifypaysubjectv"; // “设置代发系统”按钮标识

    /**
     * This key is used three ways: beforeDoOperation intercepts it, afterDoOperation reports on
     * it, and the confirmation callbacks reinvoke it with an option attached.
     */
    private static final String OP_CREATEAGENCY = "donothing_createagency"; // “生成代发单”按钮标识

    /**
     * Option variable that separates the first, cancelled pass from the second, executing pass.
     * Only the reinvocation paths in this class set it, always to "true".
     */
    private static final String AFTERCONFIRM_CREATEAGENCY = "createagency_afterconfirm"; // 二次确认后，“生成代发单”按钮参数标识

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * Only the create-agency and modify-cas keys are intercepted here; any other operation
     * proceeds as the platform defines it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case OP_CREATEAGENCY:
                beforeCreateAgency(args);
                break;
            // showModifyCasForm always cancels this operation. The actual change runs later as
            // OP_MODIFYPAYSUBJECTV, after the reselection modal returns data.
            case "donothing_modifycas":
                showModifyCasForm(args);// 设置代发系统
                break;
            default:
                break;
        }
    }

    /**
     * Results are handled here only for operations that were not cancelled. For create-agency,
     * that means the second pass.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        switch (operateKey) {
            case OP_MODIFYPAYSUBJECTV:
                afterModifyCas(args);
                break;
            case OP_CREATEAGENCY:
                afterCreateAgency(args);
                break;
            case "donothing_viewbill":
                viewAgencyPayBill();// 工具栏-查看代发单
                break;

            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();

        // Every modal opened by this class registers one of the four callback ids, so any other
        // close event falls through unchanged.
        switch (actionId) {
            case CALLBACKID_CURCONFIRM:
                toCreatePayBillAfterSplit(event);
                break;
            case CALLBACKID_RESELECTED:
                reselectePaysubjectv(event);
                break;
            case CALLBACKID_AGBCREATERESULT:
                resultCloseEvent(event);
                break;
            case CALLBACKID_ENTRYLIMITCONFIRM:
                toCountOrgAndCurAfterConfirm(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String key = args.getFieldName();

        // Both spellings of the bill number field lead to the same handler. Cancelling stops the
        // list's default hyperlink action, so only the bill form opens.
        switch (key) {
            case "agencypaybill.billno":
            case "agencypaybill_billno":// 列表字段-代发单号
                args.setCancel(true);
                viewAgencyPayBase();
                break;
            default:
                break;
        }
    }

    /**
     * “生成代发单”按钮的前置事件：验证条件前置事件； 1、清除缓存 2、批次大小为500；
     *
     * @param args 事件参数
     */
    private void beforeCreateAgency(BeforeDoOperationEventArgs args) {
        // The flag is read from this operation's own option. It is present only when the operation
        // was reinvoked from a confirmation callback or from countOrgAndCur's direct path.
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        // 二次确认后，添加参数标识为真
        boolean afterCounfirm = option.tryGetVariableValue(AFTERCONFIRM_CREATEAGENCY, new RefObject<>());
        ListSelectedRowCollection coll = args.getListSelectedData();
        Object[] ids = coll.getPrimaryKeyValues();
        int selectedRows = ids.length; // 选择行数

        // On the first pass the operation is always cancelled. For example, 12,000 selected rows
        // open the 10,000-row limit prompt, while 300 rows go straight to the org/currency check.
        if (!afterCounfirm) {
            // 分录行数限制10000
            if (selectedRows > 10000) {
                openPromptConfirm(args);
                args.setCancel(true);
            } else {
                // 未二次确认前，进入其他弹窗流程
                countOrgAndCur(args.getListSelectedData());
                args.setCancel(true);
            }
        } else {
            // batchop_completed defaults to "false" when absent. In that case the page's cache
            // entries are removed before the run, so afterCreateAgency counts only bill ids
            // written during this run.
            boolean isCompleted = Boolean
                .parseBoolean(formOperate.getOption().getVariableValue("batchop_completed", String.valueOf(false)));
            // 清除缓存
            if (!isCompleted) {
                clearCache();
            }
            // 分批执行操作
            option.setVariableValue("batchop_batchsize", "500");
            // Passes this view's page id, the same key this class uses for its AppCache entries.
            option.setVariableValue("pageid", getView().getPageId());
        }
    }

    /**
     * 代发单生成结果的关闭事件；若存在代发单，则提供查看代发单的按钮；
     *
     * @param event 页面关闭事件
     */
    private void resultCloseEvent(ClosedCallBackEvent event) {
        // 此时清理已生成的缓存
        @SuppressWarnings("unchecked")
        Map<String, Boolean> returnData = (Map<String, Boolean>) event.getReturnData();
        // The result dialog returns showBill true only when the user asks to see the bills. A null
        // map or a false or missing flag falls through to clear and refresh.
        if (returnData != null) {
            Boolean showBill = returnData.get("showBill");
            if (showBill != null && showBill) {
                String pageId = getView().getPageId();
                IAppCache cache = AppCache.get(pageId);
                @SuppressWarnings("unchecked")
                Set<String> billIdSet = (Set<String>)cache.get("billIdSet", Set.class);
                // With no bill ids recorded there is nothing to filter on, so the list just
                // resets.
                if (billIdSet == null || billIdSet.isEmpty()) {
                    clearCache();
                    getView().invokeOperation("refresh");
                    // 生成失败没有代发单
                    return;
                }

                // The filtered list is built from the set before clearCache below removes the
                // cache entry.
                viewAgencyPayBill(billIdSet);
            }
        }

        clearCache();
        getView().invokeOperation("refresh");
    }

    /**
     * 列表字段-“代发单号”超链接，打开代发单基础页面
     */
    private void viewAgencyPayBase() {
        // Looks up the bill linked to the focused detail row and opens it in a new main tab.
        ListView listView = (ListView) this.getView();
        Object detailId = listView.getFocusRowPkId();// 代发明细FocusRow主键Id

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        String selectProperty = "agencypaybill.id,agencypaybill.billstatus";
        DynamicObject agencyPayBillObj = helper.queryOriginalOne(selectProperty, detailId);
        long billId = agencyPayBillObj.getLong("agencypaybill.id");

        BaseShowParameter parameter = new BaseShowParameter();
        String status = agencyPayBillObj.getString("agencypaybill.billstatus");
        // The bill's operation status comes from the service helper's mapping of the stored bill
        // status. The view-only mode below is applied only when the status equals "A".
        BillOperationStatus operationStatus = SWCShowFormServiceHelper.getBillOperationStatus(status);
        parameter.setFormId("hsas_agencypaybill");
        parameter.setPkId(billId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (SWCStringUtils.equals(status, "A")) {
            parameter.setStatus(OperationStatus.VIEW);
        }
        parameter.setBillStatus(operationStatus);
        this.getView().showForm(parameter);
    }

    /**
     * 【已生成代发单】-“查看代发单”操作，进入代发单列表页面
     */
    private void viewAgencyPayBill() {
        // Opens the agency pay bill list with no filter, as opposed to the overload below.
        ListShowParameter bill = new ListShowParameter();
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bill.setBillFormId("hsas_agencypaybill");

        this.getView().showForm(bill);
    }

    /**
     * 【生成成功代发单】-“查看代发单”操作，进入过滤为本次生成代发单的列表页面
     */
    private void viewAgencyPayBill(Set<String> billIdSet) {
        // Opens the bill list filtered to the ids in billIdSet. The list receives "tblnew" in a
        // JSON array under the hiddenList custom parameter.
        ListShowParameter bill = new ListShowParameter();
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bill.setBillFormId("hsas_agencypaybill");
        String caption = ResManager.loadKDString("关联薪资代发单", "SWCPayDetailAgencyList_5", SWC_HSAS_FORMPLUGIN);
        bill.setCaption(caption);
        
        ListFilterParameter listFilterParameter = bill.getListFilterParameter();
        List<String> hiddenList = Lists.newArrayListWithExpectedSize(10);
        hiddenList.add("tblnew");
        bill.setCustomParam("hiddenList", SerializationUtils.toJsonString(hiddenList));
        
        // Bill ids come from the cache as strings and are passed to the "in" filter as they are.
        QFilter qFilter = new QFilter("id", "in", billIdSet);
        listFilterParameter.setFilter(qFilter);
        bill.setListFilterParameter(listFilterParameter);
        this.getView().showForm(bill);
    }

    /**
     * 打开提示框后，根据布尔值判断是否进行一对多，第二次进入生成代发单逻辑
     *
     * @param event 页面关闭事件event
     */
    @SuppressWarnings("unchecked")
    private void toCreatePayBillAfterSplit(ClosedCallBackEvent event) {
        // Shared handler for all three split confirmations. Nothing happens unless the modal
        // returns result true.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (returnData != null) {
            Boolean result = (Boolean) returnData.get("result");
            OperateOption option = OperateOption.create();
            option.setVariableValue(AFTERCONFIRM_CREATEAGENCY, "true");
            if (result != null && result == true) {
                // A missing issplit is treated as false. For example, a return of {result: true}
                // reinvokes the operation with isSplitCur "false".
                Boolean issplit = (Boolean) returnData.get("issplit");
                if (issplit != null && issplit == true) {
                    // 是否拆分币别（勾选“拆分币别”选项）
                    option.setVariableValue("isSplitCur", Boolean.TRUE.toString());
                } else {// 币别不拆分
                    option.setVariableValue("isSplitCur", Boolean.FALSE.toString());
                }
                // Reinvoking with AFTERCONFIRM_CREATEAGENCY makes beforeCreateAgency take its
                // second-pass branch.
                getView().invokeOperation(OP_CREATEAGENCY, option);
            }
        }
    }

    /**
     * “设置出纳系统”按钮的后置事件 1、根据操作结果动态提示操作结果，以及错误信息； 2、若操作全部成功，显示“设置出纳系统成功”；否则，显示错误信息的详细提示； 3、清除缓存；
     *
     * @param args 事件参数
     */
    private void afterModifyCas(AfterDoOperationEventArgs args) {
        // The platform's own message is suppressed and replaced by a summary. For example, 10
        // bills with 7 success ids produce the counts 10, 7 and 3.
        OperationResult operationResult = args.getOperationResult();
        operationResult.setShowMessage(false);
        String format = ResManager.loadKDString("共%d条发放明细，%d条调整成功，%d条失败",
            "SWCPayDetailAgencyList_3", SWC_HSAS_FORMPLUGIN);
        int total = operationResult.getBillCount();
        int succeed = operationResult.getSuccessPkIds().size();
        int fail = total - succeed;

        String title = String.format(format, total, succeed, fail);
        String operateName = ResManager.loadKDString("设置出纳系统", "SWCPayDetailAgencyList_2", SWC_HSAS_FORMPLUGIN);
        showOperationResult(operationResult, operateName, title);
        clearCache();
    }

    /**
     * “生成代发单”按钮的后置事件：统计生成结果（代发单数、成功行数及失败原因），并弹窗提示
     *
     * @param args 事件参数
     */
    private void afterCreateAgency(AfterDoOperationEventArgs args) {
        // Counts failure reasons before the message is suppressed, then reads how many distinct
        // bills this run recorded.
        OperationResult operationResult = args.getOperationResult();

        Map<String, Integer> detail = calDetail(operationResult);

        operationResult.setShowMessage(false);
        String pageId = getView().getPageId();
        IAppCache appCache = AppCache.get(pageId);
        @SuppressWarnings("unchecked")
        Set<String> billIdSet = (Set<String>)appCache.get("billIdSet", Set.class);
        int billCount = 0;
        // A missing set counts as zero bills, which makes showAgencyCreateResult report failure
        // and skip the dialog.
        if (null != billIdSet) {
            billCount = billIdSet.size();
        }
        List<Object> successDetailId = operationResult.getSuccessPkIds();
        int successCount = successDetailId.size();
        showAgencyCreateResult(billCount, successCount, detail);
    }

    /**
     * 计算生成代发单的明细
     * 
     * @param operationResult 生成代发单的结果
     * @return detail 明细
     */
    private Map<String, Integer> calDetail(OperationResult operationResult) {
        // Maps each error or validation message to a PaydetailCreateErrorEnum value and tallies
        // five of them. Messages that map to any other value fall into default and are not
        // counted. All five keys are always put, with 0 when no message matched.
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        int generateBillNum = 0;// 已生成代发单
        int notUnPayNum = 0;// 付款状态不为待付款
        int noCashintergrationNum = 0;// 所属支付主体未对接新出纳系统（对接出纳配置=“否”）
        int stopPayNum = 0;
        int abandonNum = 0;
        Map<String, Integer> detail = new HashMap<>(16);
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            String message = iOperateInfo.getMessage();
            PaydetailCreateErrorEnum paydetailCreateError = PaydetailCreateErrorEnum.getPaydetailCreateError(message);
            switch (paydetailCreateError) {
                case GENERATE_AGENCYBILL:
                    generateBillNum++;
                    break;
                case NOT_UNPAY:
                    notUnPayNum++;
                    break;
                case NO_CASHINTERGRATION:
                    noCashintergrationNum++;
                    break;
                case STOPPAY:
                    stopPayNum++;
                    break;
                case ABANDON:
                    abandonNum++;
                    break;
                default:
                    break;
            }
        }
        detail.put("generateBillNum", generateBillNum);
        detail.put("notUnPayNum", notUnPayNum);
        detail.put("noCashintergrationNum", noCashintergrationNum);
        detail.put("stopPayNum", stopPayNum);
        detail.put("abandonNum", abandonNum);
        return detail;
    }

    /**
     * 重选支付主体弹窗关闭后，有返回数据则执行设置操作，否则清除缓存；
     *
     * @param event 页面关闭事件event
     */
    private void reselectePaysubjectv(ClosedCallBackEvent event) {

        // Any non-null return starts the modify operation with this page id. The selection is
        // cleared after the invoke call. A null return means the modal closed without data, so
        // only the cache is cleared.
        Object returnData = event.getReturnData();// 返回参数
        if (returnData != null) {
            ListView listView = (ListView) this.getView();

            OperateOption option = OperateOption.create();
            option.setVariableValue("pageid", listView.getPageId());

            this.getView().invokeOperation(OP_MODIFYPAYSUBJECTV, option);
            listView.clearSelection();
        } else {
            clearCache();
        }
    }

    /**
     * 验证条件，开启设置出纳系统弹窗 1、如果不存在选中的数据，直接返回； 2、查询待付款、未生成代发单且所属支付主体未对接出纳系统的明细的支付主体，存在则打开重选支付主体弹窗； 3、否则清除缓存并提示错误信息；
     *
     * @param args 事件参数
     */
    private void showModifyCasForm(BeforeDoOperationEventArgs args) {
        // Cancelled in every branch, because the real change runs only after the reselection
        // modal. An empty selection returns without any message.
        args.setCancel(true);
        ListSelectedRowCollection col = args.getListSelectedData();
        if (col == null || col.isEmpty()) {
            return;
        }
        Object[] ids = col.getPrimaryKeyValues();

        QFilter filter = new QFilter("id", "in", ids);// 基本过滤条件
        QFilter paystaeFilter = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());// 付款状态
        QFilter agcPaystaeFilter = new QFilter("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());// 代发单生成状态
        // A null or single-space cashintergration marks a subject with no cash integration
        // setting. countOrgAndCur uses the opposite condition.
        QFilter casFilter = QFilter.isNull("paysubjecthis.cashintergration"); // 对接出纳配置
        casFilter.or("paysubjecthis.cashintergration", "=", " ");
        QFilter[] filters = {filter, paystaeFilter, agcPaystaeFilter, casFilter};

        String selectFields = "paysubjecthis.bo";
        String orderBys = "paysubjecthis.bo";
        // Collects the distinct pay subject bo ids of the qualifying rows. An empty result shows
        // the shared modify-cas error instead of the modal.
        Set<String> paySubjectIdSet = queryPaySubjectId(selectFields, filters, orderBys);

        if (paySubjectIdSet != null && !paySubjectIdSet.isEmpty()) {
            openReselectePaysubjectForm(paySubjectIdSet);
        } else {
            clearCache();
            this.getView().showErrorNotification(getModifyCasErrorMsg());
        }
    }

    /**
     * 根据过滤条件，查询支付主体版本Id，并存入paySubjectIdSet中
     * 
     * @param selectFields selectFields
     * @param filters filters
     * @param orderBys orderBys
     * @return set
     */
    private Set<String> queryPaySubjectId(String selectFields, QFilter[] filters, String orderBys) {
        // Runs a distinct query and reads each row's column by the selectFields string itself. It
        // therefore works only when selectFields names exactly one long-valued field.
        ORM create = ORM.create();
        String entityKey = "hsas_paydetail";
        String algoKey = "QueryServiceHelper." + entityKey;
        DataSet ds = create.queryDataSet(algoKey, entityKey, selectFields, filters, orderBys, -1,
            WithDistinctable.get());

        // 定义变量
        Row r;
        Long paySubjectId;
        Set<String> paySubjectIds = Sets.newHashSetWithExpectedSize(16);

        try {
            while (ds.hasNext()) {
                r = ds.next();
                paySubjectId = r.getLong(selectFields);

                // Null ids are skipped. Ids are stored as strings because they go into the modal's
                // JSON parameter.
                if (paySubjectId != null) {
                    paySubjectIds.add(paySubjectId.toString());
                }
            }
        } finally {
            // Closing in finally releases the DataSet even if reading a row throws.
            ds.close();
        }

        return paySubjectIds;
    }

    /**
     * 统计所选明细的薪资业务单元、付款币别数量，决定直接生成代发单或弹出拆分确认
     * 
     * @param coll 选择的数据的Id
     */
    private void countOrgAndCur(ListSelectedRowCollection coll) {
        // Applies the create conditions: unpaid, no bill generated, cash integration set, and not
        // abandoned or stopped. It then counts distinct orgs and distinct org-plus-currency pairs
        // among the qualifying rows to pick the next step.
        String entityName = "hsas_paydetail";
        Object[] ids = coll.getPrimaryKeyValues();
        // 基本过滤条件
        QFilter filter = new QFilter("id", "in", ids);
        // 付款状态为待付款
        QFilter paystaeFilter = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        // 代发单生成状态为未生成
        QFilter agcPaystaeFilter = new QFilter("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());
        // 对接出纳配置
        QFilter casFilter = QFilter.isNotNull("paysubjecthis.cashintergration");
        // A single-space value is excluded as well as null, so rows that showModifyCasForm would
        // treat as not integrated never qualify here.
        casFilter.and("paysubjecthis.cashintergration", "!=", Character.valueOf(' '));
        // 停缓发状态不为废弃、终止发放
        QFilter abandonFilter =
            new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.ABANDON.getCode()));
        QFilter stopPayFilter =
            new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        QFilter[] filters = {filter, paystaeFilter, agcPaystaeFilter, casFilter, abandonFilter, stopPayFilter};

        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        String orgAndCur = "org.id,paycurrency.id";
        String org = "org.id";
        // Both counts use distinct queries over the same filters. For example, 2 orgs each paying
        // in one currency give 2 and 2.
        int orgCount = helper.count(entityName, org, filters, WithDistinctable.get());
        int orgCurCount = helper.count(entityName, orgAndCur, filters, WithDistinctable.get());
        // Zero qualifying rows gives zero for both counts and shows the combined error message.
        if (orgCount != 0 && orgCurCount != 0) {
            // One org and one currency goes straight to the second pass. One org with several
            // currencies asks about splitting by currency. With several orgs, equal counts mean
            // one currency per org (for example 3 and 3), so only the org split is confirmed; with
            // 2 orgs and 3 pairs, both splits are confirmed.
            if (orgCount == 1) {
                if (orgCurCount == 1) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue(AFTERCONFIRM_CREATEAGENCY, "true");
                    getView().invokeOperation(OP_CREATEAGENCY, option);
                } else {
                    openSplitByCurConfirm();
                }
            } else {
                if (orgCount == orgCurCount) {
                    openSplitByOrgConfirm();
                } else {
                    openSplitByOrgAndCurForm();
                }
            }
        } else {
            // 生成代发单错误提示
            this.getView().showErrorNotification(getCreateAgencyErrorMsg());
        }
    }

    /**
     * 根据支付主体Id集合“paySubjectIdSet”，打开重选支付主体弹窗
     * 
     * @param paySubjectIdSet 支付主体Id
     */
    private void openReselectePaysubjectForm(Set<String> paySubjectIdSet) {
        // 当前的pageId
        String pageId = this.getView().getPageId();

        // The modal receives this page id and the qualifying subject ids as a JSON string. Its
        // close is routed to reselectePaysubjectv.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_reselectpaysubjectv");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);

        // 将集合变成字符串，存入自定义参数中
        para.setCustomParam("paySubjectIdSet", AgencyPayHelper.toJsonString(paySubjectIdSet));

        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_RESELECTED);
        para.setCloseCallBack(closeCallBack);

        this.getView().showForm(para);
    }

    /**
     * 明细涉及多个薪资业务单元，将拆分到不同的代发单中，需要业务人员给予确认
     */
    private void openSplitByOrgConfirm() {
        // All three confirmations use the same form and callback id and differ only in text. Only
        // this one sets isShowSplit to false.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agencycurconfirm");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        String context = ResManager.loadKDString("不同薪资业务单元的发放明细将会拆分到不同的代发单中，是否继续？",
            "SWCPayDetailAgencyList_7", SWC_HSAS_FORMPLUGIN);
        para.setCustomParam("context", context);
        para.setCustomParam("isShowSplit", false);

        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_CURCONFIRM);
        para.setCloseCallBack(closeCallBack);

        this.getView().showForm(para);
    }

    /**
     * <p>
     * 支付币别对应单据多个，币别不唯一，因为这个单据内会有多种支付币别，所以如果继续操作，将会拆分成多个单据
     * </p>
     */
    private void openSplitByCurConfirm() {
        // Used when a single org has several currencies. isShowSplit is not set here, so the split
        // choice goes back through issplit.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agencycurconfirm");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        String context = ResManager.loadKDString("检测到符合条件的明细中包含多种收款币别，是否继续？",
            "SWCPayDetailAgencyList_6", SWC_HSAS_FORMPLUGIN);
        para.setCustomParam("context", context);

        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_CURCONFIRM);
        para.setCloseCallBack(closeCallBack);

        this.getView().showForm(para);
    }

    /**
     * <p>
     * 支付币别对应单据多个，币别不唯一，支付主体有多个；所以选完这批数据，但是只能生成多个代发单
     * </p>
     */
    private void openSplitByOrgAndCurForm() {
        // Used when there are several orgs and more org-currency pairs than orgs.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agencycurconfirm");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        String context = ResManager.loadKDString(
            "检测到符合条件的明细中包含多种收款币别，且不同薪资业务单元的发放明细将会拆分到不同的代发单中，是否继续？", "SWCPayDetailAgencyList_8",
            SWC_HSAS_FORMPLUGIN);
        para.setCustomParam("context", context);

        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_CURCONFIRM);
        para.setCloseCallBack(closeCallBack);

        this.getView().showForm(para);
    }

    /**
     * 展示“设置出纳系统”按钮的结果信息
     *
     * @param operationResult 操作结果
     * @param operateName 操作名称
     * @param title 提示信息
     */
    protected void showOperationResult(OperationResult operationResult, String operateName, String title) {
        // A success notification appears only when the result is successful and has no error or
        // validation entries. Otherwise the result form lists just the fixed modify-cas failure
        // text, not the individual row messages.
        List<IOperateInfo> validateErrorList = operationResult.getAllErrorOrValidateInfo();
        if (operationResult.isSuccess() && validateErrorList.size() == 0) {

            this.getView()
                .showSuccessNotification(ResManager.loadKDString("设置出纳系统成功", "SWCPayDetailAgencyList_1",
                    SWC_HSAS_FORMPLUGIN), 2000);
        } else {

            List<String> failList = new ArrayList<>(1);
            failList.add(getModifyCasErrorMsg());
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title,
                failList); // 统一展示结果
            this.getView().showForm(parameters);
        }
    }

    /**
     * 在生成代发单逻辑完成后，以动态表单的形式提示用户具体的操作结果，对用户进行反馈
     * 
     * @param billCount 生成代发单的数量
     * @param successCount 成功生成代发单的分录行数
     * @param detail 未生成代发单的原因
     */
    private void showAgencyCreateResult(int billCount, int successCount, Map<String, Integer> detail) {
        // With no bills recorded, the cache is cleared and a notification replaces the dialog, so
        // resultCloseEvent is not reached.
        if (billCount == 0) {
            String msg = ResManager.loadKDString("生成代发单失败", "SWCPayDetailAgencyList_9", SWC_HSAS_FORMPLUGIN);
            clearCache();
            this.getView().showErrorNotification(msg);
            return;
        }

        IListView listView = (IListView) this.getView();
        // The total is the current list selection. For example, 1,200 selected rows with 1,150
        // success ids give a fail count of 50.
        int totalCount = listView.getSelectedRows().size(); // 选择总行数

        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agbcreateresult");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);

        // 将各项参数赋值给一个个定义的数值
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("successCount", successCount);
        para.setCustomParam("billCount", billCount);
        int failCount = totalCount - successCount;
        para.setCustomParam("failCount", failCount);
        para.setCustomParam("generateBillNum", detail.get("generateBillNum"));
        para.setCustomParam("notUnPayNum", detail.get("notUnPayNum"));
        para.setCustomParam("noCashintergrationNum", detail.get("noCashintergrationNum"));
        para.setCustomParam("stopPayNum", detail.get("stopPayNum"));
        para.setCustomParam("abandonNum", detail.get("abandonNum"));

        // Closing this dialog leads to resultCloseEvent, which may open the filtered bill list and
        // always clears and refreshes.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_AGBCREATERESULT);
        para.setCloseCallBack(closeCallBack);

        this.getView().showForm(para);
    }

    // region 提示信息

    /**
     * 设置出纳系统操作的失败信息提示
     */
    private String getModifyCasErrorMsg() {
        return ResManager.loadKDString("明细付款状态不为待付款或已生成代发单或所属支付主体已对接出纳系统或未选择替换的支付主体版本，设置出纳系统失败。",
            "SWCPayDetailAgencyList_0", SWC_HSAS_FORMPLUGIN);
    }

    /**
     * 生成代发单的失败信息提示
     */
    private String getCreateAgencyErrorMsg() {
        return ResManager.loadKDString(
            "无法生成代发单原因：明细已生成代发单、付款状态不为待付款、所属支付主体版本未设置对接出纳系统、停缓发状态为终止发放、明细被废弃。",
            "SWCPayDetailAgencyList_4", SWC_HSAS_FORMPLUGIN);
    }

    // endregion

    /**
     * 删除缓存
     */
    private void clearCache() {
        // Removes this page's three AppCache entries. The cache is keyed by page id, so other
        // pages' entries are left alone.
        String pageId = this.getView().getPageId();
        IAppCache cache = AppCache.get(pageId);
        cache.remove("paySubjectAndHisMap");
        cache.remove("seqMap");
        cache.remove("billIdSet");
    }

    /**
     * Clearing on release keeps this page's entries from outlasting the page.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        clearCache();
    }
    
    /**
     * 分录限额提示框
     * 
     * @param args 操作前事件参数
     */
    private void openPromptConfirm(BeforeDoOperationEventArgs args) {
        // 提示弹窗之前，缓存选择的单据行，为点击“继续”的业务重新获取该对象
        IFormView view = this.getView();
        // The close callback receives no operation arguments, so the selection is kept in the page
        // cache for toCountOrgAndCurAfterConfirm to read back.
        SWCPageCache pageCache = new SWCPageCache(view);
        pageCache.put("listSelectedRowCollection",  args.getListSelectedData());
    	
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_agencyentlimconfirm");
        
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(false);
        String format = ResManager.loadKDString("代发单单据分录限额为%s。若数据超过%s，将根据单据限额自动进行拆分生成代发单，请知悉。",
        		"SWCPayDetailAgencyList_10", SWC_HSAS_FORMPLUGIN);
        // 10,000条
        String msg = String.format(format, "10,000", "10,000");
        para.setCustomParam("msg", msg);
        
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_ENTRYLIMITCONFIRM);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }
    
    /**
     * 分录限额提示框点确定后，判断是否一对多进行下一步操作
     * 
     * @param event 页面关闭事件
     */
    @SuppressWarnings("unchecked")
    private void toCountOrgAndCurAfterConfirm(ClosedCallBackEvent event) {
    	// Continues only when the prompt returns result true and the cached selection can be read
    	// back. Large selections then pass through the same org/currency check as small ones.
    	Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (returnData != null) {
        	ListSelectedRowCollection coll = null;
        	IFormView view = this.getView();
            SWCPageCache pageCache = new SWCPageCache(view);
            coll = (ListSelectedRowCollection) pageCache.get("listSelectedRowCollection", ListSelectedRowCollection.class);
			
    		Boolean result = (Boolean) returnData.get("result");
            if (result != null && result == true) {
            	if(coll != null) {
            		countOrgAndCur(coll);
            	}
            }
		}
    }
    
}
