// Stand-in for the host platform's tree state: the checked nodes and the focused node of a TreeView.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeState {
    private final List<Map<String, Object>> selected = new ArrayList<>();
    private Map<String, Object> focusNode;

    TreeState(List<kd.bos.entity.tree.TreeNode> checked, kd.bos.entity.tree.TreeNode focus) {
        for (kd.bos.entity.tree.TreeNode node : checked) {
            selected.add(asMap(node));
        }
        focusNode = focus == null ? null : asMap(focus);
    }

    private static Map<String, Object> asMap(kd.bos.entity.tree.TreeNode node) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("text", node.getText());
        return map;
    }

    public List<Map<String, Object>> getSelectedNodes() {
        return selected;
    }

    public List<String> getCheckedNodeIds() {
        List<String> ids = new ArrayList<>();
        selected.forEach(m -> ids.add((String) m.get("id")));
        return ids;
    }

    public List<Object> getSelectedNodeId() {
        return new ArrayList<>(getCheckedNodeIds());
    }

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public String getFocusNodeId() {
        return focusNode == null ? null : (String) focusNode.get("id");
    }
}
