/*
 * Static helpers for the approval-bill template form. They toggle the four wizard pages and
 * toolbar sets, fill and render the overview entry, and build the view tree. They keep the
 * view-entry grids in step with its checked nodes, turn special-rule filters into readable text
 * and flip the shared flag of templates. Most methods work on an IFormView or model the caller
 * passes in. The page cache supplies the serialized field tree for searches and the one-line flag
 * for the overview. Tree nodes carry view row ids as strings, which the view entries store as
 * longs.
 */
package kd.swc.hsas.business.approve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.ApproveSettingDTO;
import kd.swc.hsas.common.dto.ApproveSettingViewDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 审批单模板（hsas_approvebilltpl）设置：向导页面、审批概览、视图树、规则分录与共享
 */
public class ApproveSettingHelper {

    /**
     * Used only by share, to log how many templates changed.
     */
    private static final Log LOGGER = LogFactory.getLog(ApproveSettingHelper.class);

    /**
     * Entity key of the template, used for the sharing queries and the salary-item list.
     */
    private static final String TPL = "hsas_approvebilltpl";

    /** Page panels and the toolbar buttons of each wizard page. */
    private static final String[] PAGES = {"pageone", "pagetwo", "pagethree", "pagefour"};

    /**
     * No instances; every member is static.
     */
    private ApproveSettingHelper() {
    }

    // ---------------------------------------------------------------- wizard pages and toolbars

    public static void showPageOne(IFormView view) {
        showPage(view, 1);
    }

    public static void showPageTwo(IFormView view) {
        showPage(view, 2);
    }

    public static void showPageThree(IFormView view) {
        showPage(view, 3);
    }

    public static void showPageFour(IFormView view) {
        showPage(view, 4);
    }

    /**
     * Shows only the panel whose 1-based position equals page and hides the other three; a page
     * outside 1..4 hides all four.
     */
    private static void showPage(IFormView view, int page) {
        for (int i = 0; i < PAGES.length; i++) {
            view.setVisible(i + 1 == page, PAGES[i]);
        }
    }

    /** All four pages at once: the detail (read) layout of a saved template. */
    public static void showAllPage(IFormView view) {
        // Unlike showPage, every panel is shown, and the paging and preview buttons are hidden
        // because there is nothing to step through.
        view.setVisible(Boolean.TRUE, PAGES);
        view.setVisible(Boolean.FALSE, "lastpage", "nextpage", "confirmandpreview");
    }

    /** The preview area folded away, its hidden placeholder shown. */
    public static void showHiddenPreview(IFormView view) {
        view.setVisible(Boolean.TRUE, "flexpanelap_hidden");
        view.setVisible(Boolean.FALSE, "flexpanelap_show");
    }

    /** The wizard toolbar of a new template. */
    public static void showInitToolbar(IFormView view) {
        // Only paging is offered; the modify, enable, disable and save buttons are hidden here.
        view.setVisible(Boolean.TRUE, "lastpage", "nextpage");
        view.setVisible(Boolean.FALSE, "bar_modify", "bar_modifyeffect", "bar_enable", "bar_disable", "saveview");
    }

    /** The toolbar of a template being edited: save and enable, no paging. */
    public static void showEditToolbar(IFormView view) {
        view.setVisible(Boolean.TRUE, "saveview", "bar_enable");
        view.setVisible(Boolean.FALSE, "lastpage", "nextpage", "confirmandpreview", "bar_modify", "bar_modifyeffect");
    }

    /** The toolbar of a template being viewed: change and disable only. */
    public static void showViewToolbar(IFormView view) {
        view.setVisible(Boolean.TRUE, "bar_modify", "bar_disable");
        view.setVisible(Boolean.FALSE, "lastpage", "nextpage", "confirmandpreview", "saveview", "bar_enable", "bar_modifyeffect");
    }

    /** All pages, editable, with the edit toolbar. */
    public static void showEditView(IFormView view) {
        // Pages are made visible and then enabled, so panels locked by showAbstractFlex become
        // editable again.
        showAllPage(view);
        showEditToolbar(view);
        view.setEnable(Boolean.TRUE, PAGES);
    }

