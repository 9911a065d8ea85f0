// Stand-in for the host platform's selected field of a query entity: id, alias (entity.field), display name.
package kd.bos.entity.mulentities;

public class QuerySelectField {
    private final String id;
    private final String alias;
    private final String displayName;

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
}
