/*
 * Runs the list of payroll calculation tasks. It routes hyperlink clicks to the record list, the
 * task form or rebuild dialogs, adds a permission filter to the payroll group filter, and shows
 * the calculation-table-status column only when the loaded page needs it. Abandon and finish use a
 * two-pass confirm: beforeDoOperation cancels the first attempt and shows a dialog, then
 * confirmCallBack invokes the operation again with the confirmed option set. Salary slip release
 * and recovery run as a chain. First come the mutex and app-cache lock checks and the record
 * counts. Then a lock is registered under a UUID key kept in the page cache, modal dialogs open,
 * and closedCallBack either starts the helper's release or recovery or removes the lock again. The
 * page cache carries the lock keys, the releasable task ids and the view settings from one step to
 * the next.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class CalPayrollTaskList extends SWCDataBaseList {

    /**
     * Used only to log a failure when closing a DataMutex in checkSelectCalTableIsOpen.
     */
    protected static final Log logger = LogFactory.getLog(CalPayrollTaskList.class);

    /**
     * Key in the map returned by CalPayrollTaskHelper.getStatusMap that holds the task's person
     * count; the modify branch casts its value to int.
     */
    private static final String CALPERSONCOUNT = "calpersoncount";

    /**
     * 确认动作Key
     */
    private static final String OPPARAM_CONFIRMED = "confirmed";

    //定义操作参数
    private static final String OP_FINISHTASK = "donothing_finish";
    /**
     * Revoke-finish is handled only after it runs: the list refreshes when fewer errors came back
     * than rows were selected.
     */
    private static final String OP_REVOKEFINISHTASK = "donothing_unfinish";
    private static final String OP_MODIFY = "donothing_modify";
    /**
     * Besides the key check in beforeDoOperation, checkDataByAbandon invokes this operation again
     * by the literal "abandon" once the user has confirmed.
     */
    private static final String OP_ABANDON = "abandon";
    /**
     * Release operation; beforeDoOperation checks encryption settings, locks and record counts
     * before a confirm dialog opens.
     */
    private static final String OP_RELEASESALARYSLIP = "donothing_release";
    /**
     * Recovery operation; it is refused while a release lock or an open calculation record covers
     * a selected task.
     */
    private static final String OP_RECOVERSALARYSLIP = "donothing_recover";
    /**
     * Opens the template picker instead of doing anything itself; the choice returns through
     * closedCallBack.
     */
    private static final String OP_ADDBYTPL = "donothing_addbytpl";

    private static final String RELEASESALARYSLIPLIST = "releasesalarysliplist";
    private static final String UNRELEASESALARYSLIPLIST = "unreleasesalarysliplist";
    private static final String UN_RELEASE_TASK_NUMBERS = "unreleasetasknumbers";

    /**
     * Row field and status-map key. Rows holding "2" or "3" keep their text and make the column
     * visible; any other value is blanked in packageData.
     */
    private static final String KEY_CALTABLE_STATUS = "caltablestatus";
    /**
     * Status-map key for the task state, compared with the disused and closed codes in the modify
     * branch.
     */
    private static final String KEY_TASK_STATUS = "taskstatus";
    /**
     * Callback id that confirmCallBack accepts and deliberately ignores.
     */
    private static final String ACTION_DATAREBUILD_LOADING ="datarebuildloading";

    /* 选择模板回调动作 */
    private static final String ACTION_ADD_BY_TPL = "action_add_by_tpl";
    /* 退出 */
    private static final String ACTION_EXIT_TO_TPLF7 = "action_exit_to_tplf7";

    /**
     * 可发布工资条的发布状态
     */
    private static final String[] array =new String[] { ReleaseStateEnum.RECOVERED.getCode(),
            ReleaseStateEnum.INVALID.getCode(), ReleaseStateEnum.UNRELEASE.getCode(), ReleaseStateEnum.RELEASEFAILED.getCode() };

    /**
     * 不可发布工资条的发布状态
     */
    private static final String[] salaryArray = new String[] { ReleaseStateEnum.NORELEASE.getCode(),
            ReleaseStateEnum.RELEASED.getCode(), ReleaseStateEnum.RELEASEING.getCode() };
    /**
     * Release states that analyzeCalTaskList counts as "released before": recovered or invalid
     * slips.
     */
    private static final String[] arrayPayed = new String[] { ReleaseStateEnum.RECOVERED.getCode(),
            ReleaseStateEnum.INVALID.getCode() };
    /**
     * Release states counted as "not yet released": unreleased or failed. Together with arrayPayed
     * they form exactly the four states in array.
     */
    private static final String[] arrayUnPay = new String[] { ReleaseStateEnum.UNRELEASE.getCode(),
            ReleaseStateEnum.RELEASEFAILED.getCode() };

    /**
     * In lookup mode clicks keep the default behaviour. Otherwise the clicked field selects a
     * handler, and each of the three handlers cancels the default navigation itself; other columns
     * fall through unchanged.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.equals("name", fieldName)) {
            clickNameHyperLink(args);
        } else if (SWCStringUtils.equals("viewdetailfield", fieldName)) {
            clickViewImageHyperLink(args);
        } else if (SWCStringUtils.equals("caltablestatus", fieldName)) {
            clickStateImageHyperLink(args);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The lookup flag tells whether this list was opened as a picker. Only then is the caption
        // replaced with the guide title.
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            listShowParameter.setCaption(ResManager.loadKDString("薪资核算向导", "CalPayrollTaskList_16",
                    "swc-hsas-formplugin", new Object[0]));
        }
    }

    /**
     * Runs after the base setup so that the org.name default it may have set is cleared and the
     * list opens without an organization preset.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> list = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : list) {
            if (filterColumn.getFieldName().equals("org.name")) {
                filterColumn.setDefaultValue("");
            }
        }
    }

    /**
     * Limits the payroll group F7 picker to groups the user may see through org permissions for
     * this list's bill form. A null permission filter adds no restriction, and other fields pass
     * through untouched.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        switch (args.getFieldName()) {
            // 核算业务组字段增加核算业务组权限过滤
            case "payrollgroup.id":
            case "payrollgroup.name": {
                IListView listView = (IListView)getView();
                String formId = ((AbstractListView)listView).getBillFormId();
                QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilterByOrgPerm("/UHMBBGZQ65X", formId,
                        "47150e89000000ac", "hsas_payrollgrp");
                if (orgFilter != null) {
                    args.addCustomQFilter(orgFilter);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies the same payroll group permission filter when a filter column sets its filter, so
     * the applied filter matches what the picker offered.
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
        switch (args.getFieldName()) {
            // 核算业务组字段增加核算业务组权限过滤
            case "payrollgroup.id":
            case "payrollgroup.name": {
                IListView listView = (IListView)getView();
                String formId = ((AbstractListView)listView).getBillFormId();
                QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilterByOrgPerm("/UHMBBGZQ65X", formId,
                        "47150e89000000ac", "hsas_payrollgrp");
                if (orgFilter != null) {
                    args.addCustomQFilter(orgFilter);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Gate for list operations. Abandon and finish are cancelled until the confirmed option is
     * present. Release and recovery are cancelled whenever a check fails. Add-by-template only
     * opens the template picker.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (OP_ABANDON.equals(operateKey)) {
            /**
             * 未再确认过,弹出提示给用户确认
             */
            RefObject<String> refObject = new RefObject();
            // On the first click the variable is absent, so the operation is cancelled and a
            // dialog is shown. The second pass, started from checkDataByAbandon, carries confirmed
            // and runs.
            if (!formOperate.getOption().tryGetVariableValue(OPPARAM_CONFIRMED, refObject)) {
                args.setCancel(true);
                // The count shown is the number of selected rows; for example, three ticked tasks
                // produce a message with 3 in it.
                int num = args.getListSelectedData().size();
                String message = String.format(ResManager.loadKDString("选中的%d条记录废弃后将无法恢复，确定要废弃该记录吗？",
                        "CalPayrollTaskList_1", "swc-hsas-formplugin", new Object[0]), num);
                getView().showConfirm(message, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(OP_ABANDON));
            }

        }

        else if (OP_FINISHTASK.equals(operateKey)) {
            // Throws KDBizException to stop finishing when every selected task is already closed,
            // when none has calculation records, or when a main record is not settled. The confirm
            // dialog is reached only when these checks pass.
            checkDataBeforeFinishTask();
            setFinishConfirmMessage(formOperate, args);
        }
        /**
         * 发放工资条
         */
        else if (OP_RELEASESALARYSLIP.equals(operateKey)) {
            // 判断工资条是否加密并且参数没有设置完毕不允许操作
            if (PaySalarySlipHelper.checkSalarySlipParameterLock(getView(),args)) {
                args.setCancel(true);
                return;
            }

            // Release needs the salary slip encryption parameter. Without an encryptlevel value
            // the user is told to configure it, and nothing is released.
            Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("salaryslip_encrypt");
            String encryptLevel = "";
            if (paramMap == null || paramMap.get("encryptlevel") == null) {
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString(
                        "为保证数据安全，请先前往薪酬基础服务-薪酬领域参数进行工资条加密的相关参数设置。", "CalPayrollTaskList_17",
                        "swc-hsas-formplugin", new Object[0]));
                return;
            }
            encryptLevel = paramMap.get("encryptlevel").toString();
            // The encryption type is fixed at "1". Both values go into the page cache so that
            // later steps of this view can read them back.
            String encryptType = "1";
            getPageCache().put("encryptlevel", encryptLevel);
            getPageCache().put("encrypttype", encryptType);
            // 如果是密钥级别并且主管密码或是公钥没维护
            if ("1".equals(encryptLevel)) {
                // At encryption level "1", at least one hsas_secretkey record must exist. A count
                // over an empty filter array counts every record.
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
                if (helper.count(new QFilter[0]) == 0) {
                    args.setCancel(true);
                    getView().showErrorNotification(
                            ResManager.loadKDString("发布工资条失败，请先联系薪酬主管进行主管密钥设置。",
                                    "CalPayrollTaskList_15", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
            }
            IListView listview = (IListView) getView();
            // Keys of the ticked rows. An empty selection stops here with a tip, before any query
            // runs.
            Object[] selectIds = listview.getSelectedRows().getPrimaryKeyValues();

            if (selectIds.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                        "CalPayrollTaskList_18", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            /**
             * 校验选中的核算任务是否符合条件
             */
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            // Only id, number and country.id are loaded. analyzeCalTaskList uses id for its
            // per-task counts and country.id for the single-country rule.
            QFilter qFilter = new QFilter("id", "in", selectIds);
            DynamicObjectCollection tasks = helper.queryOriginalCollection("id,number,country.id", new QFilter[] {qFilter});
            // On an open record or a lock conflict this call cancels args itself. When it reaches
            // a dialog, the operation is left uncancelled.
            analyzeCalTaskList(tasks, selectIds, args);
        }
        /**
         * 回收工资条
         */
        else if (OP_RECOVERSALARYSLIP.equals(operateKey)) {

            IListView listview = (IListView) getView();
            // The same selection source and empty-selection rule as in the release branch.
            Object[] selectIds = listview.getSelectedRows().getPrimaryKeyValues();

            if (selectIds.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                        "CalPayrollTaskList_18", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 列表选中行有核算任务正在发布就不能回收
            String msg = ResManager.loadKDString("所选核算任务%s正在执行工资条发布，不允许同时进行工资条回收，请稍后再试或重新选择。",
                    "CalPayrollTaskList_22", "swc-hsas-formplugin", new Object[0]);
            // Both checks cancel args and show their own message when they fail. Because of the
            // short-circuit, the open-record check runs only when no release lock was found.
            if (checkCalTaskLock(selectIds, args, "paySalarySlip", msg)
                    || checkSelectCalTableIsOpen(selectIds, args)) {
                args.setCancel(true);
                return;
            }
            // 查询核算记录数量
            Map<String, String> resultMap = getRecoverData(selectIds);
            showSecondConfirm(resultMap, selectIds);
        }
        else if (OP_ADDBYTPL.equals(operateKey)) {
            // The operation is not cancelled here. The template choice comes back under
            // ACTION_ADD_BY_TPL.
            showTplF7();
        }
    }

    /**
     * Wraps the list data provider so that the visibility of the status column follows the rows of
     * each page as it is loaded.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Captured outside the anonymous provider so that getData can reach the list control.
        BillList billList = (BillList) getControl("billlistap");
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns at once and leaves the column setting as it was.
                if (rows.isEmpty()) {
                    return rows;
                }

                // 展示状态列
                List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
                // The value is 11 when any row on this page has status "2" or "3", otherwise 10.
                // For example, rows with statuses 1, 1, 3 give 11, and rows 1, 1 give 10.
                int isAllNormal = rows.stream().anyMatch(dyo -> "2".equals(dyo.get(KEY_CALTABLE_STATUS))
                        || "3".equals(dyo.get(KEY_CALTABLE_STATUS))) ? 11 : 10;
                // The field-control column list is used when the list has one. Otherwise the code
                // falls back to the ListColumn controls inside the grid.
                if (listFieldsControlColumns != null && listFieldsControlColumns.size() > 0) {
                    for (Map<String, Object> listFieldsControlColumn : listFieldsControlColumns) {
                        if (KEY_CALTABLE_STATUS.equals(listFieldsControlColumn.get("listFieldKey"))) {
                            listFieldsControlColumn.put("visible", isAllNormal);
                            break;
                        }
                    }
                } else {
                    // 从列表控件的列中获取
                    List<Control> items = billList.getItems();
                    // Only a ListGridView in first position is searched; any other layout leaves
                    // the column untouched.
                    if (items.size() > 0 && items.get(0) instanceof ListGridView) {
                        ListGridView listGridView = (ListGridView) items.get(0);
                        List<Control> listColumns = listGridView.getItems();
                        for (Control control : listColumns) {
                            ListColumn listColumn = (ListColumn) control;
                            if (KEY_CALTABLE_STATUS.equals(listColumn.getFieldName())) {
                                listColumn.setVisible(isAllNormal);
                                break;
                            }
                        }
                    }
                }
                return rows;
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts descending on the status string, so "3", then "2", then "1", with ties broken by
        // ascending number. This puts tasks with a non-"1" status at the top.
        e.setOrderBy("caltablestatus desc,number asc");
    }

    /**
     * 查询可回收的核算记录数量
     *
     * @param selectIds
     */
    private Map<String, String> getRecoverData(Object[] selectIds) {
        // Counts the main calculation records (calmainid 0) of the selected tasks under the slip
        // permission filter. For example, 10 main records, 7 of them approved and released, give
        // total 10, enable 7 and disenable 3.
        List<QFilter> pFilter = PaySalarySlipHelper.getPermFilter();
        Map<String, String> resultMap = new HashMap<>(3);
        int totalNum = 0;
        int enableNum = 0;
        int disenableNum = 0;
        // 查询核算记录数量
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter calstateFilter = new QFilter("calstate", "=", CalStateEnum.APPROVAL.getCode());
        calstateFilter.or(new QFilter("calstate", "=", CalStateEnum.APPROVALED.getCode()));
        QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        QFilter qFilter = new QFilter("caltask.id", "in", selectIds);
        // 主核算记录id==0
        qFilter.and(new QFilter("calmainid", "=", "0"));
        // The total includes every main record of the selected tasks, whatever its calculation or
        // slip state.
        totalNum = calTableHelper.count(PaySalarySlipHelper.getQFilterArray(new QFilter[] {qFilter}, pFilter));
        // Recoverable records are in the approval or approved calculation state and have the
        // released slip state.
        enableNum = calTableHelper.count(PaySalarySlipHelper.getQFilterArray(new QFilter[] {qFilter, calstateFilter, salaryFilter}, pFilter));
        // Derived by subtraction rather than by a third query.
        disenableNum = totalNum - enableNum;
        // 给默认值赋值初始值便于表格显示
        resultMap.put("total", String.valueOf(totalNum));
        resultMap.put("enable", String.valueOf(enableNum));
        resultMap.put("disenable", String.valueOf(disenableNum));
        return resultMap;
    }

    /**
     * 弹出回收确认框
     *
     * @param resultMap
     * @param selectIds
     */
    private void showSecondConfirm(Map<String, String> resultMap, Object[] selectIds) {
        // The counts arrive as strings, so an empty result is detected by comparing with "0".
        String enableNum = resultMap.get("enable");
        // 可回收条件核算记录数为0不能进入回收确认预览
        if ("0".equals(enableNum)) {
            String msg = ResManager.loadKDString("回收失败，所选核算任务中核算记录未发布工资条，或发布的工资条已回收或已失效。",
                "CalPayrollTaskList_19", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            return;
        } else {
            // The lock is registered before the modal opens, so a release attempt on another page
            // finds these tasks through checkCalTaskLock under the recovery key.
            addCalTaskLock("recoverSalarySlip", selectIds);
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setCloseCallBack(new CloseCallBack(this, "recoverSalarySlip"));
            // The counts are parsed back to int. calTableNum is the number of selected tasks, not
            // of records.
            parameters.setCustomParam("totalNum", Integer.parseInt(resultMap.get("total")));
            parameters.setCustomParam("calTableNum", selectIds.length);
            parameters.setCustomParam("enable", Integer.parseInt(enableNum));
            parameters.setCustomParam("disenable", Integer.parseInt(resultMap.get("disenable")));
            // The lock key travels with the dialog. If the dialog is cancelled, closedCallBack
            // removes the same key.
            parameters.setCustomParam("recoverlock", getPageCache().get("recoverSalarySlip"));
            parameters.setFormId("hsas_recoverconfirm");
            getView().showForm(parameters);
        }
    }

    /**
     * Validates the selected tasks for release and picks the confirm dialog. It refuses open
     * records and tasks already locked by a release or a recovery. It then counts each task's
     * records and requires at least one releasable task and a single country. Only then does it
     * lock the tasks and open a dialog.
     */
    private void analyzeCalTaskList(DynamicObjectCollection tasks, Object[] selectIds, BeforeDoOperationEventArgs args) {
        // 列表选中行有核算任务打开核算记录不能发放
        if (checkSelectCalTableIsOpen(selectIds, args)){
            return;
        }

        // 列表选中行有核算任务正在发布就不能进行这次发布
        String msg = ResManager.loadKDString("所选核算任务%s正在执行工资条发布，为避免重复发布，请稍后再试或重新选择。",
                "CalPayrollTaskList_20", "swc-hsas-formplugin", new Object[0]);
        if (checkCalTaskLock(selectIds, args, "paySalarySlip", msg)) {
            return;
        }

        msg = ResManager.loadKDString("所选核算任务%s正在执行工资条回收，不允许同时进行工资条发布，请稍后再试或重新选择。",
                "CalPayrollTaskList_23", "swc-hsas-formplugin", new Object[0]);
        if (checkCalTaskLock(selectIds, args, "recoverSalarySlip", msg)) {
            return;
        }

        String formId;
        List<Long> enableReleaseList = new ArrayList<>();
        // The slip permission filter is added to every count below.
        List<QFilter> pFilter = PaySalarySlipHelper.getPermFilter();
        // 是否有未发放和已发放一次工资条的
        boolean isHavePayed = false;
        boolean isHaveUnPay = false;
        // 查询核算记录数量
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter calstateFilter = new QFilter("calstate", "=", CalStateEnum.APPROVAL.getCode());
        calstateFilter.or(new QFilter("calstate", "=", CalStateEnum.APPROVALED.getCode()));
        QFilter salaryPayedFilter = new QFilter("salarystatus", "in", Arrays.asList(arrayPayed));
        QFilter salaryUnPayFilter = new QFilter("salarystatus", "in", Arrays.asList(arrayUnPay));
        // Distinct non-blank country ids of the selected tasks; more than one blocks the release.
        Set<String> set = new HashSet<>(tasks.size());
        // After the loop this holds the country of the last task in tasks, and that value is
        // passed to the release dialog.
        String countryId = "0";
        for (DynamicObject task : tasks) {
            countryId = task.getString("country.id");
            if (StringUtils.isNotBlank(countryId)) {
                set.add(countryId);
            }
            QFilter calTaskFilter = new QFilter("caltask.id", "=", task.getString("id"));
            // Two counts per task, so the number of queries grows with the selection. One counts
            // records released before, the other records not yet released, both limited to the
            // approval or approved calculation state.
            int payedNum = calTableHelper.count(PaySalarySlipHelper
                .getQFilterArray(new QFilter[] {calTaskFilter, calstateFilter, salaryPayedFilter}, pFilter));
            int unPayNum = calTableHelper.count(PaySalarySlipHelper
                .getQFilterArray(new QFilter[] {calTaskFilter, calstateFilter, salaryUnPayFilter}, pFilter));

            // 只要未发放和已发放一次工资条的任务为0就设为不可发放
            if (payedNum + unPayNum != 0) {
                // A task is releasable when either count is non-zero. For example, payed 0 and
                // unPay 4 add the task and set isHaveUnPay.
                enableReleaseList.add(task.getLong("id"));
            }
            if (unPayNum != 0) {
                isHaveUnPay = true;
            }
            if (payedNum != 0) {
                isHavePayed = true;
            }
        }

        // 可发放条件核算数量为0不能进入二次发放确认预览
        if (0 == enableReleaseList.size()) {
            getView().showErrorNotification(
                    ResManager.loadKDString("所选核算任务中无符合条件数据，无法发布工资条。",
                            "CalPayrollTaskList_10", "swc-hsas-formplugin", new Object[0]));
            return;
        } else if (set.size() > 1) {
            // Checked only once a releasable task exists. Mixed countries stop the release even
            // when some tasks qualify.
            getView().showErrorNotification(
                    ResManager.loadKDString("所选核算任务中国家地区不一致，无法发布工资条。",
                            "CalPayrollTaskList_34", "swc-hsas-formplugin", new Object[0]));
            return;
        } else {

            // The lock is taken only after every check passes, so a rejected attempt leaves no
            // entry in the shared release map.
            addCalTaskLock("paySalarySlip", selectIds);
            SWCPageCache cache = new SWCPageCache(getView());
            // Only the releasable task ids are stored, not the full selection. getAllTypeNum and
            // releaseSalarySlip read this list back.
            cache.put("enableList", enableReleaseList);
            // 给已发放加基础锁
            PaySalarySlipHelper.payedLock(getView(), selectIds);
            // enableReleaseList is non-empty at this point, so at least one flag is true. The
            // final else therefore covers only the case where both kinds of record are present.
            if (isHaveUnPay && !isHavePayed) {
                // 只有未发放一次工资条的核算记录
                formId = "hsas_paysalaryconfirm";
                showReleaseSalarySlipDialog(enableReleaseList.toArray(), formId, countryId);
            } else if (!isHaveUnPay && isHavePayed) {
                // 只有已发放的核算记录
                formId = "hsas_paysalarypromptbox";
                showReleaseSalarySlipDialog(enableReleaseList.toArray(), formId, countryId);
            } else {
                // 既有未发放一次工资条的又有已发放的核算记录
                formId = "hsas_manybothpayconfirm";
                showReleaseSalarySlipDialog(enableReleaseList.toArray(), formId, countryId);
            }
        }
    }

    /**
     * 核算记录被打开,不能做发放工资条或回收工资条操作
     * 
     * @param selectIds
     * @param args
     * @return
     */
    private boolean checkSelectCalTableIsOpen(Object[] selectIds, BeforeDoOperationEventArgs args) {

        // A task counts as open when the data mutex reports lock info for one of its
        // hsas_caltablemutex rows in the "view" mutex group. One task number is collected per such
        // row.
        List<String> numberMutex = new ArrayList<>(selectIds.length);
        // 列表选中行有核算任务打开核算记录不能进行这次发放
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltablemutex");
        QFilter filter = new QFilter("calpayrolltask", "in", selectIds);
        DynamicObject[] tasks = helper.query("id,calpayrolltask", new QFilter[] {filter});
        // The group id is resolved once and reused for every row.
        String groupId = MutexHelper.getMutexGroupId("hsas_caltablemutex", "view");
        for (DynamicObject task : tasks) {
            // A new DataMutex is created for each row and closed straight after the lookup. A
            // close failure is only logged, and the lock info already read is still used.
            DataMutex dataMutex = DataMutex.create();
            long id = task.getLong("id");
            Map<String, String> mutex = dataMutex.getLockInfo(String.valueOf(id), groupId, "hsas_caltablemutex");
            try {
                dataMutex.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            if (null != mutex && !mutex.isEmpty()) {
                numberMutex.add(task.getString("calpayrolltask.number"));
            }
        }
        if (numberMutex.size() > 0) {
            // Numbers are joined with "、", for example T001、T002, and filled into the message's
            // single %s.
            String numbers = numberMutex.stream().collect(Collectors.joining("、", "", ""));
            getView().showErrorNotification(String.format(
                ResManager.loadKDString("所选核算任务%s已有用户正在编辑，请稍后再试或重新选择。",
                    "CalPayrollTaskList_21", "swc-hsas-formplugin", new Object[0]),
                numbers));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * 发布回收前的检验
     */
    private boolean checkCalTaskLock(Object[] selectIds, BeforeDoOperationEventArgs args, String key, String msg) {
        // The app cache for the given key holds a map from lock key to the id list written by
        // addCalTaskLock. A selected id found in any entry blocks the operation. With no map, the
        // method returns false without cancelling.
        List<Object> list = Arrays.asList(selectIds);
        Set<Object> set = new HashSet<>(selectIds.length);
        ISWCAppCache appCache = SWCAppCache.get(key);
        Map<String, String> map = (Map<String, String>)appCache.get(key, Map.class);
        if (map == null) {
            return false;
        }
        for (String desc : map.values()) {
            // Blank entries are skipped rather than parsed.
            if (!SWCStringUtils.isNotEmpty(desc)) {
                continue;
            }
            // Each entry is parsed back into a list with fastjson before it is intersected with
            // the selection.
            List<Object> lockList = JSONObject.parseArray(desc);
            List<Object> intersection =
                list.stream().filter(item -> lockList.contains(item)).collect(Collectors.toList());
            if (intersection.size() > 0) {
                set.addAll(intersection);
            }
            // Early exit: the set cannot hold more ids than were selected, so once it has that
            // many the scan stops.
            if (set.size() >= selectIds.length) {
                break;
            }
        }
        if (set.size() > 0) {
            List<String> numberList = new ArrayList<>(set.size());
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            QFilter filter = new QFilter("id", "in", set);
            // Task numbers are loaded only for the conflicting ids, to fill the message.
            DynamicObject[] tasks = helper.query("number", new QFilter[] {filter});
            String numberString = "";
            for (DynamicObject task : tasks) {
                numberList.add(task.getString("number"));
            }
            numberString = numberList.stream().collect(Collectors.joining("、", "", ""));
            getView().showErrorNotification(String.format(msg, numberString));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * Registers the selected ids under a new key made of the operation key followed by a random
     * UUID. The same key is stored in this page's cache so that unlock and the helpers can find
     * and remove this entry. The whole map is read, extended and written back under the operation
     * key.
     */
    private void addCalTaskLock(String key, Object[] selectIds) {
        String lockKey = key + UUID.randomUUID();
        getPageCache().put(key, lockKey);
        ISWCAppCache appCache = SWCAppCache.get(key);
        Map<String, String> map = (Map<String, String>)appCache.get(key, Map.class);
        if (map == null) {
            map = new HashMap<>(16);
        }
        // Arrays.toString produces text such as "[101, 102]", which checkCalTaskLock later parses
        // as a JSON array.
        map.put(lockKey, Arrays.toString(selectIds));
        appCache.put(key, map);
    }

    /**
     * 显示选择发布工资条对话框
     *
     * @param releaseList
     */
    private void showReleaseSalarySlipDialog(Object[] releaseList, String formId, String countryId) {

        // Whichever form was chosen, it closes under "paySalarySlipByTask", which leads to
        // showManySecondOperationConfirm in closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("isone", Boolean.FALSE);
        showParameter.setCustomParam("iscaltable", Boolean.TRUE);
        showParameter.setCustomParam("countryId", countryId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "paySalarySlipByTask"));
        getView().showForm(showParameter);
    }

    /**
     * The same two-pass confirm as abandon, but the dialog's callback id is "finish", which
     * confirmCallBack maps to checkPersonCountByFinish.
     */
    private void setFinishConfirmMessage(FormOperate formOperate, BeforeDoOperationEventArgs args) {
        /**
         * 未再确认过,弹出提示给用户确认
         */
        RefObject<String> refObject = new RefObject();
        if (!formOperate.getOption().tryGetVariableValue(OPPARAM_CONFIRMED, refObject)) {
            args.setCancel(true);
            String allowConcurrent = ResManager.loadKDString("核算任务关闭后将不能再添加计薪人员，并且不能修改核算结果，确定要关闭吗？",
                    "CalPayrollTaskList_3", "swc-hsas-formplugin", new Object[0]);
            getView().showConfirm(allowConcurrent, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("finish"));

        }
    }

    /**
     * Only a Yes result proceeds. Abandon and finish are invoked again with confirmed set, and the
     * rebuild prompt starts a rebuild for the task carried in the dialog.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (OP_ABANDON.equals(e.getCallBackId())) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                checkDataByAbandon();
            }
        } else if ("finish".equals(e.getCallBackId())) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                checkPersonCountByFinish();
            }
        } else if ("datarebuildexception".equals(e.getCallBackId())) {
            // 立即修复按钮弹框点击按钮回调事件，重新计算人员
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // The task id comes back as the dialog's custom value, a string, and is parsed to
                // long. The list is refreshed after the rebuild so the status column updates.
                String taskId = (String)e.getCustomVaule();
                CalPayrollTaskHelper.rebuildCalTableOther(Long.parseLong(taskId), getView());
                getView().invokeOperation("refresh");
            }
        } else if (ACTION_DATAREBUILD_LOADING.equals(e.getCallBackId())){
            // 什么都不做
        }
    }

    /**
     * Template actions return early. Every other action reads a returned map with an isOk flag:
     * true moves the release or recovery chain forward, false removes the lock taken for it.
     * Without return data nothing happens.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (ACTION_ADD_BY_TPL.equals(actionId)) {
            // 模板选择框回调
            clickTplF7(event);
            return;
        } else if (ACTION_EXIT_TO_TPLF7.equals(actionId)) {
            showTplF7();
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();

        if (returnData != null) {
            // isOk is unboxed, so it must be present whenever return data exists.
            if ((boolean)returnData.get("isOk")) {
                switch (actionId) {
                    case "paySalarySlipMany":
                        // A paynum of 0 means nothing was chosen for release. The release locks
                        // are dropped and no release starts.
                        if ((int)returnData.get("paynum") == 0) {
                            String msg = ResManager.loadKDString(
                                    "所选核算任务中所有符合条件数据暂不发布，暂无可发布工资条。", "CalPayrollTaskList_31",
                                    "swc-hsas-formplugin", new Object[0]);
                            getView().showErrorNotification(msg);
                            unSalaryslipLock();
                            return;
                        } else {
                            // Both check box values are passed unchanged to releaseSalarySlip,
                            // which hands them to the helper.
                            Boolean isPayUnCreate = (Boolean) returnData.get("checkuncreatebox");
                            Boolean isPayCreate = (Boolean) returnData.get("checkcreatebox");
                            // 点击确定进行发放
                            releaseSalarySlip(isPayUnCreate, isPayCreate);
                            String msg = ResManager.loadKDString("后台已开始进行发布工资条处理，请耐心等候。",
                                    "CalPayrollTaskList_32", "swc-hsas-formplugin", new Object[0]);
                            getView().showSuccessNotification(msg);
                        }
                        break;
                    // 工资条回收二次确认
                    case "recoverSalarySlip":
                        // 开启后台计算核算记录的工资条回收
                        recoverSalarySlip();
                        String msgRecover = ResManager.loadKDString("后台已开始进行工资条回收处理，请耐心等候。",
                                "CalPayrollTaskList_33", "swc-hsas-formplugin", new Object[0]);
                        getView().showSuccessNotification(msgRecover);
                        break;
                    case "paySalarySlipByTask":
                        // The first release dialog leads to the second confirmation. The second
                        // dialog's page id is kept in the page cache under salarySlipPageId.
                        String pageId = showManySecondOperationConfirm(returnData);
                        getPageCache().put("salarySlipPageId", pageId);
                        break;
                    default:
                }
            } else {
                switch (actionId) {
                    // Cancelling either release dialog drops both the release lock and the base
                    // lock from payedLock.
                    case "paySalarySlipByTask":
                    case "paySalarySlipMany":
                        unSalaryslipLock();
                        break;
                    case "recoverSalarySlip":
                        // Cancelling recovery removes the recovery lock that showSecondConfirm
                        // registered.
                        String recoverLockKey = getPageCache().get("recoverSalarySlip");
                        PaySalarySlipHelper.unSalarySlipLock(recoverLockKey, "recoverSalarySlip");
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Removes this page's entry from the shared release lock map, using the key addCalTaskLock
     * stored, then lifts the base lock taken by PaySalarySlipHelper.payedLock.
     */
    private void unSalaryslipLock() {
        String lockKey = getPageCache().get("paySalarySlip");
        PaySalarySlipHelper.unSalarySlipLock(lockKey, "paySalarySlip");
        PaySalarySlipHelper.payedUnLock(getView());
    }

    /**
     * Opens the template F7 list, filtered by the status and enable conditions below, and flags
     * calTask for the picker. The selection returns under ACTION_ADD_BY_TPL.
     */
    private void showTplF7() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_caltasknewtplf7", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ADD_BY_TPL));
        List<QFilter> qFilters = new ArrayList<>(3);
        // 状态为已批准
        QFilter qFilter = new QFilter("status", "=", "C");
        // 有效
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilters.add(qFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        showParameter.setCustomParam("calTask", "true");
        getView().showForm(showParameter);
    }

    /**
     * 基准模板回调 单选／点击历史记录
     * 
     * @param event
     */
    private void clickTplF7(ClosedCallBackEvent event) {
        // A row selection runs the first selected template at once. A Long return value opens that
        // record in the template history form in a new tab, and closing that tab reopens the
        // picker through ACTION_EXIT_TO_TPLF7.
        Object returnData = event.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            Object[] primaryKeyValues = ((ListSelectedRowCollection)returnData).getPrimaryKeyValues();
            if (null != primaryKeyValues && primaryKeyValues.length > 0) {
                // Only the first key is used, even if several rows come back.
                CalTaskNewTplHelper.manaulExcuteSch(this.getView(), primaryKeyValues[0]);
            }
        } else if (returnData instanceof Long) {
            // 跳到模板发起历史记录界面
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(returnData);
            baseShowParameter.setShowTitle(false);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_EXIT_TO_TPLF7));
            baseShowParameter.setFormId("hsas_caltasknewtplhis");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(baseShowParameter);
        }
    }

    /**
     * Takes the view DTO and the use-view flag from the first dialog, counts records by category
     * and opens hsas_manysecondconfirm. That dialog closes under "paySalarySlipMany", and its page
     * id is returned.
     */
    private String showManySecondOperationConfirm(Map<String, Object> returnData) {

        Map<String, String> resultMap = getAllTypeNum();
        String content = (String)returnData.get("content");
        // 获取是否使用视图选项
        String useview = (String)returnData.get("useview");
        // Only "1" turns the view on; null or any other value means false.
        boolean isUseView = SWCStringUtils.equals("1", useview);
        CalSalarySlipViewDTO dto = (CalSalarySlipViewDTO)returnData.get("calSalarySlipView");
        // Both helpers write to this view's caches before the second dialog opens, ahead of the
        // release itself.
        PaySalarySlipHelper.setCalSalarySlipView(getView(), dto);
        PaySalarySlipHelper.setDataToPageCache(getView(), dto, isUseView);

        IListView listview = (IListView) getView();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCloseCallBack(new CloseCallBack(this, "paySalarySlipMany"));
        parameters.setCustomParam("content", content);
        parameters.setCustomParam("iscaltable", Boolean.FALSE);
        parameters.setCustomParam("totalNum", resultMap.get("total"));
        // The task total counts the whole current selection, including tasks found not releasable.
        parameters.setCustomParam("totalTaskNum", String.valueOf(listview.getSelectedRows().size()));
        parameters.setCustomParam("meetConditionListSize", resultMap.get("meetCondition"));
        parameters.setCustomParam("uncreatePayListSize", resultMap.get("uncreate"));
        parameters.setCustomParam("createPayListSize", resultMap.get("createPay"));
        parameters.setCustomParam("mismatchConditionListSize", resultMap.get("mismatchCondition"));

        parameters.setFormId("hsas_manysecondconfirm");
        getView().showForm(parameters);

        return parameters.getPageId();
    }

    /**
     * 查询各种状态核算记录数量
     * 
     * @return
     */
    private Map<String, String> getAllTypeNum() {

        // Counts main records (calmainid 0) under the slip permission filter. The total and the
        // mismatch count span all selected tasks. Three further counts span only releasable tasks,
        // require the approval or approved state and a releasable slip state, and split by pay
        // state: paid, uncreated, or created/paying/unpaid.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // 存放各状态核算记录数量
        Map<String, String> resultMap = new HashMap<>(5);
        SWCPageCache cache = new SWCPageCache(getView());
        // The list stored by analyzeCalTaskList; it restricts the three pay-state counts to
        // releasable tasks.
        List<Long> calTaskIds = (List<Long>)cache.get("enableList", List.class);
        IListView listview = (IListView) getView();
        // Read from the current selection, not from enableList, so the total and mismatch counts
        // include tasks that were rejected as not releasable.
        List<Object> calAllTaskIds = Arrays.asList(listview.getSelectedRows().getPrimaryKeyValues());
        int meetCondition = 0;
        int uncreatePay = 0;
        int createPay = 0;
        int mismatchCondition = 0;
        int totalNum = 0;
        List<QFilter> pFilter = PaySalarySlipHelper.getPermFilter();
        // 可发布任务主核算记录
        QFilter calTaskFilter = new QFilter("caltask.id", "in", calTaskIds);
        calTaskFilter.and(new QFilter("calmainid", "=", "0"));
        // 所有任务
        QFilter calTaskAllFilter = new QFilter("caltask.id", "in", calAllTaskIds);
        calTaskAllFilter.and(new QFilter("calmainid", "=", "0"));
        QFilter calstateFilter = new QFilter("calstate", "=", CalStateEnum.APPROVAL.getCode());
        calstateFilter.or(new QFilter("calstate", "=", CalStateEnum.APPROVALED.getCode()));
        QFilter salaryFilter = new QFilter("salarystatus", "in", Arrays.asList(array));
        // 薪资发放状态等于已支付
        QFilter payedFilter = new QFilter("paystate", "=", PayStateEnum.PAID.getCode());
        QFilter uncreateFilter = new QFilter("paystate", "=", PayStateEnum.UNCREATE.getCode());
        QFilter unpayFilter = new QFilter("paystate", "=", PayStateEnum.CREATEDBILL.getCode());
        unpayFilter.or(new QFilter("paystate", "=", PayStateEnum.PAYING.getCode()));
        unpayFilter.or(new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode()));

        // 不符合条件核算记录
        QFilter unCalFilter = new QFilter("calstate", "!=", CalStateEnum.APPROVAL.getCode());
        // A mismatch means the calculation state is neither approval nor approved, or the slip
        // state is one of the non-releasable states. For example, an approved record that is
        // already released counts here.
        unCalFilter.and(new QFilter("calstate", "!=", CalStateEnum.APPROVALED.getCode()));
        QFilter unSalaryFilter = new QFilter("salarystatus", "in", Arrays.asList(salaryArray));
        unCalFilter.or(unSalaryFilter);
        // 所有主核算数量
        totalNum = calTableHelper.count(PaySalarySlipHelper.getQFilterArray(new QFilter[] {calTaskAllFilter}, pFilter));
        // 符合条件核算记录
        meetCondition = calTableHelper.count(PaySalarySlipHelper
            .getQFilterArray(new QFilter[] {calTaskFilter, calstateFilter, salaryFilter, payedFilter}, pFilter));
        // 支付状态为未创建的核算记录数
        uncreatePay = calTableHelper.count(PaySalarySlipHelper
            .getQFilterArray(new QFilter[] {calTaskFilter, calstateFilter, salaryFilter, uncreateFilter}, pFilter));

        // 已创建且未付款
        createPay = calTableHelper.count(PaySalarySlipHelper
            .getQFilterArray(new QFilter[] {calTaskFilter, calstateFilter, salaryFilter, unpayFilter}, pFilter));
        // 不符合条件的核算记录
        mismatchCondition =
            calTableHelper.count(PaySalarySlipHelper.getQFilterArray(new QFilter[] {calTaskAllFilter, unCalFilter}, pFilter));

        resultMap.put("total", String.valueOf(totalNum));
        resultMap.put("uncreate", String.valueOf(uncreatePay));
        resultMap.put("createPay", String.valueOf(createPay));
        resultMap.put("meetCondition", String.valueOf(meetCondition));
        resultMap.put("mismatchCondition", String.valueOf(mismatchCondition));
        return resultMap;
    }

    private void checkDataByAbandon() {

        ListSelectedRowCollection selectedRows = ((IListView)getView()).getSelectedRows();
        // Runs after the user confirms abandon; an empty selection stops with an error instead of
        // invoking again.
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        if (SWCArrayUtils.isEmpty(primaryKeyValues)) {
            getView().showErrorNotification(
                ResManager.loadKDString("请至少选择一条核算任务。", "CalPayrollTaskList_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        OperateOption op = OperateOption.create();
        // The variable name matches OPPARAM_CONFIRMED, which is what lets beforeDoOperation run
        // abandon this time.
        op.setVariableValue("confirmed", "true");
        getView().invokeOperation("abandon", op);
    }

    /**
     * Runs after the finish confirmation. If the selection has no calculation records,
     * KDBizException ends the callback with that message; otherwise finish is invoked again with
     * the confirmed flag.
     */
    private void checkPersonCountByFinish() {

        ListSelectedRowCollection selectedRows = ((IListView)getView()).getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        if (SWCArrayUtils.isEmpty(primaryKeyValues)) {
            getView().showErrorNotification(
                ResManager.loadKDString("请至少选择一条核算任务。", "CalPayrollTaskList_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        SWCDataServiceHelper tableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter qFilter = new QFilter("caltask", "in", primaryKeyValues);
        DynamicObject[] dynamicObjects = tableHelper.query("id,caltask", new QFilter[] {qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            String failMessage = ResManager.loadKDString("所选核算任务中没有添加计薪人员，没有需要结束的记录。",
                    "CalPayrollTaskList_6", "swc-hsas-formplugin", new Object[0]);
            throw new KDBizException(failMessage);
        }

        // 调用结束操作
        OperateOption op = OperateOption.create();
        op.setVariableValue("confirmed", "true");
        getView().invokeOperation(OP_FINISHTASK, op);
    }

    /**
     * Blanks the status cell of any row whose value is not "2" or "3", matching the visibility
     * rule in the data provider. Other columns keep their formatting.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();

        switch (fieldKey) {
            case KEY_CALTABLE_STATUS:
                String calTableStatus = e.getRowData().getString(KEY_CALTABLE_STATUS);
                if (!"2".equals(calTableStatus) && !"3".equals(calTableStatus)) {
                    e.setFormatValue("");
                }
            break;
            default:
            // nothing todo
        }
    }

    /**
     * Post-operation handling by key: refresh after finish or revoke-finish, the edit gate for
     * modify, and mutex cleanup after a successful delete.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        IListView listview = (IListView) getView();

        ListSelectedRowCollection selectIds = listview.getSelectedRows();
        switch (key) {
            case OP_FINISHTASK:
                if (args.getOperationResult().isSuccess()) {
                    // 刷新页面，重新加载数据
                    getView().invokeOperation("refresh");
                }
                break;
            case OP_REVOKEFINISHTASK:
                /**
                 * 当失败原因不是选中的核算任务状态不适合反结束，界面就需要刷新
                 */
                if (selectIds != null && selectIds.size() > 0
                        && selectIds.size() > args.getOperationResult().getAllErrorOrValidateInfo().size()) {
                    // Refreshes when at least one row produced no error or validation message. For
                    // example, 3 selected with 1 error refreshes, while 3 selected with 3 errors
                    // does not.
                    getView().invokeOperation("refresh");
                }
                break;
            case OP_MODIFY:
                // For a single selection, an add-person progress entry in the "hsas" app cache
                // whose status is not 2 blocks modify. The entry is keyed by the task id in the
                // cache_addperson_key_ format.
                if (selectIds != null && selectIds.size() == 1) {
                    ListSelectedRow listSelectedRow = selectIds.get(0);
                    CalPersonAddProgressInfo progressMap = SWCAppCache.get("hsas").get(String.format("cache_addperson_key_%s", listSelectedRow.getPrimaryKeyValue()), CalPersonAddProgressInfo.class);
                    if (progressMap != null && 2 != progressMap.getStatus()) {
                        String format = ResManager.loadKDString("%s：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。", "CalPayrollTaskList_30",
                                "swc-hsas-formplugin", new Object[0]);
                        String errorMsg = String.format(format, listSelectedRow.getNumber());
                        getView().showErrorNotification(errorMsg);
                        return;
                    }
                }


                // The rest of modify runs only for a successful operation. Several selected rows
                // produce a tip, and none does nothing.
                if (args.getOperationResult().isSuccess()) {
                    // 允许选择多个时
                    int selectSize = 0;
                    if (!SWCObjectUtils.isEmpty(selectIds)) {
                        assert selectIds != null;
                        selectSize = selectIds.size();
                    }
                    if (selectSize > 1) {
                        getView().showTipNotification(ResManager.loadKDString("不支持批量修改，请重新选择数据",
                                "CalPayrollTaskList_7", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                    if (selectSize == 0) {
                        return;
                    }
                    // 获取选中核算任务ID
                    Object primaryKeyValue = selectIds.get(0).getPrimaryKeyValue();
                    // 获取对应状态
                    Map<String, Object> map = CalPayrollTaskHelper.getStatusMap((Long)primaryKeyValue);
                    // The status map supplies the rebuild status, the task status and the person
                    // count. The count is cast to int, so the map must hold an Integer there.
                    String dataRebuildStatus = (String) map.get(KEY_CALTABLE_STATUS);
                    String taskStatus = (String) map.get(KEY_TASK_STATUS);
                    int calPersonCount = (int) map.get(CALPERSONCOUNT);

                    // 根据返回状态，确定具体处理
                    switch (dataRebuildStatus) {
                        // Status "1": modify is refused for disused or closed tasks. Otherwise the
                        // form opens only when the task has no persons or all of them are still
                        // uncalculated; for example, 5 persons with 5 uncalculated opens it, 5
                        // with 4 does not.
                        case "1":
                            if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskStatus)) {
                                getView().showErrorNotification(ResManager.loadKDString("核算任务已废弃，无法修改。",
                                        "CalPayrollTaskList_36", "swc-hsas-formplugin", new Object[0]));
                            } else if (CalPayrollTaskStateEnum.CLOSED.getCode().equals(taskStatus)) {
                                getView().showErrorNotification(ResManager.loadKDString("核算任务已关闭，无法修改。",
                                        "CalPayrollTaskList_35", "swc-hsas-formplugin", new Object[0]));
                            } else {
                                int unCalPerson = CalPayrollTaskHelper.countUncalPerson((Long) primaryKeyValue);
                                if (calPersonCount <= 0 || calPersonCount == unCalPerson){
                                    BaseShowParameter parameter =
                                            SWCShowFormServiceHelper.getBaseShowParameter(listview);
                                    parameter.setCustomParam("from", "modify");
                                    parameter.setStatus(OperationStatus.VIEW);
                                    getView().showForm(parameter);
                                } else {
                                    getView().showErrorNotification(ResManager.loadKDString("只有核算任务中没有添加核算人员，或者核算人员的核算状态都为 “未计算”时才允许进行数据修改。",
                                            "CalPayrollTaskList_28", "swc-hsas-formplugin", new Object[0]));
                                }
                            }
                            break;
                        // Statuses "2" and "3" open the same wait and rebuild dialogs as the
                        // detail and status links.
                        case "2":
                            CalPayrollTaskHelper.showDialogIKnowItLoading(this);
                            break;
                        case "3":
                            CalPayrollTaskHelper.showDialogConfirmRebuild(this, String.valueOf(primaryKeyValue));
                            break;
                        default:
                        // nothing
                    }
                }
                break;

            // After a successful delete, the mutex rows of the deleted tasks are removed, so
            // checkSelectCalTableIsOpen no longer finds them.
            case "delete":
                if (args.getOperationResult().isSuccess()) {
                    List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                    // 删除核算任务的互斥表记录
                    delMutexItem(successPkIds);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Null or empty id lists skip the delete entirely.
     */
    private void delMutexItem(List<Object> successPkIds) {
        if (null != successPkIds && successPkIds.size() >= 1) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltablemutex");
            QFilter filter = new QFilter("calpayrolltask", "in", successPkIds);
            QFilter[] filters = {filter};
            helper.deleteByFilter(filters);
        }
    }

    /**
     * Three guards in order, each throwing KDBizException: every selected task already closed, no
     * calculation records, or a main record not settled. An empty selection returns without any
     * check.
     */
    private void checkDataBeforeFinishTask() {
        ListSelectedRowCollection selectIds = ((IListView)getView()).getSelectedRows();
        if (selectIds == null || selectIds.isEmpty()) {
            return;
        }
        Object[] primaryKeyValues = selectIds.getPrimaryKeyValues();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter finishFilter = new QFilter("taskstatus", "=", CalPayrollTaskStateEnum.CLOSED.getCode());
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        int finishedCountFromList =
                helper.count("hsas_calpayrolltask", new QFilter[] {idFilter, finishFilter});
        // Only a selection where all tasks are closed is rejected here. For example, 2 closed out
        // of 3 passes this guard.
        if (finishedCountFromList == primaryKeyValues.length) {
            String failMessage = ResManager.loadKDString("核算任务已经关闭，不能再次关闭。",
                    "CalPayrollTaskList_9", "swc-hsas-formplugin", new Object[0]);
            throw new KDBizException(failMessage);
        }
        // 没有核算记录时不允许关闭
        SWCDataServiceHelper tableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter qFilter = new QFilter("caltask", "in", primaryKeyValues);
        DynamicObject[] calTableDynamicObjects = tableHelper.query("id,caltask", new QFilter[] {qFilter});
        if (calTableDynamicObjects == null || calTableDynamicObjects.length == 0) {
            String failMessage = ResManager.loadKDString("所选核算任务中没有添加计薪人员，没有需要结束的记录。",
                    "CalPayrollTaskList_6", "swc-hsas-formplugin", new Object[0]);
            throw new KDBizException(failMessage);
        }
        //主核算记录中存在calstate不是已结束的，那么不允许结束
        QFilter filter = new QFilter("caltask.id", "in", primaryKeyValues);
        filter.and(new QFilter("calmainid", "=", 0L));
        QFilter calStatesFilter =
                new QFilter("calstate", "=", CalStateEnum.SETTLE_ACCOUNTS.getCode());
        int total = tableHelper.count(new QFilter[] {filter});
        int overCount = tableHelper.count(new QFilter[] {filter, calStatesFilter});
        // For example, 8 main records with 8 settled pass, while 8 with 7 settled throw.
        if (total != overCount) {
            throw new KDBizException(ResManager.loadKDString("核算任务中存在核算状态不为“已结束”的核算记录，不能关闭任务。",
                    "CalPayrollTaskList_8", "swc-hsas-formplugin", new Object[0]));
        }
    }

    /**
     * Returns true when every calculation record of the given tasks is in the approval, settled or
     * approved state, including when the tasks have no records at all. A null or empty array
     * returns false.
     */
    private boolean checkCalTableState(DynamicObject[] taskDos) {
        if (!SWCArrayUtils.isEmpty(taskDos)) {
            List<Long> idList = new ArrayList<>(taskDos.length);
            for (DynamicObject dynamicObject : taskDos) {
                idList.add(dynamicObject.getLong("id"));
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
            QFilter qFilter = new QFilter("caltask.id", "in", idList);
            int[] calTableStateArr = {CalStateEnum.APPROVAL.getCode(), CalStateEnum.SETTLE_ACCOUNTS.getCode(), CalStateEnum.APPROVALED.getCode()};
            QFilter calTableStateFilter = new QFilter("calstate", "in", calTableStateArr);
            int countCalTableById = helper.count("hsas_caltable", new QFilter[] {qFilter});
            int countCalTableStatus = helper.count("hsas_caltable", new QFilter[] {qFilter, calTableStateFilter});
            if (countCalTableById == countCalTableStatus) {
                return true;
            }
        }
        return false;
    }

    /**
     * 点击查看详情超链接，根据数据重建状态打开核算任务或弹出提示
     * 
     * @param args 超链接点击参数
     */
    private void clickViewImageHyperLink(HyperLinkClickArgs args) {
        // Cancels the default navigation and checks that the focused row still exists. Then, by
        // rebuild status, "1" opens the task form in view mode in a new tab, "2" shows a wait
        // dialog and "3" the rebuild prompt; any other value does nothing.
        args.setCancel(true);
        IListView listView = (IListView) getView();
        // The focused row's key is converted through its string form, so it has to be numeric.
        Long pkId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
        String formId = ((AbstractListView)listView).getBillFormId();
        boolean cheackIsDeleted = SWCShowFormServiceHelper.isExists(pkId, formId);

        if (!cheackIsDeleted) {
            String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "CalPayrollTaskList_0",
                "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }
        // 获取对应状态
        Map<String, Object> statusMap = CalPayrollTaskHelper.getStatusMap(pkId);
        String dataRebuildStatus = (String) statusMap.get(KEY_CALTABLE_STATUS);

        if ("1".equals(dataRebuildStatus)) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("hsas_calpayrolltask");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.VIEW);
            baseShowParameter.setPkId(pkId);
            getView().showForm(baseShowParameter);
        } else if ("2".equals(dataRebuildStatus)) {
            CalPayrollTaskHelper.showDialogIKnowItLoading(this);
        } else if ("3".equals(dataRebuildStatus)) {
            CalPayrollTaskHelper.showDialogConfirmRebuild(this,String.valueOf(listView.getFocusRowPkId()));
        }
    }

    /**
     * Opens the calculation record list of the focused task. After the existence check, the helper
     * builds the form parameter; a null result is reported like a deleted row.
     */
    private void clickNameHyperLink(HyperLinkClickArgs args) {
        args.setCancel(true);

        IListView listView = (IListView) getView();
        Long enrollId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));

        String formId = ((AbstractListView)listView).getBillFormId();
        boolean cheackIsDeleted = SWCShowFormServiceHelper.isExists(enrollId, formId);
        if (!cheackIsDeleted) {
            String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "CalPayrollTaskList_0",
                "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }

        FormShowParameter showParameter = CalPayrollTaskHelper.getCalTableListForm(enrollId);
        if (showParameter == null) {
            String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "CalPayrollTaskList_0",
                "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }
        // The helper receives this plugin and the built parameter, and handles showing the form
        // itself.
        CalPayrollTaskHelper.checkCalTableState(this, enrollId, showParameter);

    }

    /**
     * 核算状态悬浮点击
     *
     * @param args
     */
    private void clickStateImageHyperLink(HyperLinkClickArgs args) {
        // Unlike the detail link, any status other than "2" or "3" just refreshes the list, which
        // reloads the rows and the column's visibility.
        args.setCancel(true);
        IListView listView = (IListView) getView();
        Long pkId = Long.valueOf(String.valueOf((Object)listView.getFocusRowPkId()));
        Map<String, Object> statusMap = CalPayrollTaskHelper.getStatusMap(pkId);
        String dataRebuildStatus = (String) statusMap.get(KEY_CALTABLE_STATUS);
        if ("2".equals(dataRebuildStatus)) {
            CalPayrollTaskHelper.showDialogIKnowItLoading(this);
        } else if ("3".equals(dataRebuildStatus)) {
            CalPayrollTaskHelper.showDialogConfirmRebuild(this,String.valueOf(listView.getFocusRowPkId()));
        } else {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Gathers what earlier steps left in the caches: the view DTO, the old-view flag, the
     * releasable task ids and both lock keys. It passes them, with the user's two check box
     * choices, to PaySalarySlipHelper.releaseSalarySlip.
     */
    private void releaseSalarySlip(Boolean isPayUnCreate, Boolean isPayCreate) {
        SWCPageCache cache = new SWCPageCache(getView());
        CalSalarySlipViewDTO dto = (CalSalarySlipViewDTO) cache.get("view", CalSalarySlipViewDTO.class);
        // Can be null when nothing was cached under useoldview; it is passed on as it is.
        Boolean isUseOldView = cache.get("useoldview", Boolean.class);
        List<Long> taskIdList = (List<Long>)cache.get("enableList", List.class);

        String payingLock =getPageCache().get("paySalarySlip");
        String payedLock =getPageCache().get("payedlock");
        PaySalarySlipHelper.releaseSalarySlip(dto, taskIdList, null, isUseOldView, isPayUnCreate, isPayCreate, payingLock, payedLock);
    }

    /**
     * Recovery covers the whole current selection rather than a filtered list, together with the
     * lock key registered by showSecondConfirm.
     */
    private void recoverSalarySlip() {

        IListView listview = (IListView) getView();
        List<Object> taskIds = Arrays.asList(listview.getSelectedRows().getPrimaryKeyValues());

        String recoverLock = getPageCache().get("recoverSalarySlip");
        PaySalarySlipHelper.recoverSalarySlip(taskIds, null, recoverLock);
    }
}
