/*
 * Hosts a multi-select list of salary approval details in the flexpanelap panel and collects which
 * of them the user removes from an approval bill. Before binding, it opens that list in the panel
 * and records the list's page id in this page's cache. getListSelectedRows later uses that id to
 * read the child list's selection. The deletecaltable button asks for confirmation; on Yes, the
 * selected keys are appended to a list kept in SWCPageCache under delCalTableIds and the child
 * list is refreshed. The doquit button returns the accumulated map to the parent and closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 
 * 从未删除的审批薪资明细选择需要删除的审批薪资明细
 *
 */
public class CalTableApproveBillListPlugin extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 打开薪资审批单明细列表
        delCalApproveBillEntry();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"deletecaltable"});
        this.addClickListeners(new String[] {"doquit"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        switch (key) {
            case "deletecaltable":
                ListSelectedRowCollection selectedRows = getListSelectedRows();
                // An empty selection stops here with a tip, so the confirmation dialog never opens
                // without rows.
                if (selectedRows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CalTableApproveBillListPlugin_0",
                        "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                // 提示是否从审批单中删除选中的薪资明细
                showDelConfirm();
                break;
            // 点击结束时将删除的薪资审批单明细ID返回到主页面
            case "doquit":
                doQuit();
                break;
            default:
                break;
        }
    }

    /**
     * 执行删除薪资审批单明细操作
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        // 执行删除
        switch (key) {
            case "delCalTableConfirm":
                // Any result other than Yes leaves the cache and the embedded list untouched.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // The selection is read again when the dialog closes, so the recorded rows are
                    // those selected at that moment, not necessarily those checked when the button
                    // was clicked.
                    ListSelectedRowCollection selectedRows = getListSelectedRows();
                    List<Long> selectRowsId = new ArrayList<>(10);
                    // 获取选择的明细id
                    for (ListSelectedRow row : selectedRows) {
                        // The cast assumes Long primary keys on the embedded list.
                        Long selectRowId = (Long)row.getPrimaryKeyValue();
                        selectRowsId.add(selectRowId);
                    }
                    // 页面对象处理方法，将要删除的id放到pageCache中
                    dealDeleteEntryInfo(selectRowsId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 点击结束操作，返回删除的明细ID到父页面
     */
    private void doQuit() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The value read is the whole map stored by dealDeleteEntryInfo, so the parent receives a
        // map whose single key is again delCalTableIds.
        Map<String, List<Long>> delCalTableMap = (Map<String, List<Long>>)pageCache.get("delCalTableIds", Map.class);
        this.getView().returnDataToParent(delCalTableMap);
        this.getView().close();
    }

    /**
     * 显示确认框
     */
    private void showDelConfirm() {

        // The callback id delCalTableConfirm is what confirmCallBack matches to run the deletion.
        this.getView().showConfirm(
            ResManager.loadKDString("确定从审批单中删除选中的薪资明细？", "CalTableApproveBillListPlugin_1", "swc-hsas-formplugin", new Object[0]),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delCalTableConfirm"));
    }

    /**
     * 获取当前列表选择的记录
     */
    private ListSelectedRowCollection getListSelectedRows() {
        // The page id was stored by setDelListShowParam; getView uses it to locate the embedded
        // list.
        String calTableApprovePageId = getView().getPageCache().get("calTableApprovePageId");
        IFormView view = this.getView().getView(calTableApprovePageId);
        IListView listView = (IListView)view;
        return listView.getSelectedRows();
    }

    /**
     * 从审批单据中删除
     */
    protected void delCalApproveBillEntry() {

        ListShowParameter listShowParameter = setDelListShowParam();
        getView().showForm(listShowParameter);
    }

    /**
     * 设置参数
     */
    protected ListShowParameter setDelListShowParam() {
        // 获取主页面计算任务的Id
        Long calTaskId = (Long)(this.getView().getFormShowParameter().getCustomParam("calTaskId"));
        // 获取已经选择的人员明细
        @SuppressWarnings("unchecked")
        Map<String, Set<String>> calTableMap = (Map<String, Set<String>>)this.getView().getFormShowParameter().getCustomParam("calTableIds");
        ListShowParameter listShowParameter = new ListShowParameter();
        // InContainer with target key flexpanelap embeds the list inside this page's panel.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        listShowParameter.setBillFormId("hsas_caltableapprove");
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setLookUp(false);
        // Multi-select lets several details be removed with one confirmation.
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        StyleCss styleCss = new StyleCss();
        // The page id is read from the parameter before showForm, so it can be cached and later
        // used to find the same list view.
        String calTableApprovePageId = listShowParameter.getPageId();
        this.getView().getPageCache().put("calTableApprovePageId", calTableApprovePageId);
        styleCss.setWidth("1024px");
        styleCss.setHeight("526px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCustomParam("calTaskId", calTaskId);
        listShowParameter.setCustomParam("calTableIds", calTableMap);
        return listShowParameter;
    }

    /**
     * 处理删除的薪资审批单明细，把其明细id数据放到pageCache中
     */
    protected void dealDeleteEntryInfo(List<Long> selectRowsId) {
        // 放入新的被删除id时，先判断当前是否已经存在，如果存在，在原基础上面添加，如果不存在添加
        Map<String, List<Long>> delCalTableMap = new HashMap<>(16);
        // The map starts with only the new keys; when a cached map exists, its list is extended in
        // place and used instead. Example: cached [5, 7] plus selected [9] gives [5, 7, 9];
        // selecting 7 again gives [5, 7, 9, 7], because addAll keeps duplicates.
        delCalTableMap.put("delCalTableIds", selectRowsId);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String, List<Long>> map = (Map<String, List<Long>>)pageCache.get("delCalTableIds", Map.class);
        if (null != map && !map.isEmpty()) {
            List<Long> delIds = map.get("delCalTableIds");
            delIds.addAll(selectRowsId);
            delCalTableMap.put("delCalTableIds", delIds);
        }
        // The map is stored under the same key it uses inside, which is the shape doQuit returns
        // and CalTableDelApproveBillDataListPlugin reads from its parent view's cache.
        pageCache.put("delCalTableIds", delCalTableMap);
        
        String calTableApprovePageId = getView().getPageCache().get("calTableApprovePageId");
        IFormView calTableView = getView().getView(calTableApprovePageId);
        // Refreshing the embedded list after the cache write lets its filter read the new
        // deletions; sendFormAction then sends that view's actions to the client.
        calTableView.invokeOperation("refresh");
        this.getView().sendFormAction(calTableView);
    }

}
