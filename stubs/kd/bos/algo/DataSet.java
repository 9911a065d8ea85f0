// Stand-in for the host platform's algo DataSet: rows read once, in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        rows.forEach(r -> this.rows.add(new Row(r)));
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }

    private static final java.util.regex.Pattern COUNT_OF = java.util.regex.Pattern
        .compile("\\(?\\s*len\\((\\w+)\\)\\s*-\\s*len\\(replace\\(\\1,\\s*'(.)',\\s*''\\)\\)\\s*\\)?");

    /** The rows still to read, as maps (a new data set reads them again). */
    private List<Map<String, Object>> remaining() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = next; i < rows.size(); i++) {
            list.add(new java.util.LinkedHashMap<>(rows.get(i).values()));
        }
        return list;
    }

    /** A computed column: a field itself, or the count of a character in a field (len(f) - len(replace(f, 'c', ''))). */
    public DataSet addField(String expression, String alias) {
        java.util.regex.Matcher m = COUNT_OF.matcher(expression.trim());
        List<Map<String, Object>> list = remaining();
        for (Map<String, Object> row : list) {
            if (m.matches()) {
                Object v = row.get(m.group(1));
                String s = v == null ? "" : v.toString();
                row.put(alias, s.length() - s.replace(m.group(2), "").length());
            } else {
                row.put(alias, row.get(expression.trim()));
            }
        }
        return new DataSet(list);
    }

    /** The rows sorted by the fields, in order, ascending. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Map<String, Object>> list = remaining();
        java.util.Comparator<Map<String, Object>> cmp = (a, b) -> 0;
        for (String f : fields) {
            cmp = cmp.thenComparing((a, b) -> {
                Comparable x = (Comparable) a.get(f);
                Comparable y = (Comparable) b.get(f);
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
            });
        }
        list.sort(cmp);
        return new DataSet(list);
    }

    /** The rows passing a "field op number" condition (>, >=, <, <=, =, !=). */
    public DataSet filter(String condition) {
        String[] parts = condition.trim().split("\\s+");
        java.math.BigDecimal bound = new java.math.BigDecimal(parts[2]);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : remaining()) {
            Object v = row.get(parts[0]);
            int c = v == null ? -1 : new java.math.BigDecimal(v.toString()).compareTo(bound);
            boolean pass = ">".equals(parts[1]) ? c > 0 : ">=".equals(parts[1]) ? c >= 0 : "<".equals(parts[1]) ? c < 0
                : "<=".equals(parts[1]) ? c <= 0 : "!=".equals(parts[1]) ? c != 0 : c == 0;
            if (pass) {
                list.add(row);
            }
        }
        return new DataSet(list);
    }

    /** The fields of the rows, in order (those of the first row). */
    public String[] getFieldNames() {
        return rows.isEmpty() ? new String[0] : rows.get(0).values().keySet().toArray(new String[0]);
    }
}
