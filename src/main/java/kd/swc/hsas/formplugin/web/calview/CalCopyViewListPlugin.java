/*
 * Lists shared calculation views and lets the user copy the selected ones into personal views, or
 * pick one to hand back to the parent form. The copy button asks for confirmation. On Yes, every
 * selected shared view (hsas_calshareview) is copied into a new hsas_calschemeview record in one
 * transaction, and each source's copy count is raised. Columns are adapted to the parent view's
 * current rule, rule version and salary items. Hyperlink clicks and double-clicks instead set the
 * chosen row's id and name as return data. beforeClosed forwards whatever return data was set to
 * the parent when the view closes.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 复制共享视图
 */
public class CalCopyViewListPlugin extends AbstractListPlugin {

    /**
     * Used both as the key of the copy button and as the "operakey" value returned to the parent
     * after a copy.
     */
    private static final String BTN_COPY = "btn_copy";
    private static final Log logger = LogFactory.getLog(CalCopyViewListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_COPY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        if (BTN_COPY.equals(key)) {
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectRows = listView.getSelectedRows();
            // Any number of selected rows is accepted, and every one is copied after confirmation.
            if (selectRows.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选中一条记录", "CalCopyViewListPlugin_1", "swc-hsas-formplugin"));
                return;
            } else {
                this.getView().showConfirm(
                        ResManager.loadKDString("是否复制方案？", "CalCopyViewListPlugin_2", "swc-hsas-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copyview_confirmcallback"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id must match the one given to showConfirm in click.
        if ("copyview_confirmcallback".equals(messageBoxClosedEvent.getCallBackId())) {
            // Only a Yes result starts the copy; any other result leaves everything unchanged.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                IListView listView = (IListView) this.getView();
                ListSelectedRowCollection selectRows = listView.getSelectedRows();
                // 获取选中行的id
                List<Long> selectIdList = getSelectId(selectRows);
                // Both saves in copyViewToShare run in this transaction. Any exception rolls it
                // back, is logged and is thrown on, so no tip is shown for it.
                TXHandle txHandle = TX.required();
                DynamicObject[] calShareViewDys = null;
                try {
                    calShareViewDys = copyViewToShare(selectIdList);
                } catch (Exception e) {
                    txHandle.markRollback();
                    logger.error(e);
                    throw e;
                } finally {
                    // The handle is closed on both paths, so the transaction ends whether or not a
                    // rollback was marked.
                    txHandle.close();
                }
                // An empty result means none of the selected ids were found in hsas_calshareview,
                // and then nothing was saved.
                if (calShareViewDys == null || calShareViewDys.length == 0) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("方案已被取消分享，请选择其他方案进行复制",
                                    "CalCopyViewListPlugin_3", "swc-hsas-formplugin"));
                    return;
                }
                // The view closes with "operakey" set to the copy button's key, and beforeClosed
                // passes this map on to the parent.
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("operakey", BTN_COPY);
                this.getView().setReturnData(returnData);
                this.getView().close();
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Forwards the map set by a copy, a hyperlink click or a double-click. A double-click does
        // not close the view itself, so its data reaches the parent only when the view closes
        // later.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    private List<Long> getSelectId(ListSelectedRowCollection selectRows) {
        List<Long> resultList = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            // Primary keys go through their string form into Long, so a key that is not numeric
            // throws NumberFormatException.
            resultList.add(Long.valueOf(String.valueOf(primaryKeyValue)));
        }
        return resultList;
    }
    
    /**
     * 列表中超链接点击事件
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling stops the list's default hyperlink handling, so the click only returns the
        // row to the parent.
        args.setCancel(true);
        sendLinkData(args);
    }
    
    /**
     * 将点击后的数据返回给父页面
     */
    private void sendLinkData(HyperLinkClickArgs args) {
        // 获得当前行
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // The caption comes from the current selected row, while the id comes from the focused
        // row.
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        String name = currentSelectedRowInfo.getName();
        Object focusRowPkId = billList.getFocusRowPkId();
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("operakey", "maintenance");
        returnData.put("operaresultId", focusRowPkId);
        returnData.put("operaresultName", name);
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    /**
     * 将选中的共享视图复制为自定义视图
     */
    private DynamicObject[] copyViewToShare(List<Long> selectIdList) {
        // Returns the source shared views, not the copies; the caller only checks whether the
        // array is empty.
        QFilter filter = new QFilter("id", "in", selectIdList);
        SWCDataServiceHelper calShareViewHelper = new SWCDataServiceHelper("hsas_calshareview");
        // 查询被选中的共享视图
        DynamicObject[] calShareViewDys = calShareViewHelper.query(
                "id,number,name,isdefault,isshare,description,issysdefault,calrule,calrulev,owner,operation,copynumber,columnentryentity,isfreezecolumn,columnwidth,isdisplay,sort,sortpriority,isdisplay,fieldkey,calcolor,salaryitem", new QFilter[] {filter});
        SWCDataServiceHelper calViewHelper = new SWCDataServiceHelper("hsas_calschemeview");
        // The copies array has the same length as the query result and is filled in the same
        // order, one copy per source.
        DynamicObject[] calViewDys = new DynamicObject[calShareViewDys.length];
        // Returns before the helper calls and before any save when no selected view is found.
        if (calShareViewDys.length == 0) {
            return calShareViewDys;
        }
        int index = 0;
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        DynamicObject calSchemeColor = calSchemeViewHelper.getCalSchemeColorInfo();
        // The rule, rule version and salary items all come from the parent view, so each copy is
        // fitted to the scheme the user is working in.
        Long calRuleId = calSchemeViewHelper.getCalRuleId(this.getView().getParentView());
        Long calRuleVId = calSchemeViewHelper.getCalRuleVId(this.getView().getParentView());
        Map<String, Map<String, Object>> salaryItemMap = calSchemeViewHelper.getSalaryItemMap(this.getView().getParentView());
        List<String> salaryItemList = calSchemeViewHelper.getSalaryItemList(this.getView().getParentView());
        for (DynamicObject calViewDy : calShareViewDys) {
            long shareCalRuleId = calViewDy.getLong("calrule.id");
            long shareCalRuleVId = calViewDy.getLong("calrulev.id");
            DynamicObject calViewDynamicObject = calViewHelper.generateEmptyDynamicObject();
            DynamicObjectCollection calViewEntryDyCollection = calViewDynamicObject.getDynamicObjectCollection("columnentryentity");
            Map<String, DynamicObject> shareSalaryItemMap = new HashMap<>();
            // 共享视图的分录
            DynamicObjectCollection columnEntryEntity = calViewDy.getDynamicObjectCollection("columnentryentity");
            // 方案相同
            if (calRuleId.longValue() == shareCalRuleId && calRuleVId.longValue() == shareCalRuleVId) {
                copyAllFixEntryInfo(calViewHelper, calViewEntryDyCollection, columnEntryEntity, calSchemeViewHelper);
            } else {
                setTheSameEntryInfo(calViewHelper, calSchemeViewHelper, salaryItemList, calViewEntryDyCollection,
                        shareSalaryItemMap, columnEntryEntity);
                setAddSalaryItemEntryInfo(calViewHelper, calSchemeViewHelper, calSchemeColor, salaryItemMap,
                        salaryItemList, calViewEntryDyCollection, shareSalaryItemMap);
            }
            calViewDynamicObject.set("columnentryentity", calViewEntryDyCollection);
            // The source's copy count is raised and also used as the suffix, for example from 2 to
            // 3 for a name ending in "_3". The raised count is stored when the source views are
            // saved.
            int copynumber = calViewDy.getInt("copynumber");
            copynumber++;
            int addNumber = copynumber;
            calViewDy.set("copynumber", addNumber);
            // Every copy is owned by the current user and is marked as not shared.
            long userId = Long.parseLong(RequestContext.get().getUserId());
            calViewDynamicObject.set("owner", userId);
            calViewDynamicObject.set("isshare", "0");
            calViewDynamicObject.set("operation", "0");
            setCopyViewNameAndNumber(calViewDy, addNumber, calViewDynamicObject);
            // 初始化视图的信息
            calSchemeViewHelper.initShareViewInfo(calViewDynamicObject, calRuleId, calRuleVId, userId);
            calViewDys[index++] = calViewDynamicObject;
        }
        // 保存视图到自定义视图
        calViewHelper.save(calViewDys);
        // 将被复制的共享视图的复制次数更改
        calShareViewHelper.save(calShareViewDys);
        return calShareViewDys;
    }

    /**
     * Columns that are not salary items are always copied. A salary-item column is copied only if
     * its item number is in the current scheme's list. Every salary-item number found in the
     * shared view is recorded in shareSalaryItemMap, so setAddSalaryItemEntryInfo will not add it
     * a second time.
     */
    protected void setTheSameEntryInfo(SWCDataServiceHelper calViewHelper, CalSchemeViewHelper calSchemeViewHelper,
            List<String> salaryItemList, DynamicObjectCollection calViewEntryDyCollection,
            Map<String, DynamicObject> shareSalaryItemMap, DynamicObjectCollection columnEntryEntity) {
        for (DynamicObject dynamicObject : columnEntryEntity) {
            String fieldkey = dynamicObject.getString("fieldkey");
            if (!"salaryitem".equals(fieldkey)) {
                DynamicObject calEntryDynamicObject = calViewHelper.generateEmptyEntryDynamicObject("columnentryentity");
                // The new entry is not added to the collection by this method; the helper receives
                // the target collection along with the source and new entries.
                calSchemeViewHelper.initEntryComonInfo(calViewEntryDyCollection, dynamicObject, calEntryDynamicObject);
                continue;
            }
            // 如果薪资项目在当前方案中也存在则复制到方案中，否则忽略
            String salaryItemNumber = dynamicObject.getString("salaryitem.number");
            if (salaryItemList.contains(salaryItemNumber)) {
                DynamicObject calEntryDynamicObject = calViewHelper.generateEmptyEntryDynamicObject("columnentryentity");
                calSchemeViewHelper.initEntryComonInfo(calViewEntryDyCollection, dynamicObject, calEntryDynamicObject);
            }
            shareSalaryItemMap.put(salaryItemNumber, dynamicObject);
        }
    }

    /**
     * Adds a fresh column for each current salary item that the shared view lacks, using the
     * scheme color and the item id. Nothing is added when salaryItemMap is null or empty, and
     * items whose map entry has no id are skipped.
     */
    protected void setAddSalaryItemEntryInfo(SWCDataServiceHelper calViewHelper,
            CalSchemeViewHelper calSchemeViewHelper, DynamicObject calSchemeColor,
            Map<String, Map<String, Object>> salaryItemMap, List<String> salaryItemList,
            DynamicObjectCollection calViewEntryDyCollection, Map<String, DynamicObject> shareSalaryItemMap) {
        for (String salaryItemNumber : salaryItemList) {
            DynamicObject calViewEntryDy = shareSalaryItemMap.get(salaryItemNumber);
            if (calViewEntryDy == null && salaryItemMap != null && !salaryItemMap.isEmpty()) {
                Map<String, Object> salaryitem = salaryItemMap.get(salaryItemNumber);
                Object salaryItemIdObj = salaryitem.get("id");
                if (salaryItemIdObj == null) {
                    continue;
                }
                Long salaryItemId = Long.valueOf(String.valueOf(salaryItemIdObj));
                Long colorId = calSchemeColor.getLong("id");
                DynamicObject calEntryDynamicObject =
                        calViewHelper.generateEmptyEntryDynamicObject("columnentryentity");
                // The count is taken before the new entry is added, so with 5 existing entries the
                // helper receives 5 for this one.
                int size = calViewEntryDyCollection.size();
                calSchemeViewHelper.initSalaryItemEntryInfo(colorId, calEntryDynamicObject, salaryItemId, size);
                calViewEntryDyCollection.add(calEntryDynamicObject);
            }
        }
    }

    /**
     * Used only when the rule and version match, so salary-item columns are copied without
     * filtering.
     */
    private void copyAllFixEntryInfo(SWCDataServiceHelper calViewHelper,
            DynamicObjectCollection calViewEntryDyCollection, DynamicObjectCollection columnEntryEntity,
            CalSchemeViewHelper helper) {
        for (DynamicObject calViewEntryDy : columnEntryEntity) {
            DynamicObject calEntryDynamicObject = calViewHelper.generateEmptyEntryDynamicObject("columnentryentity");
            helper.initEntryComonInfo(calViewEntryDyCollection, calViewEntryDy, calEntryDynamicObject);
        }
    }

    /**
     * Appends "_" and the new copy count to both values, for example number "V01" with count 3
     * becomes "V01_3".
     */
    private void setCopyViewNameAndNumber(DynamicObject calViewDy, int addNumber, DynamicObject calViewDynamicObject) {
        String number = calViewDy.getString("number");
        String name = calViewDy.getString("name");
        StringBuilder sbName = new StringBuilder();
        StringBuilder sbNumber = new StringBuilder();
        sbName.append(name).append('_').append(addNumber);
        sbNumber.append(number).append('_').append(addNumber);
        calViewDynamicObject.set("name", sbName.toString());
        calViewDynamicObject.set("number", sbNumber.toString());
    }

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
		// Unlike getSelectId, the key is cast straight to Long, and no "operakey" is put in this
		// map.
		Long id = (Long) listSelectedRow.getPrimaryKeyValue();
		String captionName = listSelectedRow.getName();
		Map<String, Object> returnData = new HashMap<>();
		returnData.put("operaresultId", id);
		returnData.put("operaresultName", captionName);
		this.getView().setReturnData(returnData);
	}
}
