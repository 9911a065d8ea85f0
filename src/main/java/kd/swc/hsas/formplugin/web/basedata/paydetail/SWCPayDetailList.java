/*
 * Customises the pay detail list: it restricts rows to the employee groups the "hsas" app allows,
 * and when the detail table is sharded it demands a payroll-date filter no wider than 365 days. It
 * formats the amount and exchange-rate columns per row. The formatted strings are built once per
 * page in beforePackageData and read back per cell in packageData, so that order of calls is
 * required. It also fills default filter values from the caller's custom parameters, narrows the
 * F7 pickers, opens the calculation table from the task link, and after the "payroll" operation
 * writes pay state back to the calculation tables and reports the result.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SWCPayDetailList extends AbstractListPlugin {

    /**
     * Column key of the task hyperlink; billListHyperLinkClick reacts only to clicks on this
     * field.
     */
    private final String FIELD_TASK = "caltask_number";

    private final Log logger = LogFactory.getLog(SWCPayDetailList.class);
    /**
     * 数据重建loading
     */
    private static final String ACTION_DATAREBUILD_LOADING = "datarebuildloading";

    /**
     * Scale per data precision id, reloaded in every beforePackageData call; the format maps below
     * are also replaced there, so all of them stay null until the first page is packaged.
     */
    private Map<Long, Integer> dataPrecisionMap;

    /**
     * Formatted pay amount keyed by row id as a string; the calc, original and exrate maps below
     * follow the same keying.
     */
    private Map<String, String> payFormatMap;

    private Map<String, String> calFormatMap;

    private Map<String, String> oriFormatMap;

    private Map<String, String> exrateFormatMap;

    /**
     * Compare operator text that marks a payroll-date filter with no usable range;
     * checkPayrollDateValue rejects filters using it.
     */
    private String IS_NOT_NULL = "is not null";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();

        // Limits rows to the employee groups the "hsas" app permits; the same permission list also
        // bounds the empgroup F7 picker.
        QFilter empGroupFilter = new QFilter("empgroup.id", "in",
                SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));

        // The range check runs before the group filter is appended, so an otherwise empty filter
        // list still counts as empty. On a sharded table it fails when no filter exists, when the
        // payroll-date filter is not a single closed range, or when the range exceeds 365 days.
        if (this.checkLevelTable() && !this.checkPayrollDateValue(qFilters)) {
            String msg = ResManager.loadKDString("“薪资所属年月”过滤条件：请选择1年范围内的薪资所属年月。",
                    "SWCPayDetailList_5", "swc-hsas-formplugin",
                    new Object[0]);
            throw new KDBizException(msg);
        }
        qFilters.add(empGroupFilter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The custom value carries the task id as a string, so it is parsed to a long before the
        // rebuild. A "No" answer does nothing, and the loading callback is accepted with no
        // action.
        if ("datarebuildexception".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                String taskId = (String) messageBoxClosedEvent.getCustomVaule();
                CalPayrollTaskHelper.rebuildCalTableOther(Long.parseLong(taskId), this.getView());
            }
        } else if (ACTION_DATAREBUILD_LOADING.equals(messageBoxClosedEvent.getCallBackId())) {
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (SWCStringUtils.equals(FIELD_TASK, args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the default link handling, so only the flow below runs.
            args.setCancel(true);
            IListView listview = (IListView) this.getView();
            Long enrollId = (Long) listview.getFocusRowPkId();
            String formId = ((AbstractListView) listview).getBillFormId();

            // A row deleted by another user since the list loaded yields the error tip instead of
            // opening anything.
            boolean cheackIsDeleted = SWCShowFormServiceHelper.isExists(enrollId, formId);
            if (!cheackIsDeleted) {
                String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorTips);
                return;
            }

            Long taskId = getTaskId(enrollId);

            // The form is looked up by task id; a null form means the task's calculation table is
            // gone and gets the same error tip.
            FormShowParameter calTableListForm = CalPayrollTaskHelper.getCalTableListForm(taskId);

            if (calTableListForm == null) {
                String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorTips);
                return;
            }
            CalPayrollTaskHelper.checkCalTableState(this, taskId, calTableListForm);
        }
    }


    /**
     * 获取任务id
     */
    private Long getTaskId(Long pkId) {
        // Reads only caltask.id of the detail row; returns null when no detail row has that
        // primary key.
        SWCDataServiceHelper detail_helper = new SWCDataServiceHelper("hsas_paydetail");
        String selectProperties = "caltask.id";
        DynamicObject payDetail = detail_helper.queryOne(selectProperties, pkId);
        if (payDetail == null) {
            return null;
        }
        return payDetail.getLong(selectProperties);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Called once per cell; each helper checks the column key and only replaces the shown text
        // of its own columns, looking it up by the row id.
        this.setExrateScale(e);
        this.setAmountScale(e);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Rebuilt for every page so the maps never hold rows from an earlier page; the expected
        // size of 16 is only a sizing hint.
        dataPrecisionMap = this.getDataPrecisionMap();
        payFormatMap = Maps.newHashMapWithExpectedSize(16);
        calFormatMap = Maps.newHashMapWithExpectedSize(16);
        oriFormatMap = Maps.newHashMapWithExpectedSize(16);
        exrateFormatMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection pageDatas = e.getPageData();
        for (DynamicObject data : pageDatas) {
            String id = data.getString("id");

            String paycurrencySign = data.getString("paycurrency.sign");
            String calcurrencySign = data.getString("calcurrency.sign");
            String oricurrencySign = data.getString("oricurrency.sign");

            BigDecimal payamount = data.getBigDecimal("payamount");
            BigDecimal calamount = data.getBigDecimal("calamount");
            BigDecimal oriamount = data.getBigDecimal("oriamount");

            // Each amount uses its own currency's precision and sign, so the three columns of one
            // row can show different scales and prefixes.
            String payFormat = this.getAmountScaleFormatValue(payamount, data.getInt("paycurrency.amtprecision"), paycurrencySign);
            String calFormat = this.getAmountScaleFormatValue(calamount, data.getInt("calcurrency.amtprecision"), calcurrencySign);
            String orgFormat = this.getAmountScaleFormatValue(oriamount, data.getInt("oricurrency.amtprecision"), oricurrencySign);

            payFormatMap.put(id, payFormat);
            calFormatMap.put(id, calFormat);
            oriFormatMap.put(id, orgFormat);

            // Exchange-rate scale comes from the pay subject's data precision; an id missing from
            // the map, for example zero when none is set, falls back to 2 decimals.
            long exrateDataprecisionId = data.getLong("paysubjecthis.dataprecision.id");
            Integer exrateScale = dataPrecisionMap.get(exrateDataprecisionId);
            if (exrateScale == null) {
                exrateScale = 2;
            }
            BigDecimal decimal = data.getBigDecimal("exrate");
            String exrateFormat = this.getScaleFormatValue(decimal, exrateScale);
            exrateFormatMap.put(id, exrateFormat);
        }
    }

    private void setAmountScale(PackageDataEvent e) {
        String fieldKey = ((ColumnDesc) e.getSource()).getFieldKey();
        if (SWCStringUtils.equals(fieldKey, "payamount")) {
            String id = e.getRowData().getString("id");
            String formatValue = payFormatMap.get(id);
            e.setFormatValue(formatValue);
        } else if (SWCStringUtils.equals(fieldKey, "calamount")) {
            String id = e.getRowData().getString("id");
            String formatValue = calFormatMap.get(id);
            e.setFormatValue(formatValue);
        } else if (SWCStringUtils.equals(fieldKey, "oriamount")) {
            String id = e.getRowData().getString("id");
            String formatValue = oriFormatMap.get(id);
            e.setFormatValue(formatValue);
        }
    }

    private void setExrateScale(PackageDataEvent e) {
        String decimalFldKey = "exrate";
        if (((ColumnDesc) e.getSource()).getFieldKey().equals(decimalFldKey)) {
            String id = e.getRowData().getString("id");
            String formatValue = exrateFormatMap.get(id);
            e.setFormatValue(formatValue);
        }
    }

    private Map<Long, Integer> getDataPrecisionMap() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        // A filter array whose only element is null imposes no condition, so every data precision
        // row is loaded. The 4/3 factor only sizes the map.
        DynamicObject[] dys = helper.query("id,scale", new QFilter[]{null});
        int expectedSize = dys.length * 4 / 3;
        Map<Long, Integer> map = Maps.newHashMapWithExpectedSize(expectedSize);
        for (DynamicObject dynamicObject : dys) {
            map.put(dynamicObject.getLong("id"), dynamicObject.getInt("scale"));
        }
        return map;
    }


    private String getScaleFormatValue(BigDecimal value, int scale) {
        BigDecimal zero = new BigDecimal("0");
        BigDecimal one = new BigDecimal("1");
        StringBuilder format = null;
        // Dividing by one with scale 0 and DOWN truncates toward zero, so the test asks whether
        // the integer part is nonzero. Values such as 0.7 or -0.7 use the "0" pattern, which keeps
        // a leading zero; the "#,###" pattern would drop it and print ".70".
        if (null != value && value.divide(one,0,java.math.RoundingMode.DOWN).compareTo(zero) != 0) {
            format = new StringBuilder("#,###");
        } else {
            format = new StringBuilder("0");
        }
        // Scale 0 gives no decimal point. Scale 2 with 1234.567 gives pattern "#,###.00" and text
        // "1,234.57". DecimalFormat rounds half-even by default, so 2.345 at scale 2 shows "2.34".
        if (scale > 0) {
            format.append('.');
        }
        for (int i = 0; i < scale; i++) {
            format.append('0');
        }
        DecimalFormat myFormat = new DecimalFormat(format.toString());
        return myFormat.format(value);
    }

    private String getAmountScaleFormatValue(BigDecimal value, int scale, String logo) {
        BigDecimal zero = new BigDecimal("0");
        BigDecimal one = new BigDecimal("1");
        // An empty or null sign becomes no prefix, so the pattern starts directly with the digits.
        if (SWCStringUtils.isEmpty(logo)) {
            logo = "";
        }
        // The currency sign becomes a literal prefix of the pattern. For example, sign "$", scale
        // 2 and 1234.5 give "$#,###.00", printed "$1,234.50"; 0.5 gives "$0.50".
        StringBuilder format = new StringBuilder(logo);
        if (null != value && value.divide(one,0,java.math.RoundingMode.DOWN).compareTo(zero) != 0) {
            format.append("#,###");
        } else {
            format.append('0');
        }
        if (scale > 0) {
            format.append('.');
        }
        for (int i = 0; i < scale; i++) {
            format.append('0');
        }
        DecimalFormat myFormat = new DecimalFormat(format.toString());
        return myFormat.format(value);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //设置默认任务
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Defaults come only from custom parameters set by whoever opened this list; without them
        // the configured defaults remain, except that org.name below is always cleared.
        if (formShowParameter != null) {
            List<FilterColumn> columns = args.getFastFilterColumns();
            if ((columns != null) && (!columns.isEmpty())) {
                for (FilterColumn column : columns) {
                    String fieldName = column.getFieldName();
                    switch (fieldName) {
                        case "caltask.number":
                            String defaultTaskNumber = (String) formShowParameter.getCustomParam("defaultTaskNumber");
                            // Opening for a specific task shows all pay states of that task, so
                            // the pay-state default is dropped.
                            if (SWCStringUtils.isNotEmpty(defaultTaskNumber)) {
                                column.setDefaultValue(defaultTaskNumber);
                                FilterColumn paystateColumn = args.getFilterColumn("paystate");
                                paystateColumn.setDefaultValue(null);
                            }
                            break;
                        case "personhis.empnumber":
                            List<String> defaultEmpNumbers = (List<String>) formShowParameter.getCustomParam("defaultEmpNumbers");
                            // Every passed employee number becomes a default value of the
                            // employee-number filter, giving a multi-value selection.
                            if (defaultEmpNumbers != null) {
                                List<Object> defaultValues = new ArrayList<>();
                                defaultValues.addAll(defaultEmpNumbers);
                                column.setDefaultValues(defaultValues);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Common filter columns handle the default organisation and payroll date, separately
            // from the fast filter columns above.
            List<FilterColumn> fastFilterColumns = args.getCommonFilterColumns();
            String payRollDateStr = (String) formShowParameter.getCustomParam("defaultTaskDate");
            fastFilterColumns.forEach((FilterColumn filterColumn) -> {
                String fieldName = filterColumn.getFieldName();
                if (SWCStringUtils.equals(fieldName, "org.name")) {
                    filterColumn.setDefaultValue(null);
                }
                // The cast assumes the payroll-date column is a date filter that accepts a begin
                // and an end value.
                if (SWCStringUtils.isNotEmpty(payRollDateStr) && SWCStringUtils.equals(fieldName, "payrolldate")) {
                    HashMap<String, String> payRollDateMap = getPayRollDateMap(payRollDateStr);
                    CommonDateFilterColumn commonDateFilterColumn = (CommonDateFilterColumn) filterColumn;
                    commonDateFilterColumn .setDefaultValues(new Object[]{payRollDateMap.get("beginDate"),payRollDateMap.get("endDate")});
                }
            });
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "salaryitem.id":
            case "salaryitem.name":
                // Salary items are limited to amount-type items whose enable value is not "2".
                List<QFilter> qFilters = new ArrayList<QFilter>();
                this.setAmoutFilter(qFilters);
                filters.addAll(qFilters);
                break;
            case "company.id":
            case "company.name":
                List<QFilter> companyFilters = new ArrayList<QFilter>();
                this.setCompanyFilter(companyFilters);
                filters.addAll(companyFilters);
                break;
            case "empgroup.id":
            case "empgroup.name":
                QFilter empGroupFilter = new QFilter("id", "in",
                        SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            // Status conditions already added to the request are removed, so tasks in any status
            // can be picked.
            case "caltask.id":
            case "caltask.name":
            case "caltask.number":
                // The iterator is used so that matching filters can be removed while walking the
                // list.
                Iterator<QFilter> iterator = filters.iterator();
                while (iterator.hasNext()) {
                    QFilter qfilter = iterator.next();
                    if (SWCStringUtils.equals(qfilter.getProperty(), "status")) {
                        iterator.remove();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setCompanyFilter(List<QFilter> qFilters) {
        // Excludes companies whose admin org type standard number equals the given code.
        QFilter companyFilter = new QFilter("adminorgtype.adminorgtypest.number", "!=", "1040_S");
        qFilters.add(companyFilter);
    }

    private void setAmoutFilter(List<QFilter> qFilters) {
        QFilter amountFilter = new QFilter("datatype.showtype", "=", "amount");
        QFilter enableFilter = new QFilter("enable", "!=", "2");
        qFilters.add(enableFilter);
        qFilters.add(amountFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String opKey = args.getOperateKey();
        switch (opKey) {
            case "payroll":
                OperationResult result = args.getOperationResult();
                // Pay state is written back only for the rows that succeeded, then the summary is
                // shown.
                List<Object> pkidCollection = result.getSuccessPkIds();
                this.updatePayrollState(pkidCollection);
                this.showOperationResult(result);
                break;
            default:
                break;
        }
    }

    private void showOperationResult(OperationResult result) {
        // Turns off the platform's own result message so only the message built below appears.
        result.setShowMessage(false);
        List<Object> pkidCollection = result.getSuccessPkIds();
        List<IOperateInfo> failCollection = result.getAllErrorOrValidateInfo();
        if ((null != pkidCollection) && (pkidCollection.size() >= 1)) {
            if ((null != failCollection) && (failCollection.size() >= 1)) {

                // Example: 8 successes and 2 failures give the title totals 10, 8 and 2, shown
                // with the fixed pay-condition rule in the result form.
                int successCount = pkidCollection.size();
                int failCount = failCollection.size();
                int sumCount = successCount + failCount;

                String title = String.format(ResManager.loadKDString("共%d条数据，完成付款成功%d条，失败%d条", "SWCPayDetailList_2",
                                "swc-hsas-formplugin", new Object[0]),
                        sumCount, successCount, failCount);
                List<String> failList = new ArrayList<>();
                failList.add(ResManager.loadKDString("只可对付款状态为待付款且未生成代发单且未停缓发且未终止发放的明细操作完成付款。", "SWCPayDetailList_4",
                        "swc-hsas-formplugin", new Object[0]));
                FormShowParameter resultParameter = SWCShowFormServiceHelper.getOperationResultParameter(
                        ResManager.loadKDString("完成付款", "SWCPayDetailList_3", "swc-hsas-formplugin", new Object[0]),
                        title, failList);
                this.getView().showForm(resultParameter);
            } else {
                String notification = ResManager.loadKDString("完成付款成功", "SWCPayDetailList_1",
                        "swc-hsas-formplugin", new Object[0]);
                this.getView().showSuccessNotification(notification);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("只可对付款状态为待付款且未生成代发单且未停缓发且未终止发放的明细操作完成付款。",
                    "SWCPayDetailList_4", "swc-hsas-formplugin", new Object[0]));

        }
    }

    private void updatePayrollState(List<Object> pkidCollection) {
        SWCDataServiceHelper helper_detail = new SWCDataServiceHelper("hsas_paydetail");
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", pkidCollection)};
        String properties_detail = "id, caltableid,paystate,agencypaystate";
        DynamicObject[] details = helper_detail.query(properties_detail, filters);
        if ((null == details) || (details.length < 1)) {
            return;
        }
        // Several details can share one calculation table; collecting ids into a set passes each
        // table to the write-back service once.
        int expectedSize = details.length * 4 / 3;
        Set<Long> calTableIds = Sets.newHashSetWithExpectedSize(expectedSize);

        for (DynamicObject detail : details) {
            Long calPkid = detail.getLong("caltableid");
            calTableIds.add(calPkid);
        }

        AgencyPayWriteBackService service = new AgencyPayWriteBackService();
        service.updateCaltablePayState(calTableIds);
    }

    /**
     * 查询是否存在分表
     */
    private boolean checkLevelTable() {
        // The shard check result is cached in the page cache as "true" or "false", so the config
        // table is queried at most once per page while that entry exists.
        String isShard = this.getView().getPageCache().get("isShard");

        if (SWCStringUtils.isEmpty(isShard)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_cbs_shard_config");

            // Counts as sharded only when a shard config exists for hsas_paydetail with
            // configstatus "2".
            QFilter filter = new QFilter("entitynumber", "=", "hsas_paydetail");
            filter.and(new QFilter("configstatus", "=", "2"));
            boolean exists = helper.isExists(new QFilter[]{filter});
            this.getView().getPageCache().put("isShard", Boolean.toString(exists));
            return exists;
        }

        return Boolean.parseBoolean(isShard);
    }

    /**
     * 校验薪资所属年月的值范围是否在一年内
     */
    private boolean checkPayrollDateValue(List<QFilter> qFilters) {

        // An empty list means no payroll-date range was given, which fails the check.
        if (qFilters.size() == 0) {
            return false;
        }

        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();

            // Only payroll-date filters are validated; a list without one passes. A failing filter
            // is removed from the list before returning.
            if ("payrolldate".equals(filter.getProperty())) {

                List<QFilter.QFilterNest> nests = filter.getNests(false);

                // A valid range is a filter plus exactly one nested filter; the outer value is the
                // begin date and the nested value the end date.
                if (nests == null || nests.size() != 1) {
                    iterator.remove();
                    return false;
                }

                if (IS_NOT_NULL.equals(filter.getCP())) {
                    iterator.remove();
                    return false;
                }
                if (nests.size() == 1) {
                    Date beginDate = (Date) filter.getValue();
                    Date endDate = (Date) nests.get(0).getFilter().getValue();
                    // Milliseconds are divided by 86,400,000 with integer division, dropping
                    // partial days. A span of 366 whole days gives 366 and fails, while 365 days
                    // passes.
                    long l = (endDate.getTime() - beginDate.getTime()) / (24 * 3600 * 1000);
                    if (l > 365) {
                        iterator.remove();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private HashMap<String, String> getPayRollDateMap(String payRollDateStr) {
        Date date = null;
        try {
            // The "yyyy-MM" text parses to the first day of that month; a parse failure is only
            // logged.
            date = SWCDateTimeUtils.parseDate(payRollDateStr, "yyyy-MM");
        } catch (ParseException e) {
            logger.error("date error",e);
        }
        // Going one month forward and one day back yields the month's last day. For a 30-day
        // month, begin is day 01 and end is day 30, both as "yyyy-MM-dd". The begin text is
        // formatted from the parsed date, not from beginDate.
        Date beginDate = SWCDateTimeUtils.addMonth(date, 1);
        String beginFormat = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.addDay(beginDate, -1L);
        String endFormat = SWCDateTimeUtils.format(endDate, "yyyy-MM-dd");
        HashMap<String, String> map = new HashMap<>(16);
        map.put("beginDate", beginFormat);
        map.put("endDate", endFormat);
        return map;
    }
}
