// Stand-in for the host platform's entity type util: the filter columns of an entity, from the fields its stored rows hold.
// Stand-in for the host platform's EntityTypeUtil.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;

public class EntityTypeUtil {
    /** One column per field: fieldName, fieldCaption, type (date / checkbox / text) and the operators offered. */
    public List<Map<String, Object>> createFilterColumns(MainEntityType type, boolean ignored) {
        Map<String, Object> sample = new LinkedHashMap<>();
        for (DynamicObject row : host.Store.rows(type.getName())) {
            flatten("", row, sample);
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        sample.forEach((field, value) -> {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", field);
            column.put("fieldCaption", field);
            column.put("type", value instanceof java.util.Date || value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}.*")
                ? "date" : value instanceof Boolean ? "checkbox" : "text");
            List<CompareTypeDto> types = new ArrayList<>();
            for (CompareTypeEnum t : CompareTypeEnum.values()) {
                if (t != CompareTypeEnum.ISNULL) {
                    types.add(new CompareTypeDto(t.getId(), t.name()));
                }
            }
            column.put("compareTypes", types);
            columns.add(column);
        });
        return columns;
    }
    /** The filterable fields of an entity: a query entity's selected fields, else the scenario's filter columns. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        List<String> names = type instanceof QueryEntityType
            ? ((QueryEntityType) type).getSelectFields().stream().map(kd.bos.entity.mulentities.QuerySelectField::getAlias).collect(java.util.stream.Collectors.toList())
            : host.Session.filterColumns();
        for (String name : names) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", name);
            column.put("fieldCaption", name);
            columns.add(column);
        }
        return columns;
    }

    /** A row's fields as dotted paths through its references ("adminorg.name"). */
    private static void flatten(String prefix, DynamicObject row, Map<String, Object> out) {
        row.values().forEach((k, v) -> {
            if (v instanceof DynamicObject) {
                flatten(prefix + k + ".", (DynamicObject) v, out);
            } else {
                out.putIfAbsent(prefix + k, v);
            }
        });
    }
}