    /** The read-only summary layout of an effective (or disabled) template. */
    public static void showAbstractFlex(IFormView view) {
        showAllPage(view);
        // Panels are disabled rather than hidden, so the summary stays readable but not editable;
        // the toolbar is left as it is.
        view.setEnable(Boolean.FALSE, PAGES);
    }

    /** The detail of a saved template: all pages, the view tree and the special rules. */
    public static void showDetail(IFormView view, List<TreeNode> schemeNodes) {
        showAllPage(view);
        // Both the tree and the special-rule numbering read the entries currently in the view's
        // model.
        buildLeftTree(view, schemeNodes);
        initSpecialEntity(view, view.getModel().getEntryEntity("specialentryentity"));
    }

    /** Asks whether to leave a template that is not effective yet; the answer goes to the plug-in's confirmCallBack. */
    public static void showChangeForm(IFormView view, AbstractFormPlugin plugin) {
        // The answer is identified only by the callback id continue_close, which the plug-in's
        // confirm callback must handle.
        view.showConfirm(ResManager.loadKDString("当前模板尚未生效，关闭后将不保留本次设置，是否继续？", "ApproveSettingHelper_0", "swc-hsas-business"),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener("continue_close", plugin));
    }

    /**
     * Builds the tip for one field; the message is attached only on failure, so a success tip
     * carries no text.
     */
    public static FieldTip showValidateTip(boolean isSuccess, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isSuccess);
        fieldTip.setFieldKey(field);
        if (!isSuccess) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    // ---------------------------------------------------------------- overview rows

    /** The four standard overview rows of a new template (bound by position in the bill). */
    public static void setDefaultApproveSettingView(ApproveSettingDTO pageData) {
        // Four rows: the person and file counts carry "1" and "text" with their number fields, and
        // the gross and net totals carry "2" and "amount" with their columns; all are enabled,
        // with no remark.
        List<ApproveSettingViewDTO> list = new ArrayList<>(4);
        list.add(new ApproveSettingViewDTO("1", ResManager.loadKDString("人数", "ApproveSettingHelper_1", "swc-hsas-business"),
            ResManager.loadKDString("人员编号", "ApproveSettingHelper_2", "swc-hsas-business"), "1", null, true, "text", "personv.empnumber"));
        list.add(new ApproveSettingViewDTO("1", ResManager.loadKDString("档案数", "ApproveSettingHelper_3", "swc-hsas-business"),
            ResManager.loadKDString("档案编号", "ApproveSettingHelper_4", "swc-hsas-business"), "1", null, true, "text", "salaryfilev.number"));
        list.add(new ApproveSettingViewDTO("1", ResManager.loadKDString("应发合计", "ApproveSettingHelper_5", "swc-hsas-business"),
            ResManager.loadKDString("应发合计", "ApproveSettingHelper_5", "swc-hsas-business"), "2", null, true, "amount", "totalsalary"));
        list.add(new ApproveSettingViewDTO("1", ResManager.loadKDString("实发合计", "ApproveSettingHelper_6", "swc-hsas-business"),
            ResManager.loadKDString("实发合计", "ApproveSettingHelper_6", "swc-hsas-business"), "2", null, true, "amount", "netsalary"));
        pageData.setApproveSettingViewDTOList(list);
    }

    /** Fills overviewentryentity from the page data, one row per overview DTO. */
    public static void setDataFromObject(AbstractFormDataModel model, ApproveSettingDTO pageData) {
        // The setter's column order must match the order of the addRow arguments below.
        TableValueSetter setter = new TableValueSetter("datasource", "displayname", "fieldvalue", "valuetype", "remark", "isenable",
            "fieldtype", "selectfield");
        for (ApproveSettingViewDTO dto : pageData.getApproveSettingViewDTOList()) {
            setter.addRow(dto.getDatasource(), dto.getDisplayname(), dto.getFieldvalue(), dto.getValuetype(), dto.getRemark(),
                dto.getIsenable(), dto.getFieldtype(), dto.getSelectfield());
        }
        // The entry is cleared and refilled inside beginInit/endInit, so it is replaced rather
        // than merged; an empty DTO list leaves it empty.
        model.beginInit();
        model.deleteEntryData("overviewentryentity");
        model.batchCreateNewEntryRow("overviewentryentity", setter);
        model.endInit();
    }

