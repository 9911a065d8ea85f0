// Stand-in for the host platform's list view: after the plug-ins' filter events it lists the stored
// rows of its entity, journals them, and keeps the selection a scenario makes.
package kd.bos.mvc.list;

import host.Session;

import kd.bos.bill.OperationStatus;

import java.util.ArrayList;
import java.util.List;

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
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() == null) {
            ((ListShowParameter) parameter).setBillFormId(parameter.getCustomParam("entity"));
        }
        kd.bos.list.BillList billList = new kd.bos.list.BillList();
        billList.setKey("billlistap");
        billList.setView(this);
        controls.put("billlistap", billList);
    }

    @Override
    public void open() {
        super.open();
        FilterContainerInitArgs init = new FilterContainerInitArgs(this);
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
    public String getBillFormId() {
        return parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : getEntityId();
    }

    @Override
    public String getEntityId() {
        String bill = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return bill != null ? bill : super.getEntityId();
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
        rows = provider.getData(0, Integer.MAX_VALUE);
        packageRows();
        Journal.log("list " + getEntityId() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            Journal.log("  " + row.values());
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
        kd.bos.form.control.Control list = getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(list, new HyperLinkClickEvent(list, field, row));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            Journal.log("showForm " + getBillFormId() + " pkId=" + focusRowPkId);
            // The bill opens over the list when the scenario names its plug-ins.
            kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(focusRowPkId);
            bill.setStatus(OperationStatus.VIEW);
            Session.showChild(this, bill);
        }
    }

    public void rowDoubleClick(int row) {
        select(List.of(rows.get(row).getPkValue()));
        ListRowClickEvent evt = new ListRowClickEvent(this, selected.get(0), selected);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowDoubleClick(evt);
            }
        });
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
                kd.bos.entity.datamodel.events.PackageDataEvent cell = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.ColumnDesc(key, key), row, row.get(key));
                fire(p -> {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).packageData(cell);
                    }
                });
                if (cell.getFormatValue() != row.get(key)) {
                    row.set(key, cell.getFormatValue());
                }
            }
        }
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
}
