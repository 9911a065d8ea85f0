package kd.swc.hsas.business.salaryrpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.business.salaryrpt.entity.QueryColumnEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.inte.api.IInteService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * SalaryRptService
 */
public class SalaryRptService {

    private static final String SALARY_ITEM_CACHE = "salaryItemCache";

    /** The salary-item selection kept in the report's page cache (itemcache: the item ids, in order); null when none. */
    public Map<String, Object> getSalaryItemCache(IFormView reportView) {
        String json = reportView.getPageCache().get(SALARY_ITEM_CACHE);
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        JSONObject obj = JSON.parseObject(json);
        obj.forEach((k, v) -> map.put(k, v instanceof java.util.List ? new ArrayList<Object>((java.util.List<?>) v) : v));
        return map;
    }

    public void updateSalaryItemCache(IFormView reportView, Map<String, Object> cacheMap) {
        reportView.getPageCache().put(SALARY_ITEM_CACHE, JSON.toJSONString(cacheMap));
    }

    private static final String SCHEME_ENTITY = "hsas_salaryrptdisplayschm";

    /**
     * The current user's display setting of a report type (hsas_salaryrptdisset: isshowtotal, sumtype,
     * isshowzero, isshownull, ...); empty when none is saved.
     */
    public Map<String, Object> getDisplaySetting(IFormView view, int rptType) {
        Map<String, Object> setting = new HashMap<>();
        DynamicObject row = queryDisplaySetting(rptType);
        if (row != null) {
            row.values().forEach((k, v) -> setting.put(k, v));
        }
        return setting;
    }

    /** The current user's saved display setting of a report type, or null. */
    public static DynamicObject queryDisplaySetting(int rptType) {
        QFilter filter = new QFilter("rpttype", "=", String.valueOf(rptType)).and("creator.id", "=", currentUserId());
        return new SWCDataServiceHelper("hsas_salaryrptdisset").queryOne("*", new QFilter[] {filter});
    }

    /** The current user's default display scheme of the report, or null. */
    public static DynamicObject queryDefaultScheme(String reportFormId) {
        QFilter filter = new QFilter("reportformid", "=", reportFormId).and("defaultscheme", "=", Boolean.TRUE)
            .and("creator.id", "=", currentUserId());
        return new SWCDataServiceHelper(SCHEME_ENTITY).queryOne("*", new QFilter[] {filter});
    }

    /** The display scheme with its columns, or null when it was deleted. */
    public static DynamicObject queryRptDisplaySchemeObj(Long schemeId) {
        return schemeId == null ? null : new SWCDataServiceHelper(SCHEME_ENTITY).queryOne("*", schemeId);
    }

    /** The current user's date format. */
    public static FormatObject getDateFormat() {
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        FormatObject format = new FormatObject();
        format.setDateFormat(new DateFormatObject(String.valueOf(inteService.getUserFormat(currentUserId()).get("dateFormat"))));
        return format;
    }

    private static Long currentUserId() {
        return Long.valueOf(RequestContext.get().getUserId());
    }

    /** The current user's schemes of the report, by name. */
    public static DynamicObject[] queryPersonalScheme(String reportFormId) {
        QFilter filter = new QFilter("reportformid", "=", reportFormId).and("creator.id", "=", currentUserId());
        return new SWCDataServiceHelper(SCHEME_ENTITY).query("*", new QFilter[] {filter}, "name");
    }

    public static DynamicObject querySalaryDetailRptScheme(long schemeId) {
        return queryRptDisplaySchemeObj(schemeId);
    }

