/*
 * Backs the edit page of an agency pay bill that holds two entries. "entryentity" keeps every row
 * of the bill, and "entryentity_show" is rebuilt on load with only the rows the current user has
 * permission on. Adding rows through a pay-detail list picker, deleting rows and changing payers
 * all act on the show entry first. Each change is then mirrored into the full entry by matching
 * the pay detail id. Row counts and a per-currency bar chart are recomputed after each change, and
 * save and submit pass option variables that read the "iswriteback" flag set when rows change.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.agencypay.AgencyPayDetailService;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.business.agencypay.AgencyPayService;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsas.common.vo.AgentcyPayDetail;
import kd.swc.hsas.common.vo.AgentcyPayDetailInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 代发单插件
 */
public class AgencyPayBillEdit extends AbstractBillPlugIn {

    /**
     * callBackIdForReselectPayer 调整付款人
     **/
    private static final String CALLBACKID_FOR_RESELECTPAYER = "callBackIdForReselectPayer";

    /**
     * log 本类的log记录类
     **/
    public final Log log = LogFactory.getLog(AgencyPayBillEdit.class);

    /**
     * Bar colours, indexed by the series type argument: 0 for the total-count series and 1 for the
     * unpaid series, so type may only be 0 or 1.
     */
    private String[] colors = {"#5AD1D2", "#648CF9"};

    /**
     * chartSize.
     */
    private static final int CHARTSIZE = 5;

    /**
     * Builds the show entry before counting because the counts and chart read the show entry;
     * isInit true skips rewriting the stored full-entry totals.
     */
    @Override
    public void afterLoadData(EventObject e) {
        // 加载数据的时候的数据处理
        loadEntData();
        calCount(true);
        // The setValue calls in calCount mark the model dirty; resetting here keeps a just-loaded
        // bill from counting as modified.
        getModel().setDataChanged(false);
        AdvContainer adv = this.getControl("advconap3");
        // 根据状态设置面板的展开与折叠
        OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        // Panel "advconap3" is expanded only in EDIT status; every other status collapses it.
        if (OperationStatus.EDIT.equals(viewStatus)) {
            adv.setCollapse(false);
        } else {
            adv.setCollapse(true);
        }
    }

    /**
     * Dispatches on the action id given to each CloseCallBack: "hsas_paydetail" comes from openF7
     * for adding rows, the other from showChangePayerForm; any other id is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actId = event.getActionId();
        switch (actId) {
            case "hsas_paydetail":// 添加代发明细
                addClosedCallBackEvent(event);
                break;
            case CALLBACKID_FOR_RESELECTPAYER: // 重新选取付款人
                reselectPayerToEnt(event);
                break;
            default:
                break;
        }
    }

    /**
     * With isInit false (after an add or delete) the stored totalcount and unpaycount are also
     * recomputed from the full entry; on load only the in-permission figures and chart are
     * refreshed, then the "countap" control is redrawn.
     */
    private void calCount(boolean isInit) {
        calPayCountInPerm();
        if (!isInit) {
            calPayCount();
        }
        this.getView().updateView("countap");
    }

    /**
     * 根据代发单的实体集合里面的实体的数据对代发单的汇总进行处理
     */
    private void calPayCount() {
        // Counts the full entry, including rows hidden from this user. Example: three rows with
        // paystate "1", "0" and "" give totalCount 3 and unpayCount 2, since any value other than
        // "1" is counted as unpaid.
        DynamicObjectCollection entsData = getModel().getEntryEntity("entryentity");
        int unpayCount = 0;
        int totalCount = 0;
        for (DynamicObject ent : entsData) {
            String payState = ent.getString("paystate");
            if (!SWCStringUtils.equals(payState, "1")) {
                unpayCount++;
            }
            totalCount++;
        }
        IDataModel model = getModel();
        model.setValue("totalcount", totalCount);
        model.setValue("unpaycount", unpayCount);
    }

