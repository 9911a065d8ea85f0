/*
 * Manages a user's personal display schemes for salary reports. The page has three parts: a scheme
 * tree, a column tree built from query-entity metadata and salary items, and an entry grid of the
 * columns chosen for the current scheme. initialize records which report the scheme belongs to,
 * and beforeBindData builds the column tree and then the scheme tree, loading the scheme to show.
 * Add, copy, edit and import open dialogs whose results come back through closedCallBack to
 * SalaryRptService; the new scheme id is put in the page cache under selectNode, and the rebuilt
 * scheme tree then loads that scheme. Save is checked in beforeDoOperation, and checkDataChange
 * guards unsaved edits by asking first and resuming the pending action in confirmCallBack under
 * the same callback id.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.business.salaryrpt.entity.QueryColumnEntity;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Description 薪资核算报表管理
 *
 */
public class SalaryDisplaySchemeRpt extends SWCDataBaseEdit implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

    /**
     * Toolbar item keys that act on selected grid rows; itemClick shows a tip and stops when one
     * of these is clicked with no row selected.
     */
    private final static Set<String> ENTRY_OP = new HashSet<>(Arrays.asList("lbldelete",
            "lblmoveup", "lblmovedown", "lblmoveto"));
    /**
     * Button keys registered for clicks in registerListener; click passes them to the superclass
     * handler and has no case of its own for them.
     */
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_APPLY = "btnapply";
    /**
     * Close-callback id of the confirm page shown when the report has no scheme; its return data
     * chooses between add and import in tipAddOrImport.
     */
    private static final String EVENT_ADDORIMPORT = "event_addOrImport";
    /**
     * Confirm-callback id for deleting a scheme; confirmCallBack reads the pk to delete from the
     * page cache key pkId, which deleteDisplayScheme writes before asking.
     */
    private static final String EVENT_DELETE = "event_delete";


    /**
     * Callback ids passed to checkDataChange, one per action that can be interrupted by unsaved
     * changes; confirmCallBack uses the id to resume the right action after the user agrees to
     * discard the edits.
     */
    private static final String CHECKDATACHANGE_TREE = "checkDataChange_tree";
    private static final String CHECKDATACHANGE_CLOSE = "checkDataChange_close";
    private static final String CHECKDATACHANGE_ADD = "checkDataChange_add";
    private static final String CHECKDATACHANGE_IMPORT = "checkDataChange_import";

    @Override
    public void initialize() {
        // Runs before binding so that every later step, from tree building to service queries, can
        // read reportformid from the custom params.
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        // When a scheme pk is given, its stored reportformid replaces the custom param; without a
        // pk, whatever value the opener passed is used as it is.
        if (pkId != null) {
            // Parsing through String.valueOf accepts a pk held either as a number or as a string.
            DynamicObject shareSchemeObj = SalaryRptService.queryRptDisplaySchemeObj(Long.parseLong(String.valueOf(pkId)));
            if (shareSchemeObj != null) {
                this.getView().getFormShowParameter().setCustomParam("reportformid", shareSchemeObj.getString("reportformid"));

            }
        }


    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks up node clicks on the scheme tree, checks on the column tree, Enter on both search
        // boxes, and clicks on the scheme-management and add controls.
        super.registerListener(e);
        TreeView schmTreeView = getView().getControl("schmtreeview");
        schmTreeView.addTreeNodeClickListener(this);
        TreeView treeView = getView().getControl("treeviewap");
        treeView.addTreeNodeCheckListener(this);
        Search treeColumnSearch = getView().getControl("treesearchap");
        treeColumnSearch.addEnterListener(this);
        Search listColumnSearch = getView().getControl("columnsearchap");
        listColumnSearch.addEnterListener(this);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnedit", "btndelete", "btncopy", "btnimportscheme");
        this.addClickListeners(BTN_CANCEL, BTN_SAVE, BTN_APPLY);
        this.addClickListeners("btn_addcolumn", "btn_removecolumn");
        // All five of these controls start the same add-scheme flow in click.
        this.addClickListeners("flexadd", "flexaddleft", "vectoradd", "flexaddright", "labeladd");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The column tree is built first because buildSchmTree may call refreshDisplaySchm, which
        // loads a scheme into the view.
        buildLeftTree();
        buildSchmTree();
    }

    /**
     * Lists the personal schemes for the report and rebuilds the scheme tree. If there are none,
     * it clears the page and offers to add or import a scheme. The node to load is the page-cache
     * selectNode value, which is set after add, copy or import; failing that, the first scheme is
     * used when no pk is loaded. The chosen node is loaded unless it is already the current pk.
     * Example: selectNode is "42" after a copy and the pk is 7, so scheme 42 is loaded.
     */
    private void buildSchmTree() {
        String reportFormId = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
        DynamicObject[] userSchms = SalaryRptService.queryPersonalScheme(reportFormId);
        TreeView schmTreeView = this.getView().getControl("schmtreeview");
        if (userSchms == null || userSchms.length == 0) {
            clearPageData();
            openConfirmPage();
            return;
        }
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        String waitSelectNodeId = this.getPageCache().get("selectNode");
        List<TreeNode> schmNodes = new ArrayList<>(userSchms.length);
        for (DynamicObject schm : userSchms) {
            Long id = schm.getLong("id");
            String name = schm.getString("name");
            TreeNode rootNode = new TreeNode("", String.valueOf(id), name);
            schmNodes.add(rootNode);
            // Only the first scheme can become the default choice, because once this assigns a
            // value the check fails for every later row.
            if (waitSelectNodeId == null && pkId == null) {
                waitSelectNodeId = rootNode.getId();
            }
        }
        schmTreeView.deleteAllNodes();
        schmTreeView.addNodes(schmNodes);
        // Caches the serialized scheme nodes; clearPageData removes this entry when no scheme
        // exists.
        this.getPageCache().put("schmNodes", SerializationUtils.serializeToBase64(schmNodes));
        // Compares the string node id with the pk object as it stands; the reload is skipped only
        // when they are equal.
        if (waitSelectNodeId != null && !waitSelectNodeId.equals(pkId)) {
            refreshDisplaySchm(waitSelectNodeId);
        }
    }

    private void openConfirmPage() {
        // Opens a modal confirm form that carries the no-scheme message; its close returns to
        // closedCallBack under EVENT_ADDORIMPORT.
        String confirmTip = ResManager.loadKDString("当前没有可用方案，请新建方案或者引入方案。", "SalaryDisplaySchemeRpt_2", "swc-hsas-formplugin");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_confirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("message", confirmTip);
        CloseCallBack callBack = new CloseCallBack(this, EVENT_ADDORIMPORT);
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    private void tipAddOrImport(Map<String, Object> returnData) {
        // Null return data means the confirm page was closed without a choice, so nothing happens.
        if (returnData == null) {
            return;
        }
        // An option of add opens the new-scheme dialog, import opens the shared-scheme list, and
        // any other value is ignored.
        String result = MapUtils.getString(returnData, "option");
        switch (result) {
            case "add":
                addDisplayScheme();
                break;
            case "import":
                importSchemeF7();
                break;
            default:
                break;
        }
    }

    /**
     * 清空界面数据
     */
    private void clearPageData() {
        TreeView schmTreeView = this.getView().getControl("schmtreeview");
        TreeView treeView = this.getView().getControl("treeviewap");
        // Empties both trees, resets their checked state, deletes every grid row, resets both
        // search boxes and drops the cached scheme nodes, leaving the page as it is when no scheme
        // exists.
        schmTreeView.deleteAllNodes();
        treeView.deleteAllNodes();
        // Unchecks the ids still recorded in the column tree's state, since deleting the nodes is
        // done before this.
        treeView.uncheckNodes(treeView.getTreeState().getCheckedNodeIds());
        this.getModel().deleteEntryData("entryentity");
        clearSearchKey();
        this.getPageCache().remove("schmNodes");
    }

    @Override
    public void afterBindData(EventObject e) {
        // The left scheme panel is collapsed unless the opener passed any non-null schmview_hide
        // custom param.
        String schmViewShrink = (String) this.getView().getFormShowParameter().getCustomParam("schmview_hide");
        if (schmViewShrink == null) {
            SplitContainer splitContainer = this.getView().getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left, true);
        }

        TreeView treeView = this.getView().getControl("schmtreeview");
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        // With a loaded scheme, focuses its node in the scheme tree and appends any required
        // report column that the scheme lacks.
        if (pkId != null) {
            // The node has no text because it serves only to name the id to focus.
            TreeNode focusNode = new TreeNode("", String.valueOf(pkId), null);
            treeView.focusNode(focusNode);
            checkSpecialColumn();
        }

        String reportFormId = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
        // Reports other than the summary report have no dimension setting, so the isdimension
        // column and the column-tree label tips are hidden.
        if (!"hsas_salarysumrpt".equals(reportFormId)) {
            this.getView().setVisible(Boolean.FALSE, "isdimension");
            Label label = (Label) this.getControl("label_columntree");
            label.hideTips();
        }

        // Called last so the service sees the grid after any required columns have been appended.
        SalaryRptService.refreshSecondaryHeaderByFreeze(this.getView());


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Selected row indexes; moveUp and moveDown treat the first and last entries as the top
        // and bottom of the selection.
        int[] rows = entryGrid.getSelectRows();
        // lblsort is not in ENTRY_OP, so sorting proceeds with no selection and sort checks the
        // row count itself.
        if (ENTRY_OP.contains(key) && rows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "SalaryDetailDisplaySchemeRpt_7", "swc-hsas-formplugin"));
            return;
        }
        switch (key) {
            case "lblmoveup":
                moveUp(rows);
                break;
            case "lblmoveto":
                moveTo(rows);
                break;
            case "lblmovedown":
                moveDown(rows);
                break;
            case "lblsort":
                sort(rows);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Nothing is done without an operation result; failed operations are also ignored.
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess()) {
            switch (args.getOperateKey()) {
                case "save":
                    // After a successful save, a scheme saved as default makes the service clear
                    // the default flag on the report's other schemes; the scheme is then reloaded
                    // by id so the view shows its stored state.
                    Long id = (Long) this.getModel().getValue("id");
                    Boolean isDefaultScheme = (Boolean) this.getModel().getValue("defaultscheme");
                    // 处理个人方案是否默认方案
                    if (Boolean.TRUE.equals(isDefaultScheme)) {
                        String reportFormId = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
                        SalaryRptService.cancelOtherDefaultScheme(reportFormId, id);
                    }
                    refreshDisplaySchm(String.valueOf(id));
                    break;
                case "do_addcolumn":
                    // Adding and removing columns between the column tree and the grid are
                    // delegated to the service once the operation succeeds.
                    SalaryRptService.addColumn(this.getView());
                    break;
                case "do_removecolumn":
                    SalaryRptService.removeColumn(this.getView());
                    break;
                default:
                    break;
            }
        }


    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        Search search = (Search) searchEnterEvent.getSource();
        String key = search.getKey();
        // Dispatches by the search control's key: treesearchap searches the column tree and
        // columnsearchap searches the grid's field names.
        if ("treesearchap".equals(key)) {
            SalaryRptService.searchTreeNode(searchText, this.getView(), true);
        } else if ("columnsearchap".equals(key)) {
            SalaryRptService.searchFieldName(searchText, this.getView());
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();

        // Only a change to a row's freeze flag needs handling here.
        switch (fieldKey) {
            case "freeze":
                columnFreeze(e);
                break;
            default:
                break;
        }

    }

    private void columnFreeze(PropertyChangedArgs e) {
        // Ignores freeze toggles while the page cache key importShareScheme holds a value;
        // importSchemeF7 sets that key.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String cacheValue = pageCache.get("importShareScheme", String.class);
        if (SWCStringUtils.isNotEmpty(cacheValue)) {
            return;
        }
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
        // Only the first change in the set is read, and its new value and row index decide whether
        // the service freezes or unfreezes at that row.
        ChangeData changeData = e.getChangeSet()[0];
        boolean isFreeze = (Boolean) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        if (isFreeze) {
            //freeze
            SalaryRptService.freeze(entryEntities, rowIndex, this.getView());
        } else {
            //unfreeze
            SalaryRptService.unFreeze(entryEntities, rowIndex, this.getView());
        }
    }

    /**
     * 初始化树
     */
    private void buildLeftTree() {
        // Builds the column tree only when a scheme is loaded. The summary report uses
        // hsas_salarysumrptquery and every other report uses hsas_caltablereportquery. The query's
        // select fields are grouped into entity nodes, then the salary-item nodes are added.
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        if (showParameter.getPkId() == null) {
            return;
        }
        TreeView treeView = this.getView().getControl("treeviewap");
        String reportFormId = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
        String pageQuery = "hsas_caltablereportquery";
        if ("hsas_salarysumrpt".equals(reportFormId)) {
            pageQuery = "hsas_salarysumrptquery";
        }
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(pageQuery);
        List<QuerySelectField> fields = queryEntityType.getSelectFields();
        List<QueryEntityTreeNode> queryEntityList = convertListType(fields);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(pageQuery);
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainType, queryEntityList);
        parameter.setIncludePKField(true);
        buildBillTreeNodes(treeView, parameter);
        // Resets the dirty flag so that building the tree does not count as an unsaved user change
        // for checkDataChange.
        this.getModel().setDataChanged(false);

    }

    /**
     * Builds the salary-item branch of the column tree. The root has id hsbs_salaryitem, each
     * category node has id type_<typeId>, and each item has id item_<id>. The service is asked for
     * amount and num items, and also for text and date items when the report is not the summary
     * report. Example: rows (id 5, type 2), (id 5, type 2), (id 6, type 2) give one node type_2
     * with children item_5 and item_6.
     */
    private List<TreeNode> assembleSalaryItemTreeNode() {
        String reportFormId = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
        List<String> types = new ArrayList<>(1);
        types.add("amount");
        types.add("num");
        if (!"hsas_salarysumrpt".equals(reportFormId)) {
            types.add("text");
            types.add("date");
        }
        DataSet salaryItem = SalaryRptService.getSalaryItem(this.getView(), types, reportFormId);
        List<TreeNode> treeNodes = Lists.newArrayListWithExpectedSize(10);
        // 类别一级树
        Map<Long, List<TreeNode>> salaryItemTreeNodeMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, String> salaryItemTypeMap = Maps.newHashMapWithExpectedSize(16);
        TreeNode leafNode = null;
        // 去重薪资项目重复数据
        Set<Long> idSet = new HashSet<>(16);
        for (Row row : salaryItem) {
            Long id = row.getLong("id");
            // The data set can hold an item more than once; only the first row for each id makes a
            // node.
            if (!idSet.add(id)) {
                continue;
            }
            Long salaryItemTypeId = row.getLong("salaryitemtypeid");
            String dataShowType = row.getString("datatype.showtype");
            salaryItemTypeMap.put(salaryItemTypeId, row.getString("salaryitemtypename"));
            List<TreeNode> leafTreeNodes = salaryItemTreeNodeMap.get(salaryItemTypeId);
            if (leafTreeNodes == null) {
                leafTreeNodes = Lists.newArrayListWithExpectedSize(10);
                salaryItemTreeNodeMap.put(salaryItemTypeId, leafTreeNodes);
            }
            // The data show type goes into the node's fourth argument, and the parent id points at
            // the category node created after the loop.
            leafNode = new TreeNode("type_" + salaryItemTypeId, "item_" + id, row.getString("name"), dataShowType);
            leafNode.setLeaf(true);
            leafTreeNodes.add(leafNode);
        }
        // The data set is closed only after the whole iteration.
        salaryItem.close();
        // Categories come out in HashMap order, not query order; each category node is followed by
        // its items in the flat list.
        salaryItemTreeNodeMap.forEach((typeId, leafNodes) -> {
            String salaryItemTypeName = salaryItemTypeMap.get(typeId);
            TreeNode secondaryTreeNode = new TreeNode("hsbs_salaryitem", "type_" + typeId, salaryItemTypeName);
            treeNodes.add(secondaryTreeNode);
            treeNodes.addAll(leafNodes);
        });
        String salaryItemColumnRes = ResManager.loadKDString("薪酬项目", "SalaryDetailDisplaySchemeRpt_34", "swc-hsas-formplugin");
        // The root caption differs for the summary report.
        if ("hsas_salarysumrpt".equals(reportFormId)) {
            salaryItemColumnRes = ResManager.loadKDString("汇总数据", "SalaryDetailDisplaySchemeRpt_28", "swc-hsas-formplugin");
        }
        // The root is added last; buildTreeHierarchy resolves parents through an id map, so list
        // order does not matter.
        TreeNode salaryItemNode = new TreeNode("", "hsbs_salaryitem", salaryItemColumnRes);
        treeNodes.add(salaryItemNode);
        return treeNodes;
    }

    private List<TreeNode> assembleSalaryItemTreeNodeText() {
        List<TreeNode> treeNodes = Lists.newArrayListWithExpectedSize(10);
        String reportFormId = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
        // Only the summary report gets this separate text and date branch; every other report gets
        // an empty list here and receives those types in assembleSalaryItemTreeNode instead.
        if (!"hsas_salarysumrpt".equals(reportFormId)) {
            return treeNodes;
        }
        List<String> types = new ArrayList<>(2);
        types.add("text");
        types.add("date");
        DataSet salaryItem = SalaryRptService.getSalaryItem(this.getView(), types, reportFormId);
        // 类别一级树
        Map<Long, List<TreeNode>> salaryItemTreeNodeMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, String> salaryItemTypeMap = Maps.newHashMapWithExpectedSize(16);
        TreeNode leafNode = null;
        // 去重薪资项目重复数据
        Set<Long> idSet = new HashSet<>(16);
        for (Row row : salaryItem) {
            Long id = row.getLong("id");
            if (!idSet.add(id)) {
                continue;
            }
            Long salaryItemTypeId = row.getLong("salaryitemtypeid");
            String dataShowType = row.getString("datatype.showtype");
            salaryItemTypeMap.put(salaryItemTypeId, row.getString("salaryitemtypename"));
            List<TreeNode> leafTreeNodes = salaryItemTreeNodeMap.get(salaryItemTypeId);
            if (leafTreeNodes == null) {
                leafTreeNodes = Lists.newArrayListWithExpectedSize(10);
                salaryItemTreeNodeMap.put(salaryItemTypeId, leafTreeNodes);
            }
            // Categories here use the prefix text_type_ so they cannot share an id with the type_
            // categories of the numeric branch.
            leafNode = new TreeNode("text_type_" + salaryItemTypeId, "item_" + id, row.getString("name"), dataShowType);
            leafNode.setLeaf(true);
            leafTreeNodes.add(leafNode);
        }
        salaryItem.close();
        salaryItemTreeNodeMap.forEach((typeId, leafNodes) -> {
            String salaryItemTypeName = salaryItemTypeMap.get(typeId);
            TreeNode secondaryTreeNode = new TreeNode("hsbs_salaryitem_text_nodeid", "text_type_" + typeId, salaryItemTypeName);
            treeNodes.add(secondaryTreeNode);
            treeNodes.addAll(leafNodes);
        });
        String salaryItemColumnRes = ResManager.loadKDString("薪酬项目", "SalaryDetailDisplaySchemeRpt_6", "swc-hsas-formplugin");
        // Root of the text branch; since it has an empty parent id, buildTreeHierarchy places it
        // under the summary-dimension root.
        TreeNode salaryItemNode = new TreeNode("", "hsbs_salaryitem_text_nodeid", salaryItemColumnRes);
        treeNodes.add(salaryItemNode);
        return treeNodes;
    }


    /**
     * Builds the flat node list from three sources: query entities under billheadnode, then text
     * salary items, then numeric salary items. It indexes the list by id, caches that index as
     * tree for clearSearchKey, links parents and children, and shows the roots, which are also
     * cached as rootnode.
     */
    private void buildBillTreeNodes(TreeView treeView, QueryEntityTreeBuildParameter parameter) {
        List<TreeNode> treeNodes = Lists.newArrayListWithExpectedSize(10);
        treeNodes.addAll(createNode(parameter.getQueryEntityList(), "billheadnode"));
        treeNodes.addAll(assembleSalaryItemTreeNodeText());
        treeNodes.addAll(assembleSalaryItemTreeNode());
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // On duplicate ids the later node wins, so a numeric salary-item node replaces a text one
        // with the same id.
        Map<String, TreeNode> treeNodeMap = treeNodes.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity(), (entity1, entity2) -> entity2));
        pageCache.put("tree", SerializationUtils.serializeToBase64(treeNodeMap));

        List<TreeNode> rootNodes = buildTreeHierarchy(treeNodes, treeNodeMap);
        treeView.deleteAllNodes();
        treeView.addNodes(rootNodes);
        pageCache.put("rootnode", SerializationUtils.serializeToBase64(rootNodes));
    }

    /**
     * Attaches each node to its parent found in the id map; a node whose parent is not in the map
     * becomes top-level. Summary report: a new root billheadnode holds every parentless node
     * except hsbs_salaryitem, which stays top-level. Other reports: each parentless node becomes a
     * root with an empty parent id. Example: the query entity nodes carry parent billheadnode,
     * which is not in the map, so for the summary report they end up under the new root.
     */
    private List<TreeNode> buildTreeHierarchy(List<TreeNode> treeNodes, Map<String, TreeNode> nodeMap) {
        List<TreeNode> rootNodes = new ArrayList<>(10);
        String reportFormId = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
        String rootNodeRes = ResManager.loadKDString("汇总维度", "SalaryDetailDisplaySchemeRpt_26", "swc-hsas-formplugin");
        TreeNode rootNode = new TreeNode("", "billheadnode", rootNodeRes);
        rootNode.setIsOpened(true);
        // The summary-dimension root is listed only for the summary report; for other reports it
        // is created but never shown.
        if ("hsas_salarysumrpt".equals(reportFormId)) {
            rootNodes.add(rootNode);
        }

        treeNodes.forEach(treeNode -> {
            TreeNode parentNode = nodeMap.get(treeNode.getParentid());
            if (parentNode == null) {
                if ("hsas_salarysumrpt".equals(reportFormId)) {
                    if ("hsbs_salaryitem".equals(treeNode.getId())) {
                        rootNodes.add(treeNode);
                    } else {
                        treeNode.setParentid(rootNode.getId());
                        rootNode.addChild(treeNode);
                    }
                } else {
                    treeNode.setParentid("");
                    rootNodes.add(treeNode);
                }
            } else {
                parentNode.addChild(treeNode);
            }
        });
        return rootNodes;
    }

    /**
     * Converts the query-entity hierarchy into tree nodes depth first, so each node's descendants
     * are added to the list before the node itself. Each node's parent id is the alias of the
     * entity above it, or the given parentId for the top level. Example: alias hsas_person.name is
     * made a leaf because it contains a dot, while alias hsas_person stays expandable.
     */
    private List<TreeNode> createNode(List<QueryEntityTreeNode> queryEntityList, String parentId) {
        List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(10);
        List<QueryEntityTreeNode> nextNodes = null;
        String nameRes = ResManager.loadKDString(".名称", "SalaryDetailDisplaySchemeRpt_1", "swc-hsas-formplugin");
        String positionRes = ResManager.loadKDString(".职位名称", "SalaryDetailDisplaySchemeRpt_3", "swc-hsas-formplugin");
        String schemeRes = ResManager.loadKDString(".方案名称", "SalaryDetailDisplaySchemeRpt_4", "swc-hsas-formplugin");
        if (queryEntityList != null) {
            for (QueryEntityTreeNode queryEntity : queryEntityList) {
                nextNodes = queryEntity.getChildList();
                String displayName = queryEntity.getEntityName();
                // Removes the three localized name suffixes loaded above from the display name.
                displayName = displayName.replace(nameRes, "").replace(positionRes, "").replace(schemeRes, "");
                if (nextNodes != null) {
                    List<TreeNode> childNode = createNode(nextNodes, queryEntity.getEntityAlias());
                    nodes.addAll(childNode);
                }
                TreeNode queryentityNode = new TreeNode(parentId, queryEntity.getEntityAlias(), displayName);
                if (queryentityNode.getId().split("\\.").length > 1) {
                    queryentityNode.setLeaf(true);
                }
                nodes.add(queryentityNode);
            }
        }
        return nodes;
    }

    /**
     * Groups the query's select fields into first-level nodes taken from the service, then one
     * second-level node per page, then one child per field. A field's page is the part of its
     * alias before the first dot when the alias contains an underscore, and main otherwise.
     * Example: alias hsas_person.name with display name Person.Name gives page hsas_person,
     * second-level name Person and child name Name. Alias id keeps page main and its full display
     * name.
     */
    private List<QueryEntityTreeNode> convertListType(List<QuerySelectField> list) {
        List<QueryEntityTreeNode> firstList = Lists.newArrayListWithExpectedSize(10);
        Map<String, List<QueryEntityTreeNode>> pages = Maps.newHashMapWithExpectedSize(16);
        Set<String> pageSet = Sets.newHashSetWithExpectedSize(16);
        Map<String, QueryEntityTreeNode> queryEntityTreeNodeMap = SalaryRptService.buildQueryEntityFirstTreeNode();
        for (QuerySelectField querySelectField : list) {
            String page = "main";
            String secondName = ResManager.loadKDString("薪资核算", "SalaryDetailDisplaySchemeRpt_0", "swc-hsas-formplugin");
            String name = querySelectField.getDisplayName();
            if (querySelectField.getAlias().contains("_")) {
                page = querySelectField.getAlias().split("\\.")[0];
                secondName = querySelectField.getDisplayName().split("\\.")[0];
                // secondName is matched literally here, so regex metacharacters in it do not
                // change what gets removed.
                name = name.replaceFirst(Pattern.quote(secondName) + "\\.", "");
            }
            // The first field of each page creates that page's second-level node. If the relation
            // map leads to no first-level node, the page is forgotten again and every field of
            // that page is skipped.
            if (pageSet.add(page)) {
                String firstKey = SalaryRptService.getRelationMap().get(page);
                QueryEntityTreeNode firstEntityTreeNode = queryEntityTreeNodeMap.get(firstKey);
                if (firstEntityTreeNode == null) {
                    pageSet.remove(page);
                    continue;
                }
                List<QueryEntityTreeNode> secondList = firstEntityTreeNode.getChildList();
                if (secondList == null) {
                    // Existing children of the first-level node are kept, so several pages that
                    // map to the same first-level node become siblings.
                    secondList = Lists.newArrayListWithExpectedSize(10);
                }
                List<QueryEntityTreeNode> queryList = Lists.newArrayListWithExpectedSize(10);
                QueryEntityTreeNode secondEntityTreeNode = new QueryEntityTreeNode();
                secondEntityTreeNode.setEntityNumber(querySelectField.getId());
                secondEntityTreeNode.setEntityAlias(page);
                secondEntityTreeNode.setEntityName(secondName);
                // 获取财务报表模板二级树名称
                QueryColumnEntity fieldAttr = SalaryRptService.getSelectFieldAtt(page);
                // A configured field attribute for the page replaces the derived second-level name
                // with its local name.
                if (fieldAttr != null) {
                    secondEntityTreeNode.setEntityName(fieldAttr.getSelectFieldLocalName());
                }
                secondEntityTreeNode.setChildList(queryList);
                secondList.add(secondEntityTreeNode);
                pages.put(page, queryList);
                firstEntityTreeNode.setChildList(secondList);
                // Several pages can map to one first-level node, so it is listed only once.
                if (!firstList.contains(firstEntityTreeNode)) {
                    firstList.add(firstEntityTreeNode);
                }
            }
            List<QueryEntityTreeNode> queryList = pages.get(page);
            QueryEntityTreeNode childEntityTreeNode = new QueryEntityTreeNode();
            childEntityTreeNode.setEntityNumber(querySelectField.getId());
            childEntityTreeNode.setEntityAlias(querySelectField.getAlias());
            childEntityTreeNode.setEntityName(name);
            // 获取财务报表模板字段名称
            QueryColumnEntity fieldAttr = SalaryRptService.getSelectFieldAtt(childEntityTreeNode.getEntityAlias());
            // A configured field attribute supplies a localized field name in place of the derived
            // one.
            if (fieldAttr != null) {
                childEntityTreeNode.setEntityName(ResManager.loadKDString(fieldAttr.getSelectFieldName(), fieldAttr.getResourceID(), fieldAttr.getSystemType()));
            }
            queryList.add(childEntityTreeNode);
        }
        return firstList;
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        BaseView view = (BaseView) this.getView();
        BaseShowParameter showParameter = (BaseShowParameter) view.getFormShowParameter();
        String nodeId = (String) evt.getNodeId();
        TreeView treeView = (TreeView) evt.getSource();
        // Only the scheme tree is handled; clicking an empty id or the scheme already loaded does
        // nothing.
        if (SWCStringUtils.equals(treeView.getKey(), "schmtreeview")) {
            if (StringUtils.isEmpty(nodeId) || nodeId.equals(showParameter.getPkId())) {
                return;
            }
            // Clears selectNode so a later buildSchmTree does not jump back, and stores the
            // clicked id as waitNodeId for the confirm path. With no unsaved changes the scheme
            // loads at once; otherwise confirmCallBack loads it after the user agrees.
            this.getPageCache().remove("selectNode");
            this.getPageCache().put("waitNodeId", nodeId);
            if (!checkDataChange(CHECKDATACHANGE_TREE)) {
                refreshDisplaySchm(nodeId);
            }
        }
    }

    private void refreshDisplaySchm(String schmId) {
        BaseView view = (BaseView) this.getView();
        BaseShowParameter showParameter = (BaseShowParameter) view.getFormShowParameter();
        // Points the show parameter at the new scheme in edit status and caches it before load, so
        // later requests read the new pk.
        showParameter.setPkId(schmId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setBillStatus(BillOperationStatus.EDIT);
        view.cacheFormShowParameter();
        view.load(schmId);
        // Search text and column-tree checks from the previous scheme are cleared after loading.
        clearSearchKey();
    }

    /**
     * 清除搜索框和树节点的选中状态
     */
    private void clearSearchKey() {
        // Resets the column-tree search text and then unchecks every node recorded in the cached
        // tree index. The index is absent until buildLeftTree has run, and then no unchecking is
        // done. The grid search text is reset last.
        Search treeSearch = this.getView().getControl("treesearchap");
        treeSearch.setSearchKey("");
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String cacheTreeNodeStr = pageCache.get("tree", String.class);
        if (cacheTreeNodeStr != null) {
            Map<String, TreeNode> nodeMap = SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
            List<String> nodeIds = new ArrayList<>(nodeMap.size());
            for (Map.Entry<String, TreeNode> node : nodeMap.entrySet()) {
                nodeIds.add(node.getValue().getId());
            }
            TreeView treeView = this.getView().getControl("treeviewap");
            treeView.uncheckNodes(nodeIds);
        }
        Search columnSearch = this.getView().getControl("columnsearchap");
        columnSearch.setSearchKey("");
    }

    // 补齐报表必需的字段列
    private void checkSpecialColumn() {
        // Collects the field values already in the grid. The detail report needs employee number,
        // name and payroll task name; the summary report needs the person count. Missing ones are
        // appended at the end of the grid. Example: a detail scheme holding only hsas_person.name
        // gets rows for hsas_person.empnumber and hsas_calpayrolltask.name.
        IDataModel model = getModel();
        DynamicObjectCollection entryEntities = model.getEntryEntity("entryentity");
        Set<String> set = new HashSet<>(3);
        for (DynamicObject entity : entryEntities) {
            set.add(entity.getString("fieldvalue"));
        }
        String reportFormId = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
        String fieldName = null;
        if ("hsas_salarydetailrpt".equals(reportFormId)) {
            if (!set.contains("hsas_person.empnumber")) {
                fieldName = ResManager.loadKDString("人员编号", "SalaryDetailDisplaySchemeRpt_32", "swc-hsas-formplugin");
                addSpecialColunm(fieldName, "hsas_person.empnumber", "hsas_person");
            }
            if (!set.contains("hsas_person.name")) {
                fieldName = ResManager.loadKDString("姓名", "SalaryDetailDisplaySchemeRpt_31", "swc-hsas-formplugin");
                addSpecialColunm(fieldName, "hsas_person.name", "hsas_person");
            }
            if (!set.contains("hsas_calpayrolltask.name")) {
                fieldName = ResManager.loadKDString("核算任务名称", "MonthDeptSalarySumFormRpt_16", "swc-hsas-formplugin");
                addSpecialColunm(fieldName, "hsas_calpayrolltask.name", "hsas_calpayrolltask");
            }
        }
        if ("hsas_salarysumrpt".equals(reportFormId) && !set.contains("personnum")) {
            fieldName = ResManager.loadKDString("人数", "SalaryDetailDisplaySchemeRpt_30", "swc-hsas-formplugin");
            addSpecialColunm(fieldName, "personnum", "personnum");
        }
    }

    private void addSpecialColunm(String fieldName, String fieldValue, String fieldGroup) {
        IDataModel model = getModel();
        // Creates a new row at the end, fills name, value and group, then copies width, alignment,
        // alias, type and dimension flag from the service's attribute for the field value.
        int detailIndex = model.createNewEntryRow("entryentity");
        model.setValue("fieldname", fieldName, detailIndex);
        model.setValue("fieldvalue", fieldValue, detailIndex);
        model.setValue("fieldgroup", fieldGroup, detailIndex);

        QueryColumnEntity fieldAttr = SalaryRptService.getSelectFieldAtt(fieldValue);
        model.setValue("columnwidth", fieldAttr.getColumnWidth(), detailIndex);
        model.setValue("alignment", fieldAttr.getAlignment(), detailIndex);
        model.setValue("fieldalias", fieldAttr.getFieldAlias(), detailIndex);
        model.setValue("fieldtype", fieldAttr.getFieldType(), detailIndex);
        model.setValue("isdimension", fieldAttr.getIsDimension(), detailIndex);
    }

    private boolean moveUp(int[] rows) {
        // Blocks the move when the first selected row is already at the top.
        if (rows[0] == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("已到达顶部。", "SalaryDetailDisplaySchemeRpt_8", "swc-hsas-formplugin"));
            return false;
        }
        getModel().moveEntryRowsUp("entryentity", rows);
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("entryentity");
        // After the move, finds the frozen row with the highest seq, the last frozen column.
        DynamicObject lastFreezedCol = entryEntities.stream().filter(entryEntity ->
                Boolean.TRUE.equals(entryEntity.getBoolean("freeze"))).sorted(Comparator.comparingInt((DynamicObject entity) -> entity.getInt("seq")).reversed()).findFirst().orElse(null);
        if (lastFreezedCol == null) {
            return true;
        }
        // 上移最后一列冻结列，需要前一列也要变成冻结列，否则不符合
        int index = lastFreezedCol.getInt("seq") - 1;
        // Values are written straight onto the entry objects between beginInit and endInit rather
        // than through setValue, and each changed cell is pushed to the client with updateView.
        this.getModel().beginInit();
        for (int i = 0; i <= index; i++) {
            entryEntities.get(i).set("freeze", Boolean.TRUE);
            entryEntities.get(i).set("secondaryheader", null);
            this.getView().setEnable(Boolean.FALSE, i, "secondaryheader");
            this.getView().updateView("freeze", i);
            this.getView().updateView("secondaryheader", i);
        }
        this.getModel().endInit();
        return true;
    }

    private boolean moveDown(int[] rows) {
        int size = getModel().getEntryRowCount("entryentity");
        // Blocks the move when the last selected row is already the bottom row.
        if (rows[rows.length - 1] == size - 1) {
            this.getView().showTipNotification(ResManager.loadKDString("已到达底部。", "SalaryDetailDisplaySchemeRpt_9", "swc-hsas-formplugin"));
            return false;
        }
        getModel().moveEntryRowsDown("entryentity", rows);
        DynamicObjectCollection movedEntryEntities = getModel().getEntryEntity("entryentity");
        // After the move, finds the unfrozen row with the lowest seq, where the unfrozen part of
        // the grid starts.
        DynamicObject firstUnFreezedCol = movedEntryEntities.stream().filter(entryEntity ->
                Boolean.FALSE.equals(entryEntity.getBoolean("freeze"))).sorted(Comparator.comparingInt(entity -> entity.getInt("seq"))).findFirst().orElse(null);
        if (firstUnFreezedCol == null) {
            return true;
        }
        // 下移第一列非冻结列
        int index = firstUnFreezedCol.getInt("seq") - 1;
        this.getModel().beginInit();
        for (int i = index; i < size; i++) {
            DynamicObject entryObj = movedEntryEntities.get(i);
            if (entryObj.getBoolean("freeze")) {
                entryObj.set("freeze", Boolean.FALSE);
                this.getView().setEnable(Boolean.TRUE, i, "secondaryheader");
                this.getView().updateView("freeze", i);
            }
        }
        this.getModel().endInit();

        return true;
    }

    private boolean isSelectedData(int[] rowIndexs) {
        // Shows a tip and returns false when no row is selected.
        if (rowIndexs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择操作的数据。", "SalaryDetailDisplaySchemeRpt_12", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

    private boolean moveTo(int[] rows) {
        boolean isSelected = isSelectedData(rows);
        if (!isSelected) {
            return false;
        }
        // Moving to a position works on exactly one row. The dialog's close comes back as
        // handleMoveToCallback, which reads the selection again at that point.
        if (rows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "SalaryDetailDisplaySchemeRpt_13", "swc-hsas-formplugin"));
            return false;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calcolumnmove");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("报表显示方案移动弹框", "SalaryDetailDisplaySchemeRpt_14", "swc-hsas-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "handleMoveToCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
        return true;
    }

    private boolean sort(int[] rows) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Sorting needs at least one grid row; the sort dialog's result comes back as
        // handleSortCallback.
        if (entryEntity.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加数据。", "SalaryDetailDisplaySchemeRpt_15", "swc-hsas-formplugin"));
            return false;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryrptfieldsort");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "handleSortCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        // Routes each dialog's close by its action id. Handlers that check their return data for
        // null treat null as a cancelled dialog.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "handleMoveToCallback":
                // The rows from itemClick are not kept, so the current grid selection is read from
                // the client state; the single selected row is the one to move.
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                int[] rows = proxy.getEntryState("entryentity").getSelectedRows();
                Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                SalaryRptService.moveToSpecLocation(returnData, rows[0], this.getView());
                break;
            case "handleSortCallback":
                returnData = (Map<String, Object>) evt.getReturnData();
                SalaryRptService.setSortColumn(returnData, this.getView());
                break;
            case "hsas_salaryrptdisplayschm":
                // 选择方案进行引入操作后关闭返回
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
                setShareSchemeAfterSelectedOne(selectedRows);
                break;
            case "addSchemeNameAndDesc":
                // 新增方案添加名称描述
                Map<String, Object> returnDataAdd = (Map<String, Object>) evt.getReturnData();
                setDisplaySchemeBaseInfoAfterAdd(returnDataAdd);
                break;
            case "editDisplayScheme":
                // 编辑方案命名描述
                returnData = (Map<String, Object>) evt.getReturnData();
                setDisplaySchemeBaseInfoAfterEdit(returnData);
                break;
            case "copyDisplayScheme":
                // 复制方案操作
                returnData = (Map<String, Object>) evt.getReturnData();
                copyDisplayScheme(returnData);
                break;
            case "importDisplayScheme":
                // 引入方案选择命名描述
                returnData = (Map<String, Object>) evt.getReturnData();
                importShareSchemeAfterSetName(returnData);
                break;
            case EVENT_ADDORIMPORT:
                // 提示窗口选择予以回调
                returnData = (Map<String, Object>) evt.getReturnData();
                tipAddOrImport(returnData);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Add and import first pass through checkDataChange; when it prompts, the matching
        // CHECKDATACHANGE id resumes the action in confirmCallBack. Edit, delete and copy run
        // directly, and copy does its own dirty check.
        switch (key) {
            case "flexadd":
            case "flexaddleft":
            case "vectoradd":
            case "flexaddright":
            case "labeladd":
                if (!checkDataChange(CHECKDATACHANGE_ADD)) {
                    addDisplayScheme();
                }
                break;
            case "btnedit":
                editDisplayScheme();
                break;
            case "btndelete":
                deleteDisplayScheme();
                break;
            case "btncopy":
                copyDisplaySchemeShowForm();
                break;
            case "btnimportscheme":
                if (!checkDataChange(CHECKDATACHANGE_IMPORT)) {
                    importSchemeF7();
                }
                break;
            default:
                break;
        }
    }

    private void deleteDisplayScheme() {
        // Requires a loaded scheme, re-reads it from storage, and refuses to delete a scheme
        // flagged as default or shared.
        if (!checkSelectedSchm()) {
            return;
        }
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String pkId = String.valueOf(showParameter.getPkId());
        DynamicObject dyObj = SalaryRptService.querySalaryDetailRptScheme(Long.parseLong(pkId));
        if (dyObj != null && (dyObj.getBoolean("defaultscheme") || dyObj.getBoolean("sharescheme"))) {
            String warnTip = ResManager.loadKDString("该显示方案为默认方案或共享方案，不允许删除。", "SalaryDetailRptSchemePlugin_2", "swc-hsas-formplugin");
            this.getView().showTipNotification(warnTip);
            return;
        }
        // The pk is kept in the page cache because the confirm answer arrives in a later callback.
        this.getPageCache().put("pkId", pkId);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(EVENT_DELETE, this);
        String confirmTip = ResManager.loadKDString("删除选中后的1条方案后将无法恢复 确定要删除该方案吗？", "SalaryDetailRptSchemePlugin_3", "swc-hsas-formplugin");
        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
    }

    private boolean checkSelectedSchm() {
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        // A null pk means no scheme is loaded; the tip asks the user to pick or add one.
        if (pkId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案或者新增方案后再操作。", "SalaryDetailDisplaySchemeRpt_21", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

    private void copyDisplaySchemeShowForm() {
        if (!checkSelectedSchm()) {
            return;
        }
        // With unsaved changes the user is asked first. On Yes, confirmCallBack removes an empty
        // scheme record, clears the dirty flag and calls this method again.
        if (this.getModel().getDataChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接复制并切换方案？若不保存，将丢失这些更改。", "SalaryDisplaySchemeRpt_0", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copyDisplaySchemeDataChanged"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryrptsharescheme");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "copyDisplayScheme"));
        IBillModel dataModel = (IBillModel) this.getModel();
        // Reads the scheme again by the model's pk; if it no longer exists, the scheme tree is
        // rebuilt instead of opening the dialog.
        long pkId = Long.parseLong(String.valueOf(dataModel.getPKValue()));
        DynamicObject schmObj = SalaryRptService.queryRptDisplaySchemeObj(pkId);
        if (schmObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("原方案不存在，请选择方案或者新增方案后再操作。", "SalaryDetailDisplaySchemeRpt_27", "swc-hsas-formplugin"));
            buildSchmTree();
            return;
        }
        // The dialog is prefilled with the current locale name plus a fixed copy suffix and the
        // scheme's description; its result goes to copyDisplayScheme.
        showParameter.setCustomParam("name", schmObj.getLocaleString("name").getLocaleValue() + "(复制)");
        showParameter.setCustomParam("schemedesc", schmObj.get("schemedesc"));
        showParameter.setCaption(ResManager.loadKDString("显示方案基础信息-复制", "SalaryDetailDisplaySchemeRpt_24", "swc-hsas-formplugin"));
        this.getView().showForm(showParameter);
    }

    private void importDisplaySchemeShowForm() {
        // Opens the name-and-description dialog for an import; its result goes to
        // importShareSchemeAfterSetName.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryrptsharescheme");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "importDisplayScheme"));
        showParameter.setCaption(ResManager.loadKDString("显示方案基础信息-引入", "SalaryDetailDisplaySchemeRpt_25", "swc-hsas-formplugin"));
        this.getView().showForm(showParameter);
    }

    private void copyDisplayScheme(Map<String, Object> returnData) {
        // Null return data means the dialog was cancelled.
        if (returnData == null) {
            return;
        }
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String pkId = String.valueOf(showParameter.getPkId());
        String reportFormId = (String) showParameter.getCustomParam("reportformid");
        // Copies the loaded scheme under the returned name and description. On success the new id
        // becomes selectNode, and rebuilding the scheme tree loads it.
        DynamicObject result = SalaryRptService.copyDisplayScheme(reportFormId, pkId, returnData);
        if (result != null) {
            this.getPageCache().put("selectNode", result.getString("id"));
            buildSchmTree();
        }
    }

    private void setShareSchemeAfterSelectedOne(ListSelectedRowCollection returnData) {
        // The service receives the selected list rows together with the view; a non-null result is
        // selected and loaded the same way as a copy.
        DynamicObject result = SalaryRptService.setShareSchemeAfterSelectedOne(returnData, this.getView());
        if (result != null) {
            this.getPageCache().put("selectNode", result.getString("id"));
            buildSchmTree();
        }
    }

    // 系统方案弹窗弹出先进行进行名称和描述的填写
    private void importShareSchemeAfterSetName(Map<String, Object> returnData) {
        // The source scheme is the id stored under the page cache key waitImportSchmId. It is
        // copied under the name and description returned from the dialog, and the copy is then
        // selected and loaded.
        if (returnData == null) {
            return;
        }
        String pkId = this.getView().getPageCache().get("waitImportSchmId");
        String reportFormId = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
        DynamicObject result = SalaryRptService.copyDisplayScheme(reportFormId, pkId, returnData);
        if (result != null) {
            this.getPageCache().put("selectNode", result.getString("id"));
            buildSchmTree();
        }
    }

    private void setDisplaySchemeBaseInfoAfterAdd(Map<String, Object> returnData) {
        if (returnData == null) {
            return;
        }
        String reportFormId = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
        // Creates the new scheme from the dialog's name and description and loads it through
        // selectNode and buildSchmTree.
        DynamicObject result = SalaryRptService.addDisplayScheme(reportFormId, returnData);
        this.getPageCache().put("selectNode", result.getString("id"));
        buildSchmTree();
    }

    private void setDisplaySchemeBaseInfoAfterEdit(Map<String, Object> returnData) {
        if (returnData == null) {
            return;
        }
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String pkId = String.valueOf(showParameter.getPkId());
        // Saves the new name and description on the loaded scheme, then updates that one node's
        // caption in the scheme tree instead of rebuilding the tree.
        DynamicObject schmObj = SalaryRptService.updateDisplayScheme(pkId, returnData);
        TreeView schmTreeView = this.getView().getControl("schmtreeview");
        OrmLocaleValue name = (OrmLocaleValue) schmObj.get("name");
        TreeNode currNode = new TreeNode("", String.valueOf(showParameter.getPkId()), name.getLocaleValue());
        schmTreeView.updateNode(currNode);
        schmTreeView.focusNode(currNode);
    }

    private void importSchemeF7() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Marks an import in progress; columnFreeze ignores freeze toggles while this key holds a
        // value.
        pageCache.put("importShareScheme", "importing");
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_salarydetailscheme", false);
        // The list shows only shared schemes of the same report, opened as an F7 picker whose
        // selection returns as hsas_salaryrptdisplayschm.
        QFilter qFilter = new QFilter("sharescheme", "=", "1");
        qFilter.and("reportformid", "=", this.getView().getFormShowParameter().getCustomParam("reportformid"));
        form.getListFilterParameter().setFilter(qFilter);
        form.setCloseCallBack(new CloseCallBack(this, "hsas_salaryrptdisplayschm"));
        form.setFormId("bos_listf7");
        this.getView().showForm(form);
    }

    private void addDisplayScheme() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryrptsharescheme");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "addSchemeNameAndDesc"));
        // The type parameter new tells the dialog this is a creation; the result returns as
        // addSchemeNameAndDesc.
        showParameter.setCustomParam("type", "new");
        showParameter.setCaption(ResManager.loadKDString("显示方案基础信息-新增", "SalaryDetailDisplaySchemeRpt_22", "swc-hsas-formplugin"));
        this.getView().showForm(showParameter);
    }

    private void editDisplayScheme() {
        if (!checkSelectedSchm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryrptsharescheme");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "editDisplayScheme"));
        IBillModel dataModel = (IBillModel) this.getModel();
        // The dialog is prefilled with the stored name, id and description of the loaded scheme;
        // its result returns as editDisplayScheme.
        long pkId = Long.parseLong(String.valueOf(dataModel.getPKValue()));
        DynamicObject schmObj = SalaryRptService.queryRptDisplaySchemeObj(pkId);
        showParameter.setCustomParam("name", schmObj.getLocaleString("name").getLocaleValue());
        showParameter.setCustomParam("id", schmObj.get("id"));
        showParameter.setCustomParam("schemedesc", schmObj.get("schemedesc"));
        showParameter.setCaption(ResManager.loadKDString("显示方案基础信息-编辑", "SalaryDetailDisplaySchemeRpt_23", "swc-hsas-formplugin"));
        this.getView().showForm(showParameter);
    }

    // 相同二级表头数据排列必须连续规则校验
    private boolean validSecondaryHeaderContinuous() {
        // Checks that each non-empty secondary header covers consecutive unfrozen rows. Frozen
        // rows are skipped, and blank headers are not tracked, so they may repeat. A header seen
        // before fails when the unfrozen row before it has a different header. Example: A, A, B, A
        // fails at the fourth row, while A, A, B, B passes.
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
        Set<String> secondaryHeaderSets = Sets.newHashSetWithExpectedSize(entryEntities.size());
        // The first comparison is made against the first unfrozen row itself. With no unfrozen
        // rows there is nothing to check.
        DynamicObject preEntryObj = entryEntities.stream().filter(entry -> !entry.getBoolean("freeze")).findFirst().orElse(null);
        if (preEntryObj == null) {
            return true;
        }
        for (DynamicObject entryObj : entryEntities) {
            if (!entryObj.getBoolean("freeze")) {
                String preSecondaryHeader = preEntryObj.getString("secondaryheader");
                String secondaryHeader = entryObj.getString("secondaryheader");
                if (secondaryHeaderSets.contains(secondaryHeader) && !preSecondaryHeader.equals(secondaryHeader)) {
                    return false;
                }
                if (SWCStringUtils.isNotEmpty(secondaryHeader)) {
                    secondaryHeaderSets.add(secondaryHeader);
                }
                preEntryObj = entryObj;
            }
        }
        return true;
    }

    private void beforeSaveValidate(BeforeDoOperationEventArgs evt) {
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        // The first three checks (a loaded scheme, a non-empty name and at least one row) cancel
        // the save and return at once. The later checks only cancel and keep going, so several
        // tips can appear for one save.
        if (pkId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案或者新增方案后再操作。", "SalaryDetailDisplaySchemeRpt_21", "swc-hsas-formplugin"));
            evt.setCancel(true);
            return;
        }
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
        if (SWCStringUtils.isEmpty(name.getLocaleValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入方案名称。", "SalaryDetailDisplaySchemeRpt_16", "swc-hsas-formplugin"));
            evt.setCancel(true);
            return;
        }
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("entryentity");
        if (Objects.isNull(entryEntities) || entryEntities.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加字段信息。", "SalaryDetailDisplaySchemeRpt_17", "swc-hsas-formplugin"));
            evt.setCancel(true);
            return;
        }
        if ("hsas_salarydetailrpt".equals(showParameter.getCustomParam("reportformid"))) {
            SalaryRptService.forEach(entryEntities, (index, entryObj) -> {
                String fieldVal = entryObj.getString("fieldvalue");
                // For the detail report, rows 0 and 1 must each hold the employee number or the
                // name, in either order. Example: employee number then payroll task name cancels
                // the save.
                if ((index == 0 || index == 1)
                        && (!"hsas_person.empnumber".equals(fieldVal) && !"hsas_person.name".equals(fieldVal))
                ) {
                    String tip = ResManager.loadKDString("第一行和第二行需为%s和%s。", "SalaryDetailDisplaySchemeRpt_18", "swc-hsas-formplugin");
                    String tipName = ResManager.loadKDString("姓名", "SalaryRptService_9", "swc-hsas-business");
                    String tipEmpNumber = ResManager.loadKDString("人员编号", "SalaryRptService_10", "swc-hsas-business");
                    tip = String.format(tip, tipName, tipEmpNumber);
                    this.getView().showTipNotification(tip);
                    evt.setCancel(true);
                }
            });
        }

        boolean isExistsFieldTypeG = false;
        Set<String> nameSet = new HashSet<>(10);
        Set<String> repeatNameSet = new HashSet<>(10);
        for (DynamicObject entry : entryEntities) {
            // A row with isdimension equal to "1" counts as a summary dimension; the summary
            // report needs at least one.
            if ("1".equals(entry.getString("isdimension"))) {
                isExistsFieldTypeG = true;
            }
            // Non-empty display names seen a second time are collected, and the set is shown in
            // the tip. Example: Pay, Pay, Tax gives the set holding Pay.
            if (StringUtils.isNotEmpty(entry.getString("displayname")) && !nameSet.add(entry.getString("displayname"))) {
                repeatNameSet.add(entry.getString("displayname"));
            }
        }
        if (!isExistsFieldTypeG && "hsas_salarysumrpt".equals(showParameter.getCustomParam("reportformid"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个汇总维度字段。", "SalaryDisplaySchemeRpt_1", "swc-hsas-formplugin"));
            evt.setCancel(true);
        }
        String repeatNameTip = ResManager.loadKDString("显示名称%s重复。", "SalaryDetailDisplaySchemeRpt_29", "swc-hsas-formplugin");
        if (!CollectionUtils.isEmpty(repeatNameSet)) {
            this.getView().showTipNotification(String.format(repeatNameTip, repeatNameSet));
            evt.setCancel(true);
        }


        boolean isContinuous = validSecondaryHeaderContinuous();
        if (!isContinuous) {
            String tipMsg = ResManager.loadKDString("相同二级表头数据排列不连续。", "SalaryDetailDisplaySchemeRpt_19", "swc-hsas-formplugin");
            this.getView().showTipNotification(tipMsg);
            evt.setCancel(true);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "save":
                // On save, the field checks run first and then the default-scheme confirmation.
                beforeSaveValidate(args);
                confirmResetDefaultScheme(args, formOperate);
                break;
            default:
                break;
        }
    }

    private void confirmResetDefaultScheme(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // True when the operation carries a confirm variable, which confirmCallBack sets when it
        // re-invokes save after the user answers Yes.
        boolean confirm = formOperate.getOption().tryGetVariableValue("confirm", new RefObject());
        String reportFormId = (String) this.getView().getFormShowParameter().getCustomParam("reportformid");
        DynamicObject defaultSchemeObj = SalaryRptService.queryDefaultScheme(reportFormId);
        // 查询当前报表是否有默认方案
        if (defaultSchemeObj != null) {
            if (confirm) {
                return;
            }
            DynamicObject dataEntity = getModel().getDataEntity();
            boolean isDefaultScheme = dataEntity.getBoolean("defaultscheme");
            // 之前如果选择过个人方案使用方案，提示当前方案是否取消之前方案选择当前方案，如果当前被选择行就是则提示信息不用再弹出
            if (isDefaultScheme && dataEntity.getLong("id") != defaultSchemeObj.getLong("id")) {
                this.getView().showConfirm(ResManager.loadKDString("您已有默认方案，是否要取消之前的默认方案？", "SalaryDetailDisplaySchemeRpt_5", "swc-hsas-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("resetDefaultScheme"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Only a Yes answer resumes the pending action named by the callback id; any other answer
        // leaves the page unchanged except for the scheme-tree focus.
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            switch (callBackId) {
                case "resetDefaultScheme":
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("confirm", "true");
                    // Re-runs save with the confirm variable so confirmResetDefaultScheme lets it
                    // through.
                    this.getView().invokeOperation("save", operateOption);
                    break;
                case EVENT_DELETE:
                    String pkId = this.getPageCache().get("pkId");
                    // Deletes the scheme stored under pkId. The pk is then cleared and selectNode
                    // removed, so buildSchmTree loads the first remaining scheme or offers add or
                    // import when none is left.
                    SalaryRptService.deleteSalaryDetailRptScheme(Long.valueOf(pkId));
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "SalaryDetailRptSchemePlugin_4", "swc-hsas-formplugin"));
                    BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
                    showParameter.setPkId(null);
                    this.getView().cacheFormShowParameter();
                    this.getPageCache().remove("selectNode");
                    buildSchmTree();
                    break;
                case "copyDisplaySchemeDataChanged":
                    checkNewDisplaySchm();
                    this.getView().getModel().setDataChanged(false);
                    copyDisplaySchemeShowForm();
                    break;
                case CHECKDATACHANGE_TREE:
                    // Before switching schemes, a stored scheme with no rows is deleted, then the
                    // clicked scheme saved in waitNodeId is loaded.
                    checkNewDisplaySchm();
                    refreshDisplaySchm(this.getPageCache().get("waitNodeId"));
                    break;
                case CHECKDATACHANGE_CLOSE:
                    checkNewDisplaySchm();
                    // The dirty flag is cleared before closing so beforeClosed does not prompt
                    // again.
                    this.getView().getModel().setDataChanged(false);
                    this.getView().invokeOperation("close");
                    break;
                case CHECKDATACHANGE_ADD:
                    addDisplayScheme();
                    break;
                case CHECKDATACHANGE_IMPORT:
                    importSchemeF7();
                    break;
                case "importShareSchemeCheckNameExists":
                    importDisplaySchemeShowForm();
                    break;
                default:
                    break;
            }


        } else {
            switch (callBackId) {
                // When the switch is declined, focus moves back to the loaded scheme's node,
                // because the clicked node stays highlighted otherwise.
                case CHECKDATACHANGE_TREE:
                    TreeView treeView = this.getView().getControl("schmtreeview");
                    BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
                    Object pkId = showParameter.getPkId();
                    TreeNode focusNode = new TreeNode("", String.valueOf(pkId), null);
                    treeView.focusNode(focusNode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 检查当前是否有没有保存方案
     */
    private void checkNewDisplaySchm() {
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // A null pk becomes 0, and 0 means no scheme is loaded, so nothing is checked.
        long pkId = 0;
        if (showParameter.getPkId() != null) {
            pkId = Long.parseLong(String.valueOf(showParameter.getPkId()));
        }

        if (pkId == 0) {
            return;
        }

        DynamicObject shareSchemeObj = SalaryRptService.queryRptDisplaySchemeObj(pkId);
        // A stored scheme with no column rows is deleted when the user discards changes, so an
        // empty record is not left in the scheme list.
        if (shareSchemeObj != null && CollectionUtils.isEmpty(shareSchemeObj.getDynamicObjectCollection("entryentity"))) {
            SalaryRptService.deleteSalaryDetailRptScheme(pkId);
        }

    }

    private boolean checkDataChange(String callBackId) {
        // Returns true when a prompt was shown; the caller must then stop, and the action
        // continues in confirmCallBack under callBackId. Any non-null dataChangeContinue custom
        // param skips the check.
        boolean isChange = this.getModel().getDataChanged();
        String dataChangeContinue = (String) this.getView().getFormShowParameter().getCustomParam("dataChangeContinue");
        if (dataChangeContinue != null) {
            isChange = false;
        }
        if (isChange) {
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // Cancel is labelled as going back to editing and Yes as leaving without saving;
            // confirmCallBack acts only on Yes.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SalaryParameterTreePlugin_0", "swc-hsbs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SalaryParameterTreePlugin_1", "swc-hsbs-formplugin", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SalaryParameterTreePlugin_2", "swc-hsbs-formplugin", new Object[0]);
            // Turns a literal backslash-r backslash-n sequence in the resource text into a real
            // line break.
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        return isChange;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        long pkId = 0;
        if (showParameter.getPkId() != null) {
            pkId = Long.parseLong(String.valueOf(showParameter.getPkId()));
        }
        // With no scheme loaded, the dirty flag is cleared so closing is never held up by a
        // prompt.
        if (pkId == 0) {
            this.getView().getModel().setDataChanged(false);
        }
        // If a prompt is shown, the close is cancelled; agreeing to discard then closes through
        // CHECKDATACHANGE_CLOSE in confirmCallBack.
        if (checkDataChange(CHECKDATACHANGE_CLOSE)) {
            e.setCancel(true);
        }
    }
}
