/*
 * Runs a pop-up for picking administrative organizations. On one side is a tree limited to the
 * organizations the user holds a given permission for, plus their ancestors; on the other is an
 * entry grid of the chosen organizations. On bind, it reads the earlier selection as JSON from the
 * parent page's model, checks those ids in the tree and copies them into the grid. The add and
 * remove buttons move checked tree nodes into the grid or delete selected grid rows. Confirm packs
 * the grid into a map that goes back to the parent when the page closes. The built tree and the
 * search position are kept in the page cache under keys prefixed by the page id, so `buildTree`
 * must have filled that cache before `search` reads it.
 */
package kd.swc.hsas.formplugin.web.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plug-in that also listens for the search box's Enter key and for tree node clicks and
 * checks; all of these listeners are registered in `registerListener`.
 */
public class SalaryRptAdminOrgF7 extends AbstractBillPlugIn implements SearchEnterListener, TreeNodeClickListener, TreeNodeCheckListener {
    private static final Log logger = LogFactory.getLog(SalaryRptAdminOrgF7.class);

    private static final String KEY_TREEVIEW = "treeview";
    /**
     * 已选行政组织分录标识
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * 确定按钮标识
     */
    private static final String KEY_BTN_CONFIRM = "btn_confirm";

    public static final String BTN_ADD = "btn_add";
    public static final String BTN_REMOVE = "btn_remove";
    private static final String CALLBACK_CLOSE = "confirm_callback_close";
    /**
     * Id given to the root node by `getRootNode` when the root organization query returns nothing.
     */
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Set only after the user answers Yes to the discard prompt, so that the second close attempt
     * skips the change check in `beforeClosed`.
     */
    private boolean isConfirm = false;
    /**
     * Organization ids the current user holds the permission item for; loaded once in
     * `initialize`, and both the tree contents (`getlongNumbers`) and the add filter
     * (`queryAdminOrgs`) depend on it.
     */
    private Set<Long> adminOrgIds;

    @Override
    public void initialize() {
        super.initialize();
        // Must run before `afterBindData`, because building the tree reads this set through
        // `getlongNumbers`.
        adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_salarysumrpt");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The parent's list drives both the initial tree checks and the initial grid rows, so they
        // start out in agreement.
        List<Map<String, String>> parentOrgList = getParentOrgList();
        List<String> idList = getOrgIdList(parentOrgList);
        buildTree(idList, false);

        reBuildTable(parentOrgList);
        // Rows created by `reBuildTable` would otherwise mark the model dirty before the user has
        // done anything.
        this.getModel().setDataChanged(false);
    }

    /**
     * Pulls the "orgid" value out of each map, keeping list order; a null or empty input gives an
     * empty list, so a failed JSON parse in `getParentOrgList` is handled here.
     */
    private List<String> getOrgIdList(List<Map<String, String>> parentOrgList) {
        List<String> idList = new ArrayList<String>(10);
        if (CollectionUtils.isEmpty(parentOrgList)) {
            return idList;
        }
        for (Map<String, String> org : parentOrgList) {
            idList.add(org.get("orgid"));
        }
        return idList;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[]{KEY_BTN_CONFIRM, BTN_ADD, BTN_REMOVE});
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeCheckListener(this);
        treeView.addTreeNodeClickListener(this);
        // The search control is optional on the form, so its listener is added only when the
        // control exists.
        Search search = ((Search) this.getView().getControl("searchap"));
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        // Return data is set only by the confirm button, so a null value here means the user is
        // leaving without confirming.
        Object returnData = getView().getReturnData();