    /**
     * 根据代发单的实体集合里面的实体的数据对代发单的汇总进行处理,区分开了权限控制。
     */
    private void calPayCountInPerm() {
        // Counts only the visible rows; detailService accumulates per-currency-name amount, total
        // count and unpaid count, and its result feeds drawChart.
        DynamicObjectCollection entsShow = getModel().getEntryEntity("entryentity_show");
        AgencyPayDetailService detailService = new AgencyPayDetailService();
        int unpayCount = 0;
        int totalCount = 0;
        int unpayCountofOnHold = 0;
        int unpayCountofStop = 0;
        for (DynamicObject ent : entsShow) {
            String payState = ent.getString("paystate_show");
            BigDecimal amount = ent.getBigDecimal("paydetail_show.payamount");
            String curName = ent.getString("paydetail_show.paycurrency.name");
            int onholdStatus = ent.getInt("paydetail_show.onholdstatus");
            if (!SWCStringUtils.equals(payState, "1")) {
                unpayCount++;
                detailService.addUnpayCount(curName, 1);
            }
            if (onholdStatus == 2) {
                unpayCountofOnHold++;
            }
            if (onholdStatus == 4) {
                unpayCountofStop++;
            }
            // Amount and total are added for every visible row whatever its pay state. Example:
            // two rows in one currency, 100 with paystate "1" and 50 with another state, give
            // amount 150, total 2 and unpaid 1 for that currency.
            detailService.addAmount(curName, amount);
            detailService.addTotalCount(curName, 1);
            totalCount++;
        }
        // 绘画柱状图
        drawChart(detailService.getDetail());
        IDataModel model = getModel();
        model.setValue("suminperm", totalCount);
        model.setValue("unpaynuminperm", unpayCount);
    }

    /**
     * 绑定柱状图数据
     *
     * @param detail AgentcyPayDetail
     */
    private void drawChart(AgentcyPayDetail detail) {
        // The per-currency infos are sorted by their own ordering; the first five after sorting
        // become the chart rows, and the first one sets the X-axis maximum.
        Map<String, AgentcyPayDetailInfo> infoMap = detail.getInfoMap();
        List<AgentcyPayDetailInfo> infos = new ArrayList<>(infoMap.values());
        Collections.sort(infos);
        BarChart barChart = this.getView().getControl("barchartap");
        // A value X axis and a category Y axis make horizontal bars, one row per currency.
        Axis xAxis = barChart.createXAxis("", AxisType.value);
        barChart.setMargin(Position.right, "50px");
        this.setXAxis(xAxis, infos);
        Axis yAxis = barChart.createYAxis("", AxisType.category);
        String[] categorys = createCategorys(infos);
        yAxis.setCategorys(categorys);
        BarSeries barSum = barChart
                .createBarSeries(ResManager.loadKDString("笔数合计", "AgencyPayBillEdit_0", "swc-hsas-formplugin", new Object[0]));
        BarSeries barUnpay = barChart
                .createBarSeries(ResManager.loadKDString("未发放笔数", "AgencyPayBillEdit_1", "swc-hsas-formplugin", new Object[0]));
        // The type arguments 0 and 1 pick the colour of each series from colors.
        setSumBarSeries(barSum, 0, infos);
        setUnpayBarSeries(barUnpay, 1, infos);
        barChart.setShowTooltip(true);
        barChart.setLegendAlign(XAlign.right, YAlign.top);
        this.getView().updateView("barchartap");
    }

    /**
     * 设置X轴的最大值，最小值，与根据最大值和最小值算出步长
     *
     * @param xAxis X轴
     * @param infos List<AgentcyPayDetailInfo>
     */
    private void setXAxis(Axis xAxis, List<AgentcyPayDetailInfo> infos) {
        // With no infos the axis is left without interval or bounds.
        if (infos == null || infos.isEmpty() || infos.get(0) == null) {
            return;
        }
        // Uses the first sorted entry's total count as the largest value.
        int max = infos.get(0).getTotalCount();
        int size = 1;
        // Finds the largest power of ten not above max, then rounds max up to the next multiple of
        // it. Example: 347 gives size 100, highestLevel 3, then 4 because of the remainder 47, so
        // max 400 and interval 80.
        while (max / size / 10 > 0) {
            size = size * 10;
        }
        int highestLevel = max / size;
        if (max % size != 0) {
            highestLevel = highestLevel + 1;
        }
        max = highestLevel * size;
        int interval = max / CHARTSIZE;
        // Floors keep small bills readable. Example: max 7 stays 7 and gives interval 1, which
        // becomes 2, and the axis max becomes 10; max 0 likewise ends as interval 2 and max 10.
        xAxis.setInterval(interval > 1 ? interval : 2);
        xAxis.setMax(max > 10 ? max : 10);
        xAxis.setMin(0);
    }

