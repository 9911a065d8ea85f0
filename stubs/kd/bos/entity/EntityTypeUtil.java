// Stand-in for the host platform's EntityTypeUtil.
package kd.bos.entity;

public class EntityTypeUtil {
    /** The filterable fields of an entity: one map per field with fieldName and fieldCaption. */
    public java.util.List<java.util.Map<String, Object>> getFilterColumns(MainEntityType type) {
        java.util.List<java.util.Map<String, Object>> columns = new java.util.ArrayList<>();
        java.util.List<String> names = type instanceof QueryEntityType
            ? ((QueryEntityType) type).getSelectFields().stream().map(kd.bos.entity.mulentities.QuerySelectField::getAlias).collect(java.util.stream.Collectors.toList())
            : host.Session.filterColumns();
        for (String name : names) {
            java.util.Map<String, Object> column = new java.util.LinkedHashMap<>();
            column.put("fieldName", name);
            column.put("fieldCaption", name);
            columns.add(column);
        }
        return columns;
    }
}
