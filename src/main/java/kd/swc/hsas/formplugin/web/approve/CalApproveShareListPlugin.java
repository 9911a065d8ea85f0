/*
 * Serves a list of approval schemes opened from another page and hands a result back to that page.
 * A double-click or a hyperlink click returns the row's primary key and name with operaresult set
 * to success. The cancelreference button instead passes every selected row's key to
 * ApproveSettingHelper.setShareScheme and returns only an operation marker. Each path stores its
 * map with setReturnData and then closes the view. beforeClosed reads that stored map and forwards
 * it to the parent, so setReturnData must come before close.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsas.business.approve.ApproveSettingHelper;

/**
 * 
 * 审批方案共享列表插件
 *
 */
public class CalApproveShareListPlugin extends AbstractListPlugin {

    private static final String OPERA_RESULT = "operaresult";
    private static final String SUCCESS = "success";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only cancelreference gets a click listener here, so it is the only key the switch in
        // click acts on.
        addClickListeners(new String[] {"cancelreference"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        switch (key) {
            case "cancelreference":
                clickCancelReference();
                break;
            default:
                break;
        }
    }

    /**
     * 单据列表超链接行点击事件，返回页面数据
     * 
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the event stops the list's own hyperlink handling, so only sendLinkData's
        // return-and-close path runs.
        args.setCancel(true);
        sendLinkData(args);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        super.listRowDoubleClick(evt);
        ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
        // The cast assumes a Long primary key; any other key type raises ClassCastException before
        // anything is returned.
        Long id = (Long)listSelectedRow.getPrimaryKeyValue();
        String captionName = listSelectedRow.getName();
        Map<String, Object> returnData = new HashMap<>();
        returnData.put(OPERA_RESULT, SUCCESS);
        returnData.put("operaresultId", id);
        returnData.put("operaresultName", captionName);
        getView().setReturnData(returnData);
        getView().close();
    }

    /**
     * 关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = this.getView().getReturnData();
        // When the view closes without any path having set return data, nothing is sent to the
        // parent.
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * 点击取消引用操作
     */
    private void clickCancelReference() {

        IListView listView = (IListView)getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // With no row selected the user gets a tip and nothing is saved or returned; any selection
        // of one or more rows goes through.
        if (selectedRows.isEmpty()) {
            getView().showTipNotification(
                ResManager.loadKDString("请选中一条记录", "CalManageViewListPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 获取选择的记录ID
        List<Long> pkIdList = new ArrayList<>(10);
        for (ListSelectedRow row : selectedRows) {
            Long pkId = (Long)row.getPrimaryKeyValue();
            pkIdList.add(pkId);
        }
        // All selected keys are passed in one call, in the order the selection collection yields
        // them.
        ApproveSettingHelper.setShareScheme(pkIdList);

        Map<String, Object> returnData = new HashMap<>();
        // The parent can tell this result from a row pick because it carries operation instead of
        // operaresult.
        returnData.put("operation", "cancelreference");
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    /**
     * 发送关联数据
     */
    private void sendLinkData(HyperLinkClickArgs args) {
        // 获取当前的焦点行数据
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        String name = currentSelectedRowInfo.getName();
        // The key comes from the focus row while the name comes from the current selected row
        // info, and the key is passed on without conversion.
        Object focusRowPkId = billList.getFocusRowPkId();
        Map<String, Object> returnData = new HashMap<>();
        returnData.put(OPERA_RESULT, SUCCESS);
        returnData.put("operaresultId", focusRowPkId);
        returnData.put("operaresultName", name);
        this.getView().setReturnData(returnData);// 关联数据
        this.getView().close();
    }

}