    /**
     * 提取单独一个创建数据后的柱状图的处理，因为传入的数据是list，所以也排除了数据的问题
     *
     * @param barUnpay 父类的柱状线
     * @param type     颜色的标记类型
     */
    private void setUnpayBarSeries(BarSeries barUnpay, int type, List<AgentcyPayDetailInfo> infos) {
        // Takes at most the first five infos in the same order as createCategorys, so bar i lines
        // up with category i; filling runs backwards but each index is set independently.
        String color = colors[type];
        int size = infos.size();
        // 每个图列只显示五段数据
        if (size > CHARTSIZE) {
            size = CHARTSIZE;
        }
        Number[] itemValue = new Number[size];
        for (int i = size - 1; i > -1; i--) {
            itemValue[i] = infos.get(i).getUnpayCount();
        }
        barUnpay.setBarWidth("35%");
        barUnpay.setLabel(null);
        barUnpay.setColor(color);
        barUnpay.setData(itemValue);
    }

    /**
     * 提取单独一个合并计数柱状图的处理，因为传入的是List，所以处理上就没有问题了
     *
     * @param barSum BarSeries
     * @param type   int
     * @param infos  List<AgentcyPayDetailInfo>
     */
    private void setSumBarSeries(BarSeries barSum, int type, List<AgentcyPayDetailInfo> infos) {
        // Mirrors setUnpayBarSeries but plots each currency's total row count instead of its
        // unpaid count.
        String color = colors[type];
        int size = infos.size();
        // 每个图列只显示五段数据
        if (size > CHARTSIZE) {
            size = CHARTSIZE;
        }
        Number[] itemValue = new Number[size];
        for (int i = size - 1; i > -1; i--) {
            itemValue[i] = infos.get(i).getTotalCount();
        }
        barSum.setBarWidth("35%");
        barSum.setLabel(null);
        barSum.setColor(color);
        barSum.setData(itemValue);
    }

    /**
     * 创建和处理Y轴的数据子项目的数据处理
     *
     * @param infos List<AgentcyPayDetailInfo>
     * @return String[]
     */
    private String[] createCategorys(List<AgentcyPayDetailInfo> infos) {
        // Each category label is the info key plus its amount with trailing zeros stripped and
        // printed without exponent. Example: 1500.00 becomes "1500" rather than "1.5E+3".
        int size = infos.size();
        // 每个图列只显示五段数据
        if (size > CHARTSIZE) {
            size = CHARTSIZE;
        }
        String[] categorys = new String[size];
        for (int i = size - 1; i > -1; i--) {
            AgentcyPayDetailInfo info = infos.get(i);
            String key = info.getKey();
            BigDecimal amount = info.getAmount();
            categorys[i] = key + " " + amount.stripTrailingZeros().toPlainString();
        }
        return categorys;
    }

    /**
     * 加载数据 生成行数据集合
     */
    private void loadEntData() {
        // Copies into the show entry only the full-entry rows that AgencyPayService.hasPerm
        // accepts; show rows keep the full row's id.
        IDataModel dataModel = getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;

        // The order of these fields must match the order of values passed to addRow below.
        TableValueSetter vsShow = new TableValueSetter();
        vsShow.addField("id");
        vsShow.addField("paydetail_show");
        vsShow.addField("personv_show");
        vsShow.addField("paysubjectv_show");
        vsShow.addField("agentpayorg_show");
        vsShow.addField("paystate_show");
        vsShow.addField("operator_show");
        vsShow.addField("operatedate_show");
        boolean hasNoPermData = false;
        DynamicObjectCollection entsData = getModel().getEntryEntity("entryentity");
        AgencyPayService service = new AgencyPayService();
        for (DynamicObject data : entsData) {
            if (service.hasPerm(data)) {
                // Reference fields are written as ids, so the show row points to the same pay
                // detail, person version, pay subject version, payer and operator as the full row.
                vsShow.addRow(data.get("id"), data.get("paydetail.id"), data.get("personv.id"),
                        data.getLong("paysubjectv.id"), data.getLong("agentpayorg.id"), data.get("paystate"),
                        data.get("operator.id"), data.get("operatedate"));
            } else {
                hasNoPermData = true;
            }
        }
        // beginInit/endInit bracket the batch creation so the rows are created as initialization
        // rather than as user edits.
        dataModel.beginInit();
        model.batchCreateNewEntryRow("entryentity_show", vsShow);
        dataModel.endInit();
        this.getView().updateView("entryentity_show");

        // A single row hidden by permission disables both submitpay and unsubmitpay; they are
        // enabled only when every row passed.
        if (hasNoPermData) {
            this.getView().setEnable(Boolean.FALSE, "submitpay", "unsubmitpay");
        } else {
            this.getView().setEnable(Boolean.TRUE, "submitpay", "unsubmitpay");
        }

        // Creating the show rows would otherwise leave the freshly loaded bill marked as changed.
        dataModel.setDataChanged(false);
        setOnHoldStatusColor();
    }

