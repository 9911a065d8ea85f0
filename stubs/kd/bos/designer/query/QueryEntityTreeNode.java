// Stand-in for the host platform's node of a query entity's field tree: number, alias, name, children.
package kd.bos.designer.query;

import java.util.List;

public class QueryEntityTreeNode {
    private String entityNumber;
    private String entityAlias;
    private String entityName;
    private List<QueryEntityTreeNode> childList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<QueryEntityTreeNode> getChildList() {
        return childList;
    }

    public void setChildList(List<QueryEntityTreeNode> childList) {
        this.childList = childList;
    }
}
