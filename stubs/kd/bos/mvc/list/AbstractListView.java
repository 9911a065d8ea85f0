// Stand-in for the host platform's list view: after the plug-ins' filter events it lists the stored
// rows of its entity, journals them, and keeps the selection a scenario makes.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import host.Session;

import host.Journal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;

public class AbstractListView extends BaseView implements IListView {
    private final List<QFilter> controlFilters = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private Object focusRowPkId;

    public AbstractListView(FormShowParameter parameter, BaseView parent) {
        super(parameter, parent);
        if (host.Session.controlKind("billlistap") == null) {
            host.Session.controlKind("billlistap", "kd.bos.list.BillList"); // a list's list control
        }
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() == null) {
            ((ListShowParameter) parameter).setBillFormId(parameter.getCustomParam("entity"));
        }
    }

    @Override
    public void open() {
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).loadCustomControlMetas(metas);
            }
        });
        super.open();
    }

    @Override
    public String getBillFormId() {
        return parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : getEntityId();
    }

    @Override
    public String getEntityId() {
        String bill = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return bill != null ? host.Registry.listEntity(bill) : super.getEntityId();
    }

    public void addFilter(QFilter filter) {
        controlFilters.add(filter);
    }

    /** The plug-ins' setFilter, then the data provider (a plug-in's or the plain one) over the store. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            filters.addAll(list.getListFilterParameter().getQFilters());
            filters.addAll(list.getCustomQFilters());
            orderBy = list.getListFilterParameter().getOrderBy();
        }
        filters.addAll(controlFilters);
        filters.addAll(defaultFilters());
        SetFilterEvent setFilter = new SetFilterEvent(this, filters, orderBy);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(setFilter);
            }
        });
        BeforeCreateListDataProviderArgs create = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(create);
            }
        });
        ListDataProvider provider = create.getListDataProvider() != null ? create.getListDataProvider() : new ListDataProvider();
        List<QFilter> all = new ArrayList<>(setFilter.getQFilters());
        all.addAll(setFilter.getCustomQFilters());
        provider.setEntityId(getEntityId());
        provider.setFilters(all);
        provider.setOrderBy(setFilter.getOrderBy());
        // Every matching row is read in one call, from start 0 with no limit, unlike the
        // platform's list, which asks its data provider for one page of rows at a time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        if (getControl("billlistap") instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList) getControl("billlistap")).beforePackageData(rows);
        }
        packageRows();
        // Each listed row is also written to the host journal, which the platform's list view does
        // not do.
        Journal.log("list " + getEntityId() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            Journal.log("  " + row.values());
        }
        if (host.Session.packageData()) {
            packageData();
        }
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The scenario's selection: the list rows with these primary keys. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (int i = 0; i < rows.size(); i++) {
                if (host.Values.same(rows.get(i).getPkValue(), pk)) {
                    row.setPrimaryKeyValue(rows.get(i).getPkValue());
                    row.setRowKey(i);
                    row.setName(rows.get(i).getString("name"));
                    row.setNumber(rows.get(i).getString("number"));
                    row.setBillNo(rows.get(i).getString("billno"));
                }
            }
            selected.add(row);
        }
        focusRowPkId = pks.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
    }

    /** A click on a hyperlink cell: the plug-ins may cancel; else the row's bill opens. */
    public void hyperLink(String field, int row) {
        select(List.of(rows.get(row).getPkValue()));
        HyperLinkClickArgs args = new HyperLinkClickArgs(getControl("billlistap"), new HyperLinkClickEvent(getControl("billlistap"), field, row));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            showBill();
        }
    }

    /** A double click on a row: the plug-ins may cancel; else the row's bill opens (a lookup list leaves the row to its plug-ins). */
    public void rowDoubleClick(int row) {
        select(List.of(rows.get(row).getPkValue()));
        ListRowClickEvent evt = new ListRowClickEvent(this, selected.get(0), selected);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowDoubleClick(evt);
            }
        });
        if (!evt.isCancel() && !isClosed() && !(parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp())) {
            showBill();
        }
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection(selected);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        rows.forEach(r -> all.add(new ListSelectedRow(r.getPkValue())));
        return all;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    /** beforePackageData over the page (rows may change or go), then packageData per cell; a formatted value replaces the shown one. */
    private void packageRows() {
        kd.bos.entity.datamodel.events.BeforePackageDataEvent before = new kd.bos.entity.datamodel.events.BeforePackageDataEvent(this, rows);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforePackageData(before);
            }
        });
        for (DynamicObject row : rows) {
            for (String key : new ArrayList<>(row.values().keySet())) {
                Object packed = packed(key, row.get(key));
                kd.bos.entity.datamodel.events.PackageDataEvent cell = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.ColumnDesc(key, key), row, packed);
                fire(p -> {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).packageData(cell);
                    }
                });
                if (cell.getFormatValue() != packed) {
                    Journal.log("  cell " + key + "[" + rows.indexOf(row) + "] = " + cell.getFormatValue());
                    row.set(key, cell.getFormatValue());
                }
            }
        }
    }

    /**
     * A cell's value as the platform hands it to packageData: a cell of a date column (one whose listed
     * rows hold dates) as {its text, its timestamp}, both null when empty; any other as it is.
     */
    private Object packed(String field, Object value) {
        boolean dateColumn = rows.stream().anyMatch(r -> r.values().containsKey(field) && host.Values.asDate(r.get(field)) instanceof java.util.Date);
        if (!dateColumn || value != null && !(host.Values.asDate(value) instanceof java.util.Date)) {
            return value;
        }
        java.util.Date date = (java.util.Date) host.Values.asDate(value);
        return new Object[] {date == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date),
            date == null ? null : new java.sql.Timestamp(date.getTime())};
    }

    /** The text a list cell shows: the plug-ins' packageData on the row's value. */
    public void packageData(String field, int row) {
        DynamicObject rowData = rows.get(row);
        kd.bos.entity.datamodel.events.PackageDataEvent evt = new kd.bos.entity.datamodel.events.PackageDataEvent(
            new kd.bos.entity.list.column.ColumnDesc(field), rowData, packed(field, rowData.get(field)));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).packageData(evt);
            }
        });
        Journal.log("cell " + field + "[" + row + "] " + (evt.getFormatValue() instanceof Object[] ? java.util.Arrays.toString((Object[]) evt.getFormatValue()) : evt.getFormatValue()));
    }

    @Override
    protected void operated(String operateKey, kd.bos.entity.operate.result.OperationResult result) {
        if (result != null && result.isSuccess() && operateKey.contains("delete")) {
            refresh();
        }
    }

    /**
     * A filter column's picker (filterF7) or a column filter (filterColumn) on a field such as
     * "company.name": the plug-ins add filters; the rows of the field's entity (scenario refs) that
     * pass them are journaled.
     */
    public void filterField(String fieldName, boolean picker) {
        List<QFilter> filters = new ArrayList<>();
        if (picker) {
            kd.bos.form.field.events.BeforeFilterF7SelectEvent evt = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, fieldName);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerBeforeF7Select(evt);
                }
            });
            filters.addAll(evt.getQfilters());
        } else {
            SetFilterEvent evt = new SetFilterEvent(this, new ArrayList<>(), null);
            evt.setFieldName(fieldName);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterColumnSetFilter(evt);
                }
            });
            filters.addAll(evt.getQFilters());
            filters.addAll(evt.getCustomQFilters());
        }
        String field = fieldName.substring(0, fieldName.lastIndexOf('.') < 0 ? fieldName.length() : fieldName.lastIndexOf('.'));
        String entity = field.contains(".") ? host.Refs.entity(field.substring(field.lastIndexOf('.') + 1)) : host.Refs.entity(getEntityId(), field);
        List<Object> ids = new ArrayList<>();
        if (entity != null) {
            host.Store.find(entity, filters.toArray(new QFilter[0])).forEach(r -> ids.add(r.getPkValue()));
        }
        Journal.log((picker ? "filter f7 " : "filter column ") + fieldName + " " + filters + " -> " + entity + " " + ids);
    }

    /** The focused row's bill opens (not new) on the show parameter the plug-ins got in beforeShowBill; its status is journaled. */
    private void showBill() {
        kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(focusRowPkId);
        bill.setBillStatus(kd.bos.bill.BillOperationStatus.EDIT);
        bill.setStatus(kd.bos.bill.OperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent evt = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeShowBill(evt);
            }
        });
        Journal.log("bill " + bill.getFormId() + " pkId=" + bill.getPkId() + " opens " + bill.getStatus());
        Journal.log("showForm " + bill.getFormId() + " pkId=" + bill.getPkId());
        Session.showChild(this, bill);
    }

    @Override
    protected void bindData() {
        kd.bos.form.events.BeforeCreateListColumnsArgs columns = new kd.bos.form.events.BeforeCreateListColumnsArgs(this);
        columns.getListColumns().add(new kd.bos.list.ListColumn("listoperationcolumnap"));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListColumns(columns);
            }
        });
        if (columns.getListColumns().isEmpty()) {
            Journal.log("columns: operation column removed");
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(this);
        filterContainer = init;
        fire(p -> {
            if (p instanceof kd.bos.form.control.events.FilterContainerInitListener) {
                ((kd.bos.form.control.events.FilterContainerInitListener) p).filterContainerInit(init.getFilterContainerInitEvent());
            }
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(init);
            }
        });
        for (kd.bos.filter.FilterColumn column : init.getFilterContainerInitEvent().getFastFilterColumns()) {
            if (column.getDefaultValue() != null && !column.getDefaultValue().isEmpty()) {
                Journal.log("fast filter " + column.getFieldName() + "=" + column.getDefaultValue());
                addFilter(new QFilter(column.getFieldName(), "like", "%" + column.getDefaultValue() + "%"));
            }
        }
        refresh();
    }

    @Override
    protected Object bindDataSource() {
        return getControl("billlistap");
    }

    /**
     * The cells as the client gets them (scenario "packageData": true): each row flattened (one row per
     * row of its entry, fields as "entry.field"), each cell through the plug-ins' packageData; a cell
     * whose shown text differs from its value is journaled.
     */
    private void packageData() {
        for (DynamicObject row : rows) {
            for (DynamicObject flat : flatten(row)) {
                for (java.util.Map.Entry<String, Object> cell : new java.util.ArrayList<>(flat.values().entrySet())) {
                    Object packed = packed(cell.getKey(), cell.getValue());
                    kd.bos.entity.datamodel.events.PackageDataEvent evt = new kd.bos.entity.datamodel.events.PackageDataEvent(
                        new kd.bos.entity.list.column.ColumnDesc(cell.getKey(), cell.getKey()), flat, packed);
                    fire(p -> {
                        if (p instanceof AbstractListPlugin) {
                            ((AbstractListPlugin) p).packageData(evt);
                        }
                    });
                    if (evt.getFormatValue() != packed) {
                        Journal.log("  cell " + row.getPkValue() + " " + cell.getKey() + " = " + evt.getFormatValue());
                    }
                }
            }
        }
    }

    private static List<DynamicObject> flatten(DynamicObject row) {
        List<DynamicObject> flats = new ArrayList<>();
        DynamicObject head = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(row.getDataEntityType().getName()));
        String entryKey = null;
        for (java.util.Map.Entry<String, Object> v : row.values().entrySet()) {
            if (v.getValue() instanceof DynamicObjectCollection) {
                entryKey = entryKey == null ? v.getKey() : entryKey;
            } else {
                head.set(v.getKey(), v.getValue());
            }
        }
        DynamicObjectCollection entry = entryKey == null ? null : (DynamicObjectCollection) row.get(entryKey);
        if (entry == null || entry.isEmpty()) {
            flats.add(head);
            return flats;
        }
        for (DynamicObject entryRow : entry) {
            DynamicObject flat = host.Store.copy(head);
            for (java.util.Map.Entry<String, Object> v : entryRow.values().entrySet()) {
                flat.set(entryKey + "." + v.getKey(), v.getValue());
            }
            flats.add(flat);
        }
        return flats;
    }

    private FilterContainerInitArgs filterContainer;

    /**
     * The filter panel's default values as filters: a ".name" column of a reference filters on the
     * reference's id, any other on its own values; a column whose defaults are blank filters nothing.
     */
    private List<QFilter> defaultFilters() {
        List<QFilter> out = new ArrayList<>();
        if (filterContainer == null) {
            return out;
        }
        List<kd.bos.filter.FilterColumn> columns = new ArrayList<>(filterContainer.getCommonFilterColumns());
        columns.addAll(filterContainer.getFastFilterColumns());
        for (kd.bos.filter.FilterColumn column : columns) {
            List<Object> values = new ArrayList<>(column.getDefaultValues());
            if (values.isEmpty() && filterContainer.getCommonFilterColumns().contains(column)) {
                values.add(column.getDefaultValue()); // a common column's single default value
            }
            values.removeIf(v -> v == null || "".equals(String.valueOf(v)));
            if (values.isEmpty()) {
                continue;
            }
            String field = column.getFieldName();
            if (field.endsWith(".name")) {
                field = field.substring(0, field.length() - ".name".length()) + ".id";
                values.replaceAll(v -> v instanceof String && ((String) v).matches("\\d+") ? Long.valueOf((String) v) : v);
            }
            out.add(new QFilter(field, "in", values));
        }
        return out;
    }

    public void clearFilters() {
        controlFilters.clear();
    }

    /** The list's plug-ins package one cell of a listed row; the shown value goes to the journal. */
    public void packageData(String column, int row, Object[] formatValue) {
        DynamicObject rowData = rows.get(row);
        kd.bos.entity.datamodel.events.PackageDataEvent evt = new kd.bos.entity.datamodel.events.PackageDataEvent(
            new kd.bos.entity.list.column.ColumnDesc(column), rowData, formatValue != null ? formatValue : rowData.get(column));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).packageData(evt);
            }
        });
        Object shown = evt.getFormatValue();
        Journal.log("cell " + column + "[" + row + "] " + (shown instanceof Object[] ? java.util.Arrays.toString((Object[]) shown) : shown));
    }

    /** A click on a row (the current selection stays, the row joins it); the selection's bill numbers are journalled. */
    public void rowClick(int row) {
        Object pk = rows.get(row).getPkValue();
        List<Object> pks = new ArrayList<>();
        selected.forEach(r -> pks.add(r.getPrimaryKeyValue()));
        if (!pks.contains(pk)) {
            pks.add(pk);
        }
        select(pks);
        ListRowClickEvent evt = new ListRowClickEvent(this, selected.get(selected.size() - 1), selected);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowClick(evt);
            }
        });
        List<String> billNos = new ArrayList<>();
        selected.forEach(r -> billNos.add(r.getBillNo()));
        Journal.log("selected " + billNos);
    }

    /** A search in the list's filter panel reaches the list plug-ins. */
    public void filterContainerSearchClick(java.util.Map<String, List<java.util.Map<String, List<Object>>>> values) {
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(this, values);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(args);
            }
        });
    }
}
