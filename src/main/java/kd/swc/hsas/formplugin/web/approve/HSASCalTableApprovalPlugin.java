/*
 * Backs a child form inside a salary approval bill: it keeps track of which pay-calculation tables
 * the bill holds, lets the user add or remove them, and shows them through salary report forms
 * placed in containers. The working set of table ids is kept in the parent view's page cache under
 * "entryCalTableIds". "origCalTableIds" holds the ids saved on the bill entry, and
 * "deleteCalTableIds" holds original ids removed during this session. Add, delete and tab
 * selection each change these maps and then reopen the report, and rebuildGrid also recounts the
 * parent's totals. Before binding, tabs are built from the bill template's schemes, and a
 * "schemeView" map from tab name to tab index goes into this view's page cache so the report for a
 * chosen tab can be resolved. After binding, each template scheme also gets a report in its own
 * container, and its page id is stored by scheme name so that export can reach it.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.formplugin.web.cal.AbstractHSASCalTableListBasePlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Description  核算表明细组件插件
 *
 */
public class HSASCalTableApprovalPlugin extends AbstractHSASCalTableListBasePlugin implements TabSelectListener {

    /**
     * Wires toolbar clicks from "advcontoolbarap" and tab switches on "tabap" to this plugin. The
     * tab control is replaced in beforeBindData by generated metadata that reuses the key "tabap",
     * so the listener registered here still receives its events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base class handles its own items first, and the three keys below add the
        // bill-specific actions.
        super.itemClick(evt);
        String controlKey = evt.getItemKey();
        if ("bardel".equals(controlKey)) {
            delCalApproveBillEntry();
        }
        else if ("baradd".equals(controlKey)) {
            addCalApproveBillEntry();
        }
        else if("barexport".equals(controlKey)) {
        	exportApproveBillEntry();
        }
    }

    /**
	 * @Description: 删除预制导入的核算表明细 
	 */
	protected void delCalApproveBillEntry() {
		// Opens a modal list of the bill's entries. On close, closedCallBack receives a map whose
		// "delCalTableIds" list is passed on to deleteCalApproveBillEntry.
		FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_calapprovebilllist");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1024px");
        styleCss.setHeight("580px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "caltableapprovedelclose"));
        getView().showForm(formShowParameter);
	}

