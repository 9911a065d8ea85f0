/*
 * Renders a salary report as a virtual client grid and exports it to Excel. Columns come from the
 * report model, get the user's saved widths and header merging, and are combined with the saved
 * per-user grid layout; fields the user may not read are removed before the createGridColumns
 * action is queued. Each page request then runs getData, getRowData, toDynamicObjectCollection and
 * packageData, which turn result rows into typed objects with salary-specific value text and then
 * into index-keyed row lists. exportExcel reuses the same row path with the export flag on.
 * dynamicPropMap is filled while rows convert and read back when columns are packaged, and
 * reportType switches org column ordering.
 */
package kd.swc.hsas.formplugin.web.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.algo.AlgoException;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.format.TimeFormatObject;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportRowSet;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.rule.BR;
import kd.bos.entity.rule.ClientBR;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.export.IExporter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.rule.ReportClientRuleExecuteContext;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.report.ReportService;
import kd.bos.mvc.report.ReportPropUtil;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportOperationColumn;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.script.annotations.KSMethod;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.swc.hsas.business.salaryrpt.export.SalaryRptExportHelper;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryRptList extends ReportList {


    private static final Log LOGGER = LogFactory.getLog(SalaryRptList.class);
    /**
     * Backing list for getColumns, which always hands back a fresh copy of it.
     */
    private List<AbstractReportColumn> columns = new ArrayList<AbstractReportColumn>();


    /**
     * When true, initGrid marks row 0 as selected in the first data payload it sends.
     */
    private boolean defaultSelectRow = false;

    /**
     * Row number column switch, overridden to false for the salary summary form by isShowSeq.
     */
    private boolean isShowSeq = true;

    /**
     * Page size sent with every data payload; setPageRows keeps it positive by ignoring zero and
     * negative values.
     */
    private int pageRows = 200;
    /**
     * Report type code; when it equals the monthly department salary sum code, createGrid moves
     * org_ columns to the front.
     */
    private int reportType = 0;

    /**
     * Currency formatter created lazily by getColumnFormat and reused for every later zero-amount
     * cell.
     */
    private IFormat format = null;
    /**
     * Field key to property cache, written while rows convert in toDynamicObject and read in
     * getData to attach properties to the packaged columns, so it only has entries after some rows
     * were converted.
     */
    private Map<String, DynamicProperty> dynamicPropMap = new ConcurrentHashMap<>(16);//fieldKey -> DynamicProperty
    //单元格渲染事件监听器列表
    private List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    /**
     * Listeners run in registration order for every readable cell packaged in packageData, all
     * sharing one event per cell.
     */
    public void addPackageDataListener(Consumer<PackageDataEvent> packageDataListener) {
        packageDataListeners.add(packageDataListener);
    }

    /**
     * Returns a new list on each call, so adding or removing entries in the result leaves the
     * stored column list unchanged.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = AbstractReportColumn.class)
    public List<AbstractReportColumn> getColumns() {
        List<AbstractReportColumn> returnColumns = new ArrayList<AbstractReportColumn>(10);
        returnColumns.addAll(columns);
        return returnColumns;
    }

    /**
     * For the form hsas_salarysumrpt this reports false whatever setShowSeq stored, and createGrid
     * then hides the first column.
     */
    @SimplePropertyAttribute(name = "ShowSeq")
    @DefaultValueAttribute("true")
    public boolean isShowSeq() {
        String formId = this.getView().getFormShowParameter().getFormId();
        if (StringUtils.equals(formId, "hsas_salarysumrpt")) {
            return false;
        } else {
            return isShowSeq;
        }
    }

    /**
     * Zero or negative values are ignored, keeping the previous page size, which starts at 200.
     */
    public void setPageRows(int pageRows) {
        if (pageRows > 0)
            this.pageRows = pageRows;
    }

    public void setShowSeq(boolean isShowSeq) {
        this.isShowSeq = isShowSeq;
    }

    public boolean isDefaultSelectRow() {
        return defaultSelectRow;
    }

    public void setDefaultSelectRow(boolean defaultSelectRow) {
        this.defaultSelectRow = defaultSelectRow;
    }

    @Override
    public void submitTask(ReportQueryParam repotParam, Object selectedObj) {
        super.submitTask(repotParam, selectedObj);
    }

    /**
     * With isExportByParentMethod set to Boolean.TRUE the base export runs under the scheme name
     * as caption. Otherwise every row is read with the export flag, the title is stamped into row
     * 0, org_ columns move first, operation columns are dropped, every leaf column gets the user
     * format, and SalaryRptExportHelper writes the file. No rows or more than 65535 rows show a
     * message and return an empty string; an empty report header shows a notification and returns
     * null.
     */
    @Override
    public String exportExcel() {
        Object isExportByParentMethod = getView().getFormShowParameter().getCustomParam("isExportByParentMethod");
        // Only Boolean.TRUE takes the base path; a missing parameter or any other value falls
        // through to the custom export below.
        if (Boolean.TRUE.equals(isExportByParentMethod)) {
            // The form caption is replaced with the schemename parameter before delegating to the
            // base export.
            getView().getFormShowParameter().getFormConfig().setCaption(new LocaleString(
                    (String) (getView().getFormShowParameter().getCustomParam("schemename"))));
            return super.exportExcel();

        }
        AbstractReportListModel listModel = getAbstractReportModel();
        // Checked before any row is read, so an empty result shows a message instead of reaching
        // addTitleMsg, which writes into row 0.
        if (listModel.getRowCount() == 0) {
            this.getView().showMessage(ResManager.loadKDString("没有可以引出的数据，请先查询后再引出", "SalaryRptList_0", "swc-hsas-formplugin", new Object[0]));
            return "";
        }
        // Example: a result of 70000 rows shows the limit message and returns an empty string
        // without reading any data.
        if (listModel.getRowCount() > 65535) {
            this.getView().showMessage(ResManager.loadKDString("数据量超出Excel最大支持的65535条，请重新选择后再引出", "SalaryRptList_1", "swc-hsas-formplugin", new Object[0]));
            return "";
        }
        FormatObject formatObject = this.getFormat();
        // Reads rows 0 to count minus one with the export flag true, so null and empty text values
        // both become null in toDynamicObject.
        DynamicObjectCollection data = getRowData(0, listModel.getRowCount(), listModel, true, formatObject);
        addTitleMsg(data, listModel);
        List<AbstractReportColumn> columns = getColumnList(listModel);
        List<GridConfigurationRow> configRows = getUserGridConfigRows();
        columns = this.orderExportColumns(columns, configRows);
        // Only visible leaf columns take part in building the number format provider used by the
        // exporter.
        List<ReportColumn> cols = this.getReportColumnList(columns, configRows, true);
        NumberFormatProvider numberFormatProvider = ReportColumn.initNumberFormatProvider(data, cols);
        List<AbstractReportColumn> exportColumns = new ArrayList<AbstractReportColumn>();
        FormatObject format = this.getFormat();
        // Top-level operation columns are left out of the export list entirely. Groups keep their
        // structure and only their leaf descendants get the user format, recursing into nested
        // groups; operation columns inside a group are skipped for formatting but stay in the
        // group.
        for (AbstractReportColumn abstractReportColumn : columns) {
            if (abstractReportColumn instanceof ReportOperationColumn) {
                continue;
            } else if (abstractReportColumn instanceof ReportColumnGroup) {
                List<AbstractReportColumn> childrens = ((ReportColumnGroup) abstractReportColumn).getChildren();
                for (AbstractReportColumn child : childrens) {
                    if (child instanceof ReportOperationColumn) {
                        continue;
                    } else if (child instanceof ReportColumnGroup) {
                        recurGroupColumnUserFormat((ReportColumnGroup)child,format);
                    } else {
                        child.setUserFormat(format);
                    }
                }
            } else {
                abstractReportColumn.setUserFormat(format);
            }
            exportColumns.add(abstractReportColumn);
        }
        // Gives the list model a chance to adjust rows and columns for export before the file is
        // written.
        listModel.preProcessExportData(exportColumns, data, numberFormatProvider);
        try {
            // The helper class is instantiated reflectively and used through the exporter
            // interface; its export result is what this method returns.
            IExporter<AbstractReportColumn> columnIExporter = (IExporter<AbstractReportColumn>) SalaryRptExportHelper.class.newInstance();
            return columnIExporter.export(exportColumns, data, numberFormatProvider);
        } catch (KDException e) {
            // An empty report header becomes an error notification and a null return; any other
            // KDException is rewrapped as a system error keeping its message.
            if (e.getErrorCode().equals(BosErrorCode.reportHeadEmpty)) {
                getView().showErrorNotification(BosErrorCode.reportHeadEmpty.getMessage());
                return null;
            } else {
                throw new KDException(e, BosErrorCode.systemError, e.getMessage());
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    @Override
    protected String getTempFilename(String formname) {
        Object schemeName = this.getView().getFormShowParameter().getCustomParam("schemename");
        if (StringUtils.isNotBlank(schemeName)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String currDateTime = dateFormat.format(new Date());
        return schemeName + "_" + currDateTime + ".xlsx";
        } else {
            return super.getTempFilename(formname);
        }
    }

    /**
     * Moves every ReportColumn whose field key starts with org_ to the front while keeping
     * relative order, then appends the rest in their original order; groups never move. Walking
     * backwards keeps unvisited indices stable while removing, and inserting each found column at
     * position 0 puts earlier ones first. Example: [a, org_x, b, org_y] becomes [org_x, org_y, a,
     * b]. The passed list loses its org_ columns in place.
     */
    private List<AbstractReportColumn> orderExportColumns(List<AbstractReportColumn> columns, List<GridConfigurationRow> configRows) {
        List<AbstractReportColumn> orgColumns = new ArrayList<>();
        List<AbstractReportColumn> fixColumns = new ArrayList<>();

        int insertIndex = orgColumns.size();
        for (int i = columns.size() - 1; i >= 0; i--) {
            AbstractReportColumn tempColumn = columns.get(i);
            if (tempColumn instanceof ReportColumn && ((ReportColumn) tempColumn).getFieldKey().startsWith("org_")) {
                orgColumns.add(insertIndex, tempColumn);
                columns.remove(i);
            }
        }
        orgColumns.addAll(fixColumns);
        orgColumns.addAll(columns);
        return orgColumns;
    }

    /**
     * Writes a title into the org field of row 0. The summary form takes it from the titlemsg
     * custom parameter; other reports read the titlemsg column of the first result row. Needs at
     * least one row, which exportExcel checks first.
     */
    private void addTitleMsg(DynamicObjectCollection data, AbstractReportListModel listModel) {
        String reportName = this.getView().getRootControl().getKey();
        String titleMsg;
        if (reportName.equals("hsas_salarysumrpt")) {
            titleMsg = (String) this.getView().getFormShowParameter().getCustomParam("titlemsg");
        } else {
            ReportTaskResult result = listModel.getReportTaskResult();
            // Reads just one row from the start of the result to get the title text.
            ReportRowSet rowSet = result.getData(0, 1);
            rowSet.next();
            titleMsg = rowSet.getObject("titlemsg").toString();
        }
        data.get(0).set("org", titleMsg);
    }

    /**
     * Sets the format on every leaf below the group at any depth while groups themselves get none;
     * a null or empty child list ends that branch.
     */
    private void recurGroupColumnUserFormat(ReportColumnGroup column, FormatObject format) {
        List<AbstractReportColumn> children = column.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        for (AbstractReportColumn col : children) {
            if (col instanceof ReportColumnGroup){
                recurGroupColumnUserFormat((ReportColumnGroup)col, format);
                continue;
            }else{
                col.setUserFormat(format);
            }
        }
    }

    @Override
    public String getExcelExporter() {
        return "kd.bos.mvc.export.GridExcelExporter";
    }

    @KSMethod
    public void initGrid() {
        IReportListModel reportModel = getReportModel();
        List<AbstractReportColumn> columns = getColumnList(reportModel);
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        List<GridConfigurationRow> gridConfigRows = this.getUserGridConfigRows();
        createGrid(clientViewProxy, columns, gridConfigRows);
        // Length 0 reads no rows but still carries datacount, pagerows and queryId, so the client
        // learns the total before requesting pages.
        Map<String, Object> data = getData(0, 0);
        if (this.isDefaultSelectRow()) {
            data.put("selectRows", new int[] { 0 });
        }
        clientViewProxy.setEntryProperty(this.getKey(), "data", data);
    }

    @KSMethod
    public void initEmptyGrid() {
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Clears only the client grid data; the columns stay as they are.
        clientViewProxy.setEntryProperty(this.getKey(), "data", null);
    }

    @Override
    public void loadAllData() {
        IReportListModel model = getReportModel();
        Map<String, Object> data = getData(0, model.getRowCount());
        IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty(this.getKey(), "data", data);
    }

    @KSMethod
    public void getVirtualData(int startIndex, int length) {
        Map<String, Object> data = getData(startIndex, length);
        IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod(this.getKey(), "setVirtualData", new Object[] { data });
    }

    @KSMethod
    public void close() {
        getAbstractReportModel().close();
    }

    /**
     * Handles the close of the grid configuration dialog opened by listFieldsControl; any other
     * closed form closes the report model. A null return from the dialog leaves everything as it
     * was.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if ("reportFieldControl".equals(actionId)) {
            Map<String, Object> result = (Map<String, Object>) e.getReturnData();
            if (result != null) {
                String action = (String) result.get("action");
                GridConfigDAO gridConfigDAO = new GridConfigDAO();
                IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
                // "setConfig" saves the edited layout and rebuilds the grid with it. "reset"
                // deletes the saved layout and rebuilds from the report model's columns.
                if ("setConfig".equals(action)) {
                    // The dialog returns the layout rows as JSON; they're saved under this form id
                    // and entry key before rebuilding, so later getUserGridConfigRows calls read
                    // the new layout.
                    String gridConfigStr = (String) result.get("gridConfig");
                    List<GridConfigurationRow> configRows = SerializationUtils.fromJsonStringToList(gridConfigStr,
                            GridConfigurationRow.class);
                    gridConfigDAO.saveGridConfig(getView().getFormShowParameter().getFormId(), getEntryKey(),
                            configRows);
                    createGrid(clientViewProxy, getColumnList(getReportModel()), configRows);
                } else if ("reset".equals(action)) {
                    // After the saved layout is deleted the grid is rebuilt with no configuration
                    // rows.
                    gridConfigDAO.deleteGridConfig(getView().getFormShowParameter().getFormId(), getEntryKey());
                    createGrid(clientViewProxy, getColumnList(getReportModel()), null);
                }

            }
        } else {
            this.getAbstractReportModel().close();
        }
    }

    /**
     * Does nothing unless the setting row is enabled. It maps front-end column keys (k) to widths
     * (w), builds layout rows from the saved layout plus current column metadata, and opens the
     * ide_gridconfig form modally with them as JSON; closing it calls back with action
     * reportFieldControl.
     */
    public void listFieldsControl(List<Map<String, Object>> columnsWidthInFrontEnd) {
        if (isHasSettingRow()) {
            Map<String, Integer> column2Width = new HashMap<>(16);
            for (Map<String, Object> reportColumn : columnsWidthInFrontEnd) {
                String key = (String) reportColumn.get("k");
                // Widths must be Integer values; a repeated key overwrites the earlier width.
                Integer width = (Integer) reportColumn.get("w");
                column2Width.put(key, width);
            }
            List<Map<String, Object>> cols = new ArrayList<>(16);
            for (AbstractReportColumn item : getColumnList(getReportModel())) {
                Map<String, Object> col = item.createColumn();
                cols.add(col);
            }
            List<GridConfigurationRow> gridConfig = buildGridConfigRows(cols, column2Width, getUserGridConfigRows());
            CloseCallBack closeCallBack = new CloseCallBack();
            closeCallBack.setControlKey(this.getKey());
            closeCallBack.setActionId("reportFieldControl");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("ide_gridconfig");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(closeCallBack);
            parameter.setCustomParam("gridConfig", SerializationUtils.toJsonString(gridConfig));
            getView().showForm(parameter);
        }
    }

    /**
     * Stores a resized width only when the saved layout already has a row for that key; otherwise
     * nothing is saved. The width text must parse as an int, e.g. "120" becomes 120, and
     * non-numeric text throws NumberFormatException.
     */
    public void postColWidth(String columnKey, String width) {
        List<GridConfigurationRow> userConfig = this.getUserGridConfigRows();
        Optional<GridConfigurationRow> gridConfigRow = userConfig.stream()
                .filter(gridConfig -> gridConfig.getFieldKey().equals(columnKey)).findFirst();
        if (gridConfigRow.isPresent()) {
            GridConfigurationRow gridConfigurationRow = gridConfigRow.get();
            gridConfigurationRow.setColWidth(Integer.parseInt(width));
            GridConfigDAO gridConfigDAO = new GridConfigDAO();
            gridConfigDAO.saveGridConfig(this.getView().getFormShowParameter().getFormId(), this.getEntryKey(),
                    userConfig);
        }
    }

    /**
     * Turns on hasSettingCol in createGrid and gates the listFieldsControl dialog.
     */
    private boolean hasSettingRow = false;

    public boolean isHasSettingRow() {
        return hasSettingRow;
    }

    public void setHasSettingRow(boolean hasSettingRow) {
        this.hasSettingRow = hasSettingRow;
    }

    /**
     * Merges the saved layout with current column metadata. Saved rows come first in saved order,
     * kept only if a column with the same dataIndex exists and has a non-blank header, which
     * refreshes their name. Matched metadata is removed, so the second pass appends only
     * unconfigured columns: width from the front-end map, freeze from isFixed, alignment from
     * text-align, and hide as the inverse of visible. Columns with blank headers are left out.
     */
    private List<GridConfigurationRow> buildGridConfigRows(List<Map<String, Object>> colsRunTimeMeta,
            Map<String, Integer> column2Width, List<GridConfigurationRow> userGridConfigRows) {
        List<GridConfigurationRow> configRows = new ArrayList<>(10);
        for (GridConfigurationRow row : userGridConfigRows) {
            for (Map<String, Object> reportColumnMeta : colsRunTimeMeta) {
                String key = (String) reportColumnMeta.get("dataIndex");
                if (key != null && key.equals(row.getFieldKey())) {
                    LocaleString header = (LocaleString) reportColumnMeta.get("header");
                    if (StringUtils.isBlank(header.getLocaleValue())) {
                        // A saved row whose column has a blank header is dropped, and its metadata
                        // stays but is also skipped in the second pass.
                        break;
                    }
                    row.setFieldName(header);
                    configRows.add(row);
                    // Removing inside the loop is followed at once by break, so iteration never
                    // continues over the changed list.
                    colsRunTimeMeta.remove(reportColumnMeta);
                    break;
                }
            }
        }
        for (Map<String, Object> reportColumnMeta : colsRunTimeMeta) {
            String key = (String) reportColumnMeta.get("dataIndex");
            LocaleString header = (LocaleString) reportColumnMeta.get("header");
            if (StringUtils.isBlank(header.getLocaleValue())) {
                continue;
            }
            GridConfigurationRow gridConfigurationRow = new GridConfigurationRow();
            gridConfigurationRow.setFieldKey(key);
            gridConfigurationRow.setFieldName(header);
            // A key missing from the front-end map gets width 0; a missing isFixed means not
            // frozen and a missing visible means shown.
            Integer colWidth = column2Width.get(key) != null ? column2Width.get(key) : 0;
            gridConfigurationRow.setColWidth(colWidth);
            boolean isFreeze = reportColumnMeta.get("isFixed") != null ? (boolean) reportColumnMeta.get("isFixed") : false;
            gridConfigurationRow.setFreeze(isFreeze);
            gridConfigurationRow.setTextAlign((String) reportColumnMeta.get("text-align"));
            boolean visible = reportColumnMeta.get("visible") != null ? (boolean) reportColumnMeta.get("visible") : true;
            gridConfigurationRow.setHide(!visible);
            configRows.add(gridConfigurationRow);
        }
        return configRows;
    }

    /**
     * Saved layout rows for this form id and grid entry key.
     */
    private List<GridConfigurationRow> getUserGridConfigRows() {
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        return gridConfigDAO.getGridConfig(getView().getFormShowParameter().getFormId(), getEntryKey());
    }

    /**
     * Flattens groups depth-first into leaf ReportColumns appended to cols in display order,
     * skipping hidden leaves only when isOnlyVisible is set.
     */
    private void setReportColumns(List<AbstractReportColumn> acols, List<ReportColumn> cols,
            List<GridConfigurationRow> configRows, boolean isOnlyVisible) {
        for (AbstractReportColumn acol : acols) {
            if (acol instanceof ReportColumn) {
                ReportColumn reportCol = (ReportColumn) acol;
                if (isOnlyVisible && reportCol.isHide()) {
                    continue;
                }
                cols.add(reportCol);
            } else if (acol instanceof ReportColumnGroup) {
                setReportColumns(((ReportColumnGroup) acol).getChildren(), cols, configRows, isOnlyVisible);
            }
        }
    }

    /**
     * Takes the model's columns, applies widths saved in the current user setting, fires the
     * after-create-column plugin event, then collapses groups that show one column or none.
     */
    private List<AbstractReportColumn> getColumnList(IReportListModel reportModel) {
        String json = getModel().getCurrUserSetting(getView().getFormShowParameter().getSettingKey());
        List<AbstractReportColumn> columns = reportModel.getColumns();
        if (json != null) {
            for (AbstractReportColumn column : columns) {
                resovleColumn(column, json);
            }
        }

        // 抛出创建列事件
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
        if (pluginProxy instanceof ReportViewPluginProxy)
            ((ReportViewPluginProxy) pluginProxy).fireAfterCreateColumn(getKey(), columns,
                    reportModel.getReportQueryParam(), reportModel.getOtherQueryParam());

        // 合并表头
        mergeColumn(columns);

        return columns;
    }

    @SuppressWarnings("rawtypes")
	private void resovleColumn(AbstractReportColumn column, String json) {
        JSONObject settings = JSON.parseObject(json);
        if (column instanceof ReportColumn) {
            ReportColumn c = (ReportColumn) column;
            if ((settings != null) && settings.getJSONObject("reportlistap") != null) {
                JSONObject colObject = settings.getJSONObject("reportlistap").getJSONObject("cw");
                if ((colObject != null) && (colObject.get(c.getFieldKey()) != null)
                        && (colObject.get(c.getFieldKey()) instanceof Integer)) {
                    int widthObj = (Integer) colObject.get(c.getFieldKey());
                    c.setWidth(new LocaleString("" + widthObj));
                }
            }
        } else if (column instanceof ReportColumnGroup) {
            ReportColumnGroup g = (ReportColumnGroup) column;
            for (AbstractReportColumn r : g.getChildren())
                resovleColumn(r, json);
        }
    }

    /**
     * Collapses headers bottom-up: each group's children are merged first, then a group for which
     * isOnlyOneVisibleColumn holds is replaced at its position by its children, each taking the
     * group's caption. Example: group Pay whose only visible child is Base becomes a top-level
     * Base column captioned Pay.
     */
    private void mergeColumn(List<AbstractReportColumn> columns) {
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumnGroup) {
                List<AbstractReportColumn> cols = ((ReportColumnGroup) column).getChildren();
                mergeColumn(cols);

                if (isOnlyOneVisibleColumn(cols)) {
                    columns.remove(i);
                    for (AbstractReportColumn col : cols) {
                        col.setCaption(column.getCaption());
                    }
                    columns.addAll(i, cols);
                }
            }
        }
    }

    /**
     * Returns false as soon as a second visible child is found. With exactly one visible child the
     * answer is that child's isHideSingleColumnRow flag. With no visible children it returns true,
     * so a fully hidden group is also replaced by its children.
     */
    private boolean isOnlyOneVisibleColumn(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (isVisible(column)) {
                cols.add(column);
                if (cols.size() > 1) {
                    return false;
                }
            }
        }

        if (cols.size() == 1 && cols.get(0) != null) {
            return !(!cols.get(0).isHideSingleColumnRow());

        }
        return true;
    }

    /**
     * A leaf counts as visible when not hidden and a group when any descendant leaf is; any other
     * column kind, such as an operation column, counts as not visible.
     */
    private boolean isVisible(AbstractReportColumn column) {
        if (column instanceof ReportColumn) {
            if (!((ReportColumn) column).isHide())
                return true;
        } else if (column instanceof ReportColumnGroup) {
            List<AbstractReportColumn> columns = ((ReportColumnGroup) column).getChildren();

            for (int i = 0; i < columns.size(); i++) {
                if (isVisible(columns.get(i))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Builds and queues the client createGridColumns action from the columns' runtime metadata
     * with per-field cell style rules attached, org_ reordering for the monthly department summary
     * type, unreadable fields removed, and the row key, sequence field, grid type, row style rules
     * and setting column flag. configRows isn't read here.
     */
    private void createGrid(IClientViewProxy clientViewProxy, List<AbstractReportColumn> columns,
            List<GridConfigurationRow> configRows) {
        // The cast requires the first column to be a ReportColumn; a group in first place fails
        // the cast.
        if (!this.isShowSeq()) {
            ((ReportColumn) columns.get(0)).setHide(true);
        }
        Map<String, Object> args = new HashMap<>(16);
        // Rule output is keyed by rule group name; the groups read here are cellStyleRules and
        // rowStyleRules.
        Map<String, Object> ruleActions = buildClientRules();
        List<Map<String, Object>> columnsRuntimeMeta = new ArrayList<>(10);
        for (AbstractReportColumn item : columns) {
            Map<String, Object> col = item.createColumn();
            List<Map<String, Object>> cellStyleRules = (List<Map<String, Object>>) ruleActions.get("cellStyleRules");
            List<Map<String, Object>> colCellStyleRules = new ArrayList<>();
            if (cellStyleRules != null && item instanceof ReportColumn) {
                for (Map<String, Object> cellStyleRule : cellStyleRules) {
                    // Field keys match case-insensitively, so a rule for AMT attaches to column
                    // amt.
                    if (cellStyleRule.get("fieldKey").toString()
                            .equalsIgnoreCase(((ReportColumn) item).getFieldKey())) {
                        colCellStyleRules.add(cellStyleRule);
                    }
                }
            }
            if (!colCellStyleRules.isEmpty()) {
                col.put("cellStyleRules", colCellStyleRules);
            }
            columnsRuntimeMeta.add(col);
        }

        List<Map<String, Object>> combineRuntimeMeta = new ArrayList<Map<String, Object>>();
        if (this.reportType == SalaryRptTypeEnum.MONTHDEPTSALSUM.getCode()) {
            resetOrgOrder(combineRuntimeMeta, columnsRuntimeMeta);
        }

        combineRuntimeMeta.addAll(columnsRuntimeMeta);

        FieldControlRule fieldControlRule = this.getFieldControlRule();
        // Walks forward and steps i back after each removal so the entry that slides into place
        // isn't skipped. Only the part of dataIndex before the first dot is checked, so denying
        // salaryfile removes salaryfile.name too.
        for (int i = 0; i < combineRuntimeMeta.size(); i++) {
            if (fieldControlRule != null && fieldControlRule.getCanNotReadFields() != null && fieldControlRule
                    .getCanNotReadFields().contains(combineRuntimeMeta.get(i).get("dataIndex").toString().split("\\.")[0])) {
                combineRuntimeMeta.remove(i);
                i--;
            }
        }

        Map<String, Object> meta = new HashMap<String, Object>();
        meta.put("key", this.getKey());
        meta.put("methodname", "createGridColumns");
        // The client keys rows by rk and numbers them from fseq, matching packageData, which maps
        // rk to index 0 and puts the fseq value first in each row.
        args.put("rk", "rk");
        args.put("seq", "fseq");
        args.put("gridtype", "VIRTUALVIEWGRID");
        args.put("columns", combineRuntimeMeta);
        args.put("rowStyleRules", ruleActions.get("rowStyleRules"));
        args.put("hasSettingCol", isHasSettingRow());
        meta.put("args", new Map[] { args });
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * Puts org_ columns first. Entries already in the target that are neither org_ nor fseq are
     * lifted out and put back after the org_ columns, and org_ entries are moved out of the source
     * into the target, keeping order through backward traversal with insertion at the front. The
     * caller appends the rest of the source, so source [fseq, a, org_x] with an empty target ends
     * as [org_x, fseq, a].
     */
    private void resetOrgOrder(List<Map<String, Object>> combineRuntimeMeta,
            List<Map<String, Object>> columnsRuntimeMeta) {
        List<Map<String, Object>> temFixColList = new ArrayList<>();
        for (int i = combineRuntimeMeta.size() - 1; i >= 0; i--) {
            Object fieldKey = combineRuntimeMeta.get(i).get("dataIndex");
            if (fieldKey != null && !fieldKey.toString().startsWith("org_") && !("fseq").equals(fieldKey)) {
                temFixColList.add(0, combineRuntimeMeta.get(i));
                combineRuntimeMeta.remove(i);
            }
        }

        // 在column中将org相关字段先挪出来
        List<Map<String, Object>> temOrgColList = new ArrayList<>();
        for (int i = columnsRuntimeMeta.size() - 1; i >= 0; i--) {
            Object fieldKey = columnsRuntimeMeta.get(i).get("dataIndex");
            if (fieldKey != null && fieldKey.toString().startsWith("org_")) {
                temOrgColList.add(0, columnsRuntimeMeta.get(i));
                columnsRuntimeMeta.remove(i);
            }
        }
        combineRuntimeMeta.addAll(temOrgColList);
        combineRuntimeMeta.addAll(temFixColList);
    }

    /**
     * Groups the form's client rules by group name, skipping unnamed ones, then runs each group's
     * rules against the report and form models, each appending its output to that group's shared
     * list. The result maps group name to that list.
     */
    private Map<String, Object> buildClientRules() {
        Map<String, Object> ruleActions = new HashMap<>(16);
        Map<String, List<ClientBR>> groupClientRules = new HashMap<>();
        for (ClientBR br : getClientRules()) {
            if (StringUtils.isBlank(br.getGroupName())) {
                continue;
            }
            if (groupClientRules.containsKey(br.getGroupName())) {
                List<ClientBR> groupRulesList = groupClientRules.get(br.getGroupName());
                groupRulesList.add(br);
            } else {
                List<ClientBR> groupRulesList = new ArrayList<>();
                groupRulesList.add(br);
                groupClientRules.put(br.getGroupName(), groupRulesList);
            }
        }
        for (Map.Entry<String, List<ClientBR>> entry : groupClientRules.entrySet()) {
            List<Map<String, Object>> myClientRules = new ArrayList<>();
            for (BR br : entry.getValue()) {
                ReportClientRuleExecuteContext clientRuleExecuteContext = new ReportClientRuleExecuteContext(
                        getReportModel(), getModel(), br.getPreCondition(), myClientRules);
                br.execute(clientRuleExecuteContext);
            }
            ruleActions.put(entry.getKey(), myClientRules);
        }
        return ruleActions;
    }

    /**
     * Builds the current user's formats from the internationalization service: number, time and
     * currency formats are copied by JSON round trip when their maps aren't empty, and the date
     * format is always set from dateFormat. Each call builds a new object.
     */
    private FormatObject getFormat() {
        IInteService inteService = (IInteService) ServiceFactory.getService(IInteService.class);
        Map<String, Object> userFormat = inteService.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
        FormatObject result = new FormatObject();
        Map<String, Object> numberFormat = (Map<String, Object>) userFormat.get("numberFormat");
        Map<String, Object> timeFormat = (Map<String, Object>) userFormat.get("timeFormat");
        Map<String, Object> currencyFormat = (Map<String, Object>) userFormat.get("currencyFormat");
        if (!numberFormat.isEmpty()) {
            String fmt = SerializationUtils.toJsonString(numberFormat);
            result.setNumberFormat(
                    (NumberFormatObject) SerializationUtils.fromJsonString(fmt, NumberFormatObject.class));
        }
        if (!timeFormat.isEmpty()) {
            String fmt = SerializationUtils.toJsonString(timeFormat);
            result.setTimeFormat((TimeFormatObject) SerializationUtils.fromJsonString(fmt, TimeFormatObject.class));
        }
        if (!currencyFormat.isEmpty()) {
            String fmt = SerializationUtils.toJsonString(currencyFormat);
            result.setCurrencyFormat(
                    (CurrencyFormatObject) SerializationUtils.fromJsonString(fmt, CurrencyFormatObject.class));
        }
        result.setDateFormat(new DateFormatObject(userFormat.get("dateFormat").toString()));
        return result;
    }

    /**
     * Fetches the user's field-control rules for this app and entity and picks the entry for the
     * main org: the main-org field's value on the data entity when the entity type names one,
     * otherwise the request org. When several entries match, the last one wins; no rules or no
     * match gives null, and then no field is hidden.
     */
    private FieldControlRule getFieldControlRule() {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
        FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId,
                ShowFormHelper.getBizAppId(this.getView().getFormShowParameter()), this.getView().getEntityId());
        FieldControlRule fieldControlRule = null;

        String mainOrg = this.getModel().getDataEntityType().getMainOrg();
        long orgId;
        if (StringUtils.isNotBlank(mainOrg)) {
            orgId = getMainOrgId(mainOrg);
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        if (fieldControlRules == null) {
            return null;
        } else {
            for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
                if (Objects.equals(listField.getMainOrgId(), orgId)) {
                    fieldControlRule = listField.getFieldControlRule();
                }
            }
        }
        return fieldControlRule;
    }

    /**
     * Converts a page into the client shape: dataindex maps rk to 0 and each readable column key,
     * with dots turned into underscores, to the next position; each row holds fseq first and then
     * the readable columns in the same order. Example: readable columns amt and salaryfile.name
     * give {rk:0, amt:1, salaryfile_name:2} and rows like [1, v1, v2].
     */
    private Map<String, Object> packageData(DynamicObjectCollection pageData, List<ReportColumn> cols,
            FormatObject formatObject) {
        Map<String, Object> data = new HashMap<>(16);
        List<Object> rows = new ArrayList<>(pageData.size());
        Map<String, Integer> dataIndex = new LinkedHashMap<>(16);
        dataIndex.put("rk", 0);
        int colIndex = 1;
        FieldControlRule fieldControlRule = this.getFieldControlRule();
        for (ReportColumn col : cols) {
            if (fieldControlRule != null && fieldControlRule.getCanNotReadFields() != null
                    && fieldControlRule.getCanNotReadFields().contains(col.getFieldKey().split("\\.")[0])) {
                continue;
            }
            col.setUserFormat(formatObject);
            dataIndex.put(col.getFieldKey().replace('.', '_'), colIndex++);
        }
        data.put("dataindex", dataIndex);
        // The provider is built from all columns of the page, including ones the user can't read.
        NumberFormatProvider numberFormatProvider = ReportColumn.initNumberFormatProvider(pageData, cols);

        for (DynamicObject dr : pageData) {
            List<Object> row = new ArrayList<>(10);
            row.add(dr.get("fseq"));
            DynamicObject currency = (DynamicObject) dr.get("currency");
            for (ReportColumn col : cols) {
                if (fieldControlRule != null && fieldControlRule.getCanNotReadFields() != null
                        && fieldControlRule.getCanNotReadFields().contains(col.getFieldKey().split("\\.")[0])) {
                    continue;
                }
                // For amount columns the row's currency object gets the column scale as
                // amtprecision before the value is read.
                if (currency != null && "amount".equals(col.getFieldType())) {
                    currency.set("amtprecision", col.getScale());
                }

                Object object = col.getValue(dr, numberFormatProvider);

                // Decimal and integer cells are reformatted from the raw field value with the
                // user's number format: scale -1 allows up to 10 fraction digits, other scales set
                // that many minimum digits. With scale 0 or -1 a zero value formats as "0" and is
                // blanked unless the key starts with item_; with scale 2 it formats as "0.00" and
                // stays.
                if ("decimal".equals(col.getFieldType()) || "integer".equals(col.getFieldType())) {
                    col.getUserFormat().getNumberFormat().setMinimumFractionDigits(0);
                    int scale = col.getScale();
                    if (scale == -1) {
                        scale = 10;
                        col.getUserFormat().getNumberFormat().setMaximumFractionDigits(scale);
                    } else {
                        col.getUserFormat().getNumberFormat().setMinimumFractionDigits(scale);
                    }
                    object = FormatFactory.get(FormatTypes.Number).getFormat(col.getUserFormat())
                            .format(dr.get(col.getFieldKey()));
                    if (!col.getFieldKey().startsWith("item_") && object.equals("0")) {
                        object = null;
                    }
                }

                // An amount whose value came back as Integer 0 is redrawn as a zero currency
                // string with the column scale and the row currency's sign.
                if (currency != null && (object instanceof Integer) && "amount".equals(col.getFieldType())
                        && Integer.parseInt(object.toString()) == 0) {
                    col.getUserFormat().getCurrencyFormat().setMinimumFractionDigits(col.getScale());
                    col.getUserFormat().getCurrencyFormat().setCurrencySymbols(currency.getString("sign"));
                    object = this.getColumnFormat().getFormat(col.getUserFormat()).format(0);
                }

                // Flex fields replace any earlier value with the report display text built from
                // the whole row.
                if (col.getFieldProperty() instanceof FlexProp) {
                    object = FlexValueFormatUtils.getReportDisplayValue(dr, (FlexProp) col.getFieldProperty());
                }

                PackageDataEvent packageDataEvent = new PackageDataEvent(col, dr, object);

                for (Consumer<PackageDataEvent> consumer : packageDataListeners) {
                    consumer.accept(packageDataEvent);
                }
                // The row takes the event's format value after every listener has run.
                row.add(packageDataEvent.getFormatValue());


            }
            rows.add(row);
        }
        data.put("rows", rows);
        return data;
    }

    /**
     * Reads the main-org field from the form's data entity: a DynamicObject gives its primary key
     * parsed as long, a Long is used as is, and null or any other type gives -1.
     */
    private long getMainOrgId(String mainOrg) {
        DynamicObject obj = this.getView().getModel().getDataEntity();
        long orgId = -1;
        Object orgObj = obj.get(mainOrg);
        if (orgObj == null) {
            return orgId;
        }

        if (orgObj instanceof DynamicObject) {
            orgId = Long.parseLong(String.valueOf(((DynamicObject) orgObj).getPkValue()));
        } else if (orgObj instanceof Long) {
            orgId = (long) orgObj;
        }
        return orgId;
    }

    /**
     * Flattens the column tree into leaf ReportColumns; the layout rows are passed along unused by
     * the flattening.
     */
    private List<ReportColumn> getReportColumnList(List<AbstractReportColumn> reportColumns,
            List<GridConfigurationRow> hideConfigRows, boolean isOnlyVisible) {
        ArrayList<ReportColumn> cols = new ArrayList<>(10);
        setReportColumns(reportColumns, cols, hideConfigRows, isOnlyVisible);
        return cols;
    }

    private List<ReportColumn> getReportColumnList(List<AbstractReportColumn> reportColumns, boolean isOnlyVisible) {
        return getReportColumnList(reportColumns, null, isOnlyVisible);
    }

    private AbstractReportListModel getAbstractReportModel() {
        return (AbstractReportListModel) getReportModel();
    }

    @Override
    protected HyperLinkClickEvent createHyperLinkClickEvent(final String fieldName, final int rowIndex) {
        DynamicObject rowData = getReportModel().getRowData(rowIndex);
        return new HyperLinkClickEvent(this, fieldName, rowIndex, rowData);
    }

    /**
     * Builds one page payload: reads rows from startIndex with the user format, flattens all
     * columns including hidden ones, attaches cached properties, packages the rows and adds paging
     * info. Example: getData(200, 200) on a 450-row result numbers rows from fseq 201 and reports
     * datacount 450.
     */
    private Map<String, Object> getData(int startIndex, int length) {
        FormatObject formatObject = getFormat();

        AbstractReportListModel model = getAbstractReportModel();
        DynamicObjectCollection rowData = getRowData(startIndex, length, model, false, formatObject);
        List<ReportColumn> cols = this.getReportColumnList(model.getColumns(), false);
        // Has to follow getRowData, since dynamicPropMap is filled while those rows convert.
        this.setReportColumnFieldProperty(cols);
        Map<String, Object> data = packageData(rowData, cols, formatObject);
        String result = getModelResultId(model);
        data.put("startIndex", startIndex);
        data.put("length", length);
        data.put("datacount", model.getRowCount());
        data.put("pagerows", pageRows);
        // queryId is null when the model has no task result.
        data.put("queryId", result);
        return data;
    }

    private void setReportColumnFieldProperty(List<ReportColumn> cols) {
        for (ReportColumn column : cols) {
            String key = column.getFieldKey();
            DynamicProperty fieldProperty = dynamicPropMap.get(key);
            if (fieldProperty == null) {
                continue;
            }
            column.setFieldProperty(fieldProperty);
        }
    }

    private String getModelResultId(AbstractReportListModel model) {
        ReportTaskResult result = model.getReportTaskResult();
        if (result != null) {
            return result.getResultId();
        }
        return null;
    }

    /**
     * Reads a slice of the result and converts it. A negative start or length turns into an empty
     * read from 0. If reading throws AlgoException, the model's result is cleared, the query is
     * re-run through the report service for this page and control, and the slice is read from the
     * new result. The converted rows then go through the plugin row-processing event.
     */
    public DynamicObjectCollection getRowData(int startIndex, int length, AbstractReportListModel model,
            boolean isExport, FormatObject formatObject) {
        ReportTaskResult result = model.getReportTaskResult();
        // Column definitions come from the result held before any re-query and are used for the
        // conversion either way.
        List<ReportColumn> cols = result.getReportColumnList();
        if (startIndex < 0 || length < 0) {
            startIndex = 0;
            length = 0;
        }

        ReportRowSet rowSet = null;
        try {
            rowSet = result.getData(startIndex, length);
        } catch (AlgoException e) {
            model.setReportTaskResult(null);
            DispatchServiceHelper.invokeBOSService(model.getItemType().getAppId(),
                    ReportService.class.getSimpleName(), "doQuery", new Object[] { model.getPageId(), model.getCtrlId() });
            rowSet = this.getReportRowSet(model, startIndex, length);
        }
        DynamicObjectCollection rowColl = this.toDynamicObjectCollection(rowSet, cols, startIndex, model, isExport,
                formatObject);
        this.processRowData(rowColl, model);
        return rowColl;
    }

    private ReportRowSet getReportRowSet(AbstractReportListModel model, int startIndex, int length) {
        // Reads from whichever task result the model holds after the re-query.
        ReportTaskResult result = model.getReportTaskResult();
        return result.getData(startIndex, length);
    }

    private void processRowData(DynamicObjectCollection pageData, AbstractReportListModel model) {
        // Fires the report plugin row-processing event with the cached query parameters, only when
        // the plugin proxy is a report plugin proxy.
        ReportQueryParam queryParam = model.getReportCache().getReportQueryParam(model.getPageId());
        // 抛出行处理事件
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) getView().getService(FormViewPluginProxy.class);
        if (pluginProxy instanceof ReportViewPluginProxy)
            ((ReportViewPluginProxy) pluginProxy).fireProcessRowData(model.getCtrlId(), pageData, queryParam);
    }

    /**
     * Copies one row-set row into a new object of the report item type. Each column is read by its
     * date index when set, otherwise by its field key; columns missing from the row set or the
     * type are skipped. Basedata fields get only their id; other fields are converted by property
     * name, then the property is attached to the column and cached for getData.
     */
    private DynamicObject toDynamicObject(ReportRowSet rowSet, DynamicObjectType itemType, List<ReportColumn> columns,
            boolean isExport, FormatObject formatObject) {
        DynamicObject obj = new DynamicObject(itemType);
        for (ReportColumn column : columns) {
            String key = column.getDateIndex() == null ? column.getFieldKey() : column.getDateIndex();
            if (rowSet.containsColumn(key)) {
                DynamicProperty property = itemType.getProperty(column.getFieldKey());
                if (property == null) {
                    continue;
                }
                if (property instanceof BasedataProp) { // 基础资料只写入id
                    ((BasedataProp) property).getRefIdProp().setValue(obj, rowSet.getObject(key));
                } else {
                    Object value = rowSet.getObject(key);
                    // In export, null and empty text both become null; the null check comes first
                    // so toString is never called on null.
                    if (isExport && (rowSet.getObject(key) == null || SWCStringUtils.isEmpty(value.toString()))) {
                        value = null;
                    }
                    // Names containing date or day are parsed as yyyy-MM-dd HH:mm:ss text.
                    // caltask.payrolldate and salaryfile.startpaydate keep only yyyy/MM; others
                    // use the user's date format. A parse failure is logged and the raw value is
                    // kept.
                    if (property.getName().contains("date") || property.getName().contains("day")) {
                        if ((value != null)) {
                            try {
                                //对于日期的格式
                                if (property.getName().equals("caltask.payrolldate")
                                        || property.getName().equals("salaryfile.startpaydate")) {
                                    // 核算日期和起始发薪日期只显示到年月
                                    SimpleDateFormat sp = new SimpleDateFormat("yyyy/MM");
                                    SimpleDateFormat si = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    value = sp.format(si.parse(value.toString()));
                                } else {
                                    SimpleDateFormat si = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Format format = FormatFactory.get(FormatTypes.Date).getFormat(formatObject);
                                    value = format.format(si.parse(value.toString()));
                                }
                            } catch (Exception e) {
                                LOGGER.error(e);
                                LOGGER.error(e.getLocalizedMessage());
                            }
                        }
                    } else if (property.getName().contains("isprimary") || property.getName().contains("isescrowstaff")) {
                        String yesStr = ResManager.loadKDString("是", "SalaryRptList_2", "swc-hsas-formplugin", new Object[0]);
                        String noStr = ResManager.loadKDString("否", "SalaryRptList_3", "swc-hsas-formplugin", new Object[0]);
                        value = Objects.isNull(value) ? null : "true".equals(value.toString()) ? yesStr : noStr;
                    } else if (property.getName().contains("gender")) {
                        String manStr = ResManager.loadKDString("男", "SalaryRptList_4", "swc-hsas-formplugin", new Object[0]);
                        String womenStr = ResManager.loadKDString("女", "SalaryRptList_5", "swc-hsas-formplugin", new Object[0]);
                        String unkownStr = ResManager.loadKDString("未知", "SalaryRptList_6", "swc-hsas-formplugin", new Object[0]);
                        value = Objects.isNull(value) ? null : "1".equals(value) ? manStr : "2".equals(value) ? womenStr : unkownStr;
                    } else if (property.getName().contains("paystatus")) {
                        String stopStr = ResManager.loadKDString("停止发薪", "SalaryRptList_7", "swc-hsas-formplugin", new Object[0]);
                        String noramStr = ResManager.loadKDString("正常发薪", "SalaryRptList_8", "swc-hsas-formplugin", new Object[0]);
                        value = Objects.isNull(value) ? null : "0".equals(value) ? stopStr : noramStr;
                    } else if (property.getName().contains("periodcategory")) {
                        String tempStr = ResManager.loadKDString("临时核算周期", "SalaryRptList_9", "swc-hsas-formplugin", new Object[0]);
                        String fixedStr = ResManager.loadKDString("固定核算周期", "SalaryRptList_10", "swc-hsas-formplugin", new Object[0]);
                        value = Objects.isNull(value) ? null : "0".equals(value) ? tempStr : fixedStr;
                    }
                    property.setValue(obj, value);
                }
                column.setFieldProperty(property);
                dynamicPropMap.put(column.getFieldKey(), property);
            }
        }
        return obj;
    }

    /**
     * 将报表行集转换为数据集合
     * 
     * @param rowSet
     *            报表行集
     * @param startIndex
     *            起始行号
     * @return
     */
    private DynamicObjectCollection toDynamicObjectCollection(ReportRowSet rowSet, List<ReportColumn> columns,
            int startIndex, AbstractReportListModel model, boolean isExport, FormatObject formatObject) {
        // Numbers rows from startIndex plus one into fseq, e.g. startIndex 200 gives 201, 202 and
        // so on. After conversion, referenced basedata for all rows is loaded in one batch from
        // the ids toDynamicObject wrote.
        DynamicObjectType itemType = ReportPropUtil.createReportType(model.getItemType(), columns);
        DynamicObjectCollection rowData = new DynamicObjectCollection(itemType, null);
        int seq = startIndex + 1;
        while (rowSet.next()) {
            DynamicObject obj = toDynamicObject(rowSet, itemType, columns, isExport, formatObject);
            obj.set("fseq", seq++);
            rowData.add(obj);
        }
        BusinessDataReader.loadRefence(rowData.toArray(new DynamicObject[0]), itemType);
        return rowData;
    }

    /**
     * Builds the currency formatter on first use and returns the same instance afterwards.
     */
    protected IFormat getColumnFormat() {
        if (format == null) {
            format = FormatFactory.get(FormatTypes.Currency);
        }
        return format;
    }

    public int getReportType() {
        return reportType;
    }

    /**
     * Read by createGrid, so it must be set before the grid is built to change org column
     * ordering.
     */
    public void setReportType(int reportType) {
        this.reportType = reportType;
    }
}