    /**
     * The fields a user may pick for the overview, by display name: "type-selectfield". Salary
     * items give their storage type and "item_id"; person and salary-file fields are plain
     * columns of the calc record ("other_" prefix).
     */
    public static Map<String, String> setFieldMap() {
        // LinkedHashMap keeps the picker order: the seven fixed fields first, then salary items in
        // data-set order.
        Map<String, String> fieldMap = new LinkedHashMap<>(16);
        fieldMap.put(ResManager.loadKDString("人员编号", "CalApproveBillTplEdit_16", "swc-hsas-formplugin"), "text-other_personv.empnumber");
        fieldMap.put(ResManager.loadKDString("姓名", "CalApproveBillTplEdit_17", "swc-hsas-formplugin"), "text-other_personv.name");
        fieldMap.put(ResManager.loadKDString("国籍", "CalApproveBillTplEdit_18", "swc-hsas-formplugin"), "text-other_personv.nationality");
        fieldMap.put(ResManager.loadKDString("档案编号", "CalApproveBillTplEdit_19", "swc-hsas-formplugin"), "text-other_salaryfilev.number");
        fieldMap.put(ResManager.loadKDString("支付主体", "CalApproveBillTplEdit_20", "swc-hsas-formplugin"), "text-other_salaryfilev.paysubject");
        fieldMap.put(ResManager.loadKDString("发薪状态", "CalApproveBillTplEdit_21", "swc-hsas-formplugin"), "text-other_salaryfilev.paystatus");
        fieldMap.put(ResManager.loadKDString("代管员工", "CalApproveBillTplEdit_22", "swc-hsas-formplugin"), "text-other_salaryfilev.isescrowstaff");
        // The data set is closed by try-with-resources once iteration ends.
        try (DataSet items = ApproveSettingService.getSalaryItem(TPL)) {
            for (Row row : items) {
                String type = row.getString("datatype.storagetype");
                // Example: an item with id 1001 and storage type amount maps to
                // "amount-item_1001", and a null storage type falls back to "text". An item whose
                // name equals an earlier key overwrites that value but keeps the earlier position.
                fieldMap.put(row.getString("name"), (type == null ? "text" : type) + "-item_" + row.getLong("id"));
            }
        }
        return fieldMap;
    }

    /** The preview of the enabled overview rows: "name：--" per row. */
    public static void setPreviewText(IFormView view, DynamicObjectCollection overViewEntry) {
        // Only enabled rows appear, separated by four spaces. No values are read, so each shows
        // the placeholder "--".
        List<String> parts = new ArrayList<>(overViewEntry.size());
        for (DynamicObject row : overViewEntry) {
            if (row.getBoolean("isenable")) {
                parts.add(row.getString("displayname") + "：--");
            }
        }
        Label label = view.getControl("previewtext");
        label.setText(String.join("    ", parts));
    }

