/*
 * List plugin for choosing calc result tables. setFilter limits the rows to those with calmainid
 * 0, and for users without all-org permission also to their permitted orgs plus the admin orgs and
 * employee groups returned by the permission service. Row data comes from
 * OnHoldCaltableF7Provider. On a row click, the plugin queries calc task names only for selected
 * ids that are not yet in the page cache. It merges the new names with the cached ones, writes
 * each name into the selected row's bill number, and saves the merged map back to the cache. The
 * cache entry is removed when the page is released.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

/**
 *核算结果表F7列表插件
 *
 *
 */
public class OnHoldCaltableF7List extends SWCCoreBaseBillList implements ItemClickListener {

    /**
     * Page-cache key for the map from calc result table id (as text) to calc task name;
     * listRowClick, mergeQueryResultMap and pageRelease all use it.
     */
    private static final String QUERY_RESULT_MAP = "queryResultMap";
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> list = e.getQFilters();
        // This filter is added before the permission check, so every user sees only rows whose
        // calmainid is 0.
        list.add(new QFilter("calmainid", "=", 0L));
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(userId);
        // Users with all-org permission return here and get none of the org, admin-org or
        // employee-group filters.
        if(hasPermOrgResult.hasAllOrgPerm()) {
            return;
        }
        List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
        list.add(new QFilter("org", "in", orgList));

        // Both permission-service calls pass the same user, permission item and entity arguments;
        // their results are cast to a raw Set and used directly as values of "in" filters.
        Set<Long> empgrpSet = (Set)SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSPermService", "getEmpgrpSetByPermItem", new Object[]{userId, "/UHMBBGZQ65X", "hsas_caltablelist", "47150e89000000ac"});
        Set<Long> adminOrgSet = (Set)SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSPermService", "getAdminOrgSetByPermItem",
                new Object[]{userId, "/UHMBBGZQ65X", "hsas_caltablelist", "47150e89000000ac", true});
        // The admin-org and employee-group filters are both added, so a row must match both of
        // them and the org filter.
        QFilter adminOrgFilter = new QFilter("adminorg", "in", adminOrgSet);
        list.add(adminOrgFilter);
        QFilter empgroupFilter = new QFilter("salaryfile.empgroup.id", "in", empgrpSet);
        list.add(empgroupFilter);
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default data provider with the one that fills in the net salary item name
        // and amount text for each row.
        args.setListDataProvider(new OnHoldCaltableF7Provider());
    }

    /**
     * listRowClick 事件
     * @param evt 行点击事件
     */
    public void listRowClick(ListRowClickEvent evt) {
        // The event is cancelled, and the selected rows then get their bill numbers from the steps
        // below.
        evt.setCancel(true);
        SWCPageCache pageCache = new SWCPageCache(getView());
        Map<String, String> queryResultMap = pageCache.get(QUERY_RESULT_MAP, Map.class);

        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        // 需要查询的行：缓存中没有的行
        List<ListSelectedRow> needQueryList = getNeedQueryRowList(queryResultMap, listSelectedRowCollection);
        // 获取需要查询的核算结果表id
        List<Long> queryIdList = getQueryIdList(needQueryList);
        // 查询核算结果表id与核算任务名称
        Map<String, String> queryMap = getQueryResultMap(queryIdList);
        // Merging before setSelectRowInfo lets rows that were already cached find their task name
        // too, because only uncached rows were queried. For example, cache {1:A}, select rows 1
        // and 2: only 2 is queried, giving {2:B}, and the merge makes {1:A, 2:B}.
        mergeQueryResultMap(pageCache, queryMap);
        // set bill no
        setSelectRowInfo(listSelectedRowCollection, queryMap);
        // 更新缓存的查询结果
        pageCache.put(QUERY_RESULT_MAP, queryMap);
    }

    /**
     * Each selected row's bill number is set to the task name found under its primary key as text;
     * if the key is not in the map, the bill number is set to null.
     */
    protected void setSelectRowInfo(ListSelectedRowCollection listSelectedRowCollection, Map<String, String> queryMap) {
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            String id = String.valueOf(primaryKeyValue);
            String personEmpnumber = queryMap.get(id);

            listSelectedRow.setBillNo(personEmpnumber);
        }
    }

    /**
     * 合并缓存查询的数据
     * @param pageCache 页面缓存
     * @param queryMap  查询map
     */
    protected void mergeQueryResultMap(SWCPageCache pageCache, Map<String, String> queryMap) {
        // Only keys missing from queryMap are copied from the cache, so freshly queried names win
        // over cached ones for the same id.
        Map<String, String> cacheQueryResultMap = pageCache.get(QUERY_RESULT_MAP, Map.class);
        if (cacheQueryResultMap != null) {
            Iterator<Map.Entry<String, String>> iterator = cacheQueryResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                // 缓存的数据放入查询数据，进行合并
                if (!queryMap.containsKey(key)) {
                    String personEmpnumber = next.getValue();
                    queryMap.put(key, personEmpnumber);
                }
            }
        }
    }

    /**
     * 获取将要查询的数据
     * @param queryIdList 查询的id集合
     * @return 查询集合
     */
    protected Map<String, String> getQueryResultMap(List<Long> queryIdList) {
        QFilter filter = new QFilter("id", "in", queryIdList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] queryResult =
                helper.query("id,caltask", new QFilter[] {filter});
        Map<String, String> queryMap = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dynamicObject : queryResult) {
            long id = dynamicObject.getLong("id");
            // Only "id,caltask" is selected; the task name is read through the loaded caltask
            // reference.
            String taskName = dynamicObject.getString("caltask.name");
            sb.setLength(0);

            // Keys are ids as decimal text, so they match the String.valueOf(primaryKey) lookups
            // in setSelectRowInfo and getNeedQueryRowList.
            queryMap.put(String.valueOf(id), taskName);
        }
        return queryMap;
    }

    protected List<Long> getQueryIdList(List<ListSelectedRow> needQueryList) {
        List<Long> queryIdList = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : needQueryList) {
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            // The primary key is converted through its text form; a key that is not numeric throws
            // NumberFormatException here.
            Long id = Long.valueOf(String.valueOf(primaryKeyValue));
            queryIdList.add(id);
        }
        return queryIdList;
    }

    protected List<ListSelectedRow> getNeedQueryRowList(Map<String, String> queryResultMap,
                                                        ListSelectedRowCollection listSelectedRowCollection) {
        List<ListSelectedRow> needQueryList = new ArrayList<>(10);
        // When the cache is null or empty, every selected row is queried.
        if (!CollectionUtils.isEmpty(queryResultMap)) {
            for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                String id = String.valueOf(primaryKeyValue);
                // 如果之前没有查过，则将需要查询的ID加入到数组中
                if (!queryResultMap.containsKey(id)) {
                    needQueryList.add(listSelectedRow);
                }
            }
        } else {
            // 缓存中无数据，全部需要查询
            needQueryList.addAll(listSelectedRowCollection);
        }
        return needQueryList;
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Removing the entry when the page is released means the next session of this page starts
        // with an empty cache.
        SWCPageCache pageCache = new SWCPageCache(getView());
        // 离开清除缓存的查询结果
        pageCache.remove(QUERY_RESULT_MAP);
    }
}
