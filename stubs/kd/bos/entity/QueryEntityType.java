// Stand-in for the host platform's query entity metadata (an entity whose name ends in "query").
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }
    private final java.util.List<kd.bos.entity.list.JoinEntity> joinEntitys = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.entity.mulentities.QuerySelectField> selectFields = new java.util.ArrayList<>();

    /** The joined entities (from the scenario's "queryEntities"). */
    public java.util.List<kd.bos.entity.list.JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    /** The selected fields (from the scenario's "queryEntities"). */
    public java.util.List<kd.bos.entity.mulentities.QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
