/*
 * Before an existing proration task is opened from the list, loads its linked calculation tasks
 * and opens the form in view status if there is at least one. The record is the focused row, or
 * else the first selected row. New records are opened without this check.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationtask;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 按日折算任务列表插件
 *
 */
public class ProrationTaskList extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter showParameter = e.getParameter();
        BillOperationStatus billStatus = showParameter.getBillStatus();
        if(!billStatus.equals(BillOperationStatus.ADDNEW)){
            IListView listView = (IListView)this.getView();
            ListSelectedRow row = null;
            // The focused row takes precedence over the selection; with neither, the bill opens
            // with the status it already requested.
            if (listView.getFocusRowPkId() != null) {
                row = listView.getCurrentSelectedRowInfo();
            } else if (listView.getSelectedRows() != null && !listView.getSelectedRows().isEmpty()) {
                row = listView.getSelectedRows().get(0);
            }
            if (null == row) {
                return;
            }
            Long primaryKey = (Long) row.getPrimaryKeyValue();

            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationtask");
            QFilter filter = new QFilter("id", "=", primaryKey);
            String selectProperties = "id,caltask";
            // Only id and the caltask collection are loaded, because just the number of linked
            // tasks is needed.
            DynamicObject prorationTaskObj = helper.queryOne(selectProperties, new QFilter[]{filter});
            // 获取计算任务
            DynamicObjectCollection calTaskObjs = (DynamicObjectCollection)prorationTaskObj.get("caltask");
            // 存在计算任务时，锁定修改
            if (calTaskObjs.size() > 0) {
                // View status also makes the edit form's setEnableStatus return before changing
                // any field locks.
                e.getParameter().setStatus(OperationStatus.VIEW);
            }
        }
    }
}
