/*
 * Restricts a salary detail list to the details added to an approval bill, minus those already
 * marked as deleted. The first load with no filters is limited to id 0 and sets a page-cache flag.
 * Every later load filters by id against the string keys of entryCalTableIds, read from the view
 * three parents up, after removing the keys in delCalTableIds from the direct parent's cache.
 * Before binding, it hides flexpanelap3.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 
 * 删除薪资审批单明细列表插件
 *
 */
public class CalTableDelApproveBillDataListPlugin extends AbstractListPlugin implements ItemClickListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3"});
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        String isNotFirstInit = getView().getPageCache().get("isNotFirstInit");
        // The flag is set only once, so only the first filter pass that arrives with no filters
        // takes this branch.
        if (CollectionUtils.isEmpty(qFilters) && StringUtils.isEmpty(isNotFirstInit)) {
            e.getQFilters().add(new QFilter("id", "=", 0));
            this.getView().getPageCache().put("isNotFirstInit", "true");
        } else {
            Set<String> calTableSet = new HashSet<>(16);
            SWCPageCache pageCache =
                new SWCPageCache(this.getView().getParentView().getParentView().getParentView());
            SWCPageCache delPageCache = new SWCPageCache(this.getView().getParentView());
            // 添加薪资明细的id，都为String类型，名字为entryCalTableIds
            Map<String, Integer> calTableMap = (Map<String, Integer>)pageCache.get("entryCalTableIds", Map.class);
            // 执行删除操作时，已经删除的薪资计算明细人员信息。
            Map<String, List<Long>> delMap = (Map<String, List<Long>>)delPageCache.get("delCalTableIds", Map.class);

            // Without entryCalTableIds the set stays empty, and the in filter receives an empty
            // set.
            if (null != calTableMap && !CollectionUtils.isEmpty(calTableMap.keySet())) {
                calTableSet.addAll(calTableMap.keySet());
                // 过滤掉已删除的
                if (null != delMap && !CollectionUtils.isEmpty(delMap.values())) {
                    Set<String> delIds = new HashSet<>(16);
                    // Deleted keys are Longs and are converted to strings to match the map's keys.
                    // Example: keys {1, 2, 3} with deleted [2] leave {1, 3}.
                    delMap.get("delCalTableIds").forEach(v -> {
                        delIds.add(String.valueOf(v));
                    });
                    calTableSet.removeAll(delIds);
                }
            }
            e.getQFilters().add(new QFilter("id", "in", calTableSet));
        }
    }
}
