// Stand-in for the host platform's TreeView.
package kd.bos.form.control;

public class TreeView extends kd.bos.form.control.Control {
    private final java.util.List<kd.bos.entity.tree.TreeNode> nodes = new java.util.ArrayList<>();
    private final java.util.Set<String> checked = new java.util.LinkedHashSet<>();
    private String focus;
    private final java.util.List<kd.bos.form.control.events.TreeNodeClickListener> treeNodeClickListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.control.events.TreeNodeCheckListener> treeNodeCheckListeners = new java.util.ArrayList<>();

    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(kd.bos.form.control.events.TreeNodeCheckListener listener) {
        treeNodeCheckListeners.add(listener);
    }

    public void addNode(kd.bos.entity.tree.TreeNode node) {
        nodes.add(node);
        host.Journal.log("tree " + getKey() + " + " + node);
    }

    public void addNodes(java.util.List<kd.bos.entity.tree.TreeNode> list) {
        nodes.addAll(list);
        host.Journal.log("tree " + getKey() + " + " + list);
    }

    public void deleteAllNodes() {
        nodes.clear();
        checked.clear();
        focus = null;
    }

    public void setRootVisible(boolean visible) {
    }

    public void setMulti(boolean multi) {
    }

    public void expand(String nodeId) {
    }

    public void showNode(String nodeId) {
    }

    public void updateNode(kd.bos.entity.tree.TreeNode node) {
    }

    public void focusNode(kd.bos.entity.tree.TreeNode node) {
        focus = node == null ? null : node.getId();
    }

    public void checkNodes(java.util.List<String> ids) {
        checked.addAll(ids);
    }

    public void checkNode(kd.bos.entity.tree.TreeNode node) {
        checked.add(node.getId());
    }

    public void uncheckNodes(java.util.List<String> ids) {
        checked.removeAll(ids);
    }

    public java.util.List<kd.bos.entity.tree.TreeNode> getNodes() {
        return nodes;
    }

    /** A node of this tree (any depth) by id, or null. */
    public kd.bos.entity.tree.TreeNode findNode(String id) {
        for (kd.bos.entity.tree.TreeNode n : nodes) {
            kd.bos.entity.tree.TreeNode found = n.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public TreeState getTreeState() {
        java.util.List<kd.bos.entity.tree.TreeNode> list = new java.util.ArrayList<>();
        for (String id : checked) {
            kd.bos.entity.tree.TreeNode n = findNode(id);
            list.add(n != null ? n : new kd.bos.entity.tree.TreeNode(null, id, id));
        }
        return new TreeState(list, focus == null ? null : findNode(focus));
    }

    /** A user's click on a node: it gets the focus and the click listeners hear of it. */
    public void treeNodeClick(String nodeId) {
        focus = nodeId;
        kd.bos.entity.tree.TreeNode n = findNode(nodeId);
        kd.bos.form.control.events.TreeNodeEvent evt = new kd.bos.form.control.events.TreeNodeEvent(this, n == null ? null : n.getParentid(), nodeId);
        new java.util.ArrayList<>(treeNodeClickListeners).forEach(l -> l.treeNodeClick(evt));
    }

    /** A user's tick on nodes: they are checked and the check listeners hear of each. */
    public void treeNodeCheck(java.util.List<String> ids) {
        for (String id : ids) {
            checked.add(id);
            kd.bos.entity.tree.TreeNode n = findNode(id);
            kd.bos.form.control.events.TreeNodeCheckEvent evt = new kd.bos.form.control.events.TreeNodeCheckEvent(this, n == null ? null : n.getParentid(), id, true);
            new java.util.ArrayList<>(treeNodeCheckListeners).forEach(l -> l.treeNodeCheck(evt));
        }
    }
}
