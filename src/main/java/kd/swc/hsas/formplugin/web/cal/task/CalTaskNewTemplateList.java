/*
 * A list plugin for calculation-task creation templates (hsas_caltasknewtpl). It sorts the list
 * and shows the change-status marker and column only when a row needs them. When enable or disable
 * succeeds, afterDoOperation switches the linked schedule plans and then resets each template's
 * changestatus from its unmarked payroll group change records. Clicking the change-status link
 * opens one of two confirm dialogs, each carrying the template id as its custom value.
 * confirmCallBack routes the answer by callback id: one path closes the reminder and refreshes,
 * the other runs disable, which comes back through afterDoOperation.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class CalTaskNewTemplateList extends SWCDataBaseList {

    /**
     * One key names the list column, the row field and the template property, so the same string
     * is used to read, blank and save the status.
     */
    private static final String KEY_CHANGESTATUS = "changestatus";


    /**
     * Operation key that afterDoOperation handles by opening the log list.
     */
    private static final String OP_VIEWLOG = "donothing_viewlog";
    /**
     * Each confirm dialog registers its callback id with ConfirmCallBackListener, and
     * confirmCallBack switches on that id to pick the handler.
     */
    private static final String ACTION_TIPS = "payrollgrp_modify_tips";
    private static final String ACTION_ERRORS = "payrollgrp_modify_errors";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 列表操作
        super.beforeDoOperation(args);
        // The cast assumes the source is a FormOperate; any other source would throw
        // ClassCastException.
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "submit":
                // Only submit is changed: its operation options get the variable islist set to
                // "true", and every other key passes through unchanged.
                formOperate.getOption().setVariableValue("islist", "true");
                break;
            default:
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // With no operation result there are no success ids, so the schedule and status sync is
        // skipped.
        if (args.getOperationResult() != null) {
            // Only primary keys that succeeded are passed on, so templates that failed the
            // operation keep their schedule state and changestatus.
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            switch (operateKey) {
                case "enable":
                case "disable":
                    // 启用/禁用后切换定时任务状态
                    switchSchdule(operateKey, successPkIds);
                    // 启用/禁用后更新变更提醒状态
                    updateTplChangeStatus(operateKey, successPkIds);
                    break;
                case OP_VIEWLOG:
                    showTplLog();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 在显示过滤容器之前，处理公共过滤条件相关逻辑，适用于列表界面和树列表界面。
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // 清空组织过滤字段的默认值
        if (commonFilterColumns != null && !commonFilterColumns.isEmpty()) {
            // Only the first common filter column is checked, and the cast assumes it is a
            // CommonBaseDataFilterColumn.
            CommonBaseDataFilterColumn filterColumn = (CommonBaseDataFilterColumn) commonFilterColumns.get(0);
            if (filterColumn.getFieldName().equals("org.name")) {
                // Setting an empty default means no organisation value is pre-filled in the
                // filter.
                filterColumn.setDefaultValue("");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Enabled rows come first, then changestatus descending, which puts "2" and "1" ahead of
        // "0" so pending reminders rise. Status and number in ascending order break ties.
        e.setOrderBy("enable desc,changestatus desc,status asc,number asc");
    }

    /**
     * 只有启用状态时才展示自动创建模板的数据变更图标
     *
     * @param evt
     */
    @Override
    public void packageData(final PackageDataEvent evt) {
        super.packageData(evt);
        // packageData runs for every cell, so the column descriptor's field key limits the work to
        // the change-status column.
        final ColumnDesc columnDesc = (ColumnDesc) evt.getSource();
        // 只处理changestatus
        if (KEY_CHANGESTATUS.equals(columnDesc.getFieldKey())) {
            final String changeStatus = evt.getRowData().getString(KEY_CHANGESTATUS);
            final String enable = evt.getRowData().getString("enable");
            // The displayed value is blanked when the status is "0" or the row is not enabled "1".
            // For example, status "2" on a disabled row shows nothing, while status "1" on an
            // enabled row keeps its value.
            if ("0".equals(changeStatus) || !"1".equals(enable)) {
                // 未变更，或者禁用状态，都不需要显示数据变更图标
                evt.setFormatValue("");
            }
        }
    }


    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 构造并设置ListDataProvider
        BillList billList = this.getControl("billlistap");
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // 根据当前页数据决定变更状态列是否可见
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns at once, so the column keeps whatever visibility it had
                // before.
                if (rows.isEmpty()) {
                    return rows;
                }
                List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
                // 是否有一条启用状态且（变更生效/违背）的Dy数据？
                int isAllNoNew = rows.stream().anyMatch(dyo ->
                        (("1".equals(dyo.get(KEY_CHANGESTATUS)) || "2".equals(dyo.get(KEY_CHANGESTATUS))) && "1".equals(dyo.get("enable")))) ? 11 : 10;
                // There are two places to set visibility. The list field control columns are used
                // when present; otherwise the grid's own columns are walked. In both cases only
                // the first column with the matching key is updated.
                if (listFieldsControlColumns != null && listFieldsControlColumns.size() > 0) {
                    for (Map<String, Object> listFieldsControlColumn : listFieldsControlColumns) {
                        if (KEY_CHANGESTATUS.equals(listFieldsControlColumn.get("listFieldKey"))) {
                            listFieldsControlColumn.put("visible", isAllNoNew);
                            break;
                        }
                    }
                } else {
                    List<Control> items = billList.getItems();
                    // The grid is used only when the first item is a ListGridView, and each grid
                    // item is cast to ListColumn.
                    if (items.size() > 0 && items.get(0) instanceof ListGridView) {
                        ListGridView listGridView = (ListGridView) items.get(0);
                        List<Control> listColumns = listGridView.getItems();
                        for (Control control : listColumns) {
                            ListColumn listColumn = (ListColumn) control;
                            if (KEY_CHANGESTATUS.equals(listColumn.getFieldName())) {
                                listColumn.setVisible(isAllNoNew);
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
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // In lookup mode opened with the custom param calTask set to "true", every hyperlink click
        // is cancelled, so choosing a template opens no dialog.
        if (listShowParameter.isLookUp() && "true".equals(listShowParameter.getCustomParam("calTask"))) {
            args.setCancel(true);
            return;
        }
        IListView listView = (IListView) this.getView();
        // The template id comes from the focused row's primary key, converted through its string
        // form to Long.
        Long calTplId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // 点击变更状态列时
        switch (fieldName) {
            case KEY_CHANGESTATUS:
                // Cancelling the default hyperlink action leaves only the confirm dialog. Clicks
                // on other columns keep their default behaviour.
                args.setCancel(true);
                SWCDataServiceHelper calTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
                // The status is read again from the database rather than from the grid cell.
                // Values other than "1" and "2" open nothing.
                DynamicObject calTplDy = calTplHelper.queryOne(KEY_CHANGESTATUS, calTplId);
                switch (calTplDy.getString(KEY_CHANGESTATUS)){
                    case "1":
                        // 变更 打开提示界面
                        showChangeTipsConfirm(calTplId);
                        break;
                    case "2":
                        // 核算组已禁用 提示是否禁用模板
                       showDisableTipsConfirm(calTplId);
                        break;
                    default:
                }
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case ACTION_TIPS:
                this.sureCloseChangeTip(event);
                break;
            case ACTION_ERRORS:
                this.sureDisableTpl(event);
                break;
            default:
        }
    }

    /**
     * 关闭提醒
     *
     * @param event
     */
    private void sureCloseChangeTip(MessageBoxClosedEvent event) {
        // Only Yes, the button labelled to close the reminder, changes data; Cancel keeps the
        // reminder as it is.
        if (event.getResult().equals(MessageBoxResult.Yes)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltasknewtpl");
            // 拿取模板的id，更正模板中的状态
            String calTplId = event.getCustomVaule();
            QFilter calTplFilter = new QFilter("id","=",calTplId);
            DynamicObject calTplDy = helper.queryOne(KEY_CHANGESTATUS, calTplFilter.toArray());
            // The template is reset to "0" and its unmarked records are set to ismark "1". Without
            // marking them, a later enable in updateTplChangeStatus would flag the template as
            // changed again, because it looks for records with ismark "0".
            calTplDy.set(KEY_CHANGESTATUS, "0");
            helper.saveOne(calTplDy);
            // 更改核算组变更记录中的提醒标示
            helper.setEntityName("hsas_payrollgrpchgrec");
            QFilter qFilter = new QFilter("caltasknewtpl", "=", calTplId);
            qFilter.and("ismark", "=", "0");
            DynamicObject[] records = helper.query("ismark", qFilter.toArray());
            for (DynamicObject record : records){
                record.set("ismark", "1");
            }
            helper.save(records);
            // A refresh re-sorts the list and recomputes the column's visibility from the new
            // status.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 变更提醒记录展示
     *
     * @param calTplId
     */
    private void showChangeTipsConfirm(Long calTplId){
        String msg = ResManager.loadKDString("该核算任务创建模板所依赖的薪资核算组发生数据版本变更，请根据实际情况确定是否要对该核算任务创建模板进行变更：", "CalTaskNewTemplateList_0", "swc-hsas-formplugin");
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ACTION_TIPS, this);
        // Custom button captions are keyed by MessageBoxResult value, giving Cancel the "keep
        // reminder" text and Yes the "close reminder" text.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("保持提醒", "CalTaskNewTemplateList_1", "swc-hsas-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("关闭提醒", "CalTaskNewTemplateList_2", "swc-hsas-formplugin"));
        // 根据每个任务获取都核算组对应的变更记录。
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrpchgrec");
        String selPros = "createtime,creator.name,payrollgrp.name,payrollgrp.number,payrollgrpvbred,ismark";
        // The filter is the same one sureCloseChangeTip uses, so the dialog lists exactly the
        // records that closing the reminder will mark.
        QFilter qFilter = new QFilter("caltasknewtpl", "=", calTplId);
        qFilter.and("ismark", "=", "0");
        DynamicObject[] records = helper.query(selPros, qFilter.toArray());
        StringBuilder sb = new StringBuilder();
        if (records.length > 0){
            // The heading uses the payroll group number of the first record, and each following
            // line uses its own record's name. With no records, the detail text is an empty
            // string.
            sb.append(String.format(ResManager.loadKDString("薪资核算组%s新增数据版本信息：", "CalTaskNewTemplateList_3", "swc-hsas-formplugin"), records[0].getString("payrollgrp.number")));
            sb.append("\r\n");
            for (DynamicObject record : records) {
                String payrollgrpName = record.getString("payrollgrp.name");
                // The effective date is formatted to the day, and the change time to the second.
                String payrollgrpvBred = SWCDateTimeUtils.format(record.getDate("payrollgrpvbred"), "yyyy-MM-dd");
                String creator = record.getString("creator.name");
                String createTime = SWCDateTimeUtils.format(record.getDate("createtime"), "yyyy-MM-dd HH:mm:ss");
                sb.append(MessageFormat.format(ResManager.loadKDString("{0}：生效日期为{1}，变更人为{2}，变更时间为{3}；", "CalTaskNewTemplateList_4", "swc-hsas-formplugin"), payrollgrpName, payrollgrpvBred, creator, createTime));
                sb.append("\r\n");
            }
        }
        String moreInfo = sb.toString();
        // The template id goes in as the custom value string, which sureCloseChangeTip reads back
        // as its filter id.
        this.getView().showConfirm(msg, moreInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, calTplId.toString());
    }

    /**
     * 确认禁用核算模板
     *
     * @param event
     */
    private void sureDisableTpl(MessageBoxClosedEvent event) {
        // Yes runs the list's disable operation. If it succeeds, afterDoOperation then switches
        // off the schedule and resets the template's status.
        if (event.getResult().equals(MessageBoxResult.Yes)){
           this.getView().invokeOperation("disable");
        }
    }

    /**
     * 禁用提醒展示
     *
     * @param calTplId
     */
    private void showDisableTipsConfirm(Long calTplId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        // Only the payrollgrp reference is loaded; its id is then read through the "payrollgrp.id"
        // path.
        DynamicObject calTplDy = helper.queryOne("payrollgrp", calTplId);
        // 获取核算组的禁用日期
        long payrollGrpId = calTplDy.getLong("payrollgrp.id");
        helper.setEntityName("hsas_payrollgrp");
        QFilter qFilter = new QFilter("id", "=", payrollGrpId);
        DynamicObject payrollGrpDy = helper.queryOne("disabledate", qFilter.toArray());
        Date disableDate = payrollGrpDy.getDate("disabledate");
        String disableDateStr;
        // When no disable date exists, an empty string is placed into the sentence where the date
        // would go.
        if (SWCObjectUtils.isEmpty(disableDate)){
            disableDateStr = "";
        }else {
            disableDateStr = SWCDateTimeUtils.format(disableDate, "yyyy-MM-dd HH:mm:ss");
        }
        String msg = String.format(ResManager.loadKDString("该核算任务创建模板所依赖的薪资核算组于%s被禁用，可能会导致任务自动创建失败，是否要将核算任务创建模板禁用？", "CalTaskNewTemplateList_5", "swc-hsas-formplugin"), disableDateStr);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ACTION_ERRORS, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "CalTaskNewTemplateList_6", "swc-hsas-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "CalTaskNewTemplateList_7", "swc-hsas-formplugin"));
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, calTplId.toString());
    }

    /**
     * 禁用和启用后进行定时任务状态切换
     *
     * @param opKey
     * @param pkIds
     */
    private void switchSchdule(String opKey, List<Object> pkIds) {
        String selectProperties = "schedule,status";
        QFilter qFilter = new QFilter("id", "in", pkIds);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        DynamicObjectCollection rows = helper.queryColl(selectProperties, qFilter.toArray(), null);

        // 过滤出需要操作的定时计划
        QFilter scheFilter = new QFilter("id", "in",
                rows.stream().filter(s -> "C".equals(s.getString("status"))).map(r -> r.getString("schedule"))
                        .filter(Objects::nonNull).collect(Collectors.toList()));
        helper.setEntityName("sch_schedule");
        // Querying sch_schedule keeps only plans that exist, and those ids are handed to
        // ScheduleManager.
        DynamicObject[] schPlans = helper.query("id,status", scheFilter.toArray());
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        for (DynamicObject schPlan : schPlans) {
            // Each plan is enabled for "enable" and disabled for any other key; afterDoOperation
            // only calls this for enable and disable.
            if ("enable".equals(opKey)) {
                scheduleManager.enableSchedule(schPlan.getString("id"));
            } else {
                scheduleManager.disableSchedule(schPlan.getString("id"));
            }
        }
    }

    /**
     * 展示查看日志界面
     */
    private void showTplLog(){
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The generic bos_list form shows the hsas_caltasknewlog list in a new main-page tab.
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_caltasknewlog");
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The numbers of the selected rows are passed as a String array under tplnumbers. With
        // nothing selected, the array is empty.
        showParameter.setCustomParam("tplnumbers", selectedRows.stream().map(ListSelectedRow::getNumber).toArray(String[]::new));
        getView().showForm(showParameter);
    }

    /**
     * 更新核算过组的变更记录状态和计算任务创建模板的状态
     *
     * @param opKey
     * @param calTplIds
     */
    private void updateTplChangeStatus(String opKey, List<Object> calTplIds){
        SWCDataServiceHelper helper;
        DynamicObject[] calTplDys;
        // On enable, only templates with unmarked records (ismark "0") are set to "1". For
        // example, enabling A and B where only A has such a record sets A to "1" and leaves B
        // unchanged. On disable, every given template is set to "0".
        if ("enable".equals(opKey)){
            // 如果是启用动作，存在未处理变更记录的模板重新标记为变更状态
            helper = new SWCDataServiceHelper("hsas_payrollgrpchgrec");
            QFilter qFilter = new QFilter("caltasknewtpl", "in", calTplIds);
            qFilter.and("ismark","=","0");
            DynamicObject[] records = helper.query("caltasknewtpl,ismark", qFilter.toArray());
            // The set collapses duplicates when one template has several unmarked records.
            Set<Long> calTplIdSets = new HashSet<>(records.length);
            for (DynamicObject record : records) {
                calTplIdSets.add(record.getLong("caltasknewtpl.id"));
            }
            QFilter calTplFilter = new QFilter("id","in", calTplIdSets);
            helper.setEntityName("hsas_caltasknewtpl");
            calTplDys = helper.query(KEY_CHANGESTATUS, calTplFilter.toArray());
            for (DynamicObject calTplDy : calTplDys) {
                calTplDy.set(KEY_CHANGESTATUS, "1");
            }
        }else{
            helper = new SWCDataServiceHelper("hsas_caltasknewtpl");
            QFilter calTplFilter = new QFilter("id","in", calTplIds);
            calTplDys = helper.query(KEY_CHANGESTATUS, calTplFilter.toArray());
            for (DynamicObject calTplDy : calTplDys) {
                calTplDy.set(KEY_CHANGESTATUS, "0");
            }
        }
        // Both branches leave the helper pointing at hsas_caltasknewtpl, so this single save
        // writes the template rows.
        helper.save(calTplDys);
    }

}
