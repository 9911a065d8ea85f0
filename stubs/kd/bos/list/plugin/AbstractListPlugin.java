// Stand-in for the host platform's list plug-in base and its list events.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements SetFilterListener, ListRowClickListener {
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** The rows selected in the list (none when the view is not a list). */
    protected kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) getView()).getSelectedRows()
            : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    public void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) {
    }

    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent args) {
    }

    public void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
    }

    public void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }

    public void afterQueryOfExport(kd.bos.form.events.AfterQueryOfExportEvent e) {
    }

    public void loadCustomControlMetas(kd.bos.form.events.LoadCustomControlMetasArgs e) {
    }

    /** A bill form this list opened (its form id is the list's bill form) has closed. */
    public void billClosedCallBack(kd.bos.list.events.BillClosedCallBackEvent e) {
    }

    /** The host hands the close of a form of the list's own bill on to billClosedCallBack, with that form's primary key. */
    @Override
    public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getSource() instanceof kd.bos.form.IFormView && getView() instanceof kd.bos.list.IListView) {
            kd.bos.form.IFormView closed = (kd.bos.form.IFormView) evt.getSource();
            if (closed.getFormId() != null && closed.getFormId().equals(((kd.bos.list.IListView) getView()).getBillFormId())) {
                Object pk = closed.getModel().getDataEntity().getPkValue();
                billClosedCallBack(new kd.bos.list.events.BillClosedCallBackEvent(getView(), pk == null ? 0L : pk, evt.getActionId()));
            }
        }
    }

    /** A search in the list's filter panel. */
    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) {
    }
}
