// Stand-in for the host platform's algo Row: one row of a DataSet, by field name.
package kd.bos.algo;

import java.util.Map;
import java.math.BigDecimal;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    public java.math.BigDecimal getBigDecimal(String field) {
        Object v = values.get(field);
        return v == null ? null : new java.math.BigDecimal(v.toString());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