    /** After a default scheme is saved, the user's other schemes of the report are no longer default. */
    public static void cancelOtherDefaultScheme(String reportFormId, Long schemeId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SCHEME_ENTITY);
        for (DynamicObject scheme : queryPersonalScheme(reportFormId)) {
            if (scheme.getLong("id") != schemeId && scheme.getBoolean("defaultscheme")) {
                scheme.set("defaultscheme", Boolean.FALSE);
                helper.updateOne(scheme);
            }
        }
    }

    /** A new empty scheme of the report for the user, named as the dialog returned (name, schemedesc). */
    public static DynamicObject addDisplayScheme(String reportFormId, Map<String, Object> nameData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SCHEME_ENTITY);
        DynamicObject scheme = helper.generateEmptyDynamicObject();
        scheme.set("reportformid", reportFormId);
        scheme.set("creator", currentUserId());
        scheme.set("defaultscheme", Boolean.FALSE);
        scheme.set("name", nameData.get("name"));
        scheme.set("schemedesc", nameData.get("schemedesc"));
        helper.saveOne(scheme);
        return scheme;
    }

    /** A copy of the scheme, with its columns, under the new name. */
    public static DynamicObject copyDisplayScheme(String reportFormId, String schemeId, Map<String, Object> nameData) {
        DynamicObject source = queryRptDisplaySchemeObj(Long.valueOf(schemeId));
        DynamicObject copy = addDisplayScheme(reportFormId, nameData);
        if (source != null) {
            for (DynamicObject row : source.getDynamicObjectCollection("entryentity")) {
                DynamicObject newRow = copy.getDynamicObjectCollection("entryentity").addNew();
                row.values().forEach((k, v) -> {
                    if (!"id".equals(k)) {
                        newRow.set(k, v);
                    }
                });
            }
            new SWCDataServiceHelper(SCHEME_ENTITY).updateOne(copy);
        }
        return copy;
    }

    /** Renames the scheme (name, schemedesc); null when it is gone. */
    public static DynamicObject updateDisplayScheme(String schemeId, Map<String, Object> nameData) {
        DynamicObject scheme = queryRptDisplaySchemeObj(Long.valueOf(schemeId));
        if (scheme != null) {
            scheme.set("name", nameData.get("name"));
            scheme.set("schemedesc", nameData.get("schemedesc"));
            new SWCDataServiceHelper(SCHEME_ENTITY).updateOne(scheme);
        }
        return scheme;
    }

    public static void deleteSalaryDetailRptScheme(Long schemeId) {
        new SWCDataServiceHelper(SCHEME_ENTITY).deleteOne(schemeId);
    }

    /** The shared scheme picked from the list becomes a personal copy of the report shown. */
    public static DynamicObject setShareSchemeAfterSelectedOne(kd.bos.entity.datamodel.ListSelectedRowCollection selected, IFormView view) {
        if (selected == null || selected.isEmpty()) {
            return null;
        }
        DynamicObject shared = queryRptDisplaySchemeObj(Long.valueOf(String.valueOf(selected.get(0).getPrimaryKeyValue())));
        if (shared == null) {
            return null;
        }
        Map<String, Object> nameData = new HashMap<>();
        nameData.put("name", shared.getString("name"));
        nameData.put("schemedesc", shared.get("schemedesc"));
        return copyDisplayScheme((String) view.getFormShowParameter().getCustomParam("reportformid"), shared.getString("id"), nameData);
    }

    /** The report's salary items of the data types: id, name, salaryitemtypeid/name, datatype.showtype, by type and number. */
    public static kd.bos.algo.DataSet getSalaryItem(IFormView view, java.util.List<String> types, String reportFormId) {
        java.util.List<Map<String, Object>> rows = new java.util.ArrayList<>();
        QFilter filter = new QFilter("datatype.showtype", "in", types);
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").query("*", new QFilter[] {filter}, "salaryitemtype.id,number")) {
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("id", item.getLong("id"));
            row.put("name", item.getString("name"));
            row.put("salaryitemtypeid", item.getLong("salaryitemtype.id"));
            row.put("salaryitemtypename", item.getString("salaryitemtype.name"));
            row.put("datatype.showtype", item.getString("datatype.showtype"));
            rows.add(row);
        }
        return new kd.bos.algo.DataSet(rows);
    }

    /** The first level of the column tree: calculation data and person data. */
    public static Map<String, kd.bos.designer.query.QueryEntityTreeNode> buildQueryEntityFirstTreeNode() {
        Map<String, kd.bos.designer.query.QueryEntityTreeNode> nodes = new java.util.LinkedHashMap<>();
        nodes.put("cal", firstNode("cal", ResManager.loadKDString("核算信息", "SalaryRptService_1", "swc-hsas-business")));
        nodes.put("person", firstNode("person", ResManager.loadKDString("人员信息", "SalaryRptService_2", "swc-hsas-business")));
        return nodes;
    }

    private static kd.bos.designer.query.QueryEntityTreeNode firstNode(String alias, String name) {
        kd.bos.designer.query.QueryEntityTreeNode node = new kd.bos.designer.query.QueryEntityTreeNode();
        node.setEntityAlias(alias);
        node.setEntityName(name);
        return node;
    }

    /** The first-level node of each page of the query entity. */
    public static Map<String, String> getRelationMap() {
        Map<String, String> map = new HashMap<>();
        map.put("main", "cal");
        map.put("hsas_caltask", "cal");
        map.put("hsas_person", "person");
        map.put("hsas_salaryfile", "person");
        return map;
    }

    /**
     * The report template's settings of a query field (hsas_salaryrptcolumn: alias, localname, name, resourceid,
     * systemtype, columnwidth, alignment, fieldtype, isdimension); a query field without settings is named as the
     * query entity names it, an item or the person count gets its alias and type only; a page without settings: null.
     */
    public static QueryColumnEntity getSelectFieldAtt(String alias) {
        DynamicObject row = new SWCDataServiceHelper("hsas_salaryrptcolumn").queryOne("*", new QFilter[] {new QFilter("alias", "=", alias)});
        QueryColumnEntity column = new QueryColumnEntity();
        column.setFieldAlias(alias);
        column.setFieldType(alias.startsWith("item_") ? "amount" : "text");
        column.setIsDimension(Boolean.FALSE);
        if (row == null) {
            for (String query : new String[] {"hsas_caltablereportquery", "hsas_salarysumrptquery"}) {
                kd.bos.entity.mulentities.QuerySelectField field = ((kd.bos.entity.QueryEntityType) kd.bos.entity.EntityMetadataCache
                    .getDataEntityType(query)).getSelectFields().stream().filter(f -> alias.equals(f.getAlias())).findFirst().orElse(null);
                if (field != null) {
                    String name = field.getDisplayName();
                    column.setSelectFieldName(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name);
                    column.setSelectFieldLocalName(column.getSelectFieldName());
                }
            }
            if ("personnum".equals(alias)) {
                column.setFieldType("integer");
            }
            return alias.contains(".") || alias.startsWith("item_") || "personnum".equals(alias) ? column : null;
        }
        column.setSelectFieldLocalName(row.getString("localname"));
        column.setSelectFieldName(row.getString("name"));
        column.setResourceID(row.getString("resourceid"));
        column.setSystemType(row.getString("systemtype"));
        column.setColumnWidth(row.getInt("columnwidth"));
        column.setAlignment(row.getString("alignment"));
        column.setFieldType(row.getString("fieldtype"));
        column.setIsDimension(row.getBoolean("isdimension"));
        return column;
    }

    /** The checked leaves of the column tree not yet in the scheme become rows (fieldvalue = node id, names = node text). */
    public static void addColumn(IFormView view) {
        kd.bos.form.control.TreeView tree = view.getControl("treeviewap");
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        java.util.Set<String> present = new java.util.HashSet<>();
        model.getEntryEntity("entryentity").forEach(r -> present.add(r.getString("fieldvalue")));
        for (Map<String, Object> node : tree.getTreeState().getSelectedNodes()) {
            String id = String.valueOf(node.get("id"));
            if (!(id.contains(".") || id.startsWith("item_")) || !present.add(id)) {
                continue;
            }
            int row = model.createNewEntryRow("entryentity");
            model.setValue("fieldvalue", id, row);
            model.setValue("fieldname", node.get("text"), row);
            model.setValue("displayname", node.get("text"), row);
            model.setValue("fieldgroup", node.get("parentid"), row);
        }
        view.updateView("entryentity");
    }

    /** The selected rows of the scheme are removed. */
    public static void removeColumn(IFormView view) {
        kd.bos.form.control.EntryGrid grid = view.getControl("entryentity");
        int[] rows = grid.getSelectRows();
        if (rows.length > 0) {
            view.getModel().deleteEntryRows("entryentity", rows);
            view.updateView("entryentity");
        }
    }

    /** Freezing a row freezes every row above it. */
    public static void freeze(kd.bos.dataentity.entity.DynamicObjectCollection rows, int rowIndex, IFormView view) {
        for (int i = 0; i <= rowIndex && i < rows.size(); i++) {
            view.getModel().setValue("freeze", Boolean.TRUE, i);
        }
        refreshSecondaryHeaderByFreeze(view);
    }

    /** Unfreezing a row unfreezes every row below it. */
    public static void unFreeze(kd.bos.dataentity.entity.DynamicObjectCollection rows, int rowIndex, IFormView view) {
        for (int i = rowIndex; i < rows.size(); i++) {
            view.getModel().setValue("freeze", Boolean.FALSE, i);
        }
        refreshSecondaryHeaderByFreeze(view);
    }

    /** Frozen rows take no secondary header: theirs is cleared and locked; the others are open. */
    public static void refreshSecondaryHeaderByFreeze(IFormView view) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            boolean frozen = rows.get(i).getBoolean("freeze");
            if (frozen) {
                view.getModel().setValue("secondaryheader", null, i);
            }
            view.setEnable(!frozen, i, "secondaryheader");
        }
    }

    /** Focuses the first column-tree node whose text contains the text. */
    public static void searchTreeNode(String text, IFormView view, boolean expand) {
        kd.bos.form.control.TreeView tree = view.getControl("treeviewap");
        for (kd.bos.entity.tree.TreeNode root : tree.getNodes()) {
            java.util.List<kd.bos.entity.tree.TreeNode> found = root.getTreeNodeListByText(new java.util.ArrayList<>(), text, 1);
            if (!found.isEmpty()) {
                if (expand) {
                    tree.expand(found.get(0).getParentid());
                }
                tree.focusNode(found.get(0));
                return;
            }
        }
    }

    /** Selects the scheme rows whose display name contains the text. */
    public static void searchFieldName(String text, IFormView view) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        java.util.List<Integer> found = new java.util.ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            String name = rows.get(i).getString("displayname");
            if (name != null && text != null && name.contains(text)) {
                found.add(i);
            }
        }
        kd.bos.form.control.EntryGrid grid = view.getControl("entryentity");
        grid.selectRows(found.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Moves the row to the position the dialog returned ("location", 1-based). */
    public static void moveToSpecLocation(Map<String, Object> returnData, int row, IFormView view) {
        if (returnData == null || returnData.get("location") == null) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        int target = Math.max(0, Math.min(rows.size() - 1, Integer.parseInt(String.valueOf(returnData.get("location"))) - 1));
        DynamicObject moved = rows.remove(row);
        rows.add(target, moved);
        view.updateView("entryentity");
    }

    /** Orders the rows by the field values the dialog returned ("sortcolumns"); rows not named keep their order after them. */
    @SuppressWarnings("unchecked")
    public static void setSortColumn(Map<String, Object> returnData, IFormView view) {
        if (returnData == null || !(returnData.get("sortcolumns") instanceof java.util.List)) {
            return;
        }
        java.util.List<Object> order = (java.util.List<Object>) returnData.get("sortcolumns");
        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        java.util.List<DynamicObject> sorted = new java.util.ArrayList<>(rows);
        sorted.sort(java.util.Comparator.comparingInt(r -> {
            int i = order.indexOf(r.getString("fieldvalue"));
            return i < 0 ? Integer.MAX_VALUE : i;
        }));
        rows.clear();
        rows.addAll(sorted);
        view.updateView("entryentity");
    }

    /** Runs the action on each row with its index. */
    public static void forEach(kd.bos.dataentity.entity.DynamicObjectCollection rows, java.util.function.BiConsumer<Integer, DynamicObject> action) {
        for (int i = 0; i < rows.size(); i++) {
            action.accept(i, rows.get(i));
        }
    }

    /**
     * A copy of a report display scheme (hsas_salaryrptdisplayschm) for another report form: new
     * id, same columns and name, reportformid set to the target form; saved and returned.
     */
    public static kd.bos.dataentity.entity.DynamicObject copyDisplayScheme(Long schemeId, String targetFormId) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper helper =
            new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        kd.bos.dataentity.entity.DynamicObject source = helper.queryOne(schemeId);
        if (source == null) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObject copy = helper.generateEmptyDynamicObject();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if ("id".equals(name)) {
                continue;
            }
            if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                    kd.bos.dataentity.entity.DynamicObject newRow = rows.addNew();
                    for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                        if (!"id".equals(p.getName())) {
                            newRow.set(p.getName(), row.get(p.getName()));
                        }
                    }
                }
            } else {
                copy.set(name, value);
            }
        }
        copy.set("reportformid", targetFormId);
        copy.set("copyfrom", schemeId);
        helper.saveOne(copy);
        return copy;
    }
}
