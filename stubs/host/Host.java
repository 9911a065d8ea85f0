// Host stand-in: the start. It reads a scenario (JSON), seeds the store, caches and database, opens the
// form by its id with the plug-ins the registry (forms.json) names for it (or runs the task, or clicks a
// task's progress ball), applies the steps in order and prints what the host shows.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobFormInfo;

public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: host.Host scenario.json");
            System.exit(2);
        }
        run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).forEach(System.out::println);
    }

    /** Runs a scenario and returns the journal, then the dumped entities. */
    @SuppressWarnings("unchecked")
    public static List<String> run(String scenarioJson) {
        JSONObject scenario = JSON.parseObject(scenarioJson, Feature.OrderedField);
        reset();
        seed(scenario);
        JSONObject open = scenario.getJSONObject("open");
        String type = typeOf(open);
        try {
            open(scenario, open, type);
            Session.createShownInside();
        } catch (RuntimeException e) {
            // a plug-in's exception that escapes: what was shown before it stays, then the error
            StackTraceElement at = java.util.Arrays.stream(e.getStackTrace()).filter(f -> f.getClassName().startsWith("kd.swc.hsas"))
                .findFirst().orElse(null);
            Journal.log("exception: " + e + (at == null ? "" : " at " + at));
        }
        List<String> out = new ArrayList<>(Journal.lines());
        JSONArray dump = scenario.getJSONArray("dump");
        for (int i = 0; dump != null && i < dump.size(); i++) {
            out.add("store " + dump.getString(i) + ":");
            Store.rows(dump.getString(i)).forEach(row -> out.add("  " + row));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void open(JSONObject scenario, JSONObject open, String type) {
        if ("task".equals(type)) {
            runTask(open);
        } else if ("taskClick".equals(type)) {
            clickTask(open, scenario.getJSONArray("steps"));
        } else if ("child".equals(type)) {
            FormShowParameter home = new FormShowParameter();
            home.setFormId(open.getString("parentFormId"));
            BaseView parent = new FormView(home, null);
            parent.open();
            JSONObject parentCache = open.getJSONObject("parentPageCache");
            if (parentCache != null) {
                parentCache.forEach((k, v) -> parent.getPageCache().put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
            }
            FormShowParameter child = new FormShowParameter();
            child.setFormId(open.getString("formId"));
            if (open.containsKey("customParams")) {
                child.setCustomParams((Map<String, Object>) plain(null, open.getJSONObject("customParams")));
            }
            if (open.containsKey("plugins")) {
                Session.form(open.getString("formId"), open.getJSONArray("plugins").toJavaList(String.class));
            }
            parent.showForm(child);
            steps(scenario.getJSONArray("steps"));
        } else if (open.containsKey("parent")) {
            openParent = openParentForm(open.getJSONObject("parent"));
            openForm(open);
            openParent = null;
            steps(scenario.getJSONArray("steps"));
        } else if ("report".equals(type)) {
            openForm(open);
            steps(scenario.getJSONArray("steps"));
            if (!String.valueOf(scenario.getJSONArray("steps")).contains("\"query\"")) {
                Reports.query(Session.top(), open.containsKey("reportList") ? open.getString("reportList")
                    : Registry.form(open.getString("formId")).getString("reportList"));
            }
        } else if ("import".equals(type) || "cloudColla".equals(type)) {
            HostRuns.run(type, open);
        } else {
            try {
                openForm(open);
                steps(scenario.getJSONArray("steps"));
            } catch (kd.bos.exception.KDBizException e) {
                Journal.log("error: " + e.getMessage());
            }
        }
    }

    private static void reset() {
        Journal.clear();
        Store.clear();
        Refs.clear();
        Session.clear();
        Scheduler.clear();
        AppCache.clearAll();
        PageCache.clearAll();
        kd.bos.mutex.DataMutex.clearAll();
    }

    private static void seed(JSONObject scenario) {
        JSONObject user = scenario.getJSONObject("user");
        RequestContext ctx = new RequestContext();
        if (user != null) {
            ctx.setUserId(user.getString("id"));
            ctx.setUserName(user.getString("name") == null ? "user" + user.getString("id") : user.getString("name"));
            ctx.setSuperUser(user.getBooleanValue("superUser"));
            if (user.containsKey("orgId")) {
                ctx.setOrgId(user.getLongValue("orgId"));
            }
        }
        RequestContext.setDefault(ctx);
        Permissions.set(user != null && user.getBooleanValue("superUser"), list(user, "perms", String.class),
            list(user, "orgs", Long.class), list(user, "adminOrgs", Long.class));
        Permissions.empGroups(list(user, "empgroups", Long.class));
        Permissions.unreadable(list(user, "unreadable", String.class));
        Permissions.setEmpGroups(list(user, user != null && user.containsKey("empGroups") ? "empGroups" : "empgroups", Long.class));
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    Store.save(toObject(Store.type(entity), rows.getJSONObject(i)));
                }
            }
        }
        for (JSONObject queryEntities : new JSONObject[] {Registry.section("queryEntities"), scenario.getJSONObject("queryEntities")}) {
            for (String name : queryEntities == null ? new java.util.HashSet<String>() : queryEntities.keySet()) {
                JSONObject q = queryEntities.getJSONObject(name);
                kd.bos.entity.QueryEntityType type = new kd.bos.entity.QueryEntityType(name);
                JSONObject joins = q.getJSONObject("joins");
                if (joins != null) {
                    joins.forEach((alias, caption) -> type.getJoinEntitys().add(new kd.bos.entity.list.JoinEntity(alias, String.valueOf(caption))));
                }
                list(q, "fields", String.class).forEach(f -> type.getSelectFields().add(new kd.bos.entity.mulentities.QuerySelectField(f)));
                Store.register(type);
            }
        }
        JSONObject refs = scenario.getJSONObject("refs");
        if (refs != null) {
            refs.forEach((field, entity) -> Refs.put(field, entity.toString()));
        }
        JSONObject caches = scenario.getJSONObject("appCache");
        if (caches != null) {
            for (String region : caches.keySet()) {
                caches.getJSONObject(region).forEach((k, v) -> AppCache.get(region).put(k, plain(k, v)));
            }
        }
        JSONArray sql = scenario.getJSONArray("sql");
        if (sql != null) {
            Database.reset(sql.toJavaList(String.class));
        }
        JSONObject forms = scenario.getJSONObject("forms");
        if (forms != null) {
            forms.forEach((formId, plugins) -> Session.form(formId, "none".equals(plugins) ? null : ((JSONArray) plugins).toJavaList(String.class)));
        }
        JSONObject subEntries = scenario.getJSONObject("subEntries");
        Session.subEntries(subEntries == null ? new java.util.HashMap<>() : subEntries.toJavaObject(new com.alibaba.fastjson.TypeReference<java.util.Map<String, String>>() { }));
        // a list's filter columns: the scenario's, else those the registry holds for the opened list
        JSONObject open = scenario.getJSONObject("open") == null ? new JSONObject() : scenario.getJSONObject("open");
        JSONObject listed = Registry.form(Registry.form(open.getString("formId")).containsKey("plugins") || open.getString("entity") == null
            ? open.getString("formId") : open.getString("entity"));
        JSONArray filterColumns = scenario.containsKey("filterColumns") ? scenario.getJSONArray("filterColumns") : listed.getJSONArray("filterColumns");
        if (filterColumns != null) {
            Session.filterColumns(filterColumns.toJavaList(String.class));
        }
        Session.packageData(scenario.getBooleanValue("packageData"));
        JSONArray fastFilterColumns = scenario.containsKey("fastFilterColumns") ? scenario.getJSONArray("fastFilterColumns")
            : listed.getJSONArray("fastFilterColumns");
        Session.fastFilterColumns(fastFilterColumns == null ? new ArrayList<>() : fastFilterColumns.toJavaList(String.class));
        JSONObject controls = scenario.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((key, kind) -> Session.controlKind(key, kind.toString()));
        }
    }

    private static <T> List<T> list(JSONObject json, String key, Class<T> type) {
        return json == null || !json.containsKey(key) ? new ArrayList<>() : json.getJSONArray(key).toJavaList(type);
    }

    /** A scenario row: nested objects are references, arrays of objects are entries, whole numbers are longs. */
    public static DynamicObject toObject(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                obj.set(e.getKey(), toObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(e.getKey()), (JSONObject) v));
            } else if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection entry = new DynamicObjectCollection(type.getEntryType(e.getKey()), obj);
                for (Object row : (JSONArray) v) {
                    entry.add(toObject(type.getEntryType(e.getKey()), (JSONObject) row));
                }
                obj.set(e.getKey(), entry);
            } else {
                obj.set(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v instanceof JSONArray ? plain(e.getKey(), v) : v);
            }
        }
        return obj;
    }

    /**
     * A scenario value as the plug-ins expect it: maps and lists become plain Java ones, and a whole
     * number whose key names an id ("calTaskId", "fileIds", "id") becomes a Long.
     */
    public static Object plain(String key, Object v) {
        boolean id = key != null && key.matches("(?i).*ids?");
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) v).forEach((k, x) -> map.put(k, plain(k, x)));
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(x -> list.add(plain(key, x)));
            return list;
        }
        if (id && v instanceof Integer) {
            return Long.valueOf((Integer) v);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static void openForm(JSONObject open) {
        FormShowParameter parameter;
        try {
            String kind = open.getString("parameter");
            if (kind == null && "list".equals(typeOf(open))) {
                kind = ListShowParameter.class.getName();
            }
            parameter = kind == null ? new FormShowParameter() : (FormShowParameter) Class.forName(kind).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        parameter.setFormId(open.getString("formId"));
        if (open.containsKey("pageId")) {
            parameter.setPageId(open.getString("pageId"));
        }
        if (open.containsKey("pageCache")) {
            open.getJSONObject("pageCache").forEach((k, v) -> new PageCache(parameter.getPageId()).put(k, String.valueOf(v)));
        }
        if (open.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(open.getString("status")));
        }
        if (open.containsKey("customParams")) {
            parameter.setCustomParams((Map<String, Object>) plain(null, open.getJSONObject("customParams")));
        }
        String entity = open.containsKey("entity") ? open.getString("entity") : Registry.form(open.getString("formId")).getString("entity");
        parameter.setCustomParam("entity", entity);
        if (open.containsKey("pkId")) {
            parameter.setCustomParam("pkId", plain("pkId", open.get("pkId")));
        }
        if (open.containsKey("values")) {
            parameter.setCustomParam("values", plain(null, open.getJSONObject("values")));
        }
        BaseView parent = openParent;
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        if (open.containsKey("parentFormId")) {
            FormShowParameter parentParameter = new FormShowParameter();
            parentParameter.setFormId(open.getString("parentFormId"));
            parentParameter.setCustomParam("entity", open.getString("parentFormId"));
            if (open.containsKey("parentPkId")) {
                parentParameter.setCustomParam("pkId", plain("pkId", open.get("parentPkId")));
            }
            parent = new FormView(parentParameter, null);
            parent.open();
            parameter.setParentPageId(parent.getPageId());
            JSONObject parentCache = open.getJSONObject("parentPageCache");
            for (String key : parentCache == null ? new java.util.HashSet<String>() : parentCache.keySet()) {
                parent.getPageCache().put(key, JSON.toJSONString(plain(key, parentCache.get(key))));
            }
        }
        BaseView parentView = open.containsKey("parentForm") ? HostRuns.parent(open.getJSONObject("parentForm")) : parent;
        List<String> plugins = open.containsKey("plugins") ? open.getJSONArray("plugins").toJavaList(String.class)
            : Registry.plugins(open.getString("formId"), entity, "list".equals(typeOf(open)));
        BaseView.create(parameter, parentView, plugins == null ? new ArrayList<>() : plugins).open();
    }

    /** The kind the scenario opens the form as, else the one the registry holds. */
    private static String typeOf(JSONObject open) {
        return open.containsKey("type") ? open.getString("type") : Registry.form(open.getString("formId")).getString("type");
    }

    @SuppressWarnings("unchecked")
    private static void runTask(JSONObject open) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(open.getJSONArray("plugins").getString(0)).getDeclaredConstructor().newInstance();
            task.setTaskId(open.getString("taskId"));
            Map<String, Object> params = (Map<String, Object>) plain(null, open.getJSONObject("params"));
            task.execute(RequestContext.get(), params);
            Journal.log("task done");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A progress ball of a job: the task click plug-in the run names over a main page, then clicks. */
    @SuppressWarnings("unchecked")
    private static void clickTask(JSONObject open, JSONArray steps) {
        String taskId = open.getString("taskId");
        Scheduler.task(taskId, open.getBooleanValue("taskEnd"));
        JSONObject job = open.getJSONObject("job");
        JobInfo jobInfo = new JobInfo();
        jobInfo.setTaskId(taskId);
        jobInfo.setAppId(job.getString("appId"));
        jobInfo.setParams((Map<String, Object>) plain(null, job.getJSONObject("params")));
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        if (job.containsKey("formParams")) {
            jobFormInfo.setParams((Map<String, Object>) plain(null, job.getJSONObject("formParams")));
        }
        jobFormInfo.setClickClassName(open.getJSONArray("plugins").getString(0));
        Scheduler.show(taskId, jobFormInfo);
        FormShowParameter home = new FormShowParameter();
        home.setFormId("home");
        BaseView main = new FormView(home, null);
        main.open();
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.containsKey("taskEnd")) {
                Scheduler.task(taskId, step.getBooleanValue("taskEnd"));
            } else {
                Scheduler.ball(step.containsKey("release") ? "release" : "click", main);
            }
        }
    }

    private static void steps(JSONArray steps) {
        Session.createShownInside(); // the pages the opened form shows inside itself
        for (int i = 0; steps != null && i < steps.size(); i++) {
            BaseView view = steps.getJSONObject(i).containsKey("form") ? Session.byForm(steps.getJSONObject(i).getString("form")) : Session.top();
            if (view == null) {
                Journal.log("no form open for step " + steps.getJSONObject(i));
                return;
            }
            try {
                step(view, steps.getJSONObject(i));
            } catch (kd.bos.exception.KDBizException e) {
                // the host shows a business error to the user, who goes on with the next action
                Journal.log("error: " + e.getMessage());
            }
            Session.createShownInside();
        }
    }

    @SuppressWarnings("unchecked")
    private static void step(BaseView view, JSONObject step) {
        if (step.containsKey("setValue")) {
            String key = step.getString("setValue");
            Object value = step.containsKey("date") ? Values.toDate(step.getString("date")) : plain(key, step.get("value"));
            view.getModel().setValue(key, value, step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("click")) {
            view.getControl(step.getString("click")).click();
        } else if (step.containsKey("operate")) {
            OperateOption option = OperateOption.create();
            JSONObject vars = step.getJSONObject("option");
            if (vars != null) {
                vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
            }
            view.invokeOperation(step.getString("operate"), option);
        } else if (step.containsKey("confirm")) {
            view.answer(step.getString("confirm"), MessageBoxResult.valueOf(step.getString("result")));
        } else if (step.containsKey("closed")) {
            Object data = step.containsKey("returnId") ? plain("id", step.get("returnId")) : plain(null, step.get("returnData"));
            ClosedCallBackEvent evt = new ClosedCallBackEvent(view, step.getString("closed"), data);
            view.fire(p -> p.closedCallBack(evt));
        } else if (step.containsKey("close")) {
            view.close();
        } else if (step.containsKey("itemClick")) {
            view.getControl(step.getString("itemClick")).itemClick(step.getString("item"), step.getString("operation"));
        } else if (step.containsKey("select")) {
            ((AbstractListView) view).select(step.getJSONArray("select").stream().map(v -> plain("id", v)).collect(Collectors.toList()));
        } else if (step.containsKey("hyperLink")) {
            ((AbstractListView) view).hyperLink(step.getString("hyperLink"), step.getIntValue("row"));
        } else if (step.containsKey("rowDoubleClick")) {
            ((AbstractListView) view).rowDoubleClick(step.getIntValue("rowDoubleClick"));
        } else if (step.containsKey("f7")) {
            ((BasedataEdit) view.getControl(step.getString("f7"))).f7(step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("progress")) {
            ((kd.bos.form.control.ProgressBar) view.getControl(step.getString("progress"))).tick();
        } else if (step.containsKey("refresh")) {
            view.refresh();
        } else if (step.containsKey("treeNodeClick")) {
            view.fire(p -> {
                if (p instanceof kd.swc.hsbp.formplugin.web.SWCAdminOrgTreeList) {
                    ((kd.swc.hsbp.formplugin.web.SWCAdminOrgTreeList) p).treeNodeClick(step.get("treeNodeClick"));
                }
            });
        } else if (step.containsKey("packageValues")) {
            JSONArray value = step.getJSONArray("value");
            ((AbstractListView) view).packageData(step.getString("packageValues"), step.getIntValue("row"),
                value == null ? null : value.stream().map(v -> v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2} .*")
                    ? (Object) java.sql.Timestamp.valueOf((String) v) : v).toArray());
        } else if (step.containsKey("gridHyperLink")) {
            ((kd.bos.form.control.EntryGrid) view.getControl(step.getString("grid"))).hyperLinkClick(step.getString("gridHyperLink"), step.getIntValue("row"));
        } else if (step.containsKey("closedDate")) {
            Object date = java.sql.Date.valueOf(step.getString("date"));
            ClosedCallBackEvent evt = new ClosedCallBackEvent(view, step.getString("closedDate"), new java.util.Date(((java.util.Date) date).getTime()));
            view.fire(p -> p.closedCallBack(evt));
        } else if (step.containsKey("closedRows")) {
            kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            step.getJSONArray("rows").forEach(id -> rows.add(new kd.bos.entity.datamodel.ListSelectedRow(plain("id", id))));
            ClosedCallBackEvent evt = new ClosedCallBackEvent(view, step.getString("closedRows"), rows);
            view.fire(p -> p.closedCallBack(evt));
        } else if (step.containsKey("in")) {
            BaseView target = Session.byFormId(step.getString("in"));
            if (target == null) {
                Journal.log("no form " + step.getString("in") + " open for step " + step.getJSONObject("step"));
            } else {
                step(target, step.getJSONObject("step"));
            }
        } else if (step.containsKey("packageData")) {
            ((AbstractListView) view).packageData(step.getString("packageData"), step.getIntValue("row"));
        } else if (step.containsKey("caption")) {
            view.getFormShowParameter().setCaption(step.getString("caption"));
        } else if (step.containsKey("entryRows")) {
            String entry = step.getString("entryRows");
            int[] rows = step.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray();
            ((kd.bos.form.control.EntryGrid) view.getControl(entry)).selectRows(rows);
            view.getModel().setEntryCurrentRowIndex(entry, rows.length == 0 ? -1 : rows[0]);
        } else if (step.containsKey("tabSelect")) {
            ((kd.bos.form.container.Tab) view.getControl(step.getString("tabSelect"))).select(step.getString("tab"));
        } else if (step.containsKey("filterGrid")) {
            ((kd.bos.form.control.FilterGrid) view.getControl(step.getString("filterGrid")))
                .enter(step.getJSONObject("condition").toJavaObject(kd.bos.entity.filter.FilterCondition.class));
        } else if (step.containsKey("checkNodes")) {
            ((kd.bos.form.control.TreeView) view.getControl(step.getString("checkNodes")))
                .check(step.getJSONArray("nodes").toJavaList(String.class), !step.containsKey("checked") || step.getBooleanValue("checked"));
        } else if (step.containsKey("clickNode")) {
            ((kd.bos.form.control.TreeView) view.getControl(step.getString("clickNode"))).clickNode(step.getString("node"));
        } else if (step.containsKey("searchEnter")) {
            ((kd.bos.form.control.Search) view.getControl(step.getString("searchEnter"))).enter(step.getString("text"));
        } else if (step.containsKey("returnSelection")) {
            AbstractListView list = (AbstractListView) view; // a lookup list: OK returns the chosen rows
            list.select(step.getJSONArray("returnSelection").stream().map(v -> plain("id", v)).collect(Collectors.toList()));
            list.returnDataToParent(list.getSelectedRows());
            list.close();
        } else if (step.containsKey("gridPage")) {
            kd.bos.form.control.EntryGrid grid = view.getControl(step.getString("gridPage"));
            if (step.containsKey("pageRows")) {
                grid.getEntryState().setPageRows(step.getIntValue("pageRows"));
            }
            try {
                grid.getClass().getMethod("setPageIndex", int.class).invoke(grid, step.getIntValue("page"));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("grid paging " + step, e);
            }
        } else if (step.containsKey("cellEdit")) {
            String key = step.getString("cellEdit");
            kd.bos.form.events.BeforeFieldPostBackEvent evt = new kd.bos.form.events.BeforeFieldPostBackEvent(view.getControl(key), key,
                plain(key, step.get("value")), step.getIntValue("row"));
            view.fire(p -> p.beforeFieldPostBack(evt));
        } else if (step.containsKey("listLoad")) {
            ((kd.bos.list.BillList) view.getControl(step.getString("listLoad"))).load(step.getString("entity"));
        } else if (step.containsKey("search")) {
            ((kd.bos.filter.FilterContainer) view.getControl(step.getString("search"))).search((Map<String, List<Map<String, List<Object>>>>) plain(null, step.getJSONObject("values")));
        } else if (step.containsKey("filterInit")) {
            ((kd.bos.filter.FilterContainer) view.getControl(step.getString("filterInit"))).init();
        } else if (step.containsKey("gridLink")) {
            ((kd.bos.form.control.EntryGrid) view.getControl(step.getString("gridLink"))).hyperLinkClick(step.getString("field"),
                step.getIntValue("row"));
        } else if (step.containsKey("closedTo")) {
            Object data = plain(null, step.get("returnData"));
            ClosedCallBackEvent evt = new ClosedCallBackEvent(view, step.getString("closedTo"), data);
            view.fire(p -> {
                if (p.getClass().getSimpleName().equals(step.getString("plugin"))) {
                    p.closedCallBack(evt);
                }
            });
        } else if (step.containsKey("setDate")) {
            view.getModel().setValue(step.getString("setDate"), Values.toDate(step.get("value")), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("upload")) {
            ((kd.bos.form.control.Image) view.getControl(step.getString("upload"))).upload(step.getJSONArray("urls").toArray());
        } else if (step.containsKey("selectRows") || step.containsKey("gridSelect")) {
            String grid = step.containsKey("selectRows") ? step.getString("selectRows") : step.getString("gridSelect");
            ((kd.bos.form.control.EntryGrid) view.getControl(grid)).selectRows(step.getJSONArray("rows").stream().mapToInt(o -> ((Number) o).intValue()).toArray());
        } else if (step.containsKey("rowClick") && view instanceof AbstractListView) {
            ((AbstractListView) view).rowClick(step.getIntValue("rowClick"));
        } else if (step.containsKey("rowClick")) {
            // a form's entry grid: "rowClick" names the grid, "row" the row clicked
            ((kd.bos.form.control.EntryGrid) view.getControl(step.getString("rowClick"))).rowClick(step.getIntValue("row"));
        } else if (step.containsKey("filterColumn")) {
            ((AbstractListView) view).filterField(step.getString("filterColumn"), false);
        } else if (step.containsKey("taskClick")) {
            // the progress ball of the job dispatched last: "click" or "release", by the click class its dispatch named
            Scheduler.ball(step.getString("taskClick"), view);
        } else if (step.containsKey("runJobs")) {
            Scheduler.runQueued();
        } else if (step.containsKey("filterContainerF7")) {
            ((kd.bos.filter.FilterContainer) view.getControl(step.getString("filterContainerF7"))).f7(step.getString("field"));
        } else if (step.containsKey("packageData")) {
            ((AbstractListView) view).packageData(step.getString("packageData"), step.getIntValue("row"));
        } else if (step.containsKey("query") || step.containsKey("exportExcel") || step.containsKey("reportGrid")) {
            Reports.step(view, step);
        } else if (step.containsKey("toolbarUpload")) {
            ((kd.bos.form.control.Toolbar) view.getControl(step.getString("toolbarUpload")))
                .upload((List<Map<String, Object>>) plain(null, step.getJSONArray("files")));
        } else if (step.containsKey("closedList") || step.containsKey("on")
            || step.containsKey("filterF7") || step.containsKey("addRow") || step.containsKey("export") || step.containsKey("listFilter")
            || step.containsKey("setDate") || step.containsKey("filterRows") || step.containsKey("gridSummary")) {
            HostRuns.step(view, step);
        } else if (step.containsKey("selectEntries")) {
            // rows of an entry list: each selected row is [primary key, entry primary key]
            JSONArray pairs = step.getJSONArray("selectEntries");
            ((AbstractListView) view).select(pairs.stream().map(p -> plain("id", ((JSONArray) p).get(0))).collect(Collectors.toList()));
            kd.bos.entity.datamodel.ListSelectedRowCollection rows = ((AbstractListView) view).getSelectedRows();
            for (int i = 0; i < rows.size() && i < pairs.size(); i++) {
                rows.get(i).setEntryPrimaryKeyValue(plain("id", pairs.getJSONArray(i).get(1)));
            }
        } else if (step.containsKey("setLocaleValue")) {
            // a multi-language text field (a base's name): the model holds it as a LocaleString
            view.getModel().setValue(step.getString("setLocaleValue"), new kd.bos.dataentity.entity.OrmLocaleValue(step.getString("value")));
        } else if (step.containsKey("doubleClickNode")) {
            ((kd.bos.form.control.TreeView) view.getControl(step.getString("doubleClickNode"))).doubleClickNode(step.getString("node"));
        } else if (step.containsKey("customEvent")) {
            // the client's answer from a custom control: "text" is what the user typed first; "args" default to the control's text
            kd.bos.ext.form.control.CustomControl custom = view.getControl(step.getString("customEvent"));
            if (step.containsKey("text")) {
                custom.type(step.getString("text"));
            }
            custom.reply(step.getString("eventName"), step.containsKey("args") ? step.getString("args") : custom.getClientValue());
        } else if (step.containsKey("show")) {
            // the platform opens a page inside this one (a side page, a history list): form id, a list's "entity", custom params
            kd.bos.form.FormShowParameter child = step.containsKey("entity") ? new kd.bos.list.ListShowParameter() : new kd.bos.form.FormShowParameter();
            child.setFormId(step.getString("show"));
            if (child instanceof kd.bos.list.ListShowParameter) {
                ((kd.bos.list.ListShowParameter) child).setBillFormId(step.getString("entity"));
            }
            child.getOpenStyle().setShowType(kd.bos.form.ShowType.InContainer);
            if (step.containsKey("customParams")) {
                child.setCustomParams((Map<String, Object>) plain(null, step.getJSONObject("customParams")));
            }
            view.showForm(child);
        } else if (step.containsKey("closedControl")) {
            // a child form closing back to the control its CloseCallBack names (controlKey): that control's closedCallBack
            Object control = view.getControl(step.getString("closedControl"));
            ClosedCallBackEvent evt = new ClosedCallBackEvent(view, step.getString("actionId"), plain(null, step.get("returnData")));
            try {
                control.getClass().getMethod("closedCallBack", ClosedCallBackEvent.class).invoke(control, evt);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("closed callback of control " + step, e.getCause() == null ? e : e.getCause());
            }
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The form that opened the one under test (open.parent: formId, customParams, optional plugins). */
    private static BaseView openParent;

    @SuppressWarnings("unchecked")
    private static BaseView openParentForm(JSONObject json) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(json.getString("formId"));
        if (json.containsKey("customParams")) {
            parameter.setCustomParams((Map<String, Object>) plain(null, json.getJSONObject("customParams")));
        }
        List<String> plugins = json.containsKey("plugins") ? json.getJSONArray("plugins").toJavaList(String.class) : new ArrayList<>();
        BaseView view = BaseView.create(parameter, null, plugins);
        view.open();
        return view;
    }

    /** One step on a given open form (an embedded page, say). */
    public static void stepOn(BaseView view, JSONObject step) {
        step(view, step);
    }
}
