// Stand-in for the host platform's query entity metadata (an entity whose name ends in "query").
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }

    /** The selected fields: the store's rows of this query entity (id, alias, displayname), one per field. */
    public java.util.List<kd.bos.entity.mulentities.QuerySelectField> getSelectFields() {
        java.util.List<kd.bos.entity.mulentities.QuerySelectField> fields = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : host.Store.rows(getName())) {
            fields.add(new kd.bos.entity.mulentities.QuerySelectField(row.getString("id"), row.getString("alias"), row.getString("displayname")));
        }
        return fields;
    }
}
