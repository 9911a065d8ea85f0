// Stand-in for the host platform's report filter: the filter panel's items, extra QFilters and the grid's conditions per entity.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private final Map<String, List<QFilter>> commFilter = new LinkedHashMap<>();

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    public FilterItemInfo getFilterItem(String key) {
        return items.stream().filter(i -> i.getPropName().equals(key)).findFirst().orElse(null);
    }

    public void addFilterItem(String key, Object value) {
        items.add(new FilterItemInfo(key, value));
    }

    public Object getValue(String key) {
        FilterItemInfo item = getFilterItem(key);
        return item == null ? null : item.getValue();
    }

    public String getString(String key) {
        Object v = getValue(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = getValue(key);
        return v == null ? 0L : v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : Long.parseLong(v.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = getValue(key);
        return v != null && Boolean.parseBoolean(v.toString());
    }

    public Date getDate(String key) {
        return (Date) getValue(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) getValue(key);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The grid's condition on an entity as QFilters: each row "field = value" (several values: in), joined by its logic. */
    public void addCommFilter(String entity, FilterCondition condition, ITimeService timeService, IUserService userService) {
        QFilter all = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
            QFilter f = values.size() == 1 ? new QFilter(row.getFieldName(), "=", values.get(0)) : new QFilter(row.getFieldName(), "in", values);
            all = all == null ? f : "1".equals(row.getLogic()) ? all.or(f) : all.and(f);
        }
        if (all != null) {
            commFilter.computeIfAbsent(entity, k -> new ArrayList<>()).add(all);
        }
    }

    public Map<String, List<QFilter>> getCommFilter() {
        return commFilter;
    }

    @Override
    public String toString() {
        return items + (qFilters.isEmpty() ? "" : " " + qFilters) + (commFilter.isEmpty() ? "" : " " + commFilter);
    }
}
