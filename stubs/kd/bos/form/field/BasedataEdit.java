// Stand-in for the host platform's base-data (F7) field: before its picker opens, listeners may
// filter or cancel it; then the picker list opens.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.Journal;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** A user's click on the field's picker. */
    public void f7(int row) {
        ListShowParameter picker = new ListShowParameter();
        picker.setBillFormId(host.Refs.entity(view == null ? null : view.getEntityId(), key));
        picker.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, key, row, picker);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            Journal.log("f7 " + key + " cancelled");
            return;
        }
        List<Object> filters = new ArrayList<>(picker.getListFilterParameter().getQFilters());
        filters.addAll(evt.getCustomQFilters());
        filters.addAll(picker.getCustomQFilters());
        filters.addAll(qFilters);
        Journal.log("f7 " + key + " " + picker.getBillFormId() + " filters " + filters + " params " + picker.getCustomParams());
        if (picker.getBillFormId() != null) {
            kd.bos.orm.query.QFilter[] all = filters.stream().map(f -> (kd.bos.orm.query.QFilter) f).toArray(kd.bos.orm.query.QFilter[]::new);
            Journal.log("f7 " + key + " rows " + host.Store.find(host.Registry.listEntity(picker.getBillFormId()), all).stream().map(r -> r.getPkValue()).collect(java.util.stream.Collectors.toList()));
        }
    }

    /** Pickers here are always opened by a click on the field's button. */
    public boolean isF7Click() {
        return true;
    }

    private final List<kd.bos.orm.query.QFilter> qFilters = new ArrayList<>();

    /** Filters every later pick of this field; they replace the earlier ones. */
    public void setQFilters(List<kd.bos.orm.query.QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
        log("qfilters " + filters);
    }

    public void setQFilter(kd.bos.orm.query.QFilter filter) {
        setQFilters(List.of(filter));
    }

    public List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }
}
