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

    public int queryBillDataCount() {
        return ((kd.bos.mvc.list.AbstractListView) view).getRows().size();
    }
}
