/*
 * Lists calculation scheme views, lets the user withdraw sharing from selected schemes, and hands
 * a chosen scheme back to the form that opened the list. The cancel-share button collects the
 * primary keys of the selected rows. In one transaction it deletes the hsas_calshareview records
 * with those ids and sets isshare to "0" on the hsas_calschemeview records with the same ids. A
 * hyperlink click or a row double-click puts the row's id and name into the view's return data,
 * but only the hyperlink path adds operakey "maintenance" and closes the view. beforeClosed
 * forwards any return data to the parent view.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 核算方案
 */
public class CalManageViewListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(CalManageViewListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives events from the cancel-share button.
        this.addClickListeners(new String[]{"btn_cancelshareview"});
    }

    /**
     * 撤销选中的共享核算方案
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        String ctlKey = ctlSource.getKey();
        if ("btn_cancelshareview".equals(ctlKey)) {
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectRows = listView.getSelectedRows();
            if (!selectRows.isEmpty()) {
                List<Long> resultList = new ArrayList<>();
                for (int i = 0; i < selectRows.size(); i++) {
                    ListSelectedRow listSelectedRow = selectRows.get(i);
                    Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                    if (primaryKeyValue != null) {
                        // The key is converted through its string form, so any key whose text is a
                        // decimal number becomes a Long. Rows with a null key are skipped.
                        resultList.add(Long.valueOf(String.valueOf(primaryKeyValue)));
                    }
                }
                // The share-record deletion and the isshare reset run in one transaction. Any
                // exception marks it for rollback so neither change persists. The exception is
                // logged and an error message is shown to the user.
                TXHandle txHandle = TX.required();
                try {
                    // 删除共享记录
                    deleteShareView(resultList);
                } catch (Exception e) {
                    // 只要出现异常，及时事务标志回滚
                    txHandle.markRollback();
                    logger.error(e);
                    this.getView().showErrorNotification(ResManager.loadKDString("撤销共享方案失败", "CalManageViewListPlugin_5", "swc-hsas-formplugin", new Object[0]));

                } finally {
                    // 关闭事务并清空已选中行
                    txHandle.close();
                    listView.clearSelection();
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一条记录", "CalManageViewListPlugin_1", "swc-hsas-formplugin", new Object[0]));
            }
        }

    }


    /**
     * 删除共享记录
     * @param resultList
     */
    private void deleteShareView(List<Long> resultList) {
        //共享方案
        SWCDataServiceHelper calShareHelper = new SWCDataServiceHelper("hsas_calshareview");
        // The same id list selects both the share records deleted below and the scheme records
        // whose flag is reset, so each share record is keyed by the id of its scheme view.
        QFilter filter = new QFilter("id", "in", resultList);

        //核算方案
        SWCDataServiceHelper calsShemeHelper = new SWCDataServiceHelper("hsas_calschemeview");
        DynamicObject[] calSchemeDys = calsShemeHelper.query("id,isshare", new QFilter[]{filter});
        for (DynamicObject dynamicObject : calSchemeDys) {
            // The flag is changed only in memory here. It is persisted by the save further down.
            dynamicObject.set("isshare", "0");
        }
        Object[] selectResultRows = resultList.toArray();
        // The share records are deleted before the schemes are saved. Both calls sit inside the
        // caller's transaction, so a failure in either rolls back both.
        calShareHelper.delete(selectResultRows);
        calsShemeHelper.save(calSchemeDys);
        this.getView().updateView();
        getView().showSuccessNotification(ResManager.loadKDString("撤销共享方案成功", "CalManageViewListPlugin_4", "swc-hsas-formplugin", new Object[0]));
    }

    /**
     * 超链接点击，返回选中的方案
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling stops the platform's default hyperlink handling, so only the return-data path
        // below runs.
        args.setCancel(true);

        this.sendLinkData(args);
    }

    private void sendLinkData(HyperLinkClickArgs args) {
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        String name = currentSelectedRowInfo.getName();

        // 获取选中行主键
        Object focusRowPkId = billList.getFocusRowPkId();

        Map<String, Object> returnData = new HashMap<String, Object>();
        // The operakey marks this result as coming from the hyperlink. The double-click path sends
        // no operakey.
        returnData.put("operakey", "maintenance");
        returnData.put("operaresultId", focusRowPkId);
        returnData.put("operaresultName", name);
        this.getView().setReturnData(returnData);
        // Closing fires beforeClosed, which passes this map to the parent.
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // 双击核算方案时，返回选中的方案ID和方案名
        ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
        // Unlike the cancel-share path, the primary key is cast directly to Long rather than
        // parsed from text.
        Long id = (Long) listSelectedRow.getPrimaryKeyValue();
        String captionName = listSelectedRow.getName();
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("operaresultId", id);
        returnData.put("operaresultName", captionName);
        // This path only stores the return data and leaves the view open. The data reaches the
        // parent when the view is later closed through beforeClosed.
        this.getView().setReturnData(returnData);
    }

}