    /**
     * The bill's overview: for each enabled row, the aggregated value named by selectFieldMap
     * (display name -> column) read from the one-row data set. A summed standard item is stored
     * under "sys_" + its column. Amounts are shown with two decimals.
     */
    public static void setOverViewText(IFormView view, DynamicObjectCollection overViewEntry, DataSet dataSet, Map<String, String> selectFieldMap) {
        // Only the first row of the data set is read; an empty set leaves every value as "--".
        Row row = dataSet.hasNext() ? dataSet.next() : null;
        String[] names = dataSet.getRowMeta().getFieldNames();
        List<String> parts = new ArrayList<>(overViewEntry.size());
        for (DynamicObject ov : overViewEntry) {
            if (!ov.getBoolean("isenable")) {
                continue;
            }
            String name = ov.getString("displayname");
            String column = selectFieldMap.get(name);
            Object value = null;
            if (row != null && column != null) {
                // The "sys_" name is tried first, then the plain column, both case-insensitively.
                // Example: column totalsalary matches a field SYS_TOTALSALARY before TOTALSALARY.
                String found = find(names, "sys_" + column);
                found = found != null ? found : find(names, column);
                value = found == null ? null : row.get(found);
            }
            if (value instanceof BigDecimal) {
                // Example: 1234.5 becomes "1234.50", and 0.005 rounds half up to "0.01";
                // toPlainString avoids exponent notation.
                value = ((BigDecimal) value).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
            }
            // A row whose name has no column in selectFieldMap, or whose column is not in the data
            // set, shows "--".
            parts.add(name + "：" + (value == null ? "--" : value));
        }
        // A cached flag of "true" puts all parts on one line separated by four spaces; anything
        // else, including a missing entry, puts each part on its own line.
        String showOneLine = view.getPageCache().get("showOneLine");
        String text = "true".equals(showOneLine) ? String.join("    ", parts) : String.join("\n", parts);
        Label label = view.getControl("overviewtext");
        label.setText(text);
    }

