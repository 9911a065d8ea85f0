// Stand-in for the host platform's FilterContainer: the list's filter panel. It keeps the filter values a
// scenario enters (scheme/fast/custom) and fires its search listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final FilterValue cachedFilterValues = new FilterValue();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private String billFormId;
    private String entityId;
    private DynamicObjectType entityType;
    private LocaleString title;

    public FilterValue getCachedFilterValues() {
        return cachedFilterValues;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityType(DynamicObjectType entityType) {
        this.entityType = entityType;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public List<FilterContainerInitListener> getFilterContainerInitListeners() {
        return initListeners;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The user enters filter values (group -> [{FieldName:[..], Value:[..], Compare:[..]}]) and clicks search. */
    public void search(Map<String, List<Map<String, List<Object>>>> values) {
        cachedFilterValues.setValues(values);
        log("search " + values);
        for (SearchClickListener l : new ArrayList<>(searchListeners)) {
            l.search(new EventObject(this));
        }
        if (view instanceof kd.bos.mvc.list.AbstractListView) {
            ((kd.bos.mvc.list.AbstractListView) view).filterContainerSearchClick(values);
        }
    }

    /** The host sets the container up: each init listener may change the columns; their options are journaled. */
    public void init() {
        kd.bos.form.control.events.FilterContainerInitEvent evt = new kd.bos.form.control.events.FilterContainerInitEvent(this);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(evt);
        }
        for (FilterColumn column : evt.getCommonFilterColumns()) {
            log(column.getFieldName() + " " + column.getComboItems());
        }
        for (FilterColumn column : evt.getFastFilterColumns()) {
            if (column.getDefaultValue() != null) {
                log("fast filter " + column.getFieldName() + " = " + column.getDefaultValue());
            }
        }
    }

    /** The F7 of a filter column opens: its listeners may narrow the list; the filters are journaled. */
    public void f7(String fieldName) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent evt = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, fieldName);
        for (kd.bos.form.field.events.BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        log("f7 " + fieldName + " " + evt.getCustomQFilters());
    }
}
