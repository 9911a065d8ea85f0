/*
 * Backs the list of salary item operation logs for one calculation task. The list is limited to
 * the task passed in as "taskId", and the organization and salary item pickers are limited by the
 * user's permissions. Before each page is packaged, salary items, log records and calculation
 * tables are loaded in three batched queries. Rows whose calculation table the user may not see
 * are dropped, and the before and after values are rewritten as display text based on each item's
 * data type and precision. Each row's proration flag and scale are saved as JSON in the page
 * cache, and packageData reads them back for the "index" and "addvalue" columns, so
 * beforePackageData must run first for the same page.
 */
package kd.swc.hsas.formplugin.web.cal.log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class CalItemOperateLogList extends SWCDataBaseList {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Each filter field gets its own picker restriction, and other fields are left
        // unrestricted.
        switch (args.getFieldName()) {
            case "hsas_caltable.org.name": {
                HasPermOrgResult hasPermOrgResult = HSASPermissionServiceHelper.getPermOrgs("hsas_calitemoperatelog");
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    // The "range" parameter is only set when the user lacks all-organization
                    // permission, so users with full permission see every organization.
                    args.getCustomParams().put("range", hasPermOrgResult.getHasPermOrgs());
                }
                break;
            }
            case "salaryitem.name": {
                QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilterByOrgPerm("/UHMBBGZQ65X",
                    "hsas_calitemoperatelog", "47150e89000000ac", "hsbs_salaryitem");
                // The helper can return null, and then no extra filter is added to the salary item
                // picker.
                if (orgFilter != null) {
                    args.addCustomQFilter(orgFilter);
                }
                break;
            }
            default:
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The opener must pass the task id as a Long under "taskId", and only logs whose caltask
        // equals it are listed.
        Long taskId = (Long)getView().getFormShowParameter().getCustomParam("taskId");
        QFilter taskFilter = new QFilter("caltask", "=", taskId);
        e.addCustomQFilter(taskFilter);
    }


    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        // Ids are gathered in one pass so each related entity is fetched with a single "in" query
        // instead of one query per row.
        DynamicObjectCollection coll = event.getPageData();
        Set<Long> itemIds = new HashSet<>(coll.size());
        Set<Long> itemLogIds = new HashSet<>(coll.size());
        Set<Long> caltableIds = new HashSet<>(coll.size());

        for (DynamicObject obj : coll) {
            itemIds.add(obj.getLong("salaryitem.id"));
            itemLogIds.add(obj.getLong("id"));
            caltableIds.add(obj.getLong("hsas_caltable.id"));
        }

        // 查询薪酬项目
        Map<Long,DynamicObject> itemMap = this.getItemMap(itemIds);
        // 查询日志表
        Map<Long,DynamicObject> itemLogMap = this.getItemLogMap(itemLogIds);
        // 查询计算表
        Map<Long,DynamicObject> caltableMap = this.getCaltableMap(caltableIds);

        // 缓存 itemlog的isitemproration
        Map<String,String> itemLogInfo = new HashMap<>(coll.size());

        // 缓存 薪酬项目的精度
        Map<String,String> itemScaleInfo = new HashMap<>(coll.size());

        // The date pattern comes from the current user's format settings, so date values appear
        // the way the user has configured.
        Format format = FormatFactory.get(FormatTypes.Date).getFormat(getFormat());


        // Rejected rows are collected and removed after the loop, so the collection is not changed
        // while it is being iterated.
        DynamicObjectCollection removeDatas = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : coll) {
            // A calculation table is missing from caltableMap when the permission filter excluded
            // it, so its log rows are hidden from this page.
            if (!caltableMap.containsKey(dynamicObject.getLong("hsas_caltable.id"))) {
                removeDatas.add(dynamicObject);
                continue;
            }
            String bvalue = "";
            String avalue = "";

            DynamicObject itemLog = itemLogMap.get(dynamicObject.getLong("id"));
            DynamicObject salaryItem = itemMap.get(dynamicObject.getLong("salaryitem.id"));
            DynamicObject caltable = caltableMap.get(dynamicObject.getLong("hsas_caltable.id"));
            boolean bIsNull = itemLog.getBoolean("bisnull");
            boolean aIsNull = itemLog.getBoolean("aisnull");
            String showType = salaryItem.getString("datatype.showtype");
            int scale = salaryItem.getInt("dataprecision.scale");
            String isProration = dynamicObject.getString("hsas_caltable.isproration");
            // A nonzero calmainid or an item-level proration log replaces the table's flag with a
            // single space, which is never "0", so dealIndex takes its other branches for these
            // rows.
            if (caltable.getLong("calmainid") != 0 || itemLog.getBoolean("isitemproration")) {
                isProration = " ";
            }

            // Numeric values are rounded HALF_UP to the item's precision. For example, with scale
            // 2, 2.345 becomes "2.35", and 3.1 becomes "3.10".
            switch (showType) {
                case "num":
                case "int":
                    if (!bIsNull) {
                        bvalue = itemLog.getBigDecimal("bnumvalue").setScale(scale, RoundingMode.HALF_UP).toString();
                    }
                    if (!aIsNull) {
                        avalue = itemLog.getBigDecimal("anumvalue").setScale(scale, RoundingMode.HALF_UP).toString();
                    }
                    break;
                // Amounts show the original amount fields, although the calculated amount fields
                // are also queried.
                case "amount":
                    if (!bIsNull) {
                        bvalue = itemLog.getBigDecimal("boriamountvalue").setScale(scale, RoundingMode.HALF_UP).toString();
                    }
                    if (!aIsNull) {
                        avalue = itemLog.getBigDecimal("aoriamountvalue").setScale(scale, RoundingMode.HALF_UP).toString();
                    }
                    break;
                // Text values are copied as they are, without checking the bisnull or aisnull
                // flags.
                case "text":
                    bvalue = itemLog.getString("btextvalue");
                    avalue = itemLog.getString("atextvalue");
                    break;
                // Dates are checked for null on the date value itself rather than on the bisnull
                // or aisnull flags.
                case "date":
                    if (itemLog.getDate("bdatevalue") != null) {
                        bvalue = format.format(itemLog.getDate("bdatevalue"));
                    }
                    if (itemLog.getDate("adatevalue") != null) {
                        avalue = (String)format.format(itemLog.getDate("adatevalue"));
                    }
                    break;
                // Boolean values are stored in the text fields and read back as booleans, then
                // shown as a localized yes or no.
                case "bool":

                    if (!bIsNull) {
                        bvalue = itemLog.getBoolean("btextvalue") ? ResManager.loadKDString("是", "CalItemOperateLogList_1", "swc-hsas-formplugin", new Object[0]) : ResManager.loadKDString("否", "CalItemOperateLogList_2", "swc-hsas-formplugin", new Object[0]);
                    }
                    if (!aIsNull) {
                        avalue = itemLog.getBoolean("atextvalue") ? ResManager.loadKDString("是", "CalItemOperateLogList_1", "swc-hsas-formplugin", new Object[0]) : ResManager.loadKDString("否", "CalItemOperateLogList_2", "swc-hsas-formplugin", new Object[0]);
                    }
                    break;
                // Any other display type leaves both values as empty strings.
                default:
                    break;
            }

            // The row's own fields are overwritten, so the list columns show the formatted strings
            // instead of the raw stored values.
            dynamicObject.set("hsas_caltable.isproration", isProration);
            dynamicObject.set("btextvalue", bvalue);
            dynamicObject.set("atextvalue", avalue);

            // The keys are the row id as a string, matching how packageData reads the id, so the
            // lookups in dealIndex and dealAddValue find these entries.
            itemLogInfo.put(dynamicObject.getString("id"), itemLog.getString("isitemproration"));
            itemScaleInfo.put(dynamicObject.getString("id"), String.valueOf(scale));
        }
        coll.removeAll(removeDatas);
        // Both maps are stored under fixed keys and replaced on every page load, so the cached
        // values always describe the current page.
        getPageCache().put("itemLogInfo", SWCBaseUtils.pojo2Json(itemLogInfo));
        getPageCache().put("itemScaleInfo", SWCBaseUtils.pojo2Json(itemScaleInfo));
    }

    @Override
    public void packageData(PackageDataEvent e) {

        // This runs once per cell, and only the "index" and "addvalue" columns get custom text.
        ColumnDesc col = (ColumnDesc)e.getSource();
        String key = col.getKey();
        DynamicObject dynamicObject = e.getRowData();
        String id = dynamicObject.getString("id");
        switch (key) {
            case "index": {
                this.dealIndex(id, dynamicObject, e);
                break;
            }
            case "addvalue": {
                this.dealAddValue(id, dynamicObject, e);
                break;
            }
            default: {

                break;
            }
        }
    }

    /**
     * A zero addvalue keeps the default formatting. A nonzero value is rounded HALF_UP to the
     * item's cached scale, so 12.3456 with scale "2" becomes "12.35". If no scale is cached for
     * the row, the default formatting is kept.
     */
    private void dealAddValue(String id, DynamicObject dynamicObject, PackageDataEvent e) {
        BigDecimal addValue = dynamicObject.getBigDecimal("addvalue");
        if (addValue.compareTo(BigDecimal.ZERO) != 0) {
            Map<String, String> itemScaleInfo = (Map<String, String>) new SWCPageCache(getView()).get("itemScaleInfo", Map.class);
            if (!SWCStringUtils.isEmpty(itemScaleInfo.get(id))) {
                int scale = Integer.parseInt(itemScaleInfo.get(id));
                e.setFormatValue(addValue.setScale(scale, RoundingMode.HALF_UP).toString());
            }
        }
    }

    /**
     * An empty table flag gives "item segment N" when the cached item proration flag is "1", and
     * "period segment N" otherwise. A flag of "0" shows "-", and any other non-empty flag,
     * including the single space set earlier, shows "summary".
     */
    private void dealIndex(String id, DynamicObject dynamicObject, PackageDataEvent e) {
        Map<String, String> itemLogInfo = (Map<String, String>) new SWCPageCache(getView()).get("itemLogInfo", Map.class);
        String isProration = dynamicObject.getString("hsas_caltable.isproration");
        String isItemProration = itemLogInfo.get(id);
        String index = dynamicObject.getString("index");
        if (SWCStringUtils.isEmpty(isProration)) {
            if (SWCStringUtils.equals(isItemProration, "1")) {
                e.setFormatValue(String.format(ResManager.loadKDString("项目分段%s", "CalItemOperateLogList_3", "swc-hsas-formplugin", new Object[0]), index));
            } else {
                e.setFormatValue(String.format(ResManager.loadKDString("期间分段%s", "CalItemOperateLogList_4", "swc-hsas-formplugin", new Object[0]), index));
            }
        } else {
            if (SWCStringUtils.equals(isProration, "0")) {
                e.setFormatValue("-");
            } else {
                e.setFormatValue(ResManager.loadKDString("汇总", "CalItemOperateLogList_0", "swc-hsas-formplugin", new Object[0]));
            }
        }
    }


    /**
     * The items are loaded with only their id, display type and precision, and keyed by id. Ids
     * that are not found simply have no entry in the map.
     */
    private Map<Long, DynamicObject> getItemMap(Set<Long> itemIds) {
        Map<Long,DynamicObject> itemMap = new HashMap<>(16);
        QFilter filter = new QFilter("id","in",itemIds);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObjectCollection salaryItemColl = serviceHelper.queryColl("id, datatype.showtype, dataprecision.scale", new QFilter[]{filter}, "");
        salaryItemColl.forEach(item -> {
                DynamicObject object = itemMap.put(item.getLong("id"), item);
        });
        return itemMap;
    }

    /**
     * Both the before and after value columns are fetched, along with the null flags and the item
     * proration flag that beforePackageData needs.
     */
    private Map<Long, DynamicObject> getItemLogMap(Set<Long> itemLogIds) {
        Map<Long,DynamicObject> itemMap = new HashMap<>(16);
        QFilter filter = new QFilter("id","in",itemLogIds);
        String selectField = "id, bisnull,btextvalue,bdatevalue, bnumvalue,bcalamountvalue,boriamountvalue,aisnull," +
                "atextvalue,adatevalue,anumvalue,acalamountvalue,aoriamountvalue,isitemproration";
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calitemoperatelog");
        DynamicObjectCollection itemLogColl = serviceHelper.queryColl(selectField, new QFilter[]{filter}, "");
        itemLogColl.forEach(obj -> {
                    DynamicObject object = itemMap.put(obj.getLong("id"), obj);
                });
        return itemMap;
    }

    /**
     * The id list is combined with the permission filter, so only tables the user may see come
     * back. Their absence from this map is what makes beforePackageData drop the row.
     */
    private Map<Long, DynamicObject> getCaltableMap(Set<Long> caltableIds) {
        QFilter permissionFilter = buildPermFilter();
        Map<Long,DynamicObject> caltableMap = new HashMap<>(caltableIds.size());
        QFilter filter = new QFilter("id","in",caltableIds);
        filter.and(permissionFilter);
        String selectField = "id, calmainid, org, adminorg, salaryfilev.empgroup";
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObjectCollection caltableColl = serviceHelper.queryColl(selectField, new QFilter[]{filter}, "");
        caltableColl.forEach(obj -> {
                    DynamicObject object = caltableMap.put(obj.getLong("id"), obj);
                });
        return caltableMap;
    }

    /**
     * Users without all-organization permission must match the permitted organization, admin
     * organization and employee group together. Users with full permission are filtered only by
     * the employee groups of the application.
     */
    private QFilter buildPermFilter() {
        QFilter permissionFilter;
        HasPermOrgResult hasPermOrgResult = HSASPermissionServiceHelper.getPermOrgs("hsas_calitemoperatelog");
        List<Long> empGroupIds = HSASPermissionServiceHelper.getEmpgroupByAppNumber();
        if(!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();

            //有权限的管理组织
            Set<Long> adminOrgIds = HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_calitemoperatelog");
            //有权限的人员组
            Set<Long> idsByPerson = HSASPermissionServiceHelper.getEmpgrpSetByPermItem("hsas_calitemoperatelog");

            // The application's employee groups are intersected with the groups allowed for this
            // log. For example, [1, 2, 3] against {2, 3, 4} keeps [2, 3].
            empGroupIds = empGroupIds.stream().filter(item -> idsByPerson.contains(item)).collect(Collectors.toList());

            permissionFilter = new QFilter("org.id", "in", orgIds);
            permissionFilter.and("adminorg.id", "in", adminOrgIds);
            permissionFilter.and("salaryfilev.empgroup.id", "in", empGroupIds);
        } else {
            permissionFilter = new QFilter("salaryfilev.empgroup.id", "in", empGroupIds);
        }
        return  permissionFilter;
    }

    /**
     * Only the date pattern is set on the format object, taken from the "dateFormat" entry of the
     * current user's format settings.
     */
    private FormatObject getFormat() {
        IInteService inteService = (IInteService) ServiceFactory.getService(IInteService.class);
        Map<String,Object> userFormat = inteService.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
        FormatObject result = new FormatObject();
        result.setDateFormat(new DateFormatObject(userFormat.get("dateFormat").toString()));
        return result;
    }

}
