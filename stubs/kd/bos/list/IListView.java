// Stand-in for the host platform's list view: the rows shown and the selection.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    Object getFocusRowPkId();

    ListSelectedRow getCurrentSelectedRowInfo();

    String getBillFormId();

    void clearSelection();

    void refresh();
}