        if ((returnData == null) && (!this.isConfirm)) {

            // Cancelling the close and showing the prompt hands control to `confirmCallBack`,
            // which closes again with `isConfirm` set.
            if (this.isDataChanged(e)) {
                e.setCancel(true);

                String confirmMsg = ResManager.loadKDString(
                        "检测到您有更改内容，是否直接退出？若直接退出，将丢失这些更改。", "SalaryRptAdminOrgF7_0",
                        "swc-hsas-formplugin");
                getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CALLBACK_CLOSE));
            }
        }
        // The confirm path reaches here with the map built by `setReturnData`, and passes it to
        // the parent page.
        if (returnData != null) {
            getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        switch (key) {
            case KEY_BTN_CONFIRM:
                // The return data has to be set before `close`, because `beforeClosed` reads it to
                // decide between returning data and prompting.
                this.setReturnData();
                // Clearing the dirty flag keeps the confirm close from being treated as an unsaved
                // change.
                this.getModel().setDataChanged(false);
                getView().close();
                break;
            case BTN_ADD:
                this.addAdminOrg();
                break;
            case BTN_REMOVE:
                this.removeAdminOrg();
                break;
            default:
                break;
        }

    }

    /**
     * Copies every grid row into a string map with the same eight keys that `getParentOrgList` and
     * `createNewTableRow` read, so the parent can feed the result back in next time.
     */
    private void setReturnData() {
        List<Map<String, String>> adminOrgList = new ArrayList<Map<String, String>>(10);
        StringBuilder showNameSb = new StringBuilder();

        DynamicObjectCollection entity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        Map<String, String> dataMap = null;
        DynamicObject obj;
        for (int i = 0; i < entity.size(); i++) {
            obj = entity.get(i);
            // The names are joined with a trailing ';' after each one; for example, rows "A" and
            // "B" build "A;B;", and the last character is cut below to give "A;B".
            showNameSb.append(obj.get("name"));
            showNameSb.append(';');
            dataMap = new HashMap<String, String>(16);
            dataMap.put("orgid", obj.getString("orgid"));
            dataMap.put("number", obj.getString("number"));
            dataMap.put("name", obj.getString("name"));
            dataMap.put("iscontainlowers", obj.getString("iscontainlowers"));
            dataMap.put("enable", obj.getString("enable"));
            dataMap.put("adminorgtype", obj.getString("adminorgtype"));
            dataMap.put("parent", obj.getString("parent"));
            dataMap.put("status", obj.getString("status"));
            adminOrgList.add(dataMap);
        }
        // An empty grid gives a null display name rather than an empty string.
        String showName = showNameSb.length() == 0 ? null : showNameSb.toString().substring(0, showNameSb.length() - 1);

        Map<String, Object> resultMap = new HashMap<String, Object>(16);
        resultMap.put("showName", showName);
        resultMap.put("adminOrgList", adminOrgList);
        this.getView().setReturnData(resultMap);
    }

    /**
     * Only rows selected in the grid are removed; with no selection the user gets a tip and the
     * model is left unchanged.
     */
    private void removeAdminOrg() {
        IFormView formView = this.getView();
        EntryGrid entryGrid = (EntryGrid) formView.getControl(KEY_ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (null == rows || rows.length == 0) {
            formView.showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                    "SalaryRptService_7", "swc-hsas-business"));
            return;
        }
        formView.getModel().deleteEntryRows(KEY_ENTRYENTITY, rows);
    }

    /**
     * Adds each checked tree node as a new grid row, unless its id is already in the grid or the
     * permission-filtered query did not return it.
     */
    private void addAdminOrg() {
        IFormView formView = this.getView();
        TreeView treeView = (TreeView) formView.getControl(KEY_TREEVIEW);
        List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(selectNodeIds)) {
            formView.showTipNotification(ResManager.loadKDString("请先选中数据。",
                    "SalaryRptService_6", "swc-hsas-business"));
            return;
        }
        // Only ids in `adminOrgIds` come back from this query, so checked ancestor nodes that were
        // shown only to give the tree its shape are skipped by the null check below.
        Map<String, DynamicObject> nodeMap = queryAdminOrgsMap(selectNodeIds);

        // Maps each existing grid orgid to its row index, and the loop uses it only to skip ids
        // already in the grid. Without it, adding the same node twice would duplicate the row.
        Map<String, Integer> treeNodeTableRowMap = this.geTreeNodeBindTableRowMap(formView);
        IDataModel model = formView.getModel();
        DynamicObject selectNode;
        Integer index;

        for (String selectNodeId : selectNodeIds) {
            selectNode = nodeMap.get(selectNodeId);
            if (selectNode == null) {
                continue;
            }
            index = treeNodeTableRowMap.get(selectNodeId);
            if (index != null) {
                continue;
            }
            index = model.createNewEntryRow(KEY_ENTRYENTITY);
            model.setValue("orgid", selectNodeId, index);
            model.setValue("number", selectNode.get("adminorg.number"), index);
            model.setValue("name", selectNode.get("adminorg.name"), index);
            // The "contains lower levels" value comes from the form's single header field
            // "iscontainlower" at the moment of adding, so every row added in one click gets the
            // same value.
            model.setValue("iscontainlowers", model.getValue("iscontainlower"), index);
            model.setValue("enable", selectNode.get("adminorg.enable"), index);
            model.setValue("adminorgtype", selectNode.get("adminorg.adminorgtype.name"), index);
            model.setValue("parent", selectNode.get("adminorg.parent.name"), index);
            model.setValue("status", selectNode.get("adminorg.status"), index);
        }
    }

    /**
     * Keys the query results by "adminorg.id" as a string, so they can be matched against tree
     * node ids, which are strings.
     */
    private Map<String, DynamicObject> queryAdminOrgsMap(List<String> idList) {
        DynamicObject[] orgCol = queryAdminOrgs(idList);
        Map<String, DynamicObject> map = new HashMap<String, DynamicObject>(16);
        for (DynamicObject org : orgCol) {
            map.put(org.getString("adminorg.id"), org);
        }
        return map;
    }

    /**
     * The map is built fresh from the current grid on each call. If an orgid appears twice, the
     * later row index overwrites the earlier one.
     */
    private Map<String, Integer> geTreeNodeBindTableRowMap(IFormView formView) {
        Map<String, Integer> treeNodeTableRowMap = Maps.newHashMapWithExpectedSize(16);
        treeNodeTableRowMap.clear();
        DynamicObjectCollection entity = formView.getModel().getEntryEntity(KEY_ENTRYENTITY);

        DynamicObject obj;
        String nodeid;
        for (int i = 0; i < entity.size(); i++) {
            obj = entity.get(i);
            nodeid = obj.getString("orgid");
            treeNodeTableRowMap.put(nodeid, i);
        }
        return treeNodeTableRowMap;
    }

    @Override
    public void search(SearchEnterEvent evt) {

        String searchText = evt.getText();

        if (SWCStringUtils.isEmpty(searchText)) {
            return;
        }

        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);

        // The tree is rebuilt in memory for matching: a fresh root, with every cached node
        // attached directly as a child. The cached nodes are flat because `breadthFirst` cleared
        // their children.
        TreeNode rootNode = getRootNode();

        List<TreeNode> treeNodes;
        IPageCache pageCache = (IPageCache) getView().getService(IPageCache.class);
        String nodesCache = pageCache.get(this.getView().getPageId() + "_treeNodes");
        List<TreeNode> childrenNodes = SerializationUtils.fromJsonStringToList(nodesCache, TreeNode.class);
        // The cached list starts with a root that has the same id as `rootNode`; removing it keeps
        // the root from being matched twice. The loop stops right after the removal, which keeps
        // the iteration valid.
        for (TreeNode childNode : childrenNodes) {
            if (childNode.getId().equals(rootNode.getId())) {
                childrenNodes.remove(childNode);
                break;
            }
        }
        rootNode.addChildren(childrenNodes);

        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";

        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison below uses the old value, so the next Enter
        // with unchanged text counts as a continuation.
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // A changed text, or no stored matches, starts a fresh search and resets the step position
        // to 0.
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isEmpty(matchNodesCache)) {
            // 新搜索，重新获取树节点列表
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // 续搜
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            // When continuing, the last stored node list is used, and the full match list serves
            // as a fallback if that list is blank.
            if (StringUtils.isBlank(searchNodesCache)) {
                // 所有的结果
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else if (!SWCStringUtils.isEmpty(searchNodesCache)) {
                // 从上一次的位置继续搜索
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            } else {
                treeNodes = new ArrayList<>();
            }
        }

        // No matches: the fresh search is stored anyway, so the next Enter compares against
        // current data, and the user is told nothing was found.
        if (treeNodes.isEmpty()) {
            // 无法匹配，重新生成节点列表
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            getView().showTipNotification(
                    ResManager.loadKDString("已完成搜索,没有找到搜索项", "SalaryItemOptionPlugin_3",
                            "swc-hsas-formplugin"));
        } else {
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // Steps through the matches. For example, with three matches, Enters focus matches
                // 0, 1 and 2 in turn; a fourth Enter reports that the search is finished and
                // resets the position to 0, so the next Enter starts over.
                if (indexCache < treeNodes.size()) {
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    TreeView tree = (TreeView) this.getView().getControl(KEY_TREEVIEW);
                    // Every other check is cleared, so only the current match stays checked.
                    // Pressing add after a search therefore adds just that node.
                    List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
                    treeView.uncheckNodes(checkedNodeIds);
                    treeView.checkNode(treeNodes.get(indexCache));
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                    indexCache++;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("已完成搜索", "SalaryItemOptionPlugin_4",
                            "swc-hsas-formplugin"));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // Reached only when no position was stored. This branch shows and clicks the first
                // match but leaves the position at 0 rather than advancing it.
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();

        if (SWCStringUtils.equals(callBackId, CALLBACK_CLOSE)
                && (event.getResult().getValue() == MessageBoxResult.Yes.getValue())) {
            this.getModel().setDataChanged(false);
            this.isConfirm = true;
            getView().invokeOperation("close");
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {

    }

    protected IClientViewProxy getClientService() {
        return (IClientViewProxy) getView().getService(IClientViewProxy.class);
    }

    /**
     * Compares the parent's original ids with the ids now checked in the tree, not with the grid
     * rows. Both lists are sorted by hash code so that order does not count; for example, [a, b]
     * and [b, a] compare equal.
     */
    private boolean isDataChanged(BeforeClosedEvent event) {
        List<Map<String, String>> parentOrgList = getParentOrgList();
        List<String> parentIdList = getOrgIdList(parentOrgList);
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        List<String> treeIdList = treeView.getTreeState().getCheckedNodeIds();
        parentIdList.sort(Comparator.comparing(String::hashCode));
        treeIdList.sort(Comparator.comparing(String::hashCode));
        return !parentIdList.toString().equals(treeIdList.toString());
    }

    private void reBuildTable(List<Map<String, String>> parentOrgList) {
        createNewTableRow(parentOrgList);
    }

    /**
     * Adds one grid row for each map, using the same keys that `setReturnData` writes. A null or
     * empty list adds nothing and skips the view refresh.
     */
    private void createNewTableRow(List<Map<String, String>> orgList) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Integer index;
        if (CollectionUtils.isEmpty(orgList)) {
            return;
        }
        for (Map<String, String> org : orgList) {
            index = model.createNewEntryRow(KEY_ENTRYENTITY);
            model.setValue("orgid", org.get("orgid"), index);
            model.setValue("number", org.get("number"), index);
            model.setValue("name", org.get("name"), index);
            model.setValue("iscontainlowers", org.get("iscontainlowers"), index);
            model.setValue("enable", org.get("enable"), index);
            model.setValue("adminorgtype", org.get("adminorgtype"), index);
            model.setValue("parent", org.get("parent"), index);
            model.setValue("status", org.get("status"), index);
        }
        this.getView().updateView(KEY_ENTRYENTITY);
    }

    /**
     * Fills the tree from the page cache when a cached copy exists and `isUpdateCache` is false.
     * Otherwise it queries the organizations, rebuilds the tree from them and stores the result as
     * JSON in the cache.
     */
    private void buildTree(List<String> checkIdList, boolean isUpdateCache) {
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        treeView.deleteAllNodes();
        List<TreeNode> treeNodeList = null;
        IPageCache pageCache = (IPageCache) getView().getService(IPageCache.class);
        String treeNodeStr = pageCache.get(this.getView().getPageId() + "_treeNodes");
        if (SWCStringUtils.isEmpty(treeNodeStr) || isUpdateCache) {
            treeNodeList = this.buildeTreeNodes("100000");
            Map<String, String> parentRefer = buildParentFrefer(treeNodeList);
            // Keeps only the nodes reachable downward from node "100000" and flattens them
            // breadth-first under a fresh root from `getRootNode`.
            treeNodeList = removeBadNode(treeNodeList, parentRefer, "100000");
            try {
                treeNodeStr = SWCJSONUtils.toString(treeNodeList);
                pageCache.put(this.getView().getPageId() + "_treeNodes", treeNodeStr);
            } catch (IOException e) {
                this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员",
                        "CalSortColumnPlugin_5", "swc-hsas-formplugin"));
            }
        } else {
            treeNodeList = JSON.parseArray(treeNodeStr, TreeNode.class);
        }
        treeView.addNodes(treeNodeList);
        // Ids in the list that have no node in the tree are dropped without notice.
        List<TreeNode> checkNodeList = getCheckNode(treeNodeList, checkIdList);
        treeView.checkNodes(checkNodeList);
        treeView.setMulti(true);
        treeView.setRootVisible(true);
        treeView.expand("100000");
        treeView.setDraggable(false);
        treeView.setDroppable(false);
    }

    /**
     * Indexes the nodes by id, then keeps the nodes whose ids are in `checkIdList`, in that list's
     * order.
     */
    private List<TreeNode> getCheckNode(List<TreeNode> treeNodeList, List<String> checkIdList) {
        Map<String, TreeNode> dctItems = new HashMap<String, TreeNode>(16);
        List<TreeNode> checkList = new ArrayList<>(10);
        TreeNode tempNode;
        for (TreeNode node : treeNodeList) {
            dctItems.put(node.getId(), node);
        }

        for (String id : checkIdList) {
            tempNode = dctItems.get(id);
            if (tempNode != null) {
                checkList.add(tempNode);
            }
        }
        return checkList;
    }

    /**
     * 构建行政组织树
     *
     * @param focusNodeId
     * @return
     */
    private List<TreeNode> buildeTreeNodes(String focusNodeId) {
        // Loads the focus organization, plus every organization whose long number is in the
        // permitted ancestor chains, and turns them into a flat node list with the focus
        // organization prepended as the root. If the focus organization is not found, it returns
        // an empty list.
        String queryFields = "adminorg.id, adminorg.name, adminorg.parent.id, longnumber, adminorg.enable";
        List<TreeNode> nodes = new ArrayList<>(10);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_adminstruct");
        QFilter focusNodeFilter = new QFilter("adminorg.id", "=", focusNodeId);
        DynamicObject focusNodeDy = serviceHelper.queryOriginalOne(queryFields, new QFilter[]{focusNodeFilter});
        if (null == focusNodeDy) {
            return nodes;
        }
        List<String> longNumbers = this.getlongNumbers();

        String focusNodeLongNumber = (String) focusNodeDy.get("longnumber");
        QFilter filter = new QFilter("adminorg.id", "=", focusNodeLongNumber);
        filter.or("longnumber", "in", longNumbers);
        DataSet adminOrgDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "hbss_adminstruct",
                queryFields, new QFilter[]{filter}, null);
        // "level" counts the '!' separators in the long number. For example, "A!B!C" gives 3 minus
        // 1... that is, 5 minus 3 = 2. Rows with no separator have level 0 and are dropped; the
        // rest are sorted by depth and then by long number.
        adminOrgDataSet = adminOrgDataSet.addField("(len(longnumber) -  len(replace(longnumber, '!', ''))) ", "level")
                .orderBy(new String[]{"level", "longnumber"}).filter("level > 0");
        nodes = this.changeDynamicToNodes(adminOrgDataSet, focusNodeId);
        TreeNode root = new TreeNode();
        root.setText(focusNodeDy.getString("adminorg.name"));
        root.setId(focusNodeDy.getString("adminorg.id"));
        root.setParentid("");
        // The root is put first with an empty parent id. `getTreeNodeList` finds it by id, and
        // `addChildNode` attaches the nodes whose parent id matches.
        nodes.add(0, root);
        return nodes;
    }

    /**
     * For each permitted organization, collects its long number and every ancestor prefix by
     * cutting at the last '!'. For example, "A!B!C" adds "A!B!C", "A!B" and "A". The loop stops
     * when cutting no longer changes the string or leaves it empty. Shared ancestors are added
     * once per organization, so the list can repeat entries.
     */
    private List<String> getlongNumbers() {
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", adminOrgIds);
        DynamicObject[] orgDys = HRBaseDaoFactory.getInstance("haos_adminstruct").query("longnumber", orgIdFilter);
        List<String> longNumbers = new ArrayList<>();
        String longNumber;
        for (DynamicObject orgDyc : orgDys) {
            longNumber = orgDyc.getString("longnumber");

            while(!HRStringUtils.isEmpty(longNumber)) {
                longNumbers.add(longNumber);
                String tag = HRStringUtils.substringBeforeLast(longNumber, "!");
                if (HRStringUtils.equals(longNumber, tag)) {
                    break;
                }
                longNumber = tag;
            }
        }
        return longNumbers;
    }


    /**
     * Rows whose parent id is empty or "0" are skipped. Disabled rows (enable "0") are greyed and
     * get a localized disabled suffix after their name.
     */
    private List<TreeNode> changeDynamicToNodes(DataSet adminOrgDataSet, String focusNodeId) {
        List<TreeNode> nodes = new ArrayList<>(10);
        for (Row row : adminOrgDataSet) {
            TreeNode node = new TreeNode();
            if (SWCStringUtils.isEmpty(row.getString("adminorg.parent.id"))
                    || "0".equals(row.getString("adminorg.parent.id"))) {
                continue;
            }
            node = new TreeNode(row.getString("adminorg.parent.id"), row.getString("adminorg.id"),
                    row.getString("adminorg.name"));
            if ("0".equals(row.getString("adminorg.enable"))) {
                node.setColor("#cccccc");
                String enabledTip = ResManager.loadKDString("（已禁用）", "SalaryRptAdminOrgF7_1",
                        "swc-hsas-formplugin");
                node.setText(row.getString("adminorg.name") + enabledTip);
            }
            node.setLongNumber(row.getString("longnumber"));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * 根节点
     *
     * @return
     */
    private TreeNode getRootNode() {
        // The root takes its id, name and long number from the query in `getRootDyobj`. If that
        // query finds nothing, it gets the fixed `ROOT_NODE_ID` with no text. It always starts
        // open, with an empty child list that callers fill.
        TreeNode root = new TreeNode();
        DynamicObject rootDyobj = getRootDyobj();
        if (null != rootDyobj) {
            root.setId(rootDyobj.getString("adminorg.id"));
            root.setText(rootDyobj.getString("adminorg.name"));
            root.setData(rootDyobj.getString("longnumber"));
        } else {
            root.setId(ROOT_NODE_ID);
        }
        root.setParentid("");
        root.setIsOpened(true);
        root.setChildren(new ArrayList<>());
        return root;
    }

    private DynamicObject getRootDyobj() {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_adminstruct");
        QFilter qFilter = new QFilter("adminorg.id", "=", "100000");
        return serviceHelper.queryOne("adminorg.id, adminorg.name, longnumber", new QFilter[]{qFilter});
    }

    /**
     * Maps each node id to its parent id; a later duplicate id overwrites an earlier one.
     */
    private Map<String, String> buildParentFrefer(List<TreeNode> treeNodeList) {

        Map<String, String> parentMap = new HashMap<String, String>(16);
        for (TreeNode node : treeNodeList) {
            parentMap.put(node.getId(), node.getParentid());
        }
        return parentMap;
    }

    private List<TreeNode> removeBadNode(List<TreeNode> treeNodeList, Map<String, String> parentRefer, String nodeId) {

        // 将节点树转换成父子关系
        TreeNode rootNode = this.getRootNode();
        rootNode.setChildren(this.getTreeNodeList(treeNodeList, nodeId));
        return this.breadthFirst(rootNode);
    }

    /**
     * Returns the root first and then each level in turn. Each node's child list is set to null as
     * it is visited, so the result is a flat list linked only by parent ids, which is the form
     * that gets cached and added to the tree view.
     */
    public static List<TreeNode> breadthFirst(TreeNode root) {
        List<TreeNode> lists = new ArrayList<>(10);

        if (root == null) {
            return lists;
        }

        // 使用Queue作为辅助队列，实现树的层次遍历
        Queue<TreeNode> queue = new LinkedList<>();

        // 1.根结点入队列
        queue.offer(root);
        // 判断队列是否为空，不空则循环
        while (!queue.isEmpty()) {
            // 2.依次出队列
            TreeNode node = queue.poll();

            // 子节点依次入队列
            List<TreeNode> children = node.getChildren();
            node.setChildren(null);
            lists.add(node);
            if (children != null && children.size() > 0) {
                for (TreeNode childNode : children) {
                    queue.offer(childNode);
                }
            }
        }
        return lists;
    }

    /**
     * Every node whose id equals `rootNodeId` adds its whole subtree of descendants; the matching
     * node itself is not added to the returned list.
     */
    private List<TreeNode> getTreeNodeList(List<TreeNode> treeNodeList, String rootNodeId) {

        List<TreeNode> treeNodes = new ArrayList<>();
        for (TreeNode node : treeNodeList) {
            if (rootNodeId.equals(node.getId())) {
                treeNodes.addAll(addChildNode(node, treeNodeList));
            }
        }
        return treeNodes;
    }

    /**
     * Recursively collects, from the flat list, the nodes whose parent id equals this node's id,
     * and sets them as its children. Each level scans the whole list, so the cost grows with the
     * node count times the number of nodes visited.
     */
    private List<TreeNode> addChildNode(TreeNode treeNode, List<TreeNode> treeNodeList) {
        List<TreeNode> childrenList = new ArrayList<>();
        treeNode.setChildren(childrenList);
        for (TreeNode childTreeNode : treeNodeList) {
            if (childTreeNode.getParentid().equals(treeNode.getId())) {
                childrenList.add(childTreeNode);
                addChildNode(childTreeNode, treeNodeList);
            }
        }
        return childrenList;
    }

    /**
     * 查询行政组织具体信息
     *
     * @param checkedIdList
     * @return
     */
    private DynamicObject[] queryAdminOrgs(List<String> checkedIdList) {
        // Ids outside the permission set `adminOrgIds` are dropped before querying. Each id is
        // parsed as a long for this check, and the results come back ordered by long number.
        List<String> idList = new ArrayList<String>(checkedIdList.size());
        for (String id : checkedIdList) {
            if (adminOrgIds.contains(Long.valueOf(id))) {
                idList.add(id);
            }
        }

        String queryFields = "adminorg.id, adminorg.name, adminorg.enable, adminorg.number, adminorg.parent.name, adminorg.adminorgtype.name, adminorg.status";
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_adminstruct");
        QFilter filter = new QFilter("adminorg.id", "in", idList);
        DynamicObject[] dyArr = serviceHelper.query(queryFields, new QFilter[]{filter}, "longnumber");
        return dyArr;
    }

    /**
     * 获取父页面传入的行政组织集合
     * @return
     */
    private List<Map<String, String>> getParentOrgList() {
        List<Map<String, String>> idList = new ArrayList<Map<String, String>>(10);
        // The parent page holds the earlier selection as a JSON array of maps in
        // "muladminorgjsonval", with the keys written by `setReturnData`.
        String adminOrgListStr = this.getView().getParentView().getModel().getDataEntity().getString("muladminorgjsonval");
        // If the field is null, an empty list is returned. If the JSON cast fails, the error is
        // logged and null is returned, which `getOrgIdList` and `createNewTableRow` both treat as
        // empty.
        if (adminOrgListStr == null) {
            return idList;
        }
        List<Map<String, String>> adminOrgList = null;
        try {
            adminOrgList = (List<Map<String, String>>) JSONUtils.cast(adminOrgListStr, List.class);
        } catch (IOException e) {
            logger.error("getAdminOrgListWithLowers,JSONUtils.cast error:", e);
        }
        return adminOrgList;
    }
}
