/*
 * Lets the user pick up to five sort fields from the parent form's column entries and put them in
 * order. The left tree lists the parent's columns, leaving out those keyed salaryitem and those
 * already chosen. The right entry grid holds the chosen fields, each with a sort priority equal to
 * its row index plus one. Adding, removing and searching all rebuild the tree through
 * updateTreeNodeCache, which also stores the tree's nodes as JSON and the search text in the page
 * cache, so that checking the root node and later rebuilds can reuse them. Confirming puts the
 * grid rows in the return data, and beforeClosed hands that data to the parent view.
 */
package kd.swc.hsas.formplugin.web.calview;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCJSONUtils;

/**
 * 列表方案 -- 维护排序字段
 */
public class CalSortColumnPlugin extends AbstractBillPlugIn implements TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener, TreeNodeCheckListener {

    private static final Log logger = LogFactory.getLog(CalSortColumnPlugin.class);
    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_ROOT = "root";

    private final static String SORT_PRIORITY = "sortpriority";
    private final static String FIELD_NAME = "fieldname";
    /**
     * Page-cache key for the JSON list of the tree's current child nodes; treeNodeCheck reads it
     * back when the root is checked or unchecked.
     */
    private static final String TREE_NODE = "treeNode";
    /**
     * Page-cache key for the last search text, so a rebuild after an add or remove keeps the same
     * filter.
     */
    private static final String SEARCH_TEXT = "searchText";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        this.addClickListeners("btn_add");
        this.addClickListeners("btn_remove");
        this.addClickListeners("btn_confirm");
        this.addItemClickListeners("advcontoolbarap");

        Search search = this.getView().getControl("searchap");
        // The search control may be absent from the layout, so its listener is attached only when
        // the control is found.
        if (search != null) {
            search.addEnterListener(this);
        }

        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection entryEntity = getParentEntryEntity();
        if (entryEntity == null) {
            return;
        }

