/*
 * Narrows a list of finished proration tasks using criteria that the opening page stored in a
 * shared page cache, and keeps a per-row handle flag in that same cache. The cache id comes from
 * the "windowPageId" custom parameter, so the opener must write "filterParamMap" before the list
 * loads. setFilter parses that map and adds the two filters built by getCustomerFilter, which
 * first resolves candidate task ids through getEffectiveTaskList. On each page fetch, the inner
 * data provider sets default handle values, merges them with the cached "totalStateMap", and
 * writes "listMap" and "totalStateMap" back to the cache.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang3.StringUtils;

/**
 * 补发调整历史单据查询页面插件
 *
 */
public class CalProrationTaskQueryListPlugin extends SWCDataBaseList {

    private static Log logger = LogFactory.getLog(CalProrationTaskQueryListPlugin.class);

    /**
     * Handle state given to rows whose relation record has none; the same rows also get ishandle
     * "1".
     */
    private static final String HANDLE_STATUS_NEW = "3";
    
	/**
	 * 设置主列表结果集
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
        // 获取上个页面传入的参数
        IPageCache pageCache = new PageCache(
                (String) getView().getFormShowParameter().getCustomParam("windowPageId"));
        // If the opener stored no filter map, the list keeps only the filters set by
        // super.setFilter.
        String filterParamMapStr = (String) pageCache.get("filterParamMap");
        if (StringUtils.isEmpty(filterParamMapStr)) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> filterParamMap =
                (Map<String, Object>) JSONUtils.cast(filterParamMapStr, Map.class);
            Date startDate = SWCDateTimeUtils.parseDate((String) filterParamMap.get("startDate"));
            Date endDate = SWCDateTimeUtils.parseDate((String) filterParamMap.get("endDate"));

            Set<Long> fileIdSet = null;
            List<Long> calTableIdList = null;
            // Unboxing throws if "isAllFlag" is absent; the catch below then logs the error, and
            // no custom filter is added.
            boolean isAllFlag = (Boolean) filterParamMap.get("isAllFlag");

            String fileIdSetStr = (String) filterParamMap.get("fileIdSet");
            String calTableIdListStr = (String) filterParamMap.get("calTableIdList");
            // A missing id string becomes an empty collection, so getCustomerFilter skips the
            // salary-file condition and finds no effective tasks.
            if (StringUtils.isNotEmpty(fileIdSetStr)) {
                fileIdSet = (Set<Long>) JSONUtils.cast(fileIdSetStr, Set.class);
            } else {
                fileIdSet = new HashSet<>(0);
            }

            if (StringUtils.isNotEmpty(calTableIdListStr)) {
                calTableIdList = (List<Long>) JSONUtils.cast(calTableIdListStr, List.class);
            } else {
                calTableIdList = new ArrayList<>(0);
            }
            List<QFilter> filterList = getCustomerFilter(startDate, endDate, fileIdSet, calTableIdList, isAllFlag);
            for (QFilter filter : filterList) {
                e.addCustomQFilter(filter);
            }
        } catch (Exception ex) {
            // Any parse or query failure only removes the custom filters; the list still opens
            // with the base filters.
            logger.error(ex);
        }
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
	    super.filterContainerBeforeF7Select(args);
	}
	
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so that every page fetch runs through getData below.
        args.setListDataProvider(new CalProrationTaskDataProvider());
    }

    /**
     * A non-static inner class, so it can reach the enclosing view to read the "windowPageId"
     * cache id.
     */
    class CalProrationTaskDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // An empty page returns early and leaves both cached maps untouched.
            if (rows.size() == 0)
                return rows;
            // 从缓存中获取处理状态
            IPageCache pageCache = new PageCache(
                    (String) CalProrationTaskQueryListPlugin.this.getView().getFormShowParameter().getCustomParam("windowPageId"));
            String totalStateMapStr = (String) pageCache.get("totalStateMap");
            @SuppressWarnings("unchecked")
            Map<String, String> totalStateMap = null;
            if (StringUtils.isNotEmpty(totalStateMapStr)) {
                try {
                    totalStateMap = (Map<String, String>) JSONUtils.cast(totalStateMapStr, Map.class);
                } catch (IOException e) {
                    // An unparsable state map is replaced by an empty one, which is rebuilt from
                    // the current rows and overwrites the cache below.
                    totalStateMap = new HashMap<>(0);
                    logger.error(e);
                }
            } else {
                totalStateMap = new HashMap<>(0);
            }
            logger.info("data size = " + rows.size());
            Map<String, Map<String, Object>> rowMap = new HashMap<>(rows.size());
            int index = 1;
            for (DynamicObject row : rows) {
                // 无处理状态时设置默认处理状态
                if (row.getString("hsas_calprorationrel.handlestate") == null) {
                    row.set("hsas_calprorationrel.ishandle", "1");
                    row.set("hsas_calprorationrel.handlestate", HANDLE_STATUS_NEW);
                }
                // A cached flag overrides the loaded one, so a value set earlier in the session
                // survives paging; for example, with cache entry "10"->"0", row id 10 shows "0"
                // even if it loaded as "1".
                String cacheValue = totalStateMap.get(String.valueOf(row.getLong("id")));
                if (StringUtils.isNotEmpty(cacheValue)) {
                    row.set("hsas_calprorationrel.ishandle", cacheValue);
                } else { // 缓存中无数据，则填入新缓存
                    // Ids not yet seen are seeded with the row's current flag, so the map grows to
                    // cover every row viewed across pages.
                    totalStateMap.put(String.valueOf(row.getLong("id")), row.getString("hsas_calprorationrel.ishandle"));
                }
                // Keys are 1-based positions within this page and restart on every call; the third
                // row returned is "3". The opener reads each row's "id", so that is what is kept.
                rowMap.put(String.valueOf(index++), java.util.Collections.singletonMap("id", row.getLong("id")));
            }
            try {
                // listMap is overwritten on each fetch and holds only the current page, while
                // totalStateMap accumulates across fetches.
                pageCache.put("listMap", JSONUtils.toString(rowMap));
                pageCache.put("totalStateMap", JSONUtils.toString(totalStateMap));
            } catch (IOException e) {
                logger.error(e);
            }
            return rows;
        }
    }

    /**
     * 设置主列表过滤条件
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param fileIdSet 薪酬档案ID
     * @param calTableIdList 算表的ID
     * @return 返回过滤条件
     */
    private List<QFilter> getCustomerFilter(Date startDate, Date endDate, Set<Long> fileIdSet,
        List<Long> calTableIdList, boolean isAllFlag) {
        // Always returns two filters: one restricting task ids and one restricting the calculation
        // table on the relation entity.
        List<QFilter> filterList = new ArrayList<>(2);
        // Both date bounds are inclusive.
        QFilter filter = new QFilter("prorationdate", ">=", startDate);
        filter.and(new QFilter("prorationdate", "<=", endDate));
        if (!CollectionUtils.isEmpty(fileIdSet)) {
            filter.and(new QFilter("salaryfile", "in", fileIdSet));
        }
        // 过滤已完结的补发调整任务
        filter.and(new QFilter("status", "=", "C"));
        // Only the first calculation table id is used to find effective tasks; an empty list gives
        // an empty id list and therefore an "id in" condition with no values.
        List<Long> effectiveTaskIdList = CollectionUtils.isEmpty(calTableIdList) ? new ArrayList<>(0)
            : getEffectiveTaskList(filter, calTableIdList.get(0));
        // The date, salary-file and status conditions only choose the candidate tasks; from here
        // on they are replaced by the resulting id list.
        filter = new QFilter("id", "in", effectiveTaskIdList);
        QFilter calTableFilter = null;
        // With isAllFlag, rows whose relation has no caltableid are also kept; setJoinEntityPath
        // binds the or-condition to the joined relation entity.
        if (isAllFlag) {
            calTableFilter = QFilter.isNull("hsas_calprorationrel.caltableid")
                .or(new QFilter("hsas_calprorationrel.caltableid", "in", calTableIdList));
            calTableFilter.setJoinEntityPath("hsas_calprorationrel");
        } else {
            calTableFilter = new QFilter("hsas_calprorationrel.caltableid", "in", calTableIdList);
        }
        filterList.add(filter);
        filterList.add(calTableFilter);
        return filterList;
    }

    /**
     * 获取生效的补发调整任务
     * @param filter 过滤条件
     * @param caltableId 算表主键id
     * @return 返回生效的补发调整任务的ID列表
     */
    private List<Long> getEffectiveTaskList(QFilter filter, Long caltableId) {
        // The helper serves two entities in turn: tasks are queried first, then setEntityName
        // switches it to calculation tables.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationtask");
        DynamicObjectCollection prorationTaskCollection = helper.queryOriginalCollection(
            "id,prorationschv.id,prorationschv.prorationtype", new QFilter[] { filter });
        // No candidate tasks means no effective ids, and the calculation table is not loaded.
        if (CollectionUtils.isEmpty(prorationTaskCollection)) {
            return new ArrayList<>(0);
        }
        // 获取算表
        helper.setEntityName("hsas_caltable");
        DynamicObject[] calTables =
            helper.loadDynamicObjectArray(new QFilter[] { new QFilter("id", "=", caltableId) });
        // An unknown calculation table id also yields no effective tasks.
        if (calTables == null || calTables.length == 0) {
            return new ArrayList<>(0);
        }
        // 获取补发调整方案集合
        Set<Long> prorationSchemeIdSet = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(prorationTaskCollection)) {
            prorationSchemeIdSet
                .addAll(prorationTaskCollection.stream().map(task -> task.getLong("prorationschv.id")).collect(Collectors.toList()));
        }
        // 获取补发调整方案对应的工资项目记录
        Map<Long, List<DynamicObject>> prorationSchListMap =
            HandleProrationHelper.getProrationSchemeListMap(prorationSchemeIdSet);
        // 获取算表中的工资项
        DynamicObjectCollection calTableEntries = calTables[0].getDynamicObjectCollection("hsas_caltableentry");
        // The salary item ids of the table's entries are passed to filterInvalidItemProrationTask,
        // and the ids of the tasks it returns form the result.
        List<Long> effectiveSalaryItemIdList =
            calTableEntries.stream().map(calTableEntry -> calTableEntry.getLong("salaryitem.id")).collect(Collectors.toList());

        // 获取生效的补发调整
        return HandleProrationHelper
            .filterInvalidItemProrationTask(prorationTaskCollection, prorationSchListMap, effectiveSalaryItemIdList)
            .stream().map(task -> task.getLong("id")).collect(Collectors.toList());
    }
}
