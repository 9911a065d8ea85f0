// Stand-in for the host platform's event of a list's filter panel being set up: its common, fast, scheme and added filter columns.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends java.util.EventObject {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
        for (String field : host.Session.filterColumns()) {
            commonFilterColumns.add(new CommonFilterColumn(field));
        }
        for (String field : host.Session.fastFilterColumns()) {
            fastFilterColumns.add(new kd.bos.filter.FilterColumn(field));
        }
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    private final List<FilterColumn> addedFilterColumns = new ArrayList<>();

    /** A filter column a plug-in adds (a scheme column). */
    public void addFilterColumn(FilterColumn column) {
        addedFilterColumns.add(column);
        host.Journal.log("filter column " + column.getFieldName());
    }

    public List<FilterColumn> getAddedFilterColumns() {
        return addedFilterColumns;
    }

    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
