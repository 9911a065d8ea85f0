// Host stand-in: the batch import run, the cloud-collaboration caller of the assemble hooks, and the steps
// on entry grids, list pickers, filter pickers, added rows, exports and embedded pages.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.AbstractListView;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;

public final class HostRuns {
    private HostRuns() {
    }

    public static void run(String type, JSONObject open) {
        if ("import".equals(type)) {
            runImport(open);
        } else {
            runCloudColla(open);
        }
    }

    /**
     * open: formId (the imported entity), option {..}, bills [{.., rowNum}] or file. The import plug-in is the one the
     * import page was given (customParams.ImportPlugin, as a list passes it), else the one the registry names for the
     * entity (importPlugin), unless the scenario names it (plugins).
     */
    @SuppressWarnings("unchecked")
    private static void runImport(JSONObject open) {
        JSONObject page = open.containsKey("customParams") ? open.getJSONObject("customParams") : new JSONObject();
        String name = open.containsKey("plugins") ? open.getJSONArray("plugins").getString(0)
            : page.containsKey("ImportPlugin") ? page.getString("ImportPlugin") : Registry.form(open.getString("formId")).getString("importPlugin");
        try {
            BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            Map<String, Object> option = open.containsKey("option") ? (Map<String, Object>) Host.plain(null, open.getJSONObject("option")) : null;
            plugin.setContext(new ImportContext(open.getString("formId"), option));
            if (open.containsKey("file")) {
                try (java.io.InputStream in = new java.io.FileInputStream(open.getString("file"))) {
                    plugin.run(BatchImportPlugin.readBills(in));
                }
                return;
            }
            JSONArray bills = open.getJSONArray("bills");
            List<ImportBillData> data = new ArrayList<>();
            int row = 1;
            for (int i = 0; i < bills.size(); i++) {
                JSONObject bill = bills.getJSONObject(i);
                int start = bill.containsKey("rowNum") ? bill.getIntValue("rowNum") : row;
                JSONArray entry = null;
                for (Object v : bill.values()) {
                    entry = v instanceof JSONArray ? (JSONArray) v : entry;
                }
                int end = start + Math.max(0, entry == null ? 0 : entry.size() - 1);
                data.add(new ImportBillData(start, end, bill));
                row = end + 1;
            }
            plugin.run(data);
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * open: targets [{entity, plugin, row}], commonDatas {..}. Every target gets a new id first (the records
     * need each other's ids), then each hook assembles its record with the clones of all the others, and
     * the records are saved.
     */
    private static void runCloudColla(JSONObject open) {
        JSONArray targets = open.getJSONArray("targets");
        Map<String, DynamicObject> clones = new LinkedHashMap<>();
        for (int i = 0; i < targets.size(); i++) {
            JSONObject t = targets.getJSONObject(i);
            DynamicObject row = Host.toObject(Store.type(t.getString("entity")), t.getJSONObject("row"));
            row.set("id", Store.newId());
            clones.put(t.getString("entity"), row);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> common = open.containsKey("commonDatas") ? (Map<String, Object>) Host.plain(null, open.getJSONObject("commonDatas"))
            : new LinkedHashMap<>();
        if (common.get("nowdate") instanceof String) {
            common.put("nowdate", java.sql.Date.valueOf((String) common.get("nowdate")));
        }
        for (int i = 0; i < targets.size(); i++) {
            JSONObject t = targets.getJSONObject(i);
            try {
                AbstractCloudCollaExecutePlugin hook = (AbstractCloudCollaExecutePlugin) Class.forName(t.getString("plugin")).getDeclaredConstructor()
                    .newInstance();
                Map<String, DynamicObject> others = new LinkedHashMap<>(clones);
                DynamicObject self = others.remove(t.getString("entity"));
                hook.afterAssemblePayRollActDyobjs(others, common, self);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        clones.values().forEach(Store::save);
        clones.forEach((entity, row) -> Journal.log("assembled " + entity + " " + Store.byId(entity, row.getPkValue())));
    }

    /** A parent form (no plug-ins) that the scenario's form opens from: formId, entity, pkId. */
    public static BaseView parent(JSONObject form) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId(form.getString("formId"));
        parameter.setCustomParam("entity", form.getString("entity"));
        if (form.containsKey("pkId")) {
            parameter.setCustomParam("pkId", Host.plain("pkId", form.get("pkId")));
        }
        if (form.containsKey("status")) {
            parameter.setStatus(kd.bos.bill.OperationStatus.valueOf(form.getString("status")));
        }
        BaseView view = BaseView.create(parameter, null, new ArrayList<>());
        view.open();
        return view;
    }

    public static void step(BaseView view, JSONObject step) {
        if (step.containsKey("closedList")) {
            closedList(view, step);
        } else if (step.containsKey("gridSummary")) {
            // the client asks a grid for its footer totals: the grid control's summary
            Object grid = view.getControl(step.getString("gridSummary"));
            try {
                grid.getClass().getMethod("summary").invoke(grid);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("grid summary " + step, e);
            }
        } else if (step.containsKey("on")) {
            BaseView target = Session.find(step.getString("on"), step.getIntValue("index"));
            if (target == null) {
                Journal.log("no open form " + step.getString("on"));
                return;
            }
            Host.stepOn(target, step.getJSONObject("step"));
        } else if (step.containsKey("filterF7")) {
            BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(view, step.getString("filterF7"));
            view.fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerBeforeF7Select(evt);
                }
            });
            List<Object> filters = new ArrayList<>(evt.getQfilters());
            filters.addAll(evt.getCustomQFilters());
            Journal.log("filter f7 " + step.getString("filterF7") + " filters " + filters);
        } else if (step.containsKey("addRow")) {
            String entry = step.getString("addRow");
            int row = view.getModel().createNewEntryRow(entry);
            view.getModel().setEntryCurrentRowIndex(entry, row);
            AfterAddRowEventArgs evt = new AfterAddRowEventArgs(view.getModel(), new DynamicProperty(entry, Object.class),
                new RowDataEntity[] {new RowDataEntity(row, view.getModel().getEntryRowEntity(entry, row))});
            view.fire(p -> p.afterAddRow(evt));
        } else if (step.containsKey("setDate")) {
            Object value = step.get("value") == null ? null : Values.toDate(step.getString("value"));
            view.getModel().setValue(step.getString("setDate"), value, step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("filterRows")) {
            JSONObject condition = new JSONObject();
            condition.put("filterRow", step.getJSONArray("rows"));
            ((kd.bos.form.control.FilterGrid) view.getControl(step.getString("filterRows")))
                .SetValue(condition.toJavaObject(kd.bos.entity.filter.FilterCondition.class));
        } else if (step.containsKey("listFilter")) {
            ((AbstractListView) view).addFilter(new kd.bos.orm.query.QFilter(step.getString("listFilter"), step.getString("cp"), step.get("value")));
            view.refresh();
        } else if (step.containsKey("export")) {
            AbstractListView list = (AbstractListView) view;
            List<DynamicObject> rows = new ArrayList<>();
            list.getRows().forEach(r -> rows.add(Store.copy(Store.byId(list.getEntityId(), r.getPkValue()))));
            AfterQueryOfExportEvent evt = new AfterQueryOfExportEvent(view, rows.toArray(new DynamicObject[0]));
            view.fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).afterQueryOfExport(evt);
                }
            });
            for (DynamicObject row : evt.getQueryValues()) {
                Journal.log("export " + row.values());
            }
        }
    }

    /** A list picker closed with the rows of these primary keys chosen (name and number from the store). */
    private static void closedList(BaseView view, JSONObject step) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        String entity = step.getString("entity");
        for (Object pk : step.getJSONArray("pks")) {
            Object id = Host.plain("id", pk);
            ListSelectedRow row = new ListSelectedRow(id);
            DynamicObject stored = entity == null ? null : Store.byId(entity, id);
            if (stored != null) {
                row.setName(stored.getString("name"));
                row.setNumber(stored.getString("number"));
            }
            rows.add(row);
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(view, step.getString("closedList"), rows);
        view.fire(p -> p.closedCallBack(evt));
    }
}
