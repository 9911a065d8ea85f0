// Stand-in for the host platform's parameter of building a query entity's field tree.
package kd.bos.designer.query;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class QueryEntityTreeBuildParameter {
    private final MainEntityType mainType;
    private final List<QueryEntityTreeNode> nodes;
    private boolean includePKField;

    public QueryEntityTreeBuildParameter(MainEntityType mainType, List<QueryEntityTreeNode> nodes) {
        this.mainType = mainType;
        this.nodes = nodes;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public List<QueryEntityTreeNode> getQueryEntityList() {
        return nodes;
    }
}
