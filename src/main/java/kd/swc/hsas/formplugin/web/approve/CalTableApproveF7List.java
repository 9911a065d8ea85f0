/*
 * Labels the selected rows of a salary detail list with each person's name and employee number,
 * fetched from hsas_caltable. On a row click it finds which selected keys have no label in the
 * page cache and queries only those. It then merges the earlier cached labels into the fresh
 * result, writes each label into its row's bill number, and stores the merged map back under
 * queryResultMap. The cache thus grows across clicks, so repeat selections need no new query, and
 * it is removed when the page is released.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 
 * 薪资明细F7列表，选中行时显示人员姓名及工号
 *
 */
public class CalTableApproveF7List extends AbstractListPlugin implements ItemClickListener {

    public void listRowClick(ListRowClickEvent evt) {
        // The row click event is cancelled, and this handler does its own work on the selection.
        evt.setCancel(true);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Labels are keyed by the string form of the primary key, so every lookup here and in
        // setSelectRowInfo uses String.valueOf of the key.
        Map<String, String> queryResultMap = (Map<String, String>)pageCache.get("queryResultMap", Map.class);
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        // 需要查询的选择数据行
        List<ListSelectedRow> needQueryList = getNeedQueryRowList(queryResultMap, listSelectedRowCollection);
        // When every selected row is already cached, this list is empty and the query receives an
        // empty id list.
        List<Long> queryIdList = getQueryIdList(needQueryList);
        // 已经查询到的结果
        Map<String, String> queryMap = getQueryResultMap(queryIdList);
        // 将pageCache中已经查询到的结果集合，合并到本次查询到的集合中
        mergeQueryResultMap(pageCache, queryMap);
        // 给每一条结果记录设置结果数据
        setSelectRowInfo(listSelectedRowCollection, queryMap);
        // 放入最终需要的数据
        pageCache.put("queryResultMap", queryMap);
    }

    /**
     * 给每一条记录赋值查询得到的数据
     * 
     * @param listSelectedRowCollection
     * @param queryMap
     */
    protected void setSelectRowInfo(ListSelectedRowCollection listSelectedRowCollection, Map<String, String> queryMap) {
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            String id = String.valueOf(primaryKeyValue);
            String personEmpnumber = queryMap.get(id);
            // A row whose key has no label, such as a key not found in hsas_caltable, gets a null
            // bill number.
            listSelectedRow.setBillNo(personEmpnumber);
        }
    }

    /**
     * 将pageCache中已经查询到的结果集合，合并到本次查询到的集合中
     * 
     * @param pageCache
     * @param queryMap
     */
    protected void mergeQueryResultMap(SWCPageCache pageCache, Map<String, String> queryMap) {
        Map<String, String> cacheQueryResultMap = (Map<String, String>)pageCache.get("queryResultMap", Map.class);
        if (cacheQueryResultMap != null) {
            Iterator<Map.Entry<String, String>> iterator = cacheQueryResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                // On a shared key the freshly queried label is kept and the cached one is dropped.
                if (!queryMap.containsKey(key)) {
                    String personEmpnumber = next.getValue();
                    queryMap.put(key, personEmpnumber);
                }
            }
        }
    }

    /**
     * 根据idList获取相关信息
     * 
     * @param queryIdList
     * @return
     */
    protected Map<String, String> getQueryResultMap(List<Long> queryIdList) {
        QFilter filter = new QFilter("id", "in", queryIdList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // Only the id and the person's employee number and name are loaded.
        DynamicObject[] queryResult =
            helper.query("id,person.empnumber,person.name", new QFilter[] {filter});
        // 查询的结果集合
        Map<String, String> queryMap = new HashMap<>(16);
        // 临时计算字符串
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dynamicObject : queryResult) {
            long id = dynamicObject.getLong("id");
            String personEmpnumber = dynamicObject.getString("person.empnumber");
            String personName = dynamicObject.getString("person.name");
            // The builder is reused across rows, so it is emptied before each label. For name N
            // and number 1001 the label is N（1001）, with full-width parentheses.
            sb.setLength(0);
            sb.append(personName).append('（').append(personEmpnumber).append('）');
            queryMap.put(String.valueOf(id), sb.toString());
        }
        return queryMap;
    }

    /**
     * 获取需要查询的id集合
     * 
     * @param needQueryList
     * @return
     */
    protected List<Long> getQueryIdList(List<ListSelectedRow> needQueryList) {
        List<Long> queryIdList = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : needQueryList) {
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            // Converting through String.valueOf accepts any key whose text is a whole number; any
            // other text raises NumberFormatException.
            Long id = Long.valueOf(String.valueOf(primaryKeyValue));
            queryIdList.add(id);
        }
        return queryIdList;
    }

    /**
     * 获取pageCache中还没有查询结果的行
     * 
     * @param queryResultMap
     * @param listSelectedRowCollection
     * @return
     */
    protected List<ListSelectedRow> getNeedQueryRowList(Map<String, String> queryResultMap,
        ListSelectedRowCollection listSelectedRowCollection) {
        List<ListSelectedRow> needQueryList = new ArrayList<>(10);
        // A null or empty cache sends every selected row to the query; otherwise only rows whose
        // key string is absent from the cache are queried.
        if (!CollectionUtils.isEmpty(queryResultMap)) {
            for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                String id = String.valueOf(primaryKeyValue);
                if (!queryResultMap.containsKey(id)) {
                    needQueryList.add(listSelectedRow);
                }
            }
        } else {
            needQueryList.addAll(listSelectedRowCollection);
        }
        return needQueryList;
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // 退出界面清理缓存内容
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Removing the map on release ends the label cache that listRowClick builds up across
        // clicks.
        pageCache.remove("queryResultMap");
    }
}
