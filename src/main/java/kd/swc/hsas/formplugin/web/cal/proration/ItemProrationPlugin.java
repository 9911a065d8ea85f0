/*
 * Drives a popup that shows one calculation table's prorated salary-item values as a tree and lets
 * the user overwrite some of them. Before binding, it loads the period proration rows and the item
 * proration details and links them through a table keyed by calculation id and salary item. It
 * then fills the tree grid and puts the table ids, their calculation states and a serialized
 * snapshot of the rows into the page cache. After binding it uses the currency type and state to
 * decide whether cells stay editable. Editing a value rounds it and re-sums its parent row; saving
 * compares rows with the snapshot, batches SQL updates in one new transaction, resets the tables
 * to uncalculated and logs each change asynchronously.
 */
package kd.swc.hsas.formplugin.web.cal.proration;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.cal.service.HSASCalTableExrateService;
import kd.swc.hsas.business.cal.thread.CalItemOperateLogSaveTask;
import kd.swc.hsas.business.cal.vo.CalTableExrateValueInfo;
import kd.swc.hsas.business.cal.vo.CalTableItemCurrencyInfo;
import kd.swc.hsas.business.proration.helper.ItemProrationHelper;
import kd.swc.hsas.business.proration.vo.ItemProrationEntryInfo;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 项目分段弹窗
 */
public class ItemProrationPlugin extends AbstractFormPlugin {

    /**
     * The constant logger.
     */
    private static final Log logger = LogFactory.getLog(ItemProrationPlugin.class);


    /**
     * Runs before the grid is bound, so the rows and page-cache entries built here already exist
     * when afterBindData and the later handlers read them.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long calTableId = (Long) parameter.getCustomParam("id");
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        HSASCalListHelper helper = new HSASCalListHelper();
        Object isEditParam = parameter.getCustomParam("isEdit");
        // A missing isEdit param counts as false; the other two params are cast straight to Long.
        boolean isEdit = (isEditParam == null) ? false : (Boolean) isEditParam;
        // Hands the edit flag for this calculation task and page id to HSASCalListHelper, the same
        // helper the other methods use to read grid item settings.
        helper.setListEditFlag(calTaskId, this.getView().getPageId(), isEdit);
        // With no calculation table id nothing is loaded, so the grid stays empty and none of the
        // itemproration_* page-cache entries are written.
        if (calTableId != null) {
            // 初始化项目分段和期间分段数据
            initItemProrationList(calTableId, calTaskId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // setCollapse(false) shows the tree expanded, so summary rows and their segment children
        // are visible at once; the edit status is applied afterwards because setEnable addresses
        // rows by their bound index.
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl("treeentryentity");
        grid.setCollapse(false);

        // 初始化项目分段状态
        initItemProrationStatus();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
        // Only itemvalue changes are handled, and only the first entry of the change set is used,
        // so a batch change of several rows re-sums just the first row's parent.
        if (SWCStringUtils.equals("itemvalue", fieldKey)) {
            // 计算项目分段汇总项数值
            calculateSummaryItemValue(changeData, parentRowIndex);

        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Saving hangs on the donothing_save operation; doSave writes to the database directly,
        // and updateView then redraws the form from its model.
        if (SWCStringUtils.equals("donothing_save", opKey)) {
            // 保存
            doSave();
            this.getView().updateView();
        }
    }

    /**
     * 计算分摊汇总项
     *
     * @param changeData     the change data
     * @param parentRowIndex the parent row index
     */
    private void calculateSummaryItemValue(ChangeData[] changeData, int parentRowIndex) {
        // Validates, rounds and writes back the edited value, then sets its parent row to the sum
        // of all its siblings. For example, at scale 2 children holding "10.5", empty and "3" give
        // 10.50 + 0.00 + 3.00, so the parent shows 13.50. Scale, integer-digit limit and rounding
        // id come from the grid item settings for the edited row's salary item number.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");

        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map<String, Object>> itemMap = helper.getGridItemInfo(calTaskId,
                this.getView().getPageId());

        // The rows are read before the edited value is rounded and written back, so entryMap holds
        // the value as typed for the edited row; the sum below rounds every child to scale anyway.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("treeentryentity");
        Map<Long, Map<String, Object>> entryMap = new HashMap<>(collection.size());
        Map<Long, List<Long>> relationMap = new HashMap<>(collection.size());

        // 格式化父子数据
        getRelationMap(collection, entryMap, relationMap);

        // 参与汇总项
        DynamicObject changeObj = changeData[0].getDataEntity();
        int changeIndex = changeData[0].getRowIndex();
        String key = changeObj.getString("salaryitem.number");
        // MapUtils returns 0 for a missing item or key, so an item absent from the grid settings
        // gets scale 0 and an integer limit of 0.
        int scale = MapUtils.getIntValue(itemMap.get(key), "scale");
        int length = MapUtils.getIntValue(itemMap.get(key), "dataLength");
        long dataroundId = MapUtils.getLongValue(itemMap.get(key), "dataroundId");

        // 处理涉及到异动项目的分摊分段
        Object changeValue = changeObj.get("itemvalue");
        String changeValueStr = null;
        if (!SWCObjectUtils.isEmpty(changeValue)) {
            changeValueStr = changeValue.toString();
        }

        // 格式化第一层数据的修改值
        String value = null;
        IDataModel dataModel = this.getModel();
        // An emptied cell skips validation; value stays null, the cell is written back as null and
        // the sum counts it as 0.
        if (!SWCObjectUtils.isEmpty(changeValueStr)) {
            // 判断数据有效性
            if (!SWCNumberValidateUtils.isRealNumber(changeValueStr)) {
                // Non-numeric input is reported and the cell is cleared, and the method returns
                // before the parent is re-summed.
                this.getView().showTipNotification(String.format(ResManager
                        .loadKDString("输入的值%s不合法", "ItemProrationPlugin_4", "swc-hsas-formplugin", new Object[0]),
                        changeValueStr));
                dataModel.setValue("itemvalue", null, changeIndex);
                return;
            }

            // Integer digits are counted by getBigDecimalLen; for example, with dataLength 13 the
            // value 12345678901234.5 truncates to 14 digits and is rejected.
            int dataLength = getBigDecimalLen(new BigDecimal(changeValueStr));
            if (dataLength > length) {
                this.getView().showTipNotification(String
                        .format(ResManager.loadKDString("金额换算之后数值%s超长，整数位最长为%d位，请修改。",
                                "HSASCalListService_17", "swc-hsas-business", new Object[0]),
                                changeValueStr, length));
                dataModel.setValue("itemvalue", null, changeIndex);
                return;
            }

            // Rounding uses the item's scale and the rounding mode ItemProrationHelper derives
            // from dataroundId; toPlainString writes the digits without exponent notation.
            value = changeObj.getBigDecimal("itemvalue")
                    .setScale(scale, ItemProrationHelper.getRoundingMode(dataroundId)).toPlainString();
        }
        dataModel.setValue("itemvalue", value, changeIndex);

        // 据当前节点的父id获取其下所有子级数据
        Long pid = changeObj.getLong("pid");
        // relationMap groups rows by pid in grid order, so this list is the edited row plus its
        // siblings; each one is rounded to the same scale before it is added, and an empty cell
        // counts as 0.
        List<Long> calculateList = relationMap.get(pid);
        BigDecimal summaryData = BigDecimal.ZERO;
        for (Long id : calculateList) {
            Map<String, Object> dataMap = entryMap.getOrDefault(id, new HashMap<>(16));
            // The cast expects itemvalue to hold a String in the entity rows.
            String objValue = (String) dataMap.get("itemvalue");
            BigDecimal calculateData = new BigDecimal((SWCStringUtils.isEmpty(objValue) ? "0" : objValue))
                    .setScale(scale, ItemProrationHelper.getRoundingMode(dataroundId));
            summaryData = summaryData.add(calculateData);
        }
        String summaryItemValue = summaryData.toPlainString();
        // A row whose pid matches no grid row, such as a top-level summary row with pid 0, has no
        // parent to update, so only the edited value is written.
        Map<String, Object> map = entryMap.get(pid);
        if (map == null) {
            return;
        }
        // A total over the integer limit clears both the parent and the edited cell, so no
        // over-long total is left in the grid.
        int dataLength = getBigDecimalLen(new BigDecimal(summaryItemValue));
        if (dataLength > length) {
            this.getView().showTipNotification(String
                    .format(ResManager.loadKDString("金额换算之后数值%s超长，整数位最长为%d位，请修改。",
                            "HSASCalListService_17", "swc-hsas-business", new Object[0]),
                            changeValueStr, length));

            // 清空汇总行和当前修改行的值
            dataModel.setValue("itemvalue", null, MapUtils.getIntValue(map, "rowIndex"));
            dataModel.setValue("itemvalue", null, changeIndex);
            return;
        }
        // 设置汇总项数值
        dataModel.setValue("itemvalue", summaryItemValue,
                MapUtils.getIntValue(map, "rowIndex"));
    }


