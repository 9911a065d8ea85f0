/*
 * Lets the user pick one field for an approval bill template from a tree and hands that field's
 * display text back to the form that opened it. On a new form the tree is built from three groups:
 * salary items fetched for the template and grouped under their item types, fixed person fields,
 * and fixed salary file fields. All nodes are cached in the page cache by id, and the linked root
 * list is cached as well. A node click stores the clicked node's text under selectname, and the
 * saveselect operation returns that cached text to the parent and closes the view, so a field must
 * be clicked before saving for a value to come back. Typing in the search box searches the tree
 * through a shared helper.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.business.approve.ApproveSettingService;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class ApproveSelectValuePlugin extends SWCDataBaseEdit implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search treeColumnSearch = this.getView().getControl("treesearchap");
        treeColumnSearch.addEnterListener(this);
        // Both listeners are attached to the same tree control that buildSelectValueTree fills and
        // whose node ids treeNodeClick reads.
        TreeView treeView = this.getView().getControl("treeviewap");
        treeView.addTreeNodeCheckListener(this);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * This class builds the tree only here, when a new data model is created.
     */
    @Override
    public void afterCreateNewData(EventObject e) { buildSelectValueTree();}


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        switch (key) {
            case "saveselect":
                // Returns whatever treeNodeClick last cached under selectname: the text of a node
                // whose id begins with 'A', or an empty string if the last click was on a group or
                // type node.
                this.getView().returnDataToParent(new SWCPageCache(this.getView()).get("selectname", String.class));
                this.getView().close();
                break;
            default:
        }
    }

    private void buildSelectValueTree() {
        TreeView treeView = this.getView().getControl("treeviewap");
        buildApproveTreeNodes(treeView);
        // Filling the tree should not count as an edit, so the model's changed flag is reset after
        // the nodes are added.
        this.getModel().setDataChanged(false);
    }

    /**
     * 构建树节点
     */
    private void buildApproveTreeNodes(TreeView treeView) {
        List<TreeNode> treeNodes = new ArrayList<>(10);
        //1.薪酬项目
        treeNodes.addAll(assembleSalaryItemTreeNodeText());
        //2.人员
        treeNodes.addAll(assemblePersonTreeNodeText());
        //3.发薪档案
        treeNodes.addAll(assembleSalaryFileTreeNodeText());

        // 缓存当前的所有树节点
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Keyed by node id; if two nodes share an id, the later one in the list wins. The map is
        // serialized here, before buildTreeHierarchy attaches children, so the cached copy holds
        // each node without its child links; treeNodeClick only uses it to look up a node's text
        // by id.
        Map<String, TreeNode> treeNodeMap = treeNodes.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity(), (entity1, entity2) -> entity2));
        pageCache.put("tree", SerializationUtils.serializeToBase64(treeNodeMap));
        // 构建层级关系
        List<TreeNode> rootNodes = buildTreeHierarchy(treeNodes, treeNodeMap);
        treeView.addNodes(rootNodes);
        // This copy is serialized after linking, so it carries the nested structure, unlike the
        // flat map cached under tree.
        pageCache.put("rootnode", SerializationUtils.serializeToBase64(rootNodes));
    }

    /**
     * 薪酬项目
     */
    private List<TreeNode> assembleSalaryItemTreeNodeText() {
        // The approvebilltplid custom parameter from the opening form selects which salary items
        // ApproveSettingService returns.
        String entityNum = (String) this.getView().getFormShowParameter().getCustomParam("approvebilltplid");
        DataSet salaryItem = ApproveSettingService.getSalaryItem(entityNum);

        List<TreeNode> treeNodes = new ArrayList<>(10);
        Map<Long, List<TreeNode>> salaryItemTreeNodeMap = new HashMap<>(16);
        Map<Long, String> salaryItemTypeMap = new HashMap<>(16);
        // Each row is one salary item, and rows are grouped by salaryitemtypeid so that each type
        // becomes one branch; the name kept for a type comes from the last row read for it.
        for (Row row : salaryItem) {
            Long salaryItemTypeId = row.getLong("salaryitemtypeid");
            salaryItemTypeMap.put(salaryItemTypeId, row.getString("salaryitemtypename"));
            List<TreeNode> leafTreeNodes = salaryItemTreeNodeMap.get(salaryItemTypeId);
            TreeNode leafNode;
            if (leafTreeNodes == null) {
                leafTreeNodes = new ArrayList<>(10);
                salaryItemTreeNodeMap.put(salaryItemTypeId, leafTreeNodes);
            }

            // Leaf ids are 'A' followed by the salary item id, so id 1024 gives A1024; the leading
            // A is what treeNodeClick tests before accepting a node as a selection.
            leafNode = new TreeNode("type_" + salaryItemTypeId, "A" + row.getLong("id"), row.getString("name"), row.getString("datatype.storagetype"));
            leafNode.setLeaf(true);
            leafTreeNodes.add(leafNode);
        }

        // Type branches come out in HashMap order, not query order. Each type node is added ahead
        // of its leaves and is parented to the hsbs_salaryitem group node.
        salaryItemTreeNodeMap.forEach((salaryItemTypeId, leafTreeNodes) -> {
            String salaryItemTypeName = salaryItemTypeMap.get(salaryItemTypeId);
            TreeNode secondaryTreeNode = new TreeNode("hsbs_salaryitem", "type_" + salaryItemTypeId, salaryItemTypeName);
            treeNodes.add(secondaryTreeNode);
            treeNodes.addAll(leafTreeNodes);
        });
        String salaryItemColumnRes = ResManager.loadKDString("薪酬项目", "ApproveSettingPlugin_0", "swc-hsas-formplugin");
        // The group node is added after its children, which still works because buildTreeHierarchy
        // finds parents through the id map rather than by list position; its empty parent id
        // matches no node, so it becomes a root.
        TreeNode salaryItemNode = new TreeNode("", "hsbs_salaryitem", salaryItemColumnRes);
        treeNodes.add(salaryItemNode);
        return treeNodes;
    }


    /**
     * 人员
     */
    private List<TreeNode> assemblePersonTreeNodeText() {
        List<TreeNode> treeNodes = new ArrayList<>(10);
        String salaryItemColumnRes = ResManager.loadKDString("计薪人员", "ApproveSettingPlugin_3", "swc-hsas-formplugin");
        TreeNode personNode = new TreeNode("", "hsas_person", salaryItemColumnRes);
        treeNodes.add(personNode);

        // These fixed field ids start with 'A' and so can be selected by a click, while the group
        // node hsas_person cannot.
        TreeNode node1 = new TreeNode("hsas_person", "A001", ResManager.loadKDString("人员编号", "CalApproveBillTplEdit_16", "swc-hsas-formplugin"), "text");
        TreeNode node2 = new TreeNode("hsas_person", "A002", ResManager.loadKDString("姓名", "CalApproveBillTplEdit_17", "swc-hsas-formplugin"), "text");
        TreeNode node3 = new TreeNode("hsas_person", "A003", ResManager.loadKDString("国籍", "CalApproveBillTplEdit_18", "swc-hsas-formplugin"), "text");
        treeNodes.add(node1);
        treeNodes.add(node2);
        treeNodes.add(node3);

        return treeNodes;
    }

    /**
     * 发薪档案
     */
    private List<TreeNode> assembleSalaryFileTreeNodeText() {
        List<TreeNode> treeNodes = new ArrayList<>(10);

        String salaryItemColumnRes = ResManager.loadKDString("个人发薪档案", "ApproveSettingPlugin_4", "swc-hsas-formplugin");
        TreeNode personNode = new TreeNode("", "hsbs_salarymfile", salaryItemColumnRes);
        treeNodes.add(personNode);

        // Ids A0001 to A0004 differ from the person ids. Neither set can equal a salary item id,
        // because the digits after A begin with 0, which the string form of a long id does only
        // for 0 itself.
        TreeNode node1 = new TreeNode("hsbs_salarymfile", "A0001", ResManager.loadKDString("档案编号", "CalApproveBillTplEdit_19", "swc-hsas-formplugin"), "text");
        TreeNode node2 = new TreeNode("hsbs_salarymfile", "A0002", ResManager.loadKDString("支付主体", "CalApproveBillTplEdit_20", "swc-hsas-formplugin"), "text");
        TreeNode node3 = new TreeNode("hsbs_salarymfile", "A0003", ResManager.loadKDString("发薪状态", "CalApproveBillTplEdit_21", "swc-hsas-formplugin"), "text");
        TreeNode node4 = new TreeNode("hsbs_salarymfile", "A0004", ResManager.loadKDString("代管员工", "CalApproveBillTplEdit_22", "swc-hsas-formplugin"), "text");
        treeNodes.add(node1);
        treeNodes.add(node2);
        treeNodes.add(node3);
        treeNodes.add(node4);

        return treeNodes;
    }


    /**
     * Links each node to the parent found by id in nodeMap. A node whose parent id is not in the
     * map, such as the three group nodes with parent "", gets an empty parent id and is returned
     * as a root. Children keep the order they had in treeNodes.
     */
    private List<TreeNode> buildTreeHierarchy(List<TreeNode> treeNodes, Map<String, TreeNode> nodeMap) {
        List<TreeNode> rootNodes = new ArrayList<>(10);
        TreeNode rootNode = new TreeNode();
        rootNode.setIsOpened(true);
        treeNodes.forEach(treeNode -> {
            TreeNode parentNode = nodeMap.get(treeNode.getParentid());
            if (parentNode == null) {
                // 父节点不存在的话，放入最上层节点
                treeNode.setParentid("");
                rootNodes.add(treeNode);
            } else {
                parentNode.addChild(treeNode);
            }
        });

        return rootNodes;
    }

    /**
     * 节点点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        // The click event supplies only the node id, so the flat id-to-node map cached when the
        // tree was built is read back to get the node's text.
        String allTreeNodeStr = swcPageCache.get("tree", String.class);
        Map<String, TreeNode> nodeMap = SerializationUtils.deSerializeFromBase64(allTreeNodeStr);
        if (nodeMap != null && !nodeMap.isEmpty()) {
            TreeNode node = nodeMap.get(nodeId);
            // Ids starting with 'A' are field nodes. A click on a group or type node sets the
            // selection to an empty string, so saveselect does not return a field clicked earlier.
            if('A' == nodeId.charAt(0)){
                swcPageCache.put("selectname", node.getText());
            }else {
                swcPageCache.put("selectname", "");
            }
        }
    }

    public void treeNodeCheck(TreeNodeCheckEvent evt) { }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 获取文本输入框的值
        String searchText = searchEnterEvent.getText();
        // 获取搜索框对象
        Search search = (Search) searchEnterEvent.getSource();
        // 获取搜索控件的标识
        String key = search.getKey();
        if ("treesearchap".equals(key)) {
            // Only the tree's search box is handled; the helper searches this view's tree for the
            // entered text.
            ApproveSettingHelper.searchTreeNode(searchText, this.getView(), true);
        }
    }
}
