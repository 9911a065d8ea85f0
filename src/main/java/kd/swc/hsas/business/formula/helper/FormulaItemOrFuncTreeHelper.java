package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * The item tree and the function tree of the formula page, built from the data of
 * FormulaDataServiceHelper.getAllItemAndFuncData: one group node per group of a kind (its id ends with
 * "_@_" and the kind, e.g. "EMP_@_BC"; a kind without groups has one node with the kind as id), the
 * items or functions as leaves whose id is the unique code. A search keeps the leaves whose name,
 * number or unique code holds the text, and the groups that keep a leaf.
 */
public class FormulaItemOrFuncTreeHelper {

    /** Business data items (BC). */
    public static List<TreeNode> loadBCTreeNode(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("BC", searchText, isSearch, dataMap);
    }

    /** Salary items (SL), under their item types. */
    public static List<TreeNode> loadSLItemChildNode(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("SL", searchText, isSearch, dataMap);
    }

    /** Business items (BS), under their categories. */
    public static List<TreeNode> loadBSTreeNodeList(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("BS", searchText, isSearch, dataMap);
    }

    /** Dynamic data items (SD). */
    public static List<TreeNode> loadSDTreeNodeList(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("SD", searchText, isSearch, dataMap);
    }

    /** Functions (FC), under their function types. */
    public static List<TreeNode> queryFuncDefineList(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("FC", searchText, isSearch, dataMap);
    }

    private static List<TreeNode> load(String kind, String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Map<String, Object>> byCode = dataMap == null ? null : dataMap.get(kind);
        if (byCode != null) {
            items.addAll(byCode.values());
        }
        items.sort(Comparator.comparingInt(item -> item.get("seq") == null ? 0 : Integer.parseInt(String.valueOf(item.get("seq")))));
        Map<String, TreeNode> groups = new LinkedHashMap<>();
        for (Map<String, Object> item : items) {
            if (isSearch && !matches(item, searchText)) {
                continue;
            }
            String groupId = String.valueOf(item.get("group"));
            TreeNode group = groups.computeIfAbsent(groupId, id -> {
                TreeNode node = new TreeNode(null, id, String.valueOf(item.get("groupname")), true);
                node.setIsOpened(isSearch);
                return node;
            });
            group.addChild(new TreeNode(groupId, String.valueOf(item.get("uniquecode")), String.valueOf(item.get("name"))));
        }
        return new ArrayList<>(groups.values());
    }

    private static boolean matches(Map<String, Object> item, String text) {
        String t = text == null ? "" : text.trim().toLowerCase();
        for (String key : new String[] {"name", "number", "uniquecode"}) {
            Object v = item.get(key);
            if (v != null && String.valueOf(v).toLowerCase().contains(t)) {
                return true;
            }
        }
        return false;
    }
}
