// Stand-in for the host platform's selected field of a query entity: id, alias (entity.field), display name.
package kd.bos.entity.mulentities;

public class QuerySelectField {
    private String id;
    private String alias;
    private String displayName;

    public QuerySelectField(String id, String alias, String displayName) {
        this.id = id;
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public QuerySelectField(String alias) {
        this.alias = alias;
        this.id = alias;
        this.displayName = alias;
    }
}