    /**
     * Reads the calculation states that initItemProrationList cached, so it depends on
     * beforeBindData having loaded data for this table. The form stays editable only when
     * currencyType is not 1 and the table's state is calculated or uncalculated; in that case each
     * row whose isedit flag is false gets its itemvalue cell disabled.
     */
    private void initItemProrationStatus() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        Long calTableId = (Long) parameter.getCustomParam("id");
        HSASCalListService service = new HSASCalListService();
        Map<String, Object> settingMap = service.getDisplaySettingCache(calTaskId, this.getView().getParentView());
        int currencyType = MapUtils.getIntValue(settingMap, "currencytype");
        // When SWCObjectUtils reports the cached display setting empty, the service resolves the
        // currency type from the task and the parent view.
        if (SWCObjectUtils.isEmpty(currencyType)) {
            currencyType = service.getCurrencyType(calTaskId, this.getView().getParentView());
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String, Integer> calStateMap = (Map) pageCache.get("itemproration_calstatemap", Map.class);
        // 非原币且已计算或未计算时可编辑，否则界面不可编辑
        int calstate = calStateMap.get(String.valueOf(calTableId));
        // Unboxing the cached state needs an entry for this table id; initItemProrationList keys
        // that map by the id as a String.
        if (currencyType != 1 && (CalStateEnum.CALED.getCode() == calstate
                || CalStateEnum.UNCAL.getCode() == calstate)) {
            // 考虑非待编辑项设置单元格为不可编辑
            DynamicObjectCollection rows = this.getModel().getEntryEntity("treeentryentity");
            Map<Long, Map<String, Object>> entryMap = new HashMap<>(rows.size());
            Map<Long, List<Long>> relationMap = new HashMap<>(rows.size());
            getRelationMap(rows, entryMap, relationMap);

            for (int index = 0; index < rows.size(); index++) {
                if (!((DynamicObject) rows.get(index)).getBoolean("isedit")) {
                    this.getView().setEnable(Boolean.FALSE, index, "itemvalue");
                }
            }
            return;
        } else {
            // 界面隐藏保存按钮，且不可编辑
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "btnok");
        }
    }

    /**
     * 格式化父子数据
     *
     * @param collection the collection
     * @param entryMap   the entry map
     * @param relationMap the relation map
     */
    private void getRelationMap(DynamicObjectCollection collection, Map<Long, Map<String, Object>> entryMap,
            Map<Long, List<Long>> relationMap) {
        // 设置汇总项,采用父子结构展示。 汇总项数据由子级自动累计计算汇总。
        int rowIndex = 0;
        // Fills two out-parameters in one pass: entryMap maps each row id to its grid row index
        // and raw itemvalue, and relationMap maps each pid to its children's ids in grid order.
        // Example: rows A (pid 0), B (pid A) and C (pid A) give relationMap {0:[A], A:[B, C]} and
        // row indexes 0, 1 and 2. Callers pass new maps sized to the collection.
        for (DynamicObject dynamicObject : collection) {
            Map<String, Object> dataMap = new HashMap<>(16);
            Long id = dynamicObject.getLong("id");
            Long pid = dynamicObject.getLong("pid");

            // 记录子级id、index、itemValue
            List<Long> relationList = relationMap.get(pid);
            relationList = (relationList == null) ? new ArrayList<>() : relationList;
            // 数据缓存
            dataMap.put("rowIndex", rowIndex);
            // The value is stored as read, not rounded; calculateSummaryItemValue rounds while
            // summing.
            dataMap.put("itemvalue", dynamicObject.get("itemvalue"));

            relationList.add(id);
            entryMap.put(id, dataMap);
            relationMap.put(pid, relationList);
            rowIndex++;
        }
    }

    /**
     * Loads everything the popup shows and caches what later handlers need. The cal table ids and
     * states are read by initItemProrationStatus and doSave. A Base64 snapshot of the built rows,
     * keyed by row id as a String, is deserialized by doSave for checkDataChange.
     */
    private void initItemProrationList(Long calTableId, Long calTaskId) {
        List<Long> calTableIds = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        SWCPageCache pageCache = new SWCPageCache(this.getView());

        // 获取本次试算的计算表，确定计算状态
        DynamicObject[] calTableObjs = ItemProrationHelper.getCalTableInfo(helper, calTableId, calTaskId);

        // Each table returned by ItemProrationHelper adds its id, in order, to calTableIds, and
        // its calstate is recorded under that id as a String.
        Map<String, Integer> calStateMap = new HashMap<>(calTableObjs.length);
        for (DynamicObject obj : calTableObjs) {
            long id = obj.getLong("id");
            calTableIds.add(id);
            calStateMap.put(String.valueOf(id), obj.getInt("calstate"));
        }

        pageCache.put("itemproration_caltableids", calTableIds);
        pageCache.put("itemproration_calstatemap", calStateMap);

        List<Long> salaryItemIds = new ArrayList<>(10);
        List<Long> itemProrationIds = new ArrayList<>(10);
        Map<Long, List<Long>> calIdItemMap = new HashMap<>(16);
        // 存在分摊的项目数据缓存
        HSASCalListHelper calListhelper = new HSASCalListHelper();
        Map<String, Map<String, Object>> gridItemInfo = calListhelper.getGridItemInfo(calTaskId, this.getView().getPageId());

        // 获取计算明细中所存在的项目分段数据
        ItemProrationHelper.getItemProrationMap(helper, calTableIds, salaryItemIds, itemProrationIds, calIdItemMap, gridItemInfo);

        // getItemProrationMap fills salaryItemIds and itemProrationIds as out-parameters, so they
        // are only read after that call, here and in the two queries below.
        logger.info(String.format("************* prorationIds= %s,salaryItemIds = %s", itemProrationIds, salaryItemIds));

        // 获取已存在的项目分段数据
        DynamicObject[] itemProrationDetail = ItemProrationHelper.getProrarionDetail(itemProrationIds, salaryItemIds);

        // 获取所有所存在的期间分段
        // 存在项目分段的明细计算范围
        QFilter qFilter = new QFilter("id", "in", calTableIds);
        // and 计算明细分摊项目
        qFilter.and(new QFilter("hsas_caltableentry.salaryitem", "in", salaryItemIds));
        // Ordering by salary item, then index, keeps each item's records together.
        // getRangeProrationData finds a period record's parent in the table, so a summary record
        // must come before the period records under it in this order.
        String orderBy = "hsas_caltableentry.salaryitem asc,index asc";
        DynamicObjectCollection rangeProration =
                ItemProrationHelper.getCalTableItemProration(helper, qFilter, orderBy);

        List<ItemProrationEntryInfo> rsList = dealProrationData(rangeProration, itemProrationDetail, calTaskId, calTableIds);

        // 处理核算项目分段展示格式
        rebuildEntryData(rsList);

        // 序列化实体行数据，缓存
        Map<String, ItemProrationEntryInfo> rsMap = new HashMap<>(16);
        // The snapshot is built from rsList, so it holds the values as loaded; a cell the user
        // leaves untouched compares equal in doSave and is skipped.
        for (ItemProrationEntryInfo item : rsList) {
            rsMap.put(String.valueOf(item.getId()), item);
        }
        pageCache.put("itemproration_data",
                SerializationUtils.serializeToBase64(rsMap));
    }

    /**
     * Builds the rows in a fixed order: period proration rows first, because they fill the table
     * that maps a calculation id and salary item to a generated row id, then item proration
     * details, which read that table to find their parent. The currency type is resolved once and
     * passed to both, so every value is formatted with the same currency type. As side effects it
     * stores caltask on the model, which doSave reads back as the task id, and sets the person
     * label.
     */
    private List<ItemProrationEntryInfo> dealProrationData(DynamicObjectCollection rangeProration,
            DynamicObject[] itemProrationDetail, Long calTaskId, List<Long> calTableIds) {
        // 项目数据缓存
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map<String, Object>> itemMap = helper.getGridItemInfo(calTaskId, this.getView().getPageId());

        // 币别类型缓存
        HSASCalListService service = new HSASCalListService();
        int currencyType = service.getCurrencyType(calTaskId, this.getView());

        // Row key is the calculation table id, column key the salary item id, and the value the
        // generated id of the period row created for that pair.
        Table<Long, Long, Long> table = HashBasedTable.create();

        // 构造展示实体行数据
        Map<String, Object> rangeProrationMap = getRangeProrationData(rangeProration, itemMap,
                currencyType, table);
        Map<String, Object> itemProrationMap = getItemProrationData(itemProrationDetail, itemMap, currencyType, table);

        // 格式化
        List<ItemProrationEntryInfo> rsList = sortResultList(rangeProrationMap, itemProrationMap);

        // 设置计算任务
        this.getModel().setValue("caltask", calTaskId);
        // 格式化人员数据展示
        setPersonInfo(rangeProration);

        return rsList;
    }

    /**
     * Merges the item proration maps into the period maps, changing the period maps in place, and
     * lets ItemProrationHelper.getRsList order the rows starting from the summary rows. Map.putAll
     * replaces the child list of any parent id found in both relation maps with the item proration
     * list.
     */
    private List<ItemProrationEntryInfo> sortResultList(Map<String, Object> rangeMap,
            Map<String, Object> itemMap) {
        List<ItemProrationEntryInfo> rsList = new ArrayList<>(10);

        // 期间分段数据
        Map<Long, ItemProrationEntryInfo> rangeReDataMap = (Map) rangeMap.get("relationDataMap");
        Map<Long, List<Long>> rangeReIdsMap = (Map) rangeMap.get("relationIdMap");

        List<Long> summaryRows = (List<Long>) rangeMap.get("summaryRowList");

        // 项目分段数据
        Map<Long, ItemProrationEntryInfo> itemReDataMap = (Map) itemMap.get("relationDataMap");
        Map<Long, List<Long>> itemReIdsMap = (Map) itemMap.get("relationIdMap");

        // 所有数据
        rangeReDataMap.putAll(itemReDataMap);
        rangeReIdsMap.putAll(itemReIdsMap);

        // 排序
        ItemProrationHelper.getRsList(summaryRows, rangeReDataMap, rangeReIdsMap, rsList);
        return rsList;
    }

    /**
     * Turns each period proration record into a display row. A record whose calmainid is 0 becomes
     * a summary row with pid 0 and is added to summaryRowList. Any other record is a period
     * segment whose pid is the id already stored in the table for its calmainid and salary item.
     * Each new row is then put into the table under its own calculation id, so later records and
     * getItemProrationData can find it.
     */
    private Map<String, Object> getRangeProrationData(DynamicObjectCollection rangeProration,
            Map<String, Map<String, Object>> itemMap, int currencyType, Table<Long, Long, Long> table) {
        List<Long> summaryRowList = new ArrayList<>(10);

        Map<String, Object> rangeProrationMap = new HashMap<>(16);
        // 期间分段数据
        Map<Long, List<Long>> relationIdMap = new HashMap<>(16);
        Map<Long, ItemProrationEntryInfo> relationMap = new HashMap<>(16);

        // 设置期间分段数据
        Object itemValue = null;
        for (DynamicObject prorationObj : rangeProration) {
            long calId = prorationObj.getLong("id");
            String salaryItem = prorationObj.getString("hsas_caltableentry.salaryitem.number");
            long salaryItemId = prorationObj.getLong("hsas_caltableentry.salaryitem.id");
            // The id comes from ItemProrationHelper.getProrationId, not from the record, so period
            // rows carry an id generated on each load rather than a stored one.
            long itemProrationId = ItemProrationHelper.getProrationId();

            // 前端字段的展示类型
            Map<String, Object> itemDataMap = MapUtils.getMap(itemMap, salaryItem);
            String fieldType = MapUtils.getString(itemDataMap, "dataType");
            int scale = MapUtils.getIntValue(itemDataMap, "scale");
            long dataroundId = MapUtils.getLongValue(itemDataMap, "dataroundId");
            // getItemValue formats the stored value for the item's data type, scale and rounding
            // id; the prefix points it at the hsas_caltableentry fields of this joined record.
            itemValue = ItemProrationHelper.getItemValue(currencyType, fieldType, scale, prorationObj,
                    dataroundId, "hsas_caltableentry.");

            String index;
            long pid;
            // 汇总行
            long calmain = prorationObj.getLong("calmainid");
            // A calmainid of 0 marks the summary record for this table and item; its label is the
            // localized summary text.
            if (calmain == 0L) {
                pid = 0L;
                index = ResManager.loadKDString("汇总", "ItemProrationPlugin_0",
                        "swc-hsas-formplugin", new Object[0]);
                summaryRowList.add(itemProrationId);
            } else {
                // 期间分段行
                pid = table.get(calmain, salaryItemId);
                index = ResManager.loadKDString("期间分段", "ItemProrationPlugin_1",
                        "swc-hsas-formplugin", new Object[0]) + prorationObj.get("index");
            }

            // 构造实体行数据
            ItemProrationEntryInfo itemProrationInfo = new ItemProrationEntryInfo();
            itemProrationInfo.setId(itemProrationId);
            itemProrationInfo.setStartDate(prorationObj.getDate("belongstartdate"));
            itemProrationInfo.setEndDate(prorationObj.getDate("belongenddate"));
            itemProrationInfo.setSalaryItem(prorationObj.getString("hsas_caltableentry.salaryitem"));
            itemProrationInfo.setCalId(calId);
            //来自项目
            itemProrationInfo.setProrationTask("-");
            // '0' here and '1' for item proration rows become the isedit flag that doSave and
            // initItemProrationStatus read back.
            itemProrationInfo.setIsEdit('0');
            itemProrationInfo.setItemValue(itemValue);
            itemProrationInfo.setFieldType(fieldType);
            itemProrationInfo.setPid(pid);
            itemProrationInfo.setIndex(index);
            itemProrationInfo.setCalState(prorationObj.getString("calstate"));
            relationMap.put(itemProrationId, itemProrationInfo);

            // 父id与子id
            List<Long> relationList = relationIdMap.getOrDefault(pid, new ArrayList<>(10));
            relationList.add(itemProrationId);
            relationIdMap.put(pid, relationList);

            // Registering this row lets later records whose calmainid equals this calId, and item
            // proration details of this table and item, find it as their parent.
            table.put(calId, salaryItemId, itemProrationId);
        }
        rangeProrationMap.put("relationDataMap", relationMap);
        rangeProrationMap.put("relationIdMap", relationIdMap);
        rangeProrationMap.put("summaryRowList", summaryRowList);
        return rangeProrationMap;
    }

    /**
     * Turns each stored item proration detail into a row that keeps its own database id, so doSave
     * can update it by fid. Its parent is the row registered in the table for the detail's
     * caltableid and salary item id. getRangeProrationData must run first, and every detail needs
     * a matching entry there because the looked-up Long is unboxed.
     */
    private Map<String, Object> getItemProrationData(DynamicObject[] itemProrationDetail,
            Map<String, Map<String, Object>> itemMap, int currencyType, Table<Long, Long, Long> table) {
        Map<String, Object> itemProrationMap = new HashMap<>(16);
        // 项目分段数据
        Map<Long, List<Long>> relationIdMap = new HashMap<>(16);
        Map<Long, ItemProrationEntryInfo> relationMap = new HashMap<>(16);

        // 设置项目分段数据
        for (DynamicObject obj : itemProrationDetail) {
            Object itemValue = null;
            long id = obj.getLong("id");
            long calId = obj.getLong("caltableid");

            String salaryItem = obj.getString("salaryitem.number");

            // 前端字段的展示类型
            Map<String, Object> itemDataMap = MapUtils.getMap(itemMap, salaryItem);
            String fieldType = MapUtils.getString(itemDataMap, "dataType");
            int scale = MapUtils.getIntValue(itemDataMap, "scale");
            long dataroundId = MapUtils.getLongValue(itemDataMap, "dataroundId");
            itemValue = ItemProrationHelper.getItemValue(currencyType, fieldType, scale, obj, dataroundId, "");

            String index =
                    ResManager.loadKDString("项目分段", "ItemProrationPlugin_2", "swc-hsas-formplugin", new Object[0])
                            + obj.get("index");

            String prorationtask = obj.getString("prorationtask.id");
            long itemId = obj.getLong("salaryitem.id");

            long pid = table.get(calId, itemId);

            // 构造实体行数据
            ItemProrationEntryInfo itemProrationInfo = new ItemProrationEntryInfo();
            itemProrationInfo.setId(id);
            itemProrationInfo.setStartDate(obj.getDate("startdate"));
            itemProrationInfo.setEndDate(obj.getDate("enddate"));
            itemProrationInfo.setSalaryItem(itemId);
            itemProrationInfo.setCalId(calId);
            itemProrationInfo.setProrationTask(prorationtask);
            itemProrationInfo.setIsEdit('1');
            itemProrationInfo.setItemValue(itemValue);
            itemProrationInfo.setFieldType(fieldType);
            itemProrationInfo.setPid(pid);
            itemProrationInfo.setIndex(index);
            // resultcover is kept as text; rebuildEntryData restyles the cell when it equals
            // "true".
            itemProrationInfo.setResultcover(obj.getString("resultcover"));
            relationMap.put(id, itemProrationInfo);

            List<Long> relationList = relationIdMap.getOrDefault(pid, new ArrayList<>(10));
            relationList.add(id);
            relationIdMap.put(pid, relationList);
        }
        itemProrationMap.put("relationDataMap", relationMap);
        itemProrationMap.put("relationIdMap", relationIdMap);
        return itemProrationMap;
    }

    /**
     * 格式化人员数据展示
     *
     * @param rangeProration the range proration
     */
    private void setPersonInfo(DynamicObjectCollection rangeProration) {
        // The label is taken from the first record only, as name{number}; for example, name X and
        // number 1001 show as X{1001}. An empty result leaves the label unchanged.
        if (SWCObjectUtils.isEmpty(rangeProration) || rangeProration.size() == 0) {
            return;
        }

        Html html = (Html) this.getView().getControl("person");
        String personName = rangeProration.get(0).getString("person.name");
        String personNum = rangeProration.get(0).getString("person.empnumber");
        String str = personName + "{" + personNum + "}";
        html.setConent(str);

    }

    /**
     * Walks every grid row, skips rows that match the loaded snapshot, validates the rest and
     * sorts them into four batches: by field type (num or amount), and by whether the row is an
     * item proration row (isedit) or a period row of the calculation table. Each accepted row also
     * gets an operation log. A row that fails validation adds a message and is skipped, but the
     * remaining rows are still written, the tables still reset to uncalculated and the logs still
     * saved.
     */
    private void doSave() {
        DynamicObject itemProrationObj = this.getModel().getDataEntity();
        DynamicObjectCollection collection = itemProrationObj.getDynamicObjectCollection("treeentryentity");
        Long calTaskId = itemProrationObj.getLong("caltask");

        IFormView view = this.getView();
        String isNull = "0";

        String fieldType;
        String salaryItem;
        Object itemValue;
        Boolean isEdit;

        // 缓存数据
        HSASCalListService service = new HSASCalListService();
        int currencyType = service.getCurrencyType(calTaskId, this.getView());
        List<Object[]> numItemProrationParams = new ArrayList<>(10);
        List<Object[]> numcalTableParams = new ArrayList<>(10);
        List<Object[]> amountItemProrationParams = new ArrayList<>(10);
        List<Object[]> amountcalTableParams = new ArrayList<>(10);

        // 换算要用
        long exrateRowId = 0;
        // exrateRowId and exrateValue hold the rate from the most recent amount conversion and are
        // passed into the period-row amount update.
        BigDecimal exrateValue = new BigDecimal("0");

        // 项目配置标准
        HSASCalListHelper helper = new HSASCalListHelper();
        // With isEncryp true, amounts are written encrypted: the _enp columns get the encoded text
        // and the plain columns get 0.
        boolean isEncryp = true;

        Map<String, Map<String, Object>> itemMap = helper.getGridItemInfo(calTaskId, view.getPageId());

        HSASCalTableExrateService exrateService = new HSASCalTableExrateService(view, itemMap);

        Encrypter encrypter = EncrypterFactory.getEncrypter();

        SWCPageCache pageCache = new SWCPageCache(view);
        // Ids cached by initItemProrationList; they pick the currency info below and are also
        // passed to updateCalTableState.
        List<Long> calTableIds = (List) pageCache.get("itemproration_caltableids", List.class);
        // 明细本位币
        Map<Long, CalTableItemCurrencyInfo> dyMap = exrateService.getCalTableItemCurrencyMap(calTableIds);

        List<String> errorMsgList = new ArrayList<>(10);

        // 存放明细日志
        SWCDataServiceHelper logServiceHelper = new SWCDataServiceHelper("hsas_calitemoperatelog");
        DynamicObjectCollection logs = new DynamicObjectCollection();
        DynamicObject logObj = null;

        // 是否让项目分段结果覆盖期间分段
        String resultcover = "1";
        // 未修改过的实体行，还是原来的值
        Map<String, ItemProrationEntryInfo> rsMap = (Map) SerializationUtils.deSerializeFromBase64(
                pageCache.get("itemproration_data", String.class));
        for (DynamicObject obj : collection) {
            // isNull and resultcover are reset for each row. An empty cell is stored as 0 with
            // isNull "1" and resultcover "0" and logged as a clear action; any other value keeps
            // resultcover "1" and is logged as a cover.
            isNull = "0";

            Long id = obj.getLong("id");
            Long calId = obj.getLong("caltableid");
            fieldType = obj.getString("fieldtype");
            salaryItem = obj.getString("salaryitem.id");
            isEdit = obj.getBoolean("isedit");
            CalTableItemCurrencyInfo mapInfo = dyMap.get(calId);
            String itemKey = obj.getString("salaryitem.number");
            itemValue = obj.get("itemvalue");
            Map<String, Object> itemValueMap = itemMap.get(itemKey);
            // Integer-digit limit for this item, checked for amounts after currency conversion.
            int length = MapUtils.getIntValue(itemValueMap, "dataLength");
            resultcover = "1";

            // 记录项目数据变化日志
            logObj = logServiceHelper.generateEmptyDynamicObject();
            logObj.set("caltableid", calId);
            logObj.set("salaryitem", salaryItem);
            logObj.set("belongstartdate", obj.getDate("startdate"));
            logObj.set("belongenddate", obj.getDate("enddate"));
            logObj.set("actiontype", "cover");

            if (itemValue == null || SWCStringUtils.isEmpty(itemValue.toString())) {
                itemValue = 0;
                isNull = "1";
                resultcover = "0";
                // 记录项目情况
                logObj.set("actiontype", "clear");
                // 记录是否为空
                logObj.set("aisnull", isNull);
            }
            // Unchanged rows, and rows whose id is not in the snapshot, are skipped before
            // validation and produce neither an update nor a log.
            if (!checkDataChange(id, itemValue, rsMap)) {
                continue;
            }
            // Field types other than num and amount fall to default: no update is queued, but the
            // row's log is still kept.
            switch (fieldType) {
                case "num":
                    if (itemValue == null || SWCStringUtils.isEmpty(itemValue.toString())) {
                        // 数值
                        itemValue = 0;
                        isNull = "1";
                    } else {
                        String tempItemValue = itemValue.toString();
                        // A number must pass isRealNumber and be at most 13 characters long as
                        // typed, counting any sign and decimal point; for example, 1234567.123456
                        // is 14 characters and is rejected.
                        if (!SWCNumberValidateUtils.isRealNumber(tempItemValue)) {
                            errorMsgList.add(
                                    String.format(
                                            ResManager.loadKDString("输入的值%s不合法，请输入数值", "HSASCalListService_16",
                                                    "swc-hsas-business", new Object[0]),
                                            tempItemValue));
                            continue;
                        }
                        // 限制数值长度
                        if (tempItemValue.length() > 13) {
                            errorMsgList.add(
                                    String.format(
                                            ResManager.loadKDString("输入的值%s不合法，整数位最长为13位，请修改",
                                                    "ItemProrationPlugin_7", "swc-hsas-formplugin", new Object[0]),
                                            tempItemValue));
                            continue;
                        }
                    }

                    // Parameter order follows the placeholders of updateItemprorationNumSql
                    // (value, resultcover, fid, salary item) or of updateNumSql (value, isnull,
                    // fid, salary item); period rows are keyed by their calculation table id.
                    if (isEdit) {
                        // 取到空值，存进项目分段表是0
                        Object[] param = {itemValue, resultcover, id, salaryItem};
                        numItemProrationParams.add(param);
                    } else {
                        // 再更新期间分段，值为0，标记为空是是
                        Object[] param = {itemValue, isNull, calId, salaryItem};
                        numcalTableParams.add(param);
                    }
                    // 记录异动项目情况
                    logObj.set("anumvalue", itemValue);
                    break;
                case "amount":
                    String calAmountEnp;
                    String oriAmountEnp;

                    BigDecimal calAmountValue;
                    BigDecimal oriAmountValue;
                    // An empty amount sets both values to 0 and the encrypted strings to empty,
                    // and no conversion is done.
                    if (itemValue == null || SWCStringUtils.isEmpty(itemValue.toString())) {
                        isNull = "1";
                        // 金额
                        itemValue = 0;
                        calAmountValue = new BigDecimal("0");
                        oriAmountValue = new BigDecimal("0");
                        calAmountEnp = "";
                        oriAmountEnp = "";
                    } else {
                        String tempItemValue = itemValue.toString();
                        if (!SWCNumberValidateUtils.isRealNumber(tempItemValue)) {
                            errorMsgList.add(
                                    String.format(
                                            ResManager.loadKDString("输入的值%s不合法，请输入数值", "HSASCalListService_16",
                                                    "swc-hsas-business", new Object[0]),
                                            tempItemValue));
                            continue;
                        }
                        CalTableExrateValueInfo exrateValueInfo;
                        // getCalAmountValue converts the typed value into calculated and original
                        // amounts using this table's currency info, and reports the exchange-rate
                        // row and value it used.
                        try {
                            // 金额换算
                            exrateValueInfo = exrateService
                                    .getCalAmountValue(itemKey, new BigDecimal(tempItemValue), currencyType, mapInfo);
                            // 换算金额
                            calAmountValue = exrateValueInfo.getCalAmountValue();
                            oriAmountValue = exrateValueInfo.getOriAmountValue();

                            // 计算时所用的汇率明细ID
                            exrateRowId = exrateValueInfo.getExrateRowId();

                            // 计算时所用汇率值
                            exrateValue = exrateValueInfo.getExrateValue();
                            // 换算之后，再度校验其数值是否过长
                            BigDecimal tranferValue = null;
                            // The length check uses the calculated amount when currencyType is 2
                            // and the original amount otherwise, against the item's integer limit.
                            if (currencyType == 2) {
                                tranferValue = calAmountValue;
                            } else {
                                tranferValue = oriAmountValue;
                            }
                            int dataLength = getBigDecimalLen(tranferValue);
                            if (dataLength > length) {
                                errorMsgList
                                        .add(String.format(ResManager.loadKDString("金额换算之后数值%s超长，整数位最长为%d位，请修改",
                                                "HSASCalListService_17", "swc-hsas-business", new Object[0]),
                                                tranferValue.toString(), length));
                                continue;
                            }
                            // 日志记录操作后数据
                            logObj.set("acalamountvalue", calAmountValue);
                            logObj.set("aoriamountvalue", oriAmountValue);

                            // The log has already taken the plain amounts, so replacing them with
                            // 0 here affects only what is written to the amount columns.
                            if (isEncryp) {
                                calAmountEnp = encrypter.encode(calAmountValue + "");
                                oriAmountEnp = encrypter.encode(oriAmountValue + "");

                                calAmountValue = new BigDecimal("0");
                                oriAmountValue = new BigDecimal("0");

                            } else {
                                calAmountEnp = "";
                                oriAmountEnp = "";
                            }
                        } catch (KDBizException e) {
                            // A KDBizException from the conversion skips only this row, with a
                            // generic message.
                            errorMsgList
                                    .add(ResManager.loadKDString("金额类型值处理失败", "ItemProrationPlugin_3", "swc-hsas-formplugin", new Object[0]));
                            continue;
                        }
                    }
                    // The arrays follow placeholder order: seven values for
                    // updateItemprorationAmountSql, nine for updateAmountSql, which adds the
                    // exchange-rate id, the rate value and isnull.
                    if (isEdit) {
                        Object[] param = {calAmountValue, calAmountEnp, oriAmountValue, oriAmountEnp, resultcover, id, salaryItem};
                        amountItemProrationParams.add(param);
                    } else {
                        Object[] param = {calAmountValue, calAmountEnp, oriAmountValue, oriAmountEnp, exrateRowId, exrateValue, isNull, calId,
                                salaryItem};
                        amountcalTableParams.add(param);
                    }
                    break;
                default:
                    break;
            }
            logs.add(logObj);
        }

        // Logs are completed before updateData runs, so the before-values read there are the ones
        // stored before this save; logs that cannot be matched are dropped.
        logs = compeleteLogInfo(logs);
        // updateData runs even when errorMsgList already holds validation messages, so valid rows
        // are saved alongside the reported failures.
        updateData(currencyType, numItemProrationParams, numcalTableParams, amountItemProrationParams,
                amountcalTableParams, calTableIds, calTaskId, errorMsgList);

        // 记录项目分段情况
        CalItemOperateLogSaveTask task = new CalItemOperateLogSaveTask(logs);
        // The log task is submitted whether or not the update succeeded.
        ThreadPools.executeOnce("CalItemOperateLogSaveTask", task);

        // On success the parent view and its own parent, when present, each get donothing_refresh,
        // followed by sendFormAction from this view.
        if (errorMsgList.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "HSASCalTableList_73", "swc-hsas-formplugin", new Object[0]));
            // 刷新列表
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("donothing_refresh");
                this.getView().sendFormAction(parentView);
            }
            // 刷新明细列表
            IFormView parentParentView = parentView != null ? parentView.getParentView() : null;
            if (parentParentView != null) {
                parentParentView.invokeOperation("donothing_refresh");
                this.getView().sendFormAction(parentParentView);
            }
        } else {
            // Any message, whether from validation or from a rolled-back update, leads to the
            // operation result form, which lists all of them.
            String title = ResManager.loadKDString("保存失败", "HSASCalTableList_75",
                    "swc-hsas-formplugin", new Object[0]);
            FormShowParameter parameters = SWCShowFormServiceHelper
                    .getOperationResultParameter(ResManager.loadKDString("保存",
                            "ItemProrationPlugin_6", "swc-hsas-formplugin", new Object[0]),
                            title, errorMsgList);
            this.getView().showForm(parameters);
        }
    }

    /**
     * Values are compared with BigDecimal.compareTo, so scale does not matter: "1.50" and "1.5"
     * count as unchanged. A value loaded empty counts as 0, as a cleared cell does, and values
     * that are not numbers (text and date items, or a bad entry) are compared as text. Returns
     * false when the id is not in the snapshot.
     */
    private boolean checkDataChange(Object id, Object itemValue,
            Map<String, ItemProrationEntryInfo> rsMap) {
        ItemProrationEntryInfo item = rsMap.get(String.valueOf(id));
        if (item == null) {
            return false;
        }
        String oldText = String.valueOf(item.getItemValue() == null ? 0 : item.getItemValue());
        String newText = String.valueOf(itemValue);
        if (!SWCNumberValidateUtils.isRealNumber(oldText) || !SWCNumberValidateUtils.isRealNumber(newText)) {
            return !oldText.equals(newText);
        }
        return new BigDecimal(oldText).compareTo(new BigDecimal(newText)) != 0;
    }

    /**
     * Fills in context and before-values for the logs built in doSave. It loads the calculation
     * table entries and item proration details for the logged table and item ids and indexes them
     * by getKey, then stamps audit fields on every log. It keeps only logs that match both a table
     * entry (by table and item) and a detail (by table, item and both dates); the others are left
     * out of the returned collection.
     */
    private DynamicObjectCollection compeleteLogInfo(DynamicObjectCollection logs) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        SWCDataServiceHelper itemHelper = new SWCDataServiceHelper("hsas_itemproratedetail");

        Set<Long> itemIds = new HashSet<>(16);
        Set<Long> calIds = new HashSet<>(16);
        for (DynamicObject log : logs) {
            calIds.add(log.getLong("caltableid"));
            itemIds.add(log.getLong("salaryitem"));
        }

        Map<String, DynamicObject> itemMap = Maps.newLinkedHashMapWithExpectedSize(16);
        QFilter filters = new QFilter("id", "in", calIds);
        filters.and("hsas_caltableentry.salaryitem.id", "in", itemIds);
        String selectProperties = "id,belongperiod,caltask.id,personv.id,hsas_caltableentry.salaryitem,hsas_caltableentry.oricurrency,hsas_caltableentry.isitemproration";
        DynamicObjectCollection calObjs = calTableHelper.queryOriginalCollection(selectProperties,
                new QFilter[] {filters});
        String key = null;
        for (DynamicObject calObj : calObjs) {
            // A table-level key has no dates; for example, table 100 and item 200 give 100_200.
            key = getKey(calObj.getLong("id"), calObj.getLong("hsas_caltableentry.salaryitem"), null, null);
            itemMap.put(key, calObj);
        }

        String itemSelectProp = "id,caltableid,startdate,enddate,index,prorationtask.id,salaryitem,"
                + "textvalue,numvalue,datevalue,calamountvalue,oriamountvalue";
        filters = new QFilter("caltableid", "in", calIds);
        filters.and("salaryitem.id", "in", itemIds);
        DynamicObjectCollection itemProrObjs = itemHelper.queryOriginalCollection(itemSelectProp,
                new QFilter[] {filters});
        Map<String, DynamicObject> itemProrMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject itemProrObj : itemProrObjs) {
            // Detail keys add the formatted start and end dates so each segment of an item stays
            // distinct; a later record with the same key replaces an earlier one.
            key = getKey(itemProrObj.getLong("caltableid"), itemProrObj.getLong("salaryitem"),
                    itemProrObj.getDate("startdate"),
                    itemProrObj.getDate("enddate"));
            itemProrMap.put(key, itemProrObj);
        }

        DynamicObject tempItemObj = null;
        Long calTableId = null;
        // One user id and one timestamp are shared by every log in this save.
        String userId = RequestContext.get().getUserId();
        Date currTime = new Date();
        DynamicObjectCollection newLogs = new DynamicObjectCollection();
        for (DynamicObject log : logs) {
            log.set("resultcovertype", "manual");
            log.set("createtime", currTime);
            log.set("creator", userId);
            log.set("modifytime", currTime);
            log.set("modifier", userId);
            calTableId = log.getLong("caltableid");
            // 明细部分
            key = getKey(calTableId, log.getLong("salaryitem"), null, null);
            tempItemObj = itemMap.get(key);
            if (tempItemObj == null) {
                // 暂时不处理
                continue;
            }
            log.set("caltask", tempItemObj.getLong("caltask.id"));
            log.set("personv", tempItemObj.getLong("personv.id"));
            log.set("belongperiod", tempItemObj.getDate("belongperiod"));
            log.set("oricurrency", tempItemObj.get("hsas_caltableentry.oricurrency"));
            log.set("isitemproration", tempItemObj.getString("hsas_caltableentry.isitemproration"));

            // 记录明细与计算范围的分段情况
            key = getKey(calTableId, log.getLong("salaryitem"), log.getDate("belongstartdate"),
                    log.getDate("belongenddate"));
            // The log's dates come from the grid row, so only rows whose start and end dates equal
            // a stored detail's dates find a match here.
            tempItemObj = itemProrMap.get(key);
            if (tempItemObj == null) {
                // 暂时不处理
                continue;
            }
            log.set("belongstartdate", tempItemObj.getDate("startdate"));
            log.set("belongenddate", tempItemObj.getDate("enddate"));
            log.set("index", tempItemObj.getLong("index"));
            log.set("prorationtask", tempItemObj.getLong("prorationtask.id"));

            // The b-prefixed fields take the detail's stored values, read before the update; the
            // a-prefixed fields were set in doSave from the edited values.
            log.set("btextvalue", tempItemObj.getString("textvalue"));
            log.set("bnumvalue", tempItemObj.getBigDecimal("numvalue"));
            log.set("bdatevalue", tempItemObj.getDate("datevalue"));
            log.set("bcalamountvalue", tempItemObj.get("calamountvalue"));
            log.set("boriamountvalue", tempItemObj.get("oriamountvalue"));

            newLogs.add(log);
        }
        return newLogs;
    }

    private String getKey(Long calTableId, Long itemId, Date startDate, Date endDate) {
        // Builds calTableId_itemId and appends _start_end when a start date is given; endDate is
        // ignored when startDate is null, and a null id is formatted as the text null.
        String format = "%d_%d";
        if (startDate == null) {
            return String.format(format, calTableId, itemId);
        }
        format = "%d_%d_%s_%s";
        return String.format(format, calTableId, itemId, SWCDateTimeUtils.format(startDate),
                SWCDateTimeUtils.format(endDate));
    }

    private void updateData(int currencyType, List<Object[]> numItemProrationParams,
            List<Object[]> numcalTableParams, List<Object[]> amountItemProrationParams,
            List<Object[]> amountcalTableParams, List<Long> calTableIds,
            Long calTaskId, List<String> errorMsgList) {
        // All four batches and the table state change share one new transaction, and an empty
        // batch is skipped. Any exception marks the transaction for rollback, so none of the
        // writes are kept; it also adds one save-failed message and logs the cause. close in
        // finally ends the transaction either way.
        TXHandle txHandle = TX.requiresNew();
        try {
            if (!numItemProrationParams.isEmpty()) {
                // 更新项目分段表
                String updateItemProrationSql = updateItemprorationNumSql("num");
                // Each batch runs the same SQL once per parameter array on the SWC route.
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateItemProrationSql, numItemProrationParams);
            }

            if (!numcalTableParams.isEmpty()) {
                // 更新期间分段表
                String updateCaltableSql = updateNumSql("num");
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateCaltableSql, numcalTableParams);
            }

            if (!amountItemProrationParams.isEmpty()) {
                // 更新项目分段表
                String updateItemProrationSql = updateItemprorationAmountSql(currencyType);
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateItemProrationSql, amountItemProrationParams);
            }

            if (!amountcalTableParams.isEmpty()) {
                // 更新期间分段表
                String updateItemProrationSql = updateAmountSql(currencyType);
                SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, updateItemProrationSql, amountcalTableParams);
            }
            // 更新计算表状态为未计算，与数据更新在同一事务中
            updateCalTableState(calTableIds);
        } catch (Exception e) {
            txHandle.markRollback();
            errorMsgList.add(ResManager.loadKDString("保存失败",
                    "ItemProrationPlugin_5", "swc-hsas-formplugin", new Object[0]));
            logger.error("updateData error...", e);
        } finally {
            txHandle.close();
        }

    }

    /**
     * 更新计算表状态
     *
     * @param calTableIds the cal table ids
     */
    private void updateCalTableState(List<Long> calTableIds) {
        // Loads the tables by id, sets calstate to UNCAL with the current user and time, and saves
        // them with the same data helper. Every id in calTableIds is reset, not only tables that
        // had a changed row.
        String userId = RequestContext.get().getUserId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIds);
        DynamicObject[] objs = helper.query("id,calstate,modifier,modifytime", new QFilter[] {filter});

        for (DynamicObject dynamicObject : objs) {
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("modifier", userId);
            dynamicObject.set("calstate", CalStateEnum.UNCAL.getCode());
        }
        helper.update(objs);
    }

    /**
     * 获取数值长度
     *
     * @param value the value
     * @return int int
     */
    private int getBigDecimalLen(BigDecimal value) {
        // setScale(0, 1) uses BigDecimal rounding mode 1, ROUND_DOWN, which drops the fraction
        // toward zero, and the length of the resulting text is returned. Examples: 123.99 gives
        // 123, length 3; -5.7 gives -5, length 2, because the minus sign is counted.
        return String.valueOf(value.setScale(0, 1)).length();
    }

    /**
     * 处理核算项目分段展示格式
     *
     * @param rsList the rs list
     */
    private void rebuildEntryData(List<ItemProrationEntryInfo> rsList) {
        // 设置被项目分段覆盖行的样式
        Map<String, Map<String, List<Integer>>> cellStyleMap = new HashMap(16);
        // cellStyleMap maps the itemvalue field to a colour key whose list collects the row
        // indexes to restyle; rowIndexs is filled in the loop after it is put in the map, so the
        // map sees the additions.
        Map<String, List<Integer>> itemValue = new HashMap(16);
        List<Integer> rowIndexs = new ArrayList<>(10);
        itemValue.put("#FF682B", rowIndexs);
        cellStyleMap.put("itemvalue", itemValue);

        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // Rows are rebuilt between beginInit and endInit, and the old rows are deleted first so
        // the new rows start at index 0 and line up with the indexes collected in the loop.
        model.beginInit();

        // The field order here must match the order of values in each addRow array.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("pid");
        vs.addField("salaryitem");
        vs.addField("startdate");
        vs.addField("enddate");
        vs.addField("index");
        vs.addField("prorationtask");
        vs.addField("id");
        vs.addField("isedit");
        vs.addField("itemvalue");
        vs.addField("fieldtype");
        vs.addField("caltableid");
        int index = -1;
        for (ItemProrationEntryInfo entry : rsList) {
            index++;
            // pid and id are passed as strings; the position in rsList becomes the row index.
            vs.addRow(
                    new Object[] {String.valueOf(entry.getPid()), entry.getSalaryItem(), entry.getStartDate(),
                            entry.getEndDate(), entry.getIndex(), entry.getProrationTask(),
                            String.valueOf(entry.getId()),
                            entry.getIsEdit(), entry.getItemValue(), entry.getFieldType(), entry.getCalId()});
            // 标记结果是否确定会被项目分段覆盖
            if ("true".equals(entry.getResultcover())) {
                // getRangeProrationData sets no resultcover on period rows, and only a value of
                // "true" marks a row.
                rowIndexs.add(index);
            }
        }

        // 先清空原数据再构造数据
        model.deleteEntryData("treeentryentity");
        model.batchCreateNewEntryRow("treeentryentity", vs);

        model.endInit();
        this.getView().updateView("treeentryentity");

        // 已被核算项目分段结果覆盖的期间分段数据，变化文本字体为红色
        HSASCalListService service = new HSASCalListService();
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // setCellStyle applies the font colour, under the fc key, to the collected rows after
        // updateView, so it targets the rebuilt rows.
        service.setCellStyle(clientViewProxy, "treeentryentity", "fc", cellStyleMap);
    }

    /**
     * Update itemproration num sql string.
     *
     * @param key the key
     * @return the string
     */
    public static String updateItemprorationNumSql(String key) {
        // The key names the value column, so "num" gives fnumvalue. Placeholders in order: value,
        // result-cover flag, fid, salary item id.
        String valueField = "f" + key + "value";
        StringBuilder sb = new StringBuilder();
        sb.append(" update ").append("t_hsas_itemproratedetail").append(" set ");
        sb.append(valueField).append(" = ? ");
        sb.append(" ,fresultcover= ? ");
        sb.append(SWCConstants.NEW_LINE);
        sb.append("  where fid = ? and ").append("fsalaryitemid").append("=? ");
        return sb.toString();
    }

    /**
     * Update num sql string.
     *
     * @param key the key
     * @return the string
     */
    public static String updateNumSql(String key) {
        // Same pattern against t_hsas_caltableentry, with fisnull as the second placeholder;
        // doSave passes the calculation table id as fid.
        String valueField = "f" + key + "value";
        StringBuilder sb = new StringBuilder();
        sb.append(" update ").append("t_hsas_caltableentry").append(" set ");
        sb.append(valueField).append(" = ? ").append(",fisnull = ? ").append(SWCConstants.NEW_LINE);
        sb.append("  where fid=? and ").append("fsalaryitemid").append("=? ");
        return sb.toString();
    }

    /**
     * Update amount sql string.
     *
     * @param currencyType the currency type
     * @return the string
     */
    public static String updateAmountSql(int currencyType) {
        // Seven set placeholders (calculated and original amounts, each with an _enp text column,
        // then the exchange-rate id, the rate value and isnull), then fid and salary item id: nine
        // in all, as doSave's period-row amount arrays supply.
        StringBuilder sb = new StringBuilder();
        StringBuilder fieldSet = new StringBuilder();
        fieldSet.append("fcalamountvalue").append(" = ?").append(',');
        fieldSet.append("fcalamountvalue_enp").append(" = ?").append(',');
        fieldSet.append("foriamountvalue").append(" = ?").append(',');
        fieldSet.append("foriamountvalue_enp").append(" = ?,");

        fieldSet.append("fexrateid").append(" = ?,");
        fieldSet.append("fexratevalue").append(" = ?,");

        fieldSet.append("fisnull = ? ");

        sb.append(" update ").append("t_hsas_caltableentry").append(" set ");
        sb.append(fieldSet).append(SWCConstants.NEW_LINE);
        sb.append("  where fid=? and ").append("fsalaryitemid").append("=? ");
        return sb.toString();
    }

    /**
     * Update itemproration amount sql string.
     *
     * @param currencyType the currency type
     * @return the string
     */
    public static String updateItemprorationAmountSql(int currencyType) {
        // Four amount placeholders, then fresultcover, fid and salary item id: seven in all,
        // matching doSave's item-row amount arrays.
        StringBuilder sb = new StringBuilder();
        StringBuilder fieldSet = new StringBuilder();
        fieldSet.append("fcalamountvalue").append(" = ?").append(',');
        fieldSet.append("fcalamountvalue_enp").append(" = ?").append(',');
        fieldSet.append("foriamountvalue").append(" = ?").append(',');
        fieldSet.append("foriamountvalue_enp").append(" = ?");
        sb.append(" update ").append("t_hsas_itemproratedetail").append(" set ");
        sb.append(fieldSet);
        sb.append(" ,fresultcover= ? ");
        sb.append(SWCConstants.NEW_LINE);
        sb.append("  where fid=? and ").append("fsalaryitemid").append("=? ");
        return sb.toString();
    }

}
