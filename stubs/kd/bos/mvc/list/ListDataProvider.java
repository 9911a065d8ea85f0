// Stand-in for the host platform's list data provider: one page of an entity's stored rows, filtered and sorted, and their count.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.find(entityId, filters.toArray(new QFilter[0]));
        Store.sort(rows, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(Store.type(entityId), null);
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            page.add(Store.copy(rows.get(i)));
        }
        return page;
    }

    public int getRealCount() {
        return Store.find(entityId, filters.toArray(new QFilter[0])).size();
    }
}