        List<String> sortList = new ArrayList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            String fieldname = dynamicObject.getString(FIELD_NAME);
            String sort = dynamicObject.getString("sort");
            // Parent rows whose sort value is not "0" are already sort fields, so they are kept
            // out of the tree.
            if (!"0".equals(sort)) {
                sortList.add(fieldname);
            }
        }

        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.setMulti(true);
        // The first load has no search filter, and the empty string makes buildTree list every
        // eligible field.
        String text = "";
        List<TreeNode> treeNodeList = buildTree(entryEntity, text, sortList);

        try {
            //缓存树节点信息
            String treeNodeStr = null;
            treeNodeStr = SWCJSONUtils.toString(treeNodeList);

            this.getPageCache().put(TREE_NODE, treeNodeStr);
            this.getPageCache().put(SEARCH_TEXT, text);
        }catch (IOException exception){
            logger.error(exception.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员",
                    "CalSortColumnPlugin_5", "swc-hsas-formplugin", new Object[0]));
        }
        buildTable(entryEntity);
    }


    /**
     * 创建已选排序项
     *
     * @param entryEntity
     */
    private void buildTable(DynamicObjectCollection entryEntity) {
        // Only rows with a priority other than "0" are copied, keyed by their priority string; the
        // grid rows are created first and then filled in priority order.
        int newSize = 0;
        Map<String, DynamicObject> resultMap = new HashMap<>();
        for (DynamicObject dynamicObject : entryEntity) {
            String sortpriority = dynamicObject.getString(SORT_PRIORITY);
            if (!"0".equals(sortpriority)) {
                newSize++;
                resultMap.put(sortpriority, dynamicObject);
            }
        }

        if (newSize == 0) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", newSize);
        int index = 0;

        // Priorities 1 to 5 are visited in order, and each row found takes the next grid row, so
        // gaps close up: parent priorities "1" and "3" become rows 0 and 1 with priorities 1 and
        // 2.
        for (int i = 1; i <= 5; i++) {
            DynamicObject dynamicObject = resultMap.get(String.valueOf(i));
            if (dynamicObject != null) {
                this.getModel().setValue(FIELD_NAME, dynamicObject.getString(FIELD_NAME), index);
                // ++index advances the counter first, so the stored priority is the row index plus
                // one, while index - 1 still addresses the current row.
                this.getModel().setValue(SORT_PRIORITY, ++index, index - 1);
                this.getModel().setValue("sort", dynamicObject.getString("sort"), index - 1);
            }
        }

    }


    /**
     * 创建树节点
     */
    private List<TreeNode> buildTree(DynamicObjectCollection entryEntity, String text, List<String> sortList) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        List<TreeNode> nodes = new ArrayList<>();
        // The root is added again on every build; search and rebuildLeftTree clear the tree with
        // deleteAllNodes first, the initial load does not.
        treeView.addNode(getRootNode());
        treeView.setMulti(true);
        treeView.setRootVisible(true);
        treeView.expand("root");
        treeView.setDraggable(true);
        treeView.setDroppable(true);
        // With no filter, every field except salaryitem columns and names in sortList becomes a
        // child of root, with the parent row id as node id and the field name as text.
        if (text.isEmpty()) {
            for (DynamicObject dynamicObject : entryEntity) {
                String fieldkey = dynamicObject.getString("fieldkey");
                String fieldname = dynamicObject.getString(FIELD_NAME);
                if (!"salaryitem".equals(fieldkey) && !sortList.contains(fieldname)) {
                    nodes.add(new TreeNode(KEY_ROOT, dynamicObject.getString("id"), dynamicObject.getString(FIELD_NAME)));
                }
            }
        } else {
            boolean flag = false;
            for (DynamicObject dynamicObject : entryEntity) {
                String fieldname = dynamicObject.getString(FIELD_NAME);
                String fieldkey = dynamicObject.getString("fieldkey");
                // With a filter, the field name must also contain the text as a substring; for
                // example the text "pay" keeps "basepay" but not "bonus".
                if (fieldname.contains(text) && !"salaryitem".equals(fieldkey) && !sortList.contains(fieldname)) {
                    nodes.add(new TreeNode(KEY_ROOT, dynamicObject.getString("id"), dynamicObject.getString(FIELD_NAME)));
                    flag = true;
                }
            }
            // flag stays false when no field matched, which shows the not-found tip; the tree then
            // holds the root alone.
            if (!flag) {
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项",
                        "CalSortColumnPlugin_1", "swc-hsas-formplugin", new Object[0]));
            }
        }
        treeView.addNodes(nodes);
        return nodes;
    }

    /**
     * 生成根节点
     */
    private TreeNode getRootNode() {
        TreeNode root = new TreeNode("", KEY_ROOT, ResManager.loadKDString("字段列表", "CalSortColumnPlugin_2", "swc-hsas-formplugin", new Object[0]));
        root.setChildren(new ArrayList<>());
        return root;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        // Each button works on the grid's live entry collection read just above.
        switch (key) {
            case "btn_add":
                checkIsNeedAddSortColumn(entryentity);
                break;
            case "btn_remove":
                removeSortColumn(entryentity);
                break;
            case "btn_confirm":
                saveSortColumn(entryentity);
                break;
            default:
                break;
        }

    }

    /**
     * 保存排序字段，关闭当前页面
     *
     * @param entryEntity
     */
    private void saveSortColumn(DynamicObjectCollection entryEntity) {
        // The whole grid collection goes back under the key sortEntryEntity, and beforeClosed then
        // forwards it to the parent.
        Map<String, Object> sortColumnMap = new HashMap<>();
        sortColumnMap.put("sortEntryEntity", entryEntity);
        this.getView().setReturnData(sortColumnMap);
        this.getView().close();
    }

    /**
     * 移除排序字段
     *
     * @param entryEntity
     */
    private void removeSortColumn(DynamicObjectCollection entryEntity) {
        // Each row's priority is reset to its seq value, and the tree is then rebuilt so that
        // fields no longer in the grid show up in it again.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            int seq = dynamicObject.getInt("seq");
            dynamicObject.set(SORT_PRIORITY, seq);
        }
        rebuildLeftTree();
        // Pushes the changed priorities to the client grid.
        getView().updateView("entryentity");
    }

    /**
     * 将选中的字段添加到右侧表格中
     *
     * @param entryEntity entryEntity
     */
    private void checkIsNeedAddSortColumn(DynamicObjectCollection entryEntity) {
        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        List<Map<String, Object>> selectedNodesList = tree.getTreeState().getSelectedNodes();
        List<Map<String, Object>> resultNodesList = new ArrayList<>();

        // The root node can be selected as well; it is not a field, so it is dropped before
        // counting.
        for (Map<String, Object> selectedNodes : selectedNodesList) {
            String id = (String) selectedNodes.get("id");
            if (!KEY_ROOT.equals(id)) {
                resultNodesList.add(selectedNodes);
            }
        }
        int selectSize = resultNodesList.size();

        if (selectSize == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中数据！",
                    "CalSortColumnPlugin_3", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The five-field limit counts the existing rows plus every selected node; for example 3
        // rows plus 3 selections makes 6, which is rejected and nothing is added.
        int cunt = model.getEntryRowCount(KEY_ENTRYENTITY);
        int totalSize = cunt + selectSize;

        if (totalSize > 5) {
            this.getView().showTipNotification(ResManager.loadKDString("为保证性能，可选择5个以内的字段作为排序字段，请重新选择。",
                    "CalSortColumnPlugin_4", "swc-hsas-formplugin", new Object[0]));
            return;
        } else {
            addSortEntryRow(entryEntity, resultNodesList, model, cunt);
        }
        // Rebuilding takes the newly added fields out of the tree.
        rebuildLeftTree();
    }

    /**
     * 添加排序字段行
     *
     * @param entryEntity     entryEntity
     * @param resultNodesList resultNodesList
     * @param model           model
     * @param cunt            cunt
     */
    private void addSortEntryRow(DynamicObjectCollection entryEntity, List<Map<String, Object>> resultNodesList, AbstractFormDataModel model, int cunt) {
        // Field names already in the grid are collected first so that no name is added twice, and
        // the count of new names sizes the batch of new rows.
        Map<String, String> fieldNameMap = new HashMap<>();

        for (DynamicObject dynamicObject : entryEntity) {
            String fieldname = dynamicObject.getString(FIELD_NAME);
            fieldNameMap.put(fieldname, "1");
        }
        int newSize = 0;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            String fieldName = (String) selectedNodes.get("text");
            if (!fieldNameMap.containsKey(fieldName)) {
                newSize++;
            }
        }
        if (newSize == 0) {
            return;
        }
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, newSize);
        int tag = 0;

        // New rows follow the existing cunt rows; each gets sort "1" and a priority equal to its
        // row index plus one, so with cunt 2, two new fields land in rows 2 and 3 with priorities
        // 3 and 4.
        for (Map<String, Object> selectedNodes : resultNodesList) {
            String fieldName = (String) selectedNodes.get("text");
            if (!fieldNameMap.containsKey(fieldName)) {
                this.getModel().setValue(FIELD_NAME, fieldName, cunt + tag);
                this.getModel().setValue("sort", "1", cunt + tag);
                this.getModel().setValue(SORT_PRIORITY, cunt + tag + 1, cunt + tag);
                tag++;
            }
        }
        this.getView().sendFormAction(this.getView());
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // After a row moves up or down, seq reflects the new order, so each priority is reset to
        // seq and each row's priority cell is refreshed.
        if ("moveentryup".equals(opKey) || "moveentrydown".equals(opKey)) {
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
            for (DynamicObject dynamicObject : entryEntity) {
                int seq = dynamicObject.getInt("seq");
                dynamicObject.set(SORT_PRIORITY, seq);
            }
            int size = entryEntity.size();
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getView().updateView(SORT_PRIORITY, i);
            }
        }
    }


    @Override
    public void search(SearchEnterEvent evt) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        // The tree is cleared before the parent check, so when the parent has no columns the tree
        // stays empty.
        treeView.deleteAllNodes();
        String text = evt.getText();
        DynamicObjectCollection entryEntity = getParentEntryEntity();
        if (entryEntity == null) {
            return;
        }
        DynamicObjectCollection rightEntryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        // Unlike beforeBindData, this exclusion uses every grid row, whatever its sort value.
        List<String> sortList = new ArrayList<>();
        for (DynamicObject dynamicObject : rightEntryEntity) {
            String fieldname = dynamicObject.getString(FIELD_NAME);
            sortList.add(fieldname);
        }

        updateTreeNodeCache(entryEntity, sortList, text);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // In this class only saveSortColumn sets return data, so closing the page any other way
        // sends nothing to the parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        Object nodeId = e.getNodeId();
        // Only the root's check box is handled: checking it checks every node in the cached list,
        // which matches the tree as last built with the current filter; unchecking it passes the
        // same list to updateNodes.
        if (KEY_ROOT.equals(nodeId)) {
            TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
            String treeNodeStr = this.getPageCache().get(TREE_NODE);
            Boolean flag = e.getChecked();

            try {
                List<TreeNode> treeNodeList = JSON.parseArray(treeNodeStr, TreeNode.class);
                if (flag) {
                    treeView.checkNodes(treeNodeList);
                } else {
                    treeView.updateNodes(treeNodeList);
                }
            }catch (Exception exception){
                logger.error(exception.getMessage());
                this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员",
                        "CalSortColumnPlugin_5", "swc-hsas-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 取出父Field单据体集合
     */
    private DynamicObjectCollection getParentEntryEntity() {
        // Returns null both when there is no parent view and when the parent's columnentryentity
        // is null or empty, so callers treat both as nothing to show.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }
        IDataModel model = parentView.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("columnentryentity");
        if (entryEntity != null && !entryEntity.isEmpty()) {
            return entryEntity;
        }
        return null;
    }

    /**
     * 重构左侧树,因为需要查询后缓存树节点信息
     */
    private void rebuildLeftTree() {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.deleteAllNodes();
        DynamicObjectCollection entryEntity = getParentEntryEntity();
        if (entryEntity == null) {
            return;
        }
        DynamicObjectCollection rightEntryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        List<String> sortList = new ArrayList<>();
        for (DynamicObject dynamicObject : rightEntryEntity) {
            String fieldname = dynamicObject.getString(FIELD_NAME);
            sortList.add(fieldname);
        }
        // The cached search text keeps the current filter after an add or remove.
        String text = this.getPageCache().get(SEARCH_TEXT);

        updateTreeNodeCache(entryEntity, sortList, text);
    }

    private void updateTreeNodeCache(DynamicObjectCollection entryEntity, List<String> sortList, String text) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.setMulti(true);
        // The tree is rebuilt before caching, so if JSON conversion fails the tree still shows but
        // the cache keeps its previous contents.
        List<TreeNode> treeNodeList = buildTree(entryEntity, text, sortList);
        try {
            //缓存树节点信息
            String treeNodeStr = null;

            treeNodeStr = SWCJSONUtils.toString(treeNodeList);

            this.getPageCache().put(TREE_NODE, treeNodeStr);
            this.getPageCache().put(SEARCH_TEXT, text);
        }catch (IOException e){
            logger.error(e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员",
                    "CalSortColumnPlugin_5", "swc-hsas-formplugin", new Object[0]));
        }
    }
}
