// Stand-in for the host platform's tree view: its nodes, checked nodes and listeners; node changes go to the journal.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends kd.bos.form.control.Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> checked = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners2 = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private String focusNodeId;
    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        clickListeners2.add(l);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) {
        checkListeners.add(l);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) {
        queryListeners.add(l);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setRootVisible(boolean visible) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public void expand(String nodeId) {
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
        log("nodes " + texts());
    }

    public void deleteAllNodes() {
        nodes.clear();
        checked.clear();
    }

    public void checkNodes(List<TreeNode> list) {
        list.forEach(n -> {
            if (!checked.contains(n.getId())) {
                checked.add(n.getId());
            }
        });
        log("checked " + checked);
    }

    public void uncheckNodes(List<String> ids) {
        checked.removeAll(ids);
    }

    public void updateNodes(List<TreeNode> list) {
        list.forEach(n -> checked.remove(n.getId()));
    }

    public void updateNode(TreeNode node) {
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    private List<String> texts() {
        List<String> out = new ArrayList<>();
        nodes.forEach(n -> out.add(n.getText()));
        return out;
    }

    private TreeNode find(String id) {
        for (TreeNode n : nodes) {
            TreeNode f = n.getTreeNode(id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The client's state: the checked (or, in single mode, the focused) nodes as id/text/parentid maps. */
    public TreeState getTreeState() {
        List<Map<String, Object>> selected = new ArrayList<>();
        List<String> ids = multi || focusNodeId == null ? checked : List.of(focusNodeId);
        for (String id : ids) {
            TreeNode n = find(id);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("text", n == null ? null : n.getText());
            m.put("parentid", n == null ? null : n.getParentid());
            selected.add(m);
        }
        return new TreeState(selected, focusNodeId);
    }

    /** A user's check of nodes: they become checked and the check listeners hear of each. */
    public void check(List<String> ids, boolean on) {
        for (String id : ids) {
            TreeNode n = find(id);
            if (on && !checked.contains(id)) {
                checked.add(id);
            } else if (!on) {
                checked.remove(id);
            }
            TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, n == null ? null : n.getParentid(), id, on);
            new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(evt));
        }
    }

    /** A user's click on a node. */
    public void clickNode(String id) {
        focusNodeId = id;
        TreeNode n = find(id);
        TreeNodeEvent evt = new TreeNodeEvent(this, n == null ? null : n.getParentid(), id);
        new ArrayList<>(clickListeners2).forEach(l -> l.treeNodeClick(evt));
    }

    public static class TreeState {
        private final List<Map<String, Object>> selectedNodes;
        private final String focusNodeId;

        public TreeState(List<Map<String, Object>> selectedNodes, String focusNodeId) {
            this.selectedNodes = selectedNodes;
            this.focusNodeId = focusNodeId;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }

        public List<String> getCheckedNodeIds() {
            List<String> ids = new ArrayList<>();
            selectedNodes.forEach(m -> ids.add(String.valueOf(m.get("id"))));
            return ids;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }

    /** A user's double click on a node. */
    public void doubleClickNode(String id) {
        focusNodeId = id;
        TreeNode n = find(id);
        TreeNodeEvent evt = new TreeNodeEvent(this, n == null ? null : n.getParentid(), id);
        new ArrayList<>(clickListeners2).forEach(l -> l.treeNodeDoubleClick(evt));
    }
}
