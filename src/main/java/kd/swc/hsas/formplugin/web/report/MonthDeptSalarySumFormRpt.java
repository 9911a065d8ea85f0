/*
 * Drives the filter form of a monthly, per-department salary summary report, with the report grid
 * supplied by a SalaryRptList that runs the query class named in RptPluginClassName. Form events
 * check and fill the filter fields. A chosen pay org enables the pay-group and salary-item
 * pickers, and a chosen admin org fills the display-level dropdown. The period range choice sets
 * the start and end periods. Picker and filter-grid lookups are narrowed by the user's permissions
 * for the report. Before a query, the query is checked, and the filter grid's conditions are
 * rewritten and added as the permission filter on hsas_caltable.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsas.formplugin.web.control.SalaryRptList;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.Sets;

/**
 * 月度分部门薪资汇总表
 *
 */
public class MonthDeptSalarySumFormRpt extends AbstractReportFormPlugin
		implements ItemClickListener, BeforeF7SelectListener, BeforeFilterF7SelectListener {

	private static final Log LOGGER = LogFactory.getLog(MonthDeptSalarySumFormRpt.class);
	private static final String FORM_SALARYITEM = "hsas_salaryitemoption";
	private static final String ENTITY_CALTABLE = "hsas_caltable";
	private static final String KEY_STARTPERIOD = "startperiod";
	private static final String KEY_ENDPERIOD = "endperiod";
	private static final String KEY_ORG = "org";
	private static final String KEY_PRERIOD = "period";
	private static final String KEY_TYPES = "types";
	private static final String KEY_ADMINORG = "adminorg";
	private static final String KEY_LASTLEVEL = "lastlevel";
	private static final String KEY_PAYROLLGROUP = "payrollgroup";
	private static final String KEY_EMPGROUP = "empgroup";
	private static final String KEY_SALARYITEM = "salaryitem";
	/**
	 * Values of the period range combo: KEY_CUSTOM lets the user type both periods, KEY_CURRENT
	 * and KEY_LAST fill them from today's date and lock them, as setPeriodValue and setPeriodStyle
	 * show.
	 */
	private static final String KEY_CUSTOM = "A";
	private static final String KEY_CURRENT = "B";
	private static final String KEY_LAST = "C";
	private static final String KEY_FILTERGRIDAP = "filtergridap";
	private static final String KEY_REPORTLAP = "reportlap";
	private static final String KEY_SHOWSET = "donothing_setting";
	private static final String ACTION_SHOWSET = "dispalySetting";
	private static final String KEY_REPORT = "reportlistap";
	private static final String KEY_CALCURRENCY= "calcurrency";
	/**
	 * Class name handed to SalaryRptList in buildCustomerReport; the report list uses it as the
	 * query plugin, so renaming that class means changing this value.
	 */
	private String RptPluginClassName = "kd.swc.hsas.report.web.MonthDeptSalarySumQueryRpt";

	@Override
	public void initialize() {
		super.initialize();
		// Registers reportlistap as a custom control, which makes the framework call onGetControl
		// for it, and there the SalaryRptList is built.
		this.getView().addCustomControls(new String[] { KEY_REPORT });
		FilterGrid filterGrid = this.getControl(KEY_FILTERGRIDAP);
		// 设置字典表
		filterGrid.setEntityNumber(ENTITY_CALTABLE);
		// The filter grid is limited to the fixed field list in setFilterFields, all read from
		// hsas_caltable.
		setFilterFields(filterGrid);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		setF7SelectListener();
	}

	/**
	 * Opens the salary item option form as a modal, passing the current org id as a string;
	 * closedCallBack handles the result under the salaryitem action id. It reads the org field
	 * without a null check, and the salaryitem field is only enabled when org has a value.
	 */
	public void showDialog() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORM_SALARYITEM);
		// 设置弹窗方式
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("薪酬项目列表", "MonthDeptSalarySumFormRpt_1", "swc-hsas-formplugin"));
		showParameter.setCustomParam(KEY_ORG, getModel().getDataEntity().getDynamicObject("org").get("id") + "");
		CloseCallBack callBack = new CloseCallBack(this, KEY_SALARYITEM);
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// The same enable and disable rules that propertyChanged applies are repeated here, so a
		// form reopened with saved values shows the right field states.
		Object orgValue = this.getModel().getValue(KEY_ORG);
		this.setPayRollGroupAndSalaryItemStyle(orgValue, KEY_PAYROLLGROUP);
		this.setPayRollGroupAndSalaryItemStyle(orgValue, KEY_SALARYITEM);
		// 如果有部门过滤模式，设置最末显示层级可用
		Object value = this.getModel().getValue(KEY_ADMINORG);
		// setLevel reloads the level dropdown items from the saved admin org but returns a value
		// that is ignored here, so a saved lastlevel is kept.
		if (value instanceof DynamicObject) {
			setLevel((DynamicObject) value);
		}
		setPayRollGroupAndSalaryItemStyle(value, KEY_LASTLEVEL);
		// 设置期间控件可用性
		setPeriodStyle((String) this.getModel().getValue(KEY_PRERIOD));
		// 自定义字段中文名称
		Map<String, Object> nameMap = buildNameMap();
		// Captions from buildNameMap replace the grid's own captions. Any other caption containing
		// a dot is cut at its first dot, so "Tax unit.Name" becomes "Tax unit".
		FilterGrid filterGrid = (FilterGrid) this.getControl(KEY_FILTERGRIDAP);
		List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();
		for (Map<String, Object> map : fieldColumns) {
			String fieldName = (String) map.get("fieldName");
			String fieldCaption = (String) map.get("fieldCaption");
			Object nameObj = nameMap.get(fieldName);
			if (nameObj != null) {
				map.put("fieldCaption", nameObj);
			} else if (fieldCaption.indexOf('.') >= 0) {
				int pointIndex = fieldCaption.indexOf('.');
				map.put("fieldCaption", fieldCaption.substring(0, pointIndex));
			}
		}
	}

	/**
	 * 转换中文名称Map
	 *
	 * @return
	 */
	private Map<String, Object> buildNameMap() {
		// Keys are filter-grid field names and must match the entries in setFilterFields exactly,
		// or the caption is not replaced.
		Map<String, Object> nameMap = Maps.newHashMapWithExpectedSize(16);
		nameMap.put("entrydate", ResManager.loadKDString("入职日期", "SalarySumFormRpt_16", "swc-hsas-formplugin"));
		nameMap.put("regulardate", ResManager.loadKDString("转正日期", "SalarySumFormRpt_26", "swc-hsas-formplugin"));
		nameMap.put("actualquitdate", ResManager.loadKDString("离职/退休日期", "SalarySumFormRpt_17", "swc-hsas-formplugin"));
		nameMap.put("caltask.name", ResManager.loadKDString("核算任务", "SalarySumFormRpt_18", "swc-hsas-formplugin"));
		nameMap.put("adminorg.name", ResManager.loadKDString("挂靠行政组织", "SalarySumFormRpt_20", "swc-hsas-formplugin"));
		nameMap.put("empposorgrel.isprimary", ResManager.loadKDString("是否主任职", "SalarySumFormRpt_14", "swc-hsas-formplugin"));
		nameMap.put("empposorgrel.postype.name", ResManager.loadKDString("任职类型", "SalarySumFormRpt_15", "swc-hsas-formplugin"));
		return nameMap;
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Only reportlistap gets a replacement control; every other key keeps the control the
		// framework builds.
		switch (e.getKey()) {
		case KEY_REPORT:
			ReportList report = this.buildCustomerReport();
			e.setControl(report);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		// The display settings operation reuses this form's own custom params map, adds
		// isChange=false and the report type code, and opens hsas_salaryrptdisset. The closed
		// callback for dispalySetting then reads isChange back from the returned map.
		String eventKey = eventArgs.getOperateKey();
		if (KEY_SHOWSET.equals(eventKey)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			FormShowParameter showParameter = new FormShowParameter();
			customParams.put("isChange", Boolean.FALSE);
			customParams.put("reporttype", SalaryRptTypeEnum.MONTHDEPTSALSUM.getCode());
			showParameter.setFormId("hsas_salaryrptdisset");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_SHOWSET));
			showParameter.setCustomParams(customParams);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
		super.filterContainerInit(contInitEvent, queryParam);
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		// Shows the report area once a query has run.
		boolean isVisible = true;
		this.getView().setVisible(isVisible, new String[] { KEY_REPORTLAP });
		super.afterQuery(queryParam);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		switch (actionId) {
		case KEY_SALARYITEM:
			// The returned map carries salary item ids under "items" and their names under
			// "types". The names are kept in the page cache under "types" even when the id list is
			// empty, and an empty or missing id list clears the salaryitem field.
			if (event.getReturnData() != null) {
				Map<String, Object> salaryItemMap = (Map<String, Object>) event.getReturnData();
				List<Long> salaryItemList = (List<Long>) salaryItemMap.get("items");
				List<String> salaryItemNameList = (List<String>) salaryItemMap.get(KEY_TYPES);
				SWCPageCache pageCache = new SWCPageCache(this.getView());
				pageCache.put(KEY_TYPES, salaryItemNameList);
				if (salaryItemList != null && salaryItemList.size() != 0) {
					getModel().setValue(KEY_SALARYITEM, salaryItemList.toArray());
				} else {
					getModel().setValue(KEY_SALARYITEM, null);
				}
			}
			break;
		case ACTION_SHOWSET:
			Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
			// MapUtils.getBooleanValue yields false for a null map or a missing key, so closing
			// the settings form without a result skips the refresh.
			boolean isChange = MapUtils.getBooleanValue(returnData, "isChange");
			if(!isChange) {
				return;
			}
			this.getView().refresh();
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Only the first change in the change set is read, so the value is the new value of a
		// single-field edit.
		Object value = e.getChangeSet()[0].getNewValue();

		switch (propertyName) {
		case KEY_ORG:
			// A new org (or none) enables or disables the dependent pickers. It clears both,
			// because pay groups are filtered by org in beforeF7Select.
			setPayRollGroupAndSalaryItemStyle(value, KEY_PAYROLLGROUP);
			setPayRollGroupAndSalaryItemStyle(value, KEY_SALARYITEM);
			getModel().setValue(KEY_SALARYITEM, null);
			getModel().setValue(KEY_PAYROLLGROUP, null);
			break;
		case KEY_PRERIOD:
			setPeriodValue((String) value);
			break;
		case KEY_STARTPERIOD:
			compareDate();
			break;
		case KEY_ENDPERIOD:
			compareDate();
			break;
		case KEY_ADMINORG:
			if (value instanceof DynamicObject) {
				// A new admin org rebuilds the level dropdown, and lastlevel defaults to its
				// shallowest level, the first value setLevel returns.
				getModel().setValue(KEY_LASTLEVEL, setLevel((DynamicObject) value));
			} else if (value == null) {
				getModel().setValue(KEY_LASTLEVEL, null);
			}
			setPayRollGroupAndSalaryItemStyle(value, KEY_LASTLEVEL);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns {start, end} display levels for an admin org, counted as the number of "!"-separated
	 * segments in longnumber. Start is the selected org's own depth. End is the deepest enabled
	 * structure row whose longnumber matches the selected one plus "!", and for non-super users
	 * only within permitted admin orgs. Example: selected "10!20" gives start 2, and a row
	 * "10!20!30!40" raises end to 4, so the dropdown offers 2, 3 and 4.
	 */
	public int[] getOrgLevel(Long id) {
		DynamicObject selectedOrg = this.getSelectedOrg(id);
		String number = selectedOrg.getString("longnumber");
		// The level column read here is overwritten below by the segment count of longnumber,
		// which is the value actually returned.
		int startIndex = selectedOrg.getInt("level");
		int endIndex = 0;
		QFilter filter = null;
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_adminstruct");
		filter = new QFilter("longnumber", "ftlike", number + "!");
		filter.and(new QFilter("adminorg.enable", QCP.equals, "1"));
		Boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
		if (!isSuperUser) {
			Set<Long> adminOrgIds = HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_monthdeptsalsumrpt");
			filter.and(new QFilter("adminorg.id", QCP.in, adminOrgIds));
		}

		startIndex = parseLongNumberToLevel(number);
		DynamicObject[] orgItems = serviceHelper.query("longnumber,level,adminorg.name",
				new QFilter[] { filter }, null);
		for (DynamicObject item : orgItems) {
			int tempIndex = parseLongNumberToLevel(item.getString("longnumber"));
			endIndex = endIndex < tempIndex ? tempIndex : endIndex;
		}
		// If no matching rows come back (or all are shallower), end is raised to start, so the
		// range always holds at least one level.
		endIndex = endIndex < startIndex ? startIndex : endIndex;
		return new int[] { startIndex, endIndex };
	}

	/**
	 * Counts segments: "100!200!300" gives 3, and an empty or null string gives 0.
	 */
	private int parseLongNumberToLevel(String number) {
		if (SWCStringUtils.isEmpty(number)) {
			return 0;
		}
		String[] result = number.split("!");
		return result.length;
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		// Checks run in this order and stop at the first failure with a tip: pay org, department,
		// last display level, currency, then both periods present and end not before start. A
		// getLong or getInt result of 0 is treated as not selected.
		if (filterInfo.getLong(KEY_ORG) == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择薪资业务单元。", "MonthDeptSalarySumFormRpt_4", "swc-hsas-formplugin"));
			return false;
		}
		if (filterInfo.getLong(KEY_ADMINORG) == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择部门。", "MonthDeptSalarySumFormRpt_5", "swc-hsas-formplugin"));
			return false;
		}
		if (filterInfo.getInt(KEY_LASTLEVEL) == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择最末显示层级。", "MonthDeptSalarySumFormRpt_6", "swc-hsas-formplugin"));
			return false;
		}
		//核算币别未选择
		if (filterInfo.getLong(KEY_CALCURRENCY) == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择核算币别。", "MonthDeptSalarySumFormRpt_9", "swc-hsas-formplugin"));
			return false;
		}
		if (filterInfo.getDate(KEY_STARTPERIOD) != null && filterInfo.getDate(KEY_ENDPERIOD) != null) {
			if (filterInfo.getDate(KEY_ENDPERIOD).before(filterInfo.getDate(KEY_STARTPERIOD))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("结束期间不能早于开始期间。", "MonthDeptSalarySumFormRpt_2", "swc-hsas-formplugin"));
				return false;
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("开始期间和结束期间不能为空。", "MonthDeptSalarySumFormRpt_7", "swc-hsas-formplugin"));
			return false;
		}
		return super.verifyQuery(queryParam);
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// 服务参数，用于数权
		ITimeService timeService = (ITimeService) this.getView().getService(ITimeService.class);
		IUserService userService = (IUserService) this.getView().getService(IUserService.class);
		// 过滤条件
		FilterGrid filterGrid = this.getControl(KEY_FILTERGRIDAP);
		FilterCondition reportCond = this.copyCondition(filterGrid.getFilterGridState().getFilterCondition());
		SalaryRptService service = new SalaryRptService();
		Map<String, Object> displaySetForm = service.getDisplaySetting(this.getView(),
				SalaryRptTypeEnum.MONTHDEPTSALSUM.getCode());
		// Sum type comes from the saved display settings for this report type and defaults to 2
		// when the key is absent.
		int sumtype = MapUtils.getInteger(displaySetForm, "sumtype", 2);
		FilterItemInfo item = queryParam.getFilter().getFilterItem("sumtypesign");
		// An existing sumtypesign item is updated in place, so running the query again does not
		// add a second item.
		if (item != null) {
			item.setValue(sumtype);
		} else {
			queryParam.getFilter().addFilterItem("sumtypesign", sumtype);
		}
		// 设置数权
    	queryParam.getFilter().addCommFilter(ENTITY_CALTABLE, reportCond, timeService, userService);
	}

	// 修改包含了字段空与非空的条件
	@SuppressWarnings("unchecked")
	private FilterCondition copyCondition(FilterCondition cond) {
		// Builds the condition sent to the report from the grid's rows. Rows whose compare type is
		// "37" or "1103" get type "67", and their values become "1800-01-01" for the three date
		// fields or the text "null" for the others. These rows are changed in place on the objects
		// the grid returned.
		List<SimpleFilterRow> rows = cond.getFilterRow();
		FilterCondition reportCond = new FilterCondition();
		HashSet<String> dateFields = Sets.newHashSet("entrydate", "actualquitdate", "regulardate");
		for (SimpleFilterRow row : rows) {
			if (row.getCompareType().equals("37")
					|| row.getCompareType().equals("1103")) {
				row.setCompareType("67");
				if (dateFields.contains(row.getFieldName())) {
					row.getValue().forEach(item->item.setValue("1800-01-01"));
				} else {
					row.getValue().forEach(item->item.setValue("null"));
				}
			}
			//是否主任职：值1转换成true，其他转换成false
			if("empposorgrel.isprimary".equals(row.getFieldName())) {
				// The isprimary row is replaced by a copy with the same brackets, logic and
				// compare type. Its values map "1" to "true" and anything else to "false", so
				// ["1","0"] becomes ["true","false"].
				List<FilterValue> reportValues = new ArrayList<>(10);
				SimpleFilterRow salaryRow = new SimpleFilterRow();
				salaryRow.setLeftBracket(row.getLeftBracket());
				salaryRow.setCompareType(row.getCompareType());
				salaryRow.setFieldName(row.getFieldName());
				salaryRow.setRightBracket(row.getRightBracket());
				salaryRow.setLogic(row.getLogic());
				salaryRow.setValue(reportValues);
				List<FilterValue> filterValues =row.getValue();
				for(FilterValue filterValue:filterValues) {
					FilterValue reportValue = new FilterValue();
					String value = filterValue.getValue().toString();
					value = "1".equals(value) ? "true" : "false";
					reportValue.setValue(value);
					reportValues.add(reportValue);
				}
				reportCond.addFilterRow(salaryRow);
			} else {
				// All other rows, rewritten or not, are passed through as the same objects.
				reportCond.addFilterRow(row);
			}
		}
		return reportCond;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The request's current org id becomes the default pay org on a new form, but only when no
		// org was already set.
		String createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
		// 新建初始化业务单元为当前用户的当前组织
		if (this.getModel().getValue(KEY_ORG) == null && !SWCStringUtils.isEmpty(createOrg)) {
			this.getModel().setValue(KEY_ORG, Long.valueOf(createOrg));
		}
	}

	/**
	 * 过滤条件可选字段
	 *
	 * @param filterGrid
	 */
	private void setFilterFields(FilterGrid filterGrid) {
		// Field keys must exist on hsas_caltable, the entity set on the grid in initialize.
		// buildNameMap and beforeF7Select(BeforeFilterF7SelectEvent) refer to some of these same
		// keys.
		ArrayList<String> filterFileds = new ArrayList<>();
		filterFileds.add("entrydate");
		filterFileds.add("regulardate");
		filterFileds.add("actualquitdate");
		filterFileds.add("enterprise.name");
		filterFileds.add("position.name");
		filterFileds.add("empposorgrel.isprimary");
		filterFileds.add("empposorgrel.postype.name");
		filterFileds.add("laborrelstatus.name");
		filterFileds.add("caltask.name");
		filterFileds.add("calrule.name");
		filterFileds.add("paysubject.name");
		filterFileds.add("adminorg.name");
		filterFileds.add("taxunit.name");
		filterGrid.setFilterFieldKeys(filterFileds);
	}

	/**
	 * Fills the lastlevel combo with one item per level from getOrgLevel's start to end,
	 * inclusive, each with the level number as both caption and value, and returns the start
	 * level. A null org clears the field and the items and returns 0.
	 */
	private int setLevel(DynamicObject value) {
		ComboEdit comboEdit = this.getControl(KEY_LASTLEVEL);
		if (value == null) {
			getModel().setValue(KEY_LASTLEVEL, null);
			comboEdit.setComboItems(null);
			return 0;
		}
		DynamicObject adminOrgValue = value;
		// getLong(0) reads the first property of the admin org object, which is taken as its id.
		int[] index = this.getOrgLevel(Long.valueOf(adminOrgValue.getLong(0)));
		int startIndex = index[0];
		int endIndex = index[1];
		List<ComboItem> itemList = new ArrayList<ComboItem>(10);
		for (int i = startIndex; i <= endIndex; i++) {
			String item = i + "";
			itemList.add(new ComboItem(new LocaleString(item), item));
		}
		comboEdit.setComboItems(itemList);
		return startIndex;
	}

	private DynamicObject getSelectedOrg(Long id) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_adminstruct");
		QFilter filter = new QFilter("adminorg.id", QCP.equals, id);
		// Returns the admin structure row of the given admin org with only longnumber and level
		// loaded; getOrgLevel reads both.
		return serviceHelper.queryOriginalOne("longnumber,level", new QFilter[] { filter });
	}

	private void setF7SelectListener() {
		// All five base data fields and the filter grid share this plugin as their F7 listener.
		// The two beforeF7Select overloads split the field pickers from the filter-grid pickers.
		BasedataEdit org = this.getControl(KEY_ORG);
		org.addBeforeF7SelectListener(this);
		BasedataEdit adminOrg = this.getControl(KEY_ADMINORG);
		adminOrg.addBeforeF7SelectListener(this);
		BasedataEdit salaryItem = this.getControl(KEY_SALARYITEM);
		salaryItem.addBeforeF7SelectListener(this);
		BasedataEdit empgroup = this.getControl(KEY_EMPGROUP);
		empgroup.addBeforeF7SelectListener(this);
		BasedataEdit payRollGroup = this.getControl(KEY_PAYROLLGROUP);
		payRollGroup.addBeforeF7SelectListener(this);
		FilterGrid filterGrid = this.getControl(KEY_FILTERGRIDAP);
		filterGrid.addBeforeF7SelectListener(this);
	}

	@SuppressWarnings("all")
	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		String key = args.getProperty().getName();
		switch (key) {
		case KEY_SALARYITEM:
			BasedataEdit salaryItem = (BasedataEdit) args.getSource();
			// Only a click on the F7 button is replaced by the custom salary item dialog, and the
			// default lookup is cancelled.
			if (salaryItem.isF7Click()) {
				args.setCancel(true);
				showDialog();
			}
			break;
		case KEY_ORG:
			HasPermOrgResult hasPermOrgResult = HSASPermissionServiceHelper
					.getPermOrgs("hsas_monthdeptsalsumrpt");
			// Users without rights on all orgs see only their permitted orgs for this report's
			// permission item, passed as the range parameter.
			if (!hasPermOrgResult.hasAllOrgPerm()) {
					args.getFormShowParameter().setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
			}
			break;
		case KEY_ADMINORG:
			Boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
			if (!isSuperUser) {
				Set<Long> adminOrgIds = HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_monthdeptsalsumrpt");
				QFilter qFilter = new QFilter("id", QCP.in, adminOrgIds);
				ListShowParameter adminOrgParameter = (ListShowParameter)args.getFormShowParameter();
				adminOrgParameter.getListFilterParameter().setFilter(qFilter);
			}
			break;
		case KEY_EMPGROUP:
			// Employee groups start from the list returned by getEmpgroupByAppNumber. For
			// non-super users this list is cut to those also allowed by the report's permission
			// item, and the in-filter is applied for every user.
			List<Long> empGroupIds = HSASPermissionServiceHelper.getEmpgroupByAppNumber();
			Boolean isSuperUser2 = SWCPermissionServiceHelper.isSuperUser();
			if (!isSuperUser2) {
				Set<Long> idsByPerson = HSASPermissionServiceHelper.getEmpgrpSetByPermItem("hsas_monthdeptsalsumrpt");
				empGroupIds = empGroupIds.stream().filter(item -> idsByPerson.contains(item))
						.collect(Collectors.toList());
			}
			QFilter empGroupQfilter = new QFilter("id", QCP.in, empGroupIds);
			ListShowParameter empGroupParameter = (ListShowParameter)args.getFormShowParameter();
			empGroupParameter.getListFilterParameter().setFilter(empGroupQfilter);
			break;
		case KEY_PAYROLLGROUP:
			// Pay groups are limited to the selected org. The payrollgroup field is disabled while
			// org is empty, so an org is expected here.
			long orgId = getView().getModel().getDataEntity().getDynamicObject(KEY_ORG).getLong("id");
			QFilter payRollFilter = new QFilter("org", QCP.equals, orgId);
			ListShowParameter param = (ListShowParameter)args.getFormShowParameter();
			param.getListFilterParameter().setFilter(payRollFilter);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent filterEvent) {
		String key = filterEvent.getFieldName();
		switch (key) {
		case "taxunit.name":
			if (!SWCPermissionServiceHelper.isSuperUser()) {
				// Tax unit, calc rule and pay subject lookups use the base data filter for the
				// request's current org, not the form's selected org. It is added only for
				// non-super users and only when one is returned.
				long orgID = (long) RequestContext.get().getOrgId();
				QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter("hbss_taxunit", orgID);
				if (filter != null)
					filterEvent.addCustomQFilter(filter);
			}
			break;
		case "position.name":
			if (!SWCPermissionServiceHelper.isSuperUser()) {
				Set<Long> adminorgId = HSASPermissionServiceHelper
						.getAdminOrgSetByPermItem("hsas_monthdeptsalsumrpt");
				QFilter filter = new QFilter("adminorg", "in", adminorgId);
				filterEvent.addCustomQFilter(filter);
			}
			break;
		case "caltask.name":
			// Tasks are limited by org permission, not by the super-user check. Users without
			// rights on all orgs see tasks whose admin org and pay org are both permitted.
			HasPermOrgResult hasPermOrgResult = HSASPermissionServiceHelper
					.getPermOrgs("hsas_monthdeptsalsumrpt");
			if (!hasPermOrgResult.hasAllOrgPerm()) {
				Set<Long> adminorgId = HSASPermissionServiceHelper
						.getAdminOrgSetByPermItem("hsas_monthdeptsalsumrpt");
				QFilter filter = new QFilter("adminorg", QCP.in, adminorgId);
				filter.and("org", QCP.in, hasPermOrgResult.getHasPermOrgs());
				filterEvent.addCustomQFilter(filter);
			}
			break;
		case "calrule.name":
			if (!SWCPermissionServiceHelper.isSuperUser()) {
				long orgID = (long) RequestContext.get().getOrgId();
				QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_calrule", orgID);
				if (filter != null) {
					filterEvent.addCustomQFilter(filter);
				}
			}
			break;
		case "paysubject.name":
			if (!SWCPermissionServiceHelper.isSuperUser()) {
				long orgID = (long) RequestContext.get().getOrgId();
				QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_paysubject", orgID);
				if (filter != null) {
					filterEvent.addCustomQFilter(filter);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Both periods are moved to the first of their month before comparing, so two days in the same
	 * month never trigger the warning. The check only warns and leaves the values as they are, and
	 * it is skipped while either period is empty.
	 */
	private boolean compareDate() {
		Date startPeriod = (Date) getModel().getValue(KEY_STARTPERIOD);
		Date endPeriod = (Date) getModel().getValue(KEY_ENDPERIOD);
		if (startPeriod == null || endPeriod == null) {
			return true;
		}
		startPeriod = getMonthFirstDay(startPeriod, 0);
		endPeriod = getMonthFirstDay(endPeriod, 0);
		if (endPeriod.before(startPeriod)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("结束期间不能早于开始期间。", "MonthDeptSalarySumFormRpt_2", "swc-hsas-formplugin"));
		}
		return false;
	}

	/**
	 * 获取开始日期
	 *
	 * @param period
	 * @param monthAmount
	 * @return
	 */
	public Date getMonthFirstDay(Date period, int monthAmount) {
		// Shifts by monthAmount months first, then sets day 1. A date on day 17 with monthAmount
		// -1 gives day 1 of the previous month, and 0 keeps the same month.
		Calendar cal = Calendar.getInstance();
		cal.setTime(period);
		cal.add(Calendar.MONTH, monthAmount);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * 根据期间范围选择，设置开始期间和结束期间
	 *
	 * @param period 标识
	 */
	private void setPeriodValue(String period) {
		LocalDate startPeriod = null;
		LocalDate endPeriod = null;
		LocalDate nowDate = LocalDate.now();
		// KEY_CUSTOM and unknown values leave both periods null, which clears them. The other two
		// fill both periods with the same day, today or one month earlier.
		switch (period) {
		case KEY_CUSTOM:
			break;
		case KEY_CURRENT:
			startPeriod = nowDate;
			endPeriod = nowDate;
			break;
		case KEY_LAST:
			startPeriod = nowDate.minusMonths(1);
			endPeriod = nowDate.minusMonths(1);
			break;
		default:
			break;
		}
		setPeriodStyle(period);
		// The writes are made inside beginInit/endInit so they do not run through the
		// startperiod/endperiod cases of propertyChanged. updateView then sends both fields to the
		// client.
		getModel().beginInit();
		getModel().setValue(KEY_STARTPERIOD, startPeriod);
		getModel().setValue(KEY_ENDPERIOD, endPeriod);
		getModel().endInit();
		getView().updateView(KEY_ENDPERIOD);
		getView().updateView(KEY_STARTPERIOD);
	}

	/**
	 * 薪资项目、薪资算薪组根据是否选择薪资业务单元禁用启用控件
	 *
	 * @param value
	 * @param key
	 */
	private void setPayRollGroupAndSalaryItemStyle(Object value, String key) {
		// Enables the field named by key when value is non-null and disables it otherwise. The
		// same check serves the org-dependent pickers and the admin-org-dependent lastlevel.
		if (value != null) {
			getView().setEnable(Boolean.TRUE, new String[] { key });
		} else {
			getView().setEnable(Boolean.FALSE, new String[] { key });
		}
	}

	/**
	 * 自定义报表主体
	 *
	 * @return
	 */
	private SalaryRptList buildCustomerReport() {
		SalaryRptList reportList = new SalaryRptList();
		// The report list gets this view, the reportlistap key and the report type code, so its
		// settings match those used in beforeQuery and afterDoOperation.
		reportList.setReportType(SalaryRptTypeEnum.MONTHDEPTSALSUM.getCode());
		reportList.setView(this.getView());
		reportList.setKey(KEY_REPORT);
		//实例化动态参数查询类
		reportList.setReportPluginClassName(RptPluginClassName);
		// 复制原有报表ClientRules
		FormRoot rootControl = (FormRoot) this.getView().getRootControl();
		// Searches only the direct children of the form root for the reportlap container, and only
		// that container's direct children for the original reportlistap. Its client rules are
		// copied so the new list keeps the designed behaviour.
		List<Control> items = rootControl.getItems();
		for (Control item : items) {
			if (KEY_REPORTLAP.equals(item.getKey())) {
				List<Control> lapItems = ((Container) item).getItems();
				for (Control lapItem : lapItems) {
					if (KEY_REPORT.equals(lapItem.getKey())) {
						ReportList oldReport = (ReportList) lapItem;
						reportList.setClientRules(oldReport.getClientRules());
						break;
					}
				}
			}
		}
		return reportList;
	}

	/**
	 * 根据期间范围选择控制时间显示状态
	 *
	 * @param value
	 */
	private void setPeriodStyle(String value) {
		// Custom range enables both period fields, and the current-month and last-month choices
		// lock them. An unknown value leaves the enable state unchanged.
		switch (value) {
		case KEY_CUSTOM:
			getView().setEnable(Boolean.TRUE, new String[] { KEY_STARTPERIOD });
			getView().setEnable(Boolean.TRUE, new String[] { KEY_ENDPERIOD });
			break;
		case KEY_CURRENT:
			getView().setEnable(Boolean.FALSE, new String[] { KEY_STARTPERIOD });
			getView().setEnable(Boolean.FALSE, new String[] { KEY_ENDPERIOD });
			break;
		case KEY_LAST:
			getView().setEnable(Boolean.FALSE, new String[] { KEY_STARTPERIOD });
			getView().setEnable(Boolean.FALSE, new String[] { KEY_ENDPERIOD });
			break;
		default:
			break;
		}
	}

	/**
	 * 重写过滤条件中显示条件的内容，开始期间和结束期间格式化成年月
	 */
	@Override
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		// The shown filter text is split on ";". Any segment containing the localized start or end
		// period caption is rebuilt as caption + " : " + the period in yyyy/MM form. All segments
		// are then joined with "; ", and the trailing separator is removed.
		String[] formatFilterStr = evt.getFormatedFilterString().split(";");
		int len = formatFilterStr.length;
		String startPeroidStr = ResManager.loadKDString("开始期间", "MonthDeptSalarySumFormRpt_18", "swc-hsas-formplugin");
		String endPeroidStr = ResManager.loadKDString("结束期间", "MonthDeptSalarySumFormRpt_19", "swc-hsas-formplugin");
		StringBuilder formatStringBuilder = new StringBuilder();
		FilterInfo filterInfo = evt.getFilter();
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
		for (int i = 0; i < len; i++) {
			if (formatFilterStr[i].contains(startPeroidStr)) {
				Date startPeroid = filterInfo.getDate("startperiod");
				formatFilterStr[i] = startPeroidStr + " : " + format.format(startPeroid);
			} else if (formatFilterStr[i].contains(endPeroidStr)) {
				Date startPeroid = filterInfo.getDate("endperiod");
				formatFilterStr[i] = endPeroidStr + " : " + format.format(startPeroid);
			}
			formatStringBuilder = formatStringBuilder.append(formatFilterStr[i]).append("; ");
		}

		String formatFilterString = formatStringBuilder
				.delete(formatStringBuilder.lastIndexOf("; "), formatStringBuilder.length()).toString();
		evt.setFormatedFilterString(formatFilterString);
	}
}
