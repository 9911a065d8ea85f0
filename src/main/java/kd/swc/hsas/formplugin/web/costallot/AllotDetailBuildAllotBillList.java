/*
 * Drives the allocation detail list: it formats amount and exchange-rate cells by currency
 * precision, prefills and narrows filters from parameters passed by the opening page, and runs the
 * build-allocation-bill operation. Before that operation the selected detail ids are stored in an
 * app cache keyed by the current user id. After it, buildAllotBill hands the same user id to the
 * allocation bill service and reports the result, and then the per-user lock and summary caches
 * are cleared. Hyperlink clicks and the view operation open allocation bills, either one bill by
 * number or a bill list preset with the bill numbers of the selected details.
 */
package kd.swc.hsas.formplugin.web.costallot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;
import kd.swc.hsas.business.cal.service.HSASAllotBillService;
import kd.swc.hsas.business.costallot.AllotBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

/**
 * 分配明细列表界面
 */
public class AllotDetailBuildAllotBillList extends SWCAdminOrgPermList {

    /**
     * Operation key checked in both beforeDoOperation and afterDoOperation; both handlers must use
     * this key so that the selection cached before the operation is consumed and cleared after it.
     */
    private static final String BUILD_ALLOT_BILL = "buildallotbill";
    private static final String VIEW_ALLOTBILL = "donothing_viewallotbill";
    private static final String DELETE = "donothing_delete";
    private static final String KEY_PERSON_EMPNUMBER = "person.empnumber";//员工工号
    private static final String KEY_CALTASK_NUMBER = "caltask.number";//薪酬核算任务单号
    private static final String KEY_ALLOTBILL = "allotbill";//分配单号
    private static final String KEY_ALLOTBILLSTATUS = "allotbillstatus";//分配单状态
    private static final String CALTABLE_ORG_NAME = "caltable.org.name";//核算组织名称
    /**
     * Passed as the string "500" to the build operation's batchop_batchsize option variable.
     */
    private static int BATCH_ZISE = 500;

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消默认的超链接处理，改为打开对应的分配单
        args.setCancel(true);
        // The hyperlink source is the list control; the primary key of its focused row is an
        // allocation detail id, which is mapped to the number of the allocation bill it belongs
        // to.
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) billList.getFocusRowPkId();
        String billNo = AllotDetailHelper.queryBillNoByAllotDetailId(pkId);
        openAllotBillPage(billNo);
    }

    /**
     * 对金额列进行小数位和货币符号的设置
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // packageData runs per cell, with evt.getSource() being the column being packaged; the
        // row's property collection tells which currency fields this list actually carries.
        DataEntityPropertyCollection properties = evt.getRowData().getDataEntityType().getProperties();
        // 没有属性时不处理
        if(properties == null) {
            return;
        }
        // Each precision falls back to 2 decimals when the row has no such currency field or the
        // currency is empty; otherwise the currency's amtprecision is used.
        int calCurrencyAmtPrecision = 2;
        int oriCurrencyAmtPrecision = 2;
        int assuCurrencyAmtPrecision = 2;
        if(properties.containsKey("hsas_allotdetailentry.calcurrency")) {
            DynamicObject calCurrency = evt.getRowData().getDynamicObject("hsas_allotdetailentry.calcurrency");
            calCurrencyAmtPrecision = calCurrency == null ? 2 : calCurrency.getInt("amtprecision");
        }
        if(properties.containsKey("hsas_allotdetailentry.oricurrency")) {
            DynamicObject oriCurrency = evt.getRowData().getDynamicObject("hsas_allotdetailentry.oricurrency");
            oriCurrencyAmtPrecision = oriCurrency == null ? 2 : oriCurrency.getInt("amtprecision");
        }
        if(properties.containsKey("hsas_allotdetailentry.assucurrency")) {
            DynamicObject assuCurrency = evt.getRowData().getDynamicObject("hsas_allotdetailentry.assucurrency");
            assuCurrencyAmtPrecision = assuCurrency == null ? 2 : assuCurrency.getInt("amtprecision");
        }
        // 金额进行小数位设置和货币符号的设置
        setGridScaleField(evt, "hsas_allotdetailentry.calamount", "hsas_allotdetailentry.calcurrency",
            calCurrencyAmtPrecision);
        // Every setGridScaleField call compares the current column name with its own field key,
        // and the five keys differ, so at most one of these calls writes a format value for a
        // given cell.
        setGridScaleField(evt, "hsas_allotdetailentry.oriamount", "hsas_allotdetailentry.oricurrency",
            oriCurrencyAmtPrecision);
        setGridScaleField(evt, "hsas_allotdetailentry.assuamount", "hsas_allotdetailentry.assucurrency",
            assuCurrencyAmtPrecision);
        //汇率进行小数位设置
        Integer exrateScale = (Integer) evt.getRowData().getInt("dataprecision.scale");
        // Both exchange rates use the row's dataprecision.scale rather than a currency precision,
        // and they get no currency sign.
        setGridScaleField(evt, "hsas_allotdetailentry.caexrate", exrateScale);
        setGridScaleField(evt, "hsas_allotdetailentry.coexrate", exrateScale);
    }

    /***
     * 【生成分配单】前设置批处理大小，并记录当前用户锁定的分配明细
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateName = operate.getOperateKey();
        // Only the build operation is prepared here; the batch size goes into the operation's
        // option variables before the operation runs.
        if (BUILD_ALLOT_BILL.equals(operateName)) {
            // 设置【生成分配单】,批处理大小限制
            operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(BATCH_ZISE));
            // 将当前用户选择的分配明细放入锁定缓存
            String userId = RequestContext.get().getUserId();
            // The selection is cached under the user id before the operation executes, because
            // afterDoOperation passes only the user id to the allocation bill service.
            addLockedCache(userId);
        }

    }

    /**
     * 以用户ID为KEY，将当次选择的分配明细ID集放入缓存
     *
     * @param userId
     */

    private void addLockedCache(String userId) {

        // The selection is read before entering the lock, so the synchronized block covers only
        // the cache read-modify-write.
        Set<Long> pkIdSet = getPkIdList();
        ISWCAppCache appCache = SWCAppCache.get("createallotbill_lock_appcache");
        // The whole map is read, changed and written back as one cache value, so this block stops
        // two requests in this process from interleaving and dropping each other's entry; it is
        // serialized with any other code that synchronizes on the same class object.
        synchronized (AllotBillHelper.class) {
        LinkedHashMap<String, Set<Long>> lockedAllotDetailObj = (LinkedHashMap<String, Set<Long>>) appCache
            .get("createallotbill_lock_appcache", LinkedHashMap.class);
        if (lockedAllotDetailObj == null) { // 第一次使用，还没有加载到缓存，需要新建一个新的缓存
            lockedAllotDetailObj = new LinkedHashMap<String, Set<Long>>();
        }
        // put replaces any earlier selection of the same user, so each user holds at most one
        // locked set; for example, selecting ids {1,2} and then {3} leaves only {3}.
        lockedAllotDetailObj.put(userId, pkIdSet);
        appCache.put("createallotbill_lock_appcache", lockedAllotDetailObj);
        }
    }

    /**
     * Formats an amount cell as the currency sign followed by the value rounded to scale; for
     * example, 12.345 with scale 2 and sign $ gives $12.35. toPlainString keeps exponent notation
     * such as 1E+3 out of the text. When the row's currency is empty, no format value is set for
     * the cell.
     */
    private void setGridScaleField(PackageDataEvent evt, String decimalFldKey, String currency, int scale) {
        if (SWCStringUtils.equals(((ColumnDesc) evt.getSource()).getFieldProp().getName(), decimalFldKey)) {
            BigDecimal decimal = evt.getRowData().getBigDecimal(decimalFldKey);
            BigDecimal formatValue = getScaleFormatValue(decimal, scale);
            String formatValStr = formatValue.toPlainString();
            DynamicObject currencySignDobj = evt.getRowData().getDynamicObject(currency);
            if (currencySignDobj != null) {
                String currencySignStr = currencySignDobj.getString("sign");
                StringBuilder amountBuilder = new StringBuilder();
                amountBuilder.append(currencySignStr);
                amountBuilder.append(formatValStr);
                evt.setFormatValue(amountBuilder.toString());
            }
        }
    }

    /**
     * Exchange-rate variant: it rounds to scale, uses toString and adds no sign; for example,
     * 6.78915 with scale 4 gives 6.7892.
     */
    private void setGridScaleField(PackageDataEvent evt, String decimalFldKey, int scale) {
        if (SWCStringUtils.equals(((ColumnDesc) evt.getSource()).getFieldProp().getName(), decimalFldKey)) {
            BigDecimal decimal = evt.getRowData().getBigDecimal(decimalFldKey);
            BigDecimal formatValue = getScaleFormatValue(decimal, scale);
            evt.setFormatValue(formatValue.toString());
        }
    }

    private BigDecimal getScaleFormatValue(BigDecimal value, int scale) {
        // ROUND_HALF_UP rounds ties away from zero, so -1.005 at scale 2 becomes -1.01; value must
        // be non-null.
        return value.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 获取当前选择的所有分配明细的主键ID
     *
     * @return PkIdSet
     */
    private Set<Long> getPkIdList() {
        // A set holds each selected detail id once; keys are cast to Long, and an empty selection
        // yields an empty set.
        Set<Long> pkIdSet = new HashSet<Long>();
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            pkIdSet.add((Long) selectedRow.getPrimaryKeyValue());
        }
        return pkIdSet;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case BUILD_ALLOT_BILL:

                // The caches are cleared only after buildAllotBill returns, including when it
                // returned early on a single error message.
                String userId = RequestContext.get().getUserId();
                buildAllotBill(userId);
                AllotBillHelper.clearLockedCache(userId);
                // 清除锁定记录后同时清除分配单汇总的缓存
                AllotBillHelper.clearSummaryCache(userId);
                break;
            // The view key opens bills for the current selection; the delete key only refreshes
            // the list here.
            case VIEW_ALLOTBILL:
                openAllotBillPage();
                break;
            case DELETE:
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }

    /***
     * 【生成分配单】主流程
     */

    private void buildAllotBill(String userId) {

        HSASAllotBillService allotBillService = new HSASAllotBillService();
        // The service receives the user id under which addLockedCache stored this user's
        // selection; the result map is then read under the keys errorMsg, successAllotBillCount,
        // successAllotDetailCount and errorMsgSet.
        Map<String, Object> resultMap = allotBillService.dealAllotBillAppcheInfo(userId);

        Object errorMsg = resultMap.get("errorMsg");
        Object successAllotBillCountObj = resultMap.get("successAllotBillCount");
        Object successAllotDetailCountObj = resultMap.get("successAllotDetailCount");
        Object errorMsgSetObj = resultMap.get("errorMsgSet");

        // There are three outcomes: a single error message, which is shown without refreshing the
        // list; a set of per-record messages; or neither, which is reported as success.
        if (errorMsg != null) {
            // 存在错误信息时直接提示并返回
            getView().showErrorNotification((String) errorMsg);
            return;
        } else if (errorMsgSetObj != null) {
            Set<String> errorMsgSet = (Set<String>) errorMsgSetObj;
            // The selection count is taken again from the list view rather than from the result
            // map.
            Set<Long> selectedPkIdSet = getPkIdList();
            int totalCount = selectedPkIdSet.size();
            if (errorMsgSet.isEmpty()) {
                // 没有错误信息时不额外提示
            } else {
                List<String> errorMsgList = new ArrayList<>(errorMsgSet);
                // With one selected record, the first message is shown directly; otherwise a
                // result form shows the counts and lists every message.
                if (totalCount == 1) {
                    // 选择1条数据时,直接提示错误原因
                    getView().showErrorNotification(errorMsgList.get(0));
                } else {
                    // 选择多条数据时,支持查看详细报错信息
                    int successAllotBillCount = 0;
                    int successAllotDetailCount = 0;
                    if (successAllotBillCountObj != null) {
                        successAllotBillCount = (Integer) successAllotBillCountObj;
                    }
                    if (successAllotDetailCountObj != null) {
                        successAllotDetailCount = (Integer) successAllotDetailCountObj;
                    }
                    // Failures are derived as selected minus successful details, and a missing
                    // count is treated as 0. For example, 10 selected, 7 successful details and 2
                    // bills give "10 selected, 7 succeeded, 3 failed, 2 bills generated".
                    int failCount = totalCount - successAllotDetailCount;
                    String message = String.format(ResManager.loadKDString("共选择%d条记录，成功%d条，失败%d条，生成分配单%d张。",
                        "AllotDetailBuildAllotBillList_1", "swc-hsas-formplugin", new Object[0]),
                        totalCount, successAllotDetailCount, failCount, successAllotBillCount);
                    FormShowParameter parameters = SWCShowFormServiceHelper
                        .getOperationResultParameter(ResManager.loadKDString("生成分配单",
                            "AllotDetailBuildAllotBillList_2", "swc-hsas-formplugin", new Object[0]), message,
                            errorMsgList);
                    getView().showForm(parameters);
                }
            }
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("操作成功", "AllotDetailBuildAllotBillList_5", "swc-hsas-formplugin",
                new Object[0]));
            getView().showSuccessNotification(sb.toString());
        }
        // Reached for an empty message set, a shown message set and success, so the list shows the
        // new bill status; the errorMsg branch returns before this point.
        getView().invokeOperation("refresh");

    }

    /***
     * 将来源参数赋值到对应的过滤字段上
     * @param args
     */

    @SuppressWarnings("unchecked")
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 公共过滤条件的赋值
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        if (commonFilterColumnList != null) {
            // allotbillStatus, personEmpnumber, caltaskNumber and allotBillNo are custom
            // parameters of the opening page; a default is set only when its parameter is present,
            // except for the organization name filter.
            String allotbillStatus = (String) formShowParameter.getCustomParam("allotbillStatus");
            for (FilterColumn listFilter : commonFilterColumnList) {
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                String fieldName = commFilter.getFieldName();
                switch (fieldName) {
                    case KEY_ALLOTBILLSTATUS:
                        // When the page is opened with allotbillStatus equal to allotbill, the
                        // status filter's default is replaced with an empty string.
                        if ("allotbill".equals(allotbillStatus)) {
                            commFilter.setDefaultValues(new Object[] {""});
                        }
                        break;
                    // The accounting organization name filter is reset to an empty default on
                    // every open, whatever parameters were passed.
                    case CALTABLE_ORG_NAME:
                        // 清除其他地方带入到过滤条件中的默认值
                        commFilter.setDefaultValues(new Object[] {""});
                    default:
                        break;
                }
            }
        }

        // 快捷过滤条件的赋值
        List<FilterColumn> fastFilterColumnsList = args.getFastFilterColumns();
        if (fastFilterColumnsList != null && !fastFilterColumnsList.isEmpty()) {
            for (FilterColumn fastFilterColumn : fastFilterColumnsList) {
                String fieldName = fastFilterColumn.getFieldName();
                switch (fieldName) {
                    case KEY_PERSON_EMPNUMBER:
                        // 如果存在员工工号则进行赋值
                        List<String> personEmpnumberList = (List<String>) formShowParameter
                            .getCustomParam("personEmpnumber");
                        // Employee numbers are copied into a list of Object values for the filter;
                        // an absent or empty list leaves the default unchanged.
                        if (personEmpnumberList != null && personEmpnumberList.size() > 0) {
                            List<Object> defaultValues = new ArrayList<Object>();
                            defaultValues.addAll(personEmpnumberList);
                            fastFilterColumn.setDefaultValues(defaultValues);
                        }
                        break;
                    case KEY_CALTASK_NUMBER:
                        // 如果存在薪酬核算任务单号则进行赋值
                        String caltaskNumber = (String) formShowParameter.getCustomParam("caltaskNumber");
                        if (SWCStringUtils.isNotEmpty(caltaskNumber)) {
                            fastFilterColumn.setDefaultValue(caltaskNumber);
                        }
                        break;
                    case KEY_ALLOTBILL:
                        // 如果存在分配单号则进行赋值
                        List<Object> billNoList = (List<Object>) formShowParameter.getCustomParam("allotBillNo");
                        // A non-empty bill number list becomes the set of default values for the
                        // allotbill fast filter.
                        if (billNoList != null && !billNoList.isEmpty()) {
                            fastFilterColumn.setDefaultValues(billNoList);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /***
     * 在查看分配单时，为其设置默认的分配单号过滤
     */
    private void openAllotBillPage() {
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // With nothing selected, the full allocation bill list opens in a new main tab without any
        // bill number parameter.
        if (selectedRows == null || selectedRows.size() < 1) {

            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("hsas_allotbill");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
            return;
        }
        List<Object> pkIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            pkIds.add(selectedRow.getPrimaryKeyValue());
        }

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotdetail");
        // Only selected details whose allotbillstatus is B are queried, and only their allotbill
        // field is loaded; if none match, an error is shown and no list is opened.
        QFilter qFilter = new QFilter("id", "in", pkIds);
        QFilter qFilter_billStatus = new QFilter("allotbillstatus", "=", "B");
        DynamicObject[] dyobjs = serviceHelper.query("allotbill", new QFilter[] {qFilter, qFilter_billStatus});
        if (dyobjs == null || dyobjs.length < 1) {
            getView().showErrorNotification(
                ResManager.loadKDString("没有记录生成分配单，不能查看！", "AllotDetailBuildAllotBillList_3",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // A HashSet merges details that share a bill; for example, five details on two bills pass
        // two numbers.
        Set<Object> billNoList = new HashSet<>(dyobjs.length);
        for (DynamicObject dyobj : dyobjs) {
            Object allotBillNo = dyobj.getString("allotbill");
            billNoList.add(allotBillNo);
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_allotbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The bill numbers go in the allotBillNo custom parameter, the same key this class's
        // filterContainerInit reads for its allotbill fast filter.
        showParameter.setCustomParam("allotBillNo", billNoList);
        getView().showForm(showParameter);

    }

    /***
     * 打开指定单据编号的分配单正式页面
     *
     * @param billNo
     *            分配单单据编号
     */
    private void openAllotBillPage(String billNo) {
        // Opens one allocation bill form by primary key. The bill number is first resolved to a
        // record; if no record is found, a deleted-data message is shown and the list is refreshed
        // instead.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_allotbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        DynamicObject allotBill = AllotBillHelper.getAllotBillByBillNo(billNo);
        if (allotBill == null) {
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了",
                "AllotDetailBuildAllotBillList_6", "swc-hsas-formplugin", new Object[0]));
            getView().invokeOperation("refresh");
            return;
        }
        Long pkId = allotBill.getLong("id");
        showParameter.setPkId(pkId);
        getView().showForm(showParameter);
    }

    /***
     * 过滤条件的高级过滤
     * @param args
     */


    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "company.name":
                List<QFilter> companyFilters = args.getQFilters();
                // The company name filter is limited to org ids from getAllTreeOrgIds, excludes
                // admin org type number 1040_S and keeps enable values 1 and 0; the F7 selection
                // below applies the same id and type rules without the enable condition.
                QFilter companyFilter = new QFilter("id", "in", getAllTreeOrgIds());
                companyFilter.and("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                companyFilter.and("enable", "in", new String[] {"1", "0"});
                companyFilters.add(companyFilter);
                break;
            default:
                break;
        }

    }

    /***
     * 各过滤条件的录入界面的高级过滤
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "company.id":
            case "company.name":
                List<QFilter> companyFilters = args.getQfilters();
                QFilter companyFilter = new QFilter("id", "in", getAllTreeOrgIds());
                companyFilter.and("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                companyFilters.add(companyFilter);
                break;
            // For calculation tasks, every existing condition on status is removed through the
            // iterator, so no status condition from the list limits the picker.
            case "caltask.id":
            case "caltask.name":
                // 删除原有的状态过滤
                Iterator<QFilter> iterator = filters.iterator();
                while(iterator.hasNext()) {
                    QFilter qfilter = iterator.next();
                    if(SWCStringUtils.equals(qfilter.getProperty(), "status"))
                        iterator.remove();
                }
                break;
            case "persongroup.id":
            case "persongroup.name":
                // 只显示当前应用有权限的人员分组
                QFilter empGroupFilter = new QFilter("id", "in",
                    SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                // Only employee groups returned for the hsas app are offered.
                filters.add(empGroupFilter);
                break;
            case "salaryfile.id":
            case "salaryfile.number":
                // 删除原有的状态过滤，只保留状态为C、D的档案
                Iterator<QFilter> iterator_status = filters.iterator();
                while(iterator_status.hasNext()) {
                    QFilter qfilter = iterator_status.next();
                    if(SWCStringUtils.equals(qfilter.getProperty(), "status"))
                        iterator_status.remove();
                }
                // Existing status conditions are removed first, so this C-or-D condition is the
                // only status rule in the list.
                filters.add(new QFilter("status", "in", new String[] {"C", "D"}));
                break;
            default:
                break;
        }
    }
}