    /**
     * Linear, case-insensitive lookup that returns the data set's own spelling of the field name,
     * or null.
     */
    private static String find(String[] names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return n;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- views, tree and rules

    /** The view tree of the template: one node per view row (id = view row id, text = view name). */
    public static void buildLeftTree(IFormView view, List<TreeNode> schemeNodes) {
        TreeView treeView = view.getControl("schemetreeviewap");
        buildLeftTree(schemeNodes, view.getModel().getEntryEntity("schemeentryentity"), treeView);
    }

    /** A view tree from view rows into the given node list and tree control. */
    public static void buildLeftTree(List<TreeNode> schemeNodes, DynamicObjectCollection schemeEntry, TreeView treeView) {
        // The caller's node list is cleared and refilled, so the list it keeps matches the tree.
        // Every node is a leaf with an empty parent id.
        schemeNodes.clear();
        for (DynamicObject scheme : schemeEntry) {
            // The node id is the view row id as a string; showColumn and removeShowColumn look
            // nodes up by that same string.
            TreeNode node = new TreeNode("", String.valueOf(scheme.getLong("id")), scheme.getString("schemename"));
            node.setLeaf(true);
            schemeNodes.add(node);
        }
        // Existing nodes are removed first, so a rebuild does not duplicate them.
        treeView.deleteAllNodes();
        treeView.addNodes(schemeNodes);
    }

    /** Execution order of the special rules follows their rows. */
    public static void initSpecialEntity(IFormView view, DynamicObjectCollection specialEntry) {
        // Renumbers executeseq from 1 in row order, overwriting any stored value, then refreshes
        // the grid.
        int seq = 1;
        for (DynamicObject special : specialEntry) {
            special.set("executeseq", seq++);
        }
        view.updateView("specialentryentity");
    }

    /** The checked view rows of the grid move to the top, keeping their order. */
    public static void moveEntryTop(IFormView view, DynamicObjectCollection entry, String entryKey) {
        move(view, entry, entryKey, true);
    }

    /** The checked view rows of the grid move to the bottom, keeping their order. */
    public static void moveEntryDown(IFormView view, DynamicObjectCollection entry, String entryKey) {
        move(view, entry, entryKey, false);
    }

    private static void move(IFormView view, DynamicObjectCollection entry, String entryKey, boolean top) {
        kd.bos.form.control.EntryGrid grid = view.getControl(entryKey);
        int[] rows = grid.getSelectRows();
        // With no selected rows, only a tip is shown and the entry is left untouched.
        if (rows == null || rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要移动的行。", "ApproveSettingHelper_7", "swc-hsas-business"));
            return;
        }
        List<DynamicObject> chosen = new ArrayList<>();
        List<DynamicObject> others = new ArrayList<>();
        // The selected indices become a set so each row is tested once in a single pass; indices
        // beyond the entry size match nothing.
        java.util.Set<Integer> picked = java.util.Arrays.stream(rows).boxed().collect(Collectors.toSet());
        // Rows are split in entry order, so both groups keep their relative order.
        for (int i = 0; i < entry.size(); i++) {
            (picked.contains(i) ? chosen : others).add(entry.get(i));
        }
        entry.clear();
        if (top) {
            entry.addAll(chosen);
            entry.addAll(others);
        } else {
            entry.addAll(others);
            entry.addAll(chosen);
        }
        // seq is rewritten from 1 so the stored order matches the new positions.
        int seq = 1;
        for (DynamicObject row : entry) {
            row.set("seq", seq++);
        }
        // The moved rows are reselected at their new positions. Example: with 5 rows and rows 1
        // and 3 selected, moving down gives the order 0,2,4,1,3, and the selection becomes 3 and
        // 4.
        int start = top ? 0 : others.size();
        int[] now = new int[chosen.size()];
        for (int i = 0; i < now.length; i++) {
            now[i] = start + i;
        }
        grid.selectRows(now);
    }

    /**
     * Columns of a view row. The add methods below extend a setter with the entry's own fields,
     * each changing and returning the same setter.
     */
    public static TableValueSetter createApproveSchemeTableSetter() {
        return new TableValueSetter("schemename", "referreport", "reportscheme", "isdisplayzeroitem", "isdisplayemptyitem",
            "isdisplaytotal", "sumtype", "referreportname", "reportschemename");
    }

    public static TableValueSetter createDefaultEntryTableSetter(TableValueSetter setter) {
        setter.addField("defaultschemename", "defaultschemeentry");
        return setter;
    }

    public static TableValueSetter createSpecialEntryTableSetter(TableValueSetter setter) {
        setter.addField("conditiontext", "condition", "approveschemes", "agentschemes", "issame");
        return setter;
    }

    public static TableValueSetter createApvSpecialEntryTableSetter(TableValueSetter setter) {
        setter.addField("apvspecialschename", "apvspecialschentry");
        return setter;
    }

    public static TableValueSetter createAgeSpecialEntryTableSetter(TableValueSetter setter) {
        setter.addField("agespecialschename", "agespecialschentry");
        return setter;
    }

    /** The checked tree nodes not yet in the entry become rows of it (name, view id). */
    public static void addShowColumn(IFormView view, TreeView treeView, String entryKey) {
        // The tree state holds the checked nodes as maps with "id" and "text"; with nothing
        // checked, only a tip is shown.
        List<Map<String, Object>> selected = treeView.getTreeState().getSelectedNodes();
        if (selected.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先勾选视图。", "ApproveSettingHelper_8", "swc-hsas-business"));
            return;
        }
        String[] fields = fieldsOf(entryKey);
        IDataModel model = view.getModel();
        DynamicObjectCollection entry = model.getEntryEntity(entryKey);
        // View ids already in the entry are skipped, so adding the same node twice creates one
        // row.
        java.util.Set<Long> present = entry.stream().map(r -> r.getLong(fields[1])).collect(Collectors.toSet());
        TableValueSetter setter = new TableValueSetter(fields);
        for (Map<String, Object> node : selected) {
            // Node ids are view row ids as strings (see buildLeftTree) and are parsed back to
            // longs; a non-numeric id throws NumberFormatException.
            Long id = Long.valueOf((String) node.get("id"));
            if (!present.contains(id)) {
                // The row gets the node text as the name and the id as the view reference, in the
                // field order that fieldsOf returns.
                setter.addRow(node.get("text"), id);
            }
        }
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, setter);
        model.endInit();
        view.updateView(entryKey);
    }

