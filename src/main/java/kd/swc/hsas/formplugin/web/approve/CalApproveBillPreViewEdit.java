/*
 * Drives a read-only preview of a salary calculation approval bill: after its data loads, it shows
 * a summary strip and embeds the bill's detail form. loadOverView rebuilds the summary on load and
 * on every expand/collapse click. It reads the enabled overview rows of the bill's template, fills
 * the instance lists and maps through setOverViewType and setItems, then queries the linked
 * calculation tables. queryRawTableSet and formatDataSet pivot each table's salary-item entries
 * into one column per item. groupDataSet then aggregates all tables into a single row, which goes
 * with selectFieldMap to ApproveSettingHelper.setOverViewText.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬核算单审批单编辑子类
 *
 */
public class CalApproveBillPreViewEdit extends AbstractBillPlugIn {

	protected final static Log logger = LogFactory.getLog(CalApproveBillPreViewEdit.class);

	/**
	 * Column names of the form item_<salary item id>, sorted by field type in setItems and read by
	 * formatDataSet to pick the entry column each pivoted value comes from; boolean items also sit
	 * in textItems, so they are pivoted as text first and mapped to yes/no afterwards.
	 */
	private List<String> booleanItems = new ArrayList<>(10);
	private List<String> textItems = new ArrayList<>(10);
	private List<String> dateItems = new ArrayList<>(10);
	private List<String> numItems = new ArrayList<>(10);
	private Set<String> calamountItems = new HashSet<>(16);
	/**
	 * Columns added to every raw query; all but id are per-entry values that formatDataSet drops
	 * from its grouping keys, so id keeps one row per calculation table.
	 */
	private static final List<String> MUST_COLUMNS = Lists.newArrayList("id", "hsas_caltableentry.salaryitem",
			"hsas_caltableentry.textvalue", "hsas_caltableentry.datevalue", "hsas_caltableentry.numvalue",
			"hsas_caltableentry.calamountvalue");

	/**
	 * Plain columns (employee number, salary file number, other_ fields with the prefix removed)
	 * that serve as query columns and as grouping keys in formatDataSet, and are counted in
	 * groupDataSet.
	 */
	private Set<String> selectCols = new HashSet<>(16);
	/**
	 * Maps an item column to the template's valuetype, which picks the aggregate in groupDataSet;
	 * keys prefixed sys_ come from the rule's total or net salary and are aggregated from the
	 * column without the prefix.
	 */
	private Map<String, String> overViewTypeMap = new HashMap<>(16);

