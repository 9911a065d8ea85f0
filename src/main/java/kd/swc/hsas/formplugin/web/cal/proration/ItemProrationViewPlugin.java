/*
 * Builds a read-only tree of proration rows for the calculation records passed in by the parent
 * view, then writes that tree into the tree grid. initProrationList drives the work: it loads the
 * records and drops those whose proration flag (their own or their parent's) is 0 or 1. It then
 * gathers prorated items through ItemProrationHelper and builds summary and period-segment rows
 * before item-segment rows. A shared Guava table maps (record id, salary item id) to the row id
 * built for it, so each later row can find its parent; for this reason the range rows must be
 * built before the item rows. sortResultList merges both layers, and reBuildEntryEntity loads them
 * in one batch.
 */
package kd.swc.hsas.formplugin.web.cal.proration;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.proration.helper.ItemProrationHelper;
import kd.swc.hsas.business.proration.vo.ItemProrationEntryInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections.MapUtils;

public class ItemProrationViewPlugin extends AbstractFormPlugin {
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        List<Long> selectIds = (List) parameter.getCustomParam("selectRows");
        // With no selected record ids nothing is queried and the grid stays empty.
        if (SWCObjectUtils.isEmpty(selectIds)) {
            return;
        }
        initProrationList(selectIds);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeEntryGrid grid = (TreeEntryGrid) getView().getControl("entryentity");
        // Expands the tree after binding so segment rows show under their summary rows without a
        // click.
        grid.setCollapse(false);
    }

    private void initProrationList(List<Long> selectIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // Maps a parent record id (calmainid) to the ids of its loaded child records; records
        // whose calmainid is 0 all collect under key 0.
        Map<Long, List<Long>> pidAndCalIdMap = new HashMap<>(16);
        List<Long> calTableProrationIds = new ArrayList<>(10);
        FormShowParameter parameter = getView().getFormShowParameter();
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        HSASCalListHelper calListHelper = new HSASCalListHelper();
        // Display settings per salary item number (data type, scale, rounding id), used to format
        // the row values in both row layers.
        Map<String, Map<String, Object>> itemMap = calListHelper.getGridItemInfo(calTaskId, getView().getParentView().getPageId());
        HSASCalListService service = new HSASCalListService();
        int currencyType = service.getCurrencyType(calTaskId, getView());
        DynamicObject[] calTableObjs = ItemProrationHelper.getCalTableInfo(helper, selectIds, calTaskId);
        Map<Long, DynamicObject> calObjMap = new HashMap<>(calTableObjs.length);
        for (DynamicObject calTableObj : calTableObjs) {
            long pid = calTableObj.getLong("calmainid");
            long id = calTableObj.getLong("id");
            // getOrDefault followed by put creates the list the first time a parent appears and
            // reuses it after that, e.g. records 101 and 102 with calmainid 100 give {100=[101,
            // 102]}.
            List<Long> ids = pidAndCalIdMap.getOrDefault(Long.valueOf(pid), new ArrayList(10));
            ids.add(Long.valueOf(id));
            pidAndCalIdMap.put(Long.valueOf(pid), ids);
            calTableProrationIds.add(Long.valueOf(id));
            // calObjMap lets filterProrationIds read a child's flag from its parent record by id.
            calObjMap.put(Long.valueOf(id), calTableObj);
        }
        // This must run before the queries below, because calTableProrationIds narrows both the
        // item proration lookup and the entry query.
        filterProrationIds(calTableProrationIds, calTableObjs, calObjMap);
        // Keyed by (calculation record id, salary item id) and valued by the row id built for it;
        // getRangeProrationMap fills and reads it, and getItemProrationMap only reads it.
        Table<Long, Long, Long> table = HashBasedTable.create();
        List<Long> salaryItemIds = new ArrayList<>(10);
        List<Long> itemProrationIds = new ArrayList<>(10);
        Map<Long, List<Long>> calIdItemMap = new HashMap<>(16);
        HSASCalListHelper calListhelper = new HSASCalListHelper();
        // This second lookup uses the parent view's page id and feeds only the item proration
        // lookup.
        Map<String, Map<String, Object>> gridItemInfo = calListhelper.getGridItemInfo(calTaskId, getView().getParentView().getPageId());
        // Fills salaryItemIds, itemProrationIds and calIdItemMap in place; all three are empty
        // before this call and everything below depends on them.
        ItemProrationHelper.getItemProrationMap(helper, calTableProrationIds, salaryItemIds, itemProrationIds, calIdItemMap, gridItemInfo);
        QFilter allFilter = new QFilter("id", "in", calTableProrationIds);
        allFilter.and(new QFilter("hsas_caltableentry.salaryitem", "in", salaryItemIds));
        String orderBy = "hsas_caltableentry.salaryitem asc, index asc";
        // Ordering by item, then index, keeps each item's rows together; getRangeProrationMap
        // needs a parent's row for an item to come before its children's rows for that item.
        DynamicObjectCollection allCollection = ItemProrationHelper.getCalTableItemProration(helper, allFilter, orderBy);
        Map<String, Object> rangeDataMap = getRangeProrationMap(itemMap, currencyType, allCollection, table, calIdItemMap, pidAndCalIdMap);
        DynamicObject[] itemProrationDetails = ItemProrationHelper.getProrarionDetail(itemProrationIds, salaryItemIds);
        // Runs after the range step because it reads both the table and the range rows filled
        // there.
        Map<String, Object> itemDataMap = getItemProrationMap(itemMap, currencyType, itemProrationDetails, rangeDataMap, table);
        List<ItemProrationEntryInfo> rsList = sortResultList(rangeDataMap, itemDataMap);
        reBuildEntryEntity(rsList);
    }

    private void filterProrationIds(List<Long> calTableProrationIds, DynamicObject[] calTableObjs, Map<Long, DynamicObject> calObjMap) {
        for (DynamicObject dynamicObject : calTableObjs) {
            long calmain = dynamicObject.getLong("calmainid");
            // A summary record (calmainid 0) is judged by its own flag and a child by its parent's
            // flag, so a parent flagged 0 or 1 also drops all its children.
            String isproration = calmain == 0 ? dynamicObject.getString("isproration") : calObjMap.get(Long.valueOf(calmain)).getString("isproration");
            if (isproration.equals("0") || "1".equals(isproration)) {
                // Long.valueOf selects List.remove(Object), which removes by value; a plain long
                // would bind to remove(int) and treat the id as a position.
                calTableProrationIds.remove(Long.valueOf(dynamicObject.getLong("id")));
            }
        }
    }

    private List<ItemProrationEntryInfo> sortResultList(Map<String, Object> rangeDataMap, Map<String, Object> itemDataMap) {
        List<ItemProrationEntryInfo> rsList = new ArrayList<>(10);
        // These keys match the ones written by getRangeProrationMap and getItemProrationMap; a
        // renamed key would come back null.
        Map<Long, ItemProrationEntryInfo> rangeReDataMap = (Map) rangeDataMap.get("rangeMap");
        Map<Long, List<Long>> rangeReIdsMap = (Map) rangeDataMap.get("relationIdMap");
        List<Long> summaryRowIds = (List) rangeDataMap.get("summaryRowIds");
        Map<Long, ItemProrationEntryInfo> itemReDataMap = (Map) itemDataMap.get("relationDataMap");
        Map<Long, List<Long>> itemReIdsMap = (Map) itemDataMap.get("relationIdMap");
        // Item-segment rows join the range rows so that getRsList walks one id-to-row map and one
        // parent-to-children map, starting from the summary row ids.
        rangeReDataMap.putAll(itemReDataMap);
        rangeReIdsMap.putAll(itemReIdsMap);
        ItemProrationHelper.getRsList(summaryRowIds, rangeReDataMap, rangeReIdsMap, rsList);
        return rsList;
    }

    private Map<String, Object> getRangeProrationMap(Map<String, Map<String, Object>> itemMap, int currencyType, DynamicObjectCollection allCollection, Table<Long, Long, Long> table, Map<Long, List<Long>> calIdItemMap, Map<Long, List<Long>> pidAndCalIdMap) {
        Map<String, Object> rsMap = new HashMap<>(16);
        Map<Long, List<Long>> relationIdMap = new HashMap<>(16);
        Map<Long, ItemProrationEntryInfo> rangeMap = new HashMap<>(16);
        // Generated ids of rows that have no parent record; they become the roots of the tree.
        List<Long> summaryRowIds = new ArrayList(10);
        Object itemValue = null;
        List<DynamicObject> showList = filterShowList(allCollection, calIdItemMap, pidAndCalIdMap);
        for (DynamicObject obj : showList) {
            long caltableId = obj.getLong("id");
            long itemId = obj.getLong("hsas_caltableentry.salaryitem.id");
            String itemNum = obj.getString("hsas_caltableentry.salaryitem.number");
            long position = obj.getLong("position.id");
            // Range rows get fresh ids from ItemProrationHelper instead of the record id, since
            // one record yields one row per salary item.
            long entryId = ItemProrationHelper.getProrationId();
            long calmain = obj.getLong("calmainid");
            long pid = 0;
            // A missing item number yields null settings, which the MapUtils getters turn into
            // null, 0 and 0.
            Map<String, Object> itemDataMap = MapUtils.getMap(itemMap, itemNum);
            String fieldType = MapUtils.getString(itemDataMap, "dataType");
            int scale = MapUtils.getIntValue(itemDataMap, "scale");
            long dataroundId = MapUtils.getLongValue(itemDataMap, "dataroundId");
            // Passes the entry column prefix used by this query's field names; getItemProrationMap
            // passes an empty prefix for its flat detail rows.
            itemValue = ItemProrationHelper.getItemValue(currencyType, fieldType, scale, obj, dataroundId, "hsas_caltableentry.");
            String index;
            if (calmain == 0) {
                pid = calmain;
                index = ResManager.loadKDString("汇总", "ItemProrationPlugin_0", "swc-hsas-formplugin", new Object[0]);
                summaryRowIds.add(Long.valueOf(entryId));
            } else {
                // A child's parent is the row built earlier for its calmainid and the same item;
                // e.g. table(100, 7) = E1 makes this row's pid E1.
                pid = table.get(Long.valueOf(calmain), Long.valueOf(itemId)).longValue();
                index = ResManager.loadKDString("期间分段", "ItemProrationPlugin_1", "swc-hsas-formplugin", new Object[0]) + obj.get("index");
            }
            ItemProrationEntryInfo entryInfo = new ItemProrationEntryInfo();
            entryInfo.setId(Long.valueOf(entryId));
            entryInfo.setPid(Long.valueOf(pid));
            entryInfo.setPerson(Long.valueOf(obj.getLong("person.id")));
            entryInfo.setDepartment(Long.valueOf(obj.getLong("department.id")));
            entryInfo.setPosition(Long.valueOf(position));
            entryInfo.setItemValue(itemValue);
            entryInfo.setProrationTask("-");
            entryInfo.setIndex(index);
            entryInfo.setSalaryItem(Long.valueOf(itemId));
            entryInfo.setStartDate(obj.getDate("belongstartdate"));
            entryInfo.setEndDate(obj.getDate("belongenddate"));
            entryInfo.setCalId(Long.valueOf(caltableId));
            entryInfo.setSalaryFile(Long.valueOf(obj.getLong("salaryfile.id")));
            // Groups row ids by parent id; all summary rows collect under 0.
            List<Long> childIds = relationIdMap.getOrDefault(Long.valueOf(pid), new ArrayList(10));
            childIds.add(Long.valueOf(entryId));
            relationIdMap.put(Long.valueOf(pid), childIds);
            // Registers this row so that later children and item-segment details for the same
            // record and item can find it as their parent.
            table.put(Long.valueOf(caltableId), Long.valueOf(itemId), Long.valueOf(entryId));
            rangeMap.put(Long.valueOf(entryId), entryInfo);
        }
        rsMap.put("rangeMap", rangeMap);
        rsMap.put("relationIdMap", relationIdMap);
        rsMap.put("summaryRowIds", summaryRowIds);
        return rsMap;
    }

    // Keeps only rows whose salary item is prorated in one of the related calculation records.
    private List<DynamicObject> filterShowList(DynamicObjectCollection allCollection, Map<Long, List<Long>> calIdItemMap, Map<Long, List<Long>> pidAndCalIdMap) {
        List<DynamicObject> showList = new ArrayList<>(10);
        for (DynamicObject obj : allCollection) {
            long calmain = obj.getLong("calmainid");
            long caltableId = obj.getLong("id");
            long itemId = obj.getLong("hsas_caltableentry.salaryitem.id");
            String isproration = obj.getString("isproration");
            // Child record: keep the row when any record under the same parent has this item in
            // calIdItemMap.
            if (calmain != 0) {
                List<Long> childIds = pidAndCalIdMap.get(Long.valueOf(calmain));
                if (SWCObjectUtils.isEmpty(childIds)) {
                    continue;
                } else {
                    boolean flag = false;
                    Iterator<Long> it = childIds.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Long calId = it.next();
                        List<Long> itemIds = calIdItemMap.get(calId);
                        if (itemIds != null && itemIds.contains(Long.valueOf(itemId))) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        continue;
                    }
                }
            } else if (!isproration.equals("2")) {
                List<Long> childIds2 = pidAndCalIdMap.get(Long.valueOf(caltableId));
                if (SWCObjectUtils.isEmpty(childIds2)) {
                    continue;
                } else {
                    boolean flag2 = false;
                    Iterator<Long> it2 = childIds2.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        Long calId2 = it2.next();
                        List<Long> itemIds2 = calIdItemMap.get(calId2);
                        if (itemIds2 != null && itemIds2.contains(Long.valueOf(itemId))) {
                            flag2 = true;
                            break;
                        }
                    }
                    if (!flag2) {
                        continue;
                    }
                }
            } else {
                // Summary record flagged 2: only its own entry in calIdItemMap counts.
                List<Long> itemIds3 = calIdItemMap.get(Long.valueOf(caltableId));
                if (itemIds3 == null || !itemIds3.contains(Long.valueOf(itemId))) {
                    continue;
                }
            }
            showList.add(obj);
        }
        return showList;
    }

    private Map<String, Object> getItemProrationMap(Map<String, Map<String, Object>> itemMap, int currencyType, DynamicObject[] itemProrationDetails, Map<String, Object> rangeDataMap, Table<Long, Long, Long> table) {
        Map<String, Object> itemProrationMap = new HashMap<>(16);
        Map<Long, List<Long>> relationIdMap = new HashMap<>(16);
        Map<Long, ItemProrationEntryInfo> relationMap = new HashMap<>(16);
        Map<Long, ItemProrationEntryInfo> parentMap = (Map) rangeDataMap.get("rangeMap");
        for (DynamicObject itemProration : itemProrationDetails) {
            // Item-segment rows keep their detail id as the row id, unlike range rows, which get
            // generated ids.
            long entryId = itemProration.getLong("id");
            long itemId = itemProration.getLong("salaryitem.id");
            String itemNum = itemProration.getString("salaryitem.number");
            long calTableId = itemProration.getLong("caltableid");
            String index = ResManager.loadKDString("项目分段", "ItemProrationPlugin_2", "swc-hsas-formplugin", new Object[0]) + itemProration.getInt("index");
            // The parent is the range row built for this detail's record and item.
            long parentId = table.get(Long.valueOf(calTableId), Long.valueOf(itemId)).longValue();
            long person = 0;
            Long salaryfile = 0L;
            Long department = 0L;
            Long position = 0L;
            String prorationtask = itemProration.getString("prorationtask.id");
            ItemProrationEntryInfo parentEntryInfo = parentMap.get(Long.valueOf(parentId));
            // Person, salary file, department and position come from the parent row; without a
            // parent they stay 0.
            if (!SWCObjectUtils.isEmpty(parentEntryInfo)) {
                person = parentEntryInfo.getPerson().longValue();
                salaryfile = parentEntryInfo.getSalaryFile();
                department = parentEntryInfo.getDepartment();
                position = parentEntryInfo.getPosition();
            }
            Map<String, Object> itemDataMap = MapUtils.getMap(itemMap, itemNum);
            String fieldType = MapUtils.getString(itemDataMap, "dataType");
            int scale = MapUtils.getIntValue(itemDataMap, "scale");
            long dataroundId = MapUtils.getLongValue(itemDataMap, "dataroundId");
            Object itemValue = ItemProrationHelper.getItemValue(currencyType, fieldType, scale, itemProration, dataroundId, "");
            ItemProrationEntryInfo entryInfo = new ItemProrationEntryInfo();
            entryInfo.setId(Long.valueOf(entryId));
            entryInfo.setPid(Long.valueOf(parentId));
            entryInfo.setPerson(Long.valueOf(person));
            entryInfo.setDepartment(department);
            entryInfo.setPosition(position);
            entryInfo.setItemValue(itemValue);
            entryInfo.setProrationTask(prorationtask);
            entryInfo.setIndex(index);
            entryInfo.setSalaryItem(Long.valueOf(itemId));
            entryInfo.setStartDate(itemProration.getDate("startdate"));
            entryInfo.setEndDate(itemProration.getDate("enddate"));
            entryInfo.setSalaryFile(salaryfile);
            relationMap.put(Long.valueOf(entryId), entryInfo);
            // Groups item rows under their range row id for the tree walk in getRsList.
            List<Long> relationList = relationIdMap.getOrDefault(Long.valueOf(parentId), new ArrayList(10));
            relationList.add(Long.valueOf(entryId));
            relationIdMap.put(Long.valueOf(parentId), relationList);
        }
        itemProrationMap.put("relationDataMap", relationMap);
        itemProrationMap.put("relationIdMap", relationIdMap);
        return itemProrationMap;
    }

    private void reBuildEntryEntity(List<ItemProrationEntryInfo> list) {
        IDataModel dataModel = getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // The rows are created between beginInit and endInit, and the grid is refreshed only after
        // endInit.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // Columns are declared in the same order as the values in each addRow array; changing one
        // list without the other shifts values into the wrong fields.
        vs.addField("id", new Object[0]);
        vs.addField("pid", new Object[0]);
        vs.addField("person", new Object[0]);
        vs.addField("salaryfile", new Object[0]);
        vs.addField("department", new Object[0]);
        vs.addField("position", new Object[0]);
        vs.addField("salaryitem", new Object[0]);
        vs.addField("startdate", new Object[0]);
        vs.addField("enddate", new Object[0]);
        vs.addField("index", new Object[0]);
        vs.addField("prorationtask", new Object[0]);
        vs.addField("itemvalue", new Object[0]);
        for (ItemProrationEntryInfo entryInfo : list) {
            vs.addRow(new Object[]{entryInfo.getId(), entryInfo.getPid(), entryInfo.getPerson(), entryInfo.getSalaryFile(), entryInfo.getDepartment(), entryInfo.getPosition(), entryInfo.getSalaryItem(), entryInfo.getStartDate(), entryInfo.getEndDate(), entryInfo.getIndex(), entryInfo.getProrationTask(), entryInfo.getItemValue()});
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        getView().updateView("entryentity");
    }
}