    /** The tree nodes of the entry's rows are checked (rows carry the view id). */
    public static void showColumn(TreeView treeView, DynamicObjectCollection entry, Map<String, TreeNode> treeNodeMap, String entryKey) {
        // Rows whose view id has no node in treeNodeMap are skipped.
        String idField = fieldsOf(entryKey)[1];
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : entry) {
            TreeNode node = treeNodeMap.get(String.valueOf(row.getLong(idField)));
            if (node != null) {
                nodes.add(node);
            }
        }
        treeView.checkNodes(nodes);
    }

    /** Rows about to be deleted give their tree nodes back (unchecked). */
    public static void removeShowColumn(TreeView treeView, List<DynamicObject> rows, String entryKey) {
        String idField = fieldsOf(entryKey)[1];
        // Unchecks by node id string, the same form buildLeftTree gives the nodes.
        treeView.uncheckNodes(rows.stream().map(r -> String.valueOf(r.getLong(idField))).collect(Collectors.toList()));
    }

    /**
     * Maps an entry key to its name and view-id fields; any key other than the two special-rule
     * entries gets the default-view fields.
     */
    private static String[] fieldsOf(String entryKey) {
        switch (entryKey) {
            case "approvespecialruleentity":
                return new String[] {"apvspecialschename", "apvspecialschentry"};
            case "agentspecialruleentity":
                return new String[] {"agespecialschename", "agespecialschentry"};
            default:
                return new String[] {"defaultschemename", "defaultschemeentry"};
        }
    }

    /** Nodes of the cached tree whose text contains the search text are focused, the first one shown. */
    public static void searchTreeNode(String searchText, IFormView view, boolean isLeafOnly) {
        SWCPageCache pageCache = new SWCPageCache(view);
        // The tree comes from the page cache as a Base64-serialized node list. With no cached tree
        // or a blank search text, the method returns without a message.
        String rootStr = pageCache.get("rootnode", String.class);
        TreeView treeView = view.getControl("treeviewap");
        if (rootStr == null || searchText == null || searchText.trim().isEmpty()) {
            return;
        }
        List<TreeNode> roots = SerializationUtils.deSerializeFromBase64(rootStr);
        List<TreeNode> matches = new ArrayList<>();
        // The search text is trimmed; matching is a case-sensitive substring test.
        collect(roots, searchText.trim(), isLeafOnly, matches);
        if (matches.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未找到匹配的字段。", "ApproveSettingHelper_9", "swc-hsas-business"));
            return;
        }
        // Only the first match is focused, while the tip lists every match joined by 、.
        treeView.focusNode(matches.get(0));
        view.showTipNotification(ResManager.loadKDString("找到：", "ApproveSettingHelper_10", "swc-hsas-business")
            + matches.stream().map(TreeNode::getText).collect(Collectors.joining("、")));
    }

    /**
     * Depth-first, each node before its children, so matches come in tree order. A node with null
     * or empty children counts as a leaf. With leafOnly, parent nodes are still searched but not
     * collected.
     */
    private static void collect(List<TreeNode> nodes, String text, boolean leafOnly, List<TreeNode> out) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            boolean leaf = node.getChildren() == null || node.getChildren().isEmpty();
            if ((!leafOnly || leaf) && node.getText() != null && node.getText().contains(text)) {
                out.add(node);
            }
            collect(node.getChildren(), text, leafOnly, out);
        }
    }

    /** Captions of the fields a special rule may filter on (query entity hsas_approvespecialrulequery_t). */
    public static Map<String, Object> getMap() {
        // Keys are filter field names; a field not listed here shows its raw name in
        // getConditionTxt.
        Map<String, Object> map = new HashMap<>(16);
        map.put("adminorg.name", ResManager.loadKDString("行政组织", "ApproveSettingHelper_11", "swc-hsas-business"));
        map.put("adminorg.number", ResManager.loadKDString("行政组织编码", "ApproveSettingHelper_12", "swc-hsas-business"));
        map.put("org.name", ResManager.loadKDString("算发薪管理组织", "ApproveSettingHelper_13", "swc-hsas-business"));
        map.put("payrollgroup.name", ResManager.loadKDString("薪资核算组", "ApproveSettingHelper_14", "swc-hsas-business"));
        map.put("user.name", ResManager.loadKDString("审批人", "ApproveSettingHelper_15", "swc-hsas-business"));
        map.put("user.id", ResManager.loadKDString("审批人ID", "ApproveSettingHelper_16", "swc-hsas-business"));
        return map;
    }

    /**
     * Maps a query operator to the word shown in condition text; an operator not listed is shown
     * as itself.
     */
    private static final Map<String, String> COMPARE = new LinkedHashMap<>();

    static {
        COMPARE.put("=", "等于");
        COMPARE.put("!=", "不等于");
        COMPARE.put(">", "大于");
        COMPARE.put(">=", "大于等于");
        COMPARE.put("<", "小于");
        COMPARE.put("<=", "小于等于");
        COMPARE.put("like", "包含");
        COMPARE.put("in", "属于");
        COMPARE.put("not in", "不属于");
        COMPARE.put("is null", "为空");
        COMPARE.put("is not null", "不为空");
    }

    /** The readable text of a filter: "caption compare value" per row (compare types by their ids), joined by 且 / 或. */
    public static String getConditionTxt(List<SimpleFilterRow> filterRows) {
        StringBuilder text = new StringBuilder();
        Map<String, Object> captions = getMap();
        // A null list yields an empty string.
        for (int i = 0; filterRows != null && i < filterRows.size(); i++) {
            SimpleFilterRow row = filterRows.get(i);
            // Example: rows A, B and C with logics "1" and "0" on A and B read "A 或 B 且 C".
            if (i > 0) {
                // the logic joining a row to the one before it: "1" or, else and
                text.append("1".equals(filterRows.get(i - 1).getLogic()) ? " 或 " : " 且 ");
            }
            Object caption = captions.get(row.getFieldName());
            CompareTypeEnum type = CompareTypeEnum.byId(row.getCompareType());
            // The compare type id is turned into its query operator through CompareTypeEnum, and
            // an unknown id is used as it is. Example: org.name with "=" and value X reads
            // "算发薪管理组织 等于 X".
            String operator = type != null && type.getQcp() != null ? type.getQcp() : row.getCompareType();
            String compare = COMPARE.getOrDefault(operator, operator);
            // Several values are joined by commas; a null value list gives an empty value part.
            String values = row.getValue() == null ? "" : row.getValue().stream().map(FilterValue::getValue).map(String::valueOf)
                .collect(Collectors.joining(","));
            text.append(caption == null ? row.getFieldName() : caption).append(' ').append(compare).append(' ').append(values);
        }
        return text.toString();
    }

    // ---------------------------------------------------------------- sharing

    /** Shares the templates; returns how many were already shared (and left as they were). */
    public static int setHasShareScheme(List<Long> pkIds) {
        // Sets issharescheme to true on the given templates.
        return share(pkIds, true);
    }

    /** Unshares the templates; returns how many were not shared (and left as they were). */
    public static int setShareScheme(List<Long> pkIds) {
        // Sets issharescheme to false on the given templates.
        return share(pkIds, false);
    }

    /**
     * Only templates whose flag differs are reloaded in full, updated and saved in one batch. The
     * return value counts those already in the target state, and ids with no template count toward
     * neither. Example: for ids 1, 2 and 3, where 1 is already shared and 3 does not exist,
     * sharing saves template 2 and returns 1.
     */
    private static int share(Collection<Long> pkIds, boolean shared) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TPL);
        DynamicObject[] tpls = helper.query("id,issharescheme", new QFilter[] {new QFilter("id", "in", pkIds)});
        int unchanged = 0;
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject tpl : tpls) {
            if (tpl.getBoolean("issharescheme") == shared) {
                unchanged++;
            } else {
                // The full template is read, so the save writes a whole object rather than the
                // two-field query result.
                DynamicObject full = helper.queryOne(tpl.getPkValue());
                full.set("issharescheme", shared);
                changed.add(full);
            }
        }
        // Nothing is saved when every template already has the target state.
        if (!changed.isEmpty()) {
            helper.save(changed.toArray(new DynamicObject[0]));
        }
        LOGGER.info("share " + shared + ": " + changed.size() + " changed, " + unchanged + " unchanged");
        return unchanged;
    }

    /** The operation-result form with a title and a message. */
    public static FormShowParameter getOperationResultParameter(String message) {
        // The message serves as both the body and the only detail line.
        List<String> lines = new ArrayList<>(1);
        lines.add(message);
        return SWCShowFormServiceHelper.getOperationResultParameter(
            ResManager.loadKDString("操作结果", "ApproveSettingHelper_17", "swc-hsas-business"), message, lines);
    }
}
