/*
 * Lets a user pick a calculation scheme view from a list opened by a parent view, and reports the
 * chosen action back to that parent. Each action packs an operakey/operaresult map (plus ids where
 * needed) into this view's return data and closes, and beforeClosed forwards that map to the
 * parent. Setting a default and viewing the current scheme first ask for confirmation; on Yes,
 * confirmCallBack refreshes the parent through its getDataChanged button, then reads "changeDesc"
 * from the parent's page cache and may show a second data-change prompt before finishing. Setting
 * a default also rewrites the isdefault flags stored in hsas_calschemeview.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 核算视图列表插件
 */
public class CalSchemeViewListPlugin extends AbstractListPlugin {

    /**
     * Toolbar button keys registered in registerListener and matched in click; BTN_VIEWALL and
     * BTN_SETDEFAULT also serve as operakey values in the returned map.
     */
    private static final String BTN_VIEWALL = "btn_viewall";
    private static final String BTN_VIEWCURRENT = "btn_viewcurrent";
    private static final String BTN_SETDEFAULT = "btn_setdefault";
    private static final String BTN_ADD = "btn_add";
    private static final String ISDEFAULT = "isdefault";
    /**
     * Keys of the map handed back to the parent; every finished action sets OPERA_RESULT to
     * SUCCESS.
     */
    private static final String OPERA_KEY = "operakey";
    private static final String OPERA_RESULT = "operaresult";
    private static final String SUCCESS = "success";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_VIEWALL);
        this.addClickListeners(BTN_SETDEFAULT);
        this.addClickListeners(BTN_VIEWCURRENT);
        this.addClickListeners(BTN_ADD);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        // Only the view-all and add actions fill this map; set-default and view-current build
        // their own map later, inside the confirm callbacks.
        Map<String, Object> returnData = new HashMap<>();
        switch (key) {
            case BTN_VIEWALL:
                viewAllScheme(returnData);
                break;
            case BTN_VIEWCURRENT:
                viewCurrentScheme();
                break;
            case BTN_SETDEFAULT:
                setDefaultScheme();
                break;
            case BTN_ADD:
                addCalScheme(returnData);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = this.getView().getReturnData();
        // Return data exists only when an action set it, so closing the list without choosing
        // anything passes nothing to the parent.
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the platform's default hyperlink handling, so the link returns the row to the
        // parent as a "maintenance" action instead.
        args.setCancel(true);
        sendLinkData(args);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancelled before calling super so double-clicking returns the row to the parent rather
        // than running the default row handling.
        evt.setCancel(true);
        super.listRowDoubleClick(evt);
        ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
        // Direct cast, so this path requires the primary key to be a Long.
        Long id = (Long)listSelectedRow.getPrimaryKeyValue();
        String captionName = listSelectedRow.getName();
    	Map<String, Object> returnData = new HashMap<>();
    	returnData.put(OPERA_KEY, "maintenance");
    	returnData.put(OPERA_RESULT, SUCCESS);
    	returnData.put("operaresultId", id);
    	returnData.put("operaresultName", captionName);
        this.getView().setReturnData(returnData);
        this.getView().close();
    }
    
    private void sendLinkData(HyperLinkClickArgs args) {
        // Takes the id from the focused row and the name from the current selected row info.
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        String name = currentSelectedRowInfo.getName();
        Object focusRowPkId = billList.getFocusRowPkId();
    	Map<String, Object> returnData = new HashMap<>();
    	returnData.put(OPERA_KEY, "maintenance");
    	returnData.put(OPERA_RESULT, SUCCESS);
    	returnData.put("operaresultId", focusRowPkId);
    	returnData.put("operaresultName", name);
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer acts; any other result leaves the list open with nothing returned.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // Runs for every Yes, including the second-stage data-change callbacks, so the parent
            // is refreshed again when that second prompt is confirmed.
            refreshPage();
            if ("setviewdefault_confirmcallback".equals(messageBoxClosedEvent.getCallBackId())) {
                SWCPageCache pageCache = new SWCPageCache(getView().getParentView());
                String changeDesc = pageCache.get("changeDesc", String.class);
                // Only a description longer than 8 characters triggers the second prompt; null,
                // empty or up to 8 characters (e.g. length 8) go straight to setDefaultInfo.
                if (changeDesc != null && !changeDesc.isEmpty() && changeDesc.length() > 8) {
                    CalSchemeViewHelper helper = new CalSchemeViewHelper();
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("setdefaultdatachange_confirmcallback");
                    helper.showDataChangeInfo(confirmCallBacks, changeDesc, getView());
                } else {
                    setDefaultInfo();
                }

            } else if ("currentview_confirmcallback".equals(messageBoxClosedEvent.getCallBackId())) {
                SWCPageCache pageCache = new SWCPageCache(getView().getParentView());
                String changeDesc = pageCache.get("changeDesc", String.class);
                if (changeDesc != null && !changeDesc.isEmpty() && changeDesc.length() > 8) {
                    CalSchemeViewHelper helper = new CalSchemeViewHelper();
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("currentviewdatachange_confirmcallback");
                    helper.showDataChangeInfo(confirmCallBacks, changeDesc, getView());
                } else {
                    viewCurrentInfo();
                }
            } else if ("currentviewdatachange_confirmcallback".equals(messageBoxClosedEvent.getCallBackId())) {
                viewCurrentInfo();
            } else if ("setdefaultdatachange_confirmcallback".equals(messageBoxClosedEvent.getCallBackId())) {
                setDefaultInfo();
            }
        }

    }

    private void refreshPage() {
        SWCPageCache grandParentPageCache;
        grandParentPageCache = new SWCPageCache(getView().getParentView());
        // The flag is put into the parent's cache before the click, so it is already there when
        // the parent's click handling runs.
        grandParentPageCache.put("isclearentryState", "true");
        Button getDataChanged =(Button)getView().getParentView().getControl("getDataChanged");
        getDataChanged.click();
    }

    private void setDefaultInfo() {
        Map<String, Object> returnData = new HashMap<>();
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        // Rule and rule version limit which existing defaults updateDefaultView resets.
        Long calRuleId = calSchemeViewHelper.getCalRuleId(this.getView());
        Long calRuleVId = calSchemeViewHelper.getCalRuleVId(this.getView());
        IListView listView = (IListView) getView();
        // Uses the focus row rather than re-reading the selection checked in setDefaultScheme;
        // converting through String accepts any numeric key type.
        Object focusRowPkId = listView.getFocusRowPkId();
        Long selectId = Long.valueOf(String.valueOf(focusRowPkId));
        // The flags are saved before the view closes, so the parent's handling of the return data
        // runs after the new default is stored.
        updateDefaultView(selectId, calRuleId, calRuleVId);
        returnData.put("viewselectId", selectId);
        returnData.put(OPERA_KEY, BTN_SETDEFAULT);
        returnData.put(OPERA_RESULT, SUCCESS);
        getView().setReturnData(returnData);
        getView().close();
    }

    private void viewCurrentInfo() {
        Map<String, Object> returnData = new HashMap<>();
        IListView listView = (IListView) getView();
        Object focusRowPkId = listView.getFocusRowPkId();
        Long viewselectId = Long.valueOf(String.valueOf(focusRowPkId));
        returnData.put(OPERA_KEY, "btn_viewcurrent");
        returnData.put("viewselectId", viewselectId);
        returnData.put(OPERA_RESULT, SUCCESS);
        getView().setReturnData(returnData);
        getView().close();
    }

    private void addCalScheme(Map<String, Object> returnData) {
        returnData.put(OPERA_KEY, "btn_add");
        returnData.put(OPERA_RESULT, SUCCESS);
        getView().setReturnData(returnData);
        getView().close();
    }

    private void setDefaultScheme() {
        //判断是否有权限  如果没有权限 则不允许设置
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        // Permission is checked before the selection, so a user without it sees the error even
        // when no row is selected.
        boolean checkDefaultPerm = calSchemeViewHelper.checkDefaultPerm();
        if (!checkDefaultPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CalSchemeViewListPlugin_7", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        Long selectId = getCalViewSelectId();
        // 0 is the value getCalViewSelectId returns for no row or several rows; it has already
        // shown its tip, so nothing more happens here.
        if (selectId != 0L) {
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calschemeview");
            QFilter calfilter = new QFilter("id", "=", selectId);
            DynamicObject dy = swcDataServiceHelper.queryOne("isdefault,issysdefault", new QFilter[] {calfilter});
            Boolean defaultFlag = dy.getBoolean(ISDEFAULT);
            Boolean sysdefaultFlag = dy.getBoolean("issysdefault");
            // The already-default check comes first, so a scheme flagged both ways reports that it
            // is already the default.
            if (defaultFlag) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前方案已经是默认方案", "CalSchemeViewListPlugin_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            if (sysdefaultFlag) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前方案是系统方案，不允许设置为默认方案", "CalSchemeViewListPlugin_2", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // The callback id routes the user's answer to the set-default branch of
            // confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("是否将当前选中方案设置为默认方案？设为默认方案后，核算任务列表会立刻使用当前显示方案", "CalSchemeViewListPlugin_3", "swc-hsas-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setviewdefault_confirmcallback"));
        }

    }

    private void viewCurrentScheme() {
        Long viewselectId = getCalViewSelectId();
        if (viewselectId != 0L) {
            this.getView().showConfirm(ResManager.loadKDString("将核算大表按选中方案显示，下次打开核算大表仍然按默认方式显示，是否继续？", "CalSchemeViewListPlugin_6", "swc-hsas-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("currentview_confirmcallback"));
        }
    }

    private void viewAllScheme(Map<String, Object> returnData) {
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        // The parent's cache is keyed per task, e.g. calTaskId 1001 gives key "pageId1001".
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        String result = pageCache.get("pageId" + calTaskId, String.class);
        // When the parent has marked the full view as opened, an OK-only message is shown and the
        // list stays open without returning data.
        if ("opened".equals(result)) {
            ConfirmCallBackListener open = new ConfirmCallBackListener("open");
            this.getView().showConfirm(ResManager.loadKDString("该页面已打开，请勿重复点击", "CalSchemeViewListPlugin_4", "swc-hsas-formplugin", new Object[0]),
                    MessageBoxOptions.OK, open);
            return;
        }
        returnData.put(OPERA_KEY, BTN_VIEWALL);
        returnData.put(OPERA_RESULT, SUCCESS);
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    /**
     * 获取选中的方案视图Id，未选或多选时返回0
     */
    private Long getCalViewSelectId() {
        IListView listView = (IListView) getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        // Exactly one selected row is required; zero or several give the tip and 0.
        if (selectRows.isEmpty() || selectRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个方案", "CalSchemeViewListPlugin_5", "swc-hsas-formplugin", new Object[0]));
            return 0L;
        } else {
            ListSelectedRow listSelectedRow = selectRows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            // Converting through String lets keys of any numeric type become a Long.
            return Long.valueOf(String.valueOf(primaryKeyValue));
        }
    }

    /**
     * 更新默认方案
     */
    private void updateDefaultView(Long selectId, Long calRuleId, Long calRuleVId) {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calschemeview");
        // The rule, version, owner and isdefault conditions pick out this user's current defaults;
        // the trailing OR on the selected id also fetches the chosen row even when it is not yet
        // default.
        QFilter calfilter = new QFilter("calrule.id", "=", calRuleId);
        // 当前登录人id
        long userId = Long.parseLong(RequestContext.get().getUserId());
        calfilter.and((new QFilter("calrulev.id", "=", calRuleVId)));
        calfilter.and(new QFilter("owner.id", "=", userId));
        calfilter.and(new QFilter("isdefault", "=", "1"));
        calfilter.or(new QFilter("id", "=", selectId));
        //查询该页面过滤条件下，所有默认方案视图
        DynamicObject[] dys = swcDataServiceHelper.query("id,isdefault", new QFilter[]{calfilter});
        // The selected row becomes "1" and every other fetched row "0"; e.g. existing default 5
        // and selection 9 leave 9 as the only default among them.
        for (DynamicObject dy : dys) {
            long id = dy.getLong("id");
            if (selectId.longValue() == id) {
                dy.set(ISDEFAULT, "1");
            } else {
                dy.set(ISDEFAULT, "0");
            }
        }
        // All fetched rows are written back in one batch, including those whose flag did not
        // change.
        swcDataServiceHelper.update(dys);
    }

}