	/**
	 * @Description: 新增导入核算表明细 
	 */
	protected void addCalApproveBillEntry() {
		// Opens a multi-select lookup limited to tables that may still be added. The chosen rows
		// come back to closedCallBack as a ListSelectedRowCollection under the action id
		// "caltableapproveaddclose".
		Long calTaskId = this.getCalTaskId();
        // 构造发起审批单的界面
        ListShowParameter listShowParameter = this.setListShowParam(calTaskId);
        // 构造过滤参数
        Set<String> calTableSetIds = getMatchCalTableIds();
        // Ids are kept as strings here, matching the string keys of the page-cache maps.
        QFilter filter = new QFilter("id", "in", calTableSetIds);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        listShowParameter.setListFilterParameter(listFilterParameter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "caltableapproveaddclose"));
        this.getView().showForm(listShowParameter);
	}
	
	/**
	 * @Description: 批量导出薪资核算明细 
	 */

	private void exportApproveBillEntry() {
		// Opens the scheme chooser for export. Its return map holds "exportSchemes", a list of
		// scheme names that closedCallBack resolves to report pages opened earlier.
		FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_approveschemeexport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "caltableapproveexportclose"));
        this.getView().showForm(formShowParameter);
	}

	/**
	 * Works out the ids that may be added: tables that pass getQueryFilters, plus ids deleted
	 * earlier in this session, minus ids already in the entry. For example, a query result of
	 * {1,2,3}, a delete map of {4} and an entry map of {2,4} give {1,3}.
	 */
	protected Set<String> getMatchCalTableIds() {
        Set<String> calTableSetIds = new HashSet<>(16);
        QFilter[] filters = this.getQueryFilters();
        DynamicObject[] coll = BusinessDataServiceHelper.load("hsas_caltable", "id", filters);
        for (DynamicObject dynamicObject : coll) {
            calTableSetIds.add(dynamicObject.getString("id"));
        }
        // PageCache 中已经删除的可重新选择, 需要排除单据中已经存在的
        SWCPageCache pageCache = new SWCPageCache(getView().getParentView());
        // 删除的
        Map<String, Integer> deleteMap = (Map<String, Integer>) pageCache.get("deleteCalTableIds", Map.class);
        if (!CollectionUtils.isEmpty(deleteMap)) {
            // Deleted original ids are offered again even if they no longer pass the query
            // filters.
            calTableSetIds.addAll(deleteMap.keySet());
        }
        // 已经存在的条目
        Map<String, Integer> map = (Map<String, Integer>) pageCache.get("entryCalTableIds", Map.class);
        Map<String, Integer> entryCalTableIds = map;
        // If nothing is cached yet, the parent's entry rows are the current set. Each id maps to 1
        // because only the keys are used.
        if (entryCalTableIds == null) {
            DynamicObjectCollection dynamicObjectCollection =
                    this.getView().getParentView().getModel().getEntryEntity("calentryentity");
            entryCalTableIds = new LinkedHashMap<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                entryCalTableIds.put(dynamicObject.getString("caltableid"), 1);
            }
        }
        Set<String> keySet = entryCalTableIds.keySet();
        // The map is cached here so that later add and delete steps edit this same set.
        pageCache.put("entryCalTableIds", entryCalTableIds);
        calTableSetIds.removeAll(keySet);
        return calTableSetIds;
    }

    protected ListShowParameter setListShowParam(Long calTaskId) {
        // Sets up a platform F7 list in lookup, multi-select mode over the
        // "hsas_caltableapprovef7" bill list. The task id goes along as a custom parameter for
        // that list to use.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("hsas_caltableapprovef7");
        listShowParameter.setCaption(
            ResManager.loadKDString("薪资核算记录", "HSASCalTableApprovalPlugin_1", "swc-hsas-formplugin", new Object[0]));
        // 设置模态框窗口尺寸
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        // The size object only takes effect once it is attached to the open style.
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCustomParam("calTaskId", calTaskId);
        return listShowParameter;
    }

    protected void deleteCalApproveBillEntry(List<Long> selectRowsId) {
        // If the delete dialog returned no ids, this returns before any cache or view work is
        // done.
        if (null == selectRowsId || selectRowsId.isEmpty()) {
            return;
        }
        // The order matters: the cache maps are updated first, so that rebuildGrid recounts totals
        // and reopens the report from the reduced set. Only after that is the parent asked to
        // refresh its overview.
        this.dealDeleteEntryInfo(selectRowsId);
        this.rebuildGrid();
        this.getView().getParentView().invokeOperation("refreshoverview");
        // Changes made to the parent from this child view reach the client only when the parent's
        // actions are sent.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    protected List<Long> getSelectRowIds() {
        // The report view is located through the page id kept under "pageId" in this view's cache.
        // Row indices selected in its "reportlistap" grid are turned into record ids through the
        // report model.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String pageId = pageCache.get("pageId", String.class);
        IFormView view = this.getView().getView(pageId);
        ReportList reportList = view.getControl("reportlistap");
        AbstractGrid.GridState entryState = reportList.getEntryState();
        int[] selectRows = entryState.getSelectedRows();
        IReportListModel reportModel = reportList.getReportModel();
        List<Long> idList = new ArrayList<>(selectRows.length);
        long calId;
        if (selectRows.length > 0) {
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject rowData = reportModel.getRowData(selectRows[i]);
                calId = rowData.getLong("id");
                // Rows whose "id" reads 0 are left out of the result.
                if (calId != 0) {
                    idList.add(calId);
                }
            }
        }
        return idList;
    }

    protected void dealDeleteEntryInfo(List<Long> selectRowsId) {
        // Works on the parent's cache. It expects "entryCalTableIds" and "origCalTableIds" to be
        // present already, and rebuildGrid stores both through getEntryCalTablesIds.
        IFormView parentView = this.getView().getParentView();
        SWCPageCache pageCache = new SWCPageCache(parentView);
        Map<String, Integer> map = pageCache.get("entryCalTableIds", Map.class);
        Map<String, Integer> origMap = (Map<String, Integer>) pageCache.get("origCalTableIds", Map.class);
        for (Long id : selectRowsId) {  
            String idStr = String.valueOf(id);
            // Every selected id leaves the working set. Only ids that were saved on the bill are
            // recorded as deleted. For example, with originals {5,6}, deleting 6 and 9 removes
            // both from the entry map and leaves deleteCalTableIds as {6}.
            map.remove(idStr);
            // 如果删除的是原始数据中带有的，则标识已经删除
            if (origMap.containsKey(idStr)) {
                // The delete map is read again for each id, so an entry written for an earlier id
                // in the same loop is kept and extended.
                Map<String, Integer> deleteMap = pageCache.get("deleteCalTableIds", Map.class);
                if (!CollectionUtils.isEmpty(deleteMap)) {
                    deleteMap.put(idStr, 1);
                    pageCache.put("deleteCalTableIds", deleteMap);
                } else {
                    Map<String, Integer> hashMap = new HashMap<>();
                    hashMap.put(idStr, 1);
                    pageCache.put("deleteCalTableIds", hashMap);
                }
            }
        }
        pageCache.put("entryCalTableIds", map);
    }

    private void addSearchListener() {

    }

    @Override
    public void beforeBindData(EventObject e) {
    	// Replaces the children of "flexpanelap4" with the generated status panel. Only its
    	// "items" list is copied into the control metadata.
    	FlexPanelAp panelAp = createAbstractFlexPlanAp();
        Map<String, Object> mapHead = new HashMap<>(2);
        mapHead.put("id", "flexpanelap4");
        mapHead.put("items", panelAp.createControl().get("items"));
        this.getView().updateControlMetadata("flexpanelap4", mapHead);
        
        //批量导出的权限校验
        boolean hasPerm = SWCPermissionServiceHelper.hasPermission(Long.valueOf(RequestContext.get().getUserId()),
                RequestContext.get().getOrgId(), "/UHMBBGZQ65X", "hsas_approvebill", "4730fc9f000004ae");
        //得到父页面表单ID,若是审批单则可以使用导出操作
        String entityId = this.getView().getParentView().getEntityId();
		// The export button is shown only when the current user holds the export permission and
		// the parent form is the approval bill itself.
		if(hasPerm && StringUtils.equals("hsas_approvebill", entityId)) {
        	this.getView().setVisible(Boolean.TRUE, "barexport");
        }else {
        	this.getView().setVisible(Boolean.FALSE, "barexport");
        }
    }
    
    private FlexPanelAp createAbstractFlexPlanAp() {
        // Wraps the generated tab in a "flexstatus" panel so that its items can be handed to
        // beforeBindData.
        FlexPanelAp statusPanelAp = new FlexPanelAp();
        statusPanelAp.setKey("flexstatus");
        TabAp createDynamicTabAp = createDynamicTabAp();
        statusPanelAp.getItems().add(createDynamicTabAp);
        return statusPanelAp;
    }
    
    private TabAp createDynamicTabAp() {
        // "openway" is read from the grandparent view's cache. The view template "approvebilltplv"
        // takes precedence, "approvebilltpl" is the fallback, and null is returned when the bill
        // has neither.
        IFormView grandParentView = this.getView().getParentView().getParentView();
        SWCPageCache grandPageCache = new SWCPageCache(grandParentView);
        String openway = grandPageCache.get("openway", String.class);
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        DynamicObject approveBillTplDy = dataEntity.getDynamicObject("approvebilltplv");
        // 如果开关开启,取查看态模板
        if (null==approveBillTplDy) {
        	//如果开关未开启,取发起态模板
        	 approveBillTplDy = dataEntity.getDynamicObject("approvebilltpl");
		}
        TabAp tabAp=null;
        if (null == approveBillTplDy) {
            return tabAp;
        }
        
        // In openway "1" or in the preview form, every scheme of the template becomes a tab.
        // openway is copied into the parent's cache for later readers.
        if ("1".equals(openway) || "hsas_approvebillpreview".equals(this.getView().getParentView().getEntityId())) {
            // 展示所有的方案
        	SWCPageCache parentPageCache = new SWCPageCache(this.getView().getParentView());
	        parentPageCache.put("openway",openway);
            DynamicObjectCollection schemeCardEntryDys = approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
            tabAp= createTavPageAp(schemeCardEntryDys, "schemename");
        }
        else {
            // 1.解析审批特殊规则,看是否有符合的规则,有则展示,没有则继续向下查找
            DynamicObjectCollection specialEntryDys = approveBillTplDy.getDynamicObjectCollection("specialentryentity");
            // Special rules are tried first. Default rules are used only when no special rule
            // produced a tab.
            if (!specialEntryDys.isEmpty()) {
               tabAp=createTavPageApBySpecialRule(specialEntryDys,tabAp);
            }
            // 2.查找默认规则
            if (null == tabAp) {
                DynamicObjectCollection defaultRuleEntryDys =
                    approveBillTplDy.getDynamicObjectCollection("defaultruleentity");
                tabAp= createTavPageAp(defaultRuleEntryDys,"defaultschemename");
            }
            
            //3.当特殊规则和默认规则未匹配到数据时，相应的页签都未展示结果，增删按钮和数据界面都隐藏后显示不正确的方案
            if(null==tabAp || tabAp.getItems().isEmpty()) {
            	//提示无可用审批方案
            	this.getView().getParentView().showErrorNotification(ResManager.loadKDString("根据薪资审批单模板未匹配到相应审批视图，无法正常进行数据展示。请联系审批单提交人进行处理。",
            			"HSASCalTableApprovalPlugin_13", "swc-hsas-formplugin", new Object[0]));
            	//隐藏增删按钮和数据界面
            	this.getView().getParentView().setVisible(Boolean.FALSE, "advconchildpanelap");
            	// With no usable view, the data and overview panels are collapsed and hidden. Each
            	// parent control is then refreshed separately, because the changes are made from
            	// the child view.
            	Container overViewPanel=this.getView().getParentView().getControl("overallview");
            	Container dataPanel=this.getView().getParentView().getControl("flexpanelap7");
            	overViewPanel.setCollapse(true);
            	dataPanel.setCollapse(true);
            	this.getView().getParentView().updateView("advconchildpanelap");
            	this.getView().getParentView().updateView("overallview");
            	this.getView().getParentView().updateView("flexpanelap7");
            }
            
            //隐藏模板字段
            this.getView().getParentView().setVisible(Boolean.FALSE, "approvebilltplv");
            this.getView().getParentView().updateView("approvebilltplv");
            // Sends the parent's visibility and refresh changes made above to the client in one
            // go.
            this.getView().sendFormAction(this.getView().getParentView());
        }
		return tabAp;
    }

    
   
    protected TabAp  createTavPageApBySpecialRule(DynamicObjectCollection specialEntryDys,TabAp tabAp) {
        // Looks for a workflow participant row on this bill, matched by business key and current
        // user, that carries a non-zero owner id. Such a row decides the outcome on its own.
        // Otherwise each special entry's condition is tested in order, and the first entry that
        // matches builds the tabs. The tabAp passed in is returned when nothing matches.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String sql = "SELECT a.FOWNERID OWNERID FROM t_wf_participant a INNER JOIN t_wf_task b on a.FTASKID = b.FID WHERE b.FBUSINESSKEY = ? AND a.FTYPE = 'participant' AND a.FUSERID = ?";
        Object[] params =
            new Object[] {this.getView().getParentView().getModel().getDataEntity().getString("id"), userId};
        // The query runs against the workflow database route. The bill id binds to FBUSINESSKEY
        // and the current user id binds to FUSERID.
        DataSet ds = DB.queryDataSet("HSASCalTableApprovalPlugin", DBRoute.workflow, sql, params);
        Long ownerId = null;
        // The finally block closes the DataSet even if reading rows fails.
        try {
            for (Row row : ds) {
                ownerId = row.getLong("OWNERID");
                // 取到第一个有效的即停止
                if (null != ownerId && 0 != ownerId) {
                    // Only the first non-zero owner id is used. If every row has a null or 0
                    // owner, the loop ends without a usable id.
                    break;
                }
            }
        } finally {
            ds.close();
        }
        for (DynamicObject specialDy : specialEntryDys) {
            // 审批特殊规则
            DynamicObjectCollection approveSpecialRules = specialDy.getDynamicObjectCollection("approvespecialruleentity");
            // 代办特殊规则
            if (null != ownerId && 0 != ownerId) {
                // When an owner id exists, the first special entry returns at once, whatever its
                // condition. Its agent rules are used when it has any, and its approval rules
                // otherwise.
                DynamicObjectCollection agentSpecialRules = specialDy.getDynamicObjectCollection("agentspecialruleentity");
                if (agentSpecialRules.isEmpty()) {
                   tabAp=createTavPageAp(approveSpecialRules,"apvspecialschename");
                }
                else {
                	tabAp=createTavPageAp(agentSpecialRules,"agespecialschename");
                }
               return tabAp;
            }
            // Without an owner id, an entry applies only when its stored condition matches the
            // current user.
            int count = queryResultCount(specialDy);
            if (count > 0) {
                tabAp=createTavPageAp(approveSpecialRules,"apvspecialschename");
                return tabAp;
            }
        }
		return tabAp;
    }

    protected int queryResultCount(DynamicObject specialDy) {
        // The stored condition JSON is parsed into a FilterCondition and serialized again. It is
        // then turned into a QFilter against the "hsas_approvespecialrulequery_t" query entity.
        String condition = specialDy.getString("condition");
        FilterCondition filterCondition = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        // 构造 QFilter
        QueryEntityType entityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("hsas_approvespecialrulequery_t");
        QFilter filter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType,
            SerializationUtils.toJsonString(filterCondition));
        // 当前用户
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // The query is narrowed to the record whose id is the current user, so any count above 0
        // means the user meets the condition.
        filter.and(new QFilter("id", "=", userId));
        SWCDataServiceHelper queryHelper = new SWCDataServiceHelper("hsas_approvespecialrulequery_t");
        return queryHelper.count(new QFilter[] {filter});
    }

    protected TabAp createTavPageAp(DynamicObjectCollection schemeEntryEntity,String name) {
    	// Builds one tab page per row. Each key is "tabpageap_<index>", and tabSelected parses the
    	// index back out of it. Rows named A and B give tabpageap_0 "A" and tabpageap_1 "B", and
    	// the cache map becomes {A:0, B:1}.
    	TabAp tabAp = new TabAp();
        tabAp.setKey("tabap");
        tabAp.setTabStyle(1);
        for (int i = 0; i < schemeEntryEntity.size(); i++) {
            DynamicObject dynamicObject = schemeEntryEntity.get(i);
            String schemename = dynamicObject.getString(name);
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("tabpageap_" + i);
            tabPageAp.setName(new LocaleString(schemename));
            tabPageAp.setBackColor("#ffffff");
            tabPageAp.setFontSize(14);
            tabAp.getItems().add(tabPageAp);
            // The "schemeView" map in this view's cache is read and written for each row. If two
            // rows share a name, the later index overwrites the earlier one.
            SWCPageCache pageCache = new SWCPageCache(getView());
            Map<String, Integer> schemeViewMap = pageCache.get("schemeView", Map.class);
            if (null == schemeViewMap) {
                schemeViewMap = new HashMap<>(16);
            }
            schemeViewMap.put(schemename, i);
            pageCache.put("schemeView", schemeViewMap);
        }
        return tabAp;
		
	}

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 动态加载表格数据
        long st = System.currentTimeMillis();
        // First opens the report for the current tab inside "flexpanelap4". The time this takes is
        // logged.
        this.rebuildGrid();
        long ed = System.currentTimeMillis();
        logger.info("-----------------------------");
        logger.info("rebuidGrid time:" + (ed - st));
        // 处理表格按钮的展示状态
        this.setFormStatus();
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        // This is read after rebuildGrid, so it is the map that rebuildGrid has just cached, with
        // failed saves already removed.
        Map<String, Integer> entryCalTableIds = pageCache.get("entryCalTableIds", Map.class);
        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        DynamicObject approveBillTplDyObj = dataEntity.getDynamicObject("approvebilltplv");
        // Per-scheme reports are built only from "approvebilltplv". A bill that has only
        // "approvebilltpl" gets no per-scheme containers.
        if(null==approveBillTplDyObj) {
        	return;
        }
        DynamicObjectCollection schemeCollection = approveBillTplDyObj.getDynamicObjectCollection("schemeentryentity");
        int schemeNum = schemeCollection.size();
        FlexPanelAp flexPanelAp=new FlexPanelAp();
        flexPanelAp.setKey("reportflex");
        for (int i = 0; i < schemeNum; i++) {
            FlexPanelAp panelAp=new FlexPanelAp();
            panelAp.setKey("reportflex"+String.valueOf(i));
            flexPanelAp.getItems().add(panelAp);
        }
        // The "reportflex<i>" containers must exist in the control metadata before
        // invokeReportForm targets them with isExport set.
        getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
        for (int i = 0; i < schemeNum; i++) {
        	// Each scheme's report is opened by its position in schemeentryentity. This registers
        	// a report page under every scheme name for export.
        	invokeReportForm(entryCalTableIds, i,true);
        }
        
    }

    protected void setFormStatus() {
        // The entry grid is disabled and "flexpanelap1" is hidden. Add and delete are shown only
        // when the parent is in edit status after "modify" or "refreshoverview", or after "save"
        // in any status.
        this.getView().setEnable(Boolean.FALSE, "entryentity");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
        IFormView parentView = this.getView().getParentView();
        SWCPageCache pageCache = new SWCPageCache(parentView);
        String operakey = pageCache.get("operakey", String.class);
        OperationStatus status = this.getView().getParentView().getFormShowParameter().getStatus();
        if ((OperationStatus.EDIT == status && ("modify".equals(operakey) || "refreshoverview".equals(operakey)))
            || "save".equals(operakey)) {
            this.getView().setVisible(Boolean.TRUE, "baradd", "bardel");
        }
        else {
            this.getView().setVisible(Boolean.FALSE, "baradd", "bardel");
        }
    }
    
    protected void setDelButtonVisible(Integer currentIndex) {
        // A null index means the first tab. The button is hidden when the scheme at that index,
        // taken from "approvebilltpl", is report type "2".
        if (currentIndex == null) {
            currentIndex = 0;
        }

        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        DynamicObject approveBillTplDyObj = dataEntity.getDynamicObject("approvebilltpl");
        if (null == approveBillTplDyObj) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = approveBillTplDyObj.getDynamicObjectCollection("schemeentryentity");
        DynamicObject schemeDyObj = dynamicObjectCollection.get(currentIndex);
    	//报表类型
        String reportType = schemeDyObj.getString("referreport");
        if ("2".equals(reportType)) {
            this.getView().setVisible(Boolean.FALSE, "bardel");
        }
    }

    protected void rebuildGrid() {
        logger.info("step0-->rebuildGrid-start");
        // Resolves the current set, refreshes "origCalTableIds", drops ids whose save failed,
        // caches the result, recomputes the parent totals, and reopens the report for the current
        // tab.
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        Map<String, Integer> map = (Map<String, Integer>) pageCache.get("entryCalTableIds", Map.class);
        Map<String, Integer> entryCalTableIds = getEntryCalTablesIds(pageCache, map);
        this.removeSaveFailList(entryCalTableIds);
        pageCache.put("entryCalTableIds", entryCalTableIds);
        // Totals are recounted only when a map was already cached. That same map object has just
        // had the failed ids removed from it.
        this.updateTotalSum(map);
        // 选择页跟生成的报表是一样的
        Integer currentIndex = pageCache.get("currentIndex", Integer.class);
        if (currentIndex == null) {
            // With no tab chosen yet, the first tab is used. tabSelected stores the index later.
            currentIndex = 0;
        }
        invokeReportForm(entryCalTableIds, currentIndex,false);
       
        logger.info("step5-->rebuildGrid-end");
    }
    
    private void invokeReportForm(Map<String, Integer> entryCalTableIds, int currentIndex,boolean isExport) {
       //获取参数
    	DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity();
        DynamicObject approveBillTplDyObj = dataEntity.getDynamicObject("approvebilltplv");
        if(null==approveBillTplDyObj) {
        	approveBillTplDyObj = dataEntity.getDynamicObject("approvebilltpl");
        }
       
        long caltaskId = dataEntity.getLong("caltask.id");
        DynamicObject caltaskDy = this.getCurrencyByTaskId(caltaskId);
        long currency = caltaskDy.getLong("paysubject.currency.id");
        if(currency == 0){
            currency = 1;
        }

        if (null == approveBillTplDyObj) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = approveBillTplDyObj.getDynamicObjectCollection("schemeentryentity");
        DynamicObject schemeDyObj = null;
        //获取报表显示方案
        if(isExport) {
        	// For export, the scheme is taken by its row position in the template.
        	schemeDyObj =dynamicObjectCollection.get(currentIndex);
        }else {
        	SWCPageCache pageCache = new SWCPageCache(this.getView());
        	Map<String, Integer> schemeViewMap = pageCache.get("schemeView", Map.class);
        	// For a tab, the tab index is turned back into a scheme through the names stored in
        	// "schemeView", because tabs built from special or default rules may be ordered
        	// differently from schemeentryentity. For example, schemes [X,Y,Z] with default tabs
        	// [Z,X] give {Z:0, X:1}, so tab 1 opens X.
        	Map<Integer,DynamicObject> schemeMap=new HashMap<>(16);
        	for (DynamicObject schemeDy : dynamicObjectCollection) {
        		String scheme = schemeDy.getString("schemename");
        		if (MapUtils.isNotEmpty(schemeViewMap)) {
        			Integer index = schemeViewMap.get(scheme);
        			if (null != index) {
        				schemeMap.put(index, schemeDy);
        			}
        		}
        	}
        	schemeDyObj = schemeMap.get(currentIndex);
        }
        // No view matched the rules (the error is already shown), so there is no report to open.
        if (null == schemeDyObj) {
            return;
        }
        //报表类型
        String reportType = schemeDyObj.getString("referreport");
        //汇总方式
        String sumtype = schemeDyObj.getString("sumtype");
        //汇总行
        boolean isdisplaytotal = schemeDyObj.getBoolean("isdisplaytotal");
    	//显示0值项
        boolean isdisplayzero = schemeDyObj.getBoolean("isdisplayzeroitem");
        //显示无数据项
        boolean isdisplayempty = schemeDyObj.getBoolean("isdisplayemptyitem");
        //方案名称
        String schemename = schemeDyObj.getString("schemename");
        //显示方案
        long reportSchemeId = schemeDyObj.getLong("reportscheme.id");
        
        SWCDataServiceHelper reportschemeHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
		// If the display scheme has been removed from "hsas_salaryrptdisplayschm", the user is
		// told and no report is opened.
		boolean exists = reportschemeHelper.isExists(reportSchemeId);
		//判断展示方案是否被删
		if (!exists) {
			this.getView().showConfirm(ResManager.loadKDString("该显示方案已被删除，请重新选择新的方案。",
					"HSASCalTableApprovalPlugin_11", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OK);
			return;
		}
    	
        Set<String> keySet = entryCalTableIds.keySet();
		ReportShowParameter showParameter = new ReportShowParameter();
		// The report is placed inside a container of this view rather than in a new window.
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		if(isExport) {
			showParameter.getOpenStyle().setTargetKey("reportflex"+currentIndex);
		}else {
			showParameter.getOpenStyle().setTargetKey("flexpanelap4");
		}
		showParameter.setCustomParam("openway", "2");
		// The id set is passed as a serialized QFilter in the custom parameter "filter", so the
		// report limits itself to the tables on the bill.
		QFilter filter = new QFilter("id", "in", keySet);
		String idList = SerializationUtils.toJsonString(filter);
		showParameter.setCustomParam("filter", idList);
		// Report type "1" opens the detail report and also passes the summary type. Any other
		// value opens the summary report.
		if("1".equals(reportType)) {
			showParameter.setFormId("hsas_salarydetailrpt_inh");
			showParameter.setCustomParam("sumtypesign", sumtype);
		}
		else {
			showParameter.setFormId("hsas_salarysumrpt_inh");
		}
		showParameter.setCustomParam("isshowzero", isdisplayzero);
		showParameter.setCustomParam("isshownull", isdisplayempty);
		showParameter.setCustomParam("displayscheme", reportSchemeId);
		showParameter.setCustomParam("isshowtotal", isdisplaytotal);
		// The currency comes from the parent's page cache under "calcurrency".
		showParameter.setCustomParam("calcurrency", this.getView().getParentView().getPageCache().get("calcurrency"));
		//标识导出时使用父页面的导出方法
		showParameter.setCustomParam("isExportByParentMethod",Boolean.TRUE);
		showParameter.setCustomParam("schemename",schemename);
		// The page id is stored by scheme name for export. A later report opened for the same name
		// replaces the stored id, so after a tab switch the id points to the "flexpanelap4"
		// report.
		String pageId = showParameter.getPageId();
		this.getView().getPageCache().put("reportPage_"+schemename, pageId);
		this.getView().showForm(showParameter);
	}
    

	private DynamicObject getCurrencyByTaskId(Long taskId) {
        // Loads only the task id and its pay subject's currency id.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("id", "=", taskId);
        return taskHelper.queryOne("id,paysubject.currency.id", new QFilter[]{taskFilter});
    }

    protected void removeSaveFailList(Map<String, Integer> entryCalTableIds) {
        // Save failures are recorded in an app cache keyed by the parent's page id. The ids listed
        // there are removed from the given map in place, and updateCache clears the list.
        IAppCache appCache = AppCache.get(this.getView().getParentView().getPageId());
        List<String> saveFailList = (List<String>)appCache.get("saveFailList",List.class);
        if(!CollectionUtils.isEmpty(saveFailList)){
            for (String idStr : saveFailList) {
                entryCalTableIds.remove(idStr);
            }
        }
    }

     protected Map<String, Integer> getEntryCalTablesIds(SWCPageCache pageCache, Map<String, Integer> map) {
        // Uses the cached map if there is one. Otherwise it builds the map from the entry rows,
        // keeping their order in a LinkedHashMap.
        Map<String, Integer> entryCalTableIds = map;
        if (entryCalTableIds == null) {
            DynamicObjectCollection dynamicObjectCollection =
                this.getView().getParentView().getModel().getEntryEntity("calentryentity");
            entryCalTableIds = new LinkedHashMap<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                entryCalTableIds.put(dynamicObject.getString("caltableid"), 1);
            }
        }
        // The ids on the bill entry, as saved, are stored as "origCalTableIds". The delete logic
        // checks "origCalTableIds".
        pageCache.put("entryCalTableIds", entryCalTableIds);
        Map<String, Integer> origCalTableIds = new LinkedHashMap<>(16);
        this.getView().getParentView().getModel().getEntryEntity("calentryentity")
            .forEach(dynamicObject -> origCalTableIds.put(dynamicObject.getString("caltableid"), 1));
        pageCache.put("origCalTableIds", origCalTableIds);
        return entryCalTableIds;
    }

    private void updateTotalSum(Map<String, Integer> map) {
        // Counts distinct persons and distinct salary files across the listed tables and writes
        // the counts to the parent. For example, tables (p1,f1), (p1,f2) and (p2,f3) give 2
        // persons and 3 files.
        if (map == null) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", map.keySet());
        DynamicObject[] queryResults = helper.query("id,person.id,salaryfile.id", new QFilter[]{filter});
        Set<Long> personIdSet = new HashSet<>(16);
        Set<Long> salaryFileIdSet = new HashSet<>(16);
        for (DynamicObject calTableDy : queryResults) {
            long personId = calTableDy.getLong("person.id");
            long salaryFileId = calTableDy.getLong("salaryfile.id");
            personIdSet.add(personId);
            salaryFileIdSet.add(salaryFileId);
        }
        IDataModel parentModel = this.getView().getParentView().getModel();
        parentModel.setValue("totalpersonnum", personIdSet.size());
        parentModel.setValue("totalsalaryfilenum", salaryFileIdSet.size());
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 返回单据体原始核算表id集合, key为核算表id,方便使用
     */
    protected Map<String, Integer> getEntryBindDataCalTableIds() {
        // Unlike getEntryCalTablesIds, this also refills a cached map that exists but is empty,
        // adding the entry rows into that same map. It leaves "origCalTableIds" untouched.
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        Map<String, Integer> map = pageCache.get("entryCalTableIds", Map.class);
        Map<String, Integer> entryCalTableIds = map;
        if (entryCalTableIds == null || entryCalTableIds.isEmpty()) {
            DynamicObjectCollection dynamicObjectCollection =
                this.getView().getParentView().getModel().getEntryEntity("calentryentity");
            if (entryCalTableIds == null) {
                entryCalTableIds = new LinkedHashMap<>(dynamicObjectCollection.size());
            }
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                entryCalTableIds.put(dynamicObject.getString("caltableid"), 1);
            }
        }
        pageCache.put("entryCalTableIds", entryCalTableIds);
        return entryCalTableIds;
    }

    @Override
    protected QFilter[] getQueryFilters() {
        // Builds two alternatives for the current task: audited tables and tables rejected in
        // approval, each excluding stop-pay. These are joined with OR, and then calmainid = 0 and
        // any non-null permission filters are appended with AND.
        Long calTaskId = this.getCalTaskId();
        HSASCalListService service = new HSASCalListService();
        QFilter orgPermFilter = service.getUserPermOrgsFilter();
        QFilter adminPermFilter = service.getUserAdminPermFilter();
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calstate", "=", CalStateEnum.AUDIT.getCode());
        // The hold status column holds the code as a string, so the enum code is converted before
        // comparing.
        filter.and("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        QFilter rejectFilter = new QFilter("caltask.id", "=", calTaskId);
        rejectFilter.and("calstate", "=", CalStateEnum.APPROVALED_NOT_PASS.getCode());
        rejectFilter.and("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        filter.or(rejectFilter);
        QFilter summaryFilter = new QFilter("calmainid","=", 0L);
        filter.and(summaryFilter);
        if (orgPermFilter != null) {
            filter.and(orgPermFilter);
        }
        if(null != adminPermFilter){
            filter.and(adminPermFilter);
        }
        QFilter[] filters = new QFilter[] {filter};
        return filters;
    }

    protected void setApproveStatusShowName(List<List<Object>> rows) {
        // Bill statuses D, E and F map to localized labels. Any other status leaves the rows
        // unchanged.
        DynamicObject dynamicObject = this.getView().getParentView().getModel().getDataEntity();
        String approvestatus = dynamicObject.getString("approvestatus");
        String approveStatusName = "";
        if ("D".equals(approvestatus)) {
            approveStatusName = ResManager.loadKDString("审批中", "HSASCalTableApprovalPlugin_8",
                "swc-hsas-formplugin", new Object[0]);
        }
        else if ("E".equals(approvestatus)) {
            approveStatusName = ResManager.loadKDString("审批不通过", "HSASCalTableApprovalPlugin_9",
                "swc-hsas-formplugin", new Object[0]);
        }
        else if ("F".equals(approvestatus)) {
            approveStatusName = ResManager.loadKDString("审批通过", "HSASCalTableApprovalPlugin_10",
                "swc-hsas-formplugin", new Object[0]);
        }
        if ("D".equals(approvestatus) || "E".equals(approvestatus) || "F".equals(approvestatus)) {
            for (List<Object> row : rows) {
                // Each row must be a mutable list with at least 23 elements, because the label is
                // written at index 22.
                row.set(22, approveStatusName);
            }
        }
    }


    @Override
    protected Long getCalTaskId() {
        // Returns 0 when there is no parent view or parent data entity, so callers never get null.
        Long calTaskId = 0L;
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            DynamicObject dataEntity = parentView.getModel().getDataEntity();
            if (dataEntity != null) {
                calTaskId = dataEntity.getLong("caltask.id");
            }
        }
        return calTaskId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles the add, delete and export dialogs by action id. Add is handled only when the
        // return value is a row collection, so a cancelled lookup does nothing.
        Object returnData = e.getReturnData();
        String actId = e.getActionId();
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection)returnData;
            if ("caltableapproveaddclose".equals(actId)) {
                // 把传递的核算表ID全部维护到条目集合中
                SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
                Map<String, Integer> entryMap = pageCache.get("entryCalTableIds", Map.class);
                Map<String, Integer> deleteMap = pageCache.get("deleteCalTableIds", Map.class);
                List<String> selectRowIds = new ArrayList<>();
                for (ListSelectedRow selectedRow : collection) {
                    Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                    // Primary keys are turned into strings to match the keys of the cache maps.
                    selectRowIds.add(String.valueOf(primaryKeyValue));
                }
                this.updateCache(pageCache, entryMap, deleteMap, selectRowIds);
                // Follows the same order as deletion: caches, then grid and totals, then the
                // parent's overview refresh, then sending the parent's actions.
                this.rebuildGrid();
                this.getView().getParentView().invokeOperation("refreshoverview");
                this.getView().sendFormAction(this.getView().getParentView());
            }
             
        }
        if ("caltableapprovedelclose".equals(actId)) {
        	// A null return, such as from a closed dialog, ends the delete handling here.
        	Map<String, List<Long>> delCalTableMap = (Map<String, List<Long>>)returnData;
        	if(null==delCalTableMap) {
        		return;
        	}
        	deleteCalApproveBillEntry(delCalTableMap.get("delCalTableIds"));
        }
        if ("caltableapproveexportclose".equals(actId)) {
        	Map<String, List<String>> exportCalTableMap = (Map<String, List<String>>) returnData;
            if (null == exportCalTableMap) {
                return;
            }
            List<String> exportSchemes = exportCalTableMap.get("exportSchemes");
            for (String scheme : exportSchemes)
            {
              // Scheme names that have no stored report page, or whose page can no longer be
              // found, are skipped. Every other report is exported to Excel and downloaded.
              String reportPageId = (String)getView().getPageCache().get("reportPage_" + scheme);
              if (null == reportPageId) {
                continue;
              }
              IFormView view = getView().getView(reportPageId);
              if (null == view) {
                continue;
              }
              ReportList reportList = (ReportList)view.getControl("reportlistap");
              String url = reportList.exportExcel();
              getView().download(url);
            }
        }
    }

    protected void updateCache(SWCPageCache pageCache, Map<String, Integer> entryMap, Map<String, Integer> deleteMap,
                               List<String> selectRowIds) {
        // Adds each selected id with value 1 and removes it from the delete map, so a re-added
        // original id no longer counts as deleted. For example, entry {1}, delete {2} and
        // selection [2,3] give entry {1,2,3} and delete {}.
        if (!CollectionUtils.isEmpty(entryMap)) {
            for (String id : selectRowIds) {
                entryMap.put(id, 1);
                // 已经删除的 (手动添加，需要从 deleteMap 中删除)
                if (!CollectionUtils.isEmpty(deleteMap) && deleteMap.containsKey(String.valueOf(id))) {
                    deleteMap.remove(String.valueOf(id));
                }
            }
            pageCache.put("entryCalTableIds", entryMap);
            pageCache.put("deleteCalTableIds", deleteMap);
        }
        else {
            // When no entry map is cached or it is empty, the selection starts a new map and
            // re-added ids are removed from "deleteCalTableIds".
            Map<String, Integer> linkedHashMap = new LinkedHashMap<>(16);
            for (String idstr : selectRowIds) {
                linkedHashMap.put(idstr, 1);
                if (!CollectionUtils.isEmpty(deleteMap)) {
                    deleteMap.remove(idstr);
                }
            }
            pageCache.put("entryCalTableIds", linkedHashMap);
            pageCache.put("deleteCalTableIds", deleteMap);
        }
        // 清除缓存中跟列表保存失败的信息
        IAppCache appCache = AppCache.get(this.getView().getParentView().getPageId());
        // Clearing the save-failure list means the next rebuildGrid keeps every id that is now in
        // the entry map.
        appCache.remove("saveFailList");
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Removes "approveStatus" and "ispreview" from the app cache keyed by this view's page id.
        ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
        appCache.remove("approveStatus");
        appCache.remove("ispreview");
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String subTabKey = event.getTabKey();
        // Keys must look like "tabpageap_<n>". The text after the first underscore is parsed, so
        // "tabpageap_3" gives 3.
        String newStr = subTabKey.substring(subTabKey.indexOf('_') + 1);
        int currentIndex = Integer.parseInt(newStr);
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        // The index is stored in the parent's cache so that later rebuildGrid calls reopen the
        // same tab's report.
        pageCache.put("currentIndex", currentIndex);
        Map<String, Integer> entryCalTableIds = pageCache.get("entryCalTableIds", Map.class);
        invokeReportForm(entryCalTableIds, currentIndex,false);
    }

}
