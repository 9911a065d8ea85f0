// Stand-in for the host platform's list control: it reads the selection and filters of its list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private IListView listView() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return listView().getFocusRowPkId();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView().getCurrentSelectedRowInfo();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return listView().getCurrentListAllRowCollection();
    }

    public void setFilter(QFilter filter) {
        ((kd.bos.mvc.list.AbstractListView) view).addFilter(filter);
    }

    public void refresh() {
        listView().refresh();
    }

    public void clearSelection() {
        listView().clearSelection();
    }

    public String getEntityId() {
        return listView().getBillFormId();
    }

    public String getBillFormId() {
        return listView().getBillFormId();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
    }

    public void addListRowClickListener(ListRowClickListener listener) {
    }

    private final ListFilterParameter embeddedFilter = new ListFilterParameter();

    private final java.util.List<kd.bos.form.events.SetFilterListener> setFilterListeners = new java.util.ArrayList<>();

    /** The filter of a list embedded in a form (a list view keeps its own). */
    public ListFilterParameter getFilterParameter() {
        return embeddedFilter;
    }

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /**
     * A list embedded in a form loads the rows of its entity: its filter parameter, then its set-filter
     * listeners' filters; the rows are journaled.
     */
    public kd.bos.dataentity.entity.DynamicObjectCollection load(String entity) {
        java.util.List<QFilter> filters = new java.util.ArrayList<>(embeddedFilter.getQFilters());
        kd.bos.form.events.SetFilterEvent evt = new kd.bos.form.events.SetFilterEvent(this, filters, embeddedFilter.getOrderBy());
        for (kd.bos.form.events.SetFilterListener l : new java.util.ArrayList<>(setFilterListeners)) {
            l.setFilter(evt);
        }
        java.util.List<QFilter> all = new java.util.ArrayList<>(evt.getQFilters());
        all.addAll(evt.getCustomQFilters());
        kd.bos.dataentity.entity.DynamicObjectCollection rows = host.Store.query(entity, null, all.toArray(new QFilter[0]), evt.getOrderBy(), -1);
        log("list " + entity + ": " + rows.size() + " rows");
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            host.Journal.log("  " + row.values());
        }
        return rows;
    }

    private final java.util.List<java.util.Map<String, Object>> listFieldsControlColumns = new java.util.ArrayList<>();

    private final java.util.List<kd.bos.form.control.Control> items = new java.util.ArrayList<>();

    /** The columns of the list's field control, as maps (listFieldKey, visible, ...): one per column the scenario's rows carry. */
    public java.util.List<java.util.Map<String, Object>> getListFieldsControlColumns() {
        return listFieldsControlColumns;
    }

    public java.util.List<kd.bos.form.control.Control> getItems() {
        return items;
    }

    /** The number of rows the list shows. */
    public int queryBillDataCount() {
        return getCurrentListAllRowCollection().size();
    }

    private final java.util.List<java.util.function.Consumer<kd.bos.list.events.BeforePackageDataEvent>> beforePackageDataListeners = new java.util.ArrayList<>();

    public void addBeforePackageDataListener(java.util.function.Consumer<kd.bos.list.events.BeforePackageDataEvent> listener) {
        beforePackageDataListeners.add(listener);
    }

    /** A page of rows about to be shown: the listeners may fill in columns. */
    public void beforePackageData(kd.bos.dataentity.entity.DynamicObjectCollection page) {
        kd.bos.list.events.BeforePackageDataEvent evt = new kd.bos.list.events.BeforePackageDataEvent(this, page);
        new java.util.ArrayList<>(beforePackageDataListeners).forEach(l -> l.accept(evt));
    }
}
