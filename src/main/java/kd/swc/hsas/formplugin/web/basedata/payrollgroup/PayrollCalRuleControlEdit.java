/*
 * Drives the editing form for a payroll group's table of calculation rules for non-fixed periods
 * (the "entryentity" rows). The isallownofixedperiod flag shows or hides the table's panel, and
 * clearing the flag also deletes every row. The toolbar button opens a modal multi-select list of
 * hsas_calrule records. That list is filtered by status, enable flag, creating organisation, rules
 * already in the table and the group's country. When the list closes, the chosen keys are queried
 * again and added as new rows in one batch. After a load, the rows are renumbered and the model is
 * marked unchanged.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PayrollCalRuleControlEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
	/**
	 * Key of the panel around the rule table; beforeBindData and propertyChanged toggle its
	 * visibility.
	 */
	private static final String FLEX_PAYROLL_GROUP_ENTRY = "payrollgroupentry";
	/**
	 * Used both as the toolbar item key checked in itemClick and as the control key cast to
	 * BasedataEdit in beforeF7Select.
	 */
	private static final String BTN_ADD_CAL_RULE = "addcalrule";
	/**
	 * Entity id reused as the list's bill form id, the close-callback action id, the query entity
	 * in getCalRules and the entity for the organisation filter.
	 */
	private static final String PAGE_PAY_SUBJECT = "hsas_calrule";

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Registers this plugin as the F7 listener of the addcalrule control.
		BasedataEdit addcalrule = (BasedataEdit) this.getControl(BTN_ADD_CAL_RULE);
		addcalrule.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Writes seq as 1, 2, 3, … in collection order; for example, three rows get 1, 2 and 3.
		IDataModel dataModel = this.getModel();
		DynamicObjectCollection calruleItemEntryColl = (DynamicObjectCollection) dataModel
				.getEntryEntity("entryentity");
		int i = 1;
		for (DynamicObject dynamicObject : calruleItemEntryColl) {
			dynamicObject.set("seq", i);
			i++;
		}
		// Resets the changed flag so that the renumbering alone does not mark the loaded form as
		// modified.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Boolean isAllowNoFixedPeriod = (Boolean) this.getModel().getValue("isallownofixedperiod");
		// Only an explicit false hides the panel; a null flag leaves the designed visibility as it
		// is.
		if (null != isAllowNoFixedPeriod && !isAllowNoFixedPeriod) {
			this.getView().setVisible(Boolean.FALSE, new String[] { FLEX_PAYROLL_GROUP_ENTRY });
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes clicks on the advcontoolbarap toolbar items to itemClick.
		this.addItemClickListeners("advcontoolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String operateKey = evt.getItemKey();
		switch (operateKey) {
		case BTN_ADD_CAL_RULE:
			showCalRuleF7();
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnData = closedCallBackEvent.getReturnData();
		// A null return adds nothing; otherwise the action id selects the handler, and only the
		// calculation-rule list is handled.
		if (null != returnData) {
			String actionId = closedCallBackEvent.getActionId();
			switch (actionId) {
			case PAGE_PAY_SUBJECT:
				// The return data is cast to the selected-row collection that the lookup list
				// sends back.
				DynamicObject[] calRules = getCalRules((ListSelectedRowCollection) returnData);
				insertCalRuleEntry(calRules);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		if (SWCStringUtils.equals("isallownofixedperiod", fieldKey)) {
			// Only the first entry of the change set is read.
			ChangeData chageData = e.getChangeSet()[0];
			Boolean isTag = (Boolean) chageData.getNewValue();
			if (isTag) {
				this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_PAYROLL_GROUP_ENTRY});
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_PAYROLL_GROUP_ENTRY});
				// Clearing the flag both hides the panel and removes all rows, so no hidden rules
				// stay in the model.
				this.getModel().deleteEntryData("entryentity");
			}
		}
	}
	
	/**
	 * The loop fills one setter row per rule with its id in the calrule field. The rows are then
	 * created in a single batch between beginInit and endInit. updateView refreshes the grid
	 * afterwards so the new rows are displayed.
	 */
	private void insertCalRuleEntry(DynamicObject[] calRules) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		int entryentityIndex = 0;
		this.getModel().getDataEntity(true);
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		for (DynamicObject calRule : calRules) {
			TableValueSetter addVS = vs.addRow();
			// The index equals the setter row just added: 0 for the first rule, 1 for the second,
			// and so on.
			addVS.set("calrule", calRule.get("id"), entryentityIndex);
			entryentityIndex++;
		}
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * 获取已经添加的计算规则
	 */
	private List<Long> getExistCalRule() {
		List<Long> calRuleIds = new ArrayList<>();
		DynamicObjectCollection entryentities = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entryentity : entryentities) {
			// Collects the calrule id of each current row; showCalRuleF7 excludes these ids from
			// the list.
			calRuleIds.add(entryentity.getLong("calrule.id"));
		}
		return calRuleIds;
	}
	
	private DynamicObject[] getCalRules(ListSelectedRowCollection selectedRows) {
		List<Long> returnPkIds = new ArrayList<>(10);
		for (ListSelectedRow selectedRow : selectedRows) {
			// Each primary key is cast to Long, which the id filter below expects.
			returnPkIds.add((Long) selectedRow.getPrimaryKeyValue());
		}
		SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(PAGE_PAY_SUBJECT);
		QFilter qFilter = new QFilter("id", "in", returnPkIds);
		// Only id, name and number are loaded, and only the id is read by insertCalRuleEntry.
		DynamicObject[] calRules = dataServiceHelper.query("id, name, number", new QFilter[] { qFilter });
		return calRules;	
	}
	
	private void showCalRuleF7() {
		long countryId = this.getModel().getDataEntity().getLong("country.id");
		// A country id of 0 means no country is set; a tip is shown and the list is not opened.
		if (0 == countryId) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择国家地区后再选择“计算规则”“支付主体”“期间类型”。", "PayrollCalRuleControlEdit_1", "swc-hsas-formplugin", new Object[0]));
			return;
		}
		
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setShowTitle(false);
		showParameter.setLookUp(true);
		showParameter.setMultiSelect(true);
		showParameter.setFormId("bos_listf7");
		showParameter.setBillFormId(PAGE_PAY_SUBJECT);
		showParameter.setStatus(OperationStatus.VIEW);
		// The action id given here comes back in closedCallBack and picks the branch that inserts
		// rows.
		showParameter.setCloseCallBack(new CloseCallBack(this, PAGE_PAY_SUBJECT));
		OpenStyle openStyle = showParameter.getOpenStyle();
		openStyle.setShowType(ShowType.Modal);
		StyleCss cssValue = new StyleCss();
		cssValue.setWidth("880px");
		cssValue.setHeight("600px");
		openStyle.setInlineStyleCss(cssValue);

		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		// Only rules with status "C" and enable "1" are offered.
		qFilters.add(new QFilter("status", "=", "C"));
		qFilters.add(new QFilter("enable", "=", "1"));
		// 新建组织范围内的可用计算规则
		QFilter createMainOrgFilter = createMainOrgFilter();
		// The organisation filter is added only when createMainOrgFilter returns one.
		if(createMainOrgFilter != null){
			qFilters.add(createMainOrgFilter());
		}
		// 未添加过的计算规则
		List<Long> existCalRules = getExistCalRule();
		// Excludes rules already in the table; for example, rows holding rules 101 and 102 keep
		// those two ids out of the list.
		qFilters.add(new QFilter("id", "not in", existCalRules));
		// 计算规则国家地区存在于薪资核算组对应的国家地区内的才可以选择
		QFilter assignFilter = AreaHelper.addCountryFilter(this.getModel().getDataEntity().getLong("country.id"));
		qFilters.add(assignFilter);
		this.getView().showForm(showParameter);
	}

	@SuppressWarnings("static-access")
	public QFilter createMainOrgFilter() {
		QFilter qFilter = null;
		MainEntityType billEntityType = (MainEntityType) this.getModel().getDataEntityType();
		// 基础资料表的主核算组织属性，如果为空表示不控制
		String mainOrgProp = billEntityType.getMainOrg();
		if (!StringUtils.isNotBlank(mainOrgProp)) {
			return null;
		}
		// 当前单据的新建组织
		DynamicObject mainOrgObj = (DynamicObject) this.getModel().getValue(mainOrgProp);

		if (mainOrgObj == null || mainOrgObj.getPkValue() == null) {
			return null;
		}
		// The main organisation's key is cast to Long.
		long orgID = (Long) mainOrgObj.getPkValue();
		IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
		qFilter = baseDataService.getBaseDataFilter(PAGE_PAY_SUBJECT, orgID);
		return qFilter;
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Clears the rule grid's entry state after every operation, whichever operation ran.
		EntryGrid sourceEntity = this.getControl("entryentity");
		sourceEntity.clearEntryState();
	}
}
