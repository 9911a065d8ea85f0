// Stand-in for the host platform's algo Row: one row of a DataSet, read by column name (any case) or position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {
    private final List<String> columns;
    private final Object[] values;

    public Row(Map<String, Object> values) {
        this.columns = new ArrayList<>(values.keySet());
        this.values = values.values().toArray();
    }

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    private int index(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The value of a column (any case); null for a column the row does not have. */
    public Object get(String name) {
        int i = index(name);
        return i < 0 ? null : values[i];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String name) {
        int i = index(name);
        return i < 0 ? null : getString(i);
    }

    public Long getLong(String name) {
        int i = index(name);
        return i < 0 ? null : getLong(i);
    }

    public Integer getInteger(String name) {
        int i = index(name);
        return i < 0 ? null : getInteger(i);
    }

    public BigDecimal getBigDecimal(String name) {
        int i = index(name);
        return i < 0 ? null : getBigDecimal(i);
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String name) {
        return host.Values.toDate(get(name));
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }

    public Long getLong(int index) {
        Object v = values[index];
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            v = ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
    }

    public Integer getInteger(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** The row as a map, column -> value. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            map.put(columns.get(i), values[i]);
        }
        return map;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < columns.size(); i++) {
            Object v = values[i];
            b.append(i == 0 ? "" : ", ").append(columns.get(i)).append('=')
                .append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
        }
        return b.append('}').toString();
    }
}
