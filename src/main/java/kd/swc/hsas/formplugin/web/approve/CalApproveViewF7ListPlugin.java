/*
 * Lets the user pick one salary approval bill template from a list and returns its key to the
 * opening page. Three paths build the same result map, keyed operakey, operaresult and
 * operaresultId: the btn_ok button when exactly one row is selected, a row double-click, and a
 * hyperlink click. Each path sets the return data and closes the view, and beforeClosed then
 * forwards that data to the parent. After binding, six fields are hidden so the picker shows a
 * reduced list.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 
 * 薪资审批单模版选择列表插件
 *
 */
public class CalApproveViewF7ListPlugin extends AbstractListPlugin {

    private static final String OPERA_KEY = "operakey";
    private static final String OPERA_RESULT = "operaresult";
    private static final String SUCCESS = "success";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"btn_ok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        // The literal is the receiver here, so the test passes when key equals btn_ok or is a
        // trailing part of it.
        if ("btn_ok".endsWith(key)) {
            Long calViewSelectId = getCalViewSelectId();
            // getCalViewSelectId returns 0 after showing its own tip when the selection is not
            // exactly one row, so the view stays open. For example, two selected rows give size 2,
            // a tip and 0.
            if (calViewSelectId != 0) {
                Map<String, Object> returnData = new HashMap<>();
                returnData.put(OPERA_KEY, "btn_ok");
                returnData.put(OPERA_RESULT, SUCCESS);
                returnData.put("operaresultId", calViewSelectId);
                this.getView().setReturnData(returnData);
                this.getView().close();
            }
        }
    }

    /**
     * 关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * 单据列表超链接行点击事件，返回页面数据
     * 
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        sendLinkData(args);
    }

    /*
     * 返回双击选择的行
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancelling stops the list's own double-click handling, so only this return path runs.
        evt.setCancel(true);
        ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
        Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
        // Going through String.valueOf lets the key be of any type whose text is a whole number;
        // any other text raises NumberFormatException.
        Long calViewSelectId = Long.valueOf(String.valueOf(primaryKeyValue));
        Map<String, Object> returnData = new HashMap<>();
        // A double-click reports itself as btn_ok, so the parent handles it the same way as a
        // button confirm.
        returnData.put(OPERA_KEY, "btn_ok");
        returnData.put(OPERA_RESULT, SUCCESS);
        returnData.put("operaresultId", calViewSelectId);
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    /**
     * 发送关联数据
     */
    private void sendLinkData(HyperLinkClickArgs args) {
        // 获取当前的焦点行数据
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        // Unlike the button and double-click paths, the focus row key is returned as-is, without
        // conversion to Long.
        Object calViewSelectId = billList.getFocusRowPkId();
        Map<String, Object> returnData = new HashMap<>();
        returnData.put(OPERA_KEY, "btn_ok");
        returnData.put(OPERA_RESULT, SUCCESS);
        returnData.put("operaresultId", calViewSelectId);
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    /**
     * 点击确定时获取选择的模版id，未选中或选中多条时提示并返回0
     */
    private Long getCalViewSelectId() {
        IListView listView = (IListView)getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        // The two checks together allow exactly one row; zero or several rows fall through to the
        // tip and 0L.
        if (!selectRows.isEmpty() && selectRows.size() <= 1) {
            ListSelectedRow listSelectedRow = selectRows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            return Long.valueOf(String.valueOf(primaryKeyValue));
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择一个薪资审批单模版", "CalApproveViewF7ListPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return 0L;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        view.setVisible(Boolean.FALSE, new String[] {"description"});
        view.setVisible(Boolean.FALSE, new String[] {"status"});
        view.setVisible(Boolean.FALSE, new String[] {"enable"});
        view.setVisible(Boolean.FALSE, new String[] {"isshare"});
        view.setVisible(Boolean.FALSE, new String[] {"issysdefault"});
        view.setVisible(Boolean.FALSE, new String[] {"operation"});
    }
}
