/*
 * Seeds the history list's common filters from the salary-file main page and rewrites a start-date
 * range into explicit bounds. On filter init, an application cache gives the main page's page id
 * and then that page's stored filter map. The map's org, payroll group and person values become
 * default values of the matching filter columns, with or without a salaryfile prefix. On each
 * filter pass, a bsed filter that carries a nested end condition is replaced by a combined lower
 * and upper bound.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class FileHisFilterList extends AbstractListPlugin {

    //在过滤器面板初始化事件中，设置组织、薪资组、人员默认条件
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().
                getCommonFilterColumns();
        //取主页面缓存的页面id，再按该id取主页面的过滤条件
        String pageIdStr = (String) SWCAppCache.get("hsas").get("hsas_salaryfilesalaryfileFilterCache",String.class);
        // An empty page id means no main-page filters are cached, so the columns keep their own
        // defaults.
        if(SWCStringUtils.isEmpty(pageIdStr)){
            return;
        }
        // The map key joins the page id with a fixed suffix, so each main page has its own filter
        // map.
        Map<String,String> filterMap = (Map<String,String>) SWCAppCache.get("hsas").get(pageIdStr+"salaryfileFilterCache",Map.class);
        for(FilterColumn listFilter : listFilterColumns){
            // A null or empty map leaves every column unchanged.
            if(null != filterMap && !filterMap.isEmpty()){
                // Each common filter column is cast to CommonFilterColumn to reach its field name
                // and default values.
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                String fieldName = commFilter.getFieldName();
                switch (fieldName){
                    // A field on the list itself and the same field reached through salaryfile
                    // take the same cached value.
                    case "org.name":
                        commFilter.setDefaultValues(new Object[] { filterMap.get("org") });
                        break;
                    case "payrollgroup.name":
                        commFilter.setDefaultValues(new Object[] { filterMap.get("payrollgroup") });
                        break;
                    case "person.name":
                        commFilter.setDefaultValues(new Object[] { filterMap.get("person") });
                        break;
                    case "salaryfile.org.name":
                        commFilter.setDefaultValues(new Object[] { filterMap.get("org") });
                        break;
                    case "salaryfile.payrollgroup.name":
                        commFilter.setDefaultValues(new Object[] { filterMap.get("payrollgroup") });
                        break;
                    case "salaryfile.person.name":
                        commFilter.setDefaultValues(new Object[] { filterMap.get("person") });
                        break;
                    default:
                            break;
                }
            }
        }
    }

    //将开始日期的区间过滤条件重新组装为上下限两个条件
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        QFilter bredFilter = null;
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            // Only filters on the bsed property are rewritten; other filters stay as they are.
            if(SWCStringUtils.equals(next.getProperty(),"bsed")){
                List<QFilter.QFilterNest> nests = next.getNests(false);
                if(!nests.isEmpty()){
                    QFilter.QFilterNest qFilterNest = nests.get(0);
                    if(qFilterNest != null){
                        // The outer filter holds the range start and its first nested filter holds
                        // the range end. For example, a range from S to E becomes bsed <= E and
                        // bsed >= S.
                        Object startValue = next.getValue();
                        Object endValue = qFilterNest.getFilter().getValue();
                        bredFilter = new QFilter("bsed", "<=", endValue);
                        QFilter nestFiler = new QFilter("bsed", ">=", startValue);
                        bredFilter.and(nestFiler);
                        // Removing through the iterator keeps the loop valid. The new filter is
                        // added only after the loop for the same reason.
                        iterator.remove();
                    }
                }
            }
        }
        if(bredFilter != null){
            qFilters.add(bredFilter);
        }
    }
}
