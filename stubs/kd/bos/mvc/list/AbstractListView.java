// Stand-in for the host platform's list view: after the plug-ins' filter events it lists the stored
// rows of its entity, journals them, and keeps the selection a scenario makes.
package kd.bos.mvc.list;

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
    }

    @Override
    public void open() {
        super.open();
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
        fire(p -> {
            if (p instanceof kd.bos.form.control.events.FilterContainerInitListener) {
                ((kd.bos.form.control.events.FilterContainerInitListener) p).filterContainerInit(init.getFilterContainerInitEvent());
            }
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(init);
            }
        });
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
        focusRowPkId = rows.get(row).getPkValue();
        HyperLinkClickArgs args = new HyperLinkClickArgs(getControl("billlistap"), new HyperLinkClickEvent(getControl("billlistap"), field, row));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            Journal.log("showForm " + getBillFormId() + " pkId=" + focusRowPkId);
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

    /** The text a list cell shows: the plug-ins' packageData on the row's value. */
    public void packageData(String field, int row) {
        DynamicObject rowData = rows.get(row);
        kd.bos.entity.datamodel.events.PackageDataEvent evt = new kd.bos.entity.datamodel.events.PackageDataEvent(
            new kd.bos.entity.list.column.ColumnDesc(field), rowData, rowData.get(field));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).packageData(evt);
            }
        });
        Journal.log("cell " + field + "[" + row + "] " + evt.getFormatValue());
    }
}