	/**
	 * Maps each overview row's display name to the column holding its value, for
	 * ApproveSettingHelper.setOverViewText.
	 */
	private Map<String, String> selectFieldMap = new HashMap<>(16);
	private static final String SHOWOVERVIEW = "showoverview";
	private static final String SHOWMORE = "showMore";

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// 审批单总概默认展示样式
		showUnfold();
		loadSummary();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Label showOverView = this.getControl(SHOWOVERVIEW);
		showOverView.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case SHOWOVERVIEW:
			// The cache key is absent on first open, so the first click takes the else branch and
			// expands the summary; later clicks alternate between the branches.
			String showMore = (String) this.getView().getPageCache().get(SHOWMORE);
			// 审批单总概收起展开
			if ("true".equals(showMore)) {
				// 总概收起
				this.getView().getPageCache().put(SHOWMORE, "false");
				showUnfold();
			} else {
				// 总概展开
				this.getView().getPageCache().put(SHOWMORE, "true");
				showFold();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 加载审批单总概
	 */
	protected void loadOverView() {
		IFormView view = this.getView();
		// The preview is opened on an existing bill, so the show parameter's primary key is the
		// bill id used to find its template.
		BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		Long pkId = (Long) billShowParameter.getPkId();
		SWCDataServiceHelper approveBillHelper = new SWCDataServiceHelper("hsas_approvebillpreview");
		QFilter filter = new QFilter("id", "=", pkId);
		DynamicObject approveBill = approveBillHelper.queryOne("id, approvebilltpl", new QFilter[] { filter });

		Long approveBillTplId = approveBill.getLong("approvebilltpl.id");
		SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
		DynamicObject apvSchemeDy = apvSchemeHelper.loadSingle(approveBillTplId);
		DynamicObjectCollection overViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
		// True when at least one template overview row is enabled; setOverViewType skips the
		// disabled ones.
		boolean haveEnable = false;
		for (DynamicObject overViewDy : overViewDyCollection) {
			if (overViewDy.getBoolean("isenable")) {
				haveEnable = true;
			}
		}
		if (!haveEnable) {
			// 审批单总概分组无启用项，则不展示总概
			this.getView().setVisible(Boolean.FALSE, new String[] { "overallview" });
		} else {
			// 审批单模板开启总概分组进行展示
			this.getView().setVisible(Boolean.TRUE, new String[] { "overallview" });
			setOverViewType(overViewDyCollection);

			// The data set is aggregated to a single row and is closed once the helper has written
			// the overview text from it.
			DataSet dataSet = buildDataSet();
			ApproveSettingHelper.setOverViewText(view, overViewDyCollection, dataSet, selectFieldMap);
			dataSet.close();
		}
	}

	/**
	 * 总概收起
	 */
	private void showUnfold() {
		this.getView().setVisible(Boolean.FALSE, new String[] { "showup" });
		this.getView().setVisible(Boolean.TRUE, new String[] { "showdown" });
		Label overViewLabel = this.getView().getControl(SHOWOVERVIEW);
		overViewLabel
				.setText(ResManager.loadKDString("展开", "CalApproveSelectViewPlugin_6", "swc-hsas-formplugin", new Object[0]));
		// 总概一行展示
		this.getView().getPageCache().put("showOneLine", "true");
		loadOverView();
	}

	/**
	 * 总概展开
	 */
	private void showFold() {
		this.getView().setVisible(Boolean.TRUE, new String[] { "showup" });
		this.getView().setVisible(Boolean.FALSE, new String[] { "showdown" });
		Label overViewLabel = (Label) this.getView().getControl(SHOWOVERVIEW);
		overViewLabel
				.setText(ResManager.loadKDString("收起", "CalApproveSelectViewPlugin_7", "swc-hsas-formplugin", new Object[0]));
		// 总概多行展示
		this.getView().getPageCache().put("showOneLine", "false");
		loadOverView();
	}

	private void setOverViewType(DynamicObjectCollection overViewDyCollection) {
		// The calculation rule version comes from the custom parameters; its total and net salary
		// items fill positions 3 and 4 below.
		String calRuleVid = (String) this.getView().getFormShowParameter().getCustomParam("calRuleVid");
		SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrulehis");
		QFilter calRuleFilter = new QFilter("id", "=", calRuleVid);
		DynamicObject calRuleDy = calRuleHelper.queryOne("totalsalary, netsalary", new QFilter[] { calRuleFilter });
		// i is the 1-based position among all overview rows, counted before the enabled check, so
		// rows not from datasource 2 are told apart by fixed template position: 1 employee number,
		// 2 salary file number, 3 total salary, 4 net salary.
		int i = 0;
		for (DynamicObject overViewDy : overViewDyCollection) {
			i += 1;
			if (!overViewDy.getBoolean("isenable")) {
				continue;
			}
			String type = overViewDy.getString("fieldtype");

			if (StringUtils.equals("2",
					overViewDy.getString("datasource"))) {
				String selectField = overViewDy.getString("selectfield");
				if (StringUtils.isBlank(selectField)) {
					continue;
				}
				// other_ fields are plain columns: other_xyz is queried as xyz and counted like
				// the employee number, not pivoted.
				if (selectField.contains("other_")) {
					String otherSelectField = overViewDy.getString("selectfield").replace("other_", "");
					selectCols.add(otherSelectField);
					selectFieldMap.put(overViewDy.getString("displayname"), otherSelectField);
				} else {
					// 根据薪资项目类型放入参与计算的字段内
					setItems(selectField, type);
					overViewTypeMap.put(overViewDy.getString("selectfield"), overViewDy.getString("valuetype"));
					selectFieldMap.put(overViewDy.getString("displayname"), selectField);

				}
			} else {
				// 取数到薪酬核算单明细的字段
				switch (i) {
				case 1:
					selectCols.add("personv.empnumber");
					selectFieldMap.put(overViewDy.getString("displayname"), "personv.empnumber");
					break;
				case 2:
					selectCols.add("salaryfilev.number");
					selectFieldMap.put(overViewDy.getString("displayname"), "salaryfilev.number");
					break;
				case 3:
					// selectFieldMap gets the column name whether or not the id is null, but only
					// a non-null id registers it for pivoting and aggregation. Example: total
					// salary item id 1001 gives column item_1001 and type key sys_item_1001.
					String totalSalarySelectField = "item_" + calRuleDy.getString("totalsalary.id");
					if (null != calRuleDy.getString("totalsalary.id")) {
						// 根据薪资项目类型放入参与计算的字段内
						setItems(totalSalarySelectField, type);
						overViewTypeMap.put("sys_" + totalSalarySelectField, overViewDy.getString("valuetype"));
					}
					selectFieldMap.put(overViewDy.getString("displayname"), totalSalarySelectField);
					break;
				case 4:
					String netSalarySelectField = "item_" + calRuleDy.getString("netsalary.id");
					if (null != calRuleDy.getString("netsalary.id")) {
						// 根据薪资项目类型放入参与计算的字段内
						setItems(netSalarySelectField, type);
						overViewTypeMap.put("sys_" + netSalarySelectField, overViewDy.getString("valuetype"));
					}
					selectFieldMap.put(overViewDy.getString("displayname"), netSalarySelectField);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Integer and decimal share numItems, boolean also joins textItems, and any other type is put
	 * in no list, so it is neither pivoted nor aggregated.
	 */
	private void setItems(String selectField, String type) {
		switch (type) {
		case "text":
			this.textItems.add(selectField);
			break;
		case "boolean":
			this.booleanItems.add(selectField);
			this.textItems.add(selectField);
			break;
		case "date":
			this.dateItems.add(selectField);
			break;
		case "integer":
			this.numItems.add(selectField);
			break;
		case "decimal":
			this.numItems.add(selectField);
			break;
		case "amount":
			this.calamountItems.add(selectField);
			break;
		default:
			break;
		}
	}

	/**
	 * Two stages: first one row per calculation table with its items as columns, then one
	 * aggregate row over all tables.
	 */
	private DataSet buildDataSet() {
		DataSet rawDataSet = this.queryRawTableSet();
		DataSet dataSet = this.groupDataSet(rawDataSet);
		return dataSet;
	}

	private DataSet queryRawTableSet() {
		// 构造过滤条件
		List<QFilter> qFilters = buildQueryFilter();
		// A fresh set, so the must-have columns do not leak into selectCols, which groupDataSet
		// counts.
		Set<String> selectColumns = new HashSet<>(16);
		selectColumns.addAll(this.selectCols);
		String select = this.addMustColumns(selectColumns);
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "hsas_caltable", select,
				qFilters.toArray(new QFilter[0]), "");
		dataSet = this.formatDataSet(dataSet, selectColumns);
		return dataSet;
	}

	private String addMustColumns(Set<String> selectColumns) {
		MUST_COLUMNS.stream().filter(field -> !selectColumns.contains(field))
				.forEach(field -> selectColumns.add(field));
		// Set.toString yields [a, b]; stripping the brackets leaves a comma-separated select list,
		// whose column order does not matter here.
		return selectColumns.toString().replace("[", "").replace("]", "");
	}

	private DataSet groupDataSet(DataSet rawDataSet) {
		// groupBy with no keys aggregates the whole set into one row.
		GroupbyDataSet groupData = rawDataSet.groupBy();
		for (String col : this.selectCols) {
			groupData.count(col);
		}
		// valuetype 3 averages, 2 sums, any other value counts. Example: sys_item_1001 with
		// valuetype 2 becomes the sum of item_1001 named sys_item_1001, while a template item key
		// is aggregated under its own name.
		for (Map.Entry<String, String> entry : this.overViewTypeMap.entrySet()) {
			if (StringUtils.equals("3", entry.getValue())) {
				groupData.avg(entry.getKey().replace("sys_", ""), entry.getKey());
			} else if (StringUtils.equals("2", entry.getValue())) {
				if (entry.getKey().contains("sys_")) {
					groupData.sum(entry.getKey().replace("sys_", ""), entry.getKey());
				} else {
					groupData.sum(entry.getKey());
				}
			} else if (entry.getKey().contains("sys_")) {
				groupData.count(entry.getKey().replace("sys_", ""), entry.getKey());
			} else {
				groupData.count(entry.getKey());
			}
		}
		return groupData.finish();
	}

	/**
	 * 构造查询条件
	 */
	private List<QFilter> buildQueryFilter() {
		List<QFilter> filters = new ArrayList(10);
		// Each calculation entry row names one calculation table whose entries feed the summary.
		DynamicObjectCollection calEntryEntity = this.getModel().getEntryEntity("calentryentity");
		List<Long> calTableIds = new ArrayList(10);
		calEntryEntity.forEach(calDy -> {
			calTableIds.add(calDy.getLong("caltableid"));
		});
		QFilter calFilter = new QFilter("id", "in", calTableIds);
		filters.add(calFilter);
		return filters;
	}

	private DataSet formatDataSet(DataSet dataSet, Set<String> selectColumns) {
		StringBuilder addItemColumns = new StringBuilder();
		// RowMeta.toString gives RowMeta[a, b]; the wrapper is stripped to reuse the current
		// columns as the start of a select list.
		addItemColumns.append(dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", ""));

		// For each text item, a 0/1 flag column named after the item marks the entry rows that
		// carry that salary item, e.g. item_1001 is 1 where salaryitem = 1001.
		this.textItems.forEach(item -> {
			addItemColumns.append(", case when hsas_caltableentry.salaryitem = ")
					.append(item.replace("item_", "")).append(" then 1 else 0 end ").append(item);
		});

		dataSet = dataSet.select(addItemColumns.toString());
		// Group keys are every query column except the five per-entry ones, leaving id and the
		// plain columns, so each calculation table collapses to one row.
		List<String> notSalaryColumns = selectColumns.stream()
				.filter((item) -> !item.equals("hsas_caltableentry.salaryitem")
						&& !item.equals("hsas_caltableentry.calamountvalue")
						&& !item.equals("hsas_caltableentry.datevalue")
						&& !item.equals("hsas_caltableentry.textvalue")
						&& !item.equals("hsas_caltableentry.numvalue"))
				.collect(Collectors.toList());

		GroupbyDataSet groupSet = dataSet.groupBy((String[]) notSalaryColumns.toArray(new String[notSalaryColumns.size()]));
		// max over a CASE that is null on other items' rows picks that item's single value for the
		// table; numeric, amount and date items read numvalue, calamountvalue and datevalue.
		this.numItems.forEach(item -> {
			groupSet.max(new StringBuilder().append("case when hsas_caltableentry.salaryitem = ")
					.append(item.replace("item_", "")).append(" then ").append("hsas_caltableentry.numvalue")
					.append(" end ").toString(), item);
		});
		this.calamountItems.forEach(item -> {
			groupSet.max(
					new StringBuilder().append("case when hsas_caltableentry.salaryitem = ")
							.append(item.replace("item_", "")).append(" then ")
							.append("hsas_caltableentry.calamountvalue").append(" end ").toString(),
					item);
		});
		this.dateItems.forEach(item -> {
			groupSet.max(new StringBuilder().append("case when hsas_caltableentry.salaryitem = ")
					.append(item.replace("item_", "")).append(" then ").append("hsas_caltableentry.datevalue")
					.append(" end ").toString(), item);
		});
		// maxP pairs the item's flag column from the first select with textvalue and names the
		// result after the item.
		this.textItems.forEach(item -> {
			groupSet.maxP(item, "hsas_caltableentry.textvalue", item);
		});
		dataSet = groupSet.finish();
		String colums = dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", "");
		String yesStr = ResManager.loadKDString("是", "CalApproveBillEdit_6", "swc-hsas-formplugin", new Object[0]);
		String noStr = ResManager.loadKDString("否", "CalApproveBillEdit_7", "swc-hsas-formplugin", new Object[0]);
		// Boolean items were pivoted as text; each column is rewritten in the select list so '1'
		// shows the localized yes and any other value the localized no.
		for (String item : this.booleanItems) {
			String newcolums = "case " + item + " when '1' then '" + yesStr + "' else '" + noStr + "' end " + item;
			colums = colums.replaceAll(item, newcolums);
		}
		dataSet = dataSet.select(colums);
		return dataSet;
	}

	/**
	 * 加载子页面-审批单明细
	 */
	protected void loadSummary() {
		// Shows the detail form inside the flexpanelap container rather than as a separate window.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
		formShowParameter.setFormId("hsas_calapprovebilldetail");
		// 参数标识：是否是审批单预览进入审批单明细
		formShowParameter.setCustomParam("ispreview", "true");
		this.getView().showForm(formShowParameter);
		// Clears the dirty flag so embedding the detail form does not count as an edit of this
		// bill.
		this.getView().getModel().setDataChanged(false);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// Header fields stay read-only in the preview, and flexpanelap71 is expanded on every
		// bind.
		this.getView().setEnable(Boolean.FALSE, new String[] { "billno", "billname", "org", "adminorg", "creator",
				"createtime", "description" });
		Container panel = this.getView().getControl("flexpanelap71");
		panel.setCollapse(false);
	}

}