    /**
     * Sends one cell-style entry per show row for the "onholdstatus" column, keyed by row index
     * "r", column "c" and style "s". It is re-run after adds and deletes so styles follow the
     * current row positions.
     */
    private void setOnHoldStatusColor() {
        DynamicObjectCollection subEntryEntityList = getModel().getEntryEntity("entryentity_show");
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        List<Map<String, Object>> rowStyle = new ArrayList<>(10);
        for (int i = 0; i < subEntryEntityList.size(); i++) {
            // 设置 停缓发状态 字段颜色
            DynamicObject object = subEntryEntityList.get(i);
            String onHoldStatus = object.getString("paydetail_show.onholdstatus");
            Map<String, Object> val = new HashMap<>(4);
            val.put("r", i);
            val.put("c", "onholdstatus");
            val.put("s", OnHoldBillHelper.getOnHoldStatusStyle(onHoldStatus));
            rowStyle.add(val);
        }
        clientViewProxy.invokeControlMethod("entryentity_show", "setCellStyle", rowStyle);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            // 标记分录有变动，保存时需要回写
            case "donothing_addent":
                getModel().setValue("iswriteback", Boolean.TRUE);
                break;
            // Deletion happens here, before the operation runs, and sets the write-back flag
            // first.
            case "donothing_deleteentry":
                getModel().setValue("iswriteback", Boolean.TRUE);
                deleteEntryEvent();
                break;
            case "donothing_changepayer":
                beforeChangePayer(args);
                break;
            // Hands the flag to the save operation as the string "true" or "false"; a null field
            // is sent as "false".
            case "save":
                Boolean isWriteBack = (Boolean) getModel().getValue("iswriteback");
                if (isWriteBack != null && isWriteBack) {
                    formOperate.getOption().setVariableValue("iswriteback", Boolean.TRUE.toString());
                } else {
                    formOperate.getOption().setVariableValue("iswriteback", Boolean.FALSE.toString());
                }
                break;
            // Submit runs save with "isSubmit" set; afterDoOperation uses that variable to hide
            // the save message and then refreshes the form.
            case "submitfi":
                // 修改业务的动作，将提交和保存绑定在一起
                OperateOption option = OperateOption.create();
                option.setVariableValue("isSubmit", "true");
                this.getView().invokeOperation("save", option);
                break;
            // beforeEdit may cancel the edit operation.
            case "edit":
                // 支持编辑的情况
                beforeEdit(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            // The picker opens only after the add operation has passed beforeDoOperation.
            case "donothing_addent":
                openPayDetailF7();
                break;
            case "donothing_changepayer":
                changPayer();
                break;
            // A view-status form is switched to EDIT before the refresh, so the refreshed form
            // opens editable.
            case "submitfi":
                // 修改业务的动作，将提交和保存绑定在一起
                FormShowParameter param = this.getView().getFormShowParameter();
                if (OperationStatus.VIEW.equals(param.getStatus())) {
                    param.setStatus(OperationStatus.EDIT);
                }
                this.getView().invokeOperation("refresh");
                break;
            case "save":
                FormOperate formOperate = (FormOperate) args.getSource();
                // The boolean returned tells whether "isSubmit" was set at all; the value placed
                // in the RefObject is not read.
                boolean isFromSubmit = formOperate.getOption().tryGetVariableValue("isSubmit", new RefObject<>());
                OperationResult result = args.getOperationResult();

                // Only a successful save started by submit has its message hidden; plain saves
                // keep theirs.
                if (isFromSubmit && result.isSuccess()) {
                    result.setShowMessage(false);
                }
                break;
            // After unsubmit an EDIT-status form is switched back to VIEW.
            case "unsubmit":
                // 支持编辑的状态
                FormShowParameter formParam = this.getView().getFormShowParameter();
                if (OperationStatus.EDIT.equals(formParam.getStatus())) {
                    formParam.setStatus(OperationStatus.VIEW);
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty selection means the operation covers every show row. Each affected row must pass
     * hasPermOnShowEnt for the permission item given to the service; the first failure shows an
     * error and cancels, so changPayer never runs.
     */
    private void beforeChangePayer(BeforeDoOperationEventArgs args) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        AbstractGrid.GridState entryState = proxy.getEntryState("entryentity_show");
        int[] showIndexs = entryState.getSelectedRows();
        boolean isAll = false;
        if (showIndexs == null || showIndexs.length < 1) {
            isAll = true;
        }
        DynamicObjectCollection entShow = getModel().getEntryEntity("entryentity_show");
        AgencyPayService agencyPayService = new AgencyPayService("13MFPT=NWKX9");
        if (isAll) {
            for (DynamicObject ent : entShow) {
                if (!agencyPayService.hasPermOnShowEnt(ent)) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("所选数据中存在无[调整付款人]的功能权限的数据，操作失败，请重新选择", "AgencyPayBillEdit_4", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        } else {
            for (int i : showIndexs) {
                if (!agencyPayService.hasPermOnShowEnt(entShow.get(i))) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("所选数据中存在无[调整付款人]的功能权限的数据，操作失败，请重新选择", "AgencyPayBillEdit_4", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Builds the dialog defaults: pay subject version id to current payer id, where the first row
     * of each subject wins. Example: rows (S1,P1), (S1,P2), (S2,P3) give {S1: P1, S2: P3}.
     */
    private void changPayer() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        AbstractGrid.GridState entryState = proxy.getEntryState("entryentity_show");
        int[] showIndexs = entryState.getSelectedRows();
        boolean isAll = false;
        if (showIndexs == null || showIndexs.length < 1) {
            isAll = true;
        }
        DynamicObjectCollection entShow = getModel().getEntryEntity("entryentity_show");
        Map<String, String> defaultPayerMap = Maps.newHashMapWithExpectedSize(16);
        if (isAll) {
            for (DynamicObject ent : entShow) {
                String paySubjectvid = ent.getString("paysubjectv_show.id");
                if (!defaultPayerMap.containsKey(paySubjectvid)) {
                    defaultPayerMap.put(paySubjectvid, ent.getString("agentpayorg_show.id"));
                }
            }
        } else {
            for (int i : showIndexs) {
                String paySubjectvid = ((DynamicObject) entShow.get(i)).getString("paysubjectv_show.id");
                if (!defaultPayerMap.containsKey(paySubjectvid)) {
                    defaultPayerMap.put(paySubjectvid, ((DynamicObject) entShow.get(i)).getString("agentpayorg_show.id"));
                }
            }
        }
        // 展示调整付款人页面
        // 选择结果后，将结果写入行数据
        showChangePayerForm(defaultPayerMap);
    }

    /**
     * Cancels edit when no rows are visible (an empty show entry) or billstatus is not "A".
     */
    private void beforeEdit(BeforeDoOperationEventArgs args) {
        // 编辑的时候判断有没有权限，如果有，可以编辑这个单据，如果没有，那么跳出错误并且不能操作
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_show");
        String status = (String) this.getModel().getValue("billstatus");
        if (null == entryEntity || entryEntity.isEmpty() || !SWCStringUtils.equals("A", status)) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有该代发单的“修改”权限，无法修改该代发单。", "AgencyPayBillEdit_5", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Opens "hsas_changepayer" modally with the default map as a JSON custom parameter; its result
     * returns through closedCallBack with CALLBACKID_FOR_RESELECTPAYER.
     */
    private void showChangePayerForm(Map<String, String> defaultPayerMap) {
        FormShowParameter form = new FormShowParameter();
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setFormId("hsas_changepayer");
        form.setCustomParam("defaultPayerMap", AgencyPayHelper.toJsonString(defaultPayerMap));
        form.setCloseCallBack(new CloseCallBack(this, CALLBACKID_FOR_RESELECTPAYER));
        this.getView().showForm(form);
    }

    /**
     * 删除分录数据
     */
    private void deleteEntryEvent() {
        // Requires a selection; without one only a tip is shown.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        AbstractGrid.GridState entryState = proxy.getEntryState("entryentity_show");
        int[] showIndexs = entryState.getSelectedRows();
        if (showIndexs == null || showIndexs.length < 1) {
            String errMsg = ResManager.loadKDString("请选择要执行的数据。", "AgencyPayBillEdit_2", "swc-hsas-formplugin", new Object[0]);
            this.getView().showTipNotification(errMsg);
            return;
        }

        IDataModel model = this.getView().getService(IDataModel.class);
        DynamicObjectCollection entShow = getModel().getEntryEntity("entryentity_show");
        // All selected rows must pass the delete permission check for this service's item; one
        // failure aborts before anything is removed.
        AgencyPayService service = new AgencyPayService("4715e1f1000000ac");
        for (int i : showIndexs) {
            if (!service.hasPermOnShowEnt(entShow.get(i))) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("所选数据中存在无[删除]的功能权限的数据，操作失败，请重新选择", "AgencyPayBillEdit_3", "swc-hsas-formplugin", new Object[0]));
                return;
            }
        }
        // Show rows and full rows are linked by pay detail id, not by position, because the show
        // entry omits rows without permission.
        Set<Long> delPayDetailSet = Sets.newHashSetWithExpectedSize(16);
        Set<Integer> delDataEntIndexs = Sets.newHashSetWithExpectedSize(16);
        for (int i : showIndexs) {
            delPayDetailSet.add(((DynamicObject) entShow.get(i)).getLong("paydetail_show.id"));
        }

        DynamicObjectCollection entData = getModel().getEntryEntity("entryentity");
        DynamicObject data = null;
        // Every full-entry row whose pay detail id is in the set is marked for deletion.
        for (int i = 0; i < entData.size(); i++) {
            data = (DynamicObject) entData.get(i);
            long paydetailId = data.getLong("paydetail.id");
            if (delPayDetailSet.contains(paydetailId)) {
                delDataEntIndexs.add(i);
            }
        }
        int[] dataIndexs = delDataEntIndexs.stream().mapToInt(Number::intValue).toArray();
        // Both entries are trimmed in one init block: the show entry by the selected indexes, the
        // full entry by the matched ones.
        model.beginInit();
        model.deleteEntryRows("entryentity_show", showIndexs);
        model.deleteEntryRows("entryentity", dataIndexs);
        model.endInit();
        this.getView().updateView("entryentity_show");
        this.getView().updateView("entryentity");
        // isInit false so the stored totals follow the deletion; styles are reapplied to the new
        // row positions.
        calCount(false);
        setOnHoldStatusColor();
    }

    /**
     * Expects a JSON string mapping pay subject version id to chosen payer id; any other return
     * value, such as none, leaves the bill unchanged.
     */
    private void reselectPayerToEnt(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData instanceof String) {
            @SuppressWarnings({"rawtypes", "unchecked"})
            Map<String, String> returnMap = (Map) SerializationUtils.fromJsonString(returnData.toString(), Map.class);

            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            AbstractGrid.GridState entryState = proxy.getEntryState("entryentity_show");
            // Re-reads the grid selection with the same rule as changPayer: no selected rows means
            // every show row.
            int[] showIndexs = entryState.getSelectedRows();
            boolean isAll = false;
            if (showIndexs == null || showIndexs.length < 1) {
                isAll = true;
            }
            DynamicObjectCollection entShow = getModel().getEntryEntity("entryentity_show");
            DynamicObjectCollection entData = getModel().getEntryEntity("entryentity");
            Map<String, String> detailPayerMap = Maps.newHashMapWithExpectedSize(16);
            String paySubjectvid;
            String payerId;
            if (isAll) {
                // j is the row index for setValue, since the for-each loop gives none; rows whose
                // subject has no payer in the result keep their payer.
                int j = 0;
                for (DynamicObject ent : entShow) {
                    paySubjectvid = ent.getString("paysubjectv_show.id");
                    payerId = returnMap.get(paySubjectvid);
                    if (SWCStringUtils.isNotEmpty(payerId)) {
                        // Records the new payer by pay detail id so the change can be carried to
                        // the full entry below.
                        detailPayerMap.put(ent.getString("paydetail_show.id"), payerId);
                        getModel().setValue("agentpayorg_show", payerId, j);
                    }
                    j++;
                }
            } else {
                for (int i : showIndexs) {
                    DynamicObject ent = entShow.get(i);
                    paySubjectvid = ent.getString("paysubjectv_show.id");
                    payerId = returnMap.get(paySubjectvid);
                    if (SWCStringUtils.isNotEmpty(payerId)) {
                        detailPayerMap.put(ent.getString("paydetail_show.id"), payerId);
                        getModel().setValue("agentpayorg_show", payerId, i);
                    }
                }
            }

            // Carries the chosen payers into the full entry by pay detail id; k is the row index,
            // and rows without a new payer are left as they are. Example: result {S1: P9} with a
            // show row for detail d1 under S1 sets the full row holding d1 to P9.
            int k = 0;
            for (DynamicObject ent : entData) {
                String detailId = ent.getString("paydetail.id");
                payerId = detailPayerMap.get(detailId);
                if (SWCStringUtils.isNotEmpty(payerId)) {
                    getModel().setValue("agentpayorg", payerId, k);
                }
                k++;
            }
        }
    }

    /**
     * 添加代发明细到代发单
     *
     * @param event ClosedCallBackEvent
     */
    private void addClosedCallBackEvent(ClosedCallBackEvent event) {

        // A null return (picker closed without selection) adds nothing.
        Object returnData = event.getReturnData();
        ListSelectedRowCollection dataColl = (ListSelectedRowCollection) returnData;
        if (dataColl == null) {
            return;
        }
        // Re-queries the picked details to get person, pay subject and its payer entry, which the
        // default payer needs.
        DynamicObject[] payDetails = queryDataForEnt(dataColl.getPrimaryKeyValues());
        addDetailToEnt(payDetails);
        calCount(false);
        setOnHoldStatusColor();
    }

    /**
     * Appends each detail to both entries with the same values, using the current user and one
     * timestamp taken once for the whole batch; paystate is not set on the new rows.
     */
    private void addDetailToEnt(DynamicObject[] payDetails) {
        IDataModel dataModel = getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        TableValueSetter vsShow = new TableValueSetter();
        TableValueSetter vsData = new TableValueSetter();
        initTableValueSetter(vsShow, vsData);
        Date nowDate = new Date();
        String nowUserId = RequestContext.get().getUserId();
        for (DynamicObject detail : payDetails) {
            // Falls back to 0 when the pay subject is null or has no default payer.
            long payerId = getDefaultPayer(detail.getDynamicObject("paysubjecthis"));
            vsShow.addRow(detail.getLong("id"), detail.getLong("personhis.id"), detail.getLong("paysubjecthis.id"),
                    payerId, nowUserId, nowDate);
            vsData.addRow(detail.getLong("id"), detail.getLong("personhis.id"), detail.getLong("paysubjecthis.id"),
                    payerId, nowUserId, nowDate);
        }
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity_show", vsShow);
        model.batchCreateNewEntryRow("entryentity", vsData);
        model.endInit();
        this.getView().updateView("entryentity_show");
        this.getView().updateView("entryentity");
    }

    /**
     * Returns the agentpayorg id of the first "payorgent" row flagged isdefault, or 0 when the
     * subject is null or none is flagged.
     */
    private long getDefaultPayer(DynamicObject paySubjectHis) {
        if (paySubjectHis == null) {
            return 0;
        }
        DynamicObjectCollection entryentity = paySubjectHis
                .getDynamicObjectCollection("payorgent");
        for (DynamicObject ent : entryentity) {
            if (ent.getBoolean("isdefault")) {
                return ent.getLong("agentpayorg.id");
            }
        }
        return 0;
    }

    /**
     * Field order (detail, person, pay subject, payer, operator, date) must match the argument
     * order of addRow in addDetailToEnt.
     */
    private void initTableValueSetter(TableValueSetter vsShow, TableValueSetter vsData) {
        vsShow.addField("paydetail_show");
        vsShow.addField("personv_show");
        vsShow.addField("paysubjectv_show");
        vsShow.addField("agentpayorg_show");
        vsShow.addField("operator_show");
        vsShow.addField("operatedate_show");
        vsData.addField("paydetail");
        vsData.addField("personv");
        vsData.addField("paysubjectv");
        vsData.addField("agentpayorg");
        vsData.addField("operator");
        vsData.addField("operatedate");
    }

    /**
     * Loads only the fields addDetailToEnt and getDefaultPayer read, for the picked ids.
     */
    private DynamicObject[] queryDataForEnt(Object[] primaryKeyValues) {
        // 初始化工具类
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        String selectFields = "id,personhis.id,paysubjecthis.id,paysubjecthis.bo,paysubjecthis.payorgent";
        QFilter[] filters = {new QFilter("id", "in", primaryKeyValues)};
        return helper.query(selectFields, filters);
    }

    /**
     * 选择代发记录
     */
    private void openPayDetailF7() {
        // Picker filter: unpaid details with agency pay state not generated whose pay subject has
        // a non-null cashintergration that is not a single space; an or-clause also admits details
        // whose agencypaybill is this bill.
        Set<Long> detailIds = getEntryPayDetailIds();
        Object billId = this.getModel().getValue("id");
        QFilter filter = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        QFilter agencyStateFilter = new QFilter("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());
        filter.and(agencyStateFilter);
        QFilter paySubjectVFilter = QFilter.isNotNull("paysubjecthis.cashintergration").and("paysubjecthis.cashintergration", "!=", " ");
        filter.and(paySubjectVFilter);

        if (billId != null) {
            QFilter billIdFilter = new QFilter("agencypaybill.id", "=", billId);
            //获取已经添加的代发明细
            filter.or(billIdFilter);
        }

        // Excludes details already in the full entry, including rows hidden from this user, so a
        // detail cannot be added twice.
        if (detailIds.size() > 0) {
            filter.and("id", "not in", detailIds);
        }

        // Limits to the bill's org when one is set.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
            filter.and(orgFilter);
        }

        // Non-super users are further limited to the orgs, admin orgs and employee groups the
        // permission service grants for "hsas_paydetail" and the given permission item.
        if (!SWCPermissionServiceHelper.isSuperUser()) {
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_paydetail", "0SXDLK3BNGGM");
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            Set<Long> hasPermAdminOrgs = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_paydetail", "0SXDLK3BNGGM", Boolean.TRUE);
            Set<Long> hasPermEmpgrps = SWCPermissionServiceHelper.getEmpgrpSetByPermItem("/UHMBBGZQ65X", "hsas_paydetail", "0SXDLK3BNGGM");
            filter.and("org", "in", hasPermOrgs);
            filter.and("adminorg", "in", hasPermAdminOrgs);
            filter.and("empgroup", "in", hasPermEmpgrps);
        }

        openF7("hsas_paydetail", true, "hsas_paydetail", filter);
    }

    /**
     * 获取已经选择的薪资核算明细ID
     *
     * @return Set
     */
    private Set<Long> getEntryPayDetailIds() {
        // Rows with pay detail id 0 are skipped; the capacity hint is the row count times 4/3.
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
        int estimatedSize = coll.size() * 4 / 3;
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(estimatedSize);
        for (DynamicObject dynamicObject : coll) {
            long paydetailId = dynamicObject.getLong("paydetail.id");
            if (paydetailId != 0) {
                billIds.add(paydetailId);
            }
        }
        return billIds;
    }

    /**
     * 打开F7.
     *
     * @param formId                目标单据标识
     * @param isMultiSelect         是否多选
     * @param callBackIdForF7Select 返回的actionid
     * @param filter                筛选器
     */
    private void openF7(String formId, boolean isMultiSelect, String callBackIdForF7Select, QFilter filter) {
        // The callback id passed here is the action id closedCallBack switches on, so it must be
        // "hsas_paydetail" for picked rows to be added.
        ListShowParameter para = ShowFormHelper.createShowListForm(formId, isMultiSelect);
        para.getListFilterParameter().setFilter(filter);
        para.setCloseCallBack(new CloseCallBack(this, callBackIdForF7Select));
        this.getView().showForm(para);
    }


}
